package renvotor.core.loaders;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import renvotor.core.Dirs;
import renvotor.core.Maven;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Lists and installs mod loaders. Fabric/Quilt arrive as profile documents
 * from their meta servers, Forge/NeoForge go through their own installer.
 */
public final class Loaders {
    /**
     * Both addresses end in a slash; the encoded Minecraft version, and for installs the loader
     * version, are appended as path segments.
     */
    private static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/loader/";

    private static final String QUILT_META = "https://meta.quiltmc.org/v3/versions/loader/";

    private static final String FORGE_METADATA = "https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml";

    private static final String FORGE_PROMOS = "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json";

    private static final String NEOFORGE_METADATA = "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml";

    private static final String NEOFORGE_LEGACY_METADATA = "https://maven.neoforged.net/releases/net/neoforged/forge/maven-metadata.xml";

    /**
     * Minimum library versions: any profile pinned below them is raised
     * before it is written.
     */
    private static final String ASM_MIN = "9.10.1";

    /**
     * Compared through compareVersions, which reads only digit runs, so this floor counts as 0,
     * 14, 0, 0, 8, 6.
     */
    private static final String MIXIN_MIN = "0.14.0+mixin.0.8.6";

    /** Version lists per kind and Minecraft version, kept for the session. */
    private static final Map<String, List<LoaderVersion>> CACHE = new ConcurrentHashMap<>();

    private Loaders() { }

    /**
     * Drops every cached list, including cached empty ones, so the next list() call fetches again.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * The versions worth offering for this kind. An empty list means no
     * build is known for this Minecraft version.
     */
    public static List<LoaderVersion> list(LoaderKind kind, String mcVersion) throws IOException {
        // Vanilla returns before the cache is consulted, so it never takes a slot.
        if (kind == LoaderKind.VANILLA) {
            return List.of();
        }
        String key = kind + "/" + mcVersion;
        List<LoaderVersion> cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        List<LoaderVersion> result = switch (kind) {
            case VANILLA -> List.of();
            case FABRIC -> fabricLike(FABRIC_META + enc(mcVersion));
            case QUILT -> fabricLike(QUILT_META + enc(mcVersion));
            case FORGE -> forge(mcVersion);
            case NEOFORGE -> neoforge(mcVersion);
            case PAPER, PURPUR -> Cores.list(kind, mcVersion);
        };
        // Empty results are cached too: a version with no builds stays empty until clearCache. Two
        // concurrent misses for one key may both fetch, and the later put wins.
        CACHE.put(key, result);
        return result;
    }

    /**
     * Installs a loader and returns the identifier of the version folder
     * the game should launch.
     */
    public static String install(LoaderKind kind, String mcVersion, String loaderVersion, VersionIndex index,
                                 Settings settings, Progress progress) throws IOException {
        return switch (kind) {
            case VANILLA -> mcVersion;
            case FABRIC -> installProfileJson(FABRIC_META + enc(mcVersion) + "/" + enc(loaderVersion)
                    + "/profile/json", progress);
            case QUILT -> installProfileJson(QUILT_META + enc(mcVersion) + "/" + enc(loaderVersion)
                    + "/profile/json", progress);
            case FORGE, NEOFORGE -> ForgeInstaller.install(kind, mcVersion, loaderVersion, index, settings,
                    progress);
            case PAPER, PURPUR -> throw new IOException(kind.title
                    + Lang.t(" — серверне ядро, клієнта з нього не буває."));
        };
    }

    public static String installerUrl(LoaderKind kind, String mcVersion) {
        return ForgeInstaller.installerUrl(kind, mcVersion);
    }

    /**
     * Encodes the value so it stays a single path segment or query value.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Fabric and Quilt are the same document with different addresses. */
    private static List<LoaderVersion> fabricLike(String url) throws IOException {
        List<LoaderVersion> result = new ArrayList<>();
        Json root;
        try {
            root = Http.getJson(url);
        } catch (Http.HttpError notPublished) {
            // An HTTP error is taken as "no loader for this Minecraft version".
            return List.of();
        }
        // Entries without loader.version are skipped rather than failing the whole list.
        for (Json entry : root) {
            Json loader = entry.get("loader");
            String version = loader.get("version").string(null);
            if (version == null) {
                continue;
            }
            // When the server omits "stable", a version containing a dash counts as a pre-release,
            // so "0.16.0-beta.1" is unstable.
            boolean stable = loader.get("stable").asBool(!version.contains("-"));
            result.add(new LoaderVersion(version, version, stable, false));
        }
        // The server's order is kept; only the first stable entry becomes recommended.
        return markFirst(result);
    }

    /**
     * Fetches the profile document, raises stale libraries, puts the loader
     * first and writes it into the version folder.
     */
    private static String installProfileJson(String url, Progress progress) throws IOException {
        progress.status(Lang.t("Отримуємо профіль завантажувача"));
        Json profile = Json.parse(Http.get(url));
        // The id names both the version folder and the file inside it, so it must be non-blank.
        String id = profile.get("id").string(null);
        if (id == null || id.isBlank()) {
            throw new IOException(Lang.t("Мета-сервер не вказав id версії"));
        }
        // Both steps edit the in-memory profile before the single write, so the file on disk
        // always has the final form.
        raiseStaleLibraries(profile, progress);
        loaderFirst(profile);
        Dirs.writeString(Dirs.version(id).resolve(id + ".json"), profile.pretty());
        progress.log(Lang.t("Створено профіль ") + id);
        return id;
    }

    /** Raises libraries pinned below a known minimum version. */
    private static void raiseStaleLibraries(Json profile, Progress progress) {
        for (Json library : profile.get("libraries")) {
            String name = library.get("name").string(null);
            if (name == null) {
                continue;
            }
            // For example "org.ow2.asm:asm:9.6" gives group, artifact, version. A fourth
            // classifier part survives the join unchanged.
            String[] coordinates = name.split(":");
            if (coordinates.length < 3) {
                continue;
            }
            String floor = floorFor(coordinates[0], coordinates[1]);
            // Only ever raises: a version at or above the floor is left as it is.
            if (floor != null && compareVersions(coordinates[2], floor) < 0) {
                coordinates[2] = floor;
                library.put("name", String.join(":", coordinates));
                // The pinned download belongs to the old build.
                library.remove("downloads");
                // The hash and size also describe the old artifact and would not match the raised
                // version.
                library.remove("sha1");
                library.remove("size");
                progress.log(Lang.t("Піднято ") + name + " -> " + floor);
            }
        }
    }

    /**
     * Loader artifacts ahead of the other libraries. Stable: the order
     * inside each group is the profile's own.
     */
    private static void loaderFirst(Json profile) {
        Json libraries = profile.get("libraries");
        if (!libraries.isArray()) {
            return;
        }
        List<Json> loaders = new ArrayList<>();
        List<Json> rest = new ArrayList<>();
        for (Json library : libraries) {
            // A nameless library reads as "", splits into one part and lands in the rest.
            String name = library.get("name").string("");
            // group:artifact:version — only the second part decides.
            String[] coordinates = name.split(":");
            boolean loader = coordinates.length >= 2
                    && ("quilt-loader".equals(coordinates[1])
                            || "fabric-loader".equals(coordinates[1]));
            (loader ? loaders : rest).add(library);
        }
        // With one group empty there is nothing to reorder, and the profile is left untouched.
        if (loaders.isEmpty() || rest.isEmpty()) {
            return;
        }
        Json ordered = Json.array();
        for (Json library : loaders) {
            ordered.add(library);
        }
        for (Json library : rest) {
            ordered.add(library);
        }
        profile.put("libraries", ordered);
    }

    /** @return the pinned minimum for this module, or null when not pinned */
    private static String floorFor(String group, String artifact) {
        if ("org.ow2.asm".equals(group)) {
            return ASM_MIN;
        }
        if ("net.fabricmc".equals(group) && "sponge-mixin".equals(artifact)) {
            return MIXIN_MIN;
        }
        return null;
    }

    /**
     * Numeric comparison by components. Lexicographic string comparison is
     * wrong here: "9.10" sorts before "9.9".
     */
    private static int compareVersions(String a, String b) {
        // Splits on non-digit runs. "9.9" against "9.10.1" compares 9 = 9, then 9 < 10, so it is
        // below.
        String[] left = a.split("[^0-9]+");
        String[] right = b.split("[^0-9]+");
        // Missing trailing parts count as zero, so "9.10" equals "9.10.0".
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = part(left, i);
            int r = part(right, i);
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        // A leading non-digit yields an empty first part, read as zero. A run too long for an int
        // also reads as zero.
        if (i >= parts.length || parts[i].isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<LoaderVersion> forge(String mcVersion) throws IOException {
        Json promos;
        try {
            promos = Http.getJson(FORGE_PROMOS).get("promos");
        } catch (IOException | RuntimeException e) {
            // The promotions file is a nicety; the catalogue still works.
            promos = Json.object();
        }
        // Without promotions both are null, and no Forge build gets a badge.
        String recommended = promos.get(mcVersion + "-recommended").string(null);
        String latest = promos.get(mcVersion + "-latest").string(null);
        // The trailing dash keeps "1.20" from matching "1.20.1-..." builds.
        String prefix = mcVersion + "-";
        List<LoaderVersion> result = new ArrayList<>();
        for (String coordinate : Maven.versions(FORGE_METADATA)) {
            if (!coordinate.startsWith(prefix)) {
                continue;
            }
            String version = coordinate.substring(prefix.length());
            // "1.20.1-47.2.0" gives the label "47.2.0". Any suffix after a further dash is cut off
            // before matching against promotions.
            String build = version.contains("-")
                    ? version.substring(0, version.indexOf('-')) : version;
            boolean badge = build.equals(recommended);
            // Promoted builds count as stable even when marked beta. Only the recommended one gets
            // the badge; this list does not go through markFirst.
            boolean stable = badge || build.equals(latest) || !version.contains("beta");
            result.add(new LoaderVersion(coordinate, version, stable, badge));
        }
        return result;
    }

    /**
     * 1.20.1 lives on the old `forge` artifact, prefixed with the Minecraft
     * version; everything else on `neoforge`, matched through
     * {@link #mcVersionOf}.
     */
    private static List<LoaderVersion> neoforge(String mcVersion) throws IOException {
        List<LoaderVersion> result = new ArrayList<>();
        // Legacy labels drop the Minecraft prefix. If the legacy artifact has no match, the search
        // falls through to the new artifact with the list still empty.
        if ("1.20.1".equals(mcVersion)) {
            String prefix = mcVersion + "-";
            for (String coordinate : Maven.versions(NEOFORGE_LEGACY_METADATA)) {
                if (coordinate.startsWith(prefix)) {
                    result.add(new LoaderVersion(coordinate, coordinate.substring(prefix.length()),
                            !coordinate.contains("beta"), false));
                }
            }
            if (!result.isEmpty()) {
                return markFirst(result);
            }
        }
        for (String coordinate : Maven.versions(NEOFORGE_METADATA)) {
            if (mcVersion.equals(mcVersionOf(coordinate))) {
                // The label is the full coordinate, and alpha builds count as unstable here as
                // well.
                result.add(new LoaderVersion(coordinate, coordinate,
                        !coordinate.contains("beta") && !coordinate.contains("alpha"), false));
            }
        }
        return markFirst(result);
    }

    /** Marks the first stable build in the list as the recommended one. */
    static List<LoaderVersion> markFirst(List<LoaderVersion> versions) {
        // Edits the list in place, so the caller must pass a mutable list. A list with no stable
        // entry comes back without any badge.
        for (int i = 0; i < versions.size(); i++) {
            LoaderVersion version = versions.get(i);
            if (version.stable()) {
                versions.set(i, new LoaderVersion(version.id(), version.label(), true, true));
                break;
            }
        }
        return versions;
    }

    /**
     * `21.1.42` -> `1.21.1`; `26.1.0.4` -> `26.1`.
     *
     * The Minecraft version is read out of the NeoForge version. Unknown
     * shapes return null.
     */
    public static String mcVersionOf(String neoforge) {
        String[] head = neoforge.split("\\+", 2);
        String[] parts = head[0].split("-")[0].split("\\.");
        // A single part such as "21" has no Minecraft version to read.
        if (parts.length < 2) {
            return null;
        }
        final int major;
        try {
            major = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (major >= 26) {
            // Year scheme: "26.1.0.4" belongs to game 26.1, not 1.26.1. The
            // patch step is dropped when it is zero.
            if (parts.length < 3) {
                return null;
            }
            String version = parts[0] + "." + parts[1]
                    + ("0".equals(parts[2]) ? "" : "." + parts[2]);
            // A non-blank "+" suffix is kept as a qualifier.
            return head.length > 1 && !head[1].isBlank() ? version + "-" + head[1] : version;
        }
        // Older scheme: "21.0.5" becomes "1.21" and "20.4.80" becomes "1.20.4". Any "+" qualifier
        // is dropped.
        return "0".equals(parts[1]) ? "1." + parts[0] : "1." + parts[0] + "." + parts[1];
    }

}
