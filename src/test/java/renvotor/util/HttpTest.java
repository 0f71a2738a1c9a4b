/*
 * Starts a local HttpServer on a free loopback port that serves a fixed 200,000-byte file, a 302
 * redirect to it, a 400 JSON reply and a 503 HTML page. It tests Http.download's SHA-1 check,
 * cleanup and progress deltas, and the HttpError that non-2xx replies raise.
 */
package renvotor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class HttpTest {

    private static HttpServer server;
    private static String base;
    private static final byte[] JAR = new byte[200_000];

    @BeforeAll
    static void start() throws IOException {
        // Seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(JAR);
        // Port 0 lets the system choose a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lib.jar", ex -> reply(ex, 200, JAR));
        // A redirect first, as GitHub and the Modrinth CDN do.
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/lib.jar");
            reply(ex, 302, new byte[0]);
        });
        server.createContext("/token", ex -> reply(ex, 400,
                "{\"error\":\"authorization_pending\"}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/html", ex -> reply(ex, 503, "<html>down</html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        // The base URL uses the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body; otherwise the exact length is sent.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @AfterAll
    static void stop() { server.stop(0); }

    /** A wrong SHA-1 leaves nothing behind; the right one lands the file, with deltas summing to its size. */
    @Test
    void downloadChecksSha1(@TempDir Path dir) throws Exception {
        Path dest = dir.resolve("libraries/x/lib.jar");
        IOException bad = assertThrows(IOException.class,
                () -> Http.download(base + "/moved", dest, "0000000000000000000000000000000000000000", null));
        // A checksum mismatch is a plain IOException, not an HttpError.
        assertFalse(bad instanceof Http.HttpError);
        assertFalse(Files.exists(dest));
        // The parent folder was created, yet no file or partial download is left in it.
        try (var left = Files.list(dest.getParent())) { assertEquals(0, left.count()); }

        AtomicLong got = new AtomicLong();
        String sha1 = Hash.hex(java.security.MessageDigest.getInstance("SHA-1").digest(JAR));
        // Upper-case hex is accepted, and the deltas sum to 200,000.
        Http.download(base + "/moved", dest, sha1.toUpperCase(), got::addAndGet);
        assertArrayEquals(JAR, Files.readAllBytes(dest));
        assertEquals(JAR.length, got.get());

        // A blank or null sha1 means "no check".
        Http.download(base + "/lib.jar", dest, "", null);
        Http.download(base + "/lib.jar", dest, null, null);
        assertArrayEquals(JAR, Files.readAllBytes(dest));
    }

    /** A non-2xx reply is an HttpError with status, body and a json() that never throws; no query in the message. */
    @Test
    void errorsCarryStatusAndJson() {
        Http.HttpError e = assertThrows(Http.HttpError.class,
                () -> Http.postForm(base + "/token?secret=abc", Http.form("device_code", "d")));
        assertEquals(400, e.status);
        assertEquals("authorization_pending", e.json().get("error").string(""));
        assertTrue(e.getMessage().contains("400"));
        assertFalse(e.getMessage().contains("secret"));

        Http.HttpError html = assertThrows(Http.HttpError.class, () -> Http.get(base + "/html"));
        assertEquals(503, html.status);
        assertEquals("<html>down</html>", html.body);
        // The body is HTML, so json() falls back to the default instead of throwing.
        assertEquals("", html.json().get("error").string(""));
    }
}
