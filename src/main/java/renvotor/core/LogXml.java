package renvotor.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns log4j XML layout output, fed line by line, back into plain log lines
 * prefixed with thread and level.
 */
final class LogXml {
    /**
     * Attributes must appear in the order logger, timestamp, level, then optional thread. If an
     * event does not match, the previous level and thread stay in effect.
     */
    private static final Pattern EVENT = Pattern.compile(
            "<log4j:Event[^>]*?logger=\"([^\"]*)\"[^>]*?timestamp=\"(\\d+)\"[^>]*?level=\"([^\"]*)\"(?:[^>]*?thread=\"([^\"]*)\")?");

    /**
     * State carries across calls, so one instance must see the lines of a single stream in order.
     */
    private String level = "INFO";
    private String thread = "main";
    private final StringBuilder buffer = new StringBuilder();
    private boolean inMessage;
    private boolean inThrowable;

    /** Звичайний рядок логу, або null, якщо виводити поки нічого. */
    String feed(String line) {
        if (inMessage || inThrowable) {
            // Inside CDATA: end is ]]>, and otherwise everything is message text.
            int end = line.indexOf("]]>");
            // Continuation lines, the closing one too when it has text before "]]>", are joined
            // with '\n'.
            if (end < 0) { buffer.append('\n').append(line); return null; }
            if (end > 0) buffer.append('\n').append(line, 0, end);
            String text = buffer.toString();
            buffer.setLength(0);
            boolean wasThrowable = inThrowable;
            inMessage = inThrowable = false;
            // The stack trace is returned without the thread/level prefix.
            return wasThrowable ? text : format(text);
        }
        String trimmed = line.trim();
        if (trimmed.startsWith("<log4j:Event")) {
            Matcher m = EVENT.matcher(trimmed);
            if (m.find()) {
                level = m.group(3);
                thread = m.group(4) == null ? "main" : m.group(4);
            }
            return null;
        }
        if (trimmed.startsWith("<log4j:Message>") || trimmed.startsWith("<log4j:Throwable>")) {
            inThrowable = trimmed.startsWith("<log4j:Throwable>");
            int start = trimmed.indexOf("<![CDATA[");
            String rest = start < 0 ? "" : trimmed.substring(start + "<![CDATA[".length());
            int end = rest.indexOf("]]>");
            if (end >= 0) {
                boolean wasThrowable = inThrowable;
                inThrowable = false;
                String text = rest.substring(0, end);
                return wasThrowable ? unescape(text) : format(text);
            }
            // For a throwable, inThrowable already marks the open CDATA, so inMessage stays false.
            inMessage = !inThrowable;
            buffer.setLength(0);
            buffer.append(rest);
            return null;
        }
        // Closing tags and blank lines produce no output.
        if (trimmed.startsWith("</log4j:") || trimmed.isEmpty()) return null;
        // Something that is not log4j at all: show as is.
        return line;
    }

    private String format(String text) {
        return "[" + thread + "/" + level + "] " + unescape(text);
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
