package renvotor.core.friends;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Списки друзів, окремі для кожного власника (акаунта/профілю). Усі списки
 * зберігаються в одному файлі {@code friends.json} у кореневому каталозі.
 */
public final class Friends {

    /** Списки друзів за ключем власника. */
    private final Map<String, List<Friend>> map = new LinkedHashMap<>();

    /** Друзі власника — відсортовані за назвою. */
    public List<Friend> of(String key) {
        // Sorting a copy keeps the stored list in insertion order for saving. The Friend objects
        // are the stored ones, which is what lets remove() find them.
        List<Friend> list = map.get(key(key));
        if (list == null) return List.of();
        List<Friend> copy = new ArrayList<>(list);
        copy.sort((x, y) -> x.title().compareToIgnoreCase(y.title()));
        return copy;
    }

    /** Чи є друг із таким кодом (без урахування регістру). */
    public boolean has(String key, String code) {
        for (Friend f : of(key)) if (f.code.equalsIgnoreCase(code)) return true;
        return false;
    }

    public void add(String key, Friend friend) {
        // There is no duplicate check here, so the same code can be added twice. Callers use has()
        // first when a code must stay unique.
        map.computeIfAbsent(key(key), k -> new ArrayList<>()).add(friend);
        save();
    }

    public void remove(String key, Friend friend) {
        List<Friend> list = map.get(key(key));
        // Matches by identity, since Friend does not override equals. Pass an object obtained from
        // of(), not a rebuilt copy.
        if (list != null && list.remove(friend)) save();
    }

    /**
     * Переносить усіх друзів із кількох власників на одного.
     * Дублікати за кодом і друг із кодом самого цільового ключа не переносяться.
     */
    public void reassign(Collection<String> fromKeys, String toKey) {
        boolean changed = false;
        for (String fromKey : fromKeys) {
            // Same-key sources are skipped, so the target list is never removed and then merged
            // into itself.
            if (key(fromKey).equals(key(toKey))) continue;
            // The source list is dropped even when all of its friends turn out to be duplicates.
            List<Friend> from = map.remove(key(fromKey));
            if (from == null) continue;
            List<Friend> to = map.computeIfAbsent(key(toKey), k -> new ArrayList<>());
            for (Friend f : from) {
                // The check runs against the growing target list, so duplicates across several
                // source lists keep only the first one seen.
                boolean already = to.stream().anyMatch(x -> x.code.equalsIgnoreCase(f.code))
                        || f.code.equalsIgnoreCase(toKey);
                if (!already) to.add(f);
            }
            changed = true;
        }
        if (changed) save();
    }

    private static String key(String k) { return k == null ? "" : k; }

    /** Друзі власника <i>з призначеними нікнеймами</i>, за нікнеймом у нижньому регістрі. */
    public Map<String, Friend> byNick(String key) {
        Map<String, Friend> out = new LinkedHashMap<>();
        for (Friend f : of(key))
            if (!f.nick.isBlank()) out.put(f.nick.toLowerCase(Locale.ROOT), f);
        return out;
    }

    private static Path file() { return Dirs.root().resolve("friends.json"); }

    public static Friends load() {
        Friends f = new Friends();
        Path p = file();
        if (!Files.isRegularFile(p)) return f;
        try {
            Json root = Json.parse(Dirs.readString(p)).get("friends");
            for (String key : root.keys()) {
                List<Friend> list = new ArrayList<>();
                for (Json j : root.get(key)) list.add(Friend.fromJson(j));
                // If parsing fails partway, owners read before the error stay loaded and the rest
                // stay only in a copy of the file. No exception escapes load().
                f.map.put(key, list);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати список друзів: ") + e.getMessage());
            Dirs.keepCopy(p);
        }
        return f;
    }

    public void save() {
        Json book = Json.object();
        for (Map.Entry<String, List<Friend>> e : map.entrySet()) {
            Json arr = Json.array();
            for (Friend fr : e.getValue()) arr.add(fr.toJson());
            book.put(e.getKey(), arr);
        }
        try {
            Dirs.writeString(file(), Json.object().put("friends", book).pretty());
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти список друзів: ") + e.getMessage());
        }
    }
}
