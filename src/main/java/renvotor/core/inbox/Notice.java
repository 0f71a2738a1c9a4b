package renvotor.core.inbox;

import java.util.UUID;

import renvotor.util.Json;

/**
 * Один лист із поштової скриньки.
 * <p>
 * {@link Kind#REQUEST} — вхідний запит у друзі, {@link Kind#SENT} — мій надісланий запит,
 * {@link Kind#MESSAGE} — просте повідомлення від програми.
 */
public final class Notice {

    public enum Kind { MESSAGE, REQUEST, SENT }

    /** Стан відповіді на запит. */
    public enum Answer { WAITING, ACCEPTED, DECLINED }

    /** Унікальний ідентифікатор листа. */
    public String id      = UUID.randomUUID().toString();
    public Kind   kind    = Kind.MESSAGE;
    public String title   = "";
    public String text    = "";
    public String code    = "";   // код гравця (для REQUEST і SENT)
    public String nick    = "";   // його ім'я з сервера (для REQUEST)
    public long   when    = System.currentTimeMillis();
    public boolean read;          // чи прочитано лист
    public Answer answer  = Answer.WAITING;
    /** Куди веде натискання на лист; порожнє, якщо нікуди. */
    public String target  = "";
    /** Додаткове уточнення для {@code target}; може бути порожнім. */
    public String link    = "";

    /** Позначити, куди і з яким уточненням веде лист. */
    public Notice goTo(String place, String link) { this.target = place == null ? "" : place; this.link = link == null ? "" : link; return this; }

    /** Те саме без уточнення. */
    public Notice goTo(String place) { return goTo(place, ""); }

    /** Просте повідомлення від програми. */
    public static Notice message(String title, String text) {
        Notice n = new Notice();
        n.kind = Kind.MESSAGE; n.title = title; n.text = text; return n;
    }

    /** Запит на дружбу з сервера. */
    public static Notice request(String code, String nick, String title, String text) {
        Notice n = new Notice();
        n.kind = Kind.REQUEST;
        n.code = code; n.nick = nick;
        n.title = title; n.text = text;
        return n;
    }

    /** Мій надісланий запит на дружбу. */
    public static Notice sent(String code, String title, String text) {
        Notice n = new Notice();
        n.kind = Kind.SENT;
        n.code = code; n.title = title; n.text = text;
        return n;
    }

    /** Вхідний запит, на який я ще не відповів. */
    public boolean waiting()        { return kind == Kind.REQUEST && answer == Answer.WAITING; }

    /** Мій надісланий запит, що ще чекає на відповідь. */
    public boolean awaitingReply()  { return kind == Kind.SENT && answer == Answer.WAITING; }

    // ─── серіалізація ────────────────────────────────────────────────────────

    public Json toJson() {
        // Enums are stored by name(), so renaming a constant makes old entries fall back to the
        // defaults in fromJson.
        return Json.object()
                .put("id", id).put("kind", kind.name())
                .put("title", title).put("text", text)
                .put("code", code).put("nick", nick)
                .put("when", when).put("read", read).put("answer", answer.name())
                .put("target", target).put("link", link);
    }

    public static Notice fromJson(Json j) {
        Notice n = new Notice();
        // A stored notice without an id gets a new random one on every load, so that id is not
        // stable across restarts.
        n.id     = j.get("id").string(n.id);
        // Unknown kind names fall back to MESSAGE rather than failing the whole load.
        n.kind   = of(j.get("kind").string("MESSAGE"), Kind.MESSAGE);
        n.title  = j.get("title").string("");
        n.text   = j.get("text").string("");
        n.code   = j.get("code").string("");
        n.nick   = j.get("nick").string("");
        // A missing time becomes 0, which sorts the notice to the bottom of Inbox.of().
        n.when   = j.get("when").asLong(0L);
        n.read   = j.get("read").asBool(false);
        // An unknown answer becomes WAITING, which makes a request count as pending again.
        n.answer = answers(j.get("answer").string("WAITING"));
        n.target = j.get("target").string("");
        n.link   = j.get("link").string("");
        return n;
    }

    private static Kind of(String s, Kind d) {
        try { return Kind.valueOf(s); } catch (IllegalArgumentException e) { return d; }
    }
    private static Answer answers(String s) {
        try { return Answer.valueOf(s); } catch (IllegalArgumentException e) { return Answer.WAITING; }
    }
}
