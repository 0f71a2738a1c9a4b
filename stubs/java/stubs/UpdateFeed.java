// Stands in for a launcher update feed on GitHub.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stands in for a launcher update feed on GitHub: api.github.com/repos/&lt;owner&gt;/&lt;repo&gt;/releases
 * (the releases API: a newer release 1.3.0 with a jar asset, and the current 1.2.0), github.com
 * (the asset link, which redirects as GitHub's does) and objects.githubusercontent.com (the bytes).
 * The 1.3.0 jar is the launcher's own classes, packed at run time, with the version its Updater
 * reports raised to 1.3.0, so an applied update really runs as 1.3.0.
 * Set Settings → Updates → the feed to https://api.github.com/repos/renvotor/renvotor/releases.
 */
public final class UpdateFeed implements HttpHandler {

    static final String NEW = "1.3.0";
    static final String CURRENT = "1.2.0";
    private static byte[] jar;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        switch (host) {
            case "api.github.com" -> {
                Matcher m = Pattern.compile("^/repos/([\\w.-]+)/([\\w.-]+)/releases$").matcher(path);
                if (!m.matches()) {
                    Stubs.json(ex, 404, Js.obj("message", "Not Found", "documentation_url", "https://docs.github.com/rest"));
                    return;
                }
                String repo = m.group(1) + "/" + m.group(2);
                byte[] data = jar();
                String asset = "RenvoTor-" + NEW + ".jar";
                Stubs.json(ex, Js.arr(
                        Js.obj("tag_name", "v" + NEW, "name", "RenvoTor " + NEW, "draft", false, "prerelease", false,
                                "published_at", "2026-12-01T10:00:00Z",
                                "body", "- Faster start\n- Fixes in the server console\n\n* Translations updated",
                                "assets", Js.arr(Js.obj("name", asset, "content_type", "application/java-archive",
                                        "size", (long) data.length,
                                        "browser_download_url", "https://github.com/" + repo + "/releases/download/v" + NEW + "/" + asset))),
                        Js.obj("tag_name", "v" + CURRENT, "name", "RenvoTor " + CURRENT, "draft", false, "prerelease", false,
                                "published_at", "2026-10-01T10:00:00Z", "body", "- The current release", "assets", Js.arr())));
            }
            case "github.com" -> {
                if (path.matches("^/[\\w.-]+/[\\w.-]+/releases/download/v" + Pattern.quote(NEW) + "/[\\w.-]+\\.jar$")) {
                    Stubs.redirect(ex, "https://objects.githubusercontent.com/github-production-release-asset/"
                            + Jars.sha1(jar()) + "?response-content-disposition=attachment");
                } else Stubs.text(ex, 404, "Not Found");
            }
            case "objects.githubusercontent.com" -> {
                if (path.equals("/github-production-release-asset/" + Jars.sha1(jar()))) {
                    Stubs.send(ex, 200, "application/octet-stream", jar());
                } else Stubs.text(ex, 404, "Not Found");
            }
            default -> Stubs.text(ex, 404, "Not Found");
        }
    }

    /** The launcher's classes and resources (from its jar or class folder) as a runnable jar of version 1.3.0. */
    static synchronized byte[] jar() throws IOException {
        if (jar != null) return jar;
        Map<String, byte[]> entries = new TreeMap<>();
        Path root;
        try {
            Class<?> launcher = Class.forName("renvotor.core.update.Updater", false, UpdateFeed.class.getClassLoader());
            root = Path.of(launcher.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (ClassNotFoundException | URISyntaxException | RuntimeException e) {
            throw new IOException("the launcher's classes are not on the stand-ins' classpath", e);
        }
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path f : walk.filter(Files::isRegularFile).toList()) {
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    if (rel.startsWith("renvotor/")) entries.put(rel, Files.readAllBytes(f));
                }
            }
        } else {
            try (JarFile j = new JarFile(root.toFile())) {
                for (var e : java.util.Collections.list(j.entries())) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    try (InputStream in = j.getInputStream(e)) {
                        entries.put(e.getName(), in.readAllBytes());
                    }
                }
            }
        }
        byte[] updater = entries.get("renvotor/core/update/Updater.class");
        if (updater != null) entries.put("renvotor/core/update/Updater.class", raise(updater));
        jar = Jars.build("renvotor.Launcher", java.util.List.of(), entries);
        return jar;
    }

    /** Replaces the constant "1.2.0" (a CONSTANT_Utf8 of the same length) by "1.3.0" in a class file. */
    private static byte[] raise(byte[] cls) {
        byte[] from = ("\u0001\u0000\u0005" + CURRENT).getBytes(StandardCharsets.ISO_8859_1);
        byte[] to = ("\u0001\u0000\u0005" + NEW).getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = cls.clone();
        for (int i = 0; i + from.length <= out.length; i++) {
            boolean match = true;
            for (int k = 0; k < from.length && match; k++) match = out[i + k] == from[k];
            if (match) System.arraycopy(to, 0, out, i, to.length);
        }
        return out;
    }
}
