// Stands in for the server cores' download APIs.
package stubs.loaders;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Jars;
import stubs.Js;
import stubs.Mojang;
import stubs.Stubs;
import stubs.game.NbtOut;
import stubs.game.Server;

/**
 * Stands in for the server cores' download APIs: PaperMC's Fill v3 (fill.papermc.io: project,
 * version builds newest first, one build, latest build; jars on fill-data.papermc.io by SHA-256)
 * and Purpur's v2 (api.purpurmc.org: builds oldest first, one build, download). Builds exist for
 * every release of the Mojang stand-in; the numbers and count come from the version, the oldest
 * Paper build is BETA, the rest STABLE. Each build's jar is the stand-in server (stubs.game.Server)
 * packed at run time with the core's name and build, so every build has its own real checksums.
 * An unknown version or build answers 404 with a JSON error, as the real APIs do.
 */
public final class CoreBuilds implements HttpHandler {

    private static final Pattern PAPER = Pattern.compile("/v3/projects/paper/versions/([^/]+)/builds(?:/([^/]+))?");
    private static final Pattern PAPER_DATA = Pattern.compile("/v1/objects/([0-9a-f]{64})/paper-([^/]+)-(\\d+)\\.jar");
    private static final Pattern PURPUR = Pattern.compile("/v2/purpur/([^/]+)(?:/([^/]+))?(/download)?");

    private static final Map<String, byte[]> JARS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        switch (host) {
            case "fill.papermc.io" -> paper(ex, path);
            case "fill-data.papermc.io" -> {
                Matcher m = PAPER_DATA.matcher(path);
                byte[] jar = m.matches() && builds(m.group(2)).contains(Long.parseLong(m.group(3)))
                        ? jar("paper", m.group(2), Long.parseLong(m.group(3))) : null;
                if (jar == null || !Jars.digest("SHA-256", jar).equals(m.group(1))) Stubs.text(ex, 404, "Not Found");
                else Stubs.send(ex, 200, "application/java-archive", jar);
            }
            case "api.purpurmc.org" -> purpur(ex, path);
            default -> Stubs.text(ex, 404, "Not Found");
        }
    }

    private static void paper(HttpExchange ex, String path) throws IOException {
        if (path.equals("/v3/projects/paper")) {
            // versions grouped by their major line, newest first
            Map<String, Object> versions = new java.util.LinkedHashMap<>();
            for (String mc : releases()) {
                String line = mc.replaceAll("^(\\d+\\.\\d+).*", "$1");
                Js.list(versions.computeIfAbsent(line, k -> Js.arr())).add(mc);
            }
            Stubs.json(ex, Js.obj("project", Js.obj("id", "paper", "name", "Paper"), "versions", versions));
            return;
        }
        Matcher m = PAPER.matcher(path);
        List<Long> builds = m.matches() ? builds(m.group(1)) : List.of();
        if (builds.isEmpty()) {
            Stubs.json(ex, 404, Js.obj("ok", false, "message", "Version not found."));
            return;
        }
        String mc = m.group(1), one = m.group(2);
        if (one == null) {
            List<Object> out = new ArrayList<>();
            for (int i = builds.size() - 1; i >= 0; i--) out.add(paperBuild(mc, builds.get(i), i == 0));
            Stubs.json(ex, out);
            return;
        }
        long wanted = one.equals("latest") ? builds.get(builds.size() - 1) : one.matches("\\d{1,9}") ? Long.parseLong(one) : -1;
        if (!builds.contains(wanted)) {
            Stubs.json(ex, 404, Js.obj("ok", false, "message", "Build not found."));
            return;
        }
        Stubs.json(ex, paperBuild(mc, wanted, builds.indexOf(wanted) == 0));
    }

    private static Map<String, Object> paperBuild(String mc, long build, boolean oldest) {
        byte[] jar = jar("paper", mc, build);
        String sha256 = Jars.digest("SHA-256", jar);
        String name = "paper-" + mc + "-" + build + ".jar";
        return Js.obj("id", build, "time", time(mc, build), "channel", oldest ? "BETA" : "STABLE",
                "commits", Js.arr(Js.obj("sha", Jars.sha1(("paper " + mc + " " + build).getBytes()),
                        "time", time(mc, build), "message", "Build " + build + " for " + mc)),
                "downloads", Js.obj("server:default", Js.obj("name", name,
                        "checksums", Js.obj("sha256", sha256), "size", (long) jar.length,
                        "url", "https://fill-data.papermc.io/v1/objects/" + sha256 + "/" + name)));
    }

    private static void purpur(HttpExchange ex, String path) throws IOException {
        if (path.equals("/v2/purpur")) {
            Stubs.json(ex, Js.obj("project", "purpur", "versions", new ArrayList<Object>(releases())));
            return;
        }
        Matcher m = PURPUR.matcher(path);
        List<Long> builds = m.matches() ? builds(m.group(1)) : List.of();
        if (builds.isEmpty()) {
            Stubs.json(ex, 404, Js.obj("error", "version not found"));
            return;
        }
        String mc = m.group(1), one = m.group(2);
        if (one == null) {
            List<Object> all = new ArrayList<>();
            for (long b : builds) all.add(Long.toString(b));
            Stubs.json(ex, Js.obj("builds", Js.obj("all", all, "latest", Long.toString(builds.get(builds.size() - 1))),
                    "project", "purpur", "version", mc));
            return;
        }
        long wanted = one.equals("latest") ? builds.get(builds.size() - 1) : one.matches("\\d{1,9}") ? Long.parseLong(one) : -1;
        if (!builds.contains(wanted)) {
            Stubs.json(ex, 404, Js.obj("error", "build not found"));
            return;
        }
        byte[] jar = jar("purpur", mc, wanted);
        if (m.group(3) != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"purpur-" + mc + "-" + wanted + ".jar\"");
            Stubs.send(ex, 200, "application/java-archive", jar);
        } else {
            // Every build here reports result SUCCESS, and its timestamp is derived from the build
            // number (a fixed base plus one hour per build), not a real build time.
            Stubs.json(ex, Js.obj("build", Long.toString(wanted), "md5", Jars.digest("MD5", jar),
                    "project", "purpur", "result", "SUCCESS", "timestamp", 1700000000000L + wanted * 3600_000L,
                    "version", mc));
        }
    }

    // ---------------------------------------------------------------- the data

    /** The stand-in releases (e.g. 1.21.1, 1.20.1). */
    private static List<String> releases() {
        List<String> out = new ArrayList<>();
        for (String id : Mojang.versionIds()) {
            if ("release".equals(Js.str(Mojang.version(id), "type"))) out.add(id);
        }
        return out;
    }

    /** Build numbers of a version, oldest first; empty for a version the stand-in does not have. */
    private static List<Long> builds(String mc) {
        List<Long> out = new ArrayList<>();
        if (!releases().contains(mc)) return out;
        // Build numbers are made up from the version's hash rather than taken from a real listing:
        // h = floorMod(hashCode, 97), builds start at 10 + h, step by 7 and number 3 to 5, so a
        // version with h = 4 gets 14, 21, 28 and 35.
        int h = Math.floorMod(mc.hashCode(), 97);
        long first = 10 + h;
        int count = 3 + h % 3;
        for (int i = 0; i < count; i++) out.add(first + i * 7L);
        return out;
    }

    private static String time(String mc, long build) {
        // Build times are derived too, not real: a fixed base, plus up to 999 days from the
        // version's hash, plus one hour per build number.
        return java.time.Instant.ofEpochMilli(1700000000000L + Math.floorMod(mc.hashCode(), 1000) * 86_400_000L
                + build * 3_600_000L).toString();
    }

    private static byte[] jar(String core, String mc, long build) {
        return JARS.computeIfAbsent(core + "-" + mc + "-" + build, k -> Jars.build(Server.class.getName(),
                List.of(Jars.prefix(Server.class), Jars.prefix(NbtOut.class)), Jars.entries(
                        "version.json", Js.write(Js.obj("id", mc, "name", mc, "stable", true)),
                        "META-INF/" + core + "-build.properties",
                        "project=" + core + "\nversion=" + mc + "\nbuild=" + build + "\n")));
    }
}
