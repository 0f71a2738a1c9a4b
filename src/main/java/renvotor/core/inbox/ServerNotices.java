package renvotor.core.inbox;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.ProfileId;
import renvotor.core.server.ServerLog;
import renvotor.util.Lang;

/**
 * Розпізнавання подій у лозі сервера: запитів у друзі, входу гравців, завершення запуску,
 * а також службових відповідей на запити, позначених {@link #MARK}.
 */
public final class ServerNotices {

    private ServerNotices() { }

    /** Рядок чату гравця з командою запиту у друзі та кодом. */
    private static final Pattern REQUEST = Pattern.compile(
            "^<([A-Za-z0-9_.]{1,16})>\\s*!(?:friend|друг)\\s+(#?[A-Za-z0-9]{5,8})\\s*$");

    private static final Pattern JOINED = Pattern.compile(
            "^([A-Za-z0-9_.]{1,16}) joined the game$");

    /** Позначка службових рядків. */
    public static final String MARK = "[TCL]";

    /**
     * З сирого рядка лога — готовий лист до скриньки, або {@code null}, якщо рядок нецікавий.
     * @param server назва сервера для тексту листа
     */
    public static Notice of(String server, String raw) {
        String line = ServerLog.tail(raw);
        if (line.isEmpty()) return null;

        // Must match the whole line: a nick of 1–16 characters in angle brackets, "!friend" or
        // "!друг", then a code of 5–8 letters or digits with an optional "#".
        Matcher req = REQUEST.matcher(line);
        if (req.matches()) {
            String nick = req.group(1);
            // For example "abc123" becomes "#ABC123". The result must still pass ProfileId.valid,
            // or the line is ignored.
            String code = req.group(2).toUpperCase(Locale.ROOT);
            if (!code.startsWith("#")) code = "#" + code;
            if (!ProfileId.valid(code)) return null;
            return Notice.request(code, nick,
                    Lang.t("Запит у друзі"),
                    nick + Lang.t(" з сервера «") + server + Lang.t("» проситься у друзі."));
        }

        Matcher join = JOINED.matcher(line);
        if (join.matches()) {
            return Notice.message(Lang.t("Гравець зайшов на сервер"),
                    join.group(1) + Lang.t(" зайшов на сервер «") + server + "».")
                    .goTo("server");
        }

        // Рядки, якими сервер повідомляє про завершення запуску.
        if (line.startsWith("Done (") || line.contains("For help, type")) {
            return Notice.message(Lang.t("Сервер запущено"),
                    Lang.t("Сервер «") + server + Lang.t("» піднявся й приймає гравців."))
                    .goTo("server");
        }
        return null;
    }

    // ── відповіді на запити у друзі ─────────────────────────────────────────

    /** Вид відповіді на запит. */
    public enum Reply { GOT, ACCEPTED, DECLINED }

    /** Службовий рядок відповіді; пробіли в імені замінюються на підкреслення. */
    public static String replyLine(Reply reply, String code, String name) {
        String word = switch (reply) {
            case GOT      -> "friend-got";
            case ACCEPTED -> "friend-ok";
            case DECLINED -> "friend-no";
        };
        // Spaces become underscores so the name stays one token for ANSWER, and answerIn turns
        // them back. "Ann Lee" round-trips, but "Ann_Lee" comes back as "Ann Lee".
        return MARK + " " + word + " " + code
                + (name == null || name.isBlank() ? "" : " " + name.replace(' ', '_'));
    }

    /** Розібрана відповідь: вид, код і, можливо порожнє, ім'я. */
    public record Answer(Reply reply, String code, String name) { }

    /**
     * Unlike REQUEST, the code here must already carry "#" and be 6–8 characters long. Only the
     * first 32 characters of a name are read back.
     */
    private static final Pattern ANSWER = Pattern.compile(
            "\\[TCL\\]\\s+friend-(got|ok|no)\\s+(#[A-Za-z0-9]{6,8})(?:\\s+(\\S{1,32}))?");

    /**
     * Службова відповідь у рядку лога, або {@code null}, якщо її немає чи код недійсний.
     * Рядки чату гравців (з {@code <нік>} перед позначкою) не враховуються.
     */
    public static Answer answerIn(String raw) {
        if (raw == null) return null;
        int mark = raw.indexOf(MARK);
        if (mark < 0) return null;
        // Позначка після "<нік>" — це повідомлення гравця в чаті, а не службовий рядок.
        String before = raw.substring(0, mark);
        // Any "<" followed somewhere by ">" before the mark rejects the line, even when it is not
        // a nick.
        if (before.contains("<") && before.contains(">")) return null;

        // find() allows text before and after the answer, so prefixes such as timestamps in
        // brackets do not matter.
        Matcher m = ANSWER.matcher(raw);
        if (!m.find()) return null;
        Reply reply = switch (m.group(1)) {
            case "ok" -> Reply.ACCEPTED;
            case "no" -> Reply.DECLINED;
            default   -> Reply.GOT;
        };
        // Uppercased before the check, the same as in of() and sentIn().
        String code = m.group(2).toUpperCase(Locale.ROOT);
        if (!ProfileId.valid(code)) return null;
        String name = m.group(3) == null ? "" : m.group(3).replace('_', ' ');
        return new Answer(reply, code, name);
    }

    /** Рядок чату з командою запиту у друзі (будь-де в рядку). */
    private static final Pattern SENT = Pattern.compile(
            "<[^>]{1,20}>\\s*!(?:friend|друг)\\s+(#?[A-Za-z0-9]{5,8})\\b");

    /** Код із надісланого в чат запиту у друзі, або {@code null}. */
    public static String sentIn(String line) {
        if (line == null) return null;
        // find() lets the command follow any prefix, and here the nick may be up to 20 characters
        // of anything but ">". The word boundary rejects a code followed directly by more letters
        // or digits, such as a 9-character run.
        Matcher m = SENT.matcher(line);
        if (!m.find()) return null;
        String code = m.group(1).toUpperCase(Locale.ROOT);
        if (!code.startsWith("#")) code = "#" + code;
        return ProfileId.valid(code) ? code : null;
    }
}
