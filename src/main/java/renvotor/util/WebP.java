/*
 * Decodes lossless (VP8L) WebP images into ARGB BufferedImages. read finds the VP8L chunk inside
 * the RIFF container, then one decoder instance owns a bit reader (data, pos, window) that every
 * later step pulls from in bitstream order. decode reads the header; stream reads the transform
 * list and cache setting; pixels builds the Huffman codes and expands literals, back references
 * and cache hits; the transforms are then undone in reverse. Sub-images for transform data, the
 * meta-group map and the palette are decoded recursively through stream with the same reader, so
 * the order of the calls is fixed by the stream layout.
 */
package renvotor.util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Декодер WebP у режимі VP8L (lossless). */
public final class WebP {

    /**
     * Longest allowed code length; longer lengths are rejected when a code is built, and read()
     * gives up after this many bits.
     */
    private static final int MAX_CODE_LENGTH = 15;

    // Розмір алфавіту: літерал/довжина, червоний, синій, прозорість, відстань.
    private static final int[] ALPHABET = {280, 256, 256, 256, 40};

    /**
     * Order in which the 3-bit code-length-code lengths arrive; entries not read stay 0.
     */
    private static final int[] LENGTH_ORDER =
            {17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Indexed by token minus 16: token 16 repeats the last nonzero length 3..6 times, 17 writes
     * 3..10 zeros, 18 writes 11..138 zeros.
     */
    private static final int[] REPEAT_BITS = {2, 3, 7};
    private static final int[] REPEAT_OFFSET = {3, 3, 11};

    /**
     * 120 (dx, dy) offsets that small distance codes map to; built once at class load.
     */
    private static final int[][] NEIGHBOURS = neighbours();

    /**
     * Type numbers as read in 2 bits; each also picks one bit of the seen mask in stream().
     */
    private static final int PREDICTOR = 0;
    private static final int CROSS_COLOR = 1;
    private static final int SUBTRACT_GREEN = 2;
    private static final int COLOR_INDEXING = 3;

    /**
     * The top cacheBits bits of argb times this value give a pixel's cache slot.
     */
    private static final int CACHE_HASH = 0x1E35A7BD;

    /**
     * Reading stops at end, the exclusive end of the VP8L payload, even if more bytes follow.
     */
    private final byte[] data;
    private final int end;
    private int pos;
    /**
     * Buffered bits, oldest in the lowest bit; windowBits of them are valid.
     */
    private long window;
    private int windowBits;

    private WebP(byte[] data, int pos, int end) {
        this.data = data;
        this.pos = pos;
        this.end = end;
    }

    /**
     * Returns null for null input, a file without a VP8L chunk, or any RuntimeException while
     * decoding, such as an IllegalStateException from the checks below or an out-of-range array
     * index.
     */
    public static BufferedImage read(byte[] bytes) {
        if (bytes == null) return null;
        int[] chunk = findLossless(bytes);
        if (chunk == null) return null;
        try {
            return new WebP(bytes, chunk[0], chunk[1]).decode();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Checks only "RIFF" at 0 and "WEBP" at 8; the size field at 4..7 is not read.
     */
    public static boolean looksLikeWebP(byte[] bytes) {
        return bytes != null && bytes.length >= 12
                && tag(bytes, 0, "RIFF") && tag(bytes, 8, "WEBP");
    }

    /** Шукає блок VP8L і повертає межі його корисних даних. */
    private static int[] findLossless(byte[] bytes) {
        if (!looksLikeWebP(bytes)) return null;
        // Chunks start after the 12-byte header; each has a 4-byte tag and a 4-byte little-endian
        // size before its body.
        int offset = 12;
        while (offset + 8 <= bytes.length) {
            int size = le32(bytes, offset + 4);
            int body = offset + 8;
            // A size of 2^31 or more comes back negative from le32, so both checks together reject
            // any body running past the buffer.
            if (size < 0 || size > bytes.length - body) return null;
            if (tag(bytes, offset, "VP8L")) return new int[]{body, body + size};
            // An odd-sized body is followed by one padding byte: a 5-byte chunk at 12 moves offset
            // to 12 + 8 + 5 + 1 = 26.
            offset = body + size + (size & 1);
        }
        return null;
    }

    /**
     * Caller must ensure at + 4 does not exceed the array length.
     */
    private static boolean tag(byte[] bytes, int at, String tag) {
        for (int i = 0; i < 4; i++) {
            if (bytes[at + i] != (byte) tag.charAt(i)) return false;
        }
        return true;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    /**
     * Header: signature byte 0x2F, 14-bit width-1 and height-1 (so 1..16384 each), an ignored
     * alpha bit, and a 3-bit version that must be 0.
     */
    private BufferedImage decode() {
        if (readBits(8) != 0x2F) throw new IllegalStateException("не VP8L");
        int width = readBits(14) + 1;
        int height = readBits(14) + 1;
        readBits(1); // прапорець наявності альфа-каналу
        if (readBits(3) != 0) throw new IllegalStateException("незнайома версія VP8L");

        int[] argb = stream(width, height, true);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    /**
     * Only the main image (main true) may carry transforms and meta codes; sub-images are plain
     * entropy-coded pixel arrays.
     */
    private int[] stream(int width, int height, boolean main) {
        List<Transform> transforms = new ArrayList<>();

        int seen = 0;
        if (main) {
            while (readBits(1) == 1) {
                Transform transform = readTransform(width, height);
                // Each of the four types may appear at most once.
                if ((seen & (1 << transform.type)) != 0) {
                    throw new IllegalStateException("перетворення повторюється");
                }
                seen |= 1 << transform.type;
                transforms.add(transform);
                // Color indexing packs several indices per stored pixel, so the coded image and
                // any later transform use the narrower width: 3 colors give bits 2, and width 10
                // becomes subSample(10, 2) = 3.
                if (transform.type == COLOR_INDEXING) width = subSample(width, transform.bits);
            }
        }

        int cacheBits = 0;
        if (readBits(1) == 1) {
            // A cache of 2^cacheBits entries, 2..2048.
            cacheBits = readBits(4);
            if (cacheBits < 1 || cacheBits > 11) {
                throw new IllegalStateException("хибний кеш кольорів");
            }
        }

        int[] pixels = pixels(width, height, cacheBits, main);
        // Undone last-read first; each inverse gets the current, possibly packed, width as stride,
        // then width returns to the value recorded when that transform was read.
        for (int i = transforms.size() - 1; i >= 0; i--) {
            Transform transform = transforms.get(i);
            pixels = transform.inverse(pixels, width);
            width = transform.width;
        }
        return pixels;
    }

    private int[] pixels(int width, int height, int cacheBits, boolean allowMeta) {
        int metaBits = 0;
        int metaWidth = 0;
        int[] groupOf = null;
        int groups = 1;

        // Each 2^metaBits square block (metaBits 2..9) uses the Huffman group numbered by the red
        // and green bytes of its meta pixel.
        if (allowMeta && readBits(1) == 1) {
            metaBits = readBits(3) + 2;
            metaWidth = subSample(width, metaBits);
            int[] meta = stream(metaWidth, subSample(height, metaBits), false);
            groupOf = new int[meta.length];
            int top = 0;
            for (int i = 0; i < meta.length; i++) {
                groupOf[i] = (meta[i] >> 8) & 0xFFFF;
                top = Math.max(top, groupOf[i]);
            }
            // Codes are read for every group number up to the largest seen, even unused ones.
            groups = top + 1;
        }

        int cacheSize = cacheBits > 0 ? 1 << cacheBits : 0;
        Huffman[][] set = new Huffman[groups][ALPHABET.length];
        for (int g = 0; g < groups; g++) {
            for (int code = 0; code < ALPHABET.length; code++) {
                // With cacheBits 3, code 0 has 280 + 8 = 288 symbols.
                int size = ALPHABET[code] + (code == 0 ? cacheSize : 0);
                set[g][code] = readHuffman(size);
            }
        }

        int[] cache = cacheSize > 0 ? new int[cacheSize] : null;
        int cacheShift = 32 - cacheBits;
        int total = width * height;
        int[] out = new int[total];

        int p = 0;
        // Each pass writes one literal, a copied run or one cache entry; the checks keep p within
        // total.
        while (p < total) {
            Huffman[] codes = groupOf == null
                    ? set[0]
                    : set[groupOf[(p / width >> metaBits) * metaWidth + (p % width >> metaBits)]];
            int green = codes[0].read();

            if (green < 256) {
                int red = codes[1].read();
                int blue = codes[2].read();
                // Green is read first, then red, blue and alpha, each from its own code.
                out[p] = (codes[3].read() << 24) | (red << 16) | (green << 8) | blue;
                // Every produced pixel, whatever its source, is stored at its hash slot.
                if (cache != null) cache[(out[p] * CACHE_HASH) >>> cacheShift] = out[p];
                p++;
            } else if (green < 280) {
                int length = prefix(green - 256);
                // The distance symbol goes through the same prefix expansion, then distance()
                // turns it into a pixel offset.
                int distance = distance(prefix(codes[4].read()), width);
                if (distance > p || length > total - p) {
                    throw new IllegalStateException("посилання за межі");
                }
                // Copying one pixel at a time lets a run overlap its own output when distance is
                // less than length, repeating the pattern.
                for (int i = 0; i < length; i++) {
                    out[p] = out[p - distance];
                    if (cache != null) cache[(out[p] * CACHE_HASH) >>> cacheShift] = out[p];
                    p++;
                }
            } else {
                // Symbols from 280 upward are cache keys.
                int key = green - 256 - 24;
                if (cache == null || key >= cacheSize) {
                    throw new IllegalStateException("хибний ключ кеша");
                }
                out[p] = cache[key];
                cache[(out[p] * CACHE_HASH) >>> cacheShift] = out[p];
                p++;
            }
        }
        return out;
    }

    /** Розкодовує код префікса у значення (для довжини і номера відстані). */
    private int prefix(int code) {
        // Codes 0..3 map straight to 1..4.
        if (code < 4) return code + 1;
        int extra = (code - 2) >> 1;
        // Example: code 5 has extra 1 and base 3 << 1 = 6, giving 7 or 8.
        return ((2 + (code & 1)) << extra) + readBits(extra) + 1;
    }

    /**
     * Builds every (dx, dy) with dy 0..7 and dx -7..8, but dy 0 keeps only dx 1..8: 8 + 7 * 16 =
     * 120. Sorting by squared length, then larger dy, then larger dx, makes code 1 (0,1), the
     * pixel above, and code 2 (1,0), the pixel to the left.
     */
    private static int[][] neighbours() {
        List<int[]> list = new ArrayList<>();
        for (int dy = 0; dy <= 7; dy++) {
            for (int dx = dy == 0 ? 1 : -7; dx <= 8; dx++) {
                list.add(new int[]{dx, dy});
            }
        }
        list.sort(Comparator.comparingInt((int[] v) -> v[0] * v[0] + v[1] * v[1])
                .thenComparingInt(v -> -v[1])
                .thenComparingInt(v -> -v[0]));
        return list.toArray(new int[0][]);
    }

    private static int distance(int code, int width) {
        // Codes above 120 are plain distances less 120; codes 1..120 become dy * width + dx,
        // raised to at least 1, so width 1 with (-1,1) gives 1 instead of 0.
        if (code > NEIGHBOURS.length) return code - NEIGHBOURS.length;
        int[] v = NEIGHBOURS[code - 1];
        return Math.max(v[1] * width + v[0], 1);
    }

    /**
     * Subtract-green carries no data; predictor and cross-color read a block exponent (2..9) and
     * one sub-image pixel per block.
     */
    private Transform readTransform(int width, int height) {
        int type = readBits(2);
        int bits = 0;
        int[] payload = null;
        switch (type) {
            case PREDICTOR, CROSS_COLOR -> {
                bits = readBits(3) + 2;
                payload = stream(subSample(width, bits), subSample(height, bits), false);
            }
            case COLOR_INDEXING -> {
                int colors = readBits(8) + 1;
                // log2 of indices per stored pixel: over 16 colors 0, 5..16 give 1, 3..4 give 2,
                // 1..2 give 3.
                bits = colors > 16 ? 0 : colors > 4 ? 1 : colors > 2 ? 2 : 3;
                payload = palette(stream(colors, 1, false), bits);
            }
            default -> { }
        }
        return new Transform(type, bits, width, height, payload);
    }

    private static int[] palette(int[] raw, int bits) {
        // At least 2^(index bits) entries, zero past the raw ones, so any masked index (up to 255
        // when unpacked) lands inside.
        int[] result = new int[Math.max(1 << (8 >> bits), raw.length)];
        result[0] = raw[0];
        // Entries are delta-coded: each adds bytewise, mod 256, to the previous one.
        for (int i = 1; i < raw.length; i++) result[i] = addBytes(raw[i], result[i - 1]);
        return result;
    }

    /**
     * width and height are the size before the transform; payload is the block sub-image or the
     * expanded palette.
     */
    private record Transform(int type, int bits, int width, int height, int[] payload) {

        /**
         * stride is used only by color indexing, as the packed row width of its input.
         */
        int[] inverse(int[] pixels, int stride) {
            return switch (type) {
                case SUBTRACT_GREEN -> subtractGreen(pixels);
                case PREDICTOR -> predictor(pixels);
                case CROSS_COLOR -> crossColor(pixels);
                case COLOR_INDEXING -> colorIndexing(pixels, stride);
                default -> throw new IllegalStateException("невідоме перетворення " + type);
            };
        }

        private int[] subtractGreen(int[] pixels) {
            for (int i = 0; i < pixels.length; i++) {
                int green = (pixels[i] >> 8) & 0xFF;
                // Precedence gives (red + green) & 0xFF; alpha and green are kept.
                int red = ((pixels[i] >> 16) & 0xFF) + green & 0xFF;
                int blue = (pixels[i] & 0xFF) + green & 0xFF;
                pixels[i] = (pixels[i] & 0xFF00FF00) | (red << 16) | blue;
            }
            return pixels;
        }

        /**
         * Works in place in row order, so predictions read already restored neighbours. The first
         * pixel predicts opaque black, row 0 predicts left, column 0 predicts top, and other
         * pixels use the low 4 green bits of their block's payload pixel as mode.
         */
        private int[] predictor(int[] pixels) {
            int grid = subSample(width, bits);
            pixels[0] = addBytes(pixels[0], 0xFF000000);
            for (int x = 1; x < width; x++) pixels[x] = addBytes(pixels[x], pixels[x - 1]);
            for (int y = 1; y < height; y++) {
                int row = y * width;
                pixels[row] = addBytes(pixels[row], pixels[row - width]);
                int gridRow = (y >> bits) * grid;
                for (int x = 1; x < width; x++) {
                    int mode = (payload[gridRow + (x >> bits)] >> 8) & 0xF;
                    pixels[row + x] = addBytes(pixels[row + x], predict(mode, pixels, row + x, width));
                }
            }
            return pixels;
        }

        /**
         * Payload bytes are signed factors: the low byte scales green into red, the next green
         * into blue, the third the restored red into blue.
         */
        private int[] crossColor(int[] pixels) {
            int grid = subSample(width, bits);
            for (int y = 0; y < height; y++) {
                int gridRow = (y >> bits) * grid;
                for (int x = 0; x < width; x++) {
                    int multiplier = payload[gridRow + (x >> bits)];
                    int pixel = pixels[y * width + x];
                    byte green = (byte) (pixel >> 8);
                    // Red is restored first because blue's third term uses the new red.
                    int red = ((pixel >> 16) & 0xFF) + delta((byte) multiplier, green) & 0xFF;
                    int blue = (pixel & 0xFF) + delta((byte) (multiplier >> 8), green)
                            + delta((byte) (multiplier >> 16), (byte) red) & 0xFF;
                    pixels[y * width + x] = (pixel & 0xFF00FF00) | (red << 16) | blue;
                }
            }
            return pixels;
        }

        /**
         * Signed product scaled down by 32 with an arithmetic shift: -64 and 16 give -1024 >> 5 =
         * -32.
         */
        private static int delta(int a, int b) { return (a * b) >> 5; }

        /**
         * Each stored green byte holds step indices of perByte bits, lowest first; with 3 colors
         * (bits 2), green 0b11100100 yields indices 0, 1, 2, 3.
         */
        private int[] colorIndexing(int[] pixels, int stride) {
            int perByte = 8 >> bits;
            int step = 1 << bits;
            int mask = (1 << perByte) - 1;
            int[] out = new int[width * height];
            // read restarts each row at y * stride, skipping unused bits in a row's last packed
            // pixel.
            for (int y = 0, read = 0, write = 0; y < height; read = (y + 1) * stride, y++) {
                int index = 0;
                for (int x = 0; x < width; x++) {
                    if ((x & (step - 1)) == 0) index = (pixels[read++] >> 8) & 0xFF;
                    out[write++] = payload[index & mask];
                    index >>= perByte;
                }
            }
            return out;
        }
    }

    private static int predict(int mode, int[] p, int i, int width) {
        int left = p[i - 1];
        int top = p[i - width];
        int topLeft = p[i - width - 1];
        // At the last column this reads the first pixel of the current row.
        int topRight = p[i - width + 1];
        return switch (mode) {
            case 0 -> 0xFF000000;
            case 1 -> left;
            case 2 -> top;
            case 3 -> topRight;
            case 4 -> topLeft;
            case 5 -> average(average(left, topRight), top);
            case 6 -> average(left, topLeft);
            case 7 -> average(left, top);
            case 8 -> average(topLeft, top);
            case 9 -> average(top, topRight);
            case 10 -> average(average(left, topLeft), average(top, topRight));
            case 11 -> select(top, left, topLeft);
            case 12 -> clampedAddSubtract(left, top, topLeft, false);
            case 13 -> clampedAddSubtract(left, top, topLeft, true);
            // Modes 14 and 15 predict opaque black like mode 0.
            default -> 0xFF000000;
        };
    }

    /**
     * Per channel floor of the mean, no carry between bytes.
     */
    private static int average(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= ((((a >>> shift) & 0xFF) + ((b >>> shift) & 0xFF)) / 2) << shift;
        }
        return result;
    }

    private static int select(int top, int left, int topLeft) {
        int score = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (top >>> shift) & 0xFF;
            int b = (left >>> shift) & 0xFF;
            int c = (topLeft >>> shift) & 0xFF;
            // Returns top when the summed |left - topLeft| - |top - topLeft| is at most 0: if left
            // equals topLeft, the sum is never positive, so top wins.
            score += Math.abs(b - c) - Math.abs(a - c);
        }
        return score <= 0 ? top : left;
    }

    private static int clampedAddSubtract(int left, int top, int topLeft, boolean half) {
        int base = half ? average(left, top) : left;
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (base >>> shift) & 0xFF;
            int b = (top >>> shift) & 0xFF;
            int c = (topLeft >>> shift) & 0xFF;
            // Mode 12 clamps left + top - topLeft; mode 13 clamps a + (a - topLeft) / 2, a being
            // mean(left, top), with division truncating toward zero.
            int value = half ? a + (a - c) / 2 : a + b - c;
            result |= Math.min(Math.max(value, 0), 255) << shift;
        }
        return result;
    }

    private static int addBytes(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Each byte adds mod 256 without carrying into the next.
            result |= (((a >>> shift) & 0xFF) + ((b >>> shift) & 0xFF) & 0xFF) << shift;
        }
        return result;
    }

    private static int subSample(int size, int bits) {
        // Ceiling of size / 2^bits: 10 with bits 3 gives 17 >> 3 = 2.
        return (size + (1 << bits) - 1) >> bits;
    }

    private Huffman readHuffman(int alphabet) {
        int[] lengths = new int[alphabet];
        // Simple code: one or two symbols of length 1; the first takes 1 or 8 bits by a flag, the
        // second always 8.
        if (readBits(1) == 1) {
            int tokens = readBits(1) + 1;
            int first = readBits(readBits(1) == 1 ? 8 : 1);
            if (first >= alphabet) throw new IllegalStateException("символ поза алфавітом");
            lengths[first] = 1;
            if (tokens == 2) {
                int second = readBits(8);
                if (second >= alphabet) throw new IllegalStateException("символ поза алфавітом");
                lengths[second] = 1;
            }
            return new Huffman(lengths);
        }

        // Normal code: first a code over 19 tokens, 0..15 literal lengths and 16..18 repeats.
        int[] clear = new int[LENGTH_ORDER.length];
        int tallied = 4 + readBits(4);
        for (int i = 0; i < tallied; i++) clear[LENGTH_ORDER[i]] = readBits(3);
        Huffman splash = new Huffman(clear);

        int run = alphabet;
        // Optional cap on tokens read: 2 plus a value of 2 + 2n bits, n from 3 bits; lengths not
        // reached stay 0, and a repeat token counts once.
        if (readBits(1) == 1) run = 2 + readBits(2 + 2 * readBits(3));

        // Token 16 repeats the last nonzero length, or 8 if none has appeared.
        int last = 8;
        int symbol = 0;
        while (symbol < alphabet && run-- != 0) {
            int token = splash.read();
            if (token < 16) {
                lengths[symbol++] = token;
                if (token != 0) last = token;
                continue;
            }
            int bits = REPEAT_BITS[token - 16];
            int count = readBits(bits) + REPEAT_OFFSET[token - 16];
            int value = token == 16 ? last : 0;
            if (symbol + count > alphabet) throw new IllegalStateException("повтор довжин за межі");
            while (count-- > 0) lengths[symbol++] = value;
        }
        return new Huffman(lengths);
    }

    /** Канонічний код Хаффмана; код з одним символом не читає бітів. */
    private final class Huffman {

        /**
         * Number of symbols with each code length.
         */
        private final int[] counts = new int[MAX_CODE_LENGTH + 1];
        /**
         * Symbols ordered by code length, then symbol value.
         */
        private final int[] symbols;
        /**
         * Symbol returned without reading bits when exactly one is present, else -1.
         */
        private final int single;

        Huffman(int[] lengths) {
            int present = 0;
            int onlySymbol = -1;
            for (int i = 0; i < lengths.length; i++) {
                if (lengths[i] == 0) continue;
                if (lengths[i] > MAX_CODE_LENGTH) throw new IllegalStateException("задовгий код");
                counts[lengths[i]]++;
                present++;
                onlySymbol = i;
            }
            if (present == 0) throw new IllegalStateException("порожній код Хаффмана");
            single = present == 1 ? onlySymbol : -1;

            symbols = new int[present];
            int[] next = new int[MAX_CODE_LENGTH + 2];
            // next[len] becomes where length len starts in symbols: lengths {1, 2, 2} give next[1]
            // = 0 and next[2] = 1.
            for (int len = 1; len <= MAX_CODE_LENGTH; len++) next[len + 1] = next[len] + counts[len];
            for (int i = 0; i < lengths.length; i++) {
                if (lengths[i] != 0) symbols[next[lengths[i]]++] = i;
            }
        }

        /**
         * Reads code bits most significant first, tracking each length's first code and symbols
         * offset. For A=1, B=2, C=2: 0 gives A; 1 makes code 2 with first 2, then 0 gives B and 1
         * gives C.
         */
        int read() {
            if (single >= 0) return single;
            int code = 0;
            int first = 0;
            int index = 0;
            for (int len = 1; len <= MAX_CODE_LENGTH; len++) {
                code |= readBits(1);
                int inLevel = counts[len];
                if (code - first < inLevel) return symbols[index + code - first];
                index += inLevel;
                first += inLevel;
                first <<= 1;
                code <<= 1;
            }
            throw new IllegalStateException("код Хаффмана не збігся");
        }
    }

    /** Читає {@code count} бітів, починаючи з наймолодшого біта потоку. */
    private int readBits(int count) {
        // Calls here ask for at most 16 bits, so the window holds at most 23 bits.
        while (windowBits < count) {
            // Running past end throws, and read() turns that into null.
            if (pos >= end) throw new IllegalStateException("потік обірвався");
            window |= (long) (data[pos++] & 0xFF) << windowBits;
            windowBits += 8;
        }
        int value = (int) (window & ((1L << count) - 1));
        window >>>= count;
        windowBits -= count;
        return value;
    }
}
