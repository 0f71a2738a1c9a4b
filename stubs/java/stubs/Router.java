// Stands in for the home router's NAT-PMP service (RFC 6886, UDP 5351), bound on the router's
// address inside the network namespace (10.77.0.1, see stubs/netns).
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the home router's NAT-PMP service (RFC 6886, UDP 5351), bound on the router's
 * address inside the network namespace (10.77.0.1, see stubs/netns). It answers the public-address
 * request with the machine's address there and keeps TCP/UDP mappings with their lifetimes; a
 * lifetime of 0 removes one. Outside the namespace (no such address here) it does not start.
 */
public final class Router {

    private static final long EPOCH_START = System.currentTimeMillis();
    /** "tcp:internal" -> {external port, expiry millis}. */
    private static final Map<String, long[]> MAPPINGS = new ConcurrentHashMap<>();

    private Router() {}

    static void start(String gateway) {
        try {
            InetAddress addr = InetAddress.getByName(gateway);
            if (NetworkInterface.getByInetAddress(addr) == null) {
                Stubs.log("router: " + gateway + " is not an address of this machine (not in stubs/netns?), NAT-PMP not started");
                return;
            }
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(addr, 5351));
            Thread t = new Thread(() -> serve(socket), "stub-natpmp");
            t.setDaemon(true);
            t.start();
            Stubs.log("router: NAT-PMP on " + gateway + ":5351");
        } catch (IOException e) {
            Stubs.log("router: NAT-PMP not started: " + e);
        }
    }

    /** The external port a mapping of this protocol ("tcp"/"udp") and internal port has, or 0. */
    public static int mapped(String protocol, int internal) {
        long[] m = MAPPINGS.get(protocol + ":" + internal);
        return m == null || m[1] < System.currentTimeMillis() ? 0 : (int) m[0];
    }

    private static void serve(DatagramSocket socket) {
        byte[] buf = new byte[64];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer(buf, p.getLength());
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] answer(byte[] b, int len) {
        if (len < 2) return null;
        int version = b[0] & 0xff, op = b[1] & 0xff;
        long epoch = (System.currentTimeMillis() - EPOCH_START) / 1000;
        if (op >= 128) return null;                         // a reply, not a request
        if (version != 0) return header(op, 1, epoch, 8);   // unsupported version
        if (op == 0) {
            byte[] r = header(op, 0, epoch, 12);
            String[] ip = NetChecks.externalIp().split("\\.");
            for (int i = 0; i < 4; i++) r[8 + i] = (byte) Integer.parseInt(ip[i]);
            return r;
        }
        if (op != 1 && op != 2) return header(op, 5, epoch, 8);   // unsupported opcode
        if (len < 12) return header(op, 5, epoch, 16);
        int internal = (b[4] & 0xff) << 8 | (b[5] & 0xff);
        int external = (b[6] & 0xff) << 8 | (b[7] & 0xff);
        long lifetime = ((long) (b[8] & 0xff) << 24) | ((b[9] & 0xff) << 16) | ((b[10] & 0xff) << 8) | (b[11] & 0xff);
        String key = (op == 1 ? "udp:" : "tcp:") + internal;
        if (lifetime == 0) {
            MAPPINGS.remove(key);
            external = 0;
            Stubs.log("router: mapping " + key + " removed");
        } else {
            if (external == 0) external = internal;
            // an external port taken by another internal one gets the next free port
            while (taken(op, external, internal)) external++;
            MAPPINGS.put(key, new long[]{external, System.currentTimeMillis() + lifetime * 1000});
            Stubs.log("router: mapping " + key + " -> external " + external + " for " + lifetime + " s");
        }
        byte[] r = header(op, 0, epoch, 16);
        r[8] = (byte) (internal >> 8);
        r[9] = (byte) internal;
        r[10] = (byte) (external >> 8);
        r[11] = (byte) external;
        r[12] = (byte) (lifetime >> 24);
        r[13] = (byte) (lifetime >> 16);
        r[14] = (byte) (lifetime >> 8);
        r[15] = (byte) lifetime;
        return r;
    }

    private static boolean taken(int op, int external, int internal) {
        String prefix = op == 1 ? "udp:" : "tcp:";
        for (Map.Entry<String, long[]> e : MAPPINGS.entrySet()) {
            if (e.getKey().startsWith(prefix) && !e.getKey().equals(prefix + internal) && e.getValue()[0] == external
                    && e.getValue()[1] > System.currentTimeMillis()) return true;
        }
        return false;
    }

    private static byte[] header(int op, int result, long epoch, int size) {
        byte[] r = new byte[size];
        r[0] = 0;
        r[1] = (byte) (128 + op);
        r[2] = (byte) (result >> 8);
        r[3] = (byte) result;
        r[4] = (byte) (epoch >> 24);
        r[5] = (byte) (epoch >> 16);
        r[6] = (byte) (epoch >> 8);
        r[7] = (byte) epoch;
        return r;
    }
}
