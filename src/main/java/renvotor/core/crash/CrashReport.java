package renvotor.core.crash;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.stats.Mods;
import renvotor.util.Lang;

/**
 * Reads why a game crashed.
 *
 * The crash report written during the launch is read first; without one, the tail of the launch log
 * speaks for the game. Mods named by the evidence are matched against the mods on disk.
 */
public final class CrashReport {

    /** What the launcher tells the player about a crash. */
    public record Diagnosis(
        /** The crash report or log it was read from. */
        Path file,
        /** True for a crash report, false when only the log speaks for the game. */
        boolean fromReport,
        /** What the game itself says it was trying to do, empty when it did not say. */
        String description,
        /** The failure message or exception line, empty when none was found. */
        String cause,
        /** The mods the evidence points to. */
        List<String> suspects,
        /** What the player can do about it. */
        String advice) {
        /** The one line worth showing: the game's own words, else the cause, else a generic line. */
        public String title() {
            if (!description.isBlank()) return description;
            return cause.isBlank() ? Lang.t("Гра завершилася з помилкою") : cause;
        }
    }

    /** How many lines from the end of the log are read. */
    private static final int LOG_TAIL = 250;

    /** The line that marks the game shutting itself down. */
    private static final String SHUTDOWN_WATCHDOG = "client shutdown from post-main";

    /**
     * Either form names the mod, for example "mixins.sodium.json" gives "sodium" and
     * "create.mixins.json" gives "create". Only one of the two groups is ever set, and dots end a
     * name.
     */
    private static final Pattern MIXIN_CONFIG =
        Pattern.compile("(?:mixins\\.([a-z0-9_-]{3,})\\.json|([a-z0-9_-]{3,})\\.mixins\\.json)");
    private static final Pattern MIXIN_FOR_MOD =
        Pattern.compile("mixin apply(?:ing)? for mod ([a-z0-9_-]{3,})");
    /**
     * For example "mod 'Some Mod' (somemod)" gives "somemod"; the display name is ignored.
     */
    private static final Pattern FABRIC_MOD =
        Pattern.compile("mod '[^']+' \\(([a-z0-9_-]{3,})\\)");
    /** A dependency error naming the missing mod: {@code ... of some mod, which is missing}. */
    private static final Pattern FABRIC_MISSING =
        Pattern.compile("of ([a-z0-9_ -]{3,}?), which is missing");

    private CrashReport() {}

    /** The diagnosis of a crash that happened during this launch, or null when there is none. */
    public static Diagnosis of(Path instance, long since) {
        // A clean exit is settled before anything is read, so a normal shutdown never yields a
        // diagnosis, even when a report or log from this launch exists.
        if (cleanShutdown(instance, since)) return null;
        List<String> mods = Mods.list(instance);
        Map<String, String> ids = Mods.ids(instance);

        Path report = newestReport(instance, since);
        if (report != null) {
            Diagnosis fromReport = read(report, mods, ids);
            if (fromReport != null) return fromReport;
        }
        // Reached also when this launch's report exists but is empty or unreadable, so the log
        // stands in for it.
        Path log = newestLog(since);
        if (log == null) return null;
        return fromLog(log, mods, ids);
    }

    /**
     * True when this run went down on its own: the newest crash report of this launch is the
     * shutdown watchdog's, or, without a report, the log tail says {@code Stopping!} or
     * {@code client shutdown from post-main}.
     */
    public static boolean cleanShutdown(Path instance, long since) {
        Path report = newestReport(instance, since);
        // When a report exists it decides alone, and the log tail is not consulted even if it says
        // goodbye.
        if (report != null) return watchdogReport(readLines(report));
        Path log = newestLog(since);
        return log != null && saidGoodbye(tail(log, LOG_TAIL));
    }

    /** True for a crash report whose own {@code Description:} is the exit watchdog's line. */
    private static boolean watchdogReport(List<String> lines) {
        for (String line : lines) {
            String text = line.trim();
            if (text.startsWith("Description:")) {
                // Only the first Description line is checked; a later one never counts.
                return text.toLowerCase(Locale.ROOT).contains(SHUTDOWN_WATCHDOG);
            }
        }
        return false;
    }

    /** True when any line ends with {@code Stopping!} or carries the shutdown watchdog's line. */
    private static boolean saidGoodbye(List<String> lines) {
        for (String line : lines) {
            String text = line.trim().toLowerCase(Locale.ROOT);
            if (text.endsWith("stopping!") || text.contains(SHUTDOWN_WATCHDOG)) return true;
        }
        return false;
    }

    /** The game's own crash reports, newest first. */
    public static List<Path> reports(Path instance) {
        List<Path> result = new ArrayList<>();
        if (instance == null) return result;
        Path dir = instance.resolve("crash-reports");
        if (!Files.isDirectory(dir)) return result;
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path file : entries.toList()) {
                if (Files.isRegularFile(file) && file.getFileName().toString().endsWith(".txt")) result.add(file);
            }
        } catch (IOException e) {
            return result;
        }
        // An unreadable time counts as 0, so those reports sort last.
        result.sort((a, b) -> Long.compare(modified(b), modified(a)));
        return result;
    }

    /** The one line that names a report: its {@code Description:}, else the first exception or error line. */
    public static String summary(Path report) {
        List<String> lines = readLines(report);
        if (lines.isEmpty()) return "";
        for (String line : lines) {
            String text = line.trim();
            if (text.startsWith("Description:")) return text.substring("Description:".length()).trim();
        }
        for (String line : lines) {
            String text = line.trim();
            if (text.contains("Exception") || text.contains("Error")) return text;
        }
        return "";
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /** The newest crash report modified during this launch. */
    static Path newestReport(Path instance, long since) {
        if (instance == null) return null;
        return newestFile(instance.resolve("crash-reports"), ".txt", since);
    }

    /** The newest log modified during this launch. */
    static Path newestLog(long since) {
        return newestFile(Dirs.root().resolve("logs"), ".log", since);
    }

    private static Path newestFile(Path dir, String extension, long since) {
        if (!Files.isDirectory(dir)) return null;
        Path best = null;
        // A file whose time reads as 0 or less is never picked. When times tie, the first one
        // listed is kept.
        long bestTime = 0;
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path file : entries.toList()) {
                if (!Files.isRegularFile(file) || !file.getFileName().toString().endsWith(extension)) continue;
                long time = Files.getLastModifiedTime(file).toMillis();
                // older than the launch, allowing five seconds of slack: an earlier run's file
                if (time + 5000 < since) continue;
                if (time > bestTime) {
                    bestTime = time;
                    best = file;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return best;
    }

    /** Parses a crash report, {@code mods} being the folder's mods and {@code ids} their id aliases. */
    static Diagnosis read(Path report, List<String> mods, Map<String, String> ids) {
        List<String> lines = readLines(report);
        if (lines.isEmpty()) return null;
        return analyse(report, true, lines, mods, ids);
    }

    /** Parses the log's tail; kept only when it names a cause or a suspect. */
    static Diagnosis fromLog(Path log, List<String> mods, Map<String, String> ids) {
        List<String> lines = tail(log, LOG_TAIL);
        if (lines.isEmpty()) return null;
        Diagnosis diagnosis = analyse(log, false, lines, mods, ids);
        if (diagnosis == null || (diagnosis.cause().isBlank() && diagnosis.suspects().isEmpty())) return null;
        return diagnosis;
    }

    private static Diagnosis analyse(Path file, boolean fromReport, List<String> lines, List<String> mods,
                                     Map<String, String> ids) {
        String cause = "";
        String description = "";
        Set<String> suspects = new LinkedHashSet<>();
        String missing = "";
        for (String line : lines) {
            String trimmed = line.trim();
            // Only the first Description and the first Failure message are kept, while every
            // Suspected Mods line adds to the set.
            if (description.isEmpty() && trimmed.startsWith("Description:")) {
                description = trimmed.substring("Description:".length()).trim();
                continue;
            }
            if (trimmed.startsWith("Suspected Mods:")) {
                addSuspects(suspects, trimmed.substring("Suspected Mods:".length()));
                continue;
            }
            if (cause.isEmpty() && trimmed.startsWith("Failure message:")) {
                cause = trimmed.substring("Failure message:".length()).trim();
                continue;
            }
            // 'Mod File:' lines are not matched against the patterns below
            if (trimmed.startsWith("Mod File:")) continue;
            String lower = trimmed.toLowerCase(Locale.ROOT);
            // Only the first missing dependency is kept. It comes from lowercased text, so it is
            // shown in lowercase.
            if (missing.isEmpty()) {
                Matcher absent = FABRIC_MISSING.matcher(lower);
                if (absent.find()) missing = absent.group(1).trim();
            }
            find(MIXIN_CONFIG, lower, suspects);
            find(MIXIN_FOR_MOD, lower, suspects);
            find(FABRIC_MOD, lower, suspects);
            // a report keeps its first failure, a log its last
            if (looksLikeException(trimmed) && (cause.isEmpty() || !fromReport)) cause = trimmed;
        }
        // The stack is walked only when neither the Suspected Mods list nor the patterns named
        // anyone.
        if (suspects.isEmpty()) suspects.addAll(fromStack(lines, mods));

        List<String> resolved = resolve(suspects, mods, ids);
        return new Diagnosis(file, fromReport, description, cause, resolved,
            advice(haystack(description, cause, lines), resolved, missing, fromReport));
    }

    private static void find(Pattern pattern, String text, Set<String> into) {
        // At most three suspects come from the patterns: the cap is checked before each line and
        // after each match.
        if (into.size() >= 3) return;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find() && into.size() < 3) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String name = matcher.group(i);
                if (name != null && !name.isBlank() && !isLoaderWord(name)) into.add(name);
            }
        }
    }

    /** Words the patterns pick up that name the loader, the game or mixin rather than a mod. */
    private static boolean isLoaderWord(String name) {
        return switch (name) {
            // The patterns run on lowercased text, so exact lowercase words suffice. Names from
            // Suspected Mods are not filtered here.
            case "minecraft", "forge", "neoforge", "fabric", "quilt", "fabricloader", "fabric-loader", "mixin", "client", "common" -> true;
            default -> false;
        };
    }

    /**
     * Reads a {@code Suspected Mods:} list such as {@code Display Name (id), Another (id2)}, keeping
     * the id where one is given. Names without an id are kept as they are.
     */
    private static void addSuspects(Set<String> into, String value) {
        for (String part : value.split(",")) {
            String name = part.trim();
            // NONE and UNKNOWN are placeholders in the list, not mods.
            if (name.isEmpty() || name.equalsIgnoreCase("NONE") || name.equalsIgnoreCase("UNKNOWN")) continue;
            int open = name.indexOf('(');
            // open > 0 keeps a bare "(id)" whole. For "Some Mod (somemod)" the id "somemod" is
            // kept; every ')' is stripped, not only the last.
            if (open > 0) {
                String id = name.substring(open + 1).replace(")", "").trim();
                if (!id.isEmpty()) {
                    into.add(id);
                    continue;
                }
            }
            into.add(name);
        }
    }

    private static boolean looksLikeException(String line) {
        // For example "Caused by: java.lang.IllegalStateException: boom" probes the type
        // "java.lang.IllegalStateException". Stack lines start with "at " and so contain a space,
        // which rules them out.
        String probe = line.startsWith("Caused by: ") ? line.substring("Caused by: ".length()) : line;
        int colon = probe.indexOf(':');
        // Without a colon after the first character the whole line is taken as the type.
        String type = colon > 0 ? probe.substring(0, colon) : probe;
        return !type.contains(" ") && type.contains(".")
            && (type.endsWith("Exception") || type.endsWith("Error") || type.endsWith("Throwable"));
    }

    /** A mod is a crash suspect when the stack walks through its package. */
    private static Set<String> fromStack(List<String> lines, List<String> mods) {
        Set<String> result = new LinkedHashSet<>();
        if (mods == null || mods.isEmpty()) return result;
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("at ")) continue;
            String lower = trimmed.toLowerCase(Locale.ROOT);
            for (String mod : mods) {
                // For example "my_mod" becomes "my.mod", which matches "at com.example.my.mod.Foo"
                // through ".my.mod.".
                String package_ = mod.toLowerCase(Locale.ROOT).replace('_', '.');
                // Names shorter than three characters would match far too many frames.
                if (package_.length() < 3) continue;
                if (lower.contains("." + package_ + ".") || lower.contains(" " + package_ + ".")) result.add(mod);
            }
            // Checked only after all mods are tried against a line, so one line can push the
            // result past three.
            if (result.size() >= 3) break;
        }
        return result;
    }

    /**
     * Maps each suspect to a mod on disk, by id through {@code ids}, else by a loose name match
     * against {@code mods}. Whatever matches nothing is kept as it is.
     */
    private static List<String> resolve(Set<String> global, List<String> mods, Map<String, String> ids) {
        List<String> result = new ArrayList<>();
        for (String raw : global) {
            String resolved = raw;
            // a known mod id maps straight to its mod
            String installed = ids == null ? null : ids.get(raw.toLowerCase(Locale.ROOT));
            if (installed != null) {
                if (!result.contains(installed)) result.add(installed);
                continue;
            }
            String name = squash(raw);
            if (mods != null && !name.isEmpty()) {
                for (String mod : mods) {
                    String candidate = squash(mod);
                    // The match runs both ways on letters and digits only: "jei" matches
                    // "jei-1.20" ("jei120"). The first mod in list order wins, and one mod can
                    // absorb several suspects.
                    if (candidate.equals(name) || candidate.contains(name) || name.contains(candidate)) {
                        resolved = mod;
                        break;
                    }
                }
            }
            // Duplicates collapse, so two suspects resolving to one mod show once.
            if (!result.contains(resolved)) result.add(resolved);
        }
        return result;
    }

    private static String squash(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    private static String haystack(String description, String cause, List<String> lines) {
        // Description and cause are joined in front of the lines, and everything is lowercased, so
        // every check in advice uses lowercase literals.
        StringBuilder sb = new StringBuilder(description).append(' ').append(cause).append('\n');
        for (String line : lines) sb.append(line).append('\n');
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static String advice(String text, List<String> mods, String missing, boolean fromReport) {
        // Checks run in order and the first hit wins, so memory and Java version outrank any mod
        // advice.
        if (text.contains("outofmemoryerror") || text.contains("java heap space")) {
            return Lang.t("Грі не вистачило пам'яті. Додайте оперативки збірці в її налаштуваннях.");
        }
        if (text.contains("unsupportedclassversionerror") || text.contains("compiled by a more recent version")) {
            return Lang.t("Гру запустили застарою Java. Увімкніть автоматичний підбір Java ")
                + Lang.t("у налаштуваннях — лаунчер сам візьме потрібну.");
        }
        // A named missing dependency comes before the generic "which is missing" check below,
        // which then only covers text the pattern could not parse.
        if (!missing.isBlank()) {
            return Lang.t("Моду бракує залежності: ") + missing
                + Lang.t(". Доставте її в теку mods або вимкніть сам мод.");
        }
        if (text.contains("incompatible mods found") || text.contains("which is missing")
            || text.contains("incompatible mod set")) {
            return Lang.t("Набір модів не складається: комусь бракує залежності або версія не та.");
        }
        if (text.contains("duplicate mods") || text.contains("duplicate mod")) {
            return Lang.t("Той самий мод лежить у теці mods двічі. Лишіть один файл.");
        }
        if (text.contains("mixin apply") || text.contains("mixintransformererror")
            || text.contains("org.spongepowered.asm.mixin")) {
            // Here mods are the resolved suspects, not the folder's mods.
            return mods.isEmpty()
                ? Lang.t("Моди не поділили гру між собою (mixin). Вимикайте їх по одному, щоб знайти винного.")
                : Lang.t("Мод не зміг накластися на гру (mixin) — найімовірніше, він не для цієї версії.");
        }
        if (text.contains("zipexception") || text.contains("invalid or corrupt jarfile")
            || text.contains("could not find or load main class")) {
            return Lang.t("Схоже на побитий файл. Натисніть «Перевірити файли» у вкладці «Версії».");
        }
        if (text.contains("no space left") || text.contains("not enough space")) {
            return Lang.t("На диску скінчилося місце — приберіть зайве в «Налаштування → Місце на диску».");
        }
        if (text.contains("opengl") || text.contains("pixel format") || text.contains("glfw")
            || text.contains("failed to create window")) {
            return Lang.t("Схоже на відеодрайвер: оновіть його або спробуйте версію без шейдерів.");
        }
        if (text.contains("noclassdeffounderror") || text.contains("nosuchmethoderror")
            || text.contains("classnotfoundexception")) {
            return Lang.t("Моди зібрані під іншу версію гри або завантажувача — звіряйте версії.");
        }
        // Any suspect outranks the "initializing game" hint below.
        if (!mods.isEmpty()) {
            return Lang.t("Найімовірніша причина — мод. Вимкніть його й спробуйте ще раз.");
        }
        if (text.contains("initializing game")) {
            return Lang.t("Схоже на сварку модів між собою. Вимикайте їх по одному, щоб знайти винного.");
        }
        // nothing recognised: point the player at the report or the log
        return fromReport
            ? Lang.t("Що саме сталося — видно у самому звіті.")
            : Lang.t("Що саме сталося — видно у логу запуску.");
    }

    /**
     * A UTF-8 decoding failure is an IOException, so the file is read again in the platform
     * charset. An empty list means unreadable, and callers treat it as no report.
     */
    private static List<String> readLines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            try {
                return Files.readAllLines(file,
                        Charset.forName(System.getProperty("native.encoding", Charset.defaultCharset().name())));
            } catch (IOException ignored) {
                return List.of();
            }
        }
    }

    /**
     * Reads only the last {@code limit} lines. When reading fails part way, the lines read so far
     * are still returned.
     */
    private static List<String> tail(Path file, int limit) {
        Deque<String> window = new ArrayDeque<>(limit);
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String read;
            while ((read = reader.readLine()) != null) {
                // The deque holds at most limit lines, so memory stays bounded however long the
                // log grows.
                if (window.size() == limit) window.removeFirst();
                window.addLast(read);
            }
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>(window);
        }
        return new ArrayList<>(window);
    }
}
