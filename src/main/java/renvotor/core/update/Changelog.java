package renvotor.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Launcher changelog, read from the JSON bundled in the jar or from a live source: our own changelog
 * JSON or the GitHub releases API. Lists can be combined by version.
 */
public final class Changelog {
    private static final String RESOURCE = "/renvotor/changelog.json";

    private Changelog() {}

    /** Releases shipped inside the jar. */
    public static List<Release> bundled() {
        try (InputStream in = Changelog.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return List.of();
            return parse(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати історію версій: ") + e);
            return List.of();
        }
    }

    /**
     * Releases from the live source: our JSON, or the GitHub releases API. Entries of our JSON are
     * resolved against the source URL so a relative {@code url} points to the same folder as the changelog.
     */
    public static List<Release> remote(String source) throws IOException {
        if (source == null || source.isBlank()) return List.of();
        Json json = Http.getJson(source.trim());
        // GitHub releases API is an array whose items carry tag_name; our changelog is an object
        // {"versions": [...]} or a bare array.
        if (json.isArray() && json.size() > 0 && json.get(0).has("tag_name")) return github(json);
        Json versions = json.isArray() ? json : json.get("versions");
        List<Release> out = new ArrayList<>();
        for (Release release : parse(versions)) out.add(resolved(release, source.trim()));
        return out;
    }

    private static Release resolved(Release release, String source) {
        if (!release.downloadable()) return release;
        try {
            String url = URI.create(source).resolve(release.url().trim()).toString();
            return new Release(release.version(), release.date(), release.title(), release.notes(), url, release.sha256(), release.size());
        } catch (IllegalArgumentException ignored) {
            return release;
        }
    }

    /** Combines entries by version; a later source's fields replace earlier ones. */
    public static List<Release> merged(List<Release> ours, List<Release> fromGithub) {
        Map<String, Release> all = new LinkedHashMap<>();
        for (Release r : ours) if (!r.version().isBlank()) all.put(r.version(), r);
        for (Release r : fromGithub) if (!r.version().isBlank()) all.put(r.version(), r);
        List<Release> out = new ArrayList<>(all.values());
        out.sort((a, b) -> Release.compare(b.version(), a.version()));
        return out;
    }

    /** First entry in list order that has an actual file and is newer than the given version. */
    public static Release newest(List<Release> releases, String thanVersion) {
        for (Release r : releases) {
            if (r.downloadable() && Release.newer(r.version(), thanVersion)) return r;
        }
        return null;
    }

    private static List<Release> parse(Json versions) {
        List<Release> out = new ArrayList<>();
        if (!versions.isArray()) return out;
        for (Json version : versions) {
            Release release = Release.fromJson(version);
            if (!release.version().isBlank()) out.add(release);
        }
        out.sort((a, b) -> Release.compare(b.version(), a.version()));
        return out;
    }

    private static List<Release> github(Json releases) {
        List<Release> out = new ArrayList<>();
        for (Json rel : releases) {
            if (rel.get("draft").asBool(false)) continue;
            String version = rel.get("tag_name").string("").replaceFirst("^[vV]", "");
            if (version.isBlank()) continue;
            String url = "";
            long size = 0L;
            for (Json asset : rel.get("assets")) {
                if (asset.get("name").string("").toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    url = asset.get("browser_download_url").string("");
                    size = asset.get("size").asLong(0);
                    break;
                }
            }
            String published = rel.get("published_at").string("");
            out.add(new Release(version,
                    published.length() >= 10 ? published.substring(0, 10) : published,
                    rel.get("name").string(""), lines(rel.get("body").string("")), url, "", size));
        }
        out.sort((a, b) -> Release.compare(b.version(), a.version()));
        return out;
    }

    /** Release body is usually markdown: strip bullet markers, drop empty lines. */
    private static List<String> lines(String body) {
        List<String> out = new ArrayList<>();
        for (String raw : body.split("\r?\n")) {
            String line = raw.trim().replaceFirst("^[-*+]\\s*", "");
            if (!line.isBlank()) out.add(line);
        }
        return out;
    }
}
