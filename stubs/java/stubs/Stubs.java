// Stands in for the whole outside world of the launcher, inside the calling JVM.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the whole outside world of the launcher, inside the calling JVM:
 * one HTTPS server on 127.0.0.1:443 that routes by the Host header to the handlers of the REGISTRY
 * below (every fixed web host the program names; the program reaches it through
 * -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore, both made by stubs/setup), the cloud cabinet
 * (plain HTTP, {@link #cloudUrl()}), the AI server on 127.0.0.1:11434 and the router's NAT-PMP.
 * {@link #start()} is idempotent; tests call it in @BeforeAll.
 */
public final class Stubs {

    private Stubs() {}

    /** Registers every HTTPS host: one line per host name -> handler. */
    private static void registry() {
        // ---- REGISTRY: host -> handler (one line per host; other stand-ins add their line here) ----
        host("piston-meta.mojang.com", new Mojang());
        host("launchermeta.mojang.com", new Mojang());
        host("piston-data.mojang.com", new Mojang());
        host("libraries.minecraft.net", new Mojang());
        host("resources.download.minecraft.net", new Mojang());
        host("meta.fabricmc.net", new FabricMeta());
        host("maven.fabricmc.net", new FabricMeta());
        host("meta.quiltmc.org", new FabricMeta());
        host("maven.quiltmc.org", new FabricMeta());
        host("api.modrinth.com", new Modrinth());
        host("cdn.modrinth.com", new Modrinth());
        host("login.live.com", new Microsoft());
        host("login.microsoftonline.com", new Microsoft());
        host("user.auth.xboxlive.com", new Microsoft());
        host("xsts.auth.xboxlive.com", new Microsoft());
        host("api.minecraftservices.com", new Microsoft());
        host("api.mojang.com", new MojangProfiles());
        host("sessionserver.mojang.com", new MojangProfiles());
        host("textures.minecraft.net", new MojangProfiles());
        host("geocoding-api.open-meteo.com", new OpenMeteo());
        host("api.open-meteo.com", new OpenMeteo());
        host("checkip.amazonaws.com", new NetChecks());
        host("api.ipify.org", new NetChecks());
        host("api.mcsrvstat.us", new NetChecks());
        host("api.mcstatus.io", new NetChecks());
        host("www.duckdns.org", new NetChecks());
        host("dynupdate.no-ip.com", new NetChecks());
        host("api.github.com", new UpdateFeed());
        host("github.com", new UpdateFeed());
        host("objects.githubusercontent.com", new UpdateFeed());
        host("api.playit.gg", new Playit());
        host("playit.gg", new Playit());
        host("github.com", new Playit.Releases(new UpdateFeed())); // playit agent downloads; the rest stays UpdateFeed's
        host("meta.fabricmc.net", new ServerLaunchers(new FabricMeta())); // + Fabric's server launcher jar
        host("meta.quiltmc.org", new ServerLaunchers(new FabricMeta())); // + Quilt's server profile
        Upnp.start(GATEWAY_IP); // the router's UPnP IGD (SSDP + SOAP) beside Router's NAT-PMP
        host("maven.minecraftforge.net", new stubs.loaders.ForgeMaven());
        host("files.minecraftforge.net", new stubs.loaders.ForgeMaven());
        host("maven.neoforged.net", new stubs.loaders.ForgeMaven());
        host("fill.papermc.io", new stubs.loaders.CoreBuilds());
        host("fill-data.papermc.io", new stubs.loaders.CoreBuilds());
        host("api.purpurmc.org", new stubs.loaders.CoreBuilds());
        for (String h : new String[]{"api.modrinth.com", "cdn.modrinth.com"}) host(h, new ModrinthOlder(HOSTS.get(h))); // + "old-hud", built only for 1.20.1
        for (String h : new String[]{"api.modrinth.com", "cdn.modrinth.com"}) host(h, new ModrinthPacks(HOSTS.get(h))); // + modpack "cozy-pack"
        // ---- end of REGISTRY ----
    }

    /** The address the IP-echo stand-ins answer: the machine's end of the network namespace (stubs/netns). */
    public static final String EXTERNAL_IP = "10.77.0.2";
    /** The router's end of the namespace, where NAT-PMP listens. */
    public static final String GATEWAY_IP = "10.77.0.1";
    /** The AI server's port (the program's default http://127.0.0.1:11434/v1). */
    public static final int AI_PORT = 11434;

    private static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();
    private static boolean started;
    private static HttpServer cloud;

    private static void host(String name, HttpHandler h) {
        HOSTS.put(name, h);
    }

    /** Starts every stand-in once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            registry();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", Stubs::route);
            https.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));
            https.start();

            cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.cloud.port", 0)), 64);
            cloud.createContext("/", safe(new Cloud()));
            cloud.setExecutor(Executors.newCachedThreadPool(daemon("stub-cloud")));
            cloud.start();

            HttpServer ai = HttpServer.create(new InetSocketAddress("127.0.0.1", AI_PORT), 32);
            ai.createContext("/", safe(new Ai()));
            ai.setExecutor(Executors.newCachedThreadPool(daemon("stub-ai")));
            ai.start();

            Router.start(GATEWAY_IP);
            started = true;
            log("stand-ins up: https 127.0.0.1:443 (" + HOSTS.size() + " hosts), cloud " + cloudUrl()
                    + ", AI http://127.0.0.1:" + AI_PORT + "/v1");
        } catch (java.net.BindException e) {
            throw new IllegalStateException("stand-ins failed to start: " + e
                    + " (another JVM holds their ports; run inside a fresh namespace: bash stubs/netns ...)", e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins failed to start: " + e, e);
        }
    }

    /** The cloud cabinet's base URL (for -Drenvotor.cloud=). */
    public static String cloudUrl() {
        start();
        return "http://127.0.0.1:" + cloud.getAddress().getPort();
    }

    // ---------------------------------------------------------------- routing

    private static void route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        HttpHandler h = HOSTS.get(host.toLowerCase());
        log(ex.getRequestMethod() + " https://" + host + ex.getRequestURI());
        if (h == null) {
            text(ex, 404, "no stand-in for host " + host);
            return;
        }
        safe(h).handle(ex);
    }

    private static HttpHandler safe(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Throwable t) {
                log("stand-in error on " + ex.getRequestURI() + ": " + t);
                try {
                    text(ex, 500, "stand-in error: " + t);
                } catch (Throwable ignored) {
                    // the reply was already under way
                }
            } finally {
                ex.close();
            }
        };
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stubs.keystore");
        if (file == null) file = System.getProperty("javax.net.ssl.trustStore", "target/stubs/stubs.p12");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ---------------------------------------------------------------- helpers for the handlers

    /** Prints one line of the stand-ins' log (stdout; stubs/run sends it to a file). */
    public static void log(String line) {
        System.out.println("[stubs] " + line);
    }

    /** The request body as text. */
    public static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    /** The request body as bytes. */
    public static byte[] bytes(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The query string's parameters, decoded (the last value wins). */
    public static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** Decodes an application/x-www-form-urlencoded text. */
    public static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The path of the request, decoded. */
    public static String path(HttpExchange ex) {
        return ex.getRequestURI().getPath();
    }

    /** The https:// base of a host, for URLs the stand-ins put into their data. */
    public static String base(HttpExchange ex) {
        return "https://" + ex.getRequestHeaders().getFirst("Host");
    }

    public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void json(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Js.write(json).getBytes(StandardCharsets.UTF_8));
    }

    public static void json(HttpExchange ex, Object json) throws IOException {
        json(ex, 200, json);
    }

    public static void text(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    /** Reads all of a stream (for building jars from class files). */
    public static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
