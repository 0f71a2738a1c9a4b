// Stands in for one more Modrinth project (api.modrinth.com/v2 and cdn.modrinth.com), in front of
// the Modrinth stand-in.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for one more Modrinth project (api.modrinth.com/v2 and cdn.modrinth.com), in front of
 * the {@link Modrinth} stand-in: "old-hud", a Fabric/Quilt mod whose only build is for Minecraft
 * 1.20.1, so a lookup for any newer version finds nothing (as for a mod its authors never ported).
 * Its project, versions (filtered by game_versions / loaders as Modrinth does), version by id and
 * its real jar (SHA-1, SHA-512 and size computed from the bytes) are served here; every other
 * request goes to the wrapped handler.
 */
public final class ModrinthOlder implements HttpHandler {

    private static final String SLUG = "old-hud";
    private static final String PROJECT_ID = "OLDhud01";
    private static final String VERSION_ID = "OLDhudV1";
    private static final String MC = "1.20.1";
    private static final String NUMBER = "2.3.0+mc" + MC;
    private static final String FILE = SLUG + "-" + NUMBER + ".jar";
    private static final String CDN_PATH = "/data/" + PROJECT_ID + "/versions/" + VERSION_ID + "/" + FILE;

    private final HttpHandler next;

    public ModrinthOlder(HttpHandler next) {
        this.next = next;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        if (host.equals("cdn.modrinth.com")) {
            if (path.equals(CDN_PATH)) Stubs.send(ex, 200, "application/java-archive", jar());
            else next.handle(ex);
            return;
        }
        String[] p = path.startsWith("/v2/") ? path.substring(4).split("/") : new String[0];
        boolean ours = p.length >= 2 && (p[1].equals(SLUG) || p[1].equals(PROJECT_ID));
        if (p.length == 2 && p[0].equals("project") && ours) {
            Stubs.json(ex, Js.obj("id", PROJECT_ID, "slug", SLUG, "project_type", "mod", "title", "Old HUD",
                    "description", "A status HUD that was never ported past 1.20.1", "loaders", Js.arr("fabric", "quilt"),
                    "game_versions", Js.arr(MC), "downloads", 48000L));
        } else if (p.length == 3 && p[0].equals("project") && ours && p[2].equals("version")) {
            Map<String, String> q = Stubs.query(ex);
            List<Object> gv = q.containsKey("game_versions") ? Js.list(Js.parse(q.get("game_versions"))) : List.of();
            List<Object> lo = q.containsKey("loaders") ? Js.list(Js.parse(q.get("loaders"))) : List.of();
            List<Object> out = new ArrayList<>();
            boolean gameOk = gv.isEmpty() || gv.contains(MC);
            boolean loaderOk = lo.isEmpty() || lo.contains("fabric") || lo.contains("quilt");
            if (gameOk && loaderOk) out.add(version(Stubs.base(ex).replace("api.", "cdn.")));
            Stubs.json(ex, out);
        } else if (p.length == 2 && p[0].equals("version") && p[1].equals(VERSION_ID)) {
            Stubs.json(ex, version(Stubs.base(ex).replace("api.", "cdn.")));
        } else {
            next.handle(ex);
        }
    }

    private static Map<String, Object> version(String cdn) {
        byte[] data = jar();
        return Js.obj("id", VERSION_ID, "project_id", PROJECT_ID, "name", "Old HUD 2.3.0", "version_number", NUMBER,
                "version_type", "release", "game_versions", Js.arr(MC), "loaders", Js.arr("fabric", "quilt"),
                "dependencies", Js.arr(), "date_published", "2023-07-01T10:00:00Z", "downloads", 48000L,
                "files", Js.arr(Js.obj("hashes", Js.obj("sha1", Jars.sha1(data), "sha512", Jars.digest("SHA-512", data)),
                        "url", cdn + CDN_PATH, "filename", FILE, "primary", true, "size", (long) data.length)));
    }

    private static byte[] jar() {
        return Jars.of(Jars.entries("fabric.mod.json", Js.write(Js.obj("schemaVersion", 1L, "id", "old_hud",
                "version", NUMBER, "name", "Old HUD", "environment", "client", "depends", Js.obj("minecraft", MC)))));
    }
}
