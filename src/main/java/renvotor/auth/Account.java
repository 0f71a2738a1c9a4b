package renvotor.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Один обліковий запис. Підтримуються два способи входу:
 * <ul>
 *   <li>{@link #OFFLINE} — нік без перевірки.</li>
 *   <li>{@link #MICROSOFT} — ліцензійний вхід через Microsoft.</li>
 * </ul>
 */
public final class Account {

    /**
     * These strings are saved as the type field. Renaming them would make saved Microsoft entries
     * read back as not Microsoft.
     */
    public static final String OFFLINE     = "offline";
    public static final String MICROSOFT   = "microsoft";

    /** Стабільний локальний ідентифікатор запису. */
    public String id = UUID.randomUUID().toString();
    public String type = OFFLINE;
    /** Відображуваний нікнейм. */
    public String name = "Player";
    /** Мінекрафтівський UUID; для оффлайн виводиться детерміновано. */
    public String uuid = "";
    /** Токен сесії Minecraft ({@code "0"} в оффлайні). */
    public String accessToken = "0";
    /** Microsoft refresh-токен, щоб не входити щоразу вручну. */
    public String refreshToken = "";
    public String xuid = "";
    /** Посилання на скін (необов'язкове). */
    public String skinUrl = "";
    /** Коли {@linkplain #accessToken} протухне (epoch-мс); 0 — невідомо. */
    public long expiresAt;

    public boolean isMicrosoft() { return MICROSOFT.equals(type); }

    /** {@code true}, якщо мікрософтівський токен уже сплив або спливе протягом хвилини. */
    public boolean tokenExpired() {
        // A token that expires within the next minute already counts as expired. With expiresAt 0
        // (unknown), a Microsoft entry is always expired. Offline entries never are.
        return isMicrosoft() && System.currentTimeMillis() > expiresAt - 60_000L;
    }

    public String userType() { return isMicrosoft() ? "msa" : "legacy"; }

    /** Оффлайн-запис для ніка. UUID — детермінований. */
    public static Account offline(String nick) {
        Account a = new Account();
        a.type = OFFLINE;
        a.name = nick;
        a.uuid = offlineUuid(nick);
        a.accessToken = "0";
        return a;
    }

    public static String offlineUuid(String nick) {
        // This is a name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the nick. The same
        // nick always gives the same UUID, and case matters, so "Steve" and "steve" differ.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * UUID у формі з дефісами. Рядок, що без дефісів не має 32 символів,
     * повертається як є.
     */
    public static String dashUuid(String raw) {
        if (raw == null) return "";
        String u = raw.replace("-", "");
        // Example: "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". Dashes are stripped first, so dashed input is
        // regrouped. Only the length is checked, not the hex digits.
        if (u.length() != 32) return raw;
        return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16)
                + "-" + u.substring(16, 20) + "-" + u.substring(20);
    }

    // ---- збереження ----

    public Json toJson() {
        return Json.object()
                .put("id", id).put("type", type).put("name", name).put("uuid", uuid)
                .put("accessToken", accessToken).put("refreshToken", refreshToken)
                .put("xuid", xuid).put("skinUrl", skinUrl).put("expiresAt", expiresAt);
    }

    public static Account fromJson(Json j) {
        Account a = new Account();
        // A missing id keeps the random one from the constructor, so that entry gets a new id on
        // every load.
        a.id = j.get("id").string(a.id);
        a.type = j.get("type").string(OFFLINE);
        a.name = j.get("name").string("Player");
        a.uuid = j.get("uuid").string("");
        a.accessToken = j.get("accessToken").string("0");
        a.refreshToken = j.get("refreshToken").string("");
        a.xuid = j.get("xuid").string("");
        a.skinUrl = j.get("skinUrl").string("");
        a.expiresAt = j.get("expiresAt").asLong(0);
        // A blank uuid is rebuilt from the name as an offline UUID, whatever the type.
        if (a.uuid.isBlank()) a.uuid = offlineUuid(a.name);
        return a;
    }

    // ---- Перевірка ніка ----

    /**
     * Перевірка оффлайн-ніка.
     * @return {@code null}, якщо нік прийнятний, інакше зрозуміле повідомлення.
     */
    public static String validateNick(String nick) {
        // Length is counted after trimming. Allowed are 3 to 16 ASCII letters, digits or
        // underscores.
        if (nick == null) return Lang.t("Введіть нік");
        String n = nick.trim();
        if (n.length() < 3) return Lang.t("Нік закороткий (мінімум 3 символи)");
        if (n.length() > 16) return Lang.t("Нік задовгий (максимум 16 символів)");
        if (!n.matches("[A-Za-z0-9_]+")) return Lang.t("Дозволені лише латиниця, цифри та «_»");
        return null;
    }
}
