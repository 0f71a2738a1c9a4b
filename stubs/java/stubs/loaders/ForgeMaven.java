// Stands in for Forge's and NeoForge's mavens.
package stubs.loaders;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Jars;
import stubs.Js;
import stubs.Mojang;
import stubs.Stubs;
import stubs.game.NbtOut;
import stubs.game.Server;

/**
 * Stands in for Forge's and NeoForge's mavens: maven.minecraftforge.net (forge maven-metadata.xml,
 * installer jars, the loader library), files.minecraftforge.net (promotions_slim.json) and
 * maven.neoforged.net (neoforge and the legacy 1.20.1 forge artifact: metadata, installers,
 * libraries). Builds exist for every release of the Mojang stand-in; each installer jar is packed at
 * run time around {@link ForgeInstallerMain} with its install_profile.json, version.json, the loader
 * library (around {@link ForgeBoot}) under maven/, the server's args files and the stand-in vanilla
 * server jar, so the launcher's ForgeInstaller and the server's installer run it like the real one.
 * Every .jar answers its .sha1 too.
 */
public final class ForgeMaven implements HttpHandler {

    private static final String FORGE = "https://maven.minecraftforge.net/";
    private static final String NEO = "https://maven.neoforged.net/releases/";

    /** Named through its class, so whatever compiles this handler compiles it too. */
    private static final String BOOT = ForgeBoot.class.getName();

    /** Jars by URL path (with the /releases prefix for NeoForge), built once. */
    private static final Map<String, byte[]> JARS = new ConcurrentHashMap<>();

    /** One loader build: maven coordinates and what the installer makes of it. */
    private record Build(String group, String artifact, String version, String mc, String loader, String id,
                         boolean neo) {
        String base() {
            return neo ? NEO : FORGE;
        }

        String dir() {
            return group.replace('.', '/') + "/" + artifact + "/" + version + "/";
        }

        String libraryPath() {
            return dir() + artifact + "-" + version + "-universal.jar";
        }

        String installerPath() {
            return dir() + artifact + "-" + version + "-installer.jar";
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        if (host.equals("files.minecraftforge.net")) {
            if (path.equals("/net/minecraftforge/forge/promotions_slim.json")) Stubs.json(ex, promotions());
            else Stubs.text(ex, 404, "Not Found");
            return;
        }
        String rel;
        if (host.equals("maven.neoforged.net") && path.startsWith("/releases/")) rel = path.substring("/releases/".length());
        else if (host.equals("maven.minecraftforge.net")) rel = path.substring(1);
        else {
            Stubs.text(ex, 404, "Not Found");
            return;
        }
        boolean neo = host.equals("maven.neoforged.net");
        for (String[] artifact : artifacts(neo)) {
            String dir = artifact[0].replace('.', '/') + "/" + artifact[1] + "/";
            if (rel.equals(dir + "maven-metadata.xml")) {
                Stubs.send(ex, 200, "application/xml", metadata(artifact[0], artifact[1], builds(neo, artifact[1]))
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        boolean sha1 = rel.endsWith(".jar.sha1");
        String file = sha1 ? rel.substring(0, rel.length() - ".sha1".length()) : rel;
        byte[] jar = jar(neo, file);
        if (jar == null) Stubs.text(ex, 404, "Not Found");
        else if (sha1) Stubs.text(ex, 200, Jars.sha1(jar));
        else Stubs.send(ex, 200, "application/java-archive", jar);
    }

    // ---------------------------------------------------------------- the builds

    private static List<String[]> artifacts(boolean neo) {
        return neo ? List.of(new String[]{"net.neoforged", "neoforge"}, new String[]{"net.neoforged", "forge"})
                : List.<String[]>of(new String[]{"net.minecraftforge", "forge"});
    }

    /** Builds of one artifact over every stand-in release, oldest first (as maven-metadata.xml lists them). */
    private static List<Build> builds(boolean neo, String artifact) {
        List<String> releases = new ArrayList<>();
        for (String id : Mojang.versionIds()) {
            Map<String, Object> v = Mojang.version(id);
            if (v != null && "release".equals(Js.str(v, "type")) && id.matches("1\\.\\d+(\\.\\d+)?")) releases.add(0, id);
        }
        List<Build> out = new ArrayList<>();
        for (String mc : releases) {
            String[] p = mc.split("\\.");
            int minor = Integer.parseInt(p[1]);
            int patch = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            if (!neo) {
                // Forge's major number comes from a formula, not a real listing: 2 × minor + 7 +
                // patch / 2 gives 47 for 1.20.1 and 49 for 1.20.4, as real Forge does, but 49 for
                // 1.21, where real Forge uses 51; each version gets the same three loader builds.
                int major = 2 * minor + 7 + patch / 2;
                for (String b : new String[]{major + ".0.0", major + ".1.0", major + ".1.3"}) {
                    out.add(new Build("net.minecraftforge", "forge", mc + "-" + b, mc, b, mc + "-forge-" + b, false));
                }
            } else if (artifact.equals("forge") && mc.equals("1.20.1")) {
                // NeoForge for 1.20.1 kept Forge's artifact and naming
                for (String b : new String[]{"47.1.3", "47.1.79", "47.1.106"}) {
                    out.add(new Build("net.neoforged", "forge", mc + "-" + b, mc, b, mc + "-forge-" + b, true));
                }
            } else if (artifact.equals("neoforge") && (minor > 20 || minor == 20 && patch >= 2)) {
                String base = minor + "." + patch + ".";
                for (String b : new String[]{base + "1", base + "42", base + "77", base + "90-beta"}) {
                    out.add(new Build("net.neoforged", "neoforge", b, mc, b, "neoforge-" + b, true));
                }
            }
        }
        return out;
    }

    private static String metadata(String group, String artifact, List<Build> builds) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <groupId>")
                .append(group).append("</groupId>\n  <artifactId>").append(artifact).append("</artifactId>\n  <versioning>\n");
        if (!builds.isEmpty()) {
            String last = builds.get(builds.size() - 1).version();
            sb.append("    <latest>").append(last).append("</latest>\n    <release>").append(last).append("</release>\n");
        }
        sb.append("    <versions>\n");
        for (Build b : builds) sb.append("      <version>").append(b.version()).append("</version>\n");
        // lastUpdated is the same fixed value in every metadata file here, whereas a real maven
        // repository changes it when it publishes.
        return sb.append("    </versions>\n    <lastUpdated>20240808122445</lastUpdated>\n  </versioning>\n</metadata>\n").toString();
    }

    private static Map<String, Object> promotions() {
        Map<String, Object> promos = new LinkedHashMap<>();
        List<Build> all = builds(false, "forge");
        // Every version here gets both a recommended and a latest promotion, while the real
        // promotions file has no recommended entry for some versions.
        for (Build b : all) {
            // the middle build is recommended, the newest one latest
            if (b.loader().endsWith(".1.0")) promos.put(b.mc() + "-recommended", b.loader());
            if (b.loader().endsWith(".1.3")) promos.put(b.mc() + "-latest", b.loader());
        }
        return Js.obj("homepage", "https://files.minecraftforge.net/net/minecraftforge/forge/", "promos", promos);
    }

    // ---------------------------------------------------------------- the jars

    private static byte[] jar(boolean neo, String rel) {
        for (String[] artifact : artifacts(neo)) {
            for (Build b : builds(neo, artifact[1])) {
                if (rel.equals(b.libraryPath())) return JARS.computeIfAbsent(b.base() + rel, k -> library(b));
                if (rel.equals(b.installerPath())) {
                    byte[] library = JARS.computeIfAbsent(b.base() + b.libraryPath(), k -> library(b));
                    return JARS.computeIfAbsent(b.base() + rel, k -> installer(b, library));
                }
            }
        }
        return null;
    }

    /** The loader library: the boot class and the loader's version file. */
    private static byte[] library(Build b) {
        return Jars.build(null, List.of(Jars.prefix(ForgeBoot.class)), Jars.entries(
                "META-INF/" + b.artifact() + "-version.properties",
                "group=" + b.group() + "\nartifact=" + b.artifact() + "\nversion=" + b.version()
                        + "\nminecraft=" + b.mc() + "\nloader=" + b.loader() + "\n"));
    }

    private static List<Object> fmlArgs(Build b, String target) {
        List<Object> args = Js.arr("--launchTarget", target);
        if (b.artifact().equals("neoforge")) {
            args.addAll(List.of("--fml.neoForgeVersion", b.loader(), "--fml.fmlVersion", "4.0.0"));
        } else {
            args.addAll(List.of("--fml.forgeVersion", b.loader()));
        }
        args.addAll(List.of("--fml.mcVersion", b.mc()));
        return args;
    }

    private static byte[] installer(Build b, byte[] library) {
        String libName = b.group() + ":" + b.artifact() + ":" + b.version() + ":universal";
        Map<String, Object> lib = Js.obj("name", libName, "downloads", Js.obj("artifact", Js.obj(
                "path", b.libraryPath(), "url", b.base() + b.libraryPath(),
                "sha1", Jars.sha1(library), "size", (long) library.length)));
        Map<String, Object> vanilla = Mojang.version(b.mc());
        String time = Js.str(vanilla, "releaseTime");
        Map<String, Object> version = Js.obj(
                "id", b.id(), "time", time, "releaseTime", time, "inheritsFrom", b.mc(), "type", "release",
                "mainClass", BOOT,
                "arguments", Js.obj("game", fmlArgs(b, "forgeclient")),
                "libraries", Js.arr(lib));
        Map<String, Object> profile = Js.obj(
                "version", b.id(), "minecraft", b.mc(), "path", b.group() + ":" + b.artifact() + ":" + b.version(),
                "serverJarPath", "{LIBRARY_DIR}/net/minecraft/server/{MINECRAFT_VERSION}/server-{MINECRAFT_VERSION}.jar",
                "spec", 1L, "profile", b.neo() ? "NeoForge" : "forge", "json", "/version.json",
                "welcome", "Welcome to the simple " + (b.neo() ? "NeoForge" : "Forge") + " installer.",
                "data", Js.obj(), "processors", Js.arr(), "libraries", Js.arr(lib));

        String serverJar = "libraries/net/minecraft/server/" + b.mc() + "/server-" + b.mc() + ".jar";
        String libraryJar = "libraries/" + b.libraryPath();
        StringBuilder tail = new StringBuilder(BOOT + "\n");
        List<Object> server = fmlArgs(b, b.artifact().equals("neoforge") ? "neoforgeserver" : "forgeserver");
        for (int i = 0; i + 1 < server.size(); i += 2) tail.append(server.get(i)).append(' ').append(server.get(i + 1)).append('\n');
        String unixArgs = "-cp " + libraryJar + ":" + serverJar + "\n" + tail;
        String winArgs = "-cp " + libraryJar.replace('/', '\\') + ";" + serverJar.replace('/', '\\') + "\n" + tail;
        String argsPath = "libraries/" + b.dir();
        String jvmArgs = "# Xmx and Xms set the maximum and minimum RAM usage, respectively.\n"
                + "# They can take any number, followed by an M or a G.\n"
                + "# M means Megabyte, G means Gigabyte.\n"
                + "# For example, to set the maximum to 3GB: -Xmx3G\n"
                + "# To set the minimum to 2.5GB: -Xms2500M\n\n"
                + "# A good default for a modded server is 4GB.\n"
                + "# Uncomment the next line to set it.\n# -Xmx4G\n";
        String runSh = "#!/usr/bin/env sh\n# Add custom JVM arguments to the user_jvm_args.txt\n"
                + "# Add custom program arguments {such as nogui} to this file in the next line before the \"$@\" or\n"
                + "#  pass them to this script directly\njava @user_jvm_args.txt @" + argsPath + "unix_args.txt \"$@\"\n";
        String runBat = "@echo off\r\nREM Add custom JVM arguments to the user_jvm_args.txt\r\n"
                + "java @user_jvm_args.txt @" + argsPath.replace('/', '\\') + "win_args.txt %*\r\npause\r\n";

        Map<String, byte[]> entries = Jars.entries(
                "install_profile.json", Js.write(profile),
                "version.json", Js.write(version),
                "maven/" + b.libraryPath(), library,
                "data/server.jar", vanillaServer(b.mc(), vanilla),
                "data/unix_args.txt", unixArgs,
                "data/win_args.txt", winArgs,
                "data/user_jvm_args.txt", jvmArgs,
                "data/run.sh", runSh,
                "data/run.bat", runBat);
        return Jars.build(ForgeInstallerMain.class.getName(), List.of(Jars.prefix(ForgeInstallerMain.class)), entries);
    }

    /**
     * The stand-in vanilla server jar, packed as the Mojang stand-in packs it (the real installer
     * downloads it; this one cannot reach the stand-ins from its own JVM).
     */
    private static byte[] vanillaServer(String mc, Map<String, Object> vanilla) {
        // world_version and protocol_version are the same fixed numbers for every version here,
        // whereas a real server jar carries the values of its own release.
        String versionJson = Js.write(Js.obj("id", mc, "name", mc, "world_version", 3955L,
                "protocol_version", 767L, "java_version", Long.parseLong(Js.str(vanilla, "javaVersion", "majorVersion")),
                "build_time", Js.str(vanilla, "releaseTime"), "stable", "release".equals(Js.str(vanilla, "type"))));
        return Jars.build(Server.class.getName(), List.of(Jars.prefix(Server.class), Jars.prefix(NbtOut.class)),
                Jars.entries("version.json", versionJson));
    }
}
