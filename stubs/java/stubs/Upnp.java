// Stands in for the home router's UPnP Internet Gateway Device (beside Router's NAT-PMP), on the
// router's address inside the network namespace (stubs/netns).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the home router's UPnP Internet Gateway Device (beside {@link Router}'s NAT-PMP),
 * on the router's address inside the network namespace (stubs/netns): an SSDP responder on UDP 1900
 * (multicast 239.255.255.250 and unicast searches) that points to a device description over HTTP,
 * and the WANIPConnection:1 SOAP control point — AddPortMapping, DeletePortMapping,
 * GetExternalIPAddress and GetGenericPortMappingEntry, with UPnP error codes (714, 713, 718, 402)
 * as a router gives them. The mapping table lives in memory. Outside the namespace (no such local
 * address) it does not start.
 */
public final class Upnp {

    private Upnp() {}

    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    /** One port mapping: external port and protocol -> where it goes. */
    public record Mapping(int externalPort, String protocol, String internalClient, int internalPort,
                          String description, int leaseSeconds) {}

    /** The router's table, by "port/protocol". */
    private static final Map<String, Mapping> TABLE = new LinkedHashMap<>();
    private static boolean started;
    private static String location;

    /** Starts the SSDP responder and the HTTP control point on {@code gateway}, if it is ours. */
    public static synchronized void start(String gateway) {
        if (started) return;
        try {
            InetAddress address = InetAddress.getByName(gateway);
            NetworkInterface nic = NetworkInterface.getByInetAddress(address);
            if (nic == null) {
                Stubs.log("UPnP router not started: " + gateway + " is not an address of this machine (outside stubs/netns)");
                return;
            }
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 0), 16);
            // Only the description and the WANIPConnection control URL are served here; the
            // CmnIfCfg control URL, the event URLs and the SCPD documents that the description
            // lists get no handler, while a real gateway serves its service descriptions and event
            // subscriptions.
            http.createContext("/rootDesc.xml", ex -> reply(ex, 200, description()));
            http.createContext("/ctl/IPConn", Upnp::control);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-upnp-http");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            location = "http://" + gateway + ":" + http.getAddress().getPort() + "/rootDesc.xml";

            MulticastSocket ssdp = new MulticastSocket(1900);
            ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), nic);
            Thread t = new Thread(() -> answerSearches(ssdp), "stub-ssdp");
            t.setDaemon(true);
            t.start();
            started = true;
            Stubs.log("UPnP router: SSDP on " + gateway + ":1900, description " + location);
        } catch (IOException e) {
            Stubs.log("UPnP router not started: " + e);
        }
    }

    /** The current table (for tests that look at what the router holds). */
    public static synchronized List<Mapping> mappings() {
        return new ArrayList<>(TABLE.values());
    }

    // ---------------------------------------------------------------- SSDP

    private static void answerSearches(MulticastSocket socket) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                // Only M-SEARCH requests get an answer, and the reply goes out at once. A UPnP
                // device also multicasts NOTIFY ssdp:alive and ssdp:byebye announcements, which
                // this stub never sends, and waits a random time up to MX before replying, which
                // is ignored here.
                if (!msg.startsWith("M-SEARCH")) continue;
                String st = header(msg, "ST");
                // Answers searches for everything, for root devices and for the IGD itself.
                if (st == null || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(DEVICE))) continue;
                String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=120\r\n"
                        + "ST: " + st + "\r\n"
                        + "USN: uuid:renvotor-stub-router::" + st + "\r\n"
                        + "EXT:\r\n"
                        + "SERVER: Linux/stub UPnP/1.1 RenvoTorStubRouter/1.0\r\n"
                        + "LOCATION: " + location + "\r\n\r\n";
                byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                Stubs.log("SSDP search from " + p.getSocketAddress() + " answered");
            } catch (IOException e) {
                Stubs.log("SSDP: " + e);
                return;
            }
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r?\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    // ---------------------------------------------------------------- description and SOAP

    private static String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + DEVICE + "</deviceType>"
                + "<friendlyName>RenvoTor stand-in router</friendlyName><manufacturer>stubs</manufacturer>"
                + "<UDN>uuid:renvotor-stub-router</UDN>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>"
                + "<serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId>"
                + "<controlURL>/ctl/CmnIfCfg</controlURL><eventSubURL>/evt/CmnIfCfg</eventSubURL>"
                + "<SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
                + "<serviceList><service><serviceType>" + SERVICE + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
                + "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL>"
                + "<SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
                + "</device></deviceList></device></deviceList></device></root>\n";
    }

    private static void control(HttpExchange ex) throws IOException {
        try {
            String soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String action = soapAction == null ? "" : soapAction.replace("\"", "");
            action = action.substring(action.indexOf('#') + 1);
            Stubs.log("UPnP " + action + " " + args(body));
            String result;
            synchronized (Upnp.class) {
                result = switch (action) {
                    // The external address is read from Stubs.EXTERNAL_IP instead of from a WAN
                    // interface, as a router would do.
                    case "GetExternalIPAddress" -> "<NewExternalIPAddress>" + Stubs.EXTERNAL_IP + "</NewExternalIPAddress>";
                    case "AddPortMapping" -> add(body);
                    case "DeletePortMapping" -> delete(body);
                    case "GetGenericPortMappingEntry" -> entry(body);
                    default -> throw new Fault(401, "Invalid Action");
                };
            }
            reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + result
                    + "</u:" + action + "Response>"));
        } catch (Fault f) {
            reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                    + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code
                    + "</errorCode><errorDescription>" + f.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>"));
        }
    }

    private static String add(String body) throws Fault {
        int ext = number(body, "NewExternalPort");
        int in = number(body, "NewInternalPort");
        String proto = arg(body, "NewProtocol");
        String client = arg(body, "NewInternalClient");
        if (ext < 1 || ext > 65535 || in < 1 || in > 65535 || !("TCP".equals(proto) || "UDP".equals(proto))
                || client == null || !client.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new Fault(402, "Invalid Args");
        }
        String key = ext + "/" + proto;
        Mapping old = TABLE.get(key);
        if (old != null && !old.internalClient().equals(client)) throw new Fault(718, "ConflictInMappingEntry");
        String lease = arg(body, "NewLeaseDuration");
        // The lease is stored and reported back but never counted down, so a mapping stays until
        // it is deleted, whereas a gateway drops it when its lease ends. NewRemoteHost and
        // NewEnabled are not read.
        TABLE.put(key, new Mapping(ext, proto, client, in, String.valueOf(arg(body, "NewPortMappingDescription")),
                lease == null || lease.isBlank() ? 0 : Integer.parseInt(lease.trim())));
        return "";
    }

    private static String delete(String body) throws Fault {
        String key = number(body, "NewExternalPort") + "/" + arg(body, "NewProtocol");
        if (TABLE.remove(key) == null) throw new Fault(714, "NoSuchEntryInArray");
        return "";
    }

    private static String entry(String body) throws Fault {
        int index = number(body, "NewPortMappingIndex");
        List<Mapping> all = new ArrayList<>(TABLE.values());
        if (index < 0 || index >= all.size()) throw new Fault(713, "SpecifiedArrayIndexInvalid");
        Mapping m = all.get(index);
        return "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + m.externalPort() + "</NewExternalPort>"
                + "<NewProtocol>" + m.protocol() + "</NewProtocol><NewInternalPort>" + m.internalPort()
                + "</NewInternalPort><NewInternalClient>" + m.internalClient() + "</NewInternalClient>"
                + "<NewEnabled>1</NewEnabled><NewPortMappingDescription>" + m.description()
                + "</NewPortMappingDescription><NewLeaseDuration>" + m.leaseSeconds() + "</NewLeaseDuration>";
    }

    private static final class Fault extends Exception {
        final int code;

        Fault(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static String arg(String body, String name) {
        // Arguments are found by regex rather than by an XML parser, so only the first matching
        // element counts and only the &lt;, &gt; and &amp; entities are decoded.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static int number(String body, String name) throws Fault {
        try {
            return Integer.parseInt(String.valueOf(arg(body, name)).trim());
        } catch (NumberFormatException e) {
            throw new Fault(402, "Invalid Args");
        }
    }

    private static String args(String body) {
        Matcher m = Pattern.compile("<(New\\w+)>(.*?)</New\\w+>").matcher(body);
        StringBuilder out = new StringBuilder();
        while (m.find()) out.append(m.group(1)).append('=').append(m.group(2)).append(' ');
        return out.toString().trim();
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner
                + "</s:Body></s:Envelope>\n";
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
