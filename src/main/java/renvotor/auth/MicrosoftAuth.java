/*
 * Signs a user in to Minecraft with a Microsoft account through the OAuth device-code flow,
 * choosing at construction between the public Xbox Live client and a caller-supplied MSAL client
 * id, which fixes the endpoints and scope for the instance. Callers run begin() to get a code to
 * show the user, then pass that DeviceCode to complete(), which polls the token endpoint until the
 * user confirms; refresh() exchanges a stored refresh token instead. Both hand the Microsoft
 * access token to finishLogin, which trades it step by step for Xbox user and XSTS tokens, a
 * Minecraft token and the profile, and builds an Account. Failures surface as AuthException, an
 * IOException carrying a localized message.
 */
package renvotor.auth;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Microsoft-логін через device-code OAuth.
 *
 * <p>Існує два шляхи:</p>
 * <ol>
 *   <li><b>Vanilla-шлях (Xbox Live device flow).</b> Публічний client id
 *       {@code 00000000402b5328}, endpoint-и login.live.com.</li>
 *   <li><b>MSAL-шлях (Azure device flow).</b> Використовується, якщо передано власний
 *       client id; endpoint-и login.microsoftonline.com/consumers.</li>
 * </ol>
 * <p>Ланцюжок один і той самий після отримання access/refresh-токена: User Token
 * (user.auth.xboxlive.com) → XSTS (xsts.auth.xboxlive.com, audience
 * {@code rp://api.minecraftservices.com/}) → Minecraft {@code /authentication/login_with_xbox}
 * → Minecraft {@code /minecraft/profile}.</p>
 */
public final class MicrosoftAuth {

    // Vanilla (Xbox Live) device flow
    private static final String LIVE_CLIENT_ID = "00000000402b5328";
    private static final String LIVE_DEVICE    = "https://login.live.com/oauth20_connect.srf";
    private static final String LIVE_TOKEN     = "https://login.live.com/oauth20_token.srf";
    private static final String LIVE_SCOPE     = "service::user.auth.xboxlive.com::MBI_SSL";

    // MSAL — с клиентом, переданным пользователем
    private static final String MSAL_DEVICE = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    private static final String MSAL_TOKEN  = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String MSAL_SCOPE  = "XboxLive.signin offline_access";

    private static final String XBL        = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS       = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC_LOGIN   = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String MC_PROFILE = "https://api.minecraftservices.com/minecraft/profile";

    /**
     * Both fields are set once by the constructor and select the endpoint set, the scope and the
     * RpsTicket prefix for every call on this instance.
     */
    private final String clientId;
    private final boolean msal;

    public MicrosoftAuth(String msLoginOverride) {
        // Если юзер прописал client_id → используем MSAL; иначе vanilla.
        this.msal = msLoginOverride != null && !msLoginOverride.isBlank();
        // A null or blank override falls back to the Live client; a non-blank one is trimmed, so "
        // abc " becomes "abc" and switches the instance to the MSAL endpoints.
        this.clientId = msal ? msLoginOverride.trim() : LIVE_CLIENT_ID;
    }

    /* ----- эндпоинты device-flow ----- */
    private String deviceUrl() { return msal ? MSAL_DEVICE : LIVE_DEVICE; }
    private String tokenUrl()  { return msal ? MSAL_TOKEN  : LIVE_TOKEN;  }
    private String scope()     { return msal ? MSAL_SCOPE  : LIVE_SCOPE;  }

    /** Результат первого шага: код, который пользователь вводит на странице подтверждения. */
    public record DeviceCode(String deviceCode, String userCode, String verificationUri,
                             int intervalSeconds, long expiresAtMillis) {}

    /**
     * Posts the client id and scope to the device endpoint and turns the JSON reply into a
     * DeviceCode; pass the result to complete() on this same instance, since polling reuses this
     * instance's client id and token endpoint.
     */
    public DeviceCode begin() throws IOException {
        String body = Http.postForm(deviceUrl(), Http.form(
                "client_id", clientId,
                "scope", scope(),
                "response_type", "device_code"));
        Json j = Json.parse(body);
        String device = j.get("device_code").string(null);
        String user = j.get("user_code").string(null);
        if (device == null || user == null)
            throw new AuthException(Lang.t("Microsoft не повернув код підтвердження"));
        // Accepts either key spelling; if neither is present, the user is sent to the default link
        // page.
        String uri = j.any("verification_uri", "verification_url").string("https://www.microsoft.com/link");
        // The interval defaults to 5 seconds and is clamped to at least 1, so a reply of 0 still
        // polls once per second.
        int interval = Math.max(1, j.get("interval").asInt(5));
        // Turns the relative lifetime into an absolute deadline: with expires_in 900, the code
        // expires 900000 ms from now.
        long expires = System.currentTimeMillis() + j.get("expires_in").asLong(900) * 1000;
        return new DeviceCode(device, user, uri, interval, expires);
    }

    /**
     * Блокує до успіху/помилки/скасування, опитування token-endpoint кожні
     * {@code interval} секунд. {@code cancelled} — перевіряється на кожній ітерації.
     */
    public Account complete(DeviceCode code, BooleanSupplier cancelled, Consumer<String> progress) throws IOException {
        String msToken;
        String refreshToken = null;
        int interval = code.intervalSeconds();
        // The loop exits only by break on a returned access token or by throwing; cancellation and
        // expiry are checked once per round, before the sleep, so a cancel can take up to one
        // interval to take effect.
        while (true) {
            if (cancelled.getAsBoolean()) throw new AuthException(Lang.t("Вхід скасовано"));
            if (System.currentTimeMillis() > code.expiresAtMillis())
                throw new AuthException(Lang.t("Час дії коду вичерпано — спробуйте ще раз"));
            // Because the sleep comes before each request, the first poll happens one interval
            // after the loop starts; an interrupt restores the thread's flag and ends the login.
            try { Thread.sleep(interval * 1000L); }
            catch (InterruptedException e) { Thread.currentThread().interrupt();
                throw new AuthException(Lang.t("Вхід перервано")); }
            try {
                String body = Http.postForm(tokenUrl(), Http.form(
                        "client_id", clientId,
                        "device_code", code.deviceCode(),
                        "grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
                Json j = Json.parse(body);
                msToken = j.get("access_token").string(null);
                // A missing refresh token is kept as an empty string.
                refreshToken = j.get("refresh_token").string("");
                // A successful reply without access_token is not treated as an error; the loop
                // simply polls again.
                if (msToken != null) break;
            } catch (Http.HttpError e) {
                String err = e.json().get("error").string("");
                switch (err) {
                    case "authorization_pending" -> progress.accept(Lang.t("Очікуємо підтвердження у браузері…"));
                    // Each slow_down adds 5 seconds for the rest of this loop, so a 5-second
                    // interval becomes 10, then 15.
                    case "slow_down" -> { interval += 5; progress.accept(Lang.t("Уповільнюємо опитування…")); }
                    case "authorization_declined" -> throw new AuthException(Lang.t("Вхід відхилено користувачем"));
                    case "expired_token" -> throw new AuthException(Lang.t("Час дії коду вичерпано — спробуйте ще раз"));
                    case "bad_verification_code" -> throw new AuthException(Lang.t("Невірний код підтвердження"));
                    // Unrecognized errors show the server's error code, or the HTTP error message
                    // when the body has none.
                    default -> throw new AuthException(Lang.t("Microsoft відповів помилкою: ")
                            + (err.isBlank() ? e.getMessage() : err));
                }
            }
        }
        progress.accept(Lang.t("Входимо в Xbox Live…"));
        return finishLogin(msToken, refreshToken, progress);
    }

    /** Поновлення existing Microsoft-акаунта через refresh-token. */
    public Account refresh(Account acc, Consumer<String> progress) throws IOException {
        // Without a stored refresh token there is nothing to exchange, so the user has to log in
        // again.
        if (acc.refreshToken == null || acc.refreshToken.isBlank())
            throw new AuthException(Lang.t("Сесія завершилась — увійдіть у Microsoft-акаунт ще раз"));
        Map<String, String> f = Http.form(
                "client_id", clientId,
                "refresh_token", acc.refreshToken,
                "grant_type", "refresh_token");
        // The scope parameter is sent only on the MSAL path.
        if (msal) f.put("scope", scope());
        String body;
        try {
            body = Http.postForm(tokenUrl(), f);
        } catch (Http.HttpError e) {
            // Any HTTP error from the token endpoint is reported as an ended session rather than
            // as the raw server reply.
            throw new AuthException(Lang.t("Не вдалося продовжити сесію — увійдіть ще раз"));
        }
        Json j = Json.parse(body);
        String msToken = j.get("access_token").string(null);
        if (msToken == null) throw new AuthException(Lang.t("Не вдалося продовжити сесію — увійдіть ще раз"));
        // If the server returns a new refresh token it is stored; otherwise the old one is kept.
        String refresh = j.get("refresh_token").string(acc.refreshToken);
        Account next = finishLogin(msToken, refresh, progress);
        // finishLogin never sets id, so the previous account's id is copied onto the new Account.
        next.id = acc.id;
        return next;
    }

    /* ----- общий XBL → XSTS → Minecraft ланцюжок ----- */

    private Account finishLogin(String msToken, String refreshToken, Consumer<String> progress) throws IOException {
        // Крок 2: XBL user-token. Для device flow з live-client-id префікс не потрібен,
        // для MSAL — префікс «d=».
        String rpsTicket = msal ? "d=" + msToken : msToken;
        // Requests the Xbox user token with the RPS ticket; both the returned Token and the uhs
        // claim of the first xui entry are required, because later steps use them.
        String xbl = Http.postJson(XBL, Json.object()
                .put("Properties", Json.object()
                        .put("AuthMethod", "RPS")
                        .put("SiteName", "user.auth.xboxlive.com")
                        .put("RpsTicket", rpsTicket))
                .put("RelyingParty", "http://auth.xboxlive.com")
                .put("TokenType", "JWT").toString());
        Json xj = Json.parse(xbl);
        String xblToken = xj.get("Token").string(null);
        // uhs is later paired with the XSTS token to form the Minecraft identity token.
        String uhs = xj.get("DisplayClaims").get("xui").get(0).get("uhs").string(null);
        if (xblToken == null || uhs == null)
            throw new AuthException(Lang.t("Xbox Live не видав токен"));

        // Крок 3: XSTS на Minecraft-аудиторію
        progress.accept(Lang.t("Отримуємо доступ до Minecraft…"));
        Json xstsReq = Json.object()
                .put("Properties", Json.object()
                        .put("SandboxId", "RETAIL")
                        .put("UserTokens", Json.array().add(xblToken)))
                .put("RelyingParty", "rp://api.minecraftservices.com/")
                .put("TokenType", "JWT");
        Json xsts;
        try {
            // HTTP failures here are translated by describeXstsError from the XErr field of the
            // error body.
            xsts = Json.parse(Http.postJson(XSTS, xstsReq.toString()));
        } catch (Http.HttpError e) {
            throw new AuthException(describeXstsError(e));
        }
        String xstsToken = xsts.get("Token").string(null);
        // xuid is optional and is stored as an empty string when absent.
        String xuid = xsts.get("DisplayClaims").get("xui").get(0).get("xid").string("");
        if (xstsToken == null) throw new AuthException(Lang.t("Xbox не авторизував доступ до Minecraft"));

        // Крок 4: Minecraft login_with_xbox
        Json mcLogin = Json.parse(Http.postJson(MC_LOGIN, Json.object()
                .put("identityToken", "XBL3.0 x=" + uhs + ";" + xstsToken).toString()));
        // The token comes from login_with_xbox, called with an identityToken of the form XBL3.0
        // x=<uhs>;<xstsToken>.
        String mcToken = mcLogin.get("access_token").string(null);
        if (mcToken == null) throw new AuthException(Lang.t("Minecraft не видав ігровий токен"));
        // The lifetime defaults to 86400 seconds, which gives a deadline 24 hours from now when
        // expires_in is missing.
        long expiresAt = System.currentTimeMillis() + mcLogin.get("expires_in").asLong(86400) * 1000;

        // Крок 5: профіль (ім'я, UUID)
        progress.accept(Lang.t("Читаємо профіль…"));
        Json prof;
        try {
            prof = Json.parse(Http.get(MC_PROFILE, "Authorization", "Bearer " + mcToken));
        } catch (Http.HttpError e) {
            // A 404 on the profile is reported as the account not owning the game; other HTTP
            // errors propagate unchanged.
            if (e.status == 404) throw new AuthException(
                    Lang.t("На цьому акаунті немає купленого Minecraft: Java Edition"));
            throw e;
        }
        Account acc = new Account();
        acc.type = "microsoft";
        acc.name = prof.get("name").string("Player");
        acc.uuid = Account.dashUuid(prof.get("id").string(""));
        acc.accessToken = mcToken;
        // A null refresh token is stored as an empty string.
        acc.refreshToken = refreshToken == null ? "" : refreshToken;
        acc.xuid = xuid;
        acc.expiresAt = expiresAt;
        acc.skinUrl = firstSkinUrl(prof);
        return acc;
    }

    /**
     * Returns the URL of the first skin whose state is ACTIVE, compared case-insensitively; if
     * none is active, it falls back to the first skin's URL, with an empty string as the default.
     */
    private static String firstSkinUrl(Json prof) {
        for (Json s : prof.get("skins")) {
            if ("ACTIVE".equalsIgnoreCase(s.get("state").string(""))) return s.get("url").string("");
        }
        return prof.get("skins").get(0).get("url").string("");
    }

    /**
     * Maps a few XErr values from the XSTS error body to specific localized messages; any other
     * value, including a missing XErr read as 0, yields a generic message with the HTTP status.
     */
    private static String describeXstsError(Http.HttpError e) {
        long xErr = e.json().get("XErr").asLong(0);
        if (xErr == 2148916233L)
            return Lang.t("До цього Microsoft-акаунта не прив'язаний профіль Xbox. ")
                    + Lang.t("Створіть його на xbox.com і спробуйте ще раз.");
        if (xErr == 2148916235L)
            return Lang.t("Xbox Live недоступний у країні цього акаунта");
        if (xErr == 2148916236L || xErr == 2148916237L)
            return Lang.t("Потрібна повна верифікація акаунта на xbox.com");
        if (xErr == 2148916238L)
            return Lang.t("Дитячий акаунт: додайте його до сімейної групи Microsoft");
        return Lang.t("Xbox відхилив вхід (HTTP ") + e.status + ")";
    }

    /**
     * Extends IOException so it fits the throws IOException signatures of the public methods,
     * while still letting callers tell authentication failures apart by type.
     */
    public static class AuthException extends IOException {
        public AuthException(String message) { super(message); }
    }
}
