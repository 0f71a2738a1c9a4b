package renvotor.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight Markdown → HTML for display in an HTML text pane. Converts the common subset
 * ({@code **bold**}, bullet/numbered lists, {@code `code`}, headings, links) to {@code <b>},
 * {@code <ul>}/{@code <ol>}, {@code <code>}, etc., HTML-escaping all text first so a stray
 * {@code <} can't break the layout.
 *
 * <p>Blank lines are paragraph breaks, consecutive lines in a paragraph are joined with
 * {@code <br>}, and fenced code blocks become {@code <pre>} blocks with escaped content.
 * {@link #toHtml} is pure (no Swing).
 */
final class Markdown {
    private Markdown() { }

    /** A stylesheet matched to the launcher theme; {@code sans} is the body font family. */
    static String css(int size, String sans) {
        return "body{font-family:'" + sans + "';font-size:" + size + "pt;color:" + hex(Theme.TEXT)
                + ";margin:0}p{margin-top:0;margin-bottom:6px}h1,h2,h3{margin-top:4px;margin-bottom:4px;color:"
                + hex(Theme.TEXT) + "}h1{font-size:" + (size + 4) + "pt}h2{font-size:" + (size + 2)
                + "pt}h3{font-size:" + (size + 1) + "pt}ul,ol{margin-top:0;margin-bottom:6px;margin-left:18px}li{margin-bottom:2px}code{font-family:'Consolas','Monospaced';color:"
                + hex(Theme.ACCENT) + "}pre{font-family:'Consolas','Monospaced';background-color:"
                + hex(Theme.INPUT) + ";color:" + hex(Theme.TEXT_SOFT) + ";padding:6px;margin-bottom:6px}a{color:"
                + hex(Theme.ACCENT) + "}.dim{color:" + hex(Theme.TEXT_DIM) + "}";
    }

    static String hex(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Converts a (possibly partial) Markdown message to an HTML body fragment. */
    static String toHtml(String md) {
        if (md == null || md.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        // Strip carriage returns so CRLF input splits into clean lines; the -1 limit keeps
        // trailing empty lines, which only flush the paragraph.
        String[] lines = md.replace("\r", "").split("\n", -1);
        boolean inCode = false;
        String list = null;   // "ul" or "ol" when inside a list
        StringBuilder para = new StringBuilder();
        for (String rawPatch : lines) {
            // A fence line toggles the pre block and emits nothing itself, so any language tag
            // after the backticks is dropped.
            if (rawPatch.trim().startsWith("```")) {
                flushPara(out, para);
                list = closeList(out, list);
                if (!inCode) { out.append("<pre>"); inCode = true; } else { out.append("</pre>"); inCode = false; }
                continue;
            }
            // Code lines keep their original indentation (not trimmed) and are only escaped, never
            // styled.
            if (inCode) { out.append(escape(rawPatch)).append('\n'); continue; }
            String line = rawPatch.trim();
            if (line.isEmpty()) { flushPara(out, para); list = closeList(out, list); continue; }
            if (line.startsWith("#")) {
                flushPara(out, para); list = closeList(out, list);
                int lv = 0;
                while (lv < line.length() && line.charAt(lv) == '#') lv++;
                // Clamp to h1..h3, so "####" renders as h3; "#title" with no space is still a
                // heading.
                lv = Math.min(3, Math.max(1, lv));
                out.append("<h").append(lv).append('>').append(inline(line.replaceFirst("^#+\\s*", "")))
                        .append("</h").append(lv).append('>');
                continue;
            }
            // Horizontal rules only end the paragraph and list; no rule is drawn.
            if (line.equals("---") || line.equals("***")) { flushPara(out, para); list = closeList(out, list); continue; }
            if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("\u2022 ")) {
                flushPara(out, para);
                if (!"ul".equals(list)) { closeList(out, list); out.append("<ul>"); list = "ul"; }
                // All three bullet markers are exactly two characters, so substring(2) drops
                // marker and space.
                out.append("<li>").append(inline(line.substring(2).trim())).append("</li>");
                continue;
            }
            java.util.regex.Matcher nm = NUMBERED.matcher(line);
            if (nm.matches()) {
                flushPara(out, para);
                if (!"ol".equals(list)) { closeList(out, list); out.append("<ol>"); list = "ol"; }
                out.append("<li>").append(inline(nm.group(2))).append("</li>");
                continue;
            }
            // Indented continuation of the previous list item: appended to that same <li> with <br>.
            if (list != null && (rawPatch.startsWith("  ") || rawPatch.startsWith("\t"))) {
                // The last "</li>" belongs to the open list's current item, so the text joins that
                // item.
                int open = out.lastIndexOf("</li>");
                if (open >= 0) { out.insert(open, "<br>" + inline(line)); continue; }
            }
            // plain text
            list = closeList(out, list);
            if (para.length() > 0) para.append("<br>");
            para.append(inline(line));
        }
        // Close an unterminated fence so a partial message still yields balanced HTML.
        if (inCode) out.append("</pre>");
        flushPara(out, para);
        closeList(out, list);
        return out.toString();
    }

    private static void flushPara(StringBuilder out, StringBuilder para) {
        if (para.length() == 0) return;
        out.append("<p>").append(para).append("</p>");
        para.setLength(0);
    }

    /**
     * Always returns null so callers can write list = closeList(out, list).
     */
    private static String closeList(StringBuilder out, String list) {
        if (list != null) out.append("</").append(list).append('>');
        return null;
    }

    /** Numbered-list items: 1-3 digits followed by '.' or ')' and whitespace. */
    private static final Pattern NUMBERED = Pattern.compile("^(\\d{1,3})[.)]\\s+(.*)$");

    /** Markdown link "[text](url)" with an http(s) URL containing no ')' or whitespace. */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]{1,200})]\\((https?://[^)\\s]{1,500})\\)");
    // Supports **bold** + *italic* (or _italic_). Italic only applies if the opening marker is not preceded
    // by a "*" or word character and the closing marker is not followed by one, so "2 * 3 * 4" stays plain.
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
    private static final Pattern ITALIC = Pattern.compile("(?<![*\\w])[*_]([^*_\\n]{1,300}?)[*_](?![*\\w])");
    private static final Pattern CODE = Pattern.compile("`([^`\\n]{1,400})`");

    /** Inline styling: escape, protect `code` spans with placeholders, then links + bold + italic. */
    private static String inline(String s) {
        // Escape first so every tag in the result comes from the passes below.
        String esc = escape(s);
        StringBuilder ph = new StringBuilder();
        Matcher m = CODE.matcher(esc);
        int last = 0;
        // Code spans are replaced by private-use placeholders (U+E000 index U+E001) so their contents
        // are not touched by the link/bold/italic passes.
        List<String> codes = new ArrayList<>();
        while (m.find()) {
            // For example, the third span becomes U+E000, "2", U+E001; the delimiters keep index 1
            // distinct from 12.
            ph.append(esc, last, m.start()).append('\uE000').append(codes.size()).append('\uE001');
            codes.add(m.group(1));
            last = m.end();
        }
        ph.append(esc.substring(last));
        String t = ph.toString();
        t = LINK.matcher(t).replaceAll("<a href=\"$2\">$1</a>");
        // Bold runs before italic so "**" is not read as two italic markers.
        t = BOLD.matcher(t).replaceAll("<b>$1</b>");
        t = ITALIC.matcher(t).replaceAll("<i>$1</i>");
        // Restored last, so `**x**` stays literal; the content is already escaped.
        for (int i = 0; i < codes.size(); i++) t = t.replace("\uE000" + i + "\uE001", "<code>" + codes.get(i) + "</code>");
        return t;
    }

    static String escape(String s) {
        // Ampersands go first; otherwise "<" would end up as "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
