// Stands in for Modrinth's modpacks (api.modrinth.com/v2 and cdn.modrinth.com), in front of the
// Modrinth stand-in.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for Modrinth's modpacks (api.modrinth.com/v2 and cdn.modrinth.com), in front of the
 * {@link Modrinth} stand-in: "cozy-pack", a Fabric 0.16.5 pack for Minecraft 1.21.1. Its search hit
 * (for searches with the facet project_type:modpack), project, versions, version by id, the .mrpack
 * itself (modrinth.index.json naming one mod jar with its real SHA-1/SHA-512 and size, plus
 * overrides/) and that mod jar are served here; every other request goes to the wrapped handler.
 */
public final class ModrinthPacks implements HttpHandler {

    private static final String SLUG = "cozy-pack";
    private static final String TITLE = "Cozy Pack";
    private static final String ABOUT = "A small Fabric pack with a HUD mod and its config";
    private static final String PROJECT_ID = "COZYpk01";
    private static final String VERSION_ID = "COZYpkV1";
    private static final String MC = "1.21.1";
    private static final String LOADER = "0.16.5";
    private static final String NUMBER = "1.0.0";
    private static final String PACK_FILE = SLUG + "-" + NUMBER + ".mrpack";
    private static final String PACK_PATH = "/data/" + PROJECT_ID + "/versions/" + VERSION_ID + "/" + PACK_FILE;
    private static final String MOD_FILE = "cozy-hud-" + NUMBER + ".jar";
    private static final String MOD_PATH = "/data/" + PROJECT_ID + "/files/" + MOD_FILE;

    private final HttpHandler next;

    public ModrinthPacks(HttpHandler next) {
        this.next = next;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        String cdn = "https://cdn.modrinth.com";
        if (host.equals("cdn.modrinth.com")) {
            if (path.equals(PACK_PATH)) Stubs.send(ex, 200, "application/x-modrinth-modpack+zip", pack(cdn));
            else if (path.equals(MOD_PATH)) Stubs.send(ex, 200, "application/java-archive", mod());
            else next.handle(ex);
            return;
        }
        String[] p = path.startsWith("/v2/") ? path.substring(4).split("/") : new String[0];
        boolean ours = p.length >= 2 && (p[1].equals(SLUG) || p[1].equalsIgnoreCase(PROJECT_ID));
        Map<String, String> q = Stubs.query(ex);
        // Any facets text that contains project_type:modpack counts as a match, and no other facet
        // such as categories or versions narrows the hits, whereas Modrinth applies every facet
        // given.
        if (p.length == 1 && p[0].equals("search") && q.getOrDefault("facets", "").contains("project_type:modpack")) {
            String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
            // The query is matched as a plain substring of slug, title and description joined
            // together, unlike Modrinth's ranked full-text search; an empty query returns the
            // pack.
            boolean match = query.isEmpty() || (SLUG + " " + TITLE + " " + ABOUT).toLowerCase(Locale.ROOT).contains(query);
            List<Object> hits = new ArrayList<>();
            if (match) hits.add(Js.obj("project_id", PROJECT_ID, "project_type", "modpack", "slug", SLUG,
                    "author", "stand-in", "title", TITLE, "description", ABOUT, "categories", Js.arr("fabric"),
                    "versions", Js.arr(MC), "downloads", 1200L, "icon_url", "", "license", "MIT"));
            // The offset parameter is ignored and offset is always 0, and limit is echoed back but
            // never cuts the hits, whereas Modrinth pages results by offset and limit.
            Stubs.json(ex, Js.obj("hits", hits, "offset", 0L, "limit", Long.parseLong(q.getOrDefault("limit", "10")),
                    "total_hits", (long) hits.size()));
        } else if (p.length == 2 && p[0].equals("project") && ours) {
            Stubs.json(ex, Js.obj("id", PROJECT_ID, "slug", SLUG, "project_type", "modpack", "title", TITLE,
                    "description", ABOUT, "loaders", Js.arr("fabric"), "game_versions", Js.arr(MC), "downloads", 1200L));
        } else if (p.length == 3 && p[0].equals("project") && ours && p[2].equals("version")) {
            List<Object> gv = q.containsKey("game_versions") ? Js.list(Js.parse(q.get("game_versions"))) : List.of();
            List<Object> lo = q.containsKey("loaders") ? Js.list(Js.parse(q.get("loaders"))) : List.of();
            List<Object> out = new ArrayList<>();
            if ((gv.isEmpty() || gv.contains(MC)) && (lo.isEmpty() || lo.contains("fabric"))) out.add(version(cdn));
            Stubs.json(ex, out);
        } else if (p.length == 2 && p[0].equals("version") && p[1].equals(VERSION_ID)) {
            Stubs.json(ex, version(cdn));
        } else {
            next.handle(ex);
        }
    }

    private static Map<String, Object> version(String cdn) {
        byte[] data = pack(cdn);
        return Js.obj("id", VERSION_ID, "project_id", PROJECT_ID, "name", TITLE + " " + NUMBER, "version_number", NUMBER,
                "version_type", "release", "game_versions", Js.arr(MC), "loaders", Js.arr("fabric"),
                "dependencies", Js.arr(), "date_published", "2024-09-01T10:00:00Z", "downloads", 1200L,
                "files", Js.arr(Js.obj("hashes", Js.obj("sha1", Jars.sha1(data), "sha512", Jars.digest("SHA-512", data)),
                        "url", cdn + PACK_PATH, "filename", PACK_FILE, "primary", true, "size", (long) data.length)));
    }

    /** The .mrpack: the index with the mod's real hashes and size, and overrides/ with a config. */
    private static byte[] pack(String cdn) {
        byte[] mod = mod();
        String index = Js.write(Js.obj("formatVersion", 1L, "game", "minecraft", "versionId", NUMBER, "name", TITLE,
                "summary", ABOUT,
                "files", Js.arr(Js.obj("path", "mods/" + MOD_FILE,
                        "hashes", Js.obj("sha1", Jars.sha1(mod), "sha512", Jars.digest("SHA-512", mod)),
                        "env", Js.obj("client", "required", "server", "optional"),
                        "downloads", Js.arr(cdn + MOD_PATH), "fileSize", (long) mod.length)),
                "dependencies", Js.obj("minecraft", MC, "fabric-loader", LOADER)));
        return Jars.of(Jars.entries("modrinth.index.json", index,
                "overrides/config/cozy-hud.properties", "# Cozy HUD\nposition=top-left\nscale=1.0\n"));
    }

    private static byte[] mod() {
        return Jars.of(Jars.entries("fabric.mod.json", Js.write(Js.obj("schemaVersion", 1L, "id", "cozy_hud",
                "version", NUMBER, "name", "Cozy HUD", "description", "A tidy status HUD", "environment", "client",
                "depends", Js.obj("minecraft", MC)))));
    }
}
