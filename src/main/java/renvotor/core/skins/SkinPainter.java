/*
 * Builds a 64x64 ARGB skin texture from a look record by painting the head, torso, arms and legs
 * in that fixed order, with the head also doing the face, hair overlay and headwear. Each part
 * reads colours and style choices from the shared look, turns them into a Band that gives a colour
 * for every pixel of a box face, and hands that to box(), which lays the faces out with rect() and
 * shades them. Every painted pixel goes through set() and grain(), which draw from one seeded
 * Random. The order of paint calls therefore fixes which random value each pixel gets, and so the
 * exact grain.
 */
package renvotor.core.skins;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import renvotor.util.Json;

/**
 * Renders a 64x64 skin image from a descriptive {@link Json} look.
 * Parts are painted in order: head (with hair, face and headwear), then
 * torso, arms, legs.
 */
public final class SkinPainter {

    private static final int CLEAR = 0x00000000;

    /**
     * Starts fully transparent and is only written through set(), which forces alpha to opaque, so
     * any pixel no part reaches stays clear.
     */
    private final BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    private final Json look;
    /**
     * Seeded from the look's string form, so two looks with the same string form get identical
     * grain; every set() call that lands inside the image consumes one value.
     */
    private final Random noise;
    private final boolean slim;

    /**
     * Clears every pixel to CLEAR before painting, so areas no part touches, such as unused
     * overlay regions, end up transparent.
     */
    private SkinPainter(final Json look) {
        this.look = look;
        this.slim = look.get("slim_arms").asBool(false);
        this.noise = new Random(look.toString().hashCode());
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, CLEAR);
            }
        }
    }

    /**
     * Creates a fresh painter per call, so no state carries over between looks. A null look is
     * treated as an empty object, so every key falls back to its default.
     */
    public static BufferedImage paint(final Json look) {
        final SkinPainter p = new SkinPainter(look == null ? Json.object() : look);
        // Later steps overwrite earlier pixels where they overlap, and each step continues the
        // shared random sequence, so reordering these calls changes the output.
        p.head();
        p.body();
        p.arms();
        p.legs();
        return p.img;
    }

    /** The player model (slim or classic arms) for the given look. */
    public static Skin.Model model(final Json look) {
        // Reads the same slim_arms flag the constructor uses for arm width, so the reported model
        // matches the painted arm layout; a null look gives CLASSIC.
        return (look != null && look.get("slim_arms").asBool(false))
            ? Skin.Model.SLIM : Skin.Model.CLASSIC;
    }

    // ----- colour helpers -------------------------------------------------

    private Color colour(final String key, final Color fallback) {
        // The look value is read with an empty default, which parse() rejects because its length
        // is neither 3 nor 6, so the fallback is returned.
        return parse(look.get(key).string(""), fallback);
    }

    /** Parses {@code #RRGGBB} or {@code RRGGBB} (or 3-digit shorthand). */
    public static Color colourOf(final String value) {
        return parse(value, null);
    }

    /**
     * Leading and trailing whitespace and one leading '#' are ignored before the length check. A
     * null value yields the fallback.
     */
    static Color parse(final String value, final Color fallback) {
        if (value == null) return fallback;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Expands shorthand by doubling each digit, for example "3af" becomes "33aaff".
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                + hex.charAt(2) + hex.charAt(2);
        }
        // Any other length, such as 4 or 5 digits, gives the fallback without attempting to parse.
        if (hex.length() != 6) return fallback;
        try {
            // Six hex digits never exceed 0xFFFFFF, so the int fits. The single-int Color
            // constructor gives an opaque colour. Non-hex characters throw and fall back.
            return new Color(Integer.parseInt(hex, 16));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String choice(final String key, final String fallback) {
        // Lower-cased with the root locale, so values such as "Curly" or "BALD" match the
        // lower-case case labels regardless of the default locale.
        return look.get(key).string(fallback).toLowerCase(Locale.ROOT);
    }

    /**
     * Scales each channel and clamps, for example (200, 100, 50) with factor 1.08 gives (216, 108,
     * 54), and factor 1.4 on 200 would give 280, clamped to 255.
     */
    private static Color shade(final Color c, final double factor) {
        final int r = (int) Math.round(c.getRed() * factor);
        final int g = (int) Math.round(c.getGreen() * factor);
        final int b = (int) Math.round(c.getBlue() * factor);
        return new Color(clamp(r), clamp(g), clamp(b));
    }

    /**
     * Linear blend per channel: t = 0 returns a, t = 1 returns b, and t = 0.5 between (200, 100,
     * 50) and (100, 200, 50) gives (150, 150, 50).
     */
    private static Color mix(final Color a, final Color b, final double t) {
        return new Color(
            clamp((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t)),
            clamp((int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t)),
            clamp((int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t)));
    }

    private static int clamp(final int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Subtle per-pixel brightness jitter. */
    private int grain(final Color c, final double amount) {
        // Multiplier lies in [1 - amount, 1 + amount); with amount 0.05 a channel of 200 lands
        // between 190 and 210. With amount 0 the factor is exactly 1, but a random value is still
        // consumed.
        final double jitter = 1.0 + (noise.nextDouble() * 2.0 - 1.0) * amount;
        // Keeps only the RGB bits of the shaded colour and sets alpha to fully opaque.
        return 0xFF000000 | (shade(c, jitter).getRGB() & 0x00FFFFFF);
    }

    private void set(final int x, final int y, final Color c, final double amount) {
        // Coordinates outside 0..63 and null colours are silently ignored, and in that case
        // grain() is not called, so no random value is drawn.
        if (x < 0 || y < 0 || x >= 64 || y >= 64 || c == null) return;
        img.setRGB(x, y, grain(c, amount));
    }

    // ----- cuboid face layout ---------------------------------------------

    /** The six faces of a cuboid in the skin texture layout. */
    private enum Face { TOP, BOTTOM, RIGHT, FRONT, LEFT, BACK }

    /** Texture rectangle of a face: {@code {x0, y0, width, height}}. */
    private static int[] rect(final int u, final int v, final int width, final int height,
                              final int depth, final Face face) {
        // Unfolds a box of width w, height h and depth d around its origin. For the head (u=0,
        // v=0, 8, 8, 8): TOP at (8,0), BOTTOM at (16,0), RIGHT at (0,8), FRONT at (8,8), LEFT at
        // (16,8) and BACK at (24,8), each 8x8.
        return switch (face) {
            case TOP    -> new int[]{u + depth, v, width, depth};
            case BOTTOM -> new int[]{u + depth + width, v, width, depth};
            case RIGHT  -> new int[]{u, v + depth, depth, height};
            case FRONT  -> new int[]{u + depth, v + depth, width, height};
            case LEFT   -> new int[]{u + depth + width, v + depth, depth, height};
            case BACK   -> new int[]{u + depth + width + depth, v + depth, width, height};
        };
    }

    /** Fixed-light multiplier per face, so the box reads as three-dimensional. */
    private static double light(final Face face) {
        // Top is brightened and bottom darkened the most. The front keeps the band colour
        // unchanged, and both sides share one value.
        return switch (face) {
            case TOP -> 1.08;
            case BOTTOM -> 0.78;
            case RIGHT, LEFT -> 0.92;
            case FRONT -> 1.0;
            case BACK -> 0.88;
        };
    }

    @FunctionalInterface
    private interface Band {
        /**
         * Colour for the given pixel of a face. {@code y} runs downward from the
         * top of the face (0 = its top row) and {@code w} is the face's width.
         */
        Color at(Face face, int x, int y, int w);
    }

    /**
     * Paints a cuboid's side faces from a colour band. Side faces get the
     * fixed directional light plus a small shading that deepens toward the
     * bottom; top and bottom caps are filled with their own flat tint when given.
     */
    private void box(final int u, final int v, final int width, final int height, final int depth,
                     final Band band, final Color top, final Color bottom, final double grain) {
        // Only the four side faces come from the band; the band receives the face's own width,
        // which is the depth for RIGHT and LEFT.
        for (final Face face : new Face[]{Face.RIGHT, Face.FRONT, Face.LEFT, Face.BACK}) {
            final int[] r = rect(u, v, width, height, depth, face);
            // The fade starts below 70% of the face height. For a 12-row face the threshold is
            // 8.4, so row 11 gets 1 - 2.6 * 0.012 = 0.9688, while rows 0 to 8 keep 1.0.
            for (int row = 0; row < r[3]; row++) {
                for (int col = 0; col < r[2]; col++) {
                    final Color c = band.at(face, col, row, r[2]);
                    // A null band colour leaves whatever is already in that pixel.
                    if (c == null) continue;
                    // Gentle vertical gradient: darker toward the bottom of each face.
                    final double fade = 1.0 - Math.max(0, row - r[3] * 0.7) * 0.012;
                    set(r[0] + col, r[1] + row, shade(c, light(face) * fade), grain);
                }
            }
        }
        // Caps are painted after the sides as one flat lit colour. A null tint leaves that cap
        // untouched.
        if (top != null) {
            fill(rect(u, v, width, height, depth, Face.TOP), shade(top, light(Face.TOP)), grain);
        }
        if (bottom != null) {
            fill(rect(u, v, width, height, depth, Face.BOTTOM), shade(bottom, light(Face.BOTTOM)), grain);
        }
    }

    /**
     * Fills an {x0, y0, width, height} rectangle from rect() with one colour; grain still varies
     * each pixel.
     */
    private void fill(final int[] r, final Color c, final double grain) {
        for (int row = 0; row < r[3]; row++) {
            for (int col = 0; col < r[2]; col++) {
                set(r[0] + col, r[1] + row, c, grain);
            }
        }
    }

    // ----- head -----------------------------------------------------------

    private void head() {
        // Head colours fall back to fixed defaults; body() and arms() use the same skin default,
        // so an absent skin_tone matches across parts.
        final Color skin = colour("skin_tone", new Color(0xC89F7C));
        final Color hair = colour("hair_color", new Color(0x3B2A1E));
        final String style = choice("hair_style", "short");
        final boolean bald = "bald".equals(style);
        // Rows of hair on the front face. Unknown styles, including "short" and "ponytail", get
        // the default of 2 rows.
        final int coverFront = switch (style) {
            case "bald" -> 0;
            case "buzz" -> 1;
            case "long", "curly" -> 2;
            default -> 2;
        };
        // Rows of hair on the side faces. An unknown style gets 3.
        final int upperSides = switch (style) {
            case "bald" -> 0;
            case "buzz" -> 2;
            case "short", "ponytail" -> 3;
            case "medium", "curly" -> 5;
            case "long" -> 8;
            default -> 3;
        };
        // Rows of hair on the back face; "long", "ponytail" and unknown styles cover all 8 rows.
        final int coverBack = switch (style) {
            case "bald" -> 0;
            case "buzz" -> 3;
            case "short" -> 5;
            case "medium", "curly" -> 7;
            default -> 8;
        };

        // Example for "short": front rows 0-1 are hair, row 2 only at columns 0 and 7, sides rows
        // 0-2, back rows 0-4. The top cap is hair unless bald, and the bottom cap is skin.
        box(0, 0, 8, 8, 8, (face, x, y, w) -> {
            final Color hairHere = hairTone(hair, x, y);
            return switch (face) {
                // With coverBack 0 the y comparison would also give skin; the explicit check makes
                // bald plainly all skin.
                case BACK -> coverBack == 0 ? skin : (y < coverBack ? hairHere : skin);
                case FRONT -> {
                    if (y < coverFront) yield hairHere;
                    // Only styles with a 2-row front fringe get the extra hair pixel at each outer
                    // column of row 2.
                    if (coverFront == 2 && y == 2 && (x == 0 || x == 7)) yield hairHere;
                    yield skin;
                }
                case LEFT, RIGHT -> {
                    // RIGHT's high columns and LEFT's low columns border the front face. There,
                    // hair stops one row below the front fringe: "long" has 8 side rows but only
                    // min(8, 3) = 3 rows at those corners.
                    final boolean frontCorner = face == Face.RIGHT ? x >= 6 : x <= 1;
                    final int hit = frontCorner ? Math.min(upperSides, coverFront + 1) : upperSides;
                    yield (hit > 0 && y < hit) ? hairHere : skin;
                }
                default -> skin;
            };
        }, bald ? skin : hair, skin, 0.035);

        // Runs after the head box so eyes, mouth and facial hair overwrite the skin already on the
        // front face.
        face(skin, hair);

        // Long and curly hair extend onto the hat layer; curly also covers the crown.
        if ("curly".equals(style) || "long".equals(style)) {
            // Hair here goes on the overlay box at (32, 0), which sits over the base head and
            // leaves the face uncovered.
            final boolean curly = "curly".equals(style);
            if (curly) {
                // Curly hair fills the whole overlay crown with the same tonal pattern as the base
                // hair.
                final int[] hatTop = rect(32, 0, 8, 8, 8, Face.TOP);
                for (int row = 0; row < hatTop[3]; row++) {
                    for (int col = 0; col < hatTop[2]; col++) {
                        set(hatTop[0] + col, hatTop[1] + row, hairTone(hair, col, row), 0.08);
                    }
                }
            }
            for (final Face face : new Face[]{Face.RIGHT, Face.LEFT, Face.BACK}) {
                final int[] r = rect(32, 0, 8, 8, 8, face);
                // Curly hangs 4 rows on the sides and 6 on the back, while long hangs the full 8
                // rows.
                final int drop = curly ? (face == Face.BACK ? 6 : 4) : 8;
                for (int row = 0; row < drop; row++) {
                    for (int col = 0; col < r[2]; col++) {
                        // Side columns next to the face stop after a few rows.
                        final boolean behindEar = (face == Face.RIGHT && col >= 6)
                            || (face == Face.LEFT && col <= 1);
                        // Columns bordering the face keep only rows 0-3 for curly and rows 0-1 for
                        // long, so the hair frames the face.
                        if (behindEar && row > (curly ? 3 : 1)) continue;
                        set(r[0] + col, r[1] + row, hairTone(hair, col, row), 0.06);
                    }
                }
            }
        }
        // Runs last in head() so headwear overwrites any hair already painted on the same overlay
        // pixels.
        headwear();
    }

    /** Hair with a little tonal roughness, lighter toward the crown. */
    private Color hairTone(final Color hair, final int x, final int y) {
        // Offset (x*7 + y*3) mod 5 minus 2 ranges -2..2, giving up to plus or minus 7%, and each
        // row down darkens by 1.2%. At x=1, y=2: 13 mod 5 = 3, giving 1 + 0.035 - 0.024 = 1.011.
        return shade(hair, 1.0 + ((x * 7 + y * 3) % 5 - 2) * 0.035 - y * 0.012);
    }

    private void face(final Color skin, final Color hair) {
        final int[] f = rect(0, 0, 8, 8, 8, Face.FRONT);

        // A valid custom grid replaces every generated feature below, including facial hair and
        // glasses.
        if (paintFaceGrid(f, skin, hair)) return;

        // Generated features use face-local rows: brows on row 3 at columns 1-2 and 5-6, eyes on
        // row 4 with whites on the outer columns, nose shadow on row 5, and mouth on row 6 at
        // columns 3-4.
        final Color eyeColor = colour("eye_color", new Color(0x3A5F8F));
        final Color white = new Color(0xF2F2F2);
        final Color brow = shade(hair, 0.8);
        final Color mouth = mix(skin, new Color(0x9C4A3E), 0.45);
        final Color shadow = shade(skin, 0.9);

        // Eyebrows on row 3, eyes on row 4.
        set(f[0] + 1, f[1] + 3, brow, 0.02);
        set(f[0] + 2, f[1] + 3, brow, 0.02);
        set(f[0] + 5, f[1] + 3, brow, 0.02);
        set(f[0] + 6, f[1] + 3, brow, 0.02);
        set(f[0] + 1, f[1] + 4, white, 0);
        set(f[0] + 2, f[1] + 4, eyeColor, 0);
        set(f[0] + 5, f[1] + 4, eyeColor, 0);
        set(f[0] + 6, f[1] + 4, white, 0);
        // Nose as a two-pixel shadow, mouth centered below it.
        set(f[0] + 3, f[1] + 5, shadow, 0);
        set(f[0] + 4, f[1] + 5, shadow, 0);
        set(f[0] + 3, f[1] + 6, mouth, 0);
        set(f[0] + 4, f[1] + 6, mouth, 0);

        // Facial hair defaults to the hair colour and is painted after the mouth and nose, so it
        // can cover them.
        final String facialHair = choice("facial_hair", "none");
        final Color facialColor = colour("facial_hair_color", hair);
        switch (facialHair) {
            case "beard" -> {
                for (int col = 0; col < 8; col++) {
                    set(f[0] + col, f[1] + 7, facialColor, 0.06);
                    // The beard fills row 7 and columns 0-2 and 5-7 of row 6, leaving the mouth at
                    // columns 3-4, plus the outer columns of row 5.
                    if (col <= 1 || col >= 6) set(f[0] + col, f[1] + 6, facialColor, 0.06);
                    if (col == 0 || col == 7) set(f[0] + col, f[1] + 5, facialColor, 0.06);
                }
                set(f[0] + 2, f[1] + 6, facialColor, 0.06);
                set(f[0] + 5, f[1] + 6, facialColor, 0.06);
            }
            // The mustache covers row 5 columns 2-5, replacing the nose shadow at columns 3-4 with
            // a darker shade.
            case "mustache" -> {
                for (int col = 2; col <= 5; col++) {
                    set(f[0] + col, f[1] + 5,
                        (col == 3 || col == 4) ? shade(facialColor, 0.9) : facialColor, 0.04);
                }
            }
            case "stubble" -> {
                final Color stubble = mix(skin, facialColor, 0.35);
                for (int row = 5; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        // Stubble skips the mouth on row 6 and the middle of row 5, so it rings
                        // the mouth and nose.
                        if (row == 6 && (col == 3 || col == 4)) continue;
                        if (row == 5 && col > 1 && col < 6) continue;
                        set(f[0] + col, f[1] + row, stubble, 0.05);
                    }
                }
            }
            default -> { }
        }

        // Glasses are drawn after facial hair, so the frames sit on top.
        switch (choice("glasses", "none")) {
            // Frame pixels bracket each eye on row 4: columns 0 and 7 outside and 3-4 as the
            // bridge.
            case "regular" -> {
                final Color frame = new Color(0x2B2B30);
                set(f[0], f[1] + 4, frame, 0);
                set(f[0] + 3, f[1] + 4, frame, 0);
                set(f[0] + 4, f[1] + 4, frame, 0);
                set(f[0] + 7, f[1] + 4, frame, 0);
            }
            // The lens covers all of row 4, with a lighter bridge at columns 3-4, and also
            // overwrites the inner brow pixels at row 3 columns 1 and 6.
            case "sunglasses" -> {
                final Color dark = new Color(0x1A1A1E);
                for (int col = 0; col < 8; col++) {
                    set(f[0] + col, f[1] + 4, (col == 3 || col == 4) ? shade(dark, 1.4) : dark, 0);
                }
                set(f[0] + 1, f[1] + 3, dark, 0);
                set(f[0] + 6, f[1] + 3, dark, 0);
            }
            default -> { }
        }
    }

    /**
     * Paints the 8x8 front-face {@code face} grid when one is supplied, one
     * character per pixel:
     * <pre>
     *   S skin          s skin shade        R blush
     *   E eye colour    W eye white         P pupil
     *   M mouth         T tooth             B brow
     *   H hair          h hair shade        F facial-hair colour
     *   G glasses frame L sunglasses lens
     * </pre>
     * Any other character makes the grid invalid.
     *
     * @return whether a complete grid was painted (and nothing else is needed)
     */
    private boolean paintFaceGrid(final int[] f, final Color skin, final Color hair) {
        // The row count and every row length are checked before anything is painted, so a short or
        // ragged grid paints nothing and returns false.
        final List<String> grid = look.get("face").strings();
        if (grid.size() != 8) return false;
        for (final String row : grid) {
            if (row == null || row.length() != 8) return false;
        }
        final Color eye = colour("eye_color", new Color(0x3A5F8F));
        final Color facial = colour("facial_hair_color", hair);
        for (int y = 0; y < 8; y++) {
            final String line = grid.get(y);
            for (int x = 0; x < 8; x++) {
                final Color c = switch (line.charAt(x)) {
                    case 'S' -> skin;
                    case 'R' -> mix(skin, new Color(0xE07070), 0.3);
                    case 'E' -> eye;
                    case 'W' -> new Color(0xF2F2F2);
                    case 'M' -> mix(skin, new Color(0x9C4A3E), 0.45);
                    case 'B' -> shade(hair, 0.8);
                    case 'H' -> hairTone(hair, x, y);
                    case 'h' -> shade(hair, 0.78);
                    case 'F' -> facial;
                    case 's' -> shade(skin, 0.88);
                    case 'L' -> new Color(0x1A1A1E);
                    case 'T' -> new Color(0xE8E8E0); // tooth
                    case 'G' -> new Color(0x2B2B30); // eyeglass frame
                    case 'P' -> new Color(0x101014); // pupil
                    default -> null;
                };
                // An unknown character returns false at once, and face() then continues with the
                // generated features.
                if (c == null) return false;
                set(f[0] + x, f[1] + y, c, c.equals(skin) ? 0.03 : 0.02);
            }
        }
        return true;
    }

    /** Paints the chosen headwear on the head overlay layer. */
    private void headwear() {
        final String style = choice("headwear", "none");
        // No headwear leaves the overlay as hair and clearing made it.
        if ("none".equals(style)) return;
        final Color base = colour("headwear_color", new Color(0x2E3A59));
        // One shared darker tone is used for the brim shadow, the beanie's last row and the hood's
        // cheeks.
        final Color dark = shade(base, 0.75);
        final int u = 32;
        final int v = 0;

        switch (style) {
            // The cap covers the crown, rows 0-1 on the right, left and back faces, and rows 0-1
            // of the front. A darker row 2 on the front reads as the brim's shadow.
            case "cap" -> {
                // Crown, the two top rows around sides and back, and a brim out front.
                fill(rect(u, v, 8, 8, 8, Face.TOP), base, 0.04);
                for (final Face side : new Face[]{Face.RIGHT, Face.LEFT, Face.BACK}) {
                    final int[] r = rect(u, v, 8, 8, 8, side);
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < r[2]; col++) set(r[0] + col, r[1] + row, base, 0.04);
                    }
                }
                final int[] front = rect(u, v, 8, 8, 8, Face.FRONT);
                for (int col = 0; col < 8; col++) {
                    set(front[0] + col, front[1], base, 0.04);
                    set(front[0] + col, front[1] + 1, base, 0.04);
                    set(front[0] + col, front[1] + 2, dark, 0.03); // brim shadow
                }
            }
            // The beanie covers the crown and rows 0-2 of all four sides, with row 2 in the darker
            // tone.
            case "beanie" -> {
                // Crown plus three rows all around, the last one darker.
                fill(rect(u, v, 8, 8, 8, Face.TOP), base, 0.06);
                for (final Face side : new Face[]{Face.RIGHT, Face.FRONT, Face.LEFT, Face.BACK}) {
                    final int[] r = rect(u, v, 8, 8, 8, side);
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < r[2]; col++) {
                            set(r[0] + col, r[1] + row, row == 2 ? dark : base, 0.06);
                        }
                    }
                }
            }
            // The hood fully covers the crown, back and both sides; on the front only row 0 and
            // the outer columns 0 and 7 are painted, leaving the face open.
            case "hood" -> {
                // Up, over and down both sides; open at the face.
                fill(rect(u, v, 8, 8, 8, Face.TOP), base, 0.05);
                fill(rect(u, v, 8, 8, 8, Face.BACK), base, 0.05);
                for (final Face side : new Face[]{Face.RIGHT, Face.LEFT}) {
                    fill(rect(u, v, 8, 8, 8, side), base, 0.05);
                }
                final int[] front = rect(u, v, 8, 8, 8, Face.FRONT);
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        // Top row and the outer columns frame the face.
                        final boolean brim = row == 0;
                        final boolean cheek = col == 0 || col == 7;
                        if (!brim && !cheek) continue;
                        set(front[0] + col, front[1] + row, brim ? base : dark, 0.04);
                    }
                }
            }
            // The headband paints only row 1 of the four sides and leaves the crown alone.
            case "headband" -> {
                // A single row around the head.
                for (final Face side : new Face[]{Face.RIGHT, Face.FRONT, Face.LEFT, Face.BACK}) {
                    final int[] r = rect(u, v, 8, 8, 8, side);
                    for (int col = 0; col < r[2]; col++) set(r[0] + col, r[1] + 1, base, 0.03);
                }
            }
            default -> { }
        }
    }

    // ----- torso ----------------------------------------------------------

    private void body() {
        // Re-reads skin and hair with the same keys and defaults as head(), so the torso matches
        // the head.
        final Color skin = colour("skin_tone", new Color(0xC89F7C));
        final Color top = colour("top_color", new Color(0x3C6E9F));
        final Color topSecondary = colour("top_secondary_color", shade(top, 0.7));
        final Color bottom = colour("bottom_color", new Color(0x2F3B52));
        final Color belt = colour("belt_color", new Color(0x3A2A1C));
        final String topType = choice("top_type", "tshirt");
        final String pattern = choice("top_pattern", "plain");
        final boolean beltShown = look.get("belt").asBool(false);
        final Color hair = colour("hair_color", new Color(0x3B2A1E));
        final String hairStyle = choice("hair_style", "short");

        // Torso box at (16, 16), 8 wide, 12 high, 4 deep: FRONT at (20,20) 8x12, sides 4x12 at
        // (16,20) and (28,20), BACK at (32,20). Both caps use the top colour.
        box(16, 16, 8, 12, 4, (face, x, y, w) -> {
            // Rows 10-11 of the torso are the waistline: belt shows here.
            if (y >= 10 && !"dress".equals(topType)) {
                // The waistline check comes first, so no neckline or pattern rule reaches rows
                // 10-11. A dress skips it and keeps the top colour to the bottom.
                return (y == 10 && beltShown) ? belt : bottom;
            }
            Color c = top;

            // Necklines and collars.
            if ("tank".equals(topType) && (face == Face.RIGHT || face == Face.LEFT) && y < 2) {
                return skin;
            }
            // Tank tops show skin at the first two rows of both sides and the middle four front
            // pixels of row 0.
            if ("tank".equals(topType) && face == Face.FRONT && y == 0 && x > 1 && x < 6) {
                return skin;
            }
            if ("tshirt".equals(topType) && face == Face.FRONT && y == 0 && (x == 3 || x == 4)) {
                return skin;
            }
            // Shirt collar points at columns 2 and 5 of row 0 and skin at 3-4. Buttons are on
            // column 4 where y mod 3 is 1, that is rows 1, 4 and 7.
            if ("shirt".equals(topType) && face == Face.FRONT) {
                if (y == 0 && (x == 2 || x == 5)) return topSecondary; // collar points
                if ((x == 3 || x == 4) && y == 0) return skin;
                if (x == 4 && y % 3 == 1) return topSecondary; // placket buttons
            }
            if ("jacket".equals(topType) && face == Face.FRONT && (x == 3 || x == 4)) {
                return topSecondary; // open front, inner layer at the zip line
            }
            // The pocket only changes c, so the pattern still applies to it. Returning drawstrings
            // at columns 3 and 5, rows 1-4, skip the pattern.
            if ("hoodie".equals(topType) && face == Face.FRONT) {
                if (y >= 7 && y <= 9 && x >= 1 && x <= 6) c = shade(top, 0.85); // pocket
                if ((x == 3 || x == 5) && y >= 1 && y <= 4) return topSecondary; // strings
            }
            // For hoodies this runs after the pocket rule, so row 9 gets the hem shade instead of
            // the pocket shade.
            if (("sweater".equals(topType) || "hoodie".equals(topType)) && y == 9) {
                c = shade(top, 0.82); // ribbed hem
            }

            // Early returns above bypass the pattern, so necklines, collars, buttons and the
            // jacket zip line are never striped or checkered.
            return patterned(c, topSecondary, pattern, face, x, y);
        }, top, top, 0.05);

        // These extras go on the torso overlay at (16, 32), whose back face is at (32, 36). They
        // are painted in order hood, hair, jacket, and each overwrites the last.
        if ("hoodie".equals(topType)) {
            // Hood folded down over the top rows of the torso overlay's back.
            final int[] back = rect(16, 32, 8, 12, 4, Face.BACK);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 8; col++) {
                    set(back[0] + col, back[1] + row, shade(top, row == 2 ? 0.78 : 0.9), 0.05);
                }
            }
        }
        if ("long".equals(hairStyle) || "ponytail".equals(hairStyle)) {
            // Hair spilling down the back; ponytail gathers into one column.
            final int[] back = rect(16, 32, 8, 12, 4, Face.BACK);
            // Long hair covers rows 0-3 fully and row 4 without its outer columns. A ponytail is
            // columns 3-4 for 6 rows.
            final int drop = "long".equals(hairStyle) ? 5 : 6;
            for (int row = 0; row < drop; row++) {
                for (int col = 0; col < 8; col++) {
                    final boolean fill = "long".equals(hairStyle)
                        ? (row < 4 || (col > 0 && col < 7)) : (col == 3 || col == 4);
                    if (fill) set(back[0] + col, back[1] + row, hairTone(hair, col, row), 0.06);
                }
            }
        }

        // The jacket overlay covers rows 0-9 of all four faces, so on the back it replaces hood
        // and hair pixels painted just before.
        if ("jacket".equals(topType)) {
            // Jacket on the torso overlay, top row slightly brighter.
            for (final Face face : new Face[]{Face.RIGHT, Face.FRONT, Face.LEFT, Face.BACK}) {
                final int[] r = rect(16, 32, 8, 12, 4, face);
                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < r[2]; col++) {
                        // Leaves the front zip columns empty so the base torso's inner-layer
                        // colour shows through.
                        if (face == Face.FRONT && (col == 3 || col == 4)) continue; // open front
                        set(r[0] + col, r[1] + row, shade(top, row == 0 ? 1.08 : 1.0), 0.05);
                    }
                }
            }
        }
    }

    private Color patterned(final Color base, final Color secondary, final String pattern,
                            final Face face, final int x, final int y) {
        return switch (pattern) {
            // Stripes are two rows tall: rows 2-3, 6-7 and 10-11 take the secondary colour.
            case "stripes" -> (y / 2) % 2 == 1 ? secondary : base;
            // Checks are 2x2 blocks; odd blocks get a 60% blend toward the secondary colour
            // instead of the secondary colour itself.
            case "checkered" -> ((x / 2 + y / 2) % 2 == 1) ? mix(base, secondary, 0.6) : base;
            // The emblem is a 4x3 block at columns 2-5, rows 3-5, with its four corners cut off.
            case "logo" -> {
                // A small emblem on the front face.
                yield (face == Face.FRONT && y >= 3 && y <= 5 && x >= 2 && x <= 5
                    && (y != 3 && y != 5 || (x != 2 && x != 5))) ? secondary : base;
            }
            default -> base;
        };
    }

    // ----- arms -----------------------------------------------------------

    private void arms() {
        final Color skin = colour("skin_tone", new Color(0xC89F7C));
        final Color top = colour("top_color", new Color(0x3C6E9F));
        final Color topSecondary = colour("top_secondary_color", shade(top, 0.7));
        final String topType = choice("top_type", "tshirt");
        final String pattern = choice("top_pattern", "plain");
        // Gloves have no default: colourOf gives null for an absent or invalid value, and null
        // means bare hands.
        final Color gloves = colourOf(look.get("gloves_color").string(""));

        // Rows counted down the arm: where the sleeve ends and skin begins.
        final int sleeve = switch (topType) {
            // Rows of sleeve from the shoulder: 4 for t-shirts and dresses, none for tanks, and 11
            // for all others, which leaves only the hand row bare.
            case "tshirt", "dress" -> 4;
            case "tank" -> 0;
            default -> 11;
        };
        // Slim arms are 3 wide, which shifts rect() positions: the right arm at (40,16) has FRONT
        // at (44,20) and BACK at (51,20), each 3 wide.
        final int width = slim ? 3 : 4;

        final Band arm = (face, x, y, w) -> {
            // Row 11 is always the hand and is checked before the sleeve, so even a full sleeve
            // never covers it.
            if (y == 11) return gloves != null ? gloves : shade(skin, 0.96); // hands
            // The cuff or hem is the sleeve's last row: row 10 for long sleeves and row 3 for
            // t-shirts. Stripes are the only pattern carried onto sleeves.
            if (y < sleeve) {
                Color c = top;
                if (("sweater".equals(topType) || "hoodie".equals(topType) || "jacket".equals(topType))
                    && y == sleeve - 1) {
                    c = shade(top, 0.8); // ribbed cuff
                }
                if ("tshirt".equals(topType) && y == sleeve - 1) {
                    c = shade(top, 0.9); // sleeve hem
                }
                // Only stripes continue onto the sleeves.
                if ("stripes".equals(pattern)) c = patterned(c, topSecondary, pattern, face, x, y);
                return c;
            }
            // Gloves cover rows 10-11, so the glove reaches one row above the hand.
            return (gloves != null && y >= 10) ? gloves : skin;
        };

        // The shoulder cap shows the top colour unless the sleeve is empty; the hand-end cap is
        // the glove or bare skin.
        final Color armTop = sleeve > 0 ? top : skin;
        final Color armBottom = gloves != null ? gloves : skin;

        // Right and left arm share the same band.
        box(40, 16, width, 12, 4, arm, armTop, armBottom, 0.045);
        // Both arms use the same band, so they match except for grain. The left arm base sits at
        // (32, 48).
        box(32, 48, width, 12, 4, arm, armTop, armBottom, 0.045);

        if ("jacket".equals(topType)) {
            // Jacket sleeves go on the arm overlays at (40, 32) and (48, 48), covering rows 0-9 in
            // the plain top colour without cuff shading or pattern.
            for (final int[] base : new int[][]{{40, 32}, {48, 48}}) {
                for (final Face face : new Face[]{Face.RIGHT, Face.FRONT, Face.LEFT, Face.BACK}) {
                    final int[] r = rect(base[0], base[1], width, 12, 4, face);
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < r[2]; col++) {
                            set(r[0] + col, r[1] + row, top, 0.05);
                        }
                    }
                }
            }
        }
    }

    // ----- legs -----------------------------------------------------------

    private void legs() {
        // Top colour is read here because a dress colours the legs with it.
        final Color skin = colour("skin_tone", new Color(0xC89F7C));
        final Color bottom = colour("bottom_color", new Color(0x2F3B52));
        final Color top = colour("top_color", new Color(0x3C6E9F));
        final Color shoes = colour("shoes_color", new Color(0x262626));
        final String bottomType = choice("bottom_type", "jeans");
        // An empty default means an absent top_type never counts as a dress.
        final boolean dress = "dress".equals(choice("top_type", ""));

        // How many rows down the leg are covered; below that skin shows.
        final int clothed = switch (bottomType) {
            // Shorts and skirts cover 5 rows; every other bottom type covers 10, down to the
            // shoes.
            case "shorts" -> 5;
            case "skirt" -> 5;
            default -> 10;
        };
        // A dress overrides bottom_type: 6 rows in the top colour, even over a skirt setting.
        final int legHeight = dress ? 6 : clothed;

        final Color leg = dress ? top : bottom;
        final boolean jeans = "jeans".equals(bottomType);

        final Band band = (face, x, y, w) -> {
            // Shoes take rows 10-11, with row 11 darker as the sole; they are checked first, so
            // clothing and skin never reach them.
            if (y >= 10) return y == 11 ? shade(shoes, 0.8) : shoes; // shoes + sole
            if (y >= legHeight) return skin;
            Color c = leg;
            // Side seams on jeans.
            if (jeans && face == Face.RIGHT && x == 1) c = shade(c, 0.85);
            // Jeans seams sit on one column of each side face: column 1 on RIGHT and column 2 on
            // LEFT.
            if (jeans && face == Face.LEFT && x == 2) c = shade(c, 0.85);
            // Only short legs get a hem, on their last covered row, so shorts darken row 4;
            // full-length legs keep row 9 plain.
            if (y == legHeight - 1 && legHeight < 10) c = shade(c, 0.85); // hem
            return c;
        };

        // Right leg at (0, 16) and left leg at (16, 48). The bottom cap is the darkened shoe, and
        // jeans get stronger grain (0.07 against 0.045).
        box(0, 16, 4, 12, 4, band, leg, shade(shoes, 0.7), jeans ? 0.07 : 0.045);
        box(16, 48, 4, 12, 4, band, leg, shade(shoes, 0.7), jeans ? 0.07 : 0.045);

        // Skirt / dress on the leg overlays, down to the hem row.
        if ("skirt".equals(bottomType) || dress) {
            // Skirts and dresses repeat the leg colour on the overlays at (0, 32) and (0, 48) for
            // the same covered rows, giving the garment a second layer over the base leg.
            for (final int[] base : new int[][]{{0, 32}, {0, 48}}) {
                for (final Face face : new Face[]{Face.RIGHT, Face.FRONT, Face.LEFT, Face.BACK}) {
                    final int[] r = rect(base[0], base[1], 4, 12, 4, face);
                    for (int row = 0; row < legHeight; row++) {
                        for (int col = 0; col < r[2]; col++) {
                            set(r[0] + col, r[1] + row, leg, 0.05);
                        }
                    }
                }
            }
        }
    }
}
