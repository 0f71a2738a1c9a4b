package renvotor.core.calendar;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Подія календаря: вайп, івент, турнір або нагадування, за потреби прив'язане
 * до сервера й адреси входу.
 */
public final class Event {

    public enum Kind {
        WIPE, EVENT, TOURNAMENT, OTHER;

        /** Зрозуміла людині назва. */
        public String title() {
            return switch (this) {
                case WIPE -> Lang.t("Вайп");
                case EVENT -> Lang.t("Івент");
                case TOURNAMENT -> Lang.t("Турнір");
                case OTHER -> Lang.t("Нагадування");
            };
        }

        /**
         * Matching ignores case, and a null or unknown name gives OTHER.
         */
        public static Kind of(String name) {
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(name)) {
                    return kind;
                }
            }
            return OTHER;
        }
    }

    /** Випадковий ідентифікатор події. */
    public String id = UUID.randomUUID().toString();
    public String title = "";
    public Kind kind = Kind.EVENT;
    /** Сервер, до якого належить подія. */
    public String server = "";
    /** Адреса входу на сервер. */
    public String address = "";
    public String note = "";
    /** Час події, мс від епохи. */
    public long at;
    /** За скільки хвилин до події нагадати; 0 — без нагадування. */
    public int remindMinutes = 30;
    /** Якщо більше нуля — подія повторюється кожні стільки днів. */
    public int repeatDays;
    /** Коли нагадування вже спрацювало; 0 — ще ні. */
    public long remindedAt;

    public LocalDateTime when() {
        // This uses the machine's default time zone, so day() can differ between machines for the
        // same at.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault());
    }

    public LocalDate day() {
        return when().toLocalDate();
    }

    /** Момент, коли пора нагадати. */
    public long remindAt() {
        // For example, 30 minutes puts the reminder 1,800,000 ms before at.
        return at - remindMinutes * 60_000L;
    }

    public boolean past(long now) {
        return at < now;
    }

    /** Найближчий час після {@code now} для подій, що повторюються; 0 — подія не повторюється. */
    public long nextAfter(long now) {
        if (repeatDays <= 0) {
            return 0;
        }
        // This is computed in long because 365 days is 31,536,000,000 ms, which would overflow
        // int.
        long step = repeatDays * 86_400_000L;
        long next = at;
        // The result is strictly after now and steps one period at a time, so an event far in the
        // past loops once per missed period.
        while (next <= now) {
            next += step;
        }
        return next;
    }

    public Json toJson() {
        return Json.object()
                .put("id", id)
                .put("title", title)
                .put("kind", kind.name())
                .put("server", server)
                .put("address", address)
                .put("note", note)
                .put("at", at)
                .put("remindMinutes", remindMinutes)
                .put("repeatDays", repeatDays)
                .put("remindedAt", remindedAt);
    }

    public static Event fromJson(Json json) {
        Event event = new Event();
        // A missing id keeps the fresh random one.
        event.id = json.get("id").string(event.id);
        event.title = json.get("title").string("");
        event.kind = Kind.of(json.get("kind").string("EVENT"));
        event.server = json.get("server").string("");
        event.address = json.get("address").string("");
        event.note = json.get("note").string("");
        event.at = json.get("at").asLong(0);
        // Values are clamped to 0..10,080 minutes (one week) and 0..365 days, and missing fields
        // fall back to the defaults.
        event.remindMinutes = Math.max(0, Math.min(10_080, json.get("remindMinutes").asInt(30)));
        event.repeatDays = Math.max(0, Math.min(365, json.get("repeatDays").asInt(0)));
        event.remindedAt = json.get("remindedAt").asLong(0);
        return event;
    }
}
