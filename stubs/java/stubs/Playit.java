// Stands in for playit.gg.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for playit.gg: the API host api.playit.gg that the playit agent talks to (claim
 * setup and exchange, tunnel create and list, the agent's start), the claim page on playit.gg that
 * the user opens to accept the agent, and (through {@link Releases}) the agent's release downloads on
 * github.com/playit-cloud/playit-agent. The downloaded "agent" is a small script that runs
 * {@link PlayitAgent} — the agent's command line — with this JVM's java, classes, hosts file and
 * trust store, so it reaches these stand-ins like the real one reaches playit.gg.
 * No person is there to press "Accept": a claim is accepted at once when its page is fetched, or
 * 4 seconds after the agent first waits on it. Tunnels get their public address once an agent
 * with the account's secret has started. State is in memory.
 */
public final class Playit implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** claim code -> state: WaitingForUserVisit, WaitingForUser, UserAccepted; and its first wait. */
    private static final Map<String, String> CLAIMS = new LinkedHashMap<>();
    private static final Map<String, Long> WAITING_SINCE = new LinkedHashMap<>();
    /** claim code -> the secret it was exchanged for. */
    private static final Map<String, String> SECRETS = new LinkedHashMap<>();
    /** secret -> the account's tunnels. */
    private static final Map<String, List<Map<String, Object>>> TUNNELS = new LinkedHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
        if (host.startsWith("playit.gg")) {
            page(ex);
            return;
        }
        String path = Stubs.path(ex);
        Object body = ex.getRequestMethod().equals("POST") ? Js.parse(orEmpty(Stubs.body(ex))) : Map.of();
        synchronized (Playit.class) {
            switch (path) {
                case "/claim/setup" -> setup(ex, body);
                case "/claim/exchange" -> exchange(ex, body);
                case "/tunnels/create", "/tunnels/list", "/agents/rundata" -> account(ex, path, body);
                default -> Stubs.json(ex, 404, Js.obj("status", "fail", "data", "NotFound"));
            }
        }
    }

    private static String orEmpty(String s) {
        return s == null || s.isBlank() ? "{}" : s;
    }

    /** https://playit.gg/claim/<code>: the user looks at the page and accepts the agent. */
    private static void page(HttpExchange ex) throws IOException {
        String path = Stubs.path(ex);
        if (!path.startsWith("/claim/")) {
            Stubs.send(ex, 200, "text/html; charset=utf-8", "<html><body>playit.gg stand-in</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = path.substring("/claim/".length());
        boolean valid = code.matches("[0-9a-f]{6,32}");
        if (valid) {
            synchronized (Playit.class) {
                CLAIMS.put(code, "UserAccepted");
            }
        }
        String html = valid
                ? "<html><body>Agent " + Stubs.query(ex).getOrDefault("name", "") + " accepted for your account.</body></html>"
                : "<html><body>Invalid claim code " + code + "</body></html>";
        Stubs.send(ex, valid ? 200 : 404, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void setup(HttpExchange ex, Object body) throws IOException {
        String code = Js.str(body, "code");
        if (code == null || !code.matches("[0-9a-f]{6,32}")) {
            Stubs.json(ex, 400, Js.obj("status", "fail", "data", "InvalidCode"));
            return;
        }
        String state = CLAIMS.get(code);
        long now = System.currentTimeMillis();
        if (state == null) {
            state = "WaitingForUserVisit";
        } else if (!"UserAccepted".equals(state)) {
            WAITING_SINCE.putIfAbsent(code, now);
            state = now - WAITING_SINCE.get(code) >= 4_000 ? "UserAccepted" : "WaitingForUser";
        }
        CLAIMS.put(code, state);
        Stubs.json(ex, Js.obj("status", "success", "data", state));
    }

    private static void exchange(HttpExchange ex, Object body) throws IOException {
        String code = Js.str(body, "code");
        if (code == null || !"UserAccepted".equals(CLAIMS.get(code))) {
            Stubs.json(ex, 404, Js.obj("status", "fail", "data", "CodeNotFound"));
            return;
        }
        String secret = SECRETS.computeIfAbsent(code, c -> {
            byte[] b = new byte[32];
            RANDOM.nextBytes(b);
            return HexFormat.of().formatHex(b);
        });
        TUNNELS.putIfAbsent(secret, new ArrayList<>());
        Stubs.json(ex, Js.obj("status", "success", "data", Js.obj("secret_key", secret)));
    }

    private static void account(HttpExchange ex, String path, Object body) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String secret = auth.startsWith("agent-key ") ? auth.substring("agent-key ".length()).trim() : "";
        List<Map<String, Object>> tunnels = TUNNELS.get(secret);
        if (tunnels == null) {
            Stubs.json(ex, 401, Js.obj("status", "fail", "data", "Unauthorized"));
            return;
        }
        switch (path) {
            case "/tunnels/list" -> Stubs.json(ex, Js.obj("status", "success", "data", Js.obj("tunnels", tunnels)));
            case "/tunnels/create" -> {
                String type = Js.str(body, "tunnel_type");
                String name = Js.str(body, "name");
                Object count = Js.at(body, "port_count");
                if (name == null || name.isBlank() || !(count instanceof Number n) || n.intValue() < 1) {
                    Stubs.json(ex, 400, Js.obj("status", "fail", "data", "InvalidArgs"));
                    return;
                }
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("id", UUID.randomUUID().toString());
                t.put("name", name);
                t.put("tunnel_type", type);
                t.put("port_type", String.valueOf(Js.str(body, "port_type")));
                t.put("port_count", n.longValue());
                t.put("alloc", Js.obj("status", "pending"));
                t.put("origin", Js.at(body, "origin"));
                t.put("domain", null);
                t.put("active", true);
                tunnels.add(t);
                Stubs.json(ex, Js.obj("status", "success", "data", Js.obj("id", t.get("id"))));
            }
            default -> {
                // An agent with this secret is running: every tunnel of the account gets its address.
                for (Map<String, Object> t : tunnels) {
                    if (!"allocated".equals(Js.str(t, "alloc", "status"))) {
                        String word = Integer.toHexString(Math.abs(String.valueOf(t.get("id")).hashCode()));
                        int port = 20000 + Math.abs(String.valueOf(t.get("id")).hashCode()) % 40000;
                        t.put("alloc", Js.obj("status", "allocated", "data", Js.obj(
                                "assigned_domain", word + ".gl.joinmc.link",
                                "assigned_srv", "minecraft-java".equals(t.get("tunnel_type")) ? word + ".joinmc.link" : null,
                                "port_start", (long) port, "port_end", (long) port)));
                    }
                }
                Stubs.json(ex, Js.obj("status", "success", "data", Js.obj("tunnels", (long) tunnels.size())));
            }
        }
    }

    /**
     * github.com: the playit agent's release assets (the script that runs {@link PlayitAgent});
     * every other path goes to the handler that had github.com before.
     */
    public static final class Releases implements HttpHandler {
        private final HttpHandler rest;

        public Releases(HttpHandler rest) {
            this.rest = rest;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = Stubs.path(ex);
            if (!path.startsWith("/playit-cloud/playit-agent/releases/download/")) {
                rest.handle(ex);
                return;
            }
            String asset = path.substring(path.lastIndexOf('/') + 1);
            if (!asset.startsWith("playit-")) {
                Stubs.text(ex, 404, "Not Found");
                return;
            }
            Stubs.send(ex, 200, "application/octet-stream", script().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The stand-in agent: a shell script that runs PlayitAgent in a JVM pointed at the stand-ins. */
    static String script() {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classes;
        try {
            classes = Path.of(PlayitAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder s = new StringBuilder("#!/bin/sh\n# playit agent stand-in (RenvoTor stubs): the agent's CLI as a Java program.\n");
        s.append("exec ").append(quote(java));
        for (String p : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            String v = System.getProperty(p);
            if (v == null) continue;
            // The agent runs in its own folder, so file paths are made absolute.
            if (!p.endsWith("Password")) v = Path.of(v).toAbsolutePath().toString();
            s.append(' ').append(quote("-D" + p + "=" + v));
        }
        s.append(" -cp ").append(quote(classes)).append(" stubs.PlayitAgent \"$@\"\n");
        return s.toString();
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
