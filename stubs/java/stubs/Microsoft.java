// Stands in for the Microsoft account sign-in chain.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Microsoft account sign-in chain: login.live.com and
 * login.microsoftonline.com/consumers (device code, token by device code, approved at the first
 * poll, and refresh), user.auth.xboxlive.com (XBL), xsts.auth.xboxlive.com (XSTS) and
 * api.minecraftservices.com (login_with_xbox, entitlements, the Minecraft profile, skin upload and
 * reset). Each token is checked against the one issued at the step before; a used refresh token
 * stops working, as with Microsoft. The player is -Dstubs.ms.name (default "Steve"), with a UUID
 * computed from the name.
 */
public final class Microsoft implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** device_code -> user_code, until it is redeemed. */
    private static final Map<String, String> DEVICE_CODES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> REFRESH_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> XBL_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> XSTS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MC_TOKENS = new ConcurrentHashMap<>();

    /** The user hash and XUID of the one stand-in Xbox user. */
    static final String UHS = "2535" + Long.toString(Math.abs(name().hashCode()) % 1_000_000_000L);
    static final String XUID = "2535" + (4000000000000L + Math.abs(name().hashCode()));

    static String name() {
        return System.getProperty("stubs.ms.name", "Steve");
    }

    private static String token(String prefix, Map<String, Boolean> into) {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        String t = prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        into.put(t, true);
        return t;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = Stubs.path(ex);
        switch (host) {
            case "login.live.com", "login.microsoftonline.com" -> oauth(ex, path);
            case "user.auth.xboxlive.com" -> xbl(ex);
            case "xsts.auth.xboxlive.com" -> xsts(ex);
            case "api.minecraftservices.com" -> services(ex, path);
            default -> Stubs.text(ex, 404, "Not Found");
        }
    }

    private static void oauth(HttpExchange ex, String path) throws IOException {
        Map<String, String> f = Stubs.form(Stubs.body(ex));
        if (f.getOrDefault("client_id", "").isBlank()) {
            Stubs.json(ex, 400, Js.obj("error", "invalid_client", "error_description", "client_id is missing"));
            return;
        }
        if (path.endsWith("/oauth20_connect.srf") || path.endsWith("/devicecode")) {
            byte[] b = new byte[24];
            RANDOM.nextBytes(b);
            String device = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            String alphabet = "BCDFGHJKLMNPQRSTVWXZ23456789";
            StringBuilder user = new StringBuilder();
            for (int i = 0; i < 8; i++) user.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            DEVICE_CODES.put(device, user.toString());
            Stubs.json(ex, Js.obj("user_code", user.toString(), "device_code", device,
                    "verification_uri", "https://www.microsoft.com/link", "expires_in", 900L, "interval", 1L,
                    "message", "To sign in, use a web browser to open https://www.microsoft.com/link and enter the code " + user));
            return;
        }
        if (path.endsWith("/oauth20_token.srf") || path.endsWith("/token")) {
            String grant = f.getOrDefault("grant_type", "");
            if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
                // approved as soon as the launcher polls
                if (DEVICE_CODES.remove(f.getOrDefault("device_code", "")) == null) {
                    Stubs.json(ex, 400, Js.obj("error", "expired_token", "error_description", "The device code is unknown or already used."));
                    return;
                }
                issue(ex, f);
            } else if (grant.equals("refresh_token")) {
                if (REFRESH_TOKENS.remove(f.getOrDefault("refresh_token", "")) == null) {
                    Stubs.json(ex, 400, Js.obj("error", "invalid_grant", "error_description", "The refresh token is invalid or expired."));
                    return;
                }
                issue(ex, f);
            } else {
                Stubs.json(ex, 400, Js.obj("error", "unsupported_grant_type", "error_description", "grant_type " + grant));
            }
            return;
        }
        Stubs.text(ex, 404, "Not Found");
    }

    private static void issue(HttpExchange ex, Map<String, String> f) throws IOException {
        Stubs.json(ex, Js.obj("token_type", "bearer", "expires_in", 86400L,
                "scope", f.getOrDefault("scope", "service::user.auth.xboxlive.com::MBI_SSL"),
                "access_token", token("EwA", MS_TOKENS), "refresh_token", token("M.C5", REFRESH_TOKENS),
                "user_id", Jars.sha1(name().getBytes(StandardCharsets.UTF_8)).substring(0, 16)));
    }

    private static void xbl(HttpExchange ex) throws IOException {
        Object req = Js.parse(Stubs.body(ex));
        String ticket = String.valueOf(Js.str(req, "Properties", "RpsTicket"));
        if (ticket.startsWith("d=")) ticket = ticket.substring(2);
        if (!MS_TOKENS.containsKey(ticket)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "XASU error=token_invalid");
            Stubs.send(ex, 401, "application/json", new byte[0]);
            return;
        }
        Stubs.json(ex, Js.obj("IssueInstant", now(), "NotAfter", later(), "Token", token("xbl.", XBL_TOKENS),
                "DisplayClaims", Js.obj("xui", Js.arr(Js.obj("uhs", UHS)))));
    }

    private static void xsts(HttpExchange ex) throws IOException {
        Object req = Js.parse(Stubs.body(ex));
        String user = Js.str(req, "Properties", "UserTokens", 0);
        if (user == null || !XBL_TOKENS.containsKey(user)) {
            Stubs.json(ex, 401, Js.obj("Identity", "0", "XErr", 2148916238L, "Message", "", "Redirect", ""));
            return;
        }
        Stubs.json(ex, Js.obj("IssueInstant", now(), "NotAfter", later(), "Token", token("xsts.", XSTS_TOKENS),
                "DisplayClaims", Js.obj("xui", Js.arr(Js.obj("gtg", name(), "xid", XUID, "uhs", UHS)))));
    }

    private static void services(HttpExchange ex, String path) throws IOException {
        if (path.equals("/authentication/login_with_xbox")) {
            String identity = Js.str(Js.parse(Stubs.body(ex)), "identityToken");
            String expected = "XBL3.0 x=" + UHS + ";";
            if (identity == null || !identity.startsWith(expected) || !XSTS_TOKENS.containsKey(identity.substring(expected.length()))) {
                Stubs.json(ex, 401, Js.obj("path", path, "errorMessage", "Invalid app registration"));
                return;
            }
            Stubs.json(ex, Js.obj("username", MojangProfiles.uuidOf(name()), "roles", Js.arr(),
                    "access_token", jwt(token("", MC_TOKENS)), "token_type", "Bearer", "expires_in", 86400L));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !MC_TOKENS.containsKey(unjwt(auth.substring(7)))) {
            Stubs.json(ex, 401, Js.obj("path", path, "errorType", "UnauthorizedOperationException", "error", "UNAUTHORIZED"));
            return;
        }
        String uuid = MojangProfiles.uuidOf(name());
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /entitlements/mcstore", "GET /entitlements" -> Stubs.json(ex, Js.obj("items", Js.arr(
                    Js.obj("name", "product_minecraft", "signature", jwt("product_minecraft")),
                    Js.obj("name", "game_minecraft", "signature", jwt("game_minecraft"))),
                    "signature", jwt("entitlements"), "keyId", "1"));
            case "GET /minecraft/profile" -> Stubs.json(ex, MojangProfiles.servicesProfile(uuid, name()));
            case "POST /minecraft/profile/skins" -> {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, byte[]> parts = MojangProfiles.multipart(type, Stubs.bytes(ex));
                byte[] png = parts.get("file");
                if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                    Stubs.json(ex, 400, Js.obj("path", path, "errorMessage", "Could not upload skin: not a PNG image"));
                    return;
                }
                String variant = parts.containsKey("variant") ? new String(parts.get("variant"), StandardCharsets.UTF_8).trim() : "classic";
                MojangProfiles.setSkin(uuid, png, variant.equalsIgnoreCase("slim"));
                Stubs.json(ex, MojangProfiles.servicesProfile(uuid, name()));
            }
            case "DELETE /minecraft/profile/skins/active" -> {
                MojangProfiles.resetSkin(uuid);
                Stubs.json(ex, MojangProfiles.servicesProfile(uuid, name()));
            }
            default -> Stubs.json(ex, 404, Js.obj("path", path, "errorType", "NOT_FOUND", "error", "NOT_FOUND"));
        }
    }

    /** A JWT-shaped token (header.payload.signature) around the opaque one. */
    private static String jwt(String opaque) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String head = b.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
        String body = b.encodeToString(("{\"xuid\":\"" + XUID + "\",\"sub\":\"" + opaque + "\",\"exp\":"
                + (System.currentTimeMillis() / 1000 + 86400) + "}").getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + HexFormat.of().formatHex(opaque.getBytes(StandardCharsets.UTF_8));
    }

    private static String unjwt(String token) {
        int dot = token.lastIndexOf('.');
        try {
            return dot < 0 ? token : new String(HexFormat.of().parseHex(token.substring(dot + 1)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return token;
        }
    }

    private static String now() {
        return java.time.Instant.now().toString();
    }

    private static String later() {
        return java.time.Instant.now().plusSeconds(86400).toString();
    }
}
