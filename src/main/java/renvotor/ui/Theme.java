/*
 * Holds the launcher's switchable palette and fonts as public static fields, along with small
 * painting and formatting helpers. applyTheme resolves a Skin by id, with premium skins gated by
 * PREMIUM and unknown ids falling back to the first entry of SKINS. It copies the skin's
 * background, text and glow, derives every surface, text and status colour by blending those, then
 * re-applies the stored accent and updates the Swing tooltip defaults. applyAccent and applyMood
 * later change only the accent pair and glow, and applyMood also sets SCENE. Fonts are built in
 * the static initializer for the language current at class load, and applyFonts rebuilds them.
 */
package renvotor.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;

import javax.swing.text.StyleContext;

import renvotor.core.look.Mood;
import renvotor.util.Lang;

/**
 * Палітра, шрифти й дрібні хелпери малювання лаунчера.
 * Окрім темних тем, є й світлі — тоді палітру збираємо
 * самі з двох кольорів (фон і текст).
 *
 * <p>Кольори не фінальні — тему можна перемкнути на льоту
 * ({@link #applyTheme}).</p>
 */
public final class Theme {

    // --- Типова палітра (Опівніч) --------------------------------------------

    /** Канва — майже чорна з ледь помітним синім відтінком. */
    public static Color BG = new Color(0x0B0E13);
    /**
     * applyTheme recomputes these after every switch: the first becomes the final background
     * blended 18% toward GLOW, and the second is set equal to BG.
     */
    public static Color BG_GLOW_1 = new Color(0x14351F);
    public static Color BG_GLOW_2 = new Color(0x0B0E13);

    /** Бокова панель — трохи світліша за канву. */
    public static Color SIDEBAR = new Color(0x0F141B);
    /** Заголовок вікна. */
    public static Color TITLEBAR = new Color(0x0C1016);

    /** Картки й поверхні. */
    public static Color CARD = new Color(0x151C25);
    /**
     * In dark themes applyTheme lifts these from BG toward TEXT by 12.5% and 18%; in light themes
     * they are CARD pushed toward TEXT by 5.5% and 10.5%.
     */
    public static Color CARD_HOVER = new Color(0x1D2733);
    public static Color CARD_ACTIVE = new Color(0x223041);

    /**
     * Derived in applyTheme as small blends toward TEXT: INPUT from BG (dark) or CARD (light),
     * LINE from the background at about 16–17%.
     */
    public static Color INPUT = new Color(0x111820);
    public static Color LINE = new Color(0x222C39);

    /** Головний текст — світлий, але не білий. */
    public static Color TEXT = new Color(0xE9EFF5);
    /** Другорядний. */
    public static Color TEXT_SOFT = new Color(0xA9B7C6);
    /**
     * Text colour pulled toward the background by 55% in dark themes or 50% in light ones, further
     * than TEXT_SOFT.
     */
    public static Color TEXT_DIM = new Color(0x6C7A8A);

    /** Темне "чорнило". */
    public static Color INK = new Color(0x07120C);

    /**
     * Both start from amber 0xF5B84B; FIND is blended further toward the background than FIND_NOW,
     * so FIND_NOW stands out more.
     */
    public static Color FIND = new Color(0x5A4A12);
    public static Color FIND_NOW = new Color(0x8A6A16);

    /** Чи поточна тема — темна. */
    public static boolean DARK = true;

    /**
     * Initial values equal the first skin's accents; applyAccent overwrites ACCENT and ACCENT_2
     * and derives ACCENT_DARK from ACCENT.
     */
    public static Color ACCENT = new Color(0x3EDC81);
    public static Color ACCENT_2 = new Color(0x1FC8A0);
    public static Color ACCENT_DARK = new Color(0x1C7A4A);
    public static Color VIOLET = new Color(0x8B7BF7);
    /**
     * GLOW comes from the skin in applyTheme and can be replaced by applyMood.
     */
    public static Color GLOW = new Color(0x8B7BF7);

    public static Color AMBER = new Color(0xF5B84B);
    public static Color DANGER = new Color(0xFF5F6D);

    /**
     * The only final scalar here; no theme or mood changes it.
     */
    public static final int RADIUS = 14;

    // --- Шрифти: добираємо доступну сім'ю -------------------------------------

    public static Font H1, H2, H3, BODY, BODY_B, SMALL, SMALL_B, BUTTON, MONO;

    static {
        // Fonts are built at class load so every font field is non-null before first use; the
        // family depends on Lang.current() at that moment.
        applyFonts();
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private Theme() {
    }

    /**
     * Збирає набір шрифтів під поточну мову: для японської та китайської
     * шукаємо сім'ю з потрібними гліфами, для решти — звичну UI-сім'ю.
     */
    public static void applyFonts() {
        // Every weight and size shares one family, so a single lookup decides the whole UI text
        // face.
        String family = pickFamily();
        H1 = font(family, Font.BOLD, 26);
        H2 = font(family, Font.BOLD, 18);
        H3 = font(family, Font.BOLD, 14);
        BODY = font(family, Font.PLAIN, 13);
        BODY_B = font(family, Font.BOLD, 13);
        SMALL = font(family, Font.PLAIN, 11);
        SMALL_B = font(family, Font.BOLD, 11);
        BUTTON = font(family, Font.BOLD, 15);
        // The monospace font has its own lookup and fallback chain, separate from the UI family.
        MONO = font(pickMono(), Font.PLAIN, 12);
    }

    private static Font font(String family, int style, int size) {
        // Goes through the shared default StyleContext, which hands back a cached Font when an
        // identical family, style and size was already requested.
        return StyleContext.getDefaultStyleContext().getFont(family, style, size);
    }

    /**
     * Copies the installed family names into a HashSet so firstAvailable can test each candidate
     * with a constant-time contains; pickFamily and pickMono each run this enumeration.
     */
    private static java.util.Set<String> families() {
        return new java.util.HashSet<>(java.util.Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
    }

    /**
     * Array order is priority: the first installed name wins, and the logical fallback family is
     * returned when none matches, so the result is never null.
     */
    private static String firstAvailable(java.util.Set<String> all, String[] want, String fallback) {
        for (String name : want) {
            if (all.contains(name)) return name;
        }
        return fallback;
    }

    /**
     * Only "ja" and "zh" get CJK-capable lists; any other code, including null, uses the general
     * UI list because the comparisons call equals on the literals.
     */
    private static String pickFamily() {
        java.util.Set<String> all = families();
        String lang = Lang.current();
        if ("ja".equals(lang)) {
            return firstAvailable(all, new String[]{"Yu Gothic UI", "Yu Gothic", "Meiryo UI", "Meiryo", "MS PGothic", "Noto Sans JP"}, "SansSerif");
        }
        if ("zh".equals(lang)) {
            return firstAvailable(all, new String[]{"Microsoft YaHei UI", "Microsoft YaHei", "PingFang SC", "Noto Sans SC", "SimHei"}, "SansSerif");
        }
        // Для решти мов — перша доступна UI-сім'я, інакше SansSerif.
        return firstAvailable(all,
                new String[]{"Segoe UI Variable Text", "Segoe UI", "Inter", "SF Pro Text", "Helvetica Neue", "Ubuntu", "Noto Sans", "DejaVu Sans"},
                "SansSerif");
    }

    /**
     * Same language split as pickFamily, but with monospace candidates and the logical
     * "Monospaced" family as fallback.
     */
    private static String pickMono() {
        java.util.Set<String> all = families();
        String lang = Lang.current();
        if ("ja".equals(lang)) {
            return firstAvailable(all, new String[]{"MS Gothic", "Yu Gothic"}, "Monospaced");
        }
        if ("zh".equals(lang)) {
            return firstAvailable(all, new String[]{"NSimSun", "SimSun"}, "Monospaced");
        }
        return firstAvailable(all,
                new String[]{"Cascadia Mono", "JetBrains Mono", "Consolas", "Menlo", "DejaVu Sans Mono", "Liberation Mono"},
                "Monospaced");
    }

    // --- Хелпери малювання --------------------------------------------------

    public static void smooth(Graphics2D g) {
        // Mutates the Graphics2D it is given; text hinting assumes a horizontal RGB subpixel
        // layout.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /** Змішує два кольори — для hover/active станів. */
    public static Color mix(Color a, Color b, float t) {
        // t is clamped to 0..1, so out-of-range factors return a or b. Example: mix(black, white,
        // 0.5f) gives 0 + 255 × 0.5 = 127.5, rounded to 128 on each channel; alpha is interpolated
        // the same way.
        t = Math.max(0f, Math.min(1f, t));
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }

    /**
     * Keeps the RGB of c and replaces its alpha; Color throws IllegalArgumentException when a is
     * outside 0..255.
     */
    public static Color alpha(Color c, int a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /** Обрізає текст трикрапкою, щоб влізти в ширину. */
    public static String ellipsis(Graphics2D g, String text, int maxWidth) {
        // Null text yields an empty string instead of failing on the metrics calls.
        if (text == null) return "";
        FontMetrics fm = g.getFontMetrics();
        // Text that already fits is returned unchanged, with no ellipsis.
        if (fm.stringWidth(text) <= maxWidth) return text;
        String dots = "…";
        int dotsWidth = fm.stringWidth(dots);
        StringBuilder sb = new StringBuilder();
        // The running width starts at the ellipsis width, reserving its room. Example: maxWidth
        // 50, "…" 8 px, 10 px characters gives 8+40=48 after four characters; the fifth would
        // reach 58, so four characters plus "…" are returned. If "…" alone is wider than maxWidth,
        // the result is just "…".
        int width = dotsWidth;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = fm.charWidth(text.charAt(i));
            if (width + charWidth > maxWidth) break;
            sb.append(text.charAt(i));
            width += charWidth;
        }
        return sb + dots;
    }

    /** "512 Б", "320 КБ", "1.4 МБ", "1.40 ГБ". */
    public static String humanBytes(long bytes) {
        // Each unit switches at 1024 of the previous one; values below 1024, negatives included,
        // print as raw bytes. Example: 1536 gives 1.5 KB, which "%.0f" rounds half-up to "2 КБ".
        // The format string is translated before String.format, which uses the default locale for
        // the decimal separator.
        if (bytes < 1024) return bytes + Lang.t(" Б");
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Lang.t("%.0f КБ"), kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Lang.t("%.1f МБ"), mb);
        return String.format(Lang.t("%.2f ГБ"), mb / 1024.0);
    }

    // =========================================================================
    // Теми та акценти
    // =========================================================================

    public static final String[] ACCENTS = {"auto", "green", "teal", "blue", "violet", "amber", "rose"};

    /** Порожній або "auto" акцент означає акцент самої теми. */
    public static boolean autoAccent(String name) {
        // Null, blank and "auto" all mean "follow the theme", so callers need not normalise empty
        // settings.
        return name == null || name.isBlank() || "auto".equals(name);
    }

    public static String accentTitle(String name) {
        // A switch on a String throws NullPointerException for null, so name must be non-null
        // here; "green" and any unknown name fall to the default branch.
        return switch (name) {
            case "auto" -> Lang.t("Як у темі");
            case "teal" -> Lang.t("Бірюзовий");
            case "blue" -> Lang.t("Синій");
            case "violet" -> Lang.t("Фіолетовий");
            case "amber" -> Lang.t("Бурштиновий");
            case "rose" -> Lang.t("Рожевий");
            default -> Lang.t("Зелений");
        };
    }

    public static Color accentColour(String name) {
        // For "auto" the current skin's own accent is returned as is, without the light-theme
        // darkening below.
        if (autoAccent(name)) return current.accent();
        // Unknown names become green. On light themes the colour is blended 28% toward black:
        // green (62,220,129) becomes (45,158,93), since 62 − 62×0.28 = 44.64 rounds to 45.
        Color c = switch (name) {
            case "teal" -> new Color(0x22D3C5);
            case "blue" -> new Color(0x4C9AFF);
            case "violet" -> new Color(0x9B7BF7);
            case "amber" -> new Color(0xF5B84B);
            case "rose" -> new Color(0xFF6B9D);
            default -> new Color(0x3EDC81);
        };
        // На світлих темах акцент притемнюємо для контрасту.
        return DARK ? c : mix(c, Color.BLACK, 0.28f);
    }

    public static Color accentColour2(String name) {
        if (autoAccent(name)) return current.accent2();
        Color c = switch (name) {
            case "teal" -> new Color(0x1FA8C8);
            case "blue" -> new Color(0x6D5EF5);
            case "violet" -> new Color(0xC06BE0);
            case "amber" -> new Color(0xF08A3C);
            case "rose" -> new Color(0xFF5C6E);
            default -> new Color(0x1FC8A0);
        };
        // Same 28% darkening as accentColour; both read DARK, which is why applyTheme sets DARK
        // before it re-applies the accent.
        return DARK ? c : mix(c, Color.BLACK, 0.28f);
    }

    /**
     * Last requested accent; applyTheme re-applies it after every theme switch, and applyMood
     * replaces it with the mood's accent.
     */
    private static String accentName = "auto";

    public static void applyAccent(String accentName) {
        // Stored first so later theme switches keep this choice.
        Theme.accentName = accentName;
        ACCENT = accentColour(accentName);
        ACCENT_2 = accentColour2(accentName);
        // Color.darker scales each channel by 0.7 and truncates; applied twice, green's red 62
        // becomes 43 and then 30.
        ACCENT_DARK = ACCENT.darker().darker();
    }

    /** Палітра теми: тло, текст, світіння й пара акцентів. */
    public record Skin(String id, String title, boolean dark,
                       Color bg, Color text, Color glow,
                       Color accent, Color accent2, boolean premium) {
    }

    /** Пресет — компактно, кожен рядок це одна тема. */
    private static Skin dark(String id, String title, int bg, int text, int glow, int ac1, int ac2) {
        // Builds a non-premium dark skin from packed RGB ints; alpha is opaque.
        return new Skin(id, title, true, new Color(bg), new Color(text), new Color(glow),
                new Color(ac1), new Color(ac2), false);
    }

    private static Skin light(String id, String title, int bg, int text, int glow, int ac1, int ac2) {
        return new Skin(id, title, false, new Color(bg), new Color(text), new Color(glow),
                new Color(ac1), new Color(ac2), false);
    }

    /**
     * Copies every component of base and only sets the premium flag.
     */
    private static Skin premium(Skin base) {
        return new Skin(base.id(), base.title(), base.dark(), base.bg(), base.text(), base.glow(),
                base.accent(), base.accent2(), true);
    }

    /**
     * Index 0 is the fallback for skin() and usable(), so its position matters. skin() returns the
     * first id match across both arrays, so a duplicate id would hide the later entry.
     */
    public static final Skin[] SKINS = {
            dark("midnight", "Опівніч", 0x0B0E13, 0xE9EFF5, 0x8B7BF7, 0x3EDC81, 0x1FC8A0),
            dark("graphite", "Графіт", 0x14161A, 0xE6E8EB, 0x7C8BA1, 0x7FA8D9, 0x9D8FE0),
            dark("obsidian", "Обсидіан", 0x000000, 0xE8E8EA, 0x3A3A45, 0xFFB347, 0xFF7E5F),
            dark("slate", "Сланець", 0x11161D, 0xE3EAF2, 0x5E7CA6, 0x5EA8E8, 0x7C8BE8),
            dark("ocean", "Океан", 0x071A24, 0xDDEFF5, 0x1EA0C8, 0x22D3C5, 0x1FA8C8),
            dark("forest", "Ліс", 0x0A1710, 0xE0F0E4, 0x3E9E62, 0x5FD07A, 0xA8D14A),
            dark("plum", "Слива", 0x150E1C, 0xEDE6F7, 0xA46BE0, 0xB57BF0, 0xE070C0),
            dark("coffee", "Кава", 0x17120E, 0xF0E7DC, 0xC08A4A, 0xD9A05B, 0xE8C07A),
            dark("wine", "Вино", 0x1A0E12, 0xF3E3E7, 0xC05A78, 0xE4708F, 0xC0506A),
            dark("nord", "Норд", 0x2E3440, 0xECEFF4, 0x88C0D0, 0x88C0D0, 0x81A1C1),
            dark("dracula", "Дракула", 0x282A36, 0xF8F8F2, 0xBD93F9, 0xBD93F9, 0xFF79C6),
            dark("gruvbox", "Ґрувбокс", 0x282828, 0xEBDBB2, 0xD79921, 0xFABD2F, 0xD65D0E),
            dark("solarized", "Солярис", 0x002B36, 0xEEE8D5, 0x268BD2, 0x2AA198, 0x268BD2),
            dark("tokyo", "Токіо", 0x1A1B26, 0xC0CAF5, 0x7AA2F7, 0x7AA2F7, 0xBB9AF7),
            dark("matrix", "Матриця", 0x03110A, 0xB9F5C9, 0x2BE07A, 0x35F08A, 0x18B85E),
            dark("carbon", "Карбон", 0x121212, 0xE0E0E0, 0x5F6A72, 0xFF6B4A, 0xE0452A),
            dark("deepsea", "Глибина", 0x040E1A, 0xD9E6F5, 0x2A5CA8, 0x3D8FE0, 0x2F6FD0),
            dark("ember", "Жар", 0x180C08, 0xF5E2D6, 0xE0622A, 0xFF8A3C, 0xE04A2A),
            dark("mono", "Монохром", 0x101010, 0xF2F2F2, 0x8A8A8A, 0xD8D8D8, 0xA0A0A0),
            dark("aurora", "Полярне сяйво", 0x0A1420, 0xE2F2EE, 0x35D7A8, 0x35D7A8, 0x5AC8FA),
            // Світлі
            light("daylight", "Денне світло", 0xF6F7F9, 0x1B2129, 0x8FB4F0, 0x2563EB, 0x4F46E5),
            light("paper", "Папір", 0xFAFAF7, 0x22252A, 0xB9B9A8, 0x6B6257, 0x8A7A62),
            light("snow", "Сніг", 0xFFFFFF, 0x1E2226, 0xC8D8E8, 0x2E7FD6, 0x3A6AE0),
            light("cream", "Вершки", 0xFBF5E9, 0x2C2418, 0xE0C08A, 0xA9701A, 0xC08A2A),
            light("sand", "Пісок", 0xF5EEE2, 0x2E2820, 0xD2B48C, 0x9A6B2F, 0xB5853A),
            light("mint", "М'ята", 0xEFF7F1, 0x18271D, 0x66C08A, 0x1E8A5A, 0x2AA06A),
            light("sky", "Небо", 0xEDF4FB, 0x152430, 0x6FB0E8, 0x1D6FC0, 0x2E86D8),
            light("lavender", "Лаванда", 0xF3EFFA, 0x241F31, 0xA48CE8, 0x6B4FD8, 0x8A5AD0),
            light("rose", "Троянда", 0xFCF0F3, 0x2E1A20, 0xE890AC, 0xC24A72, 0xD8608A),
            light("stone", "Камінь", 0xF0F0EE, 0x232323, 0xA8A8A0, 0x555555, 0x777777),
            light("linen", "Льон", 0xF7F3EC, 0x2A2620, 0xC9B79A, 0x8A6A3A, 0xA07F4A),
            light("sea", "Море", 0xEAF4F5, 0x12262A, 0x4FAEC0, 0x0E7C8C, 0x2A97A8),
            light("nordlight", "Норд світлий", 0xECEFF4, 0x2E3440, 0x5E81AC, 0x4C6F9A, 0x5E81AC),
            light("solarlight", "Солярис світлий", 0xFDF6E3, 0x073642, 0x268BD2, 0x1F7CBF, 0x218A82),
            light("peach", "Персик", 0xFDF1EA, 0x30211A, 0xE8996A, 0xC4642A, 0xD97A3A),
            light("sage", "Шавлія", 0xF0F3EB, 0x222A1E, 0x86A06A, 0x5A7A3A, 0x6F8F4A),
            light("porcelain", "Порцеляна", 0xF4F6F8, 0x1F272F, 0x9FB6C8, 0x3E6E93, 0x54819F),
            light("honey", "Мед", 0xFBF3DE, 0x2F2812, 0xE0A82E, 0xA07A14, 0xBF9420),
            light("ice", "Лід", 0xEFF6FA, 0x16242E, 0x7FC4E0, 0x1E7FA8, 0x3A97C0),
            light("graylight", "Сірий день", 0xE9EAEC, 0x1D2024, 0x8E97A3, 0x4A5560, 0x66727E),
    };

    /** Преміум-теми — застосовуються лише коли {@link #PREMIUM}. */
    public static final Skin[] PREMIUM_SKINS = {
            premium(dark("neon", "Неон", 0x0A0614, 0xF2E9FF, 0xFF2BD6, 0x00E5FF, 0xFF2BD6)),
            premium(dark("gold", "Золото", 0x14110A, 0xF5ECD6, 0xD4A93A, 0xF2C14E, 0xE0913A)),
            premium(dark("cosmos", "Космос", 0x070A1A, 0xE4E8FF, 0x5B4BFF, 0x7C9CFF, 0xC77DFF)),
            premium(dark("emerald", "Смарагд", 0x04140F, 0xE2F5EC, 0x1FBF8F, 0x2EE6A6, 0x1FB8D0)),
            premium(dark("volcano", "Вулкан", 0x160806, 0xF7E4DC, 0xFF4D1A, 0xFF6A2B, 0xFFB020)),
            premium(dark("cyberpunk", "Кіберпанк", 0x0D0A1F, 0xF0E8FF, 0xFF2E97, 0xFCEE0A, 0xFF2E97)),
            premium(dark("amethyst", "Аметист", 0x120A1C, 0xEDE3FA, 0x9B5DE5, 0xB388FF, 0xE57BFF)),
            premium(dark("ruby", "Рубін", 0x170709, 0xF6E1E4, 0xE0115F, 0xFF4D6D, 0xFF8FA3)),
            premium(light("sakura", "Сакура", 0xFFF3F6, 0x2E1C24, 0xF2A7C0, 0xC23A6B, 0xD9577F)),
            premium(light("champagne", "Шампань", 0xFAF5EC, 0x2A2419, 0xD8C08A, 0x9A7420, 0xB08A3A)),
            premium(light("lagoon", "Лагуна", 0xEAFBF8, 0x12302B, 0x3CCFB8, 0x0B8C7A, 0x1A9FB0)),
            premium(light("coral", "Корал", 0xFFF1EC, 0x2E1A15, 0xFF8A70, 0xD2492A, 0xE0654A)),
    };

    /** true, коли гравцеві доступні преміум-теми. */
    public static boolean PREMIUM = false;

    /** Локалізована назва будь-якої теми — і звичайної, і преміум. */
    public static String skinTitle(String id) {
        // The Ukrainian title is the lookup key for Lang.t; an unknown id yields the first skin's
        // title.
        return Lang.t(skin(id).title());
    }

    public static Skin skin(String id) {
        // Regular skins are searched before premium ones; a null or unknown id matches nothing and
        // falls through to SKINS[0].
        for (Skin s : SKINS) if (s.id().equals(id)) return s;
        for (Skin s : PREMIUM_SKINS) if (s.id().equals(id)) return s;
        return SKINS[0];
    }

    /**
     * Тема, яку дозволено справді застосувати: преміум — лише коли
     * {@link #PREMIUM}, інакше типова.
     */
    public static Skin usable(String id) {
        Skin s = skin(id);
        // A premium skin without PREMIUM is swapped for the default rather than rejected, so the
        // caller always gets an applicable skin.
        return (s.premium() && !PREMIUM) ? SKINS[0] : s;
    }

    /** Звичайні теми однієї світлоти. */
    public static java.util.List<Skin> skins(boolean dark) {
        // Only SKINS is scanned, so premium skins never appear in these lists.
        java.util.List<Skin> out = new java.util.ArrayList<>();
        for (Skin s : SKINS) if (s.dark() == dark) out.add(s);
        return out;
    }

    /** Поточний скін; з нього беруться акценти "як у темі". */
    private static Skin current = SKINS[0];

    /** Перемикає палітру на вказану тему. */
    public static void applyTheme(String id) {
        // DARK and current are set before anything else because the derivations below and the
        // accent lookups in applyAccent read them.
        Skin skin = usable(id);
        current = skin;
        DARK = skin.dark();

        BG = skin.bg();
        TEXT = skin.text();
        GLOW = skin.glow();

        // Dark surfaces step up from BG toward TEXT. For the first skin, BG (11,14,19) with TEXT
        // (233,239,245) at 7.5% gives CARD ≈ (28,31,36).
        if (DARK) {
            SIDEBAR = mix(BG, TEXT, 0.035f);
            TITLEBAR = mix(BG, TEXT, 0.015f);
            CARD = mix(BG, TEXT, 0.075f);
            CARD_HOVER = mix(BG, TEXT, 0.125f);
            CARD_ACTIVE = mix(BG, TEXT, 0.180f);
            INPUT = mix(BG, TEXT, 0.045f);
            LINE = mix(BG, TEXT, 0.160f);
            // Secondary text is produced by pulling TEXT back toward the background, keeping the
            // hue of the skin's text.
            TEXT_SOFT = mix(TEXT, BG, 0.30f);
            TEXT_DIM = mix(TEXT, BG, 0.55f);
            // Amber is blended 68% toward BG for FIND and 45% for FIND_NOW, so FIND_NOW stays
            // brighter on a dark canvas.
            FIND = mix(new Color(0xF5B84B), BG, 0.68f);
            FIND_NOW = mix(new Color(0xF5B84B), BG, 0.45f);
            // Status colours are reset on every dark switch, restoring the values a light theme
            // replaced.
            AMBER = new Color(0xF5B84B);
            DANGER = new Color(0xFF5F6D);
            VIOLET = new Color(0x8B7BF7);
        } else {
            // Світле тло трохи підтоновуємо текстом, картки робимо світлішими за нього.
            CARD = mix(skin.bg(), Color.WHITE, 0.55f);
            // BG is replaced by the skin background tinted 4.5% toward TEXT; CARD was computed
            // from the untinted background first, and every later light colour builds on tinted or
            // CARD.
            Color tinted = mix(skin.bg(), TEXT, 0.045f);
            BG = tinted;
            SIDEBAR = mix(tinted, TEXT, 0.030f);
            TITLEBAR = mix(tinted, TEXT, 0.055f);
            // Hover and active states darken the card toward TEXT, the inverse of the dark
            // branch's lightening.
            CARD_HOVER = mix(CARD, TEXT, 0.055f);
            CARD_ACTIVE = mix(CARD, TEXT, 0.105f);
            INPUT = mix(CARD, TEXT, 0.060f);
            LINE = mix(tinted, TEXT, 0.170f);
            TEXT_SOFT = mix(TEXT, tinted, 0.28f);
            TEXT_DIM = mix(TEXT, tinted, 0.50f);
            // On light themes FIND is amber washed 45% toward white, and FIND_NOW is the unblended
            // amber.
            FIND = mix(new Color(0xF5B84B), Color.WHITE, 0.45f);
            FIND_NOW = new Color(0xF5B84B);
            // Темніші статусні кольори для контрасту на світлому тлі.
            AMBER = new Color(0xA9701A);
            // These replace the dark-theme values and are reset again on the next dark switch.
            DANGER = new Color(0xC8303F);
            VIOLET = new Color(0x6B4FD8);
        }

        // Computed after both branches so a light theme uses the tinted BG.
        BG_GLOW_1 = mix(BG, GLOW, 0.18f);
        BG_GLOW_2 = BG;
        // Dark themes take INK from the background and light themes from the text colour, each
        // pushed 45% toward black.
        INK = mix(DARK ? BG : TEXT, Color.BLACK, 0.45f);

        // Re-applied after DARK and current are updated, so "auto" follows the new skin and named
        // accents get the right darkening.
        applyAccent(accentName);
        // Tooltip colours are stored globally in UIManager, so they are refreshed on every theme
        // change.
        applySwingColours();
    }

    /** Кольори підказок Swing під поточну палітру. */
    private static void applySwingColours() {
        // The tooltip background is the card colour shifted 6% toward the text.
        javax.swing.UIManager.put("ToolTip.background", mix(CARD, TEXT, 0.06f));
        javax.swing.UIManager.put("ToolTip.foreground", TEXT);
    }

    // =========================================================================
    // Настрій
    // =========================================================================

    /** Поточна сцена тла за настроєм. */
    public static Mood.Scene SCENE = Mood.Scene.NONE;

    /**
     * Накладає настрій поверх теми. Повертає, чи змінився акцент
     * або світіння.
     */
    public static boolean applyMood(Mood mood) {
        // A null mood changes nothing and reports no change.
        if (mood == null) return false;
        // The comparison runs before applying, against the resolved mood accent, so an "auto" mood
        // compares with the current skin's accent. Only ACCENT and GLOW are compared; ACCENT_2 is
        // not.
        boolean accentChanged = !ACCENT.equals(accentColour(mood.accent()))
                || !GLOW.equals(mood.glow());
        applyAccent(mood.accent());
        // GLOW changes here while BG_GLOW_1 keeps the value applyTheme computed; applyAccent above
        // also stores the mood's accent as the one re-applied on later theme switches.
        GLOW = mood.glow();
        // The scene is replaced on every non-null mood, whether or not the colours changed.
        SCENE = mood.scene();
        return accentChanged;
    }
}
