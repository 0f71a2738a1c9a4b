package renvotor.core.party;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import renvotor.util.Json;

/**
 * Код запрошення у LAN-party — закодований у рядок: хост, збірка і адреса,
 * звідки брати моди. Все потрібне — всередині коду.
 */
public record Invite(
        String name,        // назва профілю у друга
        String versionId,
        String loader,      // LoaderKind.name()
        String loaderVersion,
        String address,     // адреса хоста
        String modsUrl,     // звідки брати моди; може бути порожнім (ваніла)
        List<String> mods,  // імена файлів увімкнених модів — точний склад хоста
        String host,        // хто запросив
        String roomId,      // ідентифікатор кімнати
        int lanPort,        // LAN-порт хоста; 0 — невідомий
        int max             // ліміт гравців кімнати, дефолт — DEFAULT_MAX
) {
    public static final String PREFIX = "TCPARTY:";
    /** Скільки гравців у кімнаті за замовчуванням. */
    public static final int DEFAULT_MAX = 5;

    /** Для запрошень без явного ліміта — нова кімната, порт 0, дефолт DEFAULT_MAX. */
    public Invite(String name, String versionId, String loader, String loaderVersion,
                  String address, String modsUrl, List<String> mods, String host) {
        this(name, versionId, loader, loaderVersion, address, modsUrl, mods, host, newRoomId(), 0, DEFAULT_MAX);
    }

    /** Новий випадковий ідентифікатор кімнати (32 hex-символи). */
    public static String newRoomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Усічений ID для UI: «xxxxxxxx…yyyy». */
    public String shortId() {
        String rid = roomId == null ? "" : roomId;
        return rid.length() <= 14 ? rid : rid.substring(0, 8) + "…" + rid.substring(rid.length() - 4);
    }

    public String encode() {
        Json mods = Json.array();
        for (String m : this.mods) mods.add(m);
        Json obj = Json.object()
                .put("n", name).put("v", versionId).put("l", loader).put("lv", loaderVersion)
                .put("a", address).put("u", modsUrl).put("h", host).put("r", roomId)
                .put("p", lanPort).put("x", max).put("m", mods);
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(obj.write(false).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Розбирає код. Приймає і сам код, і текст навколо нього — бере те, що
     * йде після префікса. null, якщо нічого корисного немає.
     */
    public static Invite decode(String text) {
        if (text == null) return null;
        int at = text.indexOf(PREFIX);
        if (at < 0) return null;
        String body = text.substring(at + PREFIX.length()).trim();
        // base64url: беремо до першого символу, що не звідти.
        int end = 0;
        while (end < body.length() && isB64(body.charAt(end))) end++;
        if (end == 0) return null;
        try {
            byte[] raw = Base64.getUrlDecoder().decode(body.substring(0, end));
            Json o = Json.parse(new String(raw, StandardCharsets.UTF_8));
            List<String> mods = new ArrayList<>(o.get("m").strings());
            String version = o.get("v").string("");
            if (version.isBlank()) return null;  // код без версії нічого не означає
            return new Invite(o.get("n").string(version),
                    version, o.get("l").string("VANILLA"), o.get("lv").string(""),
                    o.get("a").string(""), o.get("u").string(""), mods,
                    o.get("h").string(""), o.get("r").string(newRoomId()),
                    o.get("p").asInt(0), Math.max(2, Math.min(20, o.get("x").asInt(DEFAULT_MAX))));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isB64(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_';
    }

    /** Чи потрібні моди (ваніла — ні). */
    public boolean modded() {
        return !"VANILLA".equalsIgnoreCase(loader);
    }

    /** Коротко для списку: «1.21.1  ·  FABRIC 0.16.9». */
    public String title() {
        return versionId + (modded() ? "  ·  " + loader + " " + loaderVersion : "");
    }
}
