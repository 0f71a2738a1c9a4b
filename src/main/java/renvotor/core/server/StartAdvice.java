/*
 * Decides how a server can be reached from outside and gathers the details a prompt needs: port,
 * first local address, first gateway and a router menu hint. For one DNS provider kind the way is
 * TUNNEL and UPnP is not probed. Otherwise it is UPNP when the instance enables UPnP and
 * PortMapper finds a gateway, or MANUAL otherwise.
 */
package renvotor.core.server;

import java.io.IOException;
import java.util.List;

import renvotor.util.Lang;

public final class StartAdvice {

    public enum Way { TUNNEL, UPNP, MANUAL }

    public record Advice(Way way,
                         String localIp,
                         String gateway,
                         int port,
                         String address,
                         String routerModelHint) {

        /**
         * Only MANUAL means the user must set up port forwarding on the router.
         */
        public boolean needsRouter() {
            return way == Way.MANUAL;
        }
    }

    private StartAdvice() {
    }

    public static Advice gather(ServerInstance instance, String address) {
        int port = port(instance);
        String local = localIp();
        String gateway = gateway();
        if (instance.dnsProviderKind() == DynamicDns.Provider.PLAYIT) {
            return new Advice(Way.TUNNEL, local, gateway, port, address, hint(gateway));
        }
        boolean upnp = upnpWorks(instance);
        return new Advice(upnp ? Way.UPNP : Way.MANUAL, local, gateway, port,
                address, hint(gateway));
    }

    /**
     * Any IOException or runtime error during gateway discovery counts as UPnP not working.
     */
    private static boolean upnpWorks(ServerInstance instance) {
        if (!instance.upnp) {
            return false;
        }
        try {
            return PortMapper.gateway() != null;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * Uses server-port from server.properties; 25565 both when the key is absent and when the file
     * cannot be read.
     */
    public static int port(ServerInstance instance) {
        try {
            return ServerProperties.read(instance.path()).getInt("server-port", 25565);
        } catch (IOException ex) {
            return 25565;
        }
    }

    /**
     * Empty string when no address is found; otherwise the first one NatPmp returns.
     */
    public static String localIp() {
        List<String> ips = NatPmp.localAddresses();
        return ips.isEmpty() ? "" : ips.get(0);
    }

    public static String gateway() {
        List<String> gws = NatPmp.fromRoutingTable();
        return gws.isEmpty() ? "" : gws.get(0);
    }

    /**
     * Maps a few known gateway addresses to localized menu paths for port forwarding; null or any
     * other address gives an empty string.
     */
    public static String hint(String gateway) {
        if (gateway == null) {
            return "";
        }
        return switch (gateway) {
            case "192.168.50.1" -> Lang.t("ASUS: «Интернет» → «Переадресация портов»");
            case "192.168.1.1" -> Lang.t("TP-Link, Keenetic чи Huawei: «Переадресация портов»");
            case "192.168.0.1" -> Lang.t("TP-Link чи D-Link: «Переадресация» → «Виртуальные серверы»");
            case "192.168.100.1" -> Lang.t("Sagemcom чи Zyxel: «NAT» → «Port Forwarding»");
            case "192.168.8.1" -> Lang.t("Huawei: «Дополнительные функции» → «Виртуальный сервер»");
            case "192.168.31.1" -> Lang.t("Xiaomi: «Дополнительно» → «Переадресация портов»");
            default -> "";
        };
    }
}
