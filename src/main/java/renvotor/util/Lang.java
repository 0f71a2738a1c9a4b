package renvotor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Мова інтерфейсу. Вихідні тексти — українською; {@link #t} перекладає їх на поточну мову за
 * таблицею {@code /renvotor/lang/<код>.json} (обʼєкт «український текст → переклад»).
 * Текст, якого в таблиці немає, показується як є.
 */
public final class Lang {

    private Lang() {}

    /** Мова вихідних текстів; таблиці не потребує. */
    private static final String SOURCE = "uk";

    /** Мови, які пропонує лаунчер, у порядку чипів у налаштуваннях. */
    public static final String[] CODES = {"uk", "en"};

    private static volatile String current = pick(null);
    private static volatile Map<String, String> table = load(current);

    /**
     * Обрати мову. Порожній, null чи невідомий код — мова системи, якщо вона є серед CODES,
     * інакше українська.
     */
    public static void use(String code) {
        String chosen = pick(code);
        Map<String, String> loaded = load(chosen);
        synchronized (Lang.class) {
            table = loaded;
            current = chosen;
        }
    }

    /** Код поточної мови. */
    public static String current() {
        return current;
    }

    /** Перекласти український текст на поточну мову. */
    public static String t(String text) {
        if (text == null) return null;
        String translated = table.get(text);
        return translated == null ? text : translated;
    }

    /** Назва мови її ж мовою. */
    public static String name(String code) {
        if (code == null) return "";
        return switch (code) {
            case "uk" -> "Українська";
            case "en" -> "English";
            default -> {
                Locale locale = Locale.forLanguageTag(code);
                String own = locale.getDisplayLanguage(locale);
                yield own.isEmpty() ? code : own.substring(0, 1).toUpperCase(locale) + own.substring(1);
            }
        };
    }

    private static String pick(String code) {
        if (code != null && known(code.trim())) return code.trim();
        String system = Locale.getDefault().getLanguage();
        return known(system) ? system : SOURCE;
    }

    private static boolean known(String code) {
        return Arrays.asList(CODES).contains(code);
    }

    private static Map<String, String> load(String code) {
        Map<String, String> map = new HashMap<>();
        if (SOURCE.equals(code)) return map;
        String resource = "/renvotor/lang/" + code + ".json";
        try (InputStream in = Lang.class.getResourceAsStream(resource)) {
            if (in == null) return map;
            Json json = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String key : json.keys()) {
                String value = json.get(key).string(null);
                // An empty translation counts as missing, so the source text is shown instead.
                if (value != null && !value.isEmpty()) map.put(key, value);
            }
        } catch (IOException | RuntimeException e) {
            // A broken table only costs the translation: the Ukrainian text is shown.
            System.err.println("Lang: " + resource + ": " + e.getMessage());
        }
        return map;
    }
}
