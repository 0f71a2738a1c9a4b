/*
 * Serves jar files from a mods directory over HTTP on a port the OS picks. start creates the
 * server with one /mods context, and stop tears it down. The handler either returns the jar names
 * and sizes as JSON or streams one jar's bytes. listJson reuses files(), so the list and the set
 * of downloadable names follow the same .jar filter. A requested name must pass safeFile's checks
 * before any bytes are read. The server field doubles as the running flag, and port keeps its last
 * value after stop.
 */
package renvotor.core.party;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import renvotor.util.Json;
import renvotor.util.Lang;

/** Роздає jar-файли з теки модів по HTTP.
 *
 *  GET /mods повертає json-список, GET /mods/{ім'я}.jar — байти файлу. */
public final class ModShare {

    /**
     * The only directory that requested names are resolved against; it is fixed at construction.
     */
    private final Path modsDir;
    private HttpServer server;
    private int port;

    public ModShare(Path modsDir) {
        this.modsDir = modsDir;
    }

    /** Порт служби; 0, якщо її ще не запускали. */
    public int port() { return port; }

    public boolean running() { return server != null; }

    /** Запустити на вільному порті; повертає його. */
    public int start(Consumer<String> out) throws IOException {
        // A second start returns the port already bound instead of opening another server.
        if (server != null) return port;
        // Port 0 lets the OS choose a free port, and backlog 0 uses the system default queue
        // length.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        port = server.getAddress().getPort();
        server.createContext("/mods", ex -> {
            try {
                if (!"GET".equals(ex.getRequestMethod())) {
                    // A length of -1 sends headers only, with no body.
                    ex.sendResponseHeaders(405, -1);
                    return;
                }
                // The raw path: URLDecoder below is its only decoding, so an encoded "+" (%2B) stays "+".
                String path = ex.getRequestURI().getRawPath();
                if (path.equals("/mods") || path.equals("/mods/")) {
                    send(ex, 200, "application/json", listJson().getBytes(StandardCharsets.UTF_8));
                } else {
                    // The text after "/mods/" is decoded once, e.g. "Fancy%20Mod.jar" becomes
                    // "Fancy Mod.jar".
                    String raw = URLDecoder.decode(path.substring("/mods/".length()), StandardCharsets.UTF_8);
                    Path file = safeFile(raw);
                    if (file == null) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    ex.getResponseHeaders().add("Content-Type", "application/java-archive");
                    // The Content-Length is the file size read before copying starts.
                    ex.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream os = ex.getResponseBody()) {
                        Files.copy(file, os);
                    }
                }
            } finally {
                // The exchange is closed on every path, including the early 405 and 404 returns
                // and any exception.
                ex.close();
            }
        });
        // With a null executor, handlers run on the server's own dispatcher thread, so requests
        // are handled one at a time.
        server.setExecutor(null);
        server.start();
        if (out != null) out.accept(Lang.t("Роздача модів працює на порті ") + port);
        return port;
    }

    /** Зупинити службу. */
    public void stop(Consumer<String> out) {
        if (server == null) return;
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
        server = null;
        if (out != null) out.accept(Lang.t("Роздачу модів зупинено."));
    }

    /** Файл мода за ім'ям без шляхів і "..", лише .jar усередині теки модів;
     *  інакше null. */
    private Path safeFile(String raw) {
        // These checks reject a name before it touches the file system: "a/b.jar", "a\b.jar" and
        // "..jar" all fail here.
        if (raw.isEmpty() || raw.contains("/") || raw.contains("\\") || raw.contains("..")) return null;
        if (!raw.toLowerCase(Locale.ROOT).endsWith(".jar")) return null;
        Path file = modsDir.resolve(raw).normalize();
        // After resolving and normalizing, the path must still lie under the normalized mods
        // directory.
        if (!file.startsWith(modsDir.normalize())) return null;
        return Files.isRegularFile(file) ? file : null;
    }

    /** Jar-файли в теці модів, відсортовані без урахування регістру. */
    public List<String> files() {
        List<String> out = new ArrayList<>();
        // A missing mods directory gives an empty list, not an error.
        if (!Files.isDirectory(modsDir)) return out;
        try (Stream<Path> s = Files.list(modsDir)) {
            for (Path p : s.toList()) {
                String name = p.getFileName().toString();
                if (Files.isRegularFile(p) && name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    out.add(name);
                }
            }
        } catch (IOException ignored) {
            return out;
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private String listJson() {
        Json arr = Json.array();
        for (String name : files()) {
            long size = 0;
            // A file whose size can't be read is listed with size 0.
            try { size = Files.size(modsDir.resolve(name)); } catch (IOException ignored) {}
            arr.add(Json.object().put("name", name).put("size", size));
        }
        return Json.object().put("mods", arr).write(false);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
