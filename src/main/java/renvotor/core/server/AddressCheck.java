/*
 * Decides whether the address given to players leads to this machine and whether its port answers
 * from outside, returning a yes/no Result with a localized message built through Lang.t. check
 * parses host and port, resolves the host, and compares the resolved IP with the external IP from
 * DynamicDns. With online off it stops there; otherwise it asks reachableFromInternet, and it
 * falls back to a direct socket connect only when neither status service gives a verdict.
 */
package renvotor.core.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Can a player actually connect at the address we advertise? */
public final class AddressCheck {

    public record Result(boolean ok, String message) {}

    private AddressCheck() {}

    /**
     * Parses {@code host:port} (or just {@code host}), confirms the host resolves here, and — when {@code online}
     * is on — asks a public status service whether the port answers from the outside. If no service can tell,
     * a direct connection is tried instead.
     */
    public static Result check(String address, int defaultPort, boolean online) {
        String raw = address == null ? "" : address.trim();
        if (raw.isEmpty()) {
            return new Result(false, Lang.t("Впишіть адресу, яку даватимете гравцям."));
        }

        String host = raw;
        int port = defaultPort;
        // The split is at the last colon, and only when that colon is neither first nor last:
        // "play.example.net:25566" gives host play.example.net and port 25566, while "host:" keeps
        // the whole text as the host and uses defaultPort.
        int colon = raw.lastIndexOf(':');
        if (colon > 0 && colon < raw.length() - 1) {
            try {
                // Any integer is taken here; the port's range is not checked at this point.
                port = Integer.parseInt(raw.substring(colon + 1).trim());
                host = raw.substring(0, colon).trim();
            } catch (NumberFormatException e) {
                return new Result(false, Lang.t("Після двокрапки має бути порт, наприклад: ") + raw + ":" + defaultPort);
            }
        }
        if (host.isEmpty()) {
            return new Result(false, Lang.t("Впишіть адресу, яку даватимете гравцям."));
        }

        InetAddress resolved;
        try {
            resolved = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return new Result(false, Lang.t("Такої адреси не існує в інтернеті: ") + host
                    + Lang.t(". Її треба спершу десь зареєструвати — інакше у гравців буде «Unknown host»."));
        }
        String ip = resolved.getHostAddress();
        String myIp = DynamicDns.externalIp();
        // An unknown external IP (null) counts as not ours, so the messages then show "?" in its
        // place.
        boolean mine = myIp != null && myIp.equals(ip);

        // Offline mode never probes the port: ok is true exactly when the name resolves to our
        // external IP.
        if (!online) {
            return new Result(mine, mine
                    ? Lang.t("Адреса веде на вас (") + ip + Lang.t("). Запустіть сервер і перевірте ще раз.")
                    : Lang.t("Адреса веде на ") + ip + Lang.t(", а ваша зовнішня — ")
                            + (myIp == null ? "?" : myIp) + Lang.t(". Гравці потраплять не туди."));
        }

        // Three outcomes: TRUE and FALSE are verdicts from a status service, and null means no
        // service could tell, which leads to the direct connect below.
        Boolean reachable = reachableFromInternet(host, port);
        if (Boolean.TRUE.equals(reachable)) {
            return new Result(true, Lang.t("Працює: гравці заходять за ") + host + ":" + port);
        }
        if (Boolean.FALSE.equals(reachable)) {
            // A closed port is reported differently depending on whether the address at least
            // points to us.
            return new Result(false, mine
                    ? Lang.t("Адреса правильна (") + ip + Lang.t("), але порт ") + port + Lang.t(" ззовні закритий — відкрийте його на роутері.")
                    : Lang.t("Адреса веде на ") + ip + Lang.t(", а ваша зовнішня — ")
                            + (myIp == null ? "?" : myIp) + Lang.t(". Гравці потраплять не туди."));
        }

        // No status service could tell; try connecting directly.
        try (Socket s = new Socket()) {
            // Waits at most 4000 ms; a refusal, a timeout or an invalid host/port all land in the
            // catch below.
            s.connect(new InetSocketAddress(host, port), 4000);
            return new Result(true, Lang.t("Працює: гравці заходять за ") + host + ":" + port);
        } catch (IOException | IllegalArgumentException e) {
            if (!mine) {
                return new Result(false, Lang.t("Адреса веде на ") + ip + Lang.t(", а ваша зовнішня — ")
                        + (myIp == null ? "?" : myIp) + Lang.t(". Гравці потраплять не туди."));
            }
            return new Result(false, Lang.t("Адреса правильна (") + ip + Lang.t("), але порт ") + port
                    + Lang.t(" ззовні закритий — відкрийте його на роутері."));
        }
    }

    /** True/false if a public scanner could reach the port, or {@code null} if none of them could tell us. */
    public static Boolean reachableFromInternet(String host, int port) {
        // The service URLs take "host:port" as a single path segment.
        String target = enc(host + ":" + port);
        String[] apis = {
            "https://api.mcsrvstat.us/2/" + target,
            "https://api.mcstatus.io/v2/status/java/" + target
        };
        // Services are tried in order, and the first one whose JSON has an "online" field decides.
        for (String api : apis) {
            try {
                Json data = Http.getJson(api);
                if (!data.has("online")) continue;   // no answer from this provider; try the next one
                return data.get("online").asBool(false);
            } catch (IOException | RuntimeException ignored) {}
        }
        // Reached when every service threw or answered without "online".
        return null;
    }

    private static String enc(String s) {
        // URLEncoder form-encodes (a space becomes "+") and turns ':' into %3A, which is put back
        // so "my host:25565" becomes "my+host:25565".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("%3A", ":");
    }
}
