package renvotor.core.loaders;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import renvotor.core.GameRunner;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Серверні ядра Paper і Purpur: збірки для версії гри з їхніх download API.
 * Сам jar качає ServerInstaller.
 */
public final class Cores {
    /** Paper (Fill v3): масив збірок, найновіша перша. */
    private static final String PAPER_BUILDS = "https://fill.papermc.io/v3/projects/paper/versions/";

    /** Purpur: {"builds":{"latest","all":[…]}}, all — за зростанням. */
    private static final String PURPUR_API = "https://api.purpurmc.org/v2/purpur/";

    /** PaperMC просить описовий User-Agent. */
    private static final String USER_AGENT = "RenvoTor/" + GameRunner.LAUNCHER_VERSION + " minecraft-server-updater";

    private Cores() { }

    /**
     * Збірки ядра для версії гри, найновіша перша; перша стабільна — рекомендована. Порожній
     * список — ядро цієї версії не підтримує; IOException — немає зв'язку.
     */
    public static List<LoaderVersion> list(LoaderKind kind, String mcVersion) throws IOException {
        List<LoaderVersion> result = new ArrayList<>();
        try {
            switch (kind) {
                case PAPER -> {
                    Json builds = Json.parse(Http.get(PAPER_BUILDS + enc(mcVersion) + "/builds",
                            "User-Agent", USER_AGENT));
                    for (Json build : builds) {
                        String id = build.get("id").string(null);
                        if (id == null) {
                            long number = build.get("id").asLong(-1);
                            if (number < 0) {
                                continue;
                            }
                            id = Long.toString(number);
                        }
                        // Channels are ALPHA, BETA, STABLE and RECOMMENDED.
                        String channel = build.get("channel").string("");
                        boolean stable = "STABLE".equalsIgnoreCase(channel) || "RECOMMENDED".equalsIgnoreCase(channel);
                        result.add(new LoaderVersion(id, "#" + id, stable, false));
                    }
                }
                case PURPUR -> {
                    Json all = Http.getJson(PURPUR_API + enc(mcVersion)).get("builds").get("all");
                    // Purpur lists oldest first and has no channels: every build counts as stable.
                    for (Json build : all) {
                        String id = build.string(null);
                        if (id == null) {
                            long number = build.asLong(-1);
                            if (number < 0) {
                                continue;
                            }
                            id = Long.toString(number);
                        }
                        result.add(0, new LoaderVersion(id, "#" + id, true, false));
                    }
                }
                default -> throw new IllegalArgumentException(kind.title + Lang.t(" — не серверне ядро"));
            }
        } catch (Http.HttpError notPublished) {
            // An HTTP error (404 for an unknown version) means "no builds for this version".
            return new ArrayList<>();
        }
        return Loaders.markFirst(result);
    }

    /**
     * Номер збірки для встановлення: з порожнім wanted — рекомендована (інакше найновіша),
     * з непорожнім — саме вона, якщо така є.
     */
    public static String resolveBuild(LoaderKind kind, String mcVersion, String wanted) throws IOException {
        List<LoaderVersion> builds = list(kind, mcVersion);
        if (builds.isEmpty()) {
            throw new IOException(kind.title + Lang.t(" не має збірок для ") + mcVersion);
        }
        if (wanted == null || wanted.isBlank()) {
            for (LoaderVersion build : builds) {
                if (build.recommended()) {
                    return build.id();
                }
            }
            return builds.get(0).id();
        }
        String build = wanted.trim();
        for (LoaderVersion candidate : builds) {
            if (candidate.id().equals(build)) {
                return candidate.id();
            }
        }
        throw new IOException(kind.title + " " + mcVersion + Lang.t(": збірки #") + build + Lang.t(" не знайдено"));
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
