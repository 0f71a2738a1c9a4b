package renvotor.core.inbox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Поштова скринька, окрема для кожного власника. Усі скриньки зберігаються
 * в одному файлі {@code inbox.json} у кореневому каталозі.
 */
public final class Inbox {

    /** Найбільша кількість листів на власника; старіші відкидаються. */
    private static final int LIMIT = 300;

    /** Листи за ключем власника. */
    private final Map<String, List<Notice>> map = new LinkedHashMap<>();

    /** Слухачі змін. */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Листи власника — новіші зверху. */
    public List<Notice> of(String role) {
        List<Notice> list = map.get(key(role));
        if (list == null) return List.of();
        List<Notice> copy = new ArrayList<>(list);
        // Newest first by when, not by insertion order, and the stored order stays intact. The
        // notices are shared with storage, so changing one from this list changes the stored
        // notice.
        copy.sort((a, b) -> Long.compare(b.when, a.when));
        return copy;
    }

    /** Переносить усі листи кількох власників до одного. */
    public void reassign(Collection<String> fromKeys, String toKey) {
        boolean changed = false;
        for (String fromKey : fromKeys) {
            if (key(fromKey).equals(key(toKey))) continue;
            List<Notice> from = map.remove(key(fromKey));
            if (from == null) continue;
            // Appended without trimming, so the merged list can exceed LIMIT until the next add().
            map.computeIfAbsent(key(toKey), k -> new ArrayList<>()).addAll(from);
            changed = true;
        }
        if (changed) { save(); fire(); }
    }

    /** Кількість непрочитаних листів. */
    public int unread(String role) {
        int n = 0;
        for (Notice m : of(role)) if (!m.read) n++;
        return n;
    }

    /** Додати новий лист; найстаріші понад ліміт відкидаються. */
    public void add(String role, Notice notice) {
        List<Notice> list = map.computeIfAbsent(key(role), k -> new ArrayList<>());
        list.add(notice);
        while (list.size() > LIMIT) list.remove(0);
        save();
        fire();
    }

    /** Чи є вже запит із цим кодом, що чекає на відповідь. */
    public boolean hasWaitingRequest(String role, String code) {
        for (Notice m : of(role))
            if (m.waiting() && m.code.equalsIgnoreCase(code)) return true;
        return false;
    }

    /** Мій надісланий цьому коду запит, що ще чекає на відповідь, або {@code null}. */
    public Notice sentTo(String role, String code) {
        for (Notice m : of(role))
            if (m.awaitingReply() && m.code.equalsIgnoreCase(code)) return m;
        return null;
    }

    /** Позначити всі листи прочитаними. */
    public void markAllRead(String role) {
        boolean changed = false;
        // of() hands out the stored notices, so setting read here is what save() writes.
        for (Notice m : of(role))
            if (!m.read) { m.read = true; changed = true; }
        if (changed) { save(); fire(); }
    }

    /** Позначити один лист прочитаним. */
    public void markRead(String role, Notice notice) {
        // No save and no event when already read, so repeated clicks do not rewrite the file.
        if (notice == null || notice.read) return;
        notice.read = true;
        save();
        fire();
    }

    /** Записати відповідь на запит і позначити лист прочитаним. */
    public void answer(String role, Notice notice, Notice.Answer a) {
        notice.answer = a;
        notice.read   = true;
        save();
        fire();
    }

    /**
     * Перетворити мій надісланий запит на лист-відповідь: непрочитаний і
     * з поточним часом, тож він опиняється зверху.
     */
    public void replied(String role, Notice notice, Notice.Answer a, String title, String text) {
        notice.answer = a;
        notice.title  = title;
        notice.text   = text;
        notice.read   = false;
        // A fresh time puts it at the top of of(), but its list position, and so its turn for
        // trimming, stays the same.
        notice.when   = System.currentTimeMillis();
        save();
        fire();
    }

    public void remove(String role, Notice notice) {
        List<Notice> list = map.get(key(role));
        if (list != null && list.remove(notice)) { save(); fire(); }
    }

    /** Почистити всю скриньку, крім неврегульованих запитів. */
    public void clear(String role) {
        List<Notice> list = map.get(key(role));
        if (list != null && !list.isEmpty()) {
            // Only unanswered incoming requests survive. Sent requests are removed even while
            // still awaiting a reply. The file is saved whenever the list was non-empty, even if
            // nothing was removed.
            list.removeIf(m -> !m.waiting());
            save(); fire();
        }
    }

    public void onChange(Runnable r) { listeners.add(r); }
    /**
     * Listeners run on the calling thread after the save. A listener added during this loop is not
     * run until the next change.
     */
    private void fire() { for (Runnable r : listeners) r.run(); }

    /** Відсутній ключ власника — порожній рядок. */
    private static String key(String role) { return role == null ? "" : role; }

    private static Path file() { return Dirs.root().resolve("inbox.json"); }

    public static Inbox load() {
        Inbox inbox = new Inbox();
        Path p = file();
        if (!Files.isRegularFile(p)) return inbox;
        try {
            Json root = Json.parse(Dirs.readString(p)).get("inbox");
            for (String k : root.keys()) {
                List<Notice> list = new ArrayList<>();
                for (Json j : root.get(k)) list.add(Notice.fromJson(j));
                inbox.map.put(k, list);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати сповіщення: ") + e.getMessage());
            Dirs.keepCopy(p);
        }
        return inbox;
    }

    public synchronized void save() {
        Json book = Json.object();
        for (Map.Entry<String, List<Notice>> e : map.entrySet()) {
            Json arr = Json.array();
            for (Notice m : e.getValue()) arr.add(m.toJson());
            book.put(e.getKey(), arr);
        }
        try {
            Dirs.writeString(file(), Json.object().put("inbox", book).pretty());
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти сповіщення: ") + e.getMessage());
        }
    }
}
