package renvotor.core.update;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.List;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Downloading a new jar and swapping it in under the current one. The running jar cannot be
 * overwritten, so the work is split in two: download to {@code updates/}, and a tiny helper script
 * that waits for the process to exit, copies the new jar over the old one and starts it again.
 */
public final class Updater {
    private Updater() {}

    /** Version of the running launcher. */
    public static String currentVersion() {
        return "1.2.0";
    }

    public static Path dir() {
        return Dirs.root().resolve("updates");
    }

    private static Path pendingFile() {
        return dir().resolve("pending.json");
    }

    /**
     * The jar we are running from - the only file that can be swapped. Null when launched from
     * classes rather than a jar.
     */
    public static Path currentJar() {
        try {
            CodeSource source = Updater.class.getProtectionDomain().getCodeSource();
            if (source == null) return null;
            Path path = Path.of(source.getLocation().toURI());
            return Files.isRegularFile(path) && path.toString().endsWith(".jar") ? path : null;
        } catch (URISyntaxException | RuntimeException ignored) {
            return null;
        }
    }

    public static Pending pending() {
        Path file = pendingFile();
        if (!Files.isRegularFile(file)) return null;
        try {
            Json data = Json.parse(Dirs.readString(file));
            Path jar = Path.of(data.get("file").string(""));
            String version = data.get("version").string("");
            // A missing file or a version that is not newer than ours - nothing to apply.
            if (version.isBlank() || !Files.isRegularFile(jar)) {
                forget();
                return null;
            }
            if (!Release.newer(version, currentVersion())) {
                forget();
                return null;
            }
            return new Pending(version, jar);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void forget() {
        try {
            Files.deleteIfExists(pendingFile());
        } catch (IOException ignored) {}
    }

    public record Pending(String version, Path jar) {}

    /** Downloads and verifies a release, then records it as the pending update. */
    public static Pending download(Release release, Progress progress) throws IOException {
        if (!release.downloadable()) {
            throw new IOException(Lang.t("У цього випуску немає файлу для завантаження."));
        }
        Files.createDirectories(dir());
        Path jar = dir().resolve("RenvoTor-" + release.version() + ".jar");

        progress.status(Lang.t("Завантажуємо лаунчер ") + release.version());
        long[] got = {0};
        Http.download(release.url(), jar, null, delta -> {
            got[0] += delta;
            progress.bytes(got[0], release.size());
        });
        progress.bytes(0, 0);

        // Reject corrupted or unexpected downloads before they can replace the launcher.
        if (!release.sha256().isBlank() && !Hash.matches(jar, "SHA-256", release.sha256())) {
            Files.deleteIfExists(jar);
            throw new IOException(Lang.t("Файл завантажився пошкодженим — оновлення скасовано."));
        }
        if (Files.size(jar) < 100_000) {
            Files.deleteIfExists(jar);
            throw new IOException(Lang.t("Завантажене не схоже на лаунчер: файл замалий."));
        }

        Dirs.writeString(pendingFile(), Json.object()
                .put("version", release.version())
                .put("file", jar.toAbsolutePath().toString())
                .put("downloaded", System.currentTimeMillis()).pretty());
        progress.log(Lang.t("Оновлення завантажено: ") + jar);
        return new Pending(release.version(), jar);
    }

    /**
     * Starts the helper that swaps the file and relaunches. After this call the current process
     * has to end.
     */
    public static void applyAndRestart() throws IOException {
        Pending pending = pending();
        if (pending == null) throw new IOException(Lang.t("Немає завантаженого оновлення."));
        Path jar = currentJar();
        if (jar == null) throw new IOException(Lang.t("Лаунчер запущено не з jar-файлу — підміняти нічого. ")
                + Lang.t("Файл оновлення лежить у теці updates."));
        Path helper = writeHelper(pending, jar);
        // The helper runs on its own and waits for this process to exit.
        List<String> command = OS.WINDOWS
                ? List.of("cmd", "/c", "start", "", "/min", helper.toAbsolutePath().toString())
                : List.of("/bin/sh", helper.toAbsolutePath().toString());
        new ProcessBuilder(command).directory(dir().toFile()).start();
    }

    private static Path windowsHelper(Pending pending, Path jar) throws IOException {
        Path helper = dir().resolve("apply-update.cmd");
        long pid = ProcessHandle.current().pid();
        // When installed by jpackage, relaunch the native launcher instead of javaw with the jar.
        Path exe = appLauncher();
        String relaunch = exe != null
                ? "start \"\" \"" + exe + "\""
                : "start \"\" \"" + javaBinary("javaw.exe") + "\" -jar \"" + jar + "\"";
        String script = String.join("\r\n", List.of(
                "@echo off",
                "chcp 65001 >nul",
                "rem Підміна лаунчера: чекаємо, поки він закриється, і копіюємо новий файл",
                ":wait",
                "tasklist /FI \"PID eq " + pid + "\" 2>nul | find \"" + pid + "\" >nul",
                "if not errorlevel 1 (",
                "  ping -n 2 127.0.0.1 >nul",
                "  goto wait",
                ")",
                "copy /y \"" + pending.jar() + "\" \"" + jar + "\" >nul",
                "if errorlevel 1 goto done",
                "del /q \"" + pending.jar() + "\" >nul 2>&1",
                "del /q \"" + pendingFile() + "\" >nul 2>&1",
                relaunch,
                ":done",
                "del /q \"%~f0\" >nul 2>&1",
                ""));
        Files.writeString(helper, script, StandardCharsets.UTF_8);
        return helper;
    }

    private static Path unixHelper(Pending pending, Path jar) throws IOException {
        Path helper = dir().resolve("apply-update.sh");
        long pid = ProcessHandle.current().pid();
        Path exe = appLauncher();
        String relaunch = exe != null
                ? shellQuote(exe) + " &"
                : shellQuote(javaBinary("java")) + " -jar " + shellQuote(jar) + " &";
        String script = String.join("\n", List.of(
                "#!/bin/sh",
                "# Підміна лаунчера: чекаємо, поки він закриється, і копіюємо новий файл",
                "while kill -0 " + pid + " 2>/dev/null; do sleep 1; done",
                "cp -f " + shellQuote(pending.jar()) + " " + shellQuote(jar) + " || exit 1",
                "rm -f " + shellQuote(pending.jar()) + " " + shellQuote(pendingFile()),
                relaunch,
                "rm -f \"$0\""
        )) + "\n";
        Files.writeString(helper, script, StandardCharsets.UTF_8);
        helper.toFile().setExecutable(true);
        return helper;
    }

    /** Single-quotes a value for sh, escaping any single quotes inside it. */
    private static String shellQuote(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /** The jpackage launcher we are installed by, if any. */
    private static Path appLauncher() {
        String path = System.getProperty("jpackage.app-path", "");
        if (path.isBlank()) return null;
        Path launcher = Path.of(path);
        return Files.isRegularFile(launcher) ? launcher.toAbsolutePath() : null;
    }

    /** The Java that started us, not whatever "java" happens to mean in PATH. */
    private static String javaBinary(String name) {
        Path java = Path.of(System.getProperty("java.home", "")).resolve("bin").resolve(name);
        if (Files.isRegularFile(java)) return java.toAbsolutePath().toString();
        java = Path.of(System.getProperty("java.home", "")).resolve("bin")
                .resolve(OS.WINDOWS ? "java.exe" : "java");
        return Files.isRegularFile(java) ? java.toAbsolutePath().toString() : name;
    }

    /** Writes the helper script for this platform without starting it. */
    static Path writeHelper(Pending pending, Path jar) throws IOException {
        Files.createDirectories(dir());
        return OS.WINDOWS ? windowsHelper(pending, jar) : unixHelper(pending, jar);
    }
}
