package renvotor.core.stats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Порівняння FPS між сесіями однієї збірки з переліком модів, що змінилися
 * перед просадкою.
 */
public final class PerfTrends {

    private PerfTrends() {
    }

    /** Просадка FPS: медіана попередніх сесій, FPS сесії зі спадом, додані й прибрані моди, час. */
    public record Drop(int before, int after, List<String> added, List<String> removed, long when) {
    }

    /** Одна збірка — усі її сесії з вимірами швидкості. */
    public record Build(String id, String name, List<Session> sessions, Drop drop) {

        public Session last() {
            return sessions.get(sessions.size() - 1);
        }
    }

    /** Групує сесії з вимірами за збіркою; новіші збірки спершу. */
    public static List<Build> of(List<Session> sessions) {
        Map<String, List<Session>> byId = new LinkedHashMap<>();
        for (var s : sessions) {
            // Sessions without measurements are skipped, so every session in a Build has non-null
            // perf, which lastDrop relies on.
            if (s.perf() == null) continue;
            // Sessions without a build are grouped per version under a "v:" key.
            String key = s.buildId() == null || s.buildId().isBlank() ? "v:" + s.versionId() : s.buildId();
            byId.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }

        List<Build> out = new ArrayList<>();
        for (var e : byId.entrySet()) {
            var list = e.getValue();
            // Sorting ascending makes last() the newest session. Each list holds at least one
            // session because it is created only on add.
            list.sort((a, b) -> Long.compare(a.start(), b.start()));
            var newestS = list.get(list.size() - 1);
            String name = newestS.buildName() == null || newestS.buildName().isBlank()
                    ? newestS.versionId() : newestS.buildName();
            out.add(new Build(e.getKey(), name, list, lastDrop(list)));
        }
        // Новіші збірки вперед.
        out.sort((a, b) -> Long.compare(b.last().start(), a.last().start()));
        return out;
    }

    // Падіння FPS більше ніж на 20%.
    private static final double DROP = 0.8;

    /** Шукає найсвіжішу просадку серед останніх трьох сесій. */
    private static Drop lastDrop(List<Session> list) {
        // Ідемо з кінця — нас цікавить остання просадка.
        for (int i = list.size() - 1; i >= Math.max(1, list.size() - 3); i--) {
            // i stops at 1, so there is always a previous session. Only the last three are
            // checked, and a one-session build has no drop.
            int fps = list.get(i).perf().avgFps();
            // Медіана до трьох попередніх сесій, щоб один випадковий запуск не збивав порівняння.
            List<Integer> back = new ArrayList<>();
            for (int j = i - 1; j >= 0 && back.size() < 3; j--) {
                back.add(list.get(j).perf().avgFps());
            }
            back.sort(Integer::compare);
            // With two earlier values the upper one is picked, so [50, 60] gives 60.
            int baseline = back.get(back.size() / 2);
            // With a baseline of 60 the threshold is 48: an FPS of 47 is a drop, and 48 is not.
            if (baseline <= 0 || fps >= baseline * DROP) continue;

            // Mods are compared only with the session just before, not with the sessions behind
            // the baseline.
            var before = new LinkedHashSet<>(list.get(i - 1).mods());
            var after = new LinkedHashSet<>(list.get(i).mods());
            List<String> added = new ArrayList<>();
            for (var m : after) if (!before.contains(m)) added.add(m);
            List<String> removed = new ArrayList<>();
            for (var m : before) if (!after.contains(m)) removed.add(m);
            return new Drop(baseline, fps, added, removed, list.get(i).start());
        }
        return null;
    }
}
