// Stands in for the server side of Fabric's and Quilt's meta servers (meta.fabricmc.net,
// meta.quiltmc.org).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the server side of Fabric's and Quilt's meta servers (meta.fabricmc.net,
 * meta.quiltmc.org): Fabric's installer list ({@code /v2/versions/installer}) and its server
 * launcher jar ({@code /v2/versions/loader/<mc>/<loader>/<installer>/server/jar}), and Quilt's
 * server profile ({@code /v3/versions/loader/<mc>/<loader>/server/json}). The launcher jar is the
 * stand-in server ({@code stubs.game.Server}) packed at run time; the Quilt profile names that
 * class as its main class, which the server's own server.jar (Mojang's stand-in) supplies. Every
 * other path goes on to the handler that had the host before.
 */
public final class ServerLaunchers implements HttpHandler {

    private static final Pattern FABRIC_JAR = Pattern.compile(
            "/v2/versions/loader/([^/]+)/([^/]+)/([^/]+)/server/jar");
    private static final Pattern QUILT_JSON = Pattern.compile("/v3/versions/loader/([^/]+)/([^/]+)/server/json");
    private static final String VERSION = "[0-9A-Za-z.+_-]+";
    private static final String INSTALLER = "1.0.1";

    private final HttpHandler rest;

    public ServerLaunchers(HttpHandler rest) {
        this.rest = rest;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Stubs.path(ex);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
        Matcher fabric = FABRIC_JAR.matcher(path);
        Matcher quilt = QUILT_JSON.matcher(path);
        if (host.startsWith("meta.fabricmc.net") && path.equals("/v2/versions/installer")) {
            Stubs.json(ex, Js.arr(Js.obj(
                    "url", "https://maven.fabricmc.net/net/fabricmc/fabric-installer/" + INSTALLER
                            + "/fabric-installer-" + INSTALLER + ".jar",
                    "maven", "net.fabricmc:fabric-installer:" + INSTALLER,
                    "version", INSTALLER, "stable", true)));
        } else if (host.startsWith("meta.fabricmc.net") && fabric.matches()) {
            String mc = fabric.group(1), loader = fabric.group(2), installer = fabric.group(3);
            if (!mc.matches(VERSION) || !loader.matches("\\d+\\.\\d+\\.\\d+.*") || !installer.equals(INSTALLER)) {
                Stubs.text(ex, 400, "unknown loader or installer version");
                return;
            }
            byte[] jar = Jars.build("stubs.game.Server", List.of("stubs/game/Server", "stubs/game/NbtOut"),
                    Jars.entries("fabric-server-launch.properties",
                            "launch.mainClass=net.fabricmc.loader.impl.launch.knot.KnotServer\n"
                                    + "game.version=" + mc + "\nloader.version=" + loader + "\n"));
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"fabric-server-mc." + mc
                    + "-loader." + loader + "-launcher." + installer + ".jar\"");
            Stubs.send(ex, 200, "application/java-archive", jar);
        } else if (host.startsWith("meta.quiltmc.org") && quilt.matches()) {
            String mc = quilt.group(1), loader = quilt.group(2);
            if (!mc.matches(VERSION) || !loader.matches("\\d+\\.\\d+\\.\\d+.*")) {
                Stubs.text(ex, 400, "unknown loader version");
                return;
            }
            Stubs.json(ex, Js.obj(
                    "id", "quilt-loader-" + loader + "-" + mc,
                    "inheritsFrom", mc,
                    "type", "release",
                    "mainClass", "stubs.game.Server",
                    "arguments", Js.obj("game", Js.arr()),
                    "libraries", Js.arr(Js.obj("name", "org.quiltmc:quilt-loader:" + loader,
                            "url", "https://maven.quiltmc.org/repository/release/"))));
        } else {
            rest.handle(ex);
        }
    }
}
