/*
 * Grades how well this machine fits a launcher profile, a listed game version or a server, using a
 * Sys.Snapshot of its memory, cores and free disk. Each public forX method estimates memory, core
 * and disk thresholds and turns each one into a Row through shared helpers that grade it with
 * level(). The report's overall level is the worst of its rows. The Java major and game version
 * come from the installed version JSON when it exists, following inheritsFrom, and otherwise from
 * numbers in the id. Custom Java paths are probed once and cached in a concurrent map shared by
 * all calls.
 */
package renvotor.core.sys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.JavaRuntimes;
import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProperties;
import renvotor.core.stats.Mods;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * What a particular thing wants from the machine: a modded pack needs far more memory than a lite server,
 * and a small box may not be able to run the first one at all.
 */
public final class Requirements {

    /** One requirement: limit, recomendation, whats on the machine, and how that compares. */
    public record Row(String title, String min, String rec, String have, Forecast.Level level) {}

    /** Everything the screen needs to draw for one target. */
    public record Report(String title, String subtitle, Forecast.Level level, List<Row> rows, int recommendedRamMb, int givenRamMb) {

        /** The one-word verdict for the whole report. */
        public String verdict() {
            // The switch covers all three levels, so adding a Forecast.Level constant stops this
            // from compiling until it gets a word here.
            return switch (level) {
                case GOOD -> Lang.t("Відповідає");
                case TIGHT -> Lang.t("Впритул");
                case BAD -> Lang.t("Не відповідає");
            };
        }

        /** The whole thing as one block of text, for the clipboard. */
        public String plain() {
            StringBuilder sb = new StringBuilder(title).append(" — ").append(subtitle)
                    .append(" — ").append(verdict()).append('\n');
            for (Row row : rows)
                sb.append("  ").append(row.title()).append(": min ").append(row.min())
                        .append(", rec ").append(row.rec()).append(", have ").append(row.have())
                        .append(" [").append(row.level()).append("]\n");
            return sb.toString();
        }
    }

    /**
     * Matches 1.x or 1.x.y only when no digit or dot precedes it and no digit follows, so in
     * "fabric-loader-0.15.11-1.20.1" the loader's "15.11" is skipped and "1.20.1" matches.
     */
    private static final Pattern MC = Pattern.compile("(?<![0-9.])(1\\.\\d{1,2}(?:\\.\\d{1,2})?)(?![0-9])");
    /**
     * Same idea for ids whose first part is 25 to 29, such as "26.1". A trailing dot is also
     * refused, so a longer number is not cut short.
     */
    private static final Pattern YEAR = Pattern.compile("(?<![0-9.])(2[5-9]\\.\\d{1,2}(?:\\.\\d{1,2})?)(?![0-9.])");

    private Requirements() {}


    // ---- the three targets ----

    /** A profile: its own mods, its own pick of the memory. */
    public static Report forProfile(Profile profile, Settings settings, Sys.Snapshot system) {
        LoaderKind loader = profile.loaderKind();
        boolean modded = loader != LoaderKind.VANILLA;
        // Only modded profiles count mods; vanilla is judged with zero.
        int mods = modded ? Mods.list(profile.resolvedDir(settings)).size() : 0;
        String mc = InstalledMods.gameVersion(profile);
        if (mc.isBlank()) mc = mcOf(profile.versionId);
        // The profile's own memory wins when positive; otherwise the launcher-wide setting
        // applies.
        int ram = profile.ramMb > 0 ? profile.ramMb : settings.ramMb;
        int given = Forecast.wants(modded, mods);
        int recommended = Forecast.advise(given, system.totalRamMb());
        // Tier 0 below 40 mods, 1 for 40 to 119, 2 from 120, giving core thresholds of 2/4, 3/6 or
        // 4/8.
        int tier = mods >= 120 ? 2 : mods >= 40 ? 1 : 0;

        List<Row> rows = new ArrayList<>();
        rows.add(given(ram, given, recommended, system));
        // Leaves headroom for the OS. With given 3072 and recommended 4096, min is max(4096, 5120)
        // = 5120 and rec is max(8192, 7168) = 8192, both rounded to 512 in systemRam.
        rows.add(systemRam(Math.max(4096, given + 2048), Math.max(8192, recommended + 2048 + 1024), system));
        rows.add(cores(2 + tier, 4 + tier * 2, system));
        // With 100 mods, disk needs 3024 MB minimum and 8096 MB recommended.
        rows.add(disk(1024 + mods * 20L, 4096 + mods * 40L, system));
        rows.add(java(javaFor(profile.versionId, mc), settings));
        rows.add(bits(mc));

        String sub = loader.title + "  ·  " + (mc.isBlank() ? profile.versionId : mc)
                + (modded ? Lang.t("  ·  модів: ") + mods : "");
        return new Report(profile.name, sub, worst(rows), rows, recommended, ram);
    }

    /** A version from the list, judged without any profile's mods. */
    public static Report forVersion(VersionEntry version, Settings settings, Sys.Snapshot system) {
        String mc = mcOf(version.id());
        // older() is false for a blank mc, so an id with no readable game version counts as old
        // only when the entry itself says so.
        boolean old = version.isOld() || older(mc, "1.13");
        boolean loader = LoaderKind.detect(version.id()) != LoaderKind.VANILLA;

        List<Row> rows = new ArrayList<>();
        int given = old ? 1024 : 2048;
        int recommended = old ? 2048 : loader ? 4096 : 3072;
        rows.add(given(settings.ramMb, given, recommended, system));
        rows.add(systemRam(old ? 2048 : 4096, old ? 4096 : 8192, system));
        rows.add(cores(old ? 1 : 2, old ? 2 : 4, system));
        rows.add(disk(old ? 256 : 1024, old ? 1024 : 4096, system));
        rows.add(java(javaFor(version.id(), mc), settings));
        rows.add(bits(mc));

        String sub = version.prettyType() + (version.shortDate().isBlank() ? ""
                : "  ·  " + version.shortDate());
        // No memory figures are returned, because a bare version has no memory pick of its own.
        return new Report(version.id(), sub, worst(rows), rows, 0, 0);
    }

    /** A server, with the number of its players and addons taken into account. */
    public static Report forServer(ServerInstance server, Sys.Snapshot system) {
        LoaderKind loader = server.loaderKind();
        Path dir = server.path();
        int addons = countJars(dir.resolve(loader.addonFolder()));
        // Twenty players is assumed when server.properties is missing, unreadable or throws. A set
        // value is raised to at least 1.
        int players = 20;
        try {
            ServerProperties props = ServerProperties.read(dir);
            if (props.exists()) players = Math.max(1, props.getInt("max-players", 20));
        } catch (Exception ignored) {}

        int base = switch (loader) {
            case VANILLA -> 1024;
            case PAPER, PURPUR -> 1536;
            default -> 2048;
        };
        // Paper with 30 plugins and 20 players, if isCore() holds: 1536 + 360 + 600 = 2496, and
        // rec = 3744 + 512 = 4256. These round to 2560 and 4608. Players past 50 add nothing.
        int minWant = base + addons * (loader.isCore() ? 12 : 32) + Math.min(players, 50) * 30;
        int recWant = (int) (minWant * 1.5) + 512;
        int min = round512(minWant), rec = round512(recWant);

        List<Row> rows = new ArrayList<>();
        rows.add(given(server.ramMb, min, rec, system));
        rows.add(systemRam(min + 2048, rec + 2048 + 2048, system));
        // A core limit is capped at what the machine has and marked as limited in the row.
        int coresGiven = server.cpuCores > 0 ? Math.min(server.cpuCores, system.cores()) : system.cores();
        int coreMin = players <= 30 && addons <= 60 ? 2 : 4;
        rows.add(new Row(Lang.t("Ядра процесора"), String.valueOf(coreMin), String.valueOf(coreMin + 2),
                coresGiven + (server.cpuCores > 0 ? Lang.t(" (обмежено)") : ""),
                level(coresGiven, coreMin, coreMin + 2)));
        rows.add(disk(2048 + addons * 10L, 10240 + addons * 20L, system));
        String mc = mcOf(server.versionId);
        // With null settings the Java row always takes the launcher-installs-it branch and reads
        // GOOD.
        rows.add(java(javaFor(server.versionId, mc), null));
        rows.add(bits(mc));

        String sub = loader.title + "  ·  " + server.versionId
                + (addons > 0 ? (loader.isCore() ? Lang.t("  ·  плагінів: ") : Lang.t("  ·  модів: ")) + addons : "")
                + Lang.t("  ·  до ") + players + Lang.t(" гравців");
        return new Report(server.name, sub, worst(rows), rows, rec, server.ramMb);
    }


    // ---- rows ----

    private static Row given(int setMb, int min, int rec, Sys.Snapshot system) {
        // An unset memory value (zero or less) is shown as the default and graded TIGHT regardless
        // of thresholds.
        Forecast.Level level = setMb <= 0 ? Forecast.Level.TIGHT : level(setMb, min, rec);
        String have = setMb > 0 ? Forecast.gb(setMb) : Lang.t("типово");
        // give it every last megabyte there is and the machine chokes, thats not generosity
        if (setMb > 0 && system != null && system.totalRamMb() > 0
                && setMb > system.totalRamMb() - 1536) {
            if (level == Forecast.Level.GOOD) level = Forecast.Level.TIGHT;
            have += Lang.t(" — забагато для цього ПК");
        }
        return new Row(Lang.t("Видано пам'яті"), Forecast.gb(min), Forecast.gb(rec), have, level);
    }

    private static Row systemRam(int min, int rec, Sys.Snapshot system) {
        min = round512(min);
        rec = round512(rec);
        int total = system.totalRamMb();
        return new Row(Lang.t("Пам'ять комп'ютера"), Forecast.gb(min), Forecast.gb(rec),
                total > 0 ? Forecast.gb(total) : Lang.t("невідомо"),
                total <= 0 ? Forecast.Level.TIGHT : level(total + 512, min, rec));
    }

    private static Row cores(int min, int rec, Sys.Snapshot system) {
        return new Row(Lang.t("Ядра процесора"), String.valueOf(min), String.valueOf(rec),
                String.valueOf(system.cores()), level(system.cores(), min, rec));
    }

    private static Row disk(long min, long rec, Sys.Snapshot system) {
        long free = system.diskFreeMb();
        // Thresholds are cast to int for display; free space is clamped first so a huge drive
        // cannot overflow.
        return new Row(Lang.t("Вільне місце"), Forecast.gb((int) min), Forecast.gb((int) rec),
                free > 0 ? Forecast.gb((int) Math.min(Integer.MAX_VALUE, free)) : Lang.t("невідомо"),
                free <= 0 ? Forecast.Level.TIGHT : level(free, min, rec));
    }

    private static Row java(int need, Settings settings) {
        String none = "Java " + need;
        // Any automatic, missing or blank Java setting is trusted to the launcher and graded GOOD.
        if (settings == null || settings.autoJava || settings.javaPath == null || settings.javaPath.isBlank())
            return new Row("Java", none, none, Lang.t("лаунчер поставить сам"), Forecast.Level.GOOD);
        int have = customJava(settings.javaPath);
        // A custom Java whose version could not be probed is TIGHT; a known one below the need is
        // BAD.
        if (have <= 0) return new Row("Java", none, none, Lang.t("своя, версія невідома"),
                Forecast.Level.TIGHT);
        Forecast.Level level = have >= need ? Forecast.Level.GOOD : Forecast.Level.BAD;
        return new Row("Java", none, none, "Java " + have, level);
    }

    private static Row bits(String mc) {
        // 64 bits is required only for a known game version at or above 1.20.5. On a 32-bit system
        // an unknown or older version grades TIGHT, not BAD.
        boolean needs64 = !older(mc, "1.20.5") && !mc.isBlank();
        String have = OS.BIT64 ? Lang.t("64 біти") : Lang.t("32 біти");
        Forecast.Level level = OS.BIT64 ? Forecast.Level.GOOD
                : needs64 ? Forecast.Level.BAD : Forecast.Level.TIGHT;
        return new Row(Lang.t("Розрядність системи"),
                needs64 ? Lang.t("64 біти") : Lang.t("32 біти"), Lang.t("64 біти"), have, level);
    }

    /** This value against the two walls: under [tight] it wont fit, under [good] it strains, over it its comfortable. */
    private static Forecast.Level level(long have, long tight, long good) {
        // With have 3000, tight 2048 and good 4096, the result is TIGHT. Exactly meeting a wall
        // counts as reaching it.
        return have >= good ? Forecast.Level.GOOD : have >= tight ? Forecast.Level.TIGHT : Forecast.Level.BAD;
    }

    private static Forecast.Level worst(List<Row> rows) {
        Forecast.Level worst = Forecast.Level.GOOD;
        // A higher ordinal counts as worse, so this relies on Forecast.Level declaring GOOD,
        // TIGHT, BAD in that order. An empty list gives GOOD.
        for (Row r : rows) if (r.level().ordinal() > worst.ordinal()) worst = r.level();
        return worst;
    }

    private static int round512(int x) {
        // Rounds up to the next multiple of 512: 2496 becomes 2560, 512 stays 512, 0 stays 0.
        return ((x + 511) / 512) * 512;
    }


    // ---- Java and the game version ----

    /** Which Java major the version wants. From the installed JSON first, then from the game version. */
    public static int javaFor(String versionId, String mc) {
        if (versionId != null && !versionId.isBlank()) {
            int fromJson = javaFromJson(versionId, 0);
            if (fromJson > 0) return fromJson;
        }
        // Fallback by game version: blank or at least 1.20.5 gives 21, at least 1.18 gives 17, at
        // least 1.17 gives 16, anything older gives 8.
        if (mc == null || mc.isBlank()) return 21;
        if (!older(mc, "1.20.5")) return 21;
        if (!older(mc, "1.18")) return 17;
        if (!older(mc, "1.17")) return 16;
        return 8;
    }

    private static int javaFromJson(String versionId, int depth) {
        // Caps an inheritsFrom chain at four files, so a cycle between JSONs cannot recurse
        // forever.
        if (depth > 3) return 0;
        Path json = Dirs.version(versionId).resolve(versionId + ".json");
        if (!Files.isRegularFile(json)) return 0;
        try {
            Json r = Json.parse(Dirs.readString(json));
            int java = r.get("javaVersion").get("majorVersion").asInt(0);
            if (java > 0) return java;
            // Without a positive major here, the parent version's JSON is asked instead.
            String inherits = r.get("inheritsFrom").string("");
            return inherits.isBlank() ? 0 : javaFromJson(inherits, depth + 1);
        } catch (Exception e) {
            // Any read or parse failure yields 0, sending javaFor to its version-number fallback.
            return 0;
        }
    }

    // Each custom Java path is probed only once, the dialog asks about the same path again and again.
    private static final Map<String, Integer> PROBED = new ConcurrentHashMap<>();

    private static int customJava(String path) {
        // The result is cached even when it is 0, so a path that failed once is not probed again.
        // The key is the untrimmed string.
        return PROBED.computeIfAbsent(path, p -> {
            try {
                // The setting takes a JDK folder as well as the executable, as Installer does.
                Path java = Path.of(p.trim());
                // A directory is treated as a JDK home and its bin executable is probed.
                if (Files.isDirectory(java)) java = java.resolve("bin").resolve(OS.javaExecutableName());
                return JavaRuntimes.probeMajor(java);
            } catch (RuntimeException e) {
                return 0;
            }
        });
    }

    /** The version of the game a version id is built on: the JSON's parent first, then a number in the id itself. */
    public static String mcOf(String versionId) {
        if (versionId == null) return "";
        Path json = Dirs.version(versionId).resolve(versionId + ".json");
        if (Files.isRegularFile(json)) {
            try {
                String inherits = Json.parse(Dirs.readString(json)).get("inheritsFrom").string("");
                // A self-referencing inheritsFrom is ignored so the id's own numbers are used
                // instead.
                if (!inherits.isBlank() && !inherits.equals(versionId)) return inherits;
            } catch (Exception ignored) {}
        }
        String mc = "";
        Matcher hit = MC.matcher(versionId);
        while (hit.find()) mc = hit.group(1);
        if (!mc.isEmpty()) return mc;
        // the year-like numbers in a NeoForge id are NeoForge's own, not the game's
        if (versionId.toLowerCase(Locale.ROOT).startsWith("neoforge")) return "";
        Matcher year = YEAR.matcher(versionId);
        while (year.find()) mc = year.group(1);
        return mc;
    }

    public static boolean older(String a, String b) {
        // A blank version is never older, so unknown versions are judged as new. b must not be
        // null.
        if (a == null || a.isBlank()) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0: "1.20" against "1.20.5" compares 0 with 5 and is older,
            // while "1.13" against "1.13" is not.
            int ai = i < x.length ? parse(x[i]) : 0, bi = i < y.length ? parse(y[i]) : 0;
            if (ai != bi) return ai < bi;
        }
        return false;
    }

    private static int parse(String s) {
        // Drops everything from the first non-digit: "5-pre1" gives 5. An empty leftover throws
        // and becomes 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    private static int countJars(Path dir) {
        // Counts only .jar files directly in the folder, not in subfolders. A missing folder or a
        // listing error gives 0.
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> stream = Files.list(dir)) {
            return (int) stream.filter(p -> p.getFileName().toString().endsWith(".jar")).count();
        } catch (Exception e) {
            return 0;
        }
    }
}
