/*
 * Holds calendar events per owner key, with a null owner stored as "", and rewrites the whole map
 * to one JSON file after every change through add, remove, touch, due and rollPast. The read
 * methods return a new list sorted by event time, but the Event objects in it are the stored ones,
 * so direct edits need touch to persist. due hands out each reminder once by stamping remindedAt.
 * roll moves a repeating event forward and clears that stamp so it can remind again.
 */
package renvotor.core.calendar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Каталог подій; усі вони зберігаються в одному файлі. */
public final class Events {

    /** Події, згруповані за власником. */
    private final Map<String, List<Event>> byOwner = new LinkedHashMap<>();

    /**
     * An unknown owner gets an immutable empty list. Otherwise a fresh mutable copy is sorted
     * ascending by at, leaving the stored order as inserted.
     */
    public List<Event> of(String owner) {
        List<Event> events = byOwner.get(key(owner));
        if (events == null) {
            return List.of();
        }
        List<Event> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparingLong(event -> event.at));
        return sorted;
    }

    /** Події одного дня. */
    public List<Event> onDay(String owner, LocalDate date) {
        List<Event> result = new ArrayList<>();
        for (Event event : of(owner)) {
            if (event.day().equals(date)) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Past events sort first and are skipped. The size check runs after the add, so shown 0
     * returns the first event if it is still ahead and nothing if it is past.
     */
    public List<Event> upcoming(String owner, long now, int shown) {
        List<Event> result = new ArrayList<>();
        for (Event event : of(owner)) {
            if (!event.past(now)) {
                result.add(event);
            }
            if (result.size() >= shown) {
                break;
            }
        }
        return result;
    }

    /**
     * A linear search over the sorted copy that returns null when no event has that id.
     */
    public Event find(String owner, String id) {
        for (Event event : of(owner)) {
            if (event.id.equals(id)) {
                return event;
            }
        }
        return null;
    }

    public void add(String owner, Event event) {
        // There is no duplicate check: adding the same object twice stores it twice, and each call
        // saves at once.
        byOwner.computeIfAbsent(key(owner), k -> new ArrayList<>()).add(event);
        save();
    }

    public void remove(String owner, Event event) {
        List<Event> events = byOwner.get(key(owner));
        // Event does not override equals, so only the same object obtained from of, find or onDay
        // is removed.
        if (events != null && events.remove(event)) {
            save();
        }
    }

    /** Зберігає зміни, внесені в події напряму. */
    public void touch() {
        save();
    }

    /** Події, про які треба нагадати просто зараз. Кожна — рівно один раз. */
    public List<Event> due(String owner, long now) {
        List<Event> result = new ArrayList<>();
        List<Event> events = byOwner.get(key(owner));
        if (events == null) {
            return result;
        }
        boolean changed = false;
        for (Event event : new ArrayList<>(events)) {
            // Skips events with reminders off, already reminded, or not yet at remindAt. Example:
            // at 10:00 with remindMinutes 30 gives remindAt 9:30, so a call at 9:40 returns the
            // event.
            if (event.remindMinutes <= 0 || event.remindedAt > 0 || now < event.remindAt()) {
                continue;
            }
            // The event itself is more than an hour past, so the stamp is set without returning
            // it. A repeating event is then moved forward with its stamp cleared.
            if (now > event.at + 3_600_000L) {
                // Подія минула більше години тому — нагадувати вже запізно.
                event.remindedAt = now;
                changed = true;
                roll(events, event, now);
                continue;
            }
            event.remindedAt = now;
            changed = true;
            result.add(event);
        }
        if (changed) {
            save();
        }
        return result;
    }

    /**
     * Повторювані події, що минули більше години тому, пересуваються на
     * наступний свій раз.
     */
    public boolean rollPast(String owner, long now) {
        List<Event> events = byOwner.get(key(owner));
        if (events == null) {
            return false;
        }
        boolean changed = false;
        for (Event event : new ArrayList<>(events)) {
            // past(now - 3_600_000) means at is more than an hour before now. Example: repeatDays
            // 7, at Monday 10:00, now Monday 11:30 gives next Monday 10:00.
            if (event.repeatDays <= 0 || !event.past(now - 3_600_000L)) {
                continue;
            }
            roll(events, event, now);
            changed = true;
        }
        if (changed) {
            save();
        }
        return changed;
    }

    /**
     * Повторювана подія, що минула, встає на наступний свій раз — і її
     * нагадування готується наново. Звичайна — просто лишається в минулому.
     */
    private void roll(List<Event> events, Event event, long now) {
        if (event.repeatDays <= 0) {
            return;
        }
        // nextAfter adds whole periods to the old time until it passes now, so the event keeps its
        // millisecond offset within the day. It returns 0 only for non-repeating events.
        long next = event.nextAfter(now);
        if (next <= 0) {
            return;
        }
        event.at = next;
        event.remindedAt = 0;
    }

    private static String key(String owner) {
        return owner == null ? "" : owner;
    }

    private static Path file() {
        return Dirs.eventsFile();
    }

    public static Events load() {
        Events events = new Events();
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return events;
        }
        try {
            // Expects {"events": {owner: [event, ...]}}, and Event.fromJson clamps reminder and
            // repeat values into range.
            Json all = Json.parse(Dirs.readString(file)).get("events");
            for (String owner : all.keys()) {
                List<Event> list = new ArrayList<>();
                for (Json item : all.get(owner)) {
                    list.add(Event.fromJson(item));
                }
                events.byOwner.put(owner, list);
            }
        } catch (IOException | RuntimeException e) {
            // Owners read before the failure stay loaded; the rest stay only in a copy of the file,
            // so the next save does not erase them.
            System.err.println(Lang.t("Не вдалося прочитати календар: ") + e.getMessage());
            Dirs.keepCopy(file);
        }
        return events;
    }

    /**
     * Rewrites the full file on every call. A failed write is only printed, and the in-memory
     * events stay as they are.
     */
    public void save() {
        Json all = Json.object();
        for (Map.Entry<String, List<Event>> entry : byOwner.entrySet()) {
            Json list = Json.array();
            for (Event event : entry.getValue()) {
                list.add(event.toJson());
            }
            all.put(entry.getKey(), list);
        }
        try {
            Dirs.writeString(file(), Json.object().put("events", all).pretty());
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти календар: ") + e.getMessage());
        }
    }
}
