// Stands in for Mojang's game metadata and downloads.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Mojang's game metadata and downloads:
 * piston-meta.mojang.com (version manifest v2, version JSONs, asset indexes, Java runtime index and
 * manifests), piston-data.mojang.com (client.jar, server.jar, log config, runtime files),
 * libraries.minecraft.net (libraries by maven path) and resources.download.minecraft.net (asset
 * objects by hash). The client and server jars are the stand-in game ({@code stubs.game.Client})
 * and server ({@code stubs.game.Server}) packed at run time; every SHA-1 and size is the real one
 * of the bytes served.
 */
public final class Mojang implements HttpHandler {

    /** id, type, releaseTime, Java major, asset index id. */
    private static final String[][] VERSIONS = {
            {"1.21.1", "release", "2024-08-08T12:24:45+00:00", "21", "17"},
            {"24w14a", "snapshot", "2024-04-03T12:48:07+00:00", "21", "16"},
            {"1.20.1", "release", "2023-06-12T13:25:51+00:00", "17", "5"},
    };

    /** Blobs served by SHA-1 (piston-meta /v1/packages, piston-data /v1/objects, asset objects). */
    private static final Map<String, byte[]> BLOBS = new ConcurrentHashMap<>();
    /** Library jars by maven path (libraries.minecraft.net). */
    private static final Map<String, byte[]> LIBRARIES = new ConcurrentHashMap<>();
    /** The version JSON of each id, as served. */
    private static final Map<String, Object> VERSION_JSONS = new LinkedHashMap<>();
    private static Object manifest;
    private static Object runtimes;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        init();
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        switch (host) {
            case "piston-meta.mojang.com", "launchermeta.mojang.com" -> {
                if (path.equals("/mc/game/version_manifest_v2.json")) {
                    Stubs.json(ex, manifest);
                } else if (path.equals("/mc/game/version_manifest.json")) {
                    // v1: the same list without sha1/complianceLevel
                    List<Object> versions = new ArrayList<>();
                    for (Object v : Js.list(manifest, "versions")) {
                        Map<String, Object> copy = new LinkedHashMap<>(Js.map(v));
                        copy.remove("sha1");
                        copy.remove("complianceLevel");
                        versions.add(copy);
                    }
                    Stubs.json(ex, Js.obj("latest", Js.at(manifest, "latest"), "versions", versions));
                } else if (path.startsWith("/v1/products/java-runtime/") && path.endsWith("/all.json")) {
                    Stubs.json(ex, runtimes);
                } else {
                    blob(ex, path, "/v1/packages/", "application/json");
                }
            }
            case "piston-data.mojang.com" -> blob(ex, path, "/v1/objects/", "application/octet-stream");
            case "resources.download.minecraft.net" -> {
                // /<hh>/<hash>
                String[] parts = path.split("/");
                // Any leading part of the hash is accepted as the folder, so "/5/5b..." finds the
                // same blob as "/5b/5b...", whereas the real host files each object under exactly
                // the first two hex digits of its hash.
                byte[] data = parts.length == 3 && parts[2].startsWith(parts[1]) ? BLOBS.get(parts[2]) : null;
                if (data == null) Stubs.text(ex, 404, "Not Found");
                else Stubs.send(ex, 200, "application/octet-stream", data);
            }
            case "libraries.minecraft.net" -> {
                byte[] data = LIBRARIES.get(path.substring(1));
                if (data == null) Stubs.text(ex, 404, "Not Found");
                else Stubs.send(ex, 200, "application/java-archive", data);
            }
            default -> Stubs.text(ex, 404, "Not Found");
        }
    }

    private static void blob(HttpExchange ex, String path, String prefix, String type) throws IOException {
        if (!path.startsWith(prefix)) {
            Stubs.text(ex, 404, "Not Found");
            return;
        }
        String rest = path.substring(prefix.length());
        int slash = rest.indexOf('/');
        byte[] data = BLOBS.get(slash < 0 ? rest : rest.substring(0, slash));
        if (data == null) Stubs.text(ex, 404, "Not Found");
        else Stubs.send(ex, 200, type, data);
    }

    // ---------------------------------------------------------------- the data

    /** The version JSON of a stand-in version (for other stand-ins, e.g. loaders), or null. */
    public static Map<String, Object> version(String id) {
        init();
        Object v = VERSION_JSONS.get(id);
        return v == null ? null : Js.map(v);
    }

    /** The ids of the stand-in game versions, newest first. */
    public static List<String> versionIds() {
        List<String> ids = new ArrayList<>();
        for (String[] v : VERSIONS) ids.add(v[0]);
        return ids;
    }

    /** Stores bytes to be served by SHA-1 and returns the SHA-1. */
    static String store(byte[] data) {
        String sha1 = Jars.sha1(data);
        BLOBS.put(sha1, data);
        return sha1;
    }

    private static Map<String, Object> download(byte[] data, String url) {
        return Js.obj("sha1", store(data), "size", (long) data.length, "url", url);
    }

    private static String dataUrl(byte[] data, String name) {
        return "https://piston-data.mojang.com/v1/objects/" + Jars.sha1(data) + "/" + name;
    }

    private static synchronized void init() {
        if (manifest != null) return;
        Map<String, Object> logging = logging();
        List<Object> libraries = libraries();
        List<Object> entries = new ArrayList<>();
        for (String[] v : VERSIONS) {
            String id = v[0];
            byte[] client = gameJar(id, v, stubs.game.Client.class);
            byte[] server = gameJar(id, v, stubs.game.Server.class);
            Map<String, Object> assetIndex = assetIndex(v[4], id);
            int major = Integer.parseInt(v[3]);
            Map<String, Object> json = Js.obj(
                    "arguments", arguments(),
                    "assetIndex", assetIndex,
                    "assets", v[4],
                    "complianceLevel", 1L,
                    "downloads", Js.obj(
                            "client", download(client, dataUrl(client, "client.jar")),
                            "server", download(server, dataUrl(server, "server.jar"))),
                    "id", id,
                    "javaVersion", Js.obj("component", major >= 21 ? "java-runtime-delta" : "java-runtime-gamma",
                            "majorVersion", (long) major),
                    "libraries", libraries,
                    "logging", logging,
                    "mainClass", "stubs.game.Client",
                    "minimumLauncherVersion", 21L,
                    "releaseTime", v[2],
                    "time", v[2],
                    "type", v[1]);
            VERSION_JSONS.put(id, json);
            byte[] text = Js.write(json).getBytes(StandardCharsets.UTF_8);
            String sha1 = store(text);
            entries.add(Js.obj("id", id, "type", v[1],
                    "url", "https://piston-meta.mojang.com/v1/packages/" + sha1 + "/" + id + ".json",
                    "time", v[2], "releaseTime", v[2], "sha1", sha1, "complianceLevel", 1L));
        }
        String release = null, snapshot = null;
        for (String[] v : VERSIONS) {
            if (release == null && v[1].equals("release")) release = v[0];
            if (snapshot == null && v[1].equals("snapshot")) snapshot = v[0];
        }
        runtimes = runtimes();
        manifest = Js.obj("latest", Js.obj("release", release, "snapshot", snapshot), "versions", entries);
    }

    /** The game's (or server's) jar: the stand-in main class, the NBT writer and version.json, as in the real jars. */
    private static byte[] gameJar(String id, String[] v, Class<?> main) {
        // world_version and protocol_version are the same for every id here, while the real jars
        // carry values that differ between game versions.
        String versionJson = Js.write(Js.obj("id", id, "name", id, "world_version", 3955L,
                "protocol_version", 767L, "java_version", Long.parseLong(v[3]),
                "build_time", v[2], "stable", v[1].equals("release")));
        return Jars.build(main.getName(), List.of(Jars.prefix(main), Jars.prefix(stubs.game.NbtOut.class)),
                Jars.entries("version.json", versionJson));
    }

    private static Map<String, Object> arguments() {
        List<Object> game = Js.arr("--username", "${auth_player_name}", "--version", "${version_name}",
                "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}",
                feature("is_demo_user", "--demo"),
                feature("has_custom_resolution", Js.arr("--width", "${resolution_width}", "--height", "${resolution_height}")),
                feature("has_quick_plays_support", Js.arr("--quickPlayPath", "${quickPlayPath}")),
                feature("is_quick_play_singleplayer", Js.arr("--quickPlaySingleplayer", "${quickPlaySingleplayer}")),
                feature("is_quick_play_multiplayer", Js.arr("--quickPlayMultiplayer", "${quickPlayMultiplayer}")),
                feature("is_quick_play_realms", Js.arr("--quickPlayRealms", "${quickPlayRealms}")));
        List<Object> jvm = Js.arr(
                Js.obj("rules", Js.arr(Js.obj("action", "allow", "os", Js.obj("name", "osx"))),
                        "value", Js.arr("-XstartOnFirstThread")),
                Js.obj("rules", Js.arr(Js.obj("action", "allow", "os", Js.obj("arch", "x86"))), "value", "-Xss1M"),
                "-Djava.library.path=${natives_directory}", "-Djna.tmpdir=${natives_directory}",
                "-Dorg.lwjgl.system.SharedLibraryExtractPath=${natives_directory}",
                "-Dminecraft.launcher.brand=${launcher_name}", "-Dminecraft.launcher.version=${launcher_version}",
                "-cp", "${classpath}");
        return Js.obj("game", game, "jvm", jvm);
    }

    private static Map<String, Object> feature(String name, Object value) {
        return Js.obj("rules", Js.arr(Js.obj("action", "allow", "features", Js.obj(name, true))), "value", value);
    }

    /** Two libraries: a plain one and an LWJGL with its Linux natives (new style: a classifier library with rules). */
    private static List<Object> libraries() {
        List<Object> libs = new ArrayList<>();
        libs.add(library("com.mojang:logging:1.2.7", null, Jars.of(Jars.entries(
                "META-INF/mojang-logging.properties", "name=logging\nversion=1.2.7\n"))));
        libs.add(library("org.lwjgl:lwjgl:3.3.3", null, Jars.of(Jars.entries(
                "META-INF/lwjgl.properties", "version=3.3.3\n"))));
        for (String[] os : new String[][]{{"linux", "linux"}, {"osx", "macos"}, {"windows", "windows"}}) {
            String lib = os[0].equals("windows") ? "lwjgl.dll" : os[0].equals("osx") ? "liblwjgl.dylib" : "liblwjgl.so";
            // Each natives jar holds only a .sha1 text and a properties file, not a shared
            // library, whereas the real LWJGL natives jars carry the native library itself.
            byte[] jar = Jars.of(Jars.entries(
                    os[1] + "/x64/org/lwjgl/" + lib + ".sha1", Jars.sha1(("lwjgl 3.3.3 " + os[1]).getBytes(StandardCharsets.UTF_8)) + "\n",
                    "META-INF/lwjgl-natives.properties", "platform=" + os[1] + "\narch=x64\n"));
            libs.add(library("org.lwjgl:lwjgl:3.3.3:natives-" + os[1],
                    Js.arr(Js.obj("action", "allow", "os", Js.obj("name", os[0]))), jar));
        }
        return libs;
    }

    private static Map<String, Object> library(String name, List<Object> rules, byte[] jar) {
        String path = mavenPath(name);
        LIBRARIES.put(path, jar);
        Map<String, Object> artifact = Js.obj("path", path, "sha1", Jars.sha1(jar), "size", (long) jar.length,
                "url", "https://libraries.minecraft.net/" + path);
        Map<String, Object> lib = Js.obj("downloads", Js.obj("artifact", artifact), "name", name);
        if (rules != null) lib.put("rules", rules);
        return lib;
    }

    /** group:artifact:version[:classifier] -> maven path. */
    public static String mavenPath(String name) {
        String[] p = name.split(":");
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }

    private static Map<String, Object> logging() {
        String xml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <Configuration status="WARN">
                    <Appenders>
                        <Console name="SysOut" target="SYSTEM_OUT">
                            <XMLLayout />
                        </Console>
                        <RollingRandomAccessFile name="File" fileName="logs/latest.log" filePattern="logs/%d{yyyy-MM-dd}-%i.log.gz">
                            <PatternLayout pattern="[%d{HH:mm:ss}] [%t/%level]: %msg{nolookups}%n" />
                            <Policies>
                                <TimeBasedTriggeringPolicy />
                                <OnStartupTriggeringPolicy />
                            </Policies>
                        </RollingRandomAccessFile>
                    </Appenders>
                    <Loggers>
                        <Root level="info">
                            <filters>
                                <MarkerFilter marker="NETWORK_PACKETS" onMatch="DENY" onMismatch="NEUTRAL" />
                            </filters>
                            <AppenderRef ref="SysOut"/>
                            <AppenderRef ref="File"/>
                        </Root>
                    </Loggers>
                </Configuration>
                """;
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        return Js.obj("client", Js.obj(
                "argument", "-Dlog4j.configurationFile=${path}",
                "file", Js.obj("id", "client-1.12.xml", "sha1", store(data), "size", (long) data.length,
                        "url", dataUrl(data, "client-1.12.xml")),
                "type", "log4j2-xml"));
    }

    /** An asset index with a few real objects (a language file, sounds.json and an icon). */
    private static Map<String, Object> assetIndex(String indexId, String versionId) {
        Map<String, Object> objects = new LinkedHashMap<>();
        asset(objects, "minecraft/lang/en_us.json", Js.write(Js.obj(
                "language.name", "English", "language.region", "United States",
                "menu.singleplayer", "Singleplayer", "menu.multiplayer", "Multiplayer",
                "assets.index", indexId)).getBytes(StandardCharsets.UTF_8));
        asset(objects, "minecraft/lang/uk_ua.json", Js.write(Js.obj(
                "language.name", "Українська", "language.region", "Україна",
                "menu.singleplayer", "Одиночна гра", "menu.multiplayer", "Гра в мережі")).getBytes(StandardCharsets.UTF_8));
        asset(objects, "minecraft/sounds.json", Js.write(Js.obj(
                "ui.button.click", Js.obj("sounds", Js.arr("random/click"), "subtitle", "subtitles.block.button.click")))
                .getBytes(StandardCharsets.UTF_8));
        asset(objects, "icons/icon_16x16.png", png(16, 16, new Color(0x5b8731)));
        long total = 0;
        for (Object o : objects.values()) total += (Long) Js.at(o, "size");
        byte[] text = Js.write(Js.obj("objects", objects)).getBytes(StandardCharsets.UTF_8);
        String sha1 = store(text);
        return Js.obj("id", indexId, "sha1", sha1, "size", (long) text.length, "totalSize", total,
                "url", "https://piston-meta.mojang.com/v1/packages/" + sha1 + "/" + indexId + ".json");
    }

    private static void asset(Map<String, Object> objects, String name, byte[] data) {
        objects.put(name, Js.obj("hash", store(data), "size", (long) data.length));
    }

    /** A plain PNG of one colour with a darker border. */
    public static byte[] png(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c.darker());
        g.fillRect(0, 0, w, h);
        g.setColor(c);
        g.fillRect(1, 1, Math.max(0, w - 2), Math.max(0, h - 2));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * The Java runtime index: on Linux and macOS each component is a runtime whose bin/java hands
     * over to the Java of this machine (the stand-ins cannot ship a JDK); Windows keys list none, so
     * the launcher falls back to its own Java there.
     */
    private static Map<String, Object> runtimes() {
        String javaHome = System.getProperty("java.home");
        String script = "#!/bin/sh\n# stand-in runtime: the Java of this machine\nexec \"" + javaHome + "/bin/java\" \"$@\"\n";
        String release = "JAVA_VERSION=\"" + System.getProperty("java.version") + "\"\nIMPLEMENTOR=\"stand-in\"\n";
        byte[] java = script.getBytes(StandardCharsets.UTF_8);
        byte[] rel = release.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> files = new LinkedHashMap<>();
        files.put("bin", Js.obj("type", "directory"));
        files.put("bin/java", Js.obj("type", "file", "executable", true,
                "downloads", Js.obj("raw", download(java, dataUrl(java, "java")))));
        files.put("release", Js.obj("type", "file", "executable", false,
                "downloads", Js.obj("raw", download(rel, dataUrl(rel, "release")))));
        byte[] manifestText = Js.write(Js.obj("files", files)).getBytes(StandardCharsets.UTF_8);
        String manifestSha = store(manifestText);
        Map<String, Object> all = new LinkedHashMap<>();
        String[][] components = {{"java-runtime-delta", "21.0.3"}, {"java-runtime-gamma", "17.0.8"},
                {"java-runtime-alpha", "16.0.1"}, {"jre-legacy", "8u51"}};
        for (String os : new String[]{"gamecore", "linux", "linux-i386", "mac-os", "mac-os-arm64",
                "windows-arm64", "windows-x64", "windows-x86"}) {
            boolean served = os.startsWith("linux") || os.startsWith("mac-os");
            Map<String, Object> comps = new LinkedHashMap<>();
            for (String[] c : components) {
                comps.put(c[0], !served ? Js.arr() : Js.arr(Js.obj(
                        "availability", Js.obj("group", 1L, "progress", 100L),
                        "manifest", Js.obj("sha1", manifestSha, "size", (long) manifestText.length,
                                "url", "https://piston-meta.mojang.com/v1/packages/" + manifestSha + "/manifest.json"),
                        "version", Js.obj("name", c[1], "released", "2024-04-23T10:47:55+00:00"))));
            }
            all.put(os, comps);
        }
        return all;
    }
}
