package renvotor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import renvotor.util.Lang;

/**
 * Запис налаштувань доступності (narrator) і мови гри (lang) в options.txt.
 *
 * <p>narrator і lang заносимо в options.txt з обраних у лаунчері, але лише якщо
 * відповідний пункт задано (не «keep») – інакше файл не чіпаємо.
 *
 * <p>Формат options.txt: «ключ:значення», по рядку на ключ, ISO-8859-1. Патчимо
 * лише ключі лаунчера, решту рядків зберігаємо як є.
 */
public final class GameOptions {

    public static final String KEEP = "keep";
    public static final String ON   = "on";
    public static final String OFF  = "off";

    /** Коди мов лаунчера → lang гри. */
    private static final Map<String, String> LANG = Map.ofEntries(
            Map.entry("uk",  "uk_ua"),
            Map.entry("en",  "en_us"),
            Map.entry("ru",  "ru_ru"),
            Map.entry("be",  "be_by"),
            Map.entry("pl",  "pl_pl"),
            Map.entry("cs",  "cs_cz"),
            Map.entry("ro",  "ro_ro"),
            Map.entry("es",  "es_es"),
            Map.entry("fr",  "fr_fr"),
            Map.entry("de",  "de_de"),
            Map.entry("it",  "it_it"),
            Map.entry("tr",  "tr_tr"),
            Map.entry("ja",  "ja_jp"),
            Map.entry("zh",  "zh_cn"),
            Map.entry("fil", "fil_ph"));

    /** Дата випуску, з якої lang пишеться в нижньому регістрі; старіші версії – зі старим стилем. */
    private static final String OLD_LANG_CUTOFF = "2016-08-10";

    private GameOptions() {}

    /**
     * Записує в &lt;gameDir&gt;/options.txt обрані в лаунчері значення narrator і lang – лише ті,
     * що задано. Якщо нічого не задано, файл не чіпається. Атомарно: tmp → rename.
     * Помилка запису не валить запуск гри – лише логуємо.
     */
    public static void apply(Path gameDir, Settings settings, VersionJson version, Progress progress) {
        String narrator = narratorValue(settings.narrator);
        boolean lang = settings.gameLanguage;
        if (narrator == null && !lang) return; // нічого не обрано – файл лишаємо недоторканим

        Path file = gameDir.resolve("options.txt");
        try {
            List<String> lines = read(file);
            boolean changed = false;
            if (narrator != null) changed |= put(lines, "narrator", narrator);
            if (lang) {
                // The value is read before put, so the existing value, not the new one, decides
                // the style.
                String current = value(lines, "lang");
                changed |= put(lines, "lang", language(settings, current, version));
            }
            if (changed) write(file, lines);
        } catch (IOException | RuntimeException exception) {
            progress.log(Lang.t("Не вдалося оновити options.txt: ") + exception.getMessage());
        }
    }

    private static String narratorValue(String narrator) {
        // Any value other than ON or OFF, including null, means keep.
        if (ON.equals(narrator)) return "1";
        if (OFF.equals(narrator)) return "0";
        return null; // KEEP – не чіпаємо
    }

    /**
     * lang для запису: мова з налаштувань (або поточна мова лаунчера) → відповідний
     * lang гри, за замовчуванням en_us. Для старого стилю region-суфікс пишеться
     * великими літерами.
     */
    private static String language(Settings settings, String currentLang, VersionJson version) {
        String bcp = settings.language == null || settings.language.isBlank()
                ? Lang.current() : settings.language;
        // Codes not in the table fall back to en_us. Example: "pl" gives "pl_pl", or "pl_PL" in
        // the old style.
        String modern = LANG.getOrDefault(bcp, "en_us");
        return oldStyle(currentLang, version) ? withRegionUpper(modern) : modern;
    }

    /**
     * Чи потрібен старий стиль lang: якщо lang уже є – чи має він великі літери;
     * інакше – чи версія випущена раніше за OLD_LANG_CUTOFF.
     */
    private static boolean oldStyle(String currentLang, VersionJson version) {
        if (currentLang != null && !currentLang.isBlank()) {
            // Any uppercase in the existing value selects the old style. Example: "en_US" keeps
            // the old style, while "en_us" gives the modern one.
            return !currentLang.equals(currentLang.toLowerCase(Locale.ROOT));
        }
        String released = version == null ? "" : version.raw().get("releaseTime").string("");
        // releaseTime is compared as a string, which orders timestamps of one fixed format
        // correctly. A missing version or releaseTime selects the modern style.
        return !released.isEmpty() && released.compareTo(OLD_LANG_CUTOFF) < 0;
    }

    /** ru_ru → ru_RU. */
    private static String withRegionUpper(String lang) {
        int separator = lang.indexOf('_');
        if (separator < 0) return lang;
        return lang.substring(0, separator + 1) + lang.substring(separator + 1).toUpperCase(Locale.ROOT);
    }

    // ---------- options.txt ----------

    private static List<String> read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new ArrayList<>(); // файлу ще нема
        // ISO-8859-1 maps every byte to one char, so lines the launcher does not touch are written
        // back byte for byte.
        String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        // The -1 limit keeps trailing empty strings, so a file ending in "\n" yields a final ""
        // element. Carriage returns are stripped next, so a CRLF file is rewritten with LF only.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        lines.replaceAll((UnaryOperator<String>) line -> line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        return lines;
    }

    private static boolean put(List<String> lines, String key, String value) {
        String prefix = key + ":";
        for (int i = 0; i < lines.size(); i++) {
            // The prefix includes the colon, so "lang" does not match a key such as "language".
            // Only the first matching line is changed.
            if (lines.get(i).startsWith(prefix)) {
                if (lines.get(i).equals(prefix + value)) return false; // значення вже таке
                lines.set(i, prefix + value);
                return true;
            }
        }
        // Ключа немає – вставляємо перед фінальними порожніми рядками.
        int at = lines.size();
        while (at > 0 && lines.get(at - 1).isBlank()) at--;
        // Inserting before trailing blank lines keeps the element from the final newline last.
        // Example: ["a:1", ""] becomes ["a:1", "lang:en_us", ""].
        lines.add(at, prefix + value);
        return true;
    }

    private static String value(List<String> lines, String key) {
        String prefix = key + ":";
        for (String line : lines) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    private static void write(Path file, List<String> lines) throws IOException {
        String text = String.join("\n", lines);
        // A list ending in "" already joins to text ending in "\n". A new file gets the newline
        // here. Example: ["narrator:1"] gives "narrator:1\n".
        if (!text.endsWith("\n")) text += "\n"; // файл завжди завершується переносом рядка
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling("options.txt.tmp");
        Files.write(tmp, text.getBytes(StandardCharsets.ISO_8859_1));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
