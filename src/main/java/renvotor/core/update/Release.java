/*
 * Holds one changelog entry and the version arithmetic used to sort and pick releases. fromJson
 * reads an entry with empty or zero defaults, and compare orders version strings numerically, with
 * newer built on it.
 */
package renvotor.core.update;

import java.util.ArrayList;
import java.util.List;

import renvotor.util.Json;

/** One launcher release known to the changelog. A release without {@code url} cannot be downloaded. */
public record Release(String version, String date, String title, List<String> notes,
                      String url, String sha256, long size) {

    public boolean downloadable() {
        return url != null && !url.isBlank();
    }

    public static Release fromJson(Json v) {
        List<String> notes = new ArrayList<>();
        for (Json n : v.get("notes")) {
            String s = n.string("");
            if (!s.isBlank()) notes.add(s);
        }
        // Only the version is trimmed. Missing text fields become "" and a missing size becomes 0.
        return new Release(
                v.get("version").string("").trim(),
                v.get("date").string(""),
                v.get("title").string(""),
                notes,
                v.get("url").string(""),
                v.get("sha256").string(""),
                v.get("size").asLong(0));
    }

    /** Compares "1.2.10" vs "1.2.9": numeric, segment by segment. */
    public static int compare(String a, String b) {
        // A leading v is dropped and any run of non-digits splits segments, so "v1.2-beta3" yields
        // 1, 2, 3.
        String[] pa = split(a), pb = split(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = number(pa, i), y = number(pb, i);
            if (x != y) return Integer.compare(x, y);
        }
        // Missing segments count as 0, so "1.2.0" and "1.2" match up to here, and the longer one
        // ranks higher.
        return Integer.compare(pa.length, pb.length);
    }

    public static boolean newer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    private static String[] split(String v) {
        return v == null ? new String[0] : v.trim().replaceFirst("^[vV]", "").split("[^0-9]+");
    }

    private static int number(String[] parts, int i) {
        // A string that starts with a non-digit gives an empty first segment, which counts as 0.
        if (i >= parts.length || parts[i].isEmpty()) return 0;
        try {
            return Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            // Segments too large for an int also count as 0.
            return 0;
        }
    }
}
