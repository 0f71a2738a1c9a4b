/*
 * Keeps the list of configured server instances, the processes this app started for them, and
 * their persisted form in servers.json, with DNS tokens stored encrypted. Processes are tracked
 * through register, whose output and exit hooks feed ServerStats, the optional listeners and the
 * saved runningPid. Leftover processes, meaning ones not tracked in the running map but still
 * alive from an earlier run, are found by the saved pid, by command line, or by listening port.
 * The results go into a cache that is refreshed in the background and can then be killed. Any
 * change to the list or to runningPid is followed by save().
 */
package renvotor.core.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import renvotor.core.Dirs;
import renvotor.core.stats.ServerStats;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.Secrets;

public final class Servers {

    /**
     * Copy-on-write, so loops over it stay valid while add or remove run on other threads.
     */
    private final List<ServerInstance> list = new CopyOnWriteArrayList<>();
    private final Map<String, ServerProcess> running = new ConcurrentHashMap<>();
    private final ServerStats stats = ServerStats.load();
    /**
     * Cache of instance id to leftover pid, rebuilt by rescan and read by scanned.
     */
    private final Map<String, Long> leftovers = new ConcurrentHashMap<>();
    /**
     * Time of the last scan start, or of the last synchronous scan's end; 0 forces the next
     * scanned call to rescan.
     */
    private volatile long leftoversAt;
    /**
     * Set while a rescan runs, so at most one background worker exists at a time.
     */
    private final AtomicBoolean scanning = new AtomicBoolean();
    private volatile BiConsumer<String, String> lineListener;
    private volatile BiConsumer<ServerInstance, Boolean> stopListener;

    public List<ServerInstance> all() {
        return list;
    }

    public ServerStats stats() {
        return stats;
    }

    public void onLine(BiConsumer<String, String> listener) {
        this.lineListener = listener;
    }

    public void onStopped(BiConsumer<ServerInstance, Boolean> listener) {
        this.stopListener = listener;
    }

    /**
     * Most recently started first: the key is the negated lastStarted, clamped at 0, so 100 sorts
     * before 50 and never-started entries come last, ordered by lower-cased name.
     */
    public List<ServerInstance> sorted() {
        List<ServerInstance> copy = new ArrayList<>(list);
        copy.sort(Comparator
                .comparing((ServerInstance i) -> -Math.max(i.lastStarted, 0))
                .thenComparing(i -> i.name.toLowerCase(Locale.ROOT)));
        return copy;
    }

    public ServerInstance find(String id) {
        for (ServerInstance i : list) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }

    public void add(ServerInstance instance) {
        list.add(instance);
        save();
    }

    public void remove(ServerInstance instance) {
        list.remove(instance);
        running.remove(instance.id);
        save();
    }

    /**
     * Tries the folder name, then appends -2, -3 and so on: if "survival" is taken, the next
     * candidate is "survival-2".
     */
    public Path freeDirFor(ServerInstance proposal) {
        Path parent = Dirs.root().resolve("servers");
        String base = proposal.folderName();
        Path candidate = parent.resolve(base);
        int n = 2;
        while (taken(candidate)) {
            candidate = parent.resolve(base + "-" + n++);
        }
        return candidate;
    }

    /**
     * A path counts as taken if it exists on disk or if any instance's dir string equals it
     * exactly.
     */
    private boolean taken(Path candidate) {
        if (Files.exists(candidate)) {
            return true;
        }
        for (ServerInstance i : list) {
            if (candidate.toString().equals(i.dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private entry point for a newly started process; each output line goes to stats and
     * then to the current line listener.
     */
    void register(String serverId, ServerProcess process) {
        running.put(serverId, process);
        stats.started(serverId);
        process.tap(line -> {
            stats.line(serverId, line);
            BiConsumer<String, String> l = lineListener;
            if (l != null) {
                l.accept(serverId, line);
            }
        });
        process.onExit(() -> {
            // Two-argument remove drops the entry only if it still maps to this process, so a
            // newer process registered under the same id is kept.
            running.remove(serverId, process);
            stats.stopped(serverId);
            ServerInstance i = find(serverId);
            if (i != null && i.runningPid != 0) {
                i.runningPid = 0;
                save();
            }
            BiConsumer<ServerInstance, Boolean> listener = stopListener;
            if (listener != null && i != null) {
                // The listener gets the instance together with the process's stopping() flag.
                listener.accept(i, process.stopping());
            }
        });
    }

    /**
     * Returns 0 for a tracked running instance, then tries the saved pid if that process is still
     * alive, and otherwise falls back to the scan cache.
     */
    public long orphanPid(ServerInstance instance) {
        if (instance == null || isRunning(instance.id)) {
            return 0;
        }
        if (instance.runningPid != 0
                && ProcessHandle.of(instance.runningPid).filter(ProcessHandle::isAlive).isPresent()) {
            return instance.runningPid;
        }
        return scanned(instance);
    }

    /**
     * Non-blocking: a call that starts a rescan still answers from the old cache, so a leftover
     * can read as 0 until the worker finishes.
     */
    private long scanned(ServerInstance instance) {
        long now = System.currentTimeMillis();
        // Background rescan, at most once every 4 seconds; the cached result is used meanwhile.
        if (now - leftoversAt > 4000 && scanning.compareAndSet(false, true)) {
            leftoversAt = now;
            Thread worker = new Thread(() -> {
                try {
                    rescan();
                } finally {
                    scanning.set(false);
                }
            }, "server-leftovers");
            worker.setDaemon(true);
            worker.start();
        }
        Long found = leftovers.get(instance.id);
        if (found == null) {
            return 0;
        }
        if (ProcessHandle.of(found).filter(ProcessHandle::isAlive).isPresent()) {
            return found;
        }
        // A cached pid whose process has died is dropped so it is not reported again.
        leftovers.remove(instance.id);
        return 0;
    }

    /**
     * Synchronous scan; setting leftoversAt afterwards stops scanned from starting another scan
     * within the next 4 seconds.
     */
    private void scanNow() {
        scanning.set(true);
        try {
            rescan();
        } finally {
            scanning.set(false);
            leftoversAt = System.currentTimeMillis();
        }
    }

    /**
     * The cache is cleared before the scan fills it again, so concurrent readers can briefly see
     * no leftovers.
     */
    private void rescan() {
        leftovers.clear();
        long self = ProcessHandle.current().pid();
        List<ProcessHandle> handles;
        try {
            handles = ProcessHandle.allProcesses().filter(ProcessHandle::isAlive).toList();
        } catch (RuntimeException ex) {
            // If the process list cannot be read, no instance matches by command line and every
            // untracked instance goes to the port check.
            handles = List.of();
        }
        List<ServerInstance> unresolved = new ArrayList<>();
        for (ServerInstance instance : list) {
            if (isRunning(instance.id)) {
                continue;
            }
            long pid = byCommand(instance, handles, self);
            if (pid != 0) {
                leftovers.put(instance.id, pid);
            } else {
                unresolved.add(instance);
            }
        }
        if (!unresolved.isEmpty()) {
            byPort(unresolved);
        }
    }

    /**
     * The first live process, other than this one, wins if its command line holds the id tag or
     * the instance's absolute normalized directory; processes without a readable command line are
     * skipped.
     */
    private static long byCommand(ServerInstance instance, List<ProcessHandle> handles, long self) {
        String tag = "-Dtclauncher.server=" + instance.id;
        String dir = instance.path().toAbsolutePath().normalize().toString();
        for (ProcessHandle handle : handles) {
            if (handle.pid() == self) {
                continue;
            }
            String command = handle.info().commandLine().orElse("");
            if (command.isEmpty()) {
                continue;
            }
            if (command.contains(tag) || (!dir.isBlank() && containsPath(command, dir))) {
                return handle.pid();
            }
        }
        return 0;
    }

    /**
     * A match must end the string or be followed by whitespace, a slash, a quote or one of ;:, so
     * "/srv/a" matches "/srv/a/server.jar" but not "/srv/ab".
     */
    private static boolean containsPath(String command, String dir) {
        int at = command.indexOf(dir);
        while (at >= 0) {
            int end = at + dir.length();
            if (end == command.length()) {
                return true;
            }
            char c = command.charAt(end);
            if (Character.isWhitespace(c) || "/\\\"';:,".indexOf(c) >= 0) {
                return true;
            }
            at = command.indexOf(dir, at + 1);
        }
        return false;
    }

    /**
     * Fallback for instances not matched by command line: the configured server-port, 25565 when
     * unset, is looked up among listening sockets.
     */
    private void byPort(List<ServerInstance> unresolved) {
        Map<Integer, Long> listeners = Ports.listeners();
        if (listeners.isEmpty()) {
            return;
        }
        long self = ProcessHandle.current().pid();
        for (ServerInstance instance : unresolved) {
            int port;
            try {
                port = ServerProperties.read(instance.path()).getInt("server-port", 25565);
            } catch (IOException ex) {
                continue;
            }
            Long pid = listeners.get(port);
            if (pid == null || pid == self) {
                continue;
            }
            ProcessHandle handle = ProcessHandle.of(pid).filter(ProcessHandle::isAlive).orElse(null);
            if (handle == null) {
                continue;
            }
            String command = handle.info().command().orElse("").toLowerCase(Locale.ROOT);
            // A listener counts as the server if its executable name is unknown or contains "java"
            // in any case.
            if (command.isEmpty() || command.contains("java")) {
                leftovers.put(instance.id, pid);
            }
        }
    }

    /**
     * runningPid and the cache entry are cleared even when the kill reports failure.
     */
    public boolean killOrphan(ServerInstance instance) {
        long pid = orphanPid(instance);
        if (pid == 0) {
            return false;
        }
        boolean ok = killTree(pid);
        instance.runningPid = 0;
        leftovers.remove(instance.id);
        save();
        return ok;
    }

    /**
     * Children are sent a stop request before the parent; if the parent has not exited within 8
     * seconds, or the wait fails, the whole tree is killed forcibly. The result is only whether
     * the first destroy request was accepted.
     */
    private static boolean killTree(long pid) {
        Optional<ProcessHandle> found = ProcessHandle.of(pid);
        if (found.isEmpty()) {
            return false;
        }
        ProcessHandle handle = found.get();
        handle.descendants().forEach(ProcessHandle::destroy);
        boolean gone = handle.destroy();
        try {
            handle.onExit().get(8, TimeUnit.SECONDS);
        } catch (Exception ex) {
            handle.descendants().forEach(ProcessHandle::destroyForcibly);
            handle.destroyForcibly();
        }
        return gone;
    }

    /**
     * A fresh synchronous scan runs first so every instance is checked against current processes;
     * runningPid is then cleared for every instance, whether or not anything was killed.
     */
    public int stopLeftovers(Consumer<String> report) {
        scanNow();
        int stopped = 0;
        boolean dirty = false;
        for (ServerInstance instance : list) {
            long pid = orphanPid(instance);
            if (pid != 0) {
                if (report != null) {
                    report.accept(Lang.t("Гасимо сервер, що лишився від минулого запуску: ")
                            + instance.name + " (pid " + pid + ")");
                }
                killTree(pid);
                stopped++;
            }
            if (instance.runningPid != 0) {
                instance.runningPid = 0;
                dirty = true;
            }
        }
        leftovers.clear();
        // Resetting to 0 makes the next scanned call rescan at once.
        leftoversAt = 0;
        if (dirty || stopped > 0) {
            save();
        }
        return stopped;
    }

    public ServerProcess running(String id) {
        return running.get(id);
    }

    /**
     * An entry whose process has died counts as not running.
     */
    public boolean isRunning(String id) {
        ServerProcess p = running.get(id);
        return p != null && p.alive();
    }

    public boolean anyRunning() {
        for (ServerProcess p : running.values()) {
            if (p.alive()) {
                return true;
            }
        }
        return false;
    }

    public void stopAll(long timeoutMs) {
        // Iterates over a copy because exit hooks remove entries from the map while it is being
        // stopped.
        for (ServerProcess p : new ArrayList<>(running.values())) {
            p.stopAndWait(timeoutMs);
        }
        running.clear();
    }

    private static Path keyFile() {
        return Dirs.root().resolve("accounts.key");
    }

    /**
     * A missing file gives an empty list. On a parse error a copy of the file is kept, and the
     * instances read before the failure stay in the list.
     */
    public static Servers load() {
        Servers servers = new Servers();
        Path file = Dirs.root().resolve("servers.json");
        if (!Files.isRegularFile(file)) {
            return servers;
        }
        try {
            Json root = Json.parse(Dirs.readString(file));
            for (Json item : root.get("servers")) {
                ServerInstance instance = ServerInstance.fromJson(item);
                String sealed = item.get("dnsToken").string("");
                if (!sealed.isBlank()) {
                    try {
                        instance.dnsToken = Secrets.decrypt(sealed, keyFile());
                    } catch (IOException ex) {
                        System.err.println(Lang.t("Не вдалося прочитати токен DDNS: ") + ex.getMessage());
                    }
                }
                servers.list.add(instance);
            }
        } catch (IOException | RuntimeException ex) {
            System.err.println(Lang.t("Не вдалося прочитати список серверів: ") + ex.getMessage());
            Dirs.keepCopy(file);
        }
        return servers;
    }

    /**
     * Synchronized so saves from exit hooks and from callers do not interleave their writes. A
     * token that fails to encrypt is simply not put on its node, and the file is written anyway.
     */
    public synchronized void save() {
        Json array = Json.array();
        for (ServerInstance i : list) {
            Json node = i.toJson();
            if (i.dnsToken != null && !i.dnsToken.isBlank()) {
                try {
                    node.put("dnsToken", Secrets.encrypt(i.dnsToken, keyFile()));
                } catch (IOException ex) {
                    System.err.println(Lang.t("Не вдалося зашифрувати токен DDNS: ") + ex.getMessage());
                }
            }
            array.add(node);
        }
        try {
            Path file = Dirs.root().resolve("servers.json");
            Dirs.writeString(file, Json.object().put("servers", array).pretty());
            Secrets.restrictToOwner(file);
        } catch (IOException ex) {
            System.err.println(Lang.t("Не вдалося зберегти список серверів: ") + ex.getMessage());
        }
    }
}
