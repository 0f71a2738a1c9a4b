// Stands in for the hosts that see this machine from outside.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the hosts that see this machine from outside:
 * the IP echo services checkip.amazonaws.com and api.ipify.org (they answer the machine's address
 * inside the network namespace, 10.77.0.2 — see stubs/netns), the reachability checkers
 * api.mcsrvstat.us (/2/, /3/) and api.mcstatus.io (/v2/status/java/), which really ping the address
 * asked with a Server List Ping (names of the form name.A.B.C.D.sslip.io resolve to A.B.C.D), and the
 * dynamic DNS updaters www.duckdns.org (/update) and dynupdate.no-ip.com (/nic/update), which keep
 * the records in memory.
 */
public final class NetChecks implements HttpHandler {

    private static final Map<String, String> RECORDS = new ConcurrentHashMap<>();
    private static final Pattern EMBEDDED_IP = Pattern.compile("(?:^|[.-])(\\d{1,3})[.-](\\d{1,3})[.-](\\d{1,3})[.-](\\d{1,3})\\.(?:sslip\\.io|nip\\.io)$");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        Map<String, String> q = Stubs.query(ex);
        switch (host) {
            // Both echo services here report an address of the machine the stub runs on, whoever
            // asks, whereas the real ones report the address the request came from.
            case "checkip.amazonaws.com" -> Stubs.text(ex, 200, externalIp() + "\n");
            case "api.ipify.org" -> {
                if ("json".equals(q.get("format"))) Stubs.json(ex, Js.obj("ip", externalIp()));
                else Stubs.text(ex, 200, externalIp());
            }
            case "api.mcsrvstat.us" -> {
                Matcher m = Pattern.compile("^/(2|3|bedrock/[23])/(.+)$").matcher(path);
                if (!m.matches()) { Stubs.text(ex, 404, "Not Found"); return; }
                Stubs.json(ex, mcsrvstat(m.group(2)));
            }
            case "api.mcstatus.io" -> {
                if (!path.startsWith("/v2/status/java/")) { Stubs.json(ex, 404, Js.obj("error", "Not Found")); return; }
                Stubs.json(ex, mcstatus(path.substring("/v2/status/java/".length())));
            }
            case "www.duckdns.org" -> {
                if (!path.equals("/update")) { Stubs.text(ex, 404, "Not Found"); return; }
                String domains = q.getOrDefault("domains", ""), token = q.getOrDefault("token", "");
                // Any token of 36 hex digits and dashes passes here, whereas the real DuckDNS also
                // checks that the token owns the domains and answers KO when it does not.
                if (domains.isBlank() || !token.matches("[0-9a-fA-F-]{36}")) { Stubs.text(ex, 200, "KO"); return; }
                String ip = q.getOrDefault("ip", "");
                if (ip.isBlank()) ip = externalIp();
                for (String d : domains.split(",")) RECORDS.put(d.trim().replaceAll("\\.duckdns\\.org$", "") + ".duckdns.org", ip);
                Stubs.text(ex, 200, "OK");
            }
            case "dynupdate.no-ip.com" -> {
                if (!path.equals("/nic/update")) { Stubs.text(ex, 404, "Not Found"); return; }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String ua = ex.getRequestHeaders().getFirst("User-Agent");
                String[] userPass = null;
                if (auth != null && auth.startsWith("Basic ")) {
                    try {
                        userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                    } catch (IllegalArgumentException ignored) {
                        // stays null
                    }
                }
                // Any non-empty user and password pass here, whereas No-IP checks them against the
                // account.
                if (userPass == null || userPass.length < 2 || userPass[0].isBlank() || userPass[1].isBlank()) {
                    Stubs.text(ex, 401, "badauth");
                    return;
                }
                if (ua == null || ua.isBlank()) { Stubs.text(ex, 200, "badagent"); return; }
                String hostname = q.getOrDefault("hostname", "");
                // Any name containing a dot is accepted and then created here, whereas No-IP
                // answers nohost for a name the account does not hold.
                if (!hostname.contains(".")) { Stubs.text(ex, 200, "nohost"); return; }
                String ip = q.getOrDefault("myip", "");
                if (ip.isBlank()) ip = externalIp();
                String old = RECORDS.put(hostname, ip);
                Stubs.text(ex, 200, (ip.equals(old) ? "nochg " : "good ") + ip);
            }
            default -> Stubs.text(ex, 404, "Not Found");
        }
    }

    /** The record a DDNS stand-in holds for a name, or null. */
    public static String record(String name) {
        return RECORDS.get(name);
    }

    /** The machine's address in the namespace (10.77.0.2 when stubs/netns made it), else its first LAN address. */
    public static String externalIp() {
        String lan = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isLoopback() || !nif.isUp()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) continue;
                    if (a.getHostAddress().equals(Stubs.EXTERNAL_IP)) return Stubs.EXTERNAL_IP;
                    if (lan == null && a.isSiteLocalAddress()) lan = a.getHostAddress();
                }
            }
        } catch (IOException ignored) {
            // no interfaces to look at
        }
        return lan != null ? lan : Stubs.EXTERNAL_IP;
    }

    private static String[] split(String address, int dflt) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) return new String[]{address.substring(0, colon), address.substring(colon + 1)};
        return new String[]{address, String.valueOf(dflt)};
    }

    private static String resolve(String host) {
        Matcher m = EMBEDDED_IP.matcher(host);
        if (m.find()) return m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    private static Map<String, Object> mcsrvstat(String address) {
        String[] hp = split(address, 25565);
        int port = parsePort(hp[1]);
        // No SRV record is looked up, unlike both real checkers, so a name is pinged only on the
        // port given or 25565, and srv stays false below.
        String ip = resolve(hp[0]);
        Map<String, Object> out = Js.obj("ip", ip == null ? "" : ip, "port", (long) port, "hostname", hp[0]);
        Object status = ip == null ? null : ping(ip, port);
        out.put("debug", Js.obj("ping", status != null, "query", false, "srv", false, "querymismatch", false,
                "ipinsrv", false, "cnameinsrv", false, "animatedmotd", false, "cachehit", false,
                "cachetime", System.currentTimeMillis() / 1000, "cacheexpire", System.currentTimeMillis() / 1000 + 60,
                "apiversion", 2L));
        out.put("online", status != null);
        if (status != null) {
            String motd = motd(status);
            // The same unformatted text fills raw, clean and html here, whereas the real services
            // strip formatting codes for clean and render HTML for html.
            out.put("motd", Js.obj("raw", Js.arr(motd), "clean", Js.arr(motd), "html", Js.arr(motd)));
            out.put("players", Js.obj("online", Js.at(status, "players", "online"), "max", Js.at(status, "players", "max")));
            out.put("version", Js.str(status, "version", "name"));
            out.put("protocol", Js.obj("version", Js.at(status, "version", "protocol"), "name", Js.str(status, "version", "name")));
        }
        return out;
    }

    private static Map<String, Object> mcstatus(String address) {
        String[] hp = split(address, 25565);
        int port = parsePort(hp[1]);
        String ip = resolve(hp[0]);
        Object status = ip == null ? null : ping(ip, port);
        long now = System.currentTimeMillis();
        Map<String, Object> out = Js.obj("online", status != null, "host", hp[0], "port", (long) port,
                "ip_address", ip, "eula_blocked", false, "retrieved_at", now, "expires_at", now + 60000);
        if (status != null) {
            String motd = motd(status);
            out.put("version", Js.obj("name_raw", Js.str(status, "version", "name"), "name_clean", Js.str(status, "version", "name"),
                    "protocol", Js.at(status, "version", "protocol")));
            out.put("players", Js.obj("online", Js.at(status, "players", "online"), "max", Js.at(status, "players", "max"),
                    "list", Js.list(status, "players", "sample")));
            // As in mcsrvstat, raw, clean and html carry the same text here, unlike the real
            // service.
            out.put("motd", Js.obj("raw", motd, "clean", motd, "html", motd));
        }
        return out;
    }

    private static int parsePort(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 25565;
        }
    }

    private static String motd(Object status) {
        Object d = Js.at(status, "description");
        if (d instanceof String s) return s;
        String t = Js.str(d, "text");
        return t == null ? "" : t;
    }

    /** A Server List Ping to ip:port; the status JSON, or null when nothing answers. */
    static Object ping(String ip, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), 3000);
            s.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            hs.write(0);
            varInt(hs, 767);
            byte[] host = ip.getBytes(StandardCharsets.UTF_8);
            varInt(hs, host.length);
            hs.writeBytes(host);
            hs.write(port >> 8);
            hs.write(port & 0xff);
            varInt(hs, 1);
            packet(out, hs.toByteArray());
            packet(out, new byte[]{0});
            DataInputStream in = new DataInputStream(s.getInputStream());
            readVarInt(in);
            if (readVarInt(in) != 0) return null;
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            return Js.parse(new String(json, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void packet(DataOutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        varInt(frame, body.length);
        frame.writeBytes(body);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static void varInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }
}
