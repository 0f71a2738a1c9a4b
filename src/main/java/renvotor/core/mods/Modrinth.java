/*
 * Wraps the public Modrinth v2 HTTP API in static, stateless calls: faceted project search,
 * listing and picking a project's versions, and batched sha1 lookups of installed files. Every
 * response is read through Http and Json, and version() and file() turn it into immutable records.
 * Any version without a usable download is dropped there, so each returned Version carries a File.
 * List parameters are built as JSON arrays by array() and then URL-encoded by enc().
 */
package renvotor.core.mods;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Http;
import renvotor.util.Json;

/**
 * Клієнт офіційного Modrinth API (api.modrinth.com/v2) — без ключа.
 */
public final class Modrinth {

    private static final String API = "https://api.modrinth.com/v2";
    /**
     * Maximum number of hashes per POST in lookup(), so 250 hashes go out as three requests of
     * 100, 100 and 50.
     */
    private static final int BATCH = 100;

    private Modrinth() {
    }

    /**
     * project_type values that go both into the search facet and into the path of pageUrl().
     */
    public static final String MOD = "mod";
    public static final String RESOURCEPACK = "resourcepack";
    public static final String SHADER = "shader";
    public static final String MODPACK = "modpack";

    public record Hit(String projectId, String slug, String title, String description, String author,
                      long downloads, String iconUrl, String projectType) {
    }

    public record File(String url, String name, String sha1, String sha512, long size) {
    }

    public record Dependency(String projectId, String versionId, String type) {
        public boolean required() {
            return "required".equals(type);
        }
    }

    public record Version(String id, String projectId, String name, String number, String channel,
                          File file, List<String> gameVersions, List<String> loaders,
                          List<Dependency> dependencies) {
        /** Пасує версія майнкрафту і хоч одному із завантажувачів. */
        public boolean fits(String mcVersion, List<String> loaders) {
            // A null or blank Minecraft version accepts any game version.
            boolean okVer = mcVersion == null || mcVersion.isBlank() || gameVersions.contains(mcVersion);
            // A null or empty loader list accepts any loader; otherwise one shared tag is enough,
            // so Quilt's ["quilt","fabric"] matches a version that lists only "fabric".
            boolean okLoader = loaders == null || loaders.isEmpty();
            for (String l : loaders == null ? List.<String>of() : loaders) {
                if (this.loaders.contains(l)) okLoader = true;
            }
            return okVer && okLoader;
        }
    }

    // --- Пошук --------------------------------------------------------------------

    /**
     * Пошук за назвою/описом із фільтрами. {@code categories} — теги лоадера модів
     * (напр. "fabric"): порожньо = без фільтра за лоадером.
     */
    public static List<Hit> search(String query, String projectType, String mcVersion,
                                   List<String> categories, int limit) throws IOException {
        // Facets form a JSON array of arrays; for type mod, version 1.21.1 and categories [quilt,
        // fabric] the result is
        // [["project_type:mod"],["versions:1.21.1"],["categories:quilt","categories:fabric"]].
        StringBuilder facets = new StringBuilder("[[\"project_type:").append(projectType).append("\"]");
        if (mcVersion != null && !mcVersion.isBlank()) {
            facets.append(",[\"versions:").append(mcVersion).append("\"]");
        }
        // Loader categories are added only for mods; resource pack, shader and modpack searches
        // ignore them.
        if (MOD.equals(projectType) && categories != null && !categories.isEmpty()) {
            // Теги лоадерів в одному списку — підходить збіг із будь-яким.
            facets.append(",[");
            for (int i = 0; i < categories.size(); i++) {
                if (i > 0) facets.append(',');
                facets.append('"').append("categories:").append(categories.get(i)).append('"');
            }
            facets.append(']');
        }
        facets.append(']');
        // Порожній запит = весь каталог.
        String q = query == null ? "" : query.trim();
        // Without a query the whole catalog comes back sorted by downloads; with one it is sorted
        // by relevance.
        String url = API + "/search?limit=" + limit + "&index=" + (q.isEmpty() ? "downloads" : "relevance")
                + "&query=" + enc(q) + "&facets=" + enc(facets.toString());
        List<Hit> out = new ArrayList<>();
        // Missing hit fields become empty strings or 0, and a missing project_type falls back to
        // the type that was searched for.
        for (Json h : Http.getJson(url).get("hits")) {
            out.add(new Hit(
                    h.get("project_id").string(""), h.get("slug").string(""),
                    h.get("title").string(""), h.get("description").string(""),
                    h.get("author").string(""), h.get("downloads").asLong(0),
                    h.get("icon_url").string(""), h.get("project_type").string(projectType)));
        }
        return out;
    }

    public static String pageUrl(String projectType, String slug) {
        return "https://modrinth.com/" + projectType + "/" + slug;
    }

    // --- Версії проєкту -------------------------------------------------------------

    public static List<Version> versions(String projectId, String mcVersion, List<String> loaders)
            throws IOException {
        // The first parameter present gets '?' and the second gets '&', so a loader-only call
        // still produces a valid query string.
        StringBuilder url = new StringBuilder(API + "/project/" + enc(projectId) + "/version");
        boolean first = true;
        if (mcVersion != null && !mcVersion.isBlank()) {
            url.append('?').append("game_versions=").append(enc(array(List.of(mcVersion))));
            first = false;
        }
        if (loaders != null && !loaders.isEmpty()) {
            url.append(first ? '?' : '&').append("loaders=").append(enc(array(loaders)));
        }
        List<Version> out = new ArrayList<>();
        // Versions that version() rejects, such as those without a usable file, are skipped
        // without error.
        for (Json v : Http.getJson(url.toString())) {
            Version parsed = version(v);
            if (parsed != null) out.add(parsed);
        }
        return out;
    }

    /** Перша релізна версія, що пасує; інакше — перша будь-яка. */
    public static Version best(String projectId, String mcVersion, List<String> loaders) throws IOException {
        // The choice follows the order the API returns; the result is null when no version matches
        // the filters.
        List<Version> all = versions(projectId, mcVersion, loaders);
        for (Version v : all) {
            if ("release".equals(v.channel())) return v;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    public static Version byId(String versionId) throws IOException {
        // Returns null when the response is not an object or has no usable file.
        return version(Http.getJson(API + "/version/" + enc(versionId)));
    }

    /** Назва проєкту — для повідомлень; збій мережі не ламає встановлення. */
    public static String projectTitle(String projectId) {
        // On any network or parsing failure the project ID itself is returned, so message text
        // never breaks an install.
        try {
            return Http.getJson(API + "/project/" + enc(projectId)).get("title").string(projectId);
        } catch (IOException | RuntimeException e) {
            return projectId;
        }
    }

    // --- Пакетні операції за sha1 ---------------------------------------------------

    /** Що за файли лежать у теці модів: хеш → версія проєкту. */
    public static Map<String, Version> known(List<String> sha1) throws IOException {
        // A null mcVersion keeps the body to hashes and algorithm only, with no loader or
        // game-version filter.
        return lookup(API + "/version_files", sha1, null, null);
    }

    /** Для кожного відомого файла — найновіша версія під цю версію майнкрафту й лоадер. */
    public static Map<String, Version> updates(List<String> sha1, String mcVersion, List<String> loaders)
            throws IOException {
        return lookup(API + "/version_files/update", sha1, mcVersion, loaders);
    }

    /**
     * Keys of the returned map are lowercase sha1 strings in response order, batch after batch;
     * hashes the server does not know are simply absent.
     */
    private static Map<String, Version> lookup(String url, List<String> sha1, String mcVersion,
                                               List<String> loaders) throws IOException {
        Map<String, Version> out = new LinkedHashMap<>();
        List<String> hashes = new ArrayList<>();
        // Null and blank hashes are dropped and the rest are lowercased before batching.
        for (String h : sha1) {
            if (h != null && !h.isBlank()) hashes.add(h.toLowerCase(Locale.ROOT));
        }
        // Хеші шлемо пачками по BATCH.
        for (int i = 0; i < hashes.size(); i += BATCH) {
            List<String> chunk = hashes.subList(i, Math.min(hashes.size(), i + BATCH));
            StringBuilder body = new StringBuilder("{\"hashes\":").append(array(chunk))
                    .append(",\"algorithm\":\"sha1\"");
            // A non-null mcVersion adds both filters; a blank one sends an empty game_versions
            // array, and null loaders send an empty loaders array.
            if (mcVersion != null) {
                body.append(",\"loaders\":").append(array(loaders == null ? List.of() : loaders))
                        .append(",\"game_versions\":").append(array(mcVersion.isBlank() ? List.of() : List.of(mcVersion)));
            }
            body.append('}');
            // The response is an object keyed by hash, and each value is parsed as one version.
            Json hits = Json.parse(Http.postJson(url, body.toString()));
            for (String h : hits.keys()) {
                Version v = version(hits.get(h));
                if (v != null) out.put(h.toLowerCase(Locale.ROOT), v);
            }
        }
        return out;
    }

    // --- Розбір ----------------------------------------------------------------------

    private static Version version(Json v) {
        if (v == null || !v.isObject()) return null;
        // Без файла встановлювати нічого — пропускаємо.
        File file = file(v.get("files"));
        if (file == null) return null;
        List<Dependency> deps = new ArrayList<>();
        for (Json d : v.get("dependencies")) {
            String projectId = d.get("project_id").string("");
            String versionId = d.get("version_id").string("");
            // A dependency with neither a project ID nor a version ID is skipped.
            if (projectId.isBlank() && versionId.isBlank()) continue;
            deps.add(new Dependency(projectId, versionId, d.get("dependency_type").string("")));
        }
        return new Version(v.get("id").string(""), v.get("project_id").string(""),
                v.get("name").string(""), v.get("version_number").string(""),
                v.get("version_type").string("release"), file,
                v.get("game_versions").strings(), v.get("loaders").strings(), deps);
    }

    private static File file(Json files) {
        Json main = null;
        // The file marked primary wins; without one, the first file in the list is used.
        for (Json f : files) {
            if (main == null) main = f;
            if (f.get("primary").asBool(false)) {
                main = f;
                break;
            }
        }
        if (main == null) return null;
        String url = main.get("url").string("");
        String name = main.get("filename").string("");
        // A file without a URL or filename yields null, and version() then drops the whole
        // version.
        if (url.isBlank() || name.isBlank()) return null;
        return new File(url, name,
                main.get("hashes").get("sha1").string(""),
                main.get("hashes").get("sha512").string(""),
                main.get("size").asLong(0));
    }

    // --- Допоміжне ---------------------------------------------------------------------

    /**
     * Теги лоадерів модів на Modrinth. Для Quilt пробуємо і quilt-, і fabric-моди,
     * для Purpur — і paper-плагіни.
     */
    public static List<String> loaders(LoaderKind loader) {
        // The switch has no default branch, so every LoaderKind constant must have its own case
        // for this to compile.
        return switch (loader) {
            case FABRIC -> List.of("fabric");
            case QUILT -> List.of("quilt", "fabric");
            case FORGE -> List.of("forge");
            case NEOFORGE -> List.of("neoforge");
            case PAPER -> List.of("paper");
            case PURPUR -> List.of("purpur", "paper");
            case VANILLA -> List.of();
        };
    }

    private static String array(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            // Each item is wrapped in double quotes with embedded quotes escaped, so [a, b]
            // becomes ["a","b"].
            sb.append('"').append(items.get(i).replace("\"", "\\\"")).append('"');
        }
        return sb.append(']').toString();
    }

    private static String enc(String s) {
        // Form-style encoding, so a space becomes '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
