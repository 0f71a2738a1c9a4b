/*
 * Builds a one-pass summary of a list of play sessions, all in the constructor: totals, the
 * longest session, crash count, first and last start, time buckets by hour, weekday and calendar
 * day, and ranked bars per build, version, loader and mod. The day map then feeds the streak
 * calculation, so bucket dates and streaks both follow the system time zone and today's date when
 * the object is built.
 */
package renvotor.core.stats;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Lang;

/**
 * Зведення по списку сесій, пораховане одним проходом.
 */
public final class GameStats {

    public final int sessions;
    public final long totalSeconds;
    public final long averageSeconds;
    public final long longestSeconds;
    public final long longestAt;
    public final int crashes;
    public final long firstStart;
    public final long lastStart;

    /** Години 0..23 — коли граєш. */
    public final long[] byHour = new long[24];
    /** Дні тижня, 0 = понеділок. */
    public final long[] byWeekday = new long[7];
    /** Скільки секунд зіграно за кожен день. */
    public final Map<LocalDate, Long> byDay = new HashMap<>();
    public final List<Bar> byBuild;
    public final List<Bar> byVersion;
    public final List<Bar> byLoader;
    public final List<Bar> byMod;

    /** Кількість активних днів підряд, що закінчуються сьогодні або вчора. */
    public final int streakNow;
    /** Найдовша серія такого ж роду. */
    public final int streakBest;
    /** Скільки різних днів грав. */
    public final int activeDays;

    public GameStats(List<Session> src) {
        int count = 0;
        long total = 0;
        // Strict comparison keeps the earliest of equally long sessions; if every session lasts 0
        // seconds, longestAt stays 0.
        long longest = 0;
        long longestAt = 0;
        int crashes = 0;
        // Zero means unset, so the first session's start seeds it; last simply climbs to the
        // greatest start.
        long first = 0;
        long last = 0;

        LinkedHashMap<String, long[]> build = new LinkedHashMap<>();
        LinkedHashMap<String, long[]> version = new LinkedHashMap<>();
        LinkedHashMap<String, long[]> loaderTitle = new LinkedHashMap<>();
        LinkedHashMap<String, long[]> mod = new LinkedHashMap<>();

        for (Session s : src) {
            // Negative durations are clamped to 0, so such a session still counts towards sessions
            // but adds no time.
            long sec = Math.max(0, s.seconds());
            count++;
            total += sec;
            if (sec > longest) {
                longest = sec;
                longestAt = s.start();
            }
            if (s.crashed()) crashes++;
            if (first == 0 || s.start() < first) first = s.start();
            if (s.start() > last) last = s.start();

            // Epoch millis are converted in the system default zone, so hour, weekday and day
            // buckets follow the machine's local clock.
            var at = Instant.ofEpochMilli(s.start())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            byHour[at.getHour()] += sec;
            // Monday through Sunday have values 1 to 7, so subtracting 1 gives indexes 0 to 6.
            byWeekday[at.getDayOfWeek().getValue() - 1] += sec;
            byDay.merge(at.toLocalDate(), sec, Long::sum);

            add(build, s.buildName().isBlank() ? Lang.t("без збірки") : s.buildName(), sec);
            add(version, s.versionId().isBlank() ? "—" : s.versionId(), sec);
            add(loaderTitle, loaderTitle(s.loader()), sec);

            // Copying into a set means a mod listed twice in one session adds its seconds and its
            // session count only once.
            for (String m : new HashSet<>(s.mods())) add(mod, m, sec);
        }

        this.sessions = count;
        totalSeconds = total;
        // Integer division: 3 sessions totalling 100 seconds give 33.
        averageSeconds = count == 0 ? 0 : total / count;
        longestSeconds = longest;
        this.longestAt = longestAt;
        this.crashes = crashes;
        firstStart = first;
        lastStart = last;
        // The day map stores a key even when the merged seconds are 0, so days with only
        // zero-length sessions still count as active.
        activeDays = byDay.size();

        byBuild = bars(build);
        byVersion = bars(version);
        byLoader = bars(loaderTitle);
        byMod = bars(mod);

        // The result array holds the current streak at index 0 and the best streak at index 1.
        int[] st = streaks(byDay.keySet());
        streakNow = st[0];
        streakBest = st[1];
    }

    /**
     * The first bar has the most seconds because bars() sorts them that way; the method returns
     * null when no session listed mods.
     */
    public Bar topMod() {
        return byMod.isEmpty() ? null : byMod.get(0);
    }

    /** Шматок агрегованого — мітка, секунди, число сесій. */
    public record Bar(String label, long seconds, int sessions) {}

    /**
     * Each row is {seconds, sessions}. The first key creates a zeroed row, so insertion order
     * records first appearance.
     */
    private static void add(Map<String, long[]> map, String key, long sec) {
        var row = map.computeIfAbsent(key, k -> new long[2]);
        row[0] += sec;
        row[1] += 1;
    }

    private static List<Bar> bars(Map<String, long[]> map) {
        List<Bar> out = new ArrayList<>(map.size());
        for (var e : map.entrySet()) {
            out.add(new Bar(e.getKey(), e.getValue()[0], (int) e.getValue()[1]));
        }
        // Seconds sort descending, and ties fall back to the lower-cased label: (a,50), (B,50),
        // (c,90) become c, a, B.
        out.sort(Comparator.comparingLong(Bar::seconds).reversed()
                .thenComparing(b -> b.label().toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Назва рушія людською мовою, а не ідентифікатором. */
    private static String loaderTitle(String id) {
        // valueOf matches enum constant names exactly and is case-sensitive, so any other spelling
        // is shown unchanged.
        if (id == null || id.isBlank()) return LoaderKind.VANILLA.title;
        // Невідомий ідентифікатор показуємо як є.
        try {
            return LoaderKind.valueOf(id).title;
        } catch (IllegalArgumentException e) {
            return id;
        }
    }

    private static int[] streaks(Set<LocalDate> days) {
        if (days.isEmpty()) return new int[]{0, 0};

        var today = LocalDate.now();
        // Серія все ще жива, якщо грав сьогодні або вчора.
        int now = 0;
        // Example: today absent, yesterday and the day before present gives 2. If neither today
        // nor yesterday is present, the loop never runs and the result is 0.
        LocalDate d = days.contains(today) ? today : today.minusDays(1);
        while (days.contains(d)) {
            now++;
            d = d.minusDays(1);
        }

        // Each run is walked only from its first day, so each day is stepped over once in total.
        int best = 0;
        for (var day : days) {
            // Беремо лише початок серії, а не кожен день посередині — інакше обхід
            // був би квадратичним.
            if (days.contains(day.minusDays(1))) continue;
            int run = 0;
            var it = day;
            while (days.contains(it)) {
                run++;
                it = it.plusDays(1);
            }
            best = Math.max(best, run);
        }
        return new int[]{now, best};
    }

    /** Коротко про тривалість — для підписів, де повна форма не влізе. */
    public static String time(long seconds) {
        // Examples: 59 gives 59 seconds, 150 gives 2 minutes (truncated), and 5400 gives 1.5 hours
        // with one decimal.
        if (seconds < 60) return seconds + Lang.t(" с");
        if (seconds < 3600) return seconds / 60 + Lang.t(" хв");
        return String.format(Locale.ROOT, "%.1f", seconds / 3600.0) + Lang.t(" год");
    }
}
