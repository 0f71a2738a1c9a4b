package renvotor.core.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.util.OS;

/**
 * Хто слухає які TCP-порти на цьому комп'ютері: порт → pid процесу. Так лаунчер знаходить
 * сервер, що лишився від минулого запуску. Будь-яка помилка — порожня мапа.
 */
final class Ports {
    private static final Pattern SS_PID = Pattern.compile("pid=(\\d+)");
    private static final Pattern WIN_ROW = Pattern.compile(
            "^\\s*TCP\\s+(\\S+):(\\d+)\\s+(0\\.0\\.0\\.0:0|\\[::\\]:0)\\s+\\S*\\s*(\\d+)\\s*$");

    private Ports() {
    }

    /** Кожен локальний TCP-порт у стані LISTEN і pid його власника. */
    static Map<Integer, Long> listeners() {
        try {
            if (OS.WINDOWS) {
                return windows();
            }
            if (OS.MAC) {
                return mac();
            }
            Map<Integer, Long> out = linuxSs();
            return out.isEmpty() ? linuxProc() : out;
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }

    /** ss -Htlnp: "LISTEN 0 50 *:25565 *:* users:(("java",pid=123,fd=45))". */
    private static Map<Integer, Long> linuxSs() {
        Map<Integer, Long> out = new HashMap<>();
        for (String line : run(List.of("ss", "-Htlnp")).split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length < 4) {
                continue;
            }
            // The local address is the fourth column: "0.0.0.0:25565", "[::]:25565" or "*:25565".
            String local = cols[3];
            int colon = local.lastIndexOf(':');
            Matcher pid = SS_PID.matcher(line);
            if (colon < 0 || !pid.find()) {
                continue;
            }
            try {
                out.putIfAbsent(Integer.parseInt(local.substring(colon + 1)), Long.parseLong(pid.group(1)));
            } catch (NumberFormatException ignored) {
                // A column in an unexpected shape — skip the row.
            }
        }
        return out;
    }

    /** /proc/net/tcp{,6} rows in state 0A (LISTEN), socket inode → pid through /proc/<pid>/fd. */
    private static Map<Integer, Long> linuxProc() {
        Map<Long, Integer> portByInode = new HashMap<>();
        for (String name : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            try {
                for (String line : Files.readAllLines(Path.of(name), StandardCharsets.US_ASCII)) {
                    String[] c = line.trim().split("\\s+");
                    if (c.length < 10 || !"0A".equals(c[3])) {
                        continue;
                    }
                    int port = Integer.parseInt(c[1].substring(c[1].indexOf(':') + 1), 16);
                    portByInode.put(Long.parseLong(c[9]), port);
                }
            } catch (IOException | RuntimeException ignored) {
                // No such table (no IPv6, not Linux) — the other one may still answer.
            }
        }
        Map<Integer, Long> out = new HashMap<>();
        if (portByInode.isEmpty()) {
            return out;
        }
        try (DirectoryStream<Path> procs = Files.newDirectoryStream(Path.of("/proc"), "[0-9]*")) {
            for (Path proc : procs) {
                long pid = Long.parseLong(proc.getFileName().toString());
                try (DirectoryStream<Path> fds = Files.newDirectoryStream(proc.resolve("fd"))) {
                    for (Path fd : fds) {
                        String target = Files.readSymbolicLink(fd).toString();
                        if (target.startsWith("socket:[")) {
                            Integer port = portByInode.get(Long.parseLong(target.substring(8, target.length() - 1)));
                            if (port != null) {
                                out.putIfAbsent(port, pid);
                            }
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Someone else's process, or it just ended.
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // No /proc here.
        }
        return out;
    }

    /**
     * netstat -ano: the state word is translated, so listening rows are told apart by their
     * foreign address 0.0.0.0:0 or [::]:0.
     */
    private static Map<Integer, Long> windows() {
        Map<Integer, Long> out = new HashMap<>();
        for (String proto : new String[]{"TCP", "TCPv6"}) {
            for (String line : run(List.of("netstat", "-ano", "-p", proto)).split("\r?\n")) {
                Matcher m = WIN_ROW.matcher(line);
                if (m.find()) {
                    out.putIfAbsent(Integer.parseInt(m.group(2)), Long.parseLong(m.group(4)));
                }
            }
        }
        return out;
    }

    /** lsof -Fpn: "p<pid>" starts a process, "n*:25565" names a socket. */
    private static Map<Integer, Long> mac() {
        Map<Integer, Long> out = new HashMap<>();
        long pid = -1;
        for (String line : run(List.of("lsof", "-nP", "-iTCP", "-sTCP:LISTEN", "-Fpn")).split("\n")) {
            if (line.startsWith("p")) {
                try {
                    pid = Long.parseLong(line.substring(1).trim());
                } catch (NumberFormatException e) {
                    pid = -1;
                }
            } else if (line.startsWith("n") && pid > 0) {
                int colon = line.lastIndexOf(':');
                try {
                    out.putIfAbsent(Integer.parseInt(line.substring(colon + 1).trim()), pid);
                } catch (NumberFormatException ignored) {
                    // Not a port.
                }
            }
        }
        return out;
    }

    /** Runs a short command; its whole output, or "" on any failure or after 5 seconds. */
    private static String run(List<String> command) {
        try {
            Path tmp = Files.createTempFile("ports", ".txt");
            try {
                Process p = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(tmp.toFile()).start();
                // Output goes to a file, so a full pipe cannot stall the child and the wait stays bounded.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    return "";
                }
                return new String(Files.readAllBytes(tmp), StandardCharsets.UTF_8);
            } finally {
                tmp.toFile().delete();
            }
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
