package renvotor.core.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Мінімальний клієнт <b>NAT-PMP</b>: запитує в шлюзу зовнішню адресу і відкриває/закриває
 * TCP-порт. Шлюзи шукаються в таблиці маршрутизації та серед адрес .1/.254 локальних підмереж.
 */
final class NatPmp {
    /**
     * Standard NAT-PMP gateway UDP port.
     */
    private static final int PORT = 5351;
    private static final int OP_PUBLIC_ADDRESS = 0;
    private static final int OP_MAP_TCP = 2;
    /**
     * The mapping expires after an hour unless it is requested again.
     */
    private static final int LIFETIME_SECONDS = 3600;

    /**
     * Holds the ports mapped through open(). close() contacts routers only for ports recorded
     * here.
     */
    private static final Set<Integer> OPEN = ConcurrentHashMap.newKeySet();

    private NatPmp() {
    }

    static boolean isOpen(int port) {
        return OPEN.contains(port);
    }

    /**
     * Перевіряє шлюз і просить відобразити {@code port} на сам себе (зовнішній = внутрішній).
     *
     * @return зовнішня адреса, якщо роутер знайшовся і порт прийнято; інакше null
     */
    static String open(int port, Consumer<String> log) {
        for (InetAddress gw : gateways()) {
            try {
                // The public-address request doubles as a probe. A gateway that does not speak
                // NAT-PMP times out or answers short, and the loop moves on.
                String ip = request(gw, OP_PUBLIC_ADDRESS, 0, 0, 0);
                if (ip == null) {
                    continue; // не NAT-PMP, шукаємо далі.
                }
                // Non-null here is the mapped external port. The router may choose a different
                // one; only a mapping onto port itself counts as open.
                String mapped = request(gw, OP_MAP_TCP, port, port, LIFETIME_SECONDS);
                if (mapped != null && !mapped.equals(String.valueOf(port))) {
                    request(gw, OP_MAP_TCP, port, 0, 0); // lifetime 0 = зняти відображення.
                    continue;
                }
                if (mapped != null) {
                    OPEN.add(port);
                    log.accept(Lang.t("NAT-PMP: роутер ") + gw.getHostAddress() + Lang.t(" відкрив порт ") + port + ".");
                    return ip;
                }
            } catch (IOException e) {
                // Шлюз мовчить або відмовив — пробуємо наступний.
            }
        }
        return null;
    }

    static void close(int port, Consumer<String> log) {
        // The port is removed before any router is contacted, so a failed close is not retried by
        // a later call.
        if (!OPEN.remove(port)) {
            return;
        }
        for (InetAddress gw : gateways()) {
            try {
                // Stops at the first gateway that answers without an error code, or with a short
                // reply. This is not necessarily the gateway that opened the port.
                request(gw, OP_MAP_TCP, port, 0, 0); // lifetime 0 = зняти відображення.
                log.accept(Lang.t("NAT-PMP: порт ") + port + Lang.t(" на роутері закрито."));
                return;
            } catch (IOException e) {
                // Пробуємо наступний шлюз.
            }
        }
    }

    /**
     * Один блокуючий запит. Повертає зовнішню адресу для op=0 (публічна адреса) або зовнішній
     * порт для op=2 (відображення TCP). null — закоротка відповідь; IOException — ненульовий код
     * результату або помилка мережі.
     */
    private static String request(InetAddress gw, int op, int internal, int external, int lifetime) throws IOException {
        // Multi-byte fields are big-endian, and the byte casts keep the low 8 bits. Example: port
        // 25565 = 0x63DD gives 0x63, 0xDD; lifetime 3600 = 0x00000E10 gives 0, 0, 0x0E, 0x10.
        byte[] req = op == OP_PUBLIC_ADDRESS
                ? new byte[]{0, 0} // версія 0, операція 0.
                : new byte[]{0, (byte) op, 0, 0, // версія, операція, 2 байти резерву.
                (byte) (internal >> 8), (byte) internal, // внутрішній порт.
                (byte) (external >> 8), (byte) external, // бажаний зовнішній порт.
                (byte) (lifetime >> 24), (byte) (lifetime >> 16), (byte) (lifetime >> 8), (byte) lifetime};
        try (DatagramSocket socket = new DatagramSocket()) {
            // On timeout, receive throws SocketTimeoutException, which is an IOException, so a
            // silent gateway costs about 1.2 s.
            socket.setSoTimeout(1200);
            socket.send(new DatagramPacket(req, req.length, gw, PORT));

            byte[] buf = new byte[64];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            if (resp.getLength() < 8) {
                return null;
            }
            // The reply header is version, opcode+128, a 16-bit result code, then 32-bit epoch
            // seconds. The result is in bytes 2–3.
            int result = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
            if (result != 0) {
                throw new IOException("NAT-PMP result " + result);
            }
            if (op == OP_PUBLIC_ADDRESS) {
                if (resp.getLength() < 12) {
                    return null;
                }
                // The external IPv4 address is in bytes 8–11 of a 12-byte reply.
                return (buf[8] & 0xFF) + "." + (buf[9] & 0xFF) + "." + (buf[10] & 0xFF) + "." + (buf[11] & 0xFF);
            }
            if (resp.getLength() < 16) {
                return null;
            }
            // In a mapping reply, the internal port is at 8–9, the mapped external port at 10–11,
            // and the lifetime at 12–15.
            return String.valueOf(((buf[10] & 0xFF) << 8) | (buf[11] & 0xFF)); // зовнішній порт.
        }
    }

    /**
     * Кандидати в шлюзи по черзі без повторів: спершу шлюзи з таблиці маршрутизації, потім
     * адреси .1/.254 у підмережах інтерфейсів.
     */
    private static List<InetAddress> gateways() {
        List<InetAddress> out = new ArrayList<>();
        for (String s : candidates()) {
            try {
                // Inputs are dotted numeric strings, so no name lookup happens; only malformed
                // text throws.
                InetAddress a = InetAddress.getByName(s);
                // InetAddress equality compares addresses. A gateway found both in the table and
                // among the guesses is asked once, at its earlier position.
                if (!out.contains(a)) {
                    out.add(a);
                }
            } catch (IOException ignore) {
                // Некоректний рядок — пропускаємо.
            }
        }
        return out;
    }

    private static List<String> candidates() {
        List<String> out = new ArrayList<>(fromRoutingTable());
        for (String ip : localAddresses()) {
            int dot = ip.lastIndexOf('.');
            if (dot < 0) {
                continue;
            }
            String base = ip.substring(0, dot + 1);
            out.add(base + "1");
            out.add(base + "254");
        }
        return out;
    }

    /** Default gateway із {@code route print} (Windows) або {@code netstat -rn} / {@code ip route}. */
    static List<String> fromRoutingTable() {
        List<String> out = new ArrayList<>();
        List<String> cmd = OS.WINDOWS
                ? List.of("cmd", "/c", "route", "print", "-4")
                : List.of("sh", "-c", "netstat -rn 2>/dev/null || ip route");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // All output is read before waitFor, so a full pipe cannot block the child process.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            for (String line : output.split("\n")) {
                String l = line.trim().toLowerCase(Locale.ROOT);
                if (l.startsWith("0.0.0.0") || l.startsWith("default")) {
                    for (String tok : l.split("\\s+")) {
                        if (tok.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
                                && !tok.equals("0.0.0.0") && !tok.equals("255.255.255.0")) {
                            out.add(tok); // перша адреса в рядку, крім 0.0.0.0 і маски, — шлюз.
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Таблиці нема — лишаються лише здогади.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    /** LAN-адреси наших інтерфейсів (IPv4, приватні). */
    static List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Site-local means 10/8, 172.16/12 or 192.168/16. The ':' check drops IPv6
                    // site-local addresses.
                    if (a.isSiteLocalAddress() && !a.getHostAddress().contains(":")) { // без IPv6.
                        out.add(a.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // Інтерфейсів не знайшли — повертаємо, що є.
        }
        return out;
    }
}
