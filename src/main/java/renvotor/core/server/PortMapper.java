package renvotor.core.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Відкриття порту на роутері: спершу UPnP IGD (SSDP-пошук і SOAP-команди), а якщо роутер його
 * не знає — NAT-PMP через {@link NatPmp}. Відкриті порти записуються в
 * {@code port-mappings.json}, тож {@link #closeAll} знімає їх і в наступному запуску лаунчера.
 */
public final class PortMapper {

    /** A router's UPnP control point: where SOAP requests go, and this PC's address towards it. */
    public record Gateway(String controlUrl, String serviceType, String localIp) {
    }

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    private static final List<String> SERVICES = List.of(
            "urn:schemas-upnp-org:service:WANIPConnection:2",
            "urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANPPPConnection:1");
    /** A found gateway is reused for this long; a miss is not remembered. */
    private static final long CACHE_MS = 60_000;
    private static final String UPNP = "upnp";
    private static final String NATPMP = "natpmp";

    private static Gateway cached;
    private static long cachedAt;

    private PortMapper() {
    }

    /**
     * Просить роутер перенаправити зовнішній TCP-порт {@code port} на цей комп'ютер.
     *
     * @return зовнішня IPv4-адреса роутера, або null, якщо жоден роутер не погодився
     */
    public static String open(int port, String description, Consumer<String> log) {
        Gateway gw = null;
        try {
            gw = gateway();
        } catch (IOException | RuntimeException e) {
            // No UPnP answer: NAT-PMP below.
        }
        if (gw != null) {
            try {
                addMapping(gw, port, description);
                remember(port, UPNP, gw.controlUrl(), gw.serviceType());
                log.accept(Lang.t("UPnP: роутер відкрив порт ") + port + ".");
                String ip = externalIp(gw);
                if (ip != null) {
                    return ip;
                }
                // Mapped, yet the router keeps its address to itself; NAT-PMP may still tell it.
            } catch (IOException e) {
                log.accept(Lang.t("UPnP: роутер відмовив — ") + e.getMessage());
            }
        }
        String ip = NatPmp.open(port, log);
        if (ip != null) {
            remember(port, NATPMP, "", "");
        }
        return ip;
    }

    /** Знімає перенаправлення порту, якщо його відкривав цей клас; інакше нічого не робить. */
    public static void close(int port, Consumer<String> log) {
        boolean natPmp = false;
        for (Json entry : forget(port)) {
            if (UPNP.equals(entry.get("method").string(""))) {
                Gateway gw = new Gateway(entry.get("controlUrl").string(""), entry.get("serviceType").string(""), "");
                try {
                    deleteMapping(gw, port);
                    log.accept(Lang.t("UPnP: порт ") + port + Lang.t(" на роутері закрито."));
                } catch (IOException e) {
                    log.accept(Lang.t("UPnP: не вдалося закрити порт ") + port + " — " + e.getMessage());
                    // Fault 714 (NoSuchEntryInArray): the router no longer holds the mapping, so
                    // there is nothing left for a later run to close.
                    if (!(e instanceof UpnpError u && u.code == 714)) {
                        remember(port, UPNP, gw.controlUrl(), gw.serviceType());
                    }
                }
            } else {
                natPmp = true;
            }
        }
        if (natPmp && !NatPmp.isOpen(port)) {
            // Opened by an earlier run: NatPmp closes only what it opened itself, so the mapping
            // is taken over first (the same request renews it) and then dropped.
            NatPmp.open(port, line -> { });
        }
        NatPmp.close(port, log);
    }

    /** Чи тримає цей клас (або NAT-PMP) відкритим цей порт. */
    public static boolean isOpen(int port) {
        return NatPmp.isOpen(port) || find(load(), port) >= 0;
    }

    /** Закриває всі порти, які відкривав лаунчер, зокрема в минулих запусках. */
    public static void closeAll(Consumer<String> log) {
        Set<Integer> ports = new LinkedHashSet<>();
        for (Json entry : load()) {
            int port = entry.get("port").asInt(0);
            if (port > 0) {
                ports.add(port);
            }
        }
        for (int port : ports) {
            close(port, log);
        }
    }

    /** Публічна IP з роутера (UPnP), або null. Не кидає винятків. */
    public static String externalIp() {
        try {
            Gateway gw = gateway();
            return gw == null ? null : externalIp(gw);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Шукає роутер з UPnP (SSDP) і його сервіс WANIPConnection/WANPPPConnection.
     *
     * @return шлюз або null, якщо UPnP-роутера не знайшлося
     */
    public static synchronized Gateway gateway() throws IOException {
        if (cached != null && System.currentTimeMillis() - cachedAt < CACHE_MS) {
            return cached;
        }
        IOException last = null;
        for (String location : discover()) {
            try {
                Gateway gw = describe(location);
                if (gw != null) {
                    cached = gw;
                    cachedAt = System.currentTimeMillis();
                    return gw;
                }
            } catch (IOException e) {
                last = e;
            }
        }
        cached = null;
        if (last != null) {
            throw last;
        }
        return null;
    }

    // ---------------- SSDP ----------------

    /**
     * M-SEARCH for an IGD, multicast and also straight to each default gateway (UPnP 1.1 allows
     * unicast searches), for about two seconds. Returns the LOCATION headers, without repeats.
     */
    private static List<String> discover() throws IOException {
        Set<String> locations = new LinkedHashSet<>();
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: " + IGD + "\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            List<InetAddress> targets = new ArrayList<>();
            targets.add(InetAddress.getByName(SSDP_ADDRESS));
            for (String gw : NatPmp.fromRoutingTable()) {
                try {
                    targets.add(InetAddress.getByName(gw));
                } catch (IOException ignored) {
                    // Not an address.
                }
            }
            for (InetAddress target : targets) {
                try {
                    socket.send(new DatagramPacket(bytes, bytes.length, target, SSDP_PORT));
                } catch (IOException ignored) {
                    // No route for multicast here; the unicast targets may still answer.
                }
            }
            long deadline = System.currentTimeMillis() + 2_000;
            byte[] buf = new byte[2048];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String location = header(reply, "LOCATION");
                if (location != null && !location.isBlank()) {
                    locations.add(location.trim());
                }
                // The first answer is usually the only router; a short extra wait catches a second.
                deadline = Math.min(deadline, System.currentTimeMillis() + 300);
            }
        }
        return new ArrayList<>(locations);
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Reads the device description and picks the WAN connection service's control URL. */
    private static Gateway describe(String location) throws IOException {
        String xml = http("GET", location, null, null);
        Matcher services = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(xml);
        String base = tag(xml, "URLBase");
        for (String wanted : SERVICES) {
            services.reset();
            while (services.find()) {
                String block = services.group(1);
                if (!wanted.equals(tag(block, "serviceType"))) {
                    continue;
                }
                String control = tag(block, "controlURL");
                if (control == null || control.isBlank()) {
                    continue;
                }
                String controlUrl = URI.create(base == null || base.isBlank() ? location : base)
                        .resolve(control.trim()).toString();
                return new Gateway(controlUrl, wanted, localIpTowards(controlUrl));
            }
        }
        return null;
    }

    /** This PC's address on the interface that reaches the router. */
    private static String localIpTowards(String url) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() > 0 ? u.getPort() : 80;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(u.getHost(), port), 2_000);
            return socket.getLocalAddress().getHostAddress();
        }
    }

    // ---------------- SOAP ----------------

    private static void addMapping(Gateway gw, int port, String description) throws IOException {
        String args = "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + port + "</NewExternalPort>"
                + "<NewProtocol>TCP</NewProtocol>"
                + "<NewInternalPort>" + port + "</NewInternalPort>"
                + "<NewInternalClient>" + gw.localIp() + "</NewInternalClient>"
                + "<NewEnabled>1</NewEnabled>"
                + "<NewPortMappingDescription>" + xml(description) + "</NewPortMappingDescription>";
        try {
            soap(gw, "AddPortMapping", args + "<NewLeaseDuration>0</NewLeaseDuration>");
        } catch (UpnpError e) {
            // A permanent lease is asked first; routers that refuse it (any fault other than
            // 718, a port already taken by someone else) get a one-hour lease instead.
            if (e.code == 718) {
                throw e;
            }
            soap(gw, "AddPortMapping", args + "<NewLeaseDuration>3600</NewLeaseDuration>");
        }
    }

    private static void deleteMapping(Gateway gw, int port) throws IOException {
        soap(gw, "DeletePortMapping", "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + port + "</NewExternalPort>"
                + "<NewProtocol>TCP</NewProtocol>");
    }

    private static String externalIp(Gateway gw) {
        try {
            String ip = tag(soap(gw, "GetExternalIPAddress", ""), "NewExternalIPAddress");
            return ip != null && ip.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}") ? ip.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A UPnP fault: the router understood and refused, with its error code. */
    private static final class UpnpError extends IOException {
        final int code;

        UpnpError(int code, String text) {
            super("UPnP " + code + (text == null || text.isBlank() ? "" : " " + text));
            this.code = code;
        }
    }

    private static String soap(Gateway gw, String action, String args) throws IOException {
        String body = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + gw.serviceType() + "\">" + args
                + "</u:" + action + "></s:Body></s:Envelope>\r\n";
        return http("POST", gw.controlUrl(), body, "\"" + gw.serviceType() + "#" + action + "\"");
    }

    /** Plain HTTP to the router, bypassing any proxy the launcher was given. */
    private static String http(String method, String url, String body, String soapAction) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(3_000);
        c.setReadTimeout(5_000);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPAction", soapAction);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
        }
        try {
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                String code = tag(text, "errorCode");
                if (code != null && code.trim().matches("\\d+")) {
                    throw new UpnpError(Integer.parseInt(code.trim()), tag(text, "errorDescription"));
                }
                throw new IOException("HTTP " + status);
            }
            return text;
        } finally {
            c.disconnect();
        }
    }

    /** The text of the first element with this local name (any namespace prefix), or null. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String xml(String text) {
        return (text == null ? "" : text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------- what we opened ----------------

    private static Path store() {
        return Dirs.root().resolve("port-mappings.json");
    }

    private static synchronized Json load() {
        try {
            Path file = store();
            if (Files.isRegularFile(file)) {
                Json list = Json.parse(Dirs.readString(file)).get("mappings");
                if (list.isArray()) {
                    return list;
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable record is treated as empty.
        }
        return Json.array();
    }

    private static int find(Json list, int port) {
        int i = 0;
        for (Json entry : list) {
            if (entry.get("port").asInt(0) == port) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Records that {@code method} mapped the port; an earlier record of the same kind is replaced. */
    private static synchronized void remember(int port, String method, String controlUrl, String serviceType) {
        Json out = Json.array();
        for (Json entry : load()) {
            if (entry.get("port").asInt(0) != port || !method.equals(entry.get("method").string(""))) {
                out.add(entry);
            }
        }
        out.add(Json.object().put("port", port).put("method", method)
                .put("controlUrl", controlUrl).put("serviceType", serviceType));
        save(out);
    }

    /** Removes the port from the record and returns its entries (none if it was not there). */
    private static synchronized List<Json> forget(int port) {
        List<Json> found = new ArrayList<>();
        Json out = Json.array();
        for (Json entry : load()) {
            if (entry.get("port").asInt(0) == port) {
                found.add(entry);
            } else {
                out.add(entry);
            }
        }
        if (!found.isEmpty()) {
            save(out);
        }
        return found;
    }

    private static void save(Json list) {
        try {
            if (list.size() == 0) {
                Files.deleteIfExists(store());
            } else {
                Dirs.writeString(store(), Json.object().put("mappings", list).pretty());
            }
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося записати відкриті порти: ") + e.getMessage());
        }
    }
}
