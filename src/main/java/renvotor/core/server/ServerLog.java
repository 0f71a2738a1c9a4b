package renvotor.core.server;

/** Server log helpers (pure, testable). */
public final class ServerLog {
    private ServerLog() {}

    /**
     * The message part of a vanilla INFO log line
     * ("[20:37:13] [Server thread/INFO]: message") — everything past the "]: " that follows
     * the "/INFO]" tag. Other lines starting with "[" return ""; lines without a leading "["
     * are returned trimmed.
     */
    public static String tail(String line) {
        if (line == null) return "";
        int tag = line.indexOf("/INFO]");
        if (tag < 0) return line.startsWith("[") ? "" : line.trim();
        // Searching from the tag skips any "]: " before it; a tag with no later "]: " gives "".
        int colon = line.indexOf("]: ", tag);
        return colon < 0 ? "" : line.substring(colon + 3).trim();
    }
}
