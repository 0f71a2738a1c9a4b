/*
 * Turns one photo into a structured outfit description through a single vision chat request.
 * describe checks access, shrinks and re-encodes the image with jpeg, then builds a system message
 * from SYSTEM, the shared language rule and the text of schema(). It sends the request through
 * TclAi.send and parses the reply text as JSON. schema() is built from the enum arrays through the
 * str and en helpers, so editing an array changes what the model is told it may answer. Calls
 * share no mutable state.
 */
package renvotor.core.ai;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Asks the TCL AI to look at a full-body photo and describe what the person wears in a strict
 * JSON schema.
 *
 * <p>The image is downscaled and re-encoded as JPEG before upload, to at most 1280 px on the
 * long side.</p>
 */
public final class SkinFromPhoto {
    private SkinFromPhoto() {}

    /** Longest side after downscaling. */
    private static final int MAX_SIDE = 1280;

    /**
     * Sent as the start of the system message, before the language rule and the schema text. The
     * face palette letters and the 8x8 row layout are described only here, so code that reads the
     * "face" field depends on the model following this text.
     */
    private static final String SYSTEM = """
            You turn a full-body photo of a person into a description for a Minecraft Java skin (64x64, blocky, pixel art).
            Look at the person carefully and describe what they actually wear and look like, simplified to what reads well at Minecraft scale.

            Rules:
            - Colors are 6-digit hex strings like "#A0522D". Pick colors as they appear in normal light (compensate for strong color casts or shadows).
            - Choose the closest option from each enum; never invent options.
            - If something is not visible (e.g. shoes cut off), make a sensible guess that matches the outfit.
            - slim_arms: true for a slender build or when the person presents as female, otherwise false.
            - If several people are in the photo, describe the most prominent one.
            - If there is no person in the image, still return a valid object: describe a neutral default character and say so in "notes".
            - face: exactly 8 strings of exactly 8 characters each - the 8x8 front of the head, top row first. Palette letters:
              S skin, s skin shadow, H hair, h dark hair/shadow, W eye white, E iris (eye_color), P pupil/very dark, B eyebrow,
              M mouth/lips, T teeth, F facial hair, G glasses frame, L dark lens, R blush.
              Typical layout: rows 0-1 hair fringe, row 3 eyebrows, row 4 eyes (e.g. "SWESSEWS"), row 5 nose shading, row 6 mouth, row 7 chin.
            - name: a short friendly skin name (2-3 words) in the language requested below.
            - notes: one short sentence about what you based the skin on, in the language requested below.
            """;

    /**
     * Each array becomes an "enum" list through en(), in this order. Together with the prompt's
     * "never invent options" rule, these strings are the full set of values a reader of the answer
     * has to handle.
     */
    private static final String[] HAIR = {"bald", "buzz", "short", "medium", "long", "ponytail", "curly"};
    private static final String[] FACIAL = {"none", "stubble", "mustache", "beard"};
    private static final String[] GLASSES = {"none", "regular", "sunglasses"};
    private static final String[] HEADWEAR = {"none", "cap", "beanie", "hood", "headband"};
    private static final String[] TOPS = {"tshirt", "tank", "longsleeve", "sweater", "hoodie", "jacket", "shirt",
            "dress"};
    private static final String[] PATTERNS = {"plain", "stripes", "checkered", "logo"};
    private static final String[] BOTTOMS = {"jeans", "trousers", "shorts", "skirt", "leggings"};

    /** Runs one vision request and returns the parsed answer, or {@code null} if it was cancelled. */
    public static Json describe(BufferedImage photo, int attempt, BooleanSupplier cancelled) throws IOException {
        // Runs before any image encoding or network use, so whatever this check enforces happens
        // before anything is uploaded.
        AiAccess.check("skin");
        byte[] jpeg = jpeg(photo);

        // The schema goes into the system message as plain text, and response_format only asks for
        // some JSON object. When attempt is 0 nothing is added to the user text. When attempt is 1
        // the text reads "This is attempt 2: ..." and asks for a different reading, so repeated
        // calls with a rising attempt vary the result.
        Json body = Json.object()
                .put("model", "tclai-vision")
                .put("max_tokens", 4096)
                .put("response_format", Json.object().put("type", "json_object"))
                .put("messages", Json.array()
                        .add(Json.object().put("role", "system")
                                .put("content", SYSTEM + "\n" + TclAi.languageRule() + "\nAnswer with a single JSON object for this schema, nothing else:\n"
                                        + schema().toString()))
                        .add(TclAi.message("user",
                                TclAi.image("image/jpeg", jpeg),
                                TclAi.text("Describe this person for a Minecraft skin." + (attempt > 0
                                        ? " This is attempt " + (attempt + 1) + ": give a noticeably different but still faithful interpretation (other shades, details or hairstyle reading)."
                                        : "")))));

        // No onText listener is passed because the answer is only used once it is complete. send
        // can return a partial reply after cancellation, so the check below returns null instead
        // of parsing cut-off text.
        TclAi.Reply reply = TclAi.send(body, null, cancelled);
        if (cancelled != null && cancelled.getAsBoolean()) return null;

        // Trimming first lets a bare JSON answer with surrounding whitespace parse on the first
        // try.
        String text = reply.text().trim();
        try {
            return Json.parse(text);
        } catch (RuntimeException firstTry) {
            // Fall back to the outermost braces in case the answer has text around the JSON.
            int from = text.indexOf('{');
            // Example fallback: for the text 'Sure: {"name":"Red Knight"} enjoy', from and to
            // enclose {"name":"Red Knight"}, and only that part is parsed.
            int to = text.lastIndexOf('}');
            if (from >= 0 && to > from) {
                // If this substring is still not valid JSON, the RuntimeException from Json.parse
                // propagates instead of the AiError below.
                return Json.parse(text.substring(from, to + 1));
            }
            // This path is reached only when no '{' is followed by a later '}'.
            throw new TclAi.AiError(TclAi.AiError.Kind.OTHER,
                    Lang.t("Помічник відповів не за схемою — спробуйте ще раз."));
        }
    }

    /** The JSON schema that {@link #describe}'s answer must follow. */
    static Json schema() {
        // Property order here is the order in which keys are later copied into "required".
        Json props = Json.object();
        props.put("name", str("Short skin name"));
        props.put("notes", str("What the skin is based on"));
        props.put("skin_tone", str("Skin color hex"));
        props.put("hair_color", str("Hair color hex"));
        props.put("hair_style", en(HAIR));
        props.put("eye_color", str("Iris color hex"));
        props.put("facial_hair", en(FACIAL));
        props.put("facial_hair_color", str("Facial hair color hex"));
        props.put("glasses", en(GLASSES));
        props.put("headwear", en(HEADWEAR));
        props.put("headwear_color", str("Headwear color hex"));
        props.put("top_type", en(TOPS));
        props.put("top_color", str("Main color of the upper garment hex"));
        props.put("top_secondary_color", str("Accent color: trim, stripes, logo, inner shirt of an open jacket (hex)"));
        props.put("top_pattern", en(PATTERNS));
        props.put("bottom_type", en(BOTTOMS));
        props.put("bottom_color", str("Pants/skirt color hex"));
        // Boolean fields are built inline because str() always sets the type to string.
        props.put("belt", Json.object().put("type", "boolean"));
        props.put("belt_color", str("Belt color hex"));
        props.put("shoes_color", str("Shoes color hex"));
        props.put("gloves_color", str("Gloves color hex, or empty string if no gloves"));
        props.put("slim_arms", Json.object().put("type", "boolean"));
        // The schema types face only as an array of strings. The 8 rows of 8 letters are stated in
        // the description and in SYSTEM, not enforced by the schema.
        props.put("face", Json.object().put("type", "array").put("description", "8 rows of 8 palette letters")
                .put("items", Json.object().put("type", "string")));

        Json required = Json.array();
        // Every property is added to "required", so a new property is mandatory automatically.
        // With additionalProperties false, the schema also allows no keys beyond these.
        for (String key : props.keys()) required.add(key);

        return Json.object().put("type", "object").put("properties", props)
                .put("required", required).put("additionalProperties", false);
    }

    private static Json str(String description) {
        return Json.object().put("type", "string").put("description", description);
    }

    /**
     * Produces a string schema whose allowed values are exactly the given array.
     */
    private static Json en(String[] values) {
        Json arr = Json.array();
        for (String v : values) arr.add(v);
        return Json.object().put("type", "string").put("enum", arr);
    }

    /** Downscales a photo for upload and flattens transparency onto white (JPEG has none). */
    static byte[] jpeg(BufferedImage photo) throws IOException {
        int w = photo.getWidth(), h = photo.getHeight();
        // scale is capped at 1, so small photos are never enlarged. Example: 4000x3000 gives scale
        // 0.32 and a 1280x960 output, while 800x600 keeps scale 1.
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(w, h));
        // The floor of 1 keeps a valid size for extreme shapes. Example: 10000x2 scales the height
        // to 0.256, which rounds to 0 and is raised to 1.
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));

        // TYPE_INT_RGB has no alpha channel, and the JPEG writer gets exactly this buffer.
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(Color.WHITE);
        // The white fill comes before drawing, so transparent source pixels blend onto white
        // rather than onto the buffer's initial black.
        g.fillRect(0, 0, nw, nh);
        g.drawImage(photo, 0, 0, nw, nh, null);
        g.dispose();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format, and that is turned
        // into an IOException here.
        if (!ImageIO.write(out, "jpg", buf)) throw new IOException("JPEG writer missing");
        return buf.toByteArray();
    }
}
