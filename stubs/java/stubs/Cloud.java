// Stands in for the RenvoTor cloud cabinet (core/cloud), plain HTTP on 127.0.0.1 (the launcher is
// pointed at it with -Drenvotor.cloud=, see Stubs#cloudUrl()).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the RenvoTor cloud cabinet (core/cloud), plain HTTP on 127.0.0.1 (the launcher is
 * pointed at it with -Drenvotor.cloud=, see {@link Stubs#cloudUrl()}). State lives in memory:
 * e-mail sign-in (the code is also returned as devCode, as a cabinet without mail does), devices,
 * profile name, sessions, presence, world stats, the AI quota (20 uses a day), friends with
 * requests, and two people to befriend ("Олена", who takes requests, and "Тарас", who does not).
 * Premium is billing: the stand-in always answers "not premium". Pages: /index.html (with the
 * #support section the premium button opens) and /account (what /api/device/open links to).
 */
public final class Cloud implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int AI_LIMIT = 20;

    private static final class User {
        String code, email, name;
        long nameChanged, created;
        boolean requestsOpen = true;
        final Set<String> friends = new LinkedHashSet<>();
        final Map<String, Long> outgoing = new LinkedHashMap<>();   // code -> since
        final Map<String, Long> sessions = new LinkedHashMap<>();   // t -> seconds
        Map<String, Object> presence = Js.obj("state", "offline", "seen", 0L);
        Object gameStats;
        String aiDay = "";
        int aiUsed;
    }

    private static final class Pending {
        String code;
        long expires, sentAt;
        int attempts;
    }

    private final Map<String, User> byEmail = new LinkedHashMap<>();
    private final Map<String, User> byCode = new LinkedHashMap<>();
    private final Map<String, String[]> devices = new LinkedHashMap<>();   // id -> {secret, email}
    private final Map<String, Pending> pending = new LinkedHashMap<>();

    public Cloud() {
        User olena = user("olena@example.com", "Олена");
        olena.sessions.put(String.valueOf(System.currentTimeMillis() - 7_200_000L), 3600L);
        olena.presence = Js.obj("state", "playing", "seen", System.currentTimeMillis(), "version", "1.21.1",
                "loader", "fabric", "build", "Olena's build");
        User taras = user("taras@example.com", "Тарас");
        taras.requestsOpen = false;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = Stubs.path(ex);
        String method = ex.getRequestMethod();
        Stubs.log("cloud " + method + " " + path);
        if (method.equals("GET") && (path.equals("/") || path.equals("/index.html") || path.equals("/account"))) {
            page(ex, path);
            return;
        }
        Object body = method.equals("GET") ? Js.obj() : Js.parse(Stubs.body(ex));
        switch (path) {
            case "/api/auth/email/start" -> start(ex, body);
            case "/api/auth/email/verify" -> verify(ex, body);
            default -> {
                if (!path.startsWith("/api/")) {
                    error(ex, 404, "not_found", "Немає такої сторінки");
                    return;
                }
                User u = device(ex);
                if (u == null) {
                    error(ex, 401, "revoked", "Пристрій не привʼязано до профілю");
                    return;
                }
                linked(ex, method + " " + path, u, body);
            }
        }
    }

    // ---------------------------------------------------------------- sign-in

    private void start(HttpExchange ex, Object body) throws IOException {
        String email = String.valueOf(Js.str(body, "email")).trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error(ex, 400, "bad_email", "Це не схоже на адресу пошти");
            return;
        }
        long now = System.currentTimeMillis();
        Pending old = pending.get(email);
        if (old != null && now - old.sentAt < 60_000) {
            error(ex, 429, "too_soon", "Лист уже надіслано, новий — за хвилину");
            return;
        }
        Pending p = new Pending();
        p.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        p.sentAt = now;
        p.expires = now + 10 * 60_000;
        pending.put(email, p);
        Stubs.log("cloud: code " + p.code + " for " + email + " (no mail is sent; devCode carries it)");
        Stubs.json(ex, Js.obj("ok", true, "expires", p.expires, "resendAt", now + 60_000, "devCode", p.code));
    }

    private void verify(HttpExchange ex, Object body) throws IOException {
        String email = String.valueOf(Js.str(body, "email")).trim().toLowerCase(Locale.ROOT);
        String code = String.valueOf(Js.str(body, "code")).trim();
        if (!code.matches("\\d{6}")) { error(ex, 400, "bad_code", "Код — шість цифр"); return; }
        Pending p = pending.get(email);
        if (p == null) { error(ex, 400, "no_code", "Спершу попросіть код"); return; }
        if (System.currentTimeMillis() > p.expires) { pending.remove(email); error(ex, 400, "expired", "Код прострочено"); return; }
        if (p.attempts >= 5) { error(ex, 429, "too_many_attempts", "Забагато спроб"); return; }
        if (!p.code.equals(code)) { p.attempts++; error(ex, 400, "wrong_code", "Код не підходить"); return; }
        pending.remove(email);
        boolean created = !byEmail.containsKey(email);
        String name = Js.str(body, "name");
        User u = created ? user(email, name == null || name.isBlank() ? email.substring(0, email.indexOf('@')) : name) : byEmail.get(email);
        String id = "d" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        String secret = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        devices.put(id, new String[]{secret, email, String.valueOf(Js.str(body, "label"))});
        Stubs.json(ex, Js.obj("device", Js.obj("id", id, "secret", secret), "user", userJson(u), "created", created));
    }

    private User user(String email, String name) {
        User u = new User();
        u.email = email;
        u.name = name;
        u.created = System.currentTimeMillis();
        // #[ABC]ddddd[KLY], computed from the address; the next free one on a clash
        long h = Math.abs((long) email.hashCode());
        String code;
        do {
            code = "#" + "ABC".charAt((int) (h % 3)) + String.format("%05d", (h / 3) % 100000) + "KLY".charAt((int) ((h / 300000) % 3));
            h++;
        } while (byCode.containsKey(code));
        u.code = code;
        byEmail.put(email, u);
        byCode.put(code, u);
        return u;
    }

    private User device(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Device ")) return null;
        String[] idSecret = auth.substring(7).split(":", 2);
        String[] d = idSecret.length == 2 ? devices.get(idSecret[0]) : null;
        if (d == null || !d[0].equals(idSecret[1])) return null;
        return byEmail.get(d[1]);
    }

    // ---------------------------------------------------------------- linked calls

    private void linked(HttpExchange ex, String call, User u, Object body) throws IOException {
        long now = System.currentTimeMillis();
        switch (call) {
            case "POST /api/device/open" -> Stubs.json(ex, Js.obj("url", base(ex) + "/account?code=" + u.code.substring(1)));
            case "POST /api/device/forget" -> {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                devices.remove(auth.substring(7).split(":", 2)[0]);
                Stubs.json(ex, Js.obj("ok", true));
            }
            case "PUT /api/device/profile" -> {
                String name = Js.str(body, "name");
                Object changed = Js.at(body, "nameChanged");
                long when = changed instanceof Number n ? n.longValue() : now;
                if (name != null && !name.isBlank() && when >= u.nameChanged) {
                    u.name = name.trim();
                    u.nameChanged = when;
                }
                Stubs.json(ex, Js.obj("user", userJson(u)));
            }
            case "POST /api/device/sessions" -> {
                for (Object s : Js.list(body, "sessions")) {
                    Object t = Js.at(s, "t"), sec = Js.at(s, "s");
                    if (t instanceof Number tn) u.sessions.put(String.valueOf(tn.longValue()), sec instanceof Number sn ? sn.longValue() : 0L);
                }
                Stubs.json(ex, Js.obj("latest", latest(u)));
            }
            case "POST /api/device/presence" -> {
                Map<String, Object> p = new LinkedHashMap<>(Js.map(body));
                p.put("seen", now);
                u.presence = p;
                Stubs.json(ex, Js.obj("ok", true));
            }
            case "POST /api/device/gamestats" -> {
                u.gameStats = Js.at(body, "stats");
                Stubs.json(ex, Js.obj("ok", true));
            }
            case "GET /api/device/sync" -> {
                List<Object> friends = new ArrayList<>(), incoming = new ArrayList<>(), outgoing = new ArrayList<>();
                for (String c : u.friends) if (byCode.containsKey(c)) friends.add(person(byCode.get(c), 0));
                for (Map.Entry<String, Long> o : u.outgoing.entrySet()) outgoing.add(person(byCode.get(o.getKey()), o.getValue()));
                for (User other : byCode.values()) {
                    Long since = other.outgoing.get(u.code);
                    if (since != null) incoming.add(person(other, since));
                }
                Stubs.json(ex, Js.obj("user", userJson(u), "latestSession", latest(u), "friends", friends,
                        "incoming", incoming, "outgoing", outgoing, "siteUrl", base(ex)));
            }
            case "POST /api/device/ai" -> {
                String today = java.time.LocalDate.now().toString();
                if (!today.equals(u.aiDay)) { u.aiDay = today; u.aiUsed = 0; }
                if (u.aiUsed >= AI_LIMIT) {
                    error(ex, 429, "ai_limit", "Безкоштовні запити на сьогодні вичерпано");
                    return;
                }
                u.aiUsed++;
                Stubs.json(ex, Js.obj("used", (long) u.aiUsed, "limit", (long) AI_LIMIT, "feature", Js.str(body, "feature")));
            }
            case "POST /api/friends/request" -> {
                String code = String.valueOf(Js.str(body, "code")).trim().toUpperCase(Locale.ROOT);
                if (!code.startsWith("#")) code = "#" + code;
                if (!code.matches("#[ABC]\\d{5}[KLY]")) { error(ex, 400, "bad_code", "Це не номер профілю"); return; }
                if (code.equals(u.code)) { error(ex, 400, "self", "Це ваш власний номер"); return; }
                User other = byCode.get(code);
                if (other == null) { error(ex, 404, "no_user", "Такого профілю немає"); return; }
                if (u.friends.contains(code)) { Stubs.json(ex, Js.obj("status", "friends")); return; }
                if (other.outgoing.remove(u.code) != null) {
                    befriend(u, other);
                    Stubs.json(ex, Js.obj("status", "accepted"));
                    return;
                }
                if (!other.requestsOpen) { error(ex, 403, "requests_closed", "Ця людина не приймає заявок"); return; }
                u.outgoing.putIfAbsent(code, now);
                Stubs.json(ex, Js.obj("status", "sent"));
            }
            case "POST /api/friends/accept", "POST /api/friends/decline", "POST /api/friends/remove" -> {
                String code = String.valueOf(Js.str(body, "code")).trim().toUpperCase(Locale.ROOT);
                if (!code.startsWith("#")) code = "#" + code;
                User other = byCode.get(code);
                if (other == null) { error(ex, 404, "no_user", "Такого профілю немає"); return; }
                if (call.endsWith("accept")) {
                    if (other.outgoing.remove(u.code) == null) { error(ex, 404, "no_request", "Заявки немає"); return; }
                    befriend(u, other);
                } else if (call.endsWith("decline")) {
                    other.outgoing.remove(u.code);
                } else {
                    u.friends.remove(code);
                    other.friends.remove(u.code);
                    u.outgoing.remove(code);
                }
                Stubs.json(ex, Js.obj("ok", true));
            }
            default -> error(ex, 404, "not_found", "Немає такого виклику");
        }
    }

    private static void befriend(User a, User b) {
        a.friends.add(b.code);
        b.friends.add(a.code);
        a.outgoing.remove(b.code);
    }

    private static long latest(User u) {
        long latest = 0;
        for (String t : u.sessions.keySet()) latest = Math.max(latest, Long.parseLong(t));
        return latest;
    }

    private Map<String, Object> userJson(User u) {
        String today = java.time.LocalDate.now().toString();
        return Js.obj("code", u.code, "email", u.email, "name", u.name, "nameChanged", u.nameChanged,
                "created", u.created, "ai", Js.obj("used", (long) (today.equals(u.aiDay) ? u.aiUsed : 0), "limit", (long) AI_LIMIT),
                "premium", Js.obj("active", false, "until", 0L));
    }

    private static Map<String, Object> person(User p, long since) {
        long total = 0, last = 0;
        for (Map.Entry<String, Long> s : p.sessions.entrySet()) {
            total += s.getValue();
            last = Math.max(last, Long.parseLong(s.getKey()) + s.getValue() * 1000);
        }
        return Js.obj("code", p.code, "name", p.name, "since", since, "presence", p.presence,
                "totalSeconds", total, "lastPlayed", last, "playtimeHidden", false);
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        Stubs.json(ex, status, Js.obj("error", code, "message", message));
    }

    private void page(HttpExchange ex, String path) throws IOException {
        StringBuilder html = new StringBuilder("<!doctype html><meta charset=utf-8><title>RenvoTor — кабінет (stand-in)</title>");
        html.append("<h1>Кабінет RenvoTor</h1><p>Це замінник кабінету для роботи без мережі: дані лише в памʼяті.</p>");
        if (path.equals("/account")) {
            String code = "#" + Stubs.query(ex).getOrDefault("code", "");
            User u = byCode.get(code);
            if (u == null) html.append("<p>Профіль не знайдено.</p>");
            else {
                html.append("<h2>").append(esc(u.name)).append(" (").append(u.code).append(")</h2><p>").append(esc(u.email))
                        .append("</p><h3>Друзі</h3><ul>");
                for (String f : u.friends) html.append("<li>").append(esc(byCode.get(f).name)).append(" ").append(f).append("</li>");
                html.append("</ul><p>Сесій: ").append(u.sessions.size()).append("</p>");
            }
        }
        html.append("<h2 id=support>Преміум</h2><p>Тут преміум не продається: кабінет-замінник завжди відповідає «не преміум».</p>");
        Stubs.send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
