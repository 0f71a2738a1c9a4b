package renvotor.core.worlds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.util.Json;

/**
 * Зведена статистика гравця, зібрана локально прямо зі збережень Minecraft.
 *
 * <p>Кожен світ веде два json-звіти: <b>stats/</b> з лічильниками активності (час у грі, відстані,
 * убивства, видобуте) і <b>advancements/</b> з прогресом досягнень. Ми сумуємо їх по всіх світах.</p>
 */
public final class PlayerStats {

    /** Лічильник за назвою ({@code stone}, {@code zombie}), рядок для показу ({@link Count#title}) і значення. */
    public record Count(String id, long value) {
        /**
         * Only the "minecraft:" namespace is stripped and underscores become spaces, so
         * "minecraft:oak_log" shows as "oak log". Any other namespace stays in the text.
         */
        public String title() {
            String s = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
            return s.replace('_', ' ');
        }
    }

    /** Усі підсумки; списки per-block/per-entity уже відсортовані спаданням і обрізані до топу. */
    public record Totals(
            long playSeconds, long deaths, long mobKills, long jumps, long damageTaken, long timesSlept,
            long walkedMetres, long sprintedMetres, long boatMetres, long horseMetres,
            long flownMetres, long swumMetres,
            long minedTotal, long craftedTotal,
            List<Count> topMined, List<Count> topKilled, List<Count> killedBy,
            int advancementsDone, int worlds) {

        /** Нічого не напрацьовано: ні часу в грі, ні видобутку, ні смертей, ні досягнень. */
        public boolean empty() {
            // Kills, distances and crafting are not checked, so a save that has only walking still
            // counts as empty.
            return playSeconds == 0 && minedTotal == 0 && deaths == 0 && advancementsDone == 0;
        }

        /** Уся пройдена відстань разом — пішки, бігом, на човні, верхи, у польоті, вплав. */
        public long totalMetres() {
            return walkedMetres + sprintedMetres + boatMetres + horseMetres + flownMetres + swumMetres;
        }
    }

    private PlayerStats() {}

    /**
     * Усі каталоги гри, по яких збирати статистику: основний каталог гри плюс каталог кожного профілю,
     * без повторів.
     *
     * @param settings налаштування з основним шляхом (можна {@code null})
     * @param profiles профілі, каталоги яких теж обійти
     */
    public static List<Path> gameDirs(Settings settings, Collection<Profile> profiles) {
        List<Path> out = new ArrayList<>();
        // The main directory always comes first. With null settings it is Dirs.root(), and each
        // profile then resolves its directory against null settings.
        out.add(settings == null ? Dirs.root() : settings.resolvedGameDir());
        if (profiles != null) {
            for (Profile p : profiles) {
                Path d = p.resolvedDir(settings);
                // Duplicates are dropped by Path.equals, which compares paths as written, not the
                // location they point to.
                if (!out.contains(d)) out.add(d);
            }
        }
        return out;
    }

    /** Підсумки по всіх світах усіх наданих каталогів гри. */
    public static Totals of(Collection<Path> gameDirs) {
        // Counters are summed across every stats file of every world, including a separate file
        // for each player in a world.
        Map<String, Long> custom = new LinkedHashMap<>();
        Map<String, Long> mined = new LinkedHashMap<>();
        Map<String, Long> killed = new LinkedHashMap<>();
        Map<String, Long> killedBy = new LinkedHashMap<>();
        Map<String, Long> crafted = new LinkedHashMap<>();
        int adv = 0;
        int worlds = 0;

        for (Path gameDir : gameDirs) {
            for (World w : Worlds.list(gameDir)) {
                // Every world with a readable level.dat counts here, even one with no stats files.
                worlds++;
                // Only files directly inside stats/ and advancements/ are read. Nested folders are
                // ignored.
                for (Path stats : jsonFiles(w.dir().resolve("stats"))) {
                    Json s = read(stats).get("stats");
                    add(custom, s.get("minecraft:custom"));
                    add(mined, s.get("minecraft:mined"));
                    add(killed, s.get("minecraft:killed"));
                    add(killedBy, s.get("minecraft:killed_by"));
                    add(crafted, s.get("minecraft:crafted"));
                }
                for (Path advancements : jsonFiles(w.dir().resolve("advancements"))) {
                    adv += doneCount(read(advancements));
                }
            }
        }

        // Час у грі — у тиках, ÷ 20 = секунди.
        long ticks = pick(custom, "minecraft:play_time") + pick(custom, "minecraft:play_one_minute");
        // Integer division truncates. For example, 72000 ticks give 3600 s, a damage total of 235
        // gives 23, and 150099 cm give 1500 m.
        return new Totals(
                ticks / 20,
                pick(custom, "minecraft:deaths"),
                pick(custom, "minecraft:mob_kills"),
                pick(custom, "minecraft:jump"),
                pick(custom, "minecraft:damage_taken") / 10, // зберігається помноженим на 10
                pick(custom, "minecraft:sleep_in_bed"),
                pick(custom, "minecraft:walk_one_cm") / 100, // см → метри
                pick(custom, "minecraft:sprint_one_cm") / 100,
                pick(custom, "minecraft:boat_one_cm") / 100,
                pick(custom, "minecraft:horse_one_cm") / 100,
                pick(custom, "minecraft:aviate_one_cm", "minecraft:fly_one_cm") / 100,
                (pick(custom, "minecraft:swim_one_cm") + pick(custom, "minecraft:walk_under_water_one_cm")) / 100,
                sum(mined),
                sum(crafted),
                top(mined, 10), top(killed, 10), top(killedBy, 5),
                adv, worlds);
    }

    // ① Читання

    /** Звичайні файли <b>*.json</b> каталогу; порожній список, якщо каталогу нема чи він не читається. */
    private static List<Path> jsonFiles(Path dir) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.toList()) {
                if (Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json")) {
                    out.add(p);
                }
            }
        } catch (IOException ignored) {
            // нема доступу — нема статистики, це не збій.
        }
        return out;
    }

    /** Json із файлу, а на будь-яку помилку — порожній об'єкт. */
    private static Json read(Path file) {
        try {
            return Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return Json.object();
        }
    }

    private static void add(Map<String, Long> into, Json obj) {
        for (String key : obj.keys()) {
            // Missing, non-numeric, zero or negative values never enter the map, so pick() treats
            // a zero counter as absent and moves on to the fallback name.
            long v = obj.get(key).asLong(0);
            if (v > 0) into.merge(key, v, Long::sum);
        }
    }

    /** Кількість виконаних досягнень — рецепти й службові ключі версії відсіюємо. */
    private static int doneCount(Json advancements) {
        int n = 0;
        for (String key : advancements.keys()) {
            // Recipe unlocks sit among the advancements. They and the DataVersion entry are not
            // counted.
            if (key.startsWith("DataVersion") || key.contains("recipes/")) continue;
            if (advancements.get(key).get("done").asBool(false)) n++;
        }
        return n;
    }

    // ② Агрегат

    /** Перший із кандидатів, у якого лічильник є, інакше {@code 0} (різні версії називають по-різному). */
    private static long pick(Map<String, Long> counters, String first, String... fallback) {
        // The first name present in the summed map wins, and the others are not added in. If any
        // name is present, totals stored under the fallback names are left out.
        Long v = counters.get(first);
        if (v != null) return v;
        for (String key : fallback) {
            v = counters.get(key);
            if (v != null) return v;
        }
        return 0L;
    }

    private static long sum(Map<String, Long> m) {
        long s = 0;
        for (long v : m.values()) s += v;
        return s;
    }

    /** Найбільші, а при рівності — за назвою, щоб показ не стрибав. */
    private static List<Count> top(Map<String, Long> m, int limit) {
        List<Count> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : m.entrySet()) out.add(new Count(e.getKey(), e.getValue()));
        // Ties are ordered by id, ignoring case, so equal counts keep the same order between runs.
        out.sort(Comparator.comparingLong(Count::value).reversed()
                .thenComparing(c -> c.id().toLowerCase(Locale.ROOT)));
        // The sublist is copied into its own list before it is returned.
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }
}
