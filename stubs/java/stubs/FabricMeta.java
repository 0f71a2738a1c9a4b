// Stands in for the Fabric and Quilt metadata and mavens.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Fabric and Quilt metadata and mavens: meta.fabricmc.net/v2 and
 * meta.quiltmc.org/v3 (loader lists per game version, launcher profile JSON) and
 * maven.fabricmc.net / maven.quiltmc.org (any maven path: a small jar built for that coordinate,
 * with its .sha1). The loader jar carries fabric-installer.json / quilt_installer.json, by which the
 * stand-in game knows it runs under a loader; the profile's mainClass is the stand-in game.
 */
public final class FabricMeta implements HttpHandler {

    /** version, stable (Quilt's meta has no "stable"; the dash decides). */
    private static final String[][] FABRIC = {{"0.16.6-beta.1", "false"}, {"0.16.5", "true"}, {"0.16.4", "true"}};
    /**
     * The real metadata lists every published loader version; here each loader has only these
     * three.
     */
    private static final String[] QUILT = {"0.27.0-beta.1", "0.26.4", "0.26.3"};
    private static final String QUILT_MAVEN = "https://maven.quiltmc.org/repository/release/";
    private static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        boolean quilt = host.contains("quilt");
        if (host.startsWith("maven.")) {
            maven(ex, quilt ? path.replaceFirst("^/repository/release/", "") : path.substring(1), quilt);
            return;
        }
        String prefix = quilt ? "/v3/versions/loader/" : "/v2/versions/loader/";
        if (!path.startsWith(prefix)) {
            Stubs.text(ex, 404, "Not Found");
            return;
        }
        String[] p = path.substring(prefix.length()).split("/");
        String mc = p[0];
        if (Mojang.version(mc) == null) {
            // the real meta answers 400 for a game version it has no mappings for
            Stubs.json(ex, 400, Js.obj("error", "no mappings for " + mc));
            return;
        }
        if (p.length == 1) {
            Stubs.json(ex, list(mc, quilt));
        } else if (p.length == 4 && p[2].equals("profile") && p[3].equals("json")) {
            if (!known(p[1], quilt)) {
                Stubs.json(ex, 400, Js.obj("error", "no loader version " + p[1]));
                return;
            }
            Stubs.json(ex, profile(mc, p[1], quilt));
        } else {
            Stubs.text(ex, 404, "Not Found");
        }
    }

    private static boolean known(String version, boolean quilt) {
        if (quilt) return List.of(QUILT).contains(version);
        for (String[] f : FABRIC) if (f[0].equals(version)) return true;
        return false;
    }

    private static List<Object> list(String mc, boolean quilt) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> intermediary = Js.obj("maven", "net.fabricmc:intermediary:" + mc, "version", mc, "stable", true);
        if (quilt) {
            for (String v : QUILT) {
                // Here "build" is the low eight bits of the version string's hash, so it falls in
                // 0..255. The real meta gives the loader's actual build number instead.
                out.add(Js.obj("loader", Js.obj("separator", ".", "build", (long) v.hashCode() & 0xff,
                                "maven", "org.quiltmc:quilt-loader:" + v, "version", v),
                        "hashed", Js.obj("maven", "org.quiltmc:hashed:" + mc, "version", mc),
                        "intermediary", intermediary));
            }
        } else {
            for (String[] v : FABRIC) {
                out.add(Js.obj("loader", Js.obj("separator", ".", "build", (long) v[0].hashCode() & 0xff,
                                "maven", "net.fabricmc:fabric-loader:" + v[0], "version", v[0],
                                "stable", Boolean.parseBoolean(v[1])),
                        "intermediary", intermediary));
            }
        }
        return out;
    }

    private static Map<String, Object> profile(String mc, String loader, boolean quilt) {
        String release = Js.str(Mojang.version(mc), "releaseTime");
        List<Object> libs = new ArrayList<>();
        // The real Fabric profile also lists asm-analysis, asm-commons and asm-util; this one has
        // only the libraries added below.
        libs.add(lib("org.ow2.asm:asm:9.6", FABRIC_MAVEN, false));
        libs.add(lib("org.ow2.asm:asm-tree:9.6", FABRIC_MAVEN, false));
        libs.add(lib("net.fabricmc:sponge-mixin:0.13.3+mixin.0.8.5", FABRIC_MAVEN, false));
        libs.add(lib("net.fabricmc:intermediary:" + mc, FABRIC_MAVEN, false));
        if (quilt) libs.add(lib("org.quiltmc:quilt-loader:" + loader, QUILT_MAVEN, true));
        else libs.add(lib("net.fabricmc:fabric-loader:" + loader, FABRIC_MAVEN, false));
        String id = (quilt ? "quilt-loader-" : "fabric-loader-") + loader + "-" + mc;
        return Js.obj("id", id, "inheritsFrom", mc, "releaseTime", release, "time", release, "type", "release",
                "mainClass", "stubs.game.Client",
                "arguments", Js.obj("game", Js.arr(), "jvm", Js.arr("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                "libraries", libs);
    }

    private static Map<String, Object> lib(String name, String url, boolean quilt) {
        byte[] jar = jar(name, quilt);
        return Js.obj("name", name, "url", url, "sha1", Jars.sha1(jar), "size", (long) jar.length);
    }

    /** The jar of a coordinate: its pom.properties, and the installer json for loader jars. */
    private static byte[] jar(String name, boolean quilt) {
        String[] p = name.split(":");
        var entries = Jars.entries("META-INF/maven/" + p[0] + "/" + p[1] + "/pom.properties",
                "groupId=" + p[0] + "\nartifactId=" + p[1] + "\nversion=" + p[2] + "\n");
        if (p[1].equals("fabric-loader")) {
            entries.putAll(Jars.entries("fabric-installer.json", Js.write(Js.obj("version", 2L,
                    "mainClass", Js.obj("client", "stubs.game.Client", "server", "stubs.game.Server")))));
        }
        if (p[1].equals("quilt-loader") || quilt) {
            entries.putAll(Jars.entries("quilt_installer.json", Js.write(Js.obj("version", 1L,
                    "mainClass", Js.obj("client", "stubs.game.Client", "server", "stubs.game.Server")))));
        }
        return Jars.of(entries);
    }

    /** group/artifact/version/artifact-version.jar (or .jar.sha1, .pom) built for that coordinate. */
    private static void maven(HttpExchange ex, String path, boolean quilt) throws IOException {
        String[] p = path.split("/");
        if (p.length < 4) {
            Stubs.text(ex, 404, "Not Found");
            return;
        }
        String file = p[p.length - 1], version = p[p.length - 2], artifact = p[p.length - 3];
        String group = String.join(".", java.util.Arrays.copyOf(p, p.length - 3));
        String base = artifact + "-" + version;
        if (!file.startsWith(base)) {
            Stubs.text(ex, 404, "Not Found");
            return;
        }
        byte[] jar = jar(group + ":" + artifact + ":" + version, quilt && artifact.equals("quilt-loader"));
        if (file.equals(base + ".jar")) Stubs.send(ex, 200, "application/java-archive", jar);
        else if (file.equals(base + ".jar.sha1")) Stubs.text(ex, 200, Jars.sha1(jar));
        else if (file.equals(base + ".pom")) {
            // This POM carries only the coordinate. The real mavens serve the published POM, which
            // also declares the artifact's dependencies.
            Stubs.send(ex, 200, "text/xml", ("<project><modelVersion>4.0.0</modelVersion><groupId>" + group
                    + "</groupId><artifactId>" + artifact + "</artifactId><version>" + version + "</version></project>")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } else Stubs.text(ex, 404, "Not Found");
    }
}
