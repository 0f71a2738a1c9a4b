package renvotor.core.friends;

import renvotor.util.Json;

/**
 * Один запис у списку друзів.
 * <p>
 * {@code code} — код друга. {@code name} — його публічне ім'я. {@code nick} — те, як я
 * його називаю. {@code note} — приватна нотатка для себе.
 */
public final class Friend {

    public String code = "";
    public String name = "";
    public String nick = "";
    public String note = "";
    public long   added = System.currentTimeMillis();

    public Friend() { }

    /**
     * Nulls become empty strings and all four values are trimmed. fromJson does neither, so loaded
     * values stay exactly as stored.
     */
    public Friend(String code, String name, String nick, String note) {
        this.code = code == null ? "" : code.trim();
        this.name = name == null ? "" : name.trim();
        this.nick = nick == null ? "" : nick.trim();
        this.note = note == null ? "" : note.trim();
    }

    /** Що показувати в списку: публічне ім'я (якщо є), інакше нік, інакше код. */
    public String title() {
        // Blank counts as missing, so a name of only spaces falls through to the nick. The result
        // is empty only when the code is empty too.
        if (!name.isBlank()) return name;
        if (!nick.isBlank()) return nick;
        return code;
    }

    public Json toJson() {
        return Json.object()
                .put("code", code).put("name", name).put("nick", nick)
                .put("note", note).put("added", added);
    }

    public static Friend fromJson(Json j) {
        Friend f = new Friend();
        f.code  = j.get("code").string("");
        f.name  = j.get("name").string("");
        f.nick  = j.get("nick").string("");
        f.note  = j.get("note").string("");
        f.added = j.get("added").asLong(0L);
        return f;
    }
}
