package renvotor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Таблиця en.json має переклад для кожного літерала, який код передає в Lang.t. */
class LangTableTest {

    /**
     * Matches Formatter specifiers such as %s, %1$d, %.2f and %%, and plain indexed braces such as
     * {0}; a brace with a format like {0,number} is not matched.
     */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]|\\{\\d+}");
    /**
     * Only an import of Lang.t or Lang.* turns bare t(…) calls into lookups; without it, only
     * qualified Lang.t calls count.
     */
    private static final Pattern STATIC_IMPORT =
            Pattern.compile("import\\s+static\\s+renvotor\\.util\\.Lang\\.(t|\\*)\\s*;");

    @Test
    void everyLiteralPassedToLangHasAnEnglishEntryWithItsPlaceholders() throws IOException {
        // A key the table lacks gives a node whose string(null) is null, so a missing entry shows
        // up as null rather than as an exception.
        Json table = Json.parse(Files.readString(Path.of("src/main/resources/renvotor/lang/en.json")));
        // The set drops a text used in several places, and because the walk is sorted, failures
        // always appear in the same order.
        Set<String> keys = new LinkedHashSet<>();
        try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
            for (Path f : walk.filter(p -> p.toString().endsWith(".java")).sorted().toList())
                keys.addAll(literals(Files.readString(f)));
        }
        // Known calls: Lang.t, the static t, and a literal written in \\u escapes (PlayerData).
        assertTrue(keys.containsAll(List.of("Грати", "Зберегти архів", "черевики")), "sources not read");

        List<String> missing = new ArrayList<>();
        List<String> broken = new ArrayList<>();
        // Placeholders are compared as sorted lists, so a translation may reorder them but must
        // keep each one as often as the source has it.
        for (String key : keys) {
            String value = table.get(key).string(null);
            // An empty English value counts as missing, not as a valid translation.
            if (value == null || value.isEmpty()) missing.add(key);
            else if (!placeholders(key).equals(placeholders(value)) || !edges(key).equals(edges(value)))
                broken.add(key + " => " + value);
        }
        assertEquals(List.of(), missing, "no English text for these");
        assertEquals(List.of(), broken, "placeholders or edge whitespace differ");
    }

    private static List<String> placeholders(String s) {
        List<String> found = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(s);
        while (m.find()) found.add(m.group());
        // Natural order makes "%s of %d" and "%d: %s" compare equal, both giving [%d, %s].
        found.sort(null);
        return found;
    }

    /** Leading and trailing whitespace, which the code joins other text to. */
    private static String edges(String s) {
        String strip = s.strip();
        // A text that is only whitespace is compared whole, so " " must translate to exactly " ".
        if (strip.isEmpty()) return s;
        // The first occurrence of the stripped text starts right after the leading whitespace; for
        // example "  Save " gives at = 2 and the result "  | ".
        int at = s.indexOf(strip);
        return s.substring(0, at) + "|" + s.substring(at + strip.length());
    }

    /** Literal arguments of Lang.t(…) and, with the static import, t(…); parts joined by + count as one. */
    static List<String> literals(String raw) {
        String src = unicodeEscapes(raw);
        boolean staticT = STATIC_IMPORT.matcher(src).find();
        // Char literals get a "C" tag, so they never join a looked-up text.
        List<String> toks = new ArrayList<>();   // "S" + string value, "I" + identifier, "P" + char
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) i++;
            else if (src.startsWith("//", i)) i = src.indexOf('\n', i) < 0 ? n : src.indexOf('\n', i);
            else if (src.startsWith("/*", i)) i = src.indexOf("*/", i + 2) + 2;
            else if (src.startsWith("\"\"\"", i)) {
                // The content of a text block starts on the line after its opening delimiter.
                int from = src.indexOf('\n', i) + 1, to = from;
                while (true) {
                    to = src.indexOf("\"\"\"", to);
                    int bs = 0;
                    while (src.charAt(to - 1 - bs) == '\\') bs++;
                    if (bs % 2 == 0) break;
                    to++;
                }
                // Indentation is removed before escapes are interpreted, the same order the
                // language uses for text blocks.
                toks.add("S" + src.substring(from, to).stripIndent().translateEscapes());
                i = to + 3;
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                while (src.charAt(j) != c) j += src.charAt(j) == '\\' ? 2 : 1;
                toks.add((c == '"' ? "S" : "C") + src.substring(i + 1, j).translateEscapes());
                i = j + 1;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < n && Character.isJavaIdentifierPart(src.charAt(j))) j++;
                toks.add("I" + src.substring(i, j));
                i = j;
            } else {
                // Every other character is a one-character token, so Lang.t( lexes as ILang, P.,
                // It, P(.
                toks.add("P" + c);
                i++;
            }
        }
        List<String> out = new ArrayList<>();
        // k + 2 < size guarantees that a token exists after the "(".
        for (int k = 0; k + 2 < toks.size(); k++) {
            if (!toks.get(k).equals("It") || !toks.get(k + 1).equals("P(")) continue;
            String prev = k > 0 ? toks.get(k - 1) : "";
            // A qualified call needs Lang right before the dot. A bare call needs the static
            // import and must not follow an identifier, which excludes declarations like "String
            // t(", except after the listed keywords, as in return t("…").
            boolean call = prev.equals("P.") ? toks.get(k - 2).equals("ILang")
                    : staticT && (!prev.startsWith("I") || prev.matches("I(return|new|throw|case|else|yield)"));
            if (!call) continue;
            // For t("a" + "b") the loop yields "ab" and stops at ")"; for t("Save " + name) it
            // stops at Iname after a P+, so that call is skipped.
            StringBuilder text = new StringBuilder();
            int j = k + 2;
            while (toks.get(j).startsWith("S")) {
                text.append(toks.get(j++).substring(1));
                if (toks.get(j).equals("P+")) j++;
            }
            // A non-literal part makes the text dynamic: nothing to look up.
            if (j > k + 2 && !toks.get(j - 1).equals("P+") && (toks.get(j).equals("P)") || toks.get(j).equals("P,")))
                out.add(text.toString());
        }
        return out;
    }

    /** \\uXXXX is decoded before lexing, as javac does, unless its backslash is itself escaped. */
    private static String unicodeEscapes(String s) {
        StringBuilder b = new StringBuilder(s.length());
        int i = 0, slashes = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && slashes % 2 == 0 && i + 1 < s.length() && s.charAt(i + 1) == 'u') {
                int j = i + 1;
                while (s.charAt(j) == 'u') j++;
                // Exactly four hex digits follow the u's; a malformed escape throws
                // NumberFormatException and fails the test.
                b.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
                i = j + 4;
                // A backslash produced by an escape is not counted, so it cannot start another
                // escape, as the language rules require.
                slashes = 0;
                continue;
            }
            slashes = c == '\\' ? slashes + 1 : 0;
            b.append(c);
            i++;
        }
        return b.toString();
    }
}
