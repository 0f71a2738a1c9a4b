package renvotor.core.look;

import java.awt.Color;
import java.util.Locale;

import renvotor.util.Lang;

/**
 * What the launcher wears for a time of day or a sky: an accent, the glow
 * under the card, a title, and the scene drawn in the card's empty middle.
 */
public record Mood(String accent, Color glow, String title, Scene scene) {
    /**
     * What the card draws in its empty middle. The switches have no default
     * branch: a new kind stops compiling until it has an answer here.
     */
    public enum Scene {
        NONE, SUN, CLOUDS, FOG, RAIN, HEAVY_RAIN, SNOW, STORM;

        /** The stored key; `byKey(key(), ...)` restores the value. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The user-facing name. */
        public String title() {
            return switch (this) {
                case NONE -> Lang.t("без погоди");
                case SUN -> Lang.t("Сонце");
                case CLOUDS -> Lang.t("Хмари");
                case FOG -> Lang.t("Туман");
                case RAIN -> Lang.t("Дощ");
                case HEAVY_RAIN -> Lang.t("Сильний дощ");
                case SNOW -> Lang.t("Сніг");
                case STORM -> Lang.t("Гроза");
            };
        }

        /** Everything that may be pinned — genuine scenes, not absence. */
        public static Scene[] switchable() {
            // NONE is left out: it cannot be pinned.
            return new Scene[] {SUN, CLOUDS, FOG, RAIN, HEAVY_RAIN, SNOW, STORM};
        }

        /** The scene for a key, or the fallback when it is null or unknown. */
        public static Scene byKey(String key, Scene fallback) {
            if (key == null) {
                return fallback;
            }
            for (Scene value : values()) {
                // The key is compared after trimming and lower-casing, so " Rain " finds RAIN.
                if (value.key().equals(key.trim().toLowerCase(Locale.ROOT))) {
                    return value;
                }
            }
            return fallback;
        }
    }

    /** Part of day. */
    public enum Part {
        MORNING, DAY, EVENING, NIGHT;

        public String title() {
            return switch (this) {
                case MORNING -> Lang.t("ранок");
                case DAY -> Lang.t("день");
                case EVENING -> Lang.t("вечір");
                case NIGHT -> Lang.t("ніч");
            };
        }
    }

    /**
     * Hours 5–10 are morning, 11–16 day and 17–21 evening. Everything else, including values
     * outside 0–23, is night.
     */
    public static Part part(int hour) {
        if (hour >= 5 && hour < 11) {
            return Part.MORNING;
        }
        if (hour >= 11 && hour < 17) {
            return Part.DAY;
        }
        if (hour >= 17 && hour < 22) {
            return Part.EVENING;
        }
        return Part.NIGHT;
    }

    public static Mood byTime(int hour) {
        Part part = part(hour);
        return switch (part) {
            // Saturated hues: the card is matte and can hold them.
            case MORNING -> new Mood("amber", new Color(0xFFB03A), part.title(), Scene.SUN);
            case DAY -> new Mood("blue", new Color(0x5AC8FA), part.title(), Scene.SUN);
            case EVENING -> new Mood("rose", new Color(0xFF7A6B), part.title(), Scene.NONE);
            case NIGHT -> new Mood("violet", new Color(0x8B7BF7), part.title(), Scene.NONE);
        };
    }

    public static Mood byWeather(Weather.Sky sky, boolean day) {
        Mood mood = switch (sky) {
            case CLEAR -> new Mood("amber", new Color(0xFFC14D), sky.title(), Scene.SUN);
            case CLOUDY -> new Mood("blue", new Color(0x7FA8C9), sky.title(), Scene.CLOUDS);
            case FOG -> new Mood("teal", new Color(0x8FB3B0), sky.title(), Scene.FOG);
            case RAIN -> new Mood("teal", new Color(0x3FA9D6), sky.title(), Scene.RAIN);
            case HEAVY_RAIN -> new Mood("blue", new Color(0x2E7FB8), sky.title(), Scene.HEAVY_RAIN);
            case SNOW -> new Mood("blue", new Color(0xBFD9FF), sky.title(), Scene.SNOW);
            case STORM -> new Mood("violet", new Color(0x9B7BF7), sky.title(), Scene.STORM);
        };
        if (day) {
            return mood;
        }
        // At night the weather keeps its scene but borrows the night's accent
        // and a darkened glow.
        Mood night = byTime(23);
        return new Mood(night.accent, nightGlow(mood.glow), mood.title + Lang.t(", ніч"),
                mood.scene);
    }

    /**
     * Each channel is 0.45 of the day value plus an offset. 0xFFC14D (255, 193, 77) becomes (149,
     * 117, 96). The largest result is 255 × 0.45 + 61.75 = 176.5, so it stays within 0–255.
     */
    private static Color nightGlow(Color day) {
        return new Color(
                (int) (day.getRed() * 0.45 + 34.75),
                (int) (day.getGreen() * 0.45 + 30.75),
                (int) (day.getBlue() * 0.45 + 61.75));
    }

    /**
     * The card's scene with any override applied: "auto" follows the mood,
     * "off" clears it, and unknown or empty text falls back to the mood's
     * own scene. The override never touches the palette.
     */
    public static Mood withScene(Mood mood, String key) {
        if (mood == null) {
            return null;
        }
        // The override is trimmed and case-insensitive, so "OFF" also clears the scene.
        Scene scene = (key == null || key.isBlank() || "auto".equalsIgnoreCase(key.trim()))
                ? mood.scene()
                : ("off".equalsIgnoreCase(key.trim())
                        ? Scene.NONE : Scene.byKey(key, mood.scene()));
        // An override naming the mood's own scene returns the same instance.
        if (scene == mood.scene()) {
            return mood;
        }
        return new Mood(mood.accent, mood.glow, mood.title, scene);
    }

    /** With dynamic theming off: the picked accent over the night glow. */
    public static Mood plain(String accent) {
        // The same glow as the night mood from byTime.
        return plain(accent, new Color(0x8B7BF7));
    }

    /** The picked accent over the given glow. */
    public static Mood plain(String accent, Color glow) {
        return new Mood(accent, glow, Lang.t("як у налаштуваннях"), Scene.NONE);
    }
}
