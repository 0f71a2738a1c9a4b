// Stands in for the playit.gg agent program (playit-agent 0.15 command line), run by the script
// that Playit.Releases serves.
package stubs;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the playit.gg agent program (playit-agent 0.15 command line), run by the script
 * that {@link Playit.Releases} serves: {@code claim generate | url | exchange}, {@code tunnels
 * prepare | list}, and {@code start}, with {@code --secret}, {@code --secret_path} or else the
 * {@code SECRET_KEY} environment variable, and {@code --stdout}. It talks to api.playit.gg (the
 * {@link Playit} stand-in) over HTTPS.
 */
public final class PlayitAgent {

    private static final String API = "https://api.playit.gg";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private PlayitAgent() {}

    public static void main(String[] argv) {
        try {
            System.exit(run(new ArrayList<>(List.of(argv))));
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static int run(List<String> args) throws Exception {
        String secret = null;
        // Global options come before the command.
        while (!args.isEmpty() && args.get(0).startsWith("-")) {
            String o = args.remove(0);
            switch (o) {
                case "--secret" -> secret = args.remove(0);
                case "--secret_path" -> secret = Files.readString(Path.of(args.remove(0))).trim();
                // The stdout option is accepted and ignored here, while the real playit agent uses
                // it to print its log as plain lines on stdout instead of drawing its interactive
                // screen.
                case "-s", "--stdout" -> { }
                default -> throw new IllegalArgumentException("unknown option " + o);
            }
        }
        if (secret == null) secret = System.getenv("SECRET_KEY");
        String command = String.join(" ", args.subList(0, Math.min(2, args.size())));
        if (command.equals("claim generate")) {
            byte[] b = new byte[5];
            new SecureRandom().nextBytes(b);
            System.out.println(HexFormat.of().formatHex(b));
            return 0;
        }
        if (command.equals("claim url")) {
            String code = args.get(2);
            String name = option(args, "--name", "");
            String type = option(args, "--type", "self-managed");
            System.out.println("https://playit.gg/claim/" + code + "?type=" + type
                    + "&name=" + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8));
            return 0;
        }
        if (command.equals("claim exchange")) {
            String code = args.get(2);
            long deadline = System.currentTimeMillis() + Long.parseLong(option(args, "--wait", "0")) * 1000;
            while (true) {
                String state = String.valueOf(Js.at(call("/claim/setup", null,
                        Js.obj("code", code, "agent_type", "self-managed", "version", "0.15.26")), "data"));
                if (state.equals("UserAccepted")) break;
                if (state.equals("UserRejected")) {
                    System.err.println("Error: claim rejected");
                    return 1;
                }
                if (System.currentTimeMillis() > deadline) {
                    System.err.println("Error: timed out waiting for the claim to be accepted");
                    return 1;
                }
                Thread.sleep(1000);
            }
            System.out.println(Js.str(call("/claim/exchange", null, Js.obj("code", code)), "data", "secret_key"));
            return 0;
        }
        if (secret == null && (command.startsWith("tunnels") || command.equals("start"))) {
            System.err.println("Error: secret key required (--secret or SECRET_KEY)");
            return 1;
        }
        if (command.equals("tunnels list")) {
            System.out.println(Js.write(Js.at(call("/tunnels/list", secret, Js.obj()), "data")));
            return 0;
        }
        if (command.equals("tunnels prepare")) {
            String name = option(args, "--name", null);
            String type = option(args, "--type", null);
            List<String> rest = positional(args.subList(2, args.size()));
            String portType = rest.isEmpty() ? "tcp" : rest.get(0);
            long count = rest.size() > 1 ? Long.parseLong(rest.get(1)) : 1;
            for (Object t : Js.list(call("/tunnels/list", secret, Js.obj()), "data", "tunnels")) {
                if (name != null && name.equals(Js.str(t, "name"))) {
                    System.out.println(Js.str(t, "id"));
                    return 0;
                }
            }
            Object made = call("/tunnels/create", secret, Js.obj("name", name, "tunnel_type", type,
                    "port_type", portType, "port_count", count,
                    "origin", Js.obj("type", "default", "data", Js.obj("local_ip", "127.0.0.1", "local_port", 25565L))));
            System.out.println(Js.str(made, "data", "id"));
            return 0;
        }
        if (command.equals("start")) {
            call("/agents/rundata", secret, Js.obj());
            System.out.println("playit agent 0.15.26 (stand-in) started");
            for (Object t : Js.list(call("/tunnels/list", secret, Js.obj()), "data", "tunnels")) {
                System.out.println("tunnel running: " + Js.str(t, "alloc", "data", "assigned_domain") + ":"
                        + Js.at(t, "alloc", "data", "port_start") + " => 127.0.0.1:25565");
            }
            // Unlike the real agent, which keeps connections open and forwards tunnel traffic to
            // the local server, this start only prints the tunnel list and then sleeps; it opens
            // no connections.
            System.out.flush();
            // The agent keeps running until it is stopped.
            Thread.sleep(Long.MAX_VALUE);
            return 0;
        }
        System.err.println("Error: unknown command " + command);
        return 2;
    }

    private static String option(List<String> args, String name, String def) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : def;
    }

    /** Arguments that are neither options nor option values. */
    private static List<String> positional(List<String> args) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).startsWith("--")) {
                i++;
            } else {
                out.add(args.get(i));
            }
        }
        return out;
    }

    /** POSTs JSON to the API; a non-2xx answer ends the command with the API's error. */
    private static Object call(String path, String secret, Map<String, Object> body) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(API + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Js.write(body)));
        if (secret != null) b.header("Authorization", "agent-key " + secret);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() / 100 != 2) {
            throw new IOException("API " + path + " failed: " + r.statusCode() + " " + r.body());
        }
        return Js.parse(r.body());
    }
}
