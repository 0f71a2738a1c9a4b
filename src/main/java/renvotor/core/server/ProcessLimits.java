package renvotor.core.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Ядра процесора й пріоритет для запущеного сервера. Пам'ять задають -Xmx/-Xms у
 * {@link ServerRunner}; тут — лише те, що накладається на процес після старту. Усе «як вийде»:
 * невдача лише пишеться в журнал і запуску не зриває.
 */
public final class ProcessLimits {

    private ProcessLimits() {
    }

    /** Кількість логічних процесорів (щонайменше 1). */
    public static int availableCores() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /** Накладає на процес {@code pid} обмеження ядер і пріоритет із налаштувань сервера. */
    public static void apply(long pid, ServerInstance instance, Consumer<String> log) {
        int all = availableCores();
        int cores = instance.cpuCores;
        boolean limit = cores > 0 && cores < all;
        String priority = instance.priority == null ? "normal" : instance.priority.toLowerCase(Locale.ROOT);
        if (!limit && !"low".equals(priority) && !"high".equals(priority)) {
            return;
        }
        // The highest N logical CPUs, so CPU 0 (where the system and the game like to sit) stays free.
        long mask = 0;
        if (limit) {
            for (int i = all - cores; i < all && i < 63; i++) {
                mask |= 1L << i;
            }
        }
        try {
            if (OS.WINDOWS) {
                windows(pid, limit ? mask : 0, priority, log);
            } else {
                unix(pid, limit ? mask : 0, priority, log);
            }
        } catch (RuntimeException e) {
            log.accept(Lang.t("Обмеження процесу не застосовано: ") + e.getMessage());
        }
    }

    private static void windows(long pid, long mask, String priority, Consumer<String> log) {
        StringBuilder script = new StringBuilder("$p=Get-Process -Id " + pid + ";");
        if (mask != 0) {
            script.append("$p.ProcessorAffinity=").append(mask).append(';');
        }
        if ("low".equals(priority)) {
            script.append("$p.PriorityClass='BelowNormal';");
        } else if ("high".equals(priority)) {
            script.append("$p.PriorityClass='High';");
        }
        if (run(List.of("powershell", "-NoProfile", "-Command", script.toString()), log)) {
            report(mask, priority, log);
        }
    }

    private static void unix(long pid, long mask, String priority, Consumer<String> log) {
        boolean ok = true;
        if (mask != 0) {
            if (OS.MAC) {
                log.accept(Lang.t("macOS не дозволяє закріпити процес за ядрами — лишається лише пріоритет."));
            } else {
                // -a: the JVM already runs many threads, and each carries its own affinity.
                ok = run(List.of("taskset", "-a", "-p", Long.toHexString(mask), String.valueOf(pid)), log);
            }
        }
        if ("low".equals(priority) || "high".equals(priority)) {
            String nice = "low".equals(priority) ? "10" : "-5";
            // On Linux nice is kept per thread, so every thread of the process gets it.
            List<String> command = new ArrayList<>(List.of("renice", "-n", nice, "-p"));
            command.addAll(threads(pid));
            ok &= run(command, log);
        }
        if (ok) {
            report(OS.MAC ? 0 : mask, priority, log);
        }
    }

    /** Thread ids of the process from /proc; just the pid where /proc is absent. */
    private static List<String> threads(long pid) {
        List<String> out = new ArrayList<>();
        Path tasks = Path.of("/proc", String.valueOf(pid), "task");
        if (Files.isDirectory(tasks)) {
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(tasks)) {
                for (Path t : dir) {
                    out.add(t.getFileName().toString());
                }
            } catch (IOException ignored) {
                out.clear();
            }
        }
        if (out.isEmpty()) {
            out.add(String.valueOf(pid));
        }
        return out;
    }

    private static void report(long mask, String priority, Consumer<String> log) {
        StringBuilder text = new StringBuilder();
        if (mask != 0) {
            text.append(Lang.t("ядер: ")).append(Long.bitCount(mask));
        }
        if ("low".equals(priority) || "high".equals(priority)) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(Lang.t("пріоритет: ")).append("low".equals(priority) ? Lang.t("низький") : Lang.t("високий"));
        }
        if (text.length() > 0) {
            log.accept(Lang.t("Обмеження сервера застосовано — ") + text);
        }
    }

    /** Runs a short command; a failure or a non-zero exit is logged and gives false. */
    private static boolean run(List<String> command, Consumer<String> log) {
        try {
            Path tmp = Files.createTempFile("limits", ".txt");
            try {
                Process p = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(tmp.toFile()).start();
                // Output goes to a file, so the wait stays bounded even if the command never ends.
                if (!p.waitFor(10, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    log.accept(Lang.t("Обмеження процесу: команда не відповіла — ") + command.get(0));
                    return false;
                }
                String out = new String(Files.readAllBytes(tmp), StandardCharsets.UTF_8).trim();
                if (p.exitValue() != 0) {
                    log.accept(Lang.t("Обмеження процесу не застосовано (") + command.get(0) + "): "
                            + (out.isEmpty() ? Lang.t("код ") + p.exitValue() : out.lines().reduce((a, b) -> b).orElse(out)));
                    return false;
                }
                return true;
            } finally {
                tmp.toFile().delete();
            }
        } catch (IOException e) {
            log.accept(Lang.t("Обмеження процесу не застосовано: ") + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
