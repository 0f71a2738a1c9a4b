// Stands in for Mojang's player hosts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Mojang's player hosts: api.mojang.com (name -> UUID), sessionserver.mojang.com
 * (profile with the signed-looking textures property) and textures.minecraft.net (the skin PNGs).
 * Every well-formed name (3–16 of A-Z a-z 0-9 _) is a player whose UUID is computed from the name and
 * whose default skin is a 64×64 PNG drawn from it; a skin uploaded through the minecraftservices
 * stand-in replaces it.
 */
public final class MojangProfiles implements HttpHandler {

    /** texture hash -> PNG. */
    private static final Map<String, byte[]> TEXTURES = new ConcurrentHashMap<>();
    /** dashless uuid -> {hash, slim} of an uploaded skin. */
    private static final Map<String, String[]> SKINS = new ConcurrentHashMap<>();
    /** dashless uuid -> name, for every player asked about. */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        if (host.equals("api.mojang.com") && path.startsWith("/users/profiles/minecraft/")) {
            String name = path.substring("/users/profiles/minecraft/".length());
            if (!name.matches("[A-Za-z0-9_]{3,16}")) {
                Stubs.json(ex, 404, Js.obj("path", path, "errorMessage", "Couldn't find any profile with name " + name));
                return;
            }
            Stubs.json(ex, Js.obj("id", uuidOf(name), "name", name));
        } else if (host.equals("sessionserver.mojang.com") && path.startsWith("/session/minecraft/profile/")) {
            String uuid = path.substring("/session/minecraft/profile/".length()).replace("-", "").toLowerCase();
            String name = NAMES.get(uuid);
            if (name == null && uuid.equals(uuidOf(Microsoft.name()))) name = Microsoft.name();
            if (name == null) {
                Stubs.send(ex, 204, "application/json", new byte[0]);
                return;
            }
            String[] skin = skin(uuid, name);
            Map<String, Object> skinJson = Js.obj("url", "https://textures.minecraft.net/texture/" + skin[0]);
            if (skin[1].equals("slim")) skinJson.put("metadata", Js.obj("model", "slim"));
            String textures = Js.write(Js.obj("timestamp", System.currentTimeMillis(), "profileId", uuid,
                    "profileName", name, "textures", Js.obj("SKIN", skinJson)));
            // The unsigned query parameter is ignored and no signature is ever added to the
            // textures property, whereas the real session server adds one when asked with
            // unsigned=false.
            Stubs.json(ex, Js.obj("id", uuid, "name", name, "properties", Js.arr(Js.obj("name", "textures",
                    "value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8))))));
        } else if (host.equals("textures.minecraft.net") && path.startsWith("/texture/")) {
            byte[] png = TEXTURES.get(path.substring("/texture/".length()));
            if (png == null) Stubs.text(ex, 404, "Not Found");
            else Stubs.send(ex, 200, "image/png", png);
        } else {
            Stubs.text(ex, 404, "Not Found");
        }
    }

    /** The dashless UUID of a premium name (case-insensitive, as Mojang's). */
    public static String uuidOf(String name) {
        // The id is a version 3 UUID derived from the lowercased name, so "Steve" and "steve"
        // always get the same id, whereas real accounts have ids not derived from their names.
        String uuid = UUID.nameUUIDFromBytes(("stand-in premium:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        NAMES.putIfAbsent(uuid, name);
        return uuid;
    }

    /** {texture hash, "slim"|"classic"} of a player. */
    static String[] skin(String uuid, String name) {
        String[] s = SKINS.get(uuid);
        if (s != null) return s;
        byte[] png = defaultSkin(name);
        String hash = Jars.digest("SHA-256", png);
        TEXTURES.put(hash, png);
        return new String[]{hash, (uuid.hashCode() & 1) == 1 ? "slim" : "classic"};
    }

    static void setSkin(String uuid, byte[] png, boolean slim) {
        String hash = Jars.digest("SHA-256", png);
        TEXTURES.put(hash, png);
        SKINS.put(uuid, new String[]{hash, slim ? "slim" : "classic"});
    }

    static void resetSkin(String uuid) {
        SKINS.remove(uuid);
    }

    /** The minecraftservices profile: id, name, skins[] (ACTIVE), capes[]. */
    static Map<String, Object> servicesProfile(String uuid, String name) {
        String[] skin = skin(uuid, name);
        // capes is always empty here, where the real services profile lists the capes the account
        // owns.
        return Js.obj("id", uuid, "name", name,
                "skins", Js.arr(Js.obj("id", UUID.nameUUIDFromBytes(skin[0].getBytes(StandardCharsets.UTF_8)).toString(),
                        "state", "ACTIVE", "url", "https://textures.minecraft.net/texture/" + skin[0],
                        "textureKey", skin[0], "variant", skin[1].equals("slim") ? "SLIM" : "CLASSIC")),
                "capes", Js.arr());
    }

    /** A 64×64 skin in the classic layout, coloured from the name. */
    private static byte[] defaultSkin(String name) {
        int h = name.toLowerCase().hashCode();
        Color shirt = new Color(h & 0xffffff), pants = new Color((h >>> 8) & 0xffffff), skinTone = new Color(0xc69c6d);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(skinTone);
        g.fillRect(0, 0, 32, 16);          // head
        g.setColor(new Color(0x3b2a1a));
        g.fillRect(8, 0, 16, 8);           // hair on top
        g.fillRect(8, 8, 8, 2);            // fringe
        g.setColor(shirt);
        g.fillRect(16, 16, 24, 16);        // body
        g.fillRect(40, 16, 16, 16);        // right arm
        g.fillRect(32, 48, 16, 16);        // left arm
        g.setColor(pants);
        g.fillRect(0, 16, 16, 16);         // right leg
        g.fillRect(16, 48, 16, 16);        // left leg
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Field name -> bytes of a multipart/form-data body. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i + delim.length <= body.length; i++) {
            boolean match = true;
            for (int k = 0; k < delim.length && match; k++) match = body[i + k] == delim[k];
            if (match) marks.add(i);
        }
        for (int m = 0; m + 1 < marks.size(); m++) {
            int start = marks.get(m) + delim.length + 2;        // skip CRLF
            int end = marks.get(m + 1) - 2;                     // drop CRLF before the next delimiter
            if (start >= end) continue;
            String part = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!n.find()) continue;
            int dataStart = start + split + 4;
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, end);
            parts.put(n.group(1), data);
        }
        return parts;
    }
}
