package renvotor.core.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import renvotor.util.Json;

/**
 * "Live" status of a Minecraft server over the classic <b>status ping</b> (Server List Ping):
 * a tiny handshake with a JSON reply carrying the online/max player counts, the version and
 * the MOTD. Pure and synchronous: call it on a background thread. A single attempt, no retry;
 * unreachable or not-Minecraft ⇒ null.
 */
public final class ServerPing {
    private ServerPing() {}

    public record Status(int online, int max, String version, String motd, List<String> players) {}

    /** One status ping within {@code timeoutMs}, or null (offline / not Minecraft / slow). */
    public static Status query(String host, int port, int timeoutMs) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());

            // handshake (id 0x00): protocolVersion, server address, port, next state = status
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(hs);
            w.writeByte(0x00);
            // -1 goes out as five bytes FF FF FF FF 0F because writeVarInt shifts unsigned.
            writeVarInt(w, -1);
            writeString(w, host);
            // writeShort sends the low 16 bits big-endian: 25565 becomes 63 DD.
            w.writeShort(port);
            // Next state 1 asks for status rather than login.
            writeVarInt(w, 1);
            writePacket(out, hs.toByteArray());
            // request status (id 0x00, empty body)
            writePacket(out, new byte[]{0x00});

            // The length is ignored; only the id and JSON string are read, and any trailing bytes
            // go with the closed socket.
            readVarInt(in);                     // packet length — the parts below are what we parse
            if (readVarInt(in) != 0x00) return null;
            String json = readString(in);
            return parse(json);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a bad reply that fails while parsing also gives
            // null.
            return null;
        }
    }

    /** Parse the status JSON — tolerant: any missing piece falls back to a neutral default. */
    private static Status parse(String json) {
        Json j = Json.parse(json);
        List<String> sample = new ArrayList<>();
        for (Json p : j.get("players").get("sample")) {
            String name = p.get("name").string("");
            if (!name.isEmpty()) sample.add(name);
        }
        // description is either a string or a chat component object ({"text":...})
        Json desc = j.get("description");
        // Only a top-level "text" is taken; when description is a plain string, the fallback reads
        // it directly.
        String motd = desc.get("text").string(desc.string(""));
        return new Status(j.get("players").get("online").asInt(0),
                j.get("players").get("max").asInt(0),
                j.get("version").get("name").string(""), motd, sample);
    }

    // --- wire primitives (Minecraft VarInt = protobuf-style 7-bits-per-byte) ---

    private static void writePacket(OutputStream out, byte[] body) throws IOException {
        DataOutputStream w = new DataOutputStream(out);
        writeVarInt(w, body.length);
        w.write(body);
        w.flush();
    }

    private static void writeString(DataOutputStream w, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(w, b.length);
        w.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = readVarInt(in);
        // Bounds the buffer allocated from a garbled or negative length.
        if (len < 0 || len > 2_000_000) throw new IOException("Дивна довжина відповіді: " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeVarInt(DataOutputStream w, int value) throws IOException {
        int v = value;
        // The unsigned shift makes negative values end after five bytes. Example: 300 gives AC 02.
        while ((v & ~0x7F) != 0) {
            w.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        w.writeByte(v);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // At most five bytes (shifts 0..28); a fifth byte with the continuation bit set throws.
        // Bits past 32 are dropped.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("Надто довге число у відповіді сервера");
    }
}
