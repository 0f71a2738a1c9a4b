/*
 * Turns a prepared install, an account and the settings into a JVM command line, then starts the
 * game process and follows its output. buildCommand fills a placeholder map from the account,
 * paths and settings. It emits the JVM options, then the main class, then the game arguments,
 * expanding ${name} tokens through substitute, and appendServer adds a server target last. launch
 * builds the command, applies the game options and the skin mod setup, and starts the process. A
 * daemon thread then reads the merged output, forwards lines to progress, can copy them to a log
 * file, and finally passes an Exit to the callback.
 */
package renvotor.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.auth.Account;
import renvotor.core.mods.MclSkin;
import renvotor.core.skins.InGameSkin;
import renvotor.core.stats.Perf;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Збирає команду запуску, запускає JVM, пише лог, стежить за виводом процесу гри. */
public final class GameRunner {
    public static final String LAUNCHER_NAME = "RenvoTor";
    public static final String LAUNCHER_VERSION = "1.2.0";

    /**
     * Matches ${name} tokens whose name is letters, digits or underscores; group 1 is the key
     * looked up in the values map.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z0-9_]+)}");

    private GameRunner() {
    }

    /**
     * The order of the result matters: the java executable, then JVM options and the classpath,
     * then the main class, then game arguments, with fullscreen and server arguments last.
     */
    public static List<String> buildCommand(Installer.Prepared prepared, Account account, Settings settings) {
        VersionJson version = prepared.version();
        Path gameDir = settings.resolvedGameDir();
        Set<String> features = new HashSet<>();
        // Both dimensions must be positive. A width of 1280 with a height of 0 leaves the feature
        // off, so conditional resolution arguments stay out and no --width or --height is added.
        boolean customResolution = settings.windowWidth > 0 && settings.windowHeight > 0;
        if (customResolution) features.add("has_custom_resolution");

        Map<String, String> values = new HashMap<>();
        values.put("auth_player_name", account.name);
        values.put("version_name", version.id());
        values.put("game_directory", gameDir.toAbsolutePath().toString());
        values.put("assets_root", prepared.assetsRoot().toAbsolutePath().toString());
        values.put("game_assets", prepared.assetsRoot().toAbsolutePath().toString());
        values.put("assets_index_name", prepared.assetIndexId());
        values.put("auth_uuid", account.uuid);
        values.put("auth_access_token", account.accessToken);
        // Legacy session string made from the token and the uuid with dashes removed; uuid "ab-cd"
        // gives "token:<token>:abcd".
        values.put("auth_session", "token:" + account.accessToken + ":" + account.uuid.replace("-", ""));
        // A null or blank xuid becomes "0", so the placeholder always expands to something.
        values.put("auth_xuid", account.xuid == null || account.xuid.isBlank() ? "0" : account.xuid);
        values.put("clientid", "RenvoTor/" + LAUNCHER_VERSION);
        values.put("user_type", account.userType());
        values.put("user_properties", "{}");
        values.put("version_type", version.type());
        values.put("profile_name", LAUNCHER_NAME);
        values.put("natives_directory", prepared.nativesDir().toAbsolutePath().toString());
        values.put("launcher_name", LAUNCHER_NAME);
        values.put("launcher_version", LAUNCHER_VERSION);
        values.put("library_directory", Dirs.libraries().toAbsolutePath().toString());
        values.put("classpath_separator", File.pathSeparator);
        values.put("classpath", classpath(prepared));
        values.put("resolution_width", String.valueOf(settings.windowWidth));
        values.put("resolution_height", String.valueOf(settings.windowHeight));

        List<String> command = new ArrayList<>();
        command.add(prepared.javaExe().toAbsolutePath().toString());
        command.add("-Xmx" + settings.ramMb + "M");
        // The initial heap is a quarter of the maximum but never below 512: ramMb 4096 gives
        // -Xms1024M, and ramMb 1024 gives -Xms512M.
        command.add("-Xms" + Math.max(512, settings.ramMb / 4) + "M");
        command.add("-Dlog4j2.formatMsgNoLookups=true");
        if (OS.MAC) command.add("-XstartOnFirstThread");
        // User JVM arguments are split on whitespace outside quotes and may use the same
        // placeholders as the version arguments; they come before the version's own JVM arguments.
        for (String jvm : splitArgs(settings.jvmArgs)) command.add(substitute(jvm, values));

        // Агент вимірювання продуктивності додається лише за ввімкненого налаштування й наявного агента.
        if (settings.measurePerformance) {
            Path agent = Perf.agent();
            if (agent != null) command.add("-javaagent:" + agent.toAbsolutePath());
        }
        if (prepared.loggingArgument() != null) command.add(prepared.loggingArgument());

        // Modern versions supply their own JVM arguments, including any library path and
        // classpath. Otherwise the fallback sets the native library path, the launcher brand and
        // version, and the classpath directly.
        if (version.hasModernArguments() && !version.jvmArguments(features).isEmpty()) {
            for (String jvm : version.jvmArguments(features)) command.add(substitute(jvm, values));
        } else {
            command.add("-Djava.library.path=" + values.get("natives_directory"));
            command.add("-Dminecraft.launcher.brand=" + LAUNCHER_NAME);
            command.add("-Dminecraft.launcher.version=" + LAUNCHER_VERSION);
            command.add("-cp");
            command.add(values.get("classpath"));
        }
        // Гарантуємо наявність classpath, якщо аргументи JVM його не задали.
        if (!command.contains("-cp") && !command.contains("-classpath")) {
            command.add("-cp");
            command.add(values.get("classpath"));
        }

        // The main class marks the end of the JVM options; everything added after it is passed to
        // the game.
        command.add(version.mainClass());

        // A legacy version has one argument string with no feature rules, so the resolution is
        // appended by hand. Modern arguments are filtered by the features set, which can only hold
        // has_custom_resolution.
        String legacyGameArgs = version.legacyGameArguments();
        if (legacyGameArgs != null) {
            for (String arg : splitArgs(legacyGameArgs)) command.add(substitute(arg, values));
            if (customResolution) {
                command.add("--width");
                command.add(String.valueOf(settings.windowWidth));
                command.add("--height");
                command.add(String.valueOf(settings.windowHeight));
            }
        } else {
            for (String arg : version.gameArguments(features)) command.add(substitute(arg, values));
        }

        // The check prevents a duplicate flag when the version arguments already contain
        // --fullscreen.
        if (settings.fullscreen && !command.contains("--fullscreen")) command.add("--fullscreen");
        appendServer(command, version, settings, features);
        return command;
    }

    /**
     * Adds nothing when the address is null or blank. A blank port falls back to 25565.
     */
    private static void appendServer(List<String> command, VersionJson version, Settings settings, Set<String> features) {
        String address = settings.serverAddress == null ? "" : settings.serverAddress.trim();
        if (address.isEmpty()) return;
        String port = settings.serverPort == null || settings.serverPort.isBlank()
                ? "25565" : settings.serverPort.trim();
        // Якщо профіль підтримує --quickPlayMultiplayer, адреса передається через нього.
        boolean quickPlay = version.hasModernArguments()
                && version.raw().get("arguments").get("game").toString().contains("quickPlayMultiplayer");
        // For host "host" and port 25565, this gives --quickPlayMultiplayer host:25565; otherwise
        // it gives --server host --port 25565.
        if (quickPlay) {
            command.add("--quickPlayMultiplayer");
            command.add(address + ":" + port);
        } else {
            command.add("--server");
            command.add(address);
            command.add("--port");
            command.add(port);
        }
    }

    /**
     * Joins the entries with the platform separator in their original order. It drops repeated
     * absolute paths and entries that are not existing regular files, so the result can be empty.
     */
    private static String classpath(Installer.Prepared prepared) {
        StringBuilder classpath = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (Path item : prepared.classpath()) {
            String text = item.toAbsolutePath().toString();
            // seen.add runs first, so a missing file is still recorded, and any later duplicate of
            // it is skipped without another file check.
            if (!seen.add(text) || !Files.isRegularFile(item)) continue;
            if (!classpath.isEmpty()) classpath.append(File.pathSeparatorChar);
            classpath.append(text);
        }
        return classpath.toString();
    }

    /**
     * Returns null, and any string without '$', unchanged. Unknown keys keep their original
     * ${name} text, so "${auth_player_name} ${foo}" with name p1 gives "p1 ${foo}".
     * quoteReplacement stops '$' and '\' in values, such as Windows paths, from being read as
     * group references.
     */
    static String substitute(String value, Map<String, String> values) {
        if (value == null || value.indexOf('$') < 0) return value;
        var matcher = PLACEHOLDER.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = values.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement == null
                    ? matcher.group(0) : replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Splits on whitespace outside double quotes. Quote characters only toggle the quoted state
     * and are dropped, and whitespace runs give no empty tokens. For example, -Xss1M "-Dx=a b"
     * yields [-Xss1M, -Dx=a b], and an unclosed quote keeps the rest as one token.
     */
    public static List<String> splitArgs(String args) {
        List<String> result = new ArrayList<>();
        if (args == null || args.isBlank()) return result;
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < args.length(); i++) {
            char ch = args.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (!current.isEmpty()) {
                    result.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(ch);
            }
        }
        if (!current.isEmpty()) result.add(current.toString());
        return result;
    }

    /**
     * Same as the full overload, but with no performance recorder, so telemetry lines are only
     * written to the log file.
     */
    public static Process launch(Installer.Prepared prepared, Account account, Settings settings,
                                 Progress progress, Consumer<Exit> onExit) throws IOException {
        return launch(prepared, account, settings, progress, onExit, null);
    }

    public static Process launch(Installer.Prepared prepared, Account account, Settings settings,
                                 Progress progress, Consumer<Exit> onExit,
                                 Perf.Recorder perfRecorder) throws IOException {
        List<String> command = buildCommand(prepared, account, settings);
        Path gameDir = settings.resolvedGameDir();
        // The directory must exist before GameOptions writes into it and before ProcessBuilder
        // uses it as the working directory.
        Files.createDirectories(gameDir);
        GameOptions.apply(gameDir, settings, prepared.version(), progress);
        if (MclSkin.installed(gameDir)) {
            // Налаштовуємо мод скінів, якщо він встановлений.
            try {
                InGameSkin.configure(gameDir, progress::log);
            } catch (IOException e) {
                // A skin setup failure is only logged; the launch still goes ahead.
                progress.log(Lang.t("Не вдалося налаштувати мод скінів: ") + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }

        progress.log(Lang.t("Робоча тека: ") + gameDir);
        progress.log("Java: " + prepared.javaExe());
        // shorten hides the value after --accessToken or --session before the command reaches the
        // log.
        progress.log(Lang.t("Команда: ") + shorten(command));

        // With stderr merged into stdout, one reader thread drains both streams through
        // getInputStream.
        Process process = new ProcessBuilder(command)
                .directory(gameDir.toFile())
                .redirectErrorStream(true)
                .start();

        // Файл логу готується до запуску потоку читання.
        Path logFile = settings.saveGameLogs ? prepareLogFile(prepared.version().id(), progress) : null;
        // The thread owns both streams. try-with-resources accepts a null writer and simply does
        // not close it.
        Thread reader = new Thread(() -> {
            LogXml xml = new LogXml();
            boolean farewell = false;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 BufferedWriter out = logFile == null ? null : openLog(logFile, progress)) {
                String raw;
                // Becomes false after the first failed write, so later lines only reach progress.
                boolean logging = out != null;
                while ((raw = in.readLine()) != null) {
                    String plain = xml.feed(raw);
                    // A null from feed means the raw line gives no text to show or store, so it is
                    // skipped.
                    if (plain == null) continue;
                    // Маркер телеметрії не є повідомленням гри: він не йде у вікно, але записується у файл логу.
                    if (plain.startsWith("[QUARIZA]")) {
                        if (perfRecorder != null) perfRecorder.feed(plain);
                        if (logging) logging = writeLog(out, plain, progress);
                        continue;
                    }
                    // Once a shutdown line is seen, farewell stays true for the rest of the
                    // output.
                    if (!farewell) farewell = farewell(plain);
                    progress.log(plain);
                    if (logging) logging = writeLog(out, plain, progress);
                }
            } catch (IOException e) {
                progress.log(Lang.t("Потік виводу гри закрито: ") + e.getMessage());
            }
            // The code stays -1 if waiting is interrupted, and the interrupt flag is set again for
            // the thread.
            int code = -1;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            progress.log(Lang.t("Гру завершено з кодом ") + code);
            // The callback runs on this reader thread, only after the output has ended and the
            // process has been waited for.
            if (onExit != null) onExit.accept(new Exit(code, farewell));
        }, "game-output");
        // As a daemon, an unfinished reader does not keep the launcher's JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Returns at once; the output is read in the background.
        return process;
    }

    /**
     * A line ending in "Stopping!" or containing the post-main shutdown text counts as a normal
     * shutdown, whatever the exit code.
     */
    private static boolean farewell(String line) {
        String text = line.trim();
        return text.endsWith("Stopping!") || text.contains("Client shutdown from post-main");
    }

    /**
     * A null return turns off file logging for this run instead of failing the launch.
     */
    private static BufferedWriter openLog(Path logFile, Progress progress) {
        try {
            return Files.newBufferedWriter(logFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            progress.log(Lang.t("Не вдалося створити файл логу: ") + e.getMessage());
            return null;
        }
    }

    private static boolean writeLog(BufferedWriter out, String line, Progress progress) {
        try {
            out.write(line);
            out.newLine();
            return true;
        } catch (IOException e) {
            progress.log(Lang.t("Не вдалося записати лог гри: ") + e.getMessage());
            return false;
        }
    }

    /** Підготовка файлу логу; залишає 19 попередніх логів, решту видаляє. */
    private static Path prepareLogFile(String versionId, Progress progress) {
        try {
            Path directory = Dirs.root().resolve("logs");
            Files.createDirectories(directory);
            // Старі логи видаляються з найменшим іменем: формат починається з дати.
            try (Stream<Path> old = Files.list(directory)) {
                // Names are sorted in descending order, so the newest come first, and skip(19)
                // keeps those 19. With the new file this makes 20 logs.
                List<Path> expired = old.filter(Files::isRegularFile)
                        .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                        .skip(19).toList();
                for (Path file : expired) Files.deleteIfExists(file);
            }
            // Characters outside letters, digits, '.', '_' and '-' become '_', so version "a b/c"
            // gives "<yyyyMMdd-HHmmss>-a_b_c.log".
            Path result = directory.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                    + "-" + versionId.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
            progress.log(Lang.t("Лог гри: ") + result);
            return result;
        } catch (IOException e) {
            progress.log(Lang.t("Не вдалося створити файл логу: ") + e.getMessage());
            return null;
        }
    }

    /**
     * Joins the items with spaces and wraps any item that contains a space in quotes. Only the one
     * item right after --accessToken or --session is replaced with asterisks.
     */
    private static String shorten(List<String> command) {
        StringBuilder result = new StringBuilder();
        boolean maskNext = false;
        for (String item : command) {
            if (!result.isEmpty()) result.append(' ');
            if (maskNext) {
                result.append("********");
                maskNext = false;
            } else {
                result.append(item.contains(" ") ? "\"" + item + "\"" : item);
            }
            if (item.equals("--accessToken") || item.equals("--session")) maskNext = true;
        }
        return result.toString();
    }

    /**
     * code is -1 when waiting was interrupted; farewell is true if a shutdown line was seen in the
     * output.
     */
    public record Exit(int code, boolean farewell) {
        /** Вихід вважається чистим при коді 0 або якщо гра повідомила про штатне завершення. */
        public boolean clean() {
            return code == 0 || farewell;
        }
    }
}
