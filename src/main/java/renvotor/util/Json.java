/*
 * Parses JSON text into a tree of mutable nodes, lets callers walk and edit that tree, and writes
 * it back out as compact or indented text. A lookup that finds nothing returns one shared MISSING
 * node, so chained lookups never meet null, and the typed readers turn absent, null or other-kind
 * values into the caller's default. The private Parser keeps one cursor over the text: parse skips
 * a leading byte-order mark and whitespace, reads exactly one value, and rejects anything left
 * after it. Nodes are shared, not copied, so editing a node reached through get changes the tree
 * that holds it.
 */
package renvotor.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Один вузол дерева JSON: обʼєкт (ключі в порядку додавання), масив, рядок, число, булеве значення
 * чи null. Пошук, що нічого не знайшов, повертає вузол «відсутнє» — ніколи не null, тож ланцюжки
 * на кшталт {@code j.get("a").get(0).get("b").string(null)} працюють без перевірок.
 * Читачі ({@code string}, {@code asInt}, ...) повертають типове значення на відсутньому вузлі,
 * JSON null чи значенні іншого виду. {@code get} повертає живий дочірній вузол, а {@code put} і
 * {@code add} зберігають переданий вузол, а не копію.
 */
public final class Json implements Iterable<Json> {

    /**
     * The kind decides which payload field is set; MISSING and NULL carry no payload, and every
     * method that reaches members or items checks the kind first.
     */
    private enum Kind { MISSING, NULL, OBJECT, ARRAY, STRING, NUMBER, BOOL }

    /** The shared "missing" sentinel returned by every lookup that finds nothing. */
    private static final Json MISSING = new Json(Kind.MISSING);

    private final Kind kind;
    /**
     * Only object() and array() allocate these collections, so for other kinds they stay null.
     */
    private LinkedHashMap<String, Json> members;   // OBJECT
    private ArrayList<Json> items;                  // ARRAY
    private String text;                            // STRING
    /**
     * Parsed integers become Long or BigInteger, parsed fractions or exponents become Double;
     * put(long) stores a Long and put(double) a Double, so 5 is written back as "5" or "5.0"
     * depending on which put was used.
     */
    private Number number;                          // NUMBER: Long, BigInteger or Double
    private boolean bool;                           // BOOL

    /**
     * Leaves every payload field unset; the factories fill in the one that matches the kind.
     */
    private Json(Kind kind) {
        this.kind = kind;
    }

    // ---------------------------------------------------------------- factories

    /** Новий порожній обʼєкт. */
    public static Json object() {
        Json j = new Json(Kind.OBJECT);
        j.members = new LinkedHashMap<>();
        return j;
    }

    /** Новий порожній масив. */
    public static Json array() {
        Json j = new Json(Kind.ARRAY);
        j.items = new ArrayList<>();
        return j;
    }

    /**
     * Unlike MISSING, each call makes a fresh NULL node, so exists() is false for both but only
     * NULL is a value the parser or put actually stored.
     */
    private static Json nul() {
        return new Json(Kind.NULL);
    }

    /**
     * A null string becomes a JSON null node, so put(key, (String) null) writes "key": null rather
     * than failing.
     */
    private static Json of(String s) {
        if (s == null) return nul();
        Json j = new Json(Kind.STRING);
        j.text = s;
        return j;
    }

    private static Json of(Number n) {
        Json j = new Json(Kind.NUMBER);
        j.number = n;
        return j;
    }

    private static Json of(boolean b) {
        Json j = new Json(Kind.BOOL);
        j.bool = b;
        return j;
    }

    /**
     * Розібрати текст JSON. Некоректний текст дає IllegalArgumentException з позицією помилки.
     */
    public static Json parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON: no text");
        Parser p = new Parser(text);
        // A leading byte-order mark (files saved by some Windows editors) is skipped.
        if (p.pos < text.length() && text.charAt(p.pos) == '\uFEFF') p.pos++;
        p.skipSpace();
        // Text made only of whitespace, or only a byte-order mark, ends up here as "empty text".
        if (p.pos >= text.length()) throw p.error("empty text");
        Json value = p.value();
        p.skipSpace();
        // Text such as "{} x" parses the object and then fails here, so a document is exactly one
        // value.
        if (p.pos < text.length()) throw p.error("unexpected text after the value");
        return value;
    }

    // ---------------------------------------------------------------- navigation

    /** Член обʼєкта або «відсутнє». */
    public Json get(String key) {
        // A key that is present with JSON null returns that NULL node, not MISSING; exists() is
        // false either way.
        if (kind != Kind.OBJECT) return MISSING;
        Json v = members.get(key);
        return v == null ? MISSING : v;
    }

    /** Елемент масиву або «відсутнє». */
    public Json get(int index) {
        // Negative or too-large indexes, and any non-array, give MISSING instead of an exception.
        if (kind != Kind.ARRAY || index < 0 || index >= items.size()) return MISSING;
        return items.get(index);
    }

    /** Значення першого наявного ключа або «відсутнє». */
    public Json any(String... keys) {
        // Returns the first key that is present even when its value is JSON null; for {"b": 1},
        // any("a", "b") gives the node 1.
        for (String key : keys) {
            if (kind == Kind.OBJECT && members.containsKey(key)) return members.get(key);
        }
        return MISSING;
    }

    // ---------------------------------------------------------------- mutation

    public Json put(String key, String value) {
        return putNode(key, of(value));
    }

    public Json put(String key, Json value) {
        // A null Json is stored as a JSON null node; a MISSING node passed in is stored as is and
        // later written as null.
        return putNode(key, value == null ? nul() : value);
    }

    public Json put(String key, long value) {
        return putNode(key, of(value));
    }

    public Json put(String key, double value) {
        return putNode(key, of(value));
    }

    public Json put(String key, boolean value) {
        return putNode(key, of(value));
    }

    private Json putNode(String key, Json node) {
        // Calling put on MISSING throws too, so put on the result of a failed lookup fails instead
        // of being lost; returning this lets puts chain.
        if (kind != Kind.OBJECT) throw new IllegalStateException("JSON: put on a non-object (" + kind + ")");
        // Replacing an existing key keeps its first position, since LinkedHashMap order is set by
        // the first insertion.
        members.put(key, node);
        return this;
    }

    public Json add(Json value) {
        return addNode(value == null ? nul() : value);
    }

    public Json add(String value) {
        return addNode(of(value));
    }

    public Json add(long value) {
        return addNode(of(value));
    }

    private Json addNode(Json node) {
        // Like putNode: throws on any non-array, MISSING included, and returns this for chaining.
        if (kind != Kind.ARRAY) throw new IllegalStateException("JSON: add on a non-array (" + kind + ")");
        items.add(node);
        return this;
    }

    /** Прибрати член обʼєкта, якщо він є. */
    public void remove(String key) {
        // On any other kind this silently does nothing.
        if (kind == Kind.OBJECT) members.remove(key);
    }

    /** Залишити в масиві перші {@code size} елементів. */
    public void truncate(int size) {
        if (kind != Kind.ARRAY) return;
        // A negative size clears the array; for five items, truncate(2) removes indexes 2 to 4,
        // and a size at or above the length changes nothing.
        int keep = Math.max(0, size);
        if (keep < items.size()) items.subList(keep, items.size()).clear();
    }

    // ---------------------------------------------------------------- readers

    /** Текст рядка (числа й булеві — їхнім записом); для решти — {@code def}. */
    public String string(String def) {
        return switch (kind) {
            case STRING -> text;
            // Numbers use the same text as the writer, so 1.5 gives "1.5", and a stored non-finite
            // Double gives "null".
            case NUMBER -> numberText(number);
            case BOOL -> String.valueOf(bool);
            default -> def;
        };
    }

    /** Текст рядка або null. */
    public String string() {
        return string(null);
    }

    public int asInt(int def) {
        Long v = whole();
        // Values outside int range give def rather than wrapping: 3000000000 returns def.
        return v == null || v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? def : (int) (long) v;
    }

    public long asLong(long def) {
        Long v = whole();
        return v == null ? def : v;
    }

    /** A number, or numeric text, as a long (a fraction is cut off); null if it is neither. */
    private Long whole() {
        if (kind == Kind.NUMBER) {
            // A BigInteger fits a long only when its bit length is under 64; otherwise null. A
            // Double is cut toward zero, so 2.9 gives 2 and -2.9 gives -2.
            if (number instanceof Long l) return l;
            if (number instanceof BigInteger b) return b.bitLength() < 64 ? b.longValue() : null;
            return toLong(number.doubleValue());
        }
        if (kind == Kind.STRING) {
            String s = text.trim();
            try {
                // " 42 " is trimmed and gives 42; "7.8" fails parseLong, goes through parseDouble
                // and gives 7; "abc" gives null, so the caller's default is used.
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return toLong(Double.parseDouble(s));
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    private static Long toLong(double d) {
        // The 9.2e18 bound keeps the cast below Long.MAX_VALUE (about 9.22e18), so larger or
        // non-finite values give null rather than a clamped long.
        return Double.isFinite(d) && Math.abs(d) < 9.2e18 ? (long) d : null;
    }

    public double asDouble(double def) {
        // A BigInteger is turned into the nearest double, which may drop low digits.
        if (kind == Kind.NUMBER) return number.doubleValue();
        if (kind == Kind.STRING) {
            try {
                // Double.parseDouble also takes "NaN" and "Infinity", so such strings give those
                // values and not def.
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean asBool(boolean def) {
        // Only real booleans and the words true/false in any case count; the number 1 gives def.
        if (kind == Kind.BOOL) return bool;
        if (kind == Kind.STRING) {
            String s = text.trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    /** false для «відсутнього» і для JSON null. */
    public boolean exists() {
        return kind != Kind.MISSING && kind != Kind.NULL;
    }

    public boolean has(String key) {
        return kind == Kind.OBJECT && members.containsKey(key);
    }

    public boolean isArray() {
        return kind == Kind.ARRAY;
    }

    public boolean isObject() {
        return kind == Kind.OBJECT;
    }

    public boolean isString() {
        return kind == Kind.STRING;
    }

    /** Довжина масиву або кількість членів обʼєкта; 0 для решти. */
    public int size() {
        return switch (kind) {
            case ARRAY -> items.size();
            case OBJECT -> members.size();
            default -> 0;
        };
    }

    /** Імена членів обʼєкта в порядку додавання; порожньо для решти. */
    public Iterable<String> keys() {
        // Returns the map's live key set, so later changes to the object show through it.
        return kind == Kind.OBJECT ? members.keySet() : Collections.emptyList();
    }

    /** Тексти елементів масиву; один рядок дає список з одного елемента; інакше порожньо. */
    public List<String> strings() {
        List<String> out = new ArrayList<>();
        if (kind == Kind.STRING) {
            out.add(text);
        } else if (kind == Kind.ARRAY) {
            for (Json item : items) {
                // Numbers and booleans are kept as text, while nested containers and nulls give
                // null and are skipped: ["a", 1, null, {}] gives ["a", "1"].
                String s = item.string(null);
                if (s != null) out.add(s);
            }
        }
        return out;
    }

    /** Елементи масиву; порожньо для будь-чого іншого. */
    @Override
    public Iterator<Json> iterator() {
        // The iterator is the list's own, so changing the array while iterating makes ArrayList
        // throw ConcurrentModificationException.
        return kind == Kind.ARRAY ? items.iterator() : Collections.emptyIterator();
    }

    // ---------------------------------------------------------------- output

    /** Компактний JSON. */
    @Override
    public String toString() {
        return write(false);
    }

    /** JSON з відступами для файлів. */
    public String pretty() {
        return write(true);
    }

    public String write(boolean pretty) {
        StringBuilder sb = new StringBuilder();
        write(sb, pretty, 0);
        return sb.toString();
    }

    private void write(StringBuilder sb, boolean pretty, int depth) {
        switch (kind) {
            // MISSING has no JSON form, so it is written as null like a real null.
            case MISSING, NULL -> sb.append("null");
            case BOOL -> sb.append(bool);
            case NUMBER -> sb.append(numberText(number));
            case STRING -> quote(sb, text);
            case ARRAY -> {
                // Empty containers are written as [] or {} with no line break, even in pretty
                // mode.
                if (items.isEmpty()) {
                    sb.append("[]");
                    return;
                }
                sb.append('[');
                boolean first = true;
                for (Json item : items) {
                    if (!first) sb.append(',');
                    first = false;
                    // In pretty mode each item goes on its own line, indented two spaces per
                    // level, and the closing bracket returns to the parent level: {"a":[1]}
                    // becomes {, then   "a": [, then     1, then   ], then }.
                    if (pretty) newline(sb, depth + 1);
                    item.write(sb, pretty, depth + 1);
                }
                if (pretty) newline(sb, depth);
                sb.append(']');
            }
            case OBJECT -> {
                if (members.isEmpty()) {
                    sb.append("{}");
                    return;
                }
                sb.append('{');
                boolean first = true;
                for (var e : members.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    if (pretty) newline(sb, depth + 1);
                    quote(sb, e.getKey());
                    sb.append(pretty ? ": " : ":");
                    e.getValue().write(sb, pretty, depth + 1);
                }
                if (pretty) newline(sb, depth);
                sb.append('}');
            }
        }
    }

    private static void newline(StringBuilder sb, int depth) {
        sb.append('\n');
        for (int i = 0; i < depth; i++) sb.append("  ");
    }

    /**
     * Long and BigInteger use toString, which is exact and locale-independent.
     */
    private static String numberText(Number n) {
        if (n instanceof Double d) {
            // JSON has no NaN or infinities.
            if (!Double.isFinite(d)) return "null";
            // Double.toString is locale-independent ("0.35", "1.0E10").
            return Double.toString(d);
        }
        return n.toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final String s;
        private final int n;
        private int pos;

        Parser(String s) {
            this.s = s;
            this.n = s.length();
        }

        IllegalArgumentException error(String what) {
            // The snippet shows up to 20 characters on each side of the error position, clamped to
            // the text's bounds.
            int from = Math.max(0, pos - 20), to = Math.min(n, pos + 20);
            return new IllegalArgumentException("Bad JSON at position " + pos + ": " + what
                    + " near \"" + s.substring(from, to) + "\"");
        }

        void skipSpace() {
            while (pos < n) {
                char c = s.charAt(pos);
                // Only the four JSON whitespace characters are skipped; a byte-order mark is
                // handled once, at the start, by parse.
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') pos++;
                else break;
            }
        }

        Json value() {
            if (pos >= n) throw error("unexpected end of text");
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return of(string());
                // literal checks the whole word, so "tru" fails with "expected true"; what follows
                // the word is checked by the caller, through the trailing-text or separator test.
                case 't': literal("true"); return of(true);
                case 'f': literal("false"); return of(false);
                case 'n': literal("null"); return nul();
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected character '" + c + "'");
            }
        }

        private void literal(String word) {
            if (!s.startsWith(word, pos)) throw error("expected " + word);
            pos += word.length();
        }

        private Json object() {
            Json obj = Json.object();
            // value() has already seen the brace; this consumes it.
            pos++; // {
            skipSpace();
            if (pos < n && s.charAt(pos) == '}') {
                pos++;
                return obj;
            }
            while (true) {
                skipSpace();
                if (pos >= n || s.charAt(pos) != '"') throw error("expected a member name");
                String key = string();
                skipSpace();
                if (pos >= n || s.charAt(pos) != ':') throw error("expected ':'");
                pos++;
                skipSpace();
                // A repeated key overwrites the earlier value but keeps the earlier position.
                obj.members.put(key, value());
                skipSpace();
                if (pos >= n) throw error("unterminated object");
                char c = s.charAt(pos++);
                if (c == '}') return obj;
                if (c != ',') {
                    // Steps back so the error position points at the wrong character, not after
                    // it.
                    pos--;
                    throw error("expected ',' or '}'");
                }
            }
        }

        private Json array() {
            Json arr = Json.array();
            pos++; // [
            skipSpace();
            if (pos < n && s.charAt(pos) == ']') {
                pos++;
                return arr;
            }
            while (true) {
                skipSpace();
                // A trailing comma, as in [1,], reaches value() on ']' and fails with "unexpected
                // character".
                arr.items.add(value());
                skipSpace();
                if (pos >= n) throw error("unterminated array");
                char c = s.charAt(pos++);
                if (c == ']') return arr;
                if (c != ',') {
                    pos--;
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String string() {
            // pos moves past the opening quote, so start is the first character of the content.
            int start = ++pos; // opening quote
            // Fast path: no escapes, the text is one substring.
            while (pos < n) {
                char c = s.charAt(pos);
                // Returns the content and moves pos past the closing quote.
                if (c == '"') return s.substring(start, pos++);
                if (c == '\\') break;
                if (c < 0x20) throw error("control character in a string");
                pos++;
            }
            // The slow path copies the escape-free prefix already scanned, then decodes the rest
            // one character at a time.
            StringBuilder sb = new StringBuilder(s.length() - start < 64 ? 16 : 64);
            sb.append(s, start, pos);
            while (pos < n) {
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c < 0x20) {
                    pos--;
                    throw error("control character in a string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                // A backslash at the very end leaves the loop and ends in "unterminated string".
                if (pos >= n) break;
                char e = s.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> sb.append(e);
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        if (pos + 4 > n) throw error("bad \\u escape");
                        int v = 0;
                        for (int i = 0; i < 4; i++) {
                            int d = Character.digit(s.charAt(pos++), 16);
                            if (d < 0) throw error("bad \\u escape");
                            v = v * 16 + d;
                        }
                        sb.append((char) v);
                    }
                    default -> {
                        pos--;
                        throw error("bad escape '\\" + e + "'");
                    }
                }
            }
            throw error("unterminated string");
        }

        private Json number() {
            int start = pos;
            // whole stays true only while no fraction or exponent is seen, which decides between
            // integer and Double storage.
            boolean whole = true;
            if (s.charAt(pos) == '-') pos++;
            int digits = digits();
            // A lone "-", or "-" followed by a non-digit, fails here.
            if (digits == 0) throw error("expected a digit");
            if (pos < n && s.charAt(pos) == '.') {
                whole = false;
                pos++;
                if (digits() == 0) throw error("expected a digit after '.'");
            }
            if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                whole = false;
                pos++;
                if (pos < n && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                if (digits() == 0) throw error("expected a digit in the exponent");
            }
            String t = s.substring(start, pos);
            if (whole) {
                // Integers stay exact: long when it fits, otherwise BigInteger.
                if (t.length() <= 18) return of(Long.parseLong(t));
                BigInteger big = new BigInteger(t);
                return of(big.bitLength() < 64 ? (Number) big.longValue() : big);
            }
            // Any fraction or exponent gives a Double, so "1e2" becomes 100.0 and is written back
            // as "100.0".
            return of(Double.parseDouble(t));
        }

        /**
         * Consumes ASCII digits only and returns how many, so callers check for zero to require at
         * least one.
         */
        private int digits() {
            int from = pos;
            while (pos < n) {
                char c = s.charAt(pos);
                if (c < '0' || c > '9') break;
                pos++;
            }
            return pos - from;
        }
    }
}
