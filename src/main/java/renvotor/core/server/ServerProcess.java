package renvotor.core.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import renvotor.util.Lang;

/**
 * A running server spawned by the launcher. Reads its stdout into a rolling log, accepts typed
 * commands on stdin (including a graceful {@code stop}), and reports the process exit.
 */
public final class ServerProcess {
    /**
     * Only the latest 1200 lines are kept for history().
     */
    private static final int HISTORY = 1200;

    private final String serverId;
    private final Process process;
    private final BufferedWriter stdin;
    private final Deque<String> history = new ArrayDeque<>();
    private volatile Consumer<String> listener;
    private final List<Consumer<String>> taps = new CopyOnWriteArrayList<>();
    private volatile Runnable onExit;
    private volatile boolean stopping;
    private volatile int port;
    private volatile String externalAddress; // public host:port shown to players
    private volatile boolean ready;        // the server printed its "Done (…)" banner
    private volatile boolean worldLocked;  // the run tripped vanilla's world session.lock
    private volatile Process sidecar;      // tunnel agent tied to this process's lifetime

    ServerProcess(String serverId, Process process) {
        this.serverId = serverId;
        this.process = process;
        this.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        // The pump starts at once, so lines sent before listen() reach only history. Daemon, so it
        // never holds the JVM open.
        Thread t = new Thread(this::pump, "server-output");
        t.setDaemon(true);
        t.start();
    }

    public String serverId() { return serverId; }

    private void pump() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                emit(line);
            }
        } catch (IOException e) {
            emit(Lang.t("Потік виводу сервера закрито: ") + e.getMessage());
        }
        int code = -1;
        try { code = process.waitFor(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        // A world-lock failure replaces the exit-code message.
        if (worldLocked) {
            emit(Lang.t("Світ уже відкритий іншим процесом сервера — цей запуск скасовано. ")
                    + Lang.t("Найчастіше це попередній сервер, який ще працює: зупиніть його ")
                    + Lang.t("або завершіть процес java у диспетчері завдань."));
        } else {
            emit(code == 0 ? Lang.t("Сервер зупинено.") : Lang.t("Сервер завершився з кодом ") + code + ".");
        }
        // drop the public routes: the UPnP mapping and the tunnel agent
        if (port > 0 && PortMapper.isOpen(port)) {
            PortMapper.close(port, this::emit);
        }
        Process car = sidecar;
        if (car != null && car.isAlive()) {
            car.destroy();
            emit(Lang.t("Тунель playit.gg зупинено."));
        }
        // Cleared before onExit runs, so the handler already sees no address.
        externalAddress = null;
        Runnable h = onExit;
        if (h != null) h.run();
    }

    /** Records the mapped port so the exit handler can close the UPnP mapping. */
    void port(int port) { this.port = port; }
    public int port() { return port; }

    /** Records the public "host:port" the server is reachable at. */
    void externalAddress(String addr) {
        this.externalAddress = addr;
    }

    /** Ties a tunnel agent's lifetime to this server process: the exit handler kills it. */
    void sidecar(Process p) { this.sidecar = p; }

    public String externalAddress() { return externalAddress; }

    /** Public log entry point for engine-level messages. */
    public void log(String line) { emit(line); }

    private void emit(String line) {
        // The lock covers only the history update; listener and taps run outside it, on whichever
        // thread emitted.
        synchronized (history) {
            history.addLast(line);
            while (history.size() > HISTORY) history.removeFirst();
        }
        Consumer<String> l = listener;
        if (l != null) l.accept(line);
        for (Consumer<String> tap : taps) tap.accept(line);
        // notice sees every line, including those emit produced itself.
        notice(line);
    }

    /** Extra line subscribers, independent of the console listener. */
    public AutoCloseable tap(Consumer<String> extra) {
        taps.add(extra);
        // The closer removes this consumer. The copy-on-write list lets a tap unsubscribe while
        // lines are being delivered.
        return () -> taps.remove(extra);
    }

    /** Watches for the "server is up" banner and the world-lock failure. */
    private void notice(String line) {
        if (!ready && (line.contains("Done (") || line.contains("For help, type"))) {
            // Set before emitting the banner, since those emits re-enter notice and would
            // otherwise repeat it.
            ready = true;
            emit(Lang.t("──────── Сервер запущено й приймає гравців ────────"));
            String addr = externalAddress;
            if (addr != null) emit(Lang.t("Адреса для гравців: ") + addr);
            // the address for playing on this machine itself
            if (port > 0) emit(Lang.t("Вам самим у Minecraft: localhost:") + port);
        }
        // Sticky for this run; pump checks it once the process has exited.
        if (!worldLocked && (line.contains("DirectoryLock")
                || line.contains("session.lock") || line.contains("Failed to lock"))) {
            worldLocked = true;
        }
    }

    /** True once the server printed its startup banner — i.e. it actually serves players. */
    public boolean ready() { return ready; }

    public void listen(Consumer<String> l) { this.listener = l; }

    public void onExit(Runnable r) { this.onExit = r; }

    public List<String> history() {
        synchronized (history) {
            // A copy, so callers iterate without holding the lock.
            return new ArrayList<>(history);
        }
    }

    public boolean alive() { return process.isAlive(); }

    public boolean stopping() { return stopping; }

    /** Sends a console command to the server. No-op for blank commands or a dead process. */
    public void send(String command) {
        if (command == null || command.isBlank() || !process.isAlive()) return;
        String cmd = command.trim();
        // The command is logged before writing, so a write failure appears after its echo.
        emit("> " + cmd);
        try {
            stdin.write(cmd);
            stdin.newLine();
            stdin.flush();
        } catch (IOException e) {
            emit(Lang.t("Не вдалося надіслати команду: ") + e.getMessage());
        }
    }

    /** Asks for a clean shutdown via the {@code stop} command, with a watchdog to force-kill. */
    public void stop() {
        // Repeat calls while a stop is under way do nothing. The watchdog allows 60 s to save,
        // then destroy, then 10 s more before a forced kill.
        if (!process.isAlive() || stopping) return;
        stopping = true;
        emit(Lang.t("Зупиняємо сервер — чекаємо, поки він збереже світ…"));
        send("stop");
        Thread watchdog = new Thread(() -> {
            try {
                if (!process.waitFor(60, TimeUnit.SECONDS)) {
                    emit(Lang.t("Сервер не зупинився за хвилину — завершуємо процес."));
                    process.destroy();
                    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
                }
            } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }, "server-stop");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Stops the server and blocks until it exits. */
    public void stopAndWait(long seconds) {
        // Unlike stop(), it runs even when a stop is already under way and sends "stop" again. It
        // blocks up to seconds + 5.
        if (!process.isAlive()) return;
        stopping = true;
        send("stop");
        try {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt, the interrupt flag is restored and the process is killed at once
            // without waiting.
            process.destroyForcibly();
        }
    }
}
