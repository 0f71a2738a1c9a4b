package renvotor.core.cloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renvotor.core.Settings;
import renvotor.core.stats.Session;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Typed client for the launcher endpoints of the personal cabinet
 * (/api/auth, /api/device and /api/friends).
 *
 * Static and stateless: it sends whatever it is handed and parses the reply,
 * and keeps no credentials of its own. The linked state lives in
 * {@link CloudLink} and travels per call.
 *
 * All calls block and throw on failure.
 */
public final class Cloud {

    /**
     * Only static members; never instantiated.
     */
    private Cloud() {
    }

    /** A failed exchange with the cabinet, kept apart from a network error. */
    public static final class CloudException extends IOException {
        /** 0 — no cabinet configured, 401 — the link is gone, otherwise the HTTP status. */
        public final int status;
        /** Machine-readable error code from the cabinet, empty if none was given. */
        public final String code;

        CloudException(int status, String code, String message) {
            super(message);
            this.status = status;
            // A null code is stored as empty so callers can compare it without a null check.
            this.code = code == null ? "" : code;
        }

        /** True when the cabinet rejected the device's credentials. */
        public boolean revoked() {
            // Only 401 counts as revoked; status 0 (no cabinet configured) and other errors leave
            // the link in place.
            return status == 401;
        }
    }

    /** Where a friend is and what it is playing, as reported by the cabinet. */
    public record Presence(String state, long seen, String version, String loader, String build) {

        public boolean playing() {
            return "playing".equals(state);
        }

        public boolean online() {
            return "online".equals(state);
        }

        /**
         * A missing state reads as "offline", so such a friend is neither playing() nor online().
         */
        static Presence of(Json presence) {
            return new Presence(
                    presence.get("state").string("offline"),
                    presence.get("seen").asLong(0),
                    presence.get("version").string(""),
                    presence.get("loader").string(""),
                    presence.get("build").string(""));
        }
    }

    /** A friend as the cabinet describes them: a public name, a code and what they are doing. */
    public record Person(String code, String name, long since, Presence presence,
                         long totalSeconds, long lastPlayed, boolean playtimeHidden) {
    }

    /** The account and the friend graph as of one sync, already decoded. */
    public record Snapshot(Json user, long latestSession, List<Person> friends,
                           List<Person> incoming, List<Person> outgoing, String siteUrl) {
    }

    // ── Sign-in ────────────────────────────────────────────────────────────

    /** Send the login code to an email address. */
    public static Json startEmail(String email, String lang) throws IOException {
        return call("POST", "/api/auth/email/start",
                Json.object().put("email", email).put("lang", lang), null);
    }

    /** Finish sign-in with the emailed code and register this device in one step. */
    public static Json verifyEmail(String email, String code, String label, String name)
            throws IOException {
        Json body = Json.object()
                .put("email", email).put("code", code)
                .put("client", "launcher").put("label", label).put("name", name);
        return call("POST", "/api/auth/email/verify", body, null);
    }

    // ── Linked calls ───────────────────────────────────────────────────────

    /** Ask the cabinet for the account page URL. */
    public static String openUrl(CloudLink link) throws IOException {
        return call("POST", "/api/device/open", Json.object(), link).get("url").string("");
    }

    /** Drop this device from the account. */
    public static void forget(CloudLink link) throws IOException {
        call("POST", "/api/device/forget", Json.object(), link);
    }

    /** Push the shareable profile (public name only). */
    public static Json pushProfile(CloudLink link, Settings settings) throws IOException {
        // Only the "user" part of the reply is returned.
        return call("PUT", "/api/device/profile", profile(settings), link).get("user");
    }

    /** Upload finished sessions and return the latest one the cabinet reports. */
    public static long pushSessions(CloudLink link, List<Session> sessions) throws IOException {
        Json body = Json.object().put("sessions", sessions(sessions));
        // A reply without "latest" gives 0.
        return call("POST", "/api/device/sessions", body, link).get("latest").asLong(0);
    }

    /** Say what this launcher is doing. */
    public static void presence(CloudLink link, String state, String version, String loader,
                                String build, long since) throws IOException {
        Json body = Json.object()
                .put("state", state).put("version", version)
                .put("loader", loader).put("build", build).put("since", since);
        call("POST", "/api/device/presence", body, link);
    }

    /** Upload the local game statistics. */
    public static void gameStats(CloudLink link, Json stats) throws IOException {
        call("POST", "/api/device/gamestats", Json.object().put("stats", stats), link);
    }

    /** Pull the account, the friend lists and the rest of the profile. */
    public static Snapshot sync(CloudLink link) throws IOException {
        Json body = call("GET", "/api/device/sync", null, link);
        return new Snapshot(
                body.get("user"),
                body.get("latestSession").asLong(0),
                people(body.get("friends")),
                people(body.get("incoming")),
                people(body.get("outgoing")),
                body.get("siteUrl").string(""));
    }

    /** Spend one use of an AI feature. */
    public static Json aiUse(CloudLink link, String feature) throws IOException {
        return call("POST", "/api/device/ai", Json.object().put("feature", feature), link);
    }

    // ── Friends ────────────────────────────────────────────────────────────

    /** Send a request by code and return the status the cabinet reports. */
    public static String requestFriend(CloudLink link, String code) throws IOException {
        return call("POST", "/api/friends/request", Json.object().put("code", code), link)
                .get("status").string("");
    }

    /** Answer a request the other side sent us. */
    public static void answerFriend(CloudLink link, String code, boolean accept) throws IOException {
        // One method serves both answers; the flag picks the accept or decline endpoint, and the
        // body is the same.
        call("POST", accept ? "/api/friends/accept" : "/api/friends/decline",
                Json.object().put("code", code), link);
    }

    public static void removeFriend(CloudLink link, String code) throws IOException {
        call("POST", "/api/friends/remove", Json.object().put("code", code), link);
    }

    // ── Encoding ───────────────────────────────────────────────────────────

    /** The profile fields the cabinet shares: the public name and the lock. */
    static Json profile(Settings settings) {
        // Package-private, and it sends exactly these two fields, so nothing else from the
        // settings leaves the machine through here.
        return Json.object()
                .put("name", settings.profileName)
                .put("nameChanged", settings.profileNameChanged);
    }

    /** Sessions arranged for the cabinet with short keys. */
    private static Json sessions(List<Session> sessions) {
        Json array = Json.array();
        for (Session session : sessions) {
            // These one- and two-letter keys are the wire format of a session, so renaming one
            // changes what the cabinet receives.
            Json entry = Json.object()
                    .put("t", session.start())
                    .put("s", session.seconds())
                    .put("p", session.buildId())
                    .put("pn", session.buildName())
                    .put("v", session.versionId())
                    .put("l", session.loader())
                    .put("x", session.exitCode())
                    .put("n", session.nick());
            // Mods are always sent, even when the list is empty.
            Json mods = Json.array();
            for (String mod : session.mods()) mods.add(mod);
            entry.put("m", mods);
            // perf is omitted entirely when absent.
            if (session.perf() != null) entry.put("pf", session.perf().toJson());
            array.add(entry);
        }
        return array;
    }

    private static List<Person> people(Json value) {
        List<Person> out = new ArrayList<>();
        for (Json item : value) {
            out.add(new Person(
                    item.get("code").string(""),
                    item.get("name").string(""),
                    item.get("since").asLong(item.get("created").asLong(0)),
                    Presence.of(item.get("presence")),
                    item.get("totalSeconds").asLong(0),
                    item.get("lastPlayed").asLong(0),
                    item.get("playtimeHidden").asBool(false)));
        }
        return out;
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private static Json call(String method, String path, Json body, CloudLink link)
            throws IOException {
        // The cabinet address is checked before anything goes on the network, so an unconfigured
        // build fails with status 0 and code "not_configured" rather than an HTTP status.
        if (!CloudConfig.configured())
            throw new CloudException(0, "not_configured",
                    Lang.t("Адресу кабінету в цій збірці лаунчера не задано."));
        String url = CloudConfig.url() + path;
        // Sign-in calls pass a null link, so they go out with no Authorization header at all.
        String auth = link == null ? null : link.authorization();
        String[] headers = auth == null ? new String[0] : new String[]{"Authorization", auth};
        try {
            // Any method other than GET and PUT is sent as a POST, and every non-GET call needs a
            // non-null body because its text is sent as is.
            String reply = switch (method) {
                case "GET" -> Http.get(url, headers);
                case "PUT" -> Http.putJson(url, body.toString(), headers);
                default -> Http.postJson(url, body.toString(), headers);
            };
            // A blank reply becomes an empty object, so callers can chain get(...) on the result
            // of calls like forget or presence without a null check.
            return reply == null || reply.isBlank() ? Json.object() : Json.parse(reply);
        } catch (Http.HttpError e) {
            Json error = e.json();
            // The cabinet's explanation becomes the exception's message; the code stays machine-readable.
            throw new CloudException(e.status, error.get("error").string(""),
                    error.get("message").string("HTTP " + e.status));
        }
    }
}
