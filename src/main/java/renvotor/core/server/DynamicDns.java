package renvotor.core.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import renvotor.util.Http;
import renvotor.util.Lang;

/**
 * Оновлення DDNS-записів (DuckDNS, No-IP), побудова назви {@code *.sslip.io} і визначення
 * публічного IP. Усі запити йдуть через {@link Http}, параметри в URL закодовані.
 */
public final class DynamicDns {
    /**
     * Constant names are what gets stored and read back through of(), so renaming one makes saved
     * settings fall back to NONE.
     */
    public enum Provider {
        NONE("—", ""),
        AUTO(Lang.t("Своя назва"), ""),
        PLAYIT("playit.gg", "https://playit.gg/"),
        DUCKDNS("DuckDNS", "https://www.duckdns.org/"),
        NOIP("No-IP", "https://www.noip.com/");

        public final String title;
        /** Сайт провайдера. */
        public final String site;

        Provider(String title, String site) {
            this.title = title;
            this.site = site;
        }

        /** Повертає провайдера за збереженим name(); невідоме/порожнє стане NONE. */
        public static Provider of(String v) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null; both become NONE.
            try {
                return valueOf(v);
            } catch (IllegalArgumentException | NullPointerException e) {
                return NONE;
            }
        }
    }

    private static final String[] IP_SERVICES = {
            "https://checkip.amazonaws.com",
            "https://api.ipify.org"
    };
    private static final String WILDCARD_DNS = "sslip.io";

    private DynamicDns() {
    }

    /**
     * Оновлює запис провайдера на {@code ip} (null/порожньо → IP визначить сам сервіс).
     * Оновлюються лише DuckDNS і No-IP; для інших провайдерів кидає {@link IOException}.
     *
     * @return повна назва хоста
     * @throws IOException якщо назву не вказано, провайдер не підтримується або запит відхилено
     */
    public static String update(ServerInstance inst, String ip) throws IOException {
        // The host is completed before the check, so a DuckDNS label "myhost" becomes
        // "myhost.duckdns.org". Empty or whitespace-only input stays empty and is rejected.
        Provider p = Provider.of(inst.dnsProvider);
        String host = fullHost(p, inst.dnsHost);
        if (p == Provider.NONE || host.isEmpty()) {
            throw new IOException(Lang.t("Спершу вкажіть назву в налаштуваннях сервера."));
        }
        switch (p) {
            case DUCKDNS -> duckDns(inst, host, ip);
            case NOIP -> noIp(inst, host, ip);
            // AUTO and PLAYIT pass the check above but have no update call, so they end here.
            default -> throw new IOException(Lang.t("Невідомий сервіс DDNS"));
        }
        return host;
    }

    /**
     * Для DuckDNS підставляє {@code .duckdns.org}, якщо введено лише мітку; для інших провайдерів
     * повертає назву як є (обрізану й у нижньому регістрі).
     */
    public static String fullHost(Provider p, String host) {
        String h = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (h.isEmpty()) {
            return "";
        }
        // Only a label without a dot gets the suffix; "a.duckdns.org" or any other dotted name is
        // left untouched.
        if (p == Provider.DUCKDNS && !h.contains(".")) {
            h = h + ".duckdns.org";
        }
        return h;
    }

    /**
     * «Своя назва»: з ніку і LAN-IP складає домен {@code нік.IP.sslip.io}, який sslip.io
     * розв'язує в IP із самої назви.
     *
     * @return повна назва або «», якщо нік порожній чи IP некоректний
     */
    public static String autoHost(String nick, String lanIp) {
        String n = cleanName(nick);
        if (n.isEmpty() || !valid(lanIp)) {
            return "";
        }
        return n + "." + lanIp + ".sslip.io";
    }

    /**
     * Лишає з ніку (до першої «:») лише латиницю, цифри й дефіси: дефіс/підкреслення стають
     * дефісом, якщо перед ними вже щось є; дефіси в кінці відкидаються, довжина — до 40 символів.
     */
    public static String cleanName(String nick) {
        if (nick == null) {
            return "";
        }
        String s = nick.trim();
        int c = s.indexOf(':');
        if (c >= 0) {
            s = s.substring(0, c);
        }
        StringBuilder b = new StringBuilder();
        for (char ch : s.toLowerCase(Locale.ROOT).toCharArray()) {
            // The ch < 128 test keeps only ASCII letters and digits, so Cyrillic and other letters
            // are dropped.
            if (Character.isLetterOrDigit(ch) && ch < 128) {
                b.append(ch);
            } else if ((ch == '-' || ch == '_') && b.length() > 0) {
                b.append('-');
            }
        }
        s = b.toString();
        // Example: "Steve_01:lobby" gives "steve-01", and "bob__" gives "bob".
        while (s.endsWith("-")) {
            s = s.substring(0, s.length() - 1);
        }
        // The cut to 40 runs after the trailing dashes are removed.
        if (s.length() > 40) {
            s = s.substring(0, 40);
        }
        return s;
    }

    // ---------- DuckDNS ----------

    /** {@code update?domains=&token=&ip=}; успіх — відповідь, що починається з {@code OK}. */
    private static void duckDns(ServerInstance inst, String host, String ip) throws IOException {
        // The domains parameter takes only the label, so the suffix that fullHost may have added
        // is removed again.
        String sub = host.endsWith(".duckdns.org")
                ? host.substring(0, host.length() - ".duckdns.org".length()) : host;
        String url = "https://www.duckdns.org/update?domains=" + enc(sub)
                + "&token=" + enc(inst.dnsToken)
                + (ip == null || ip.isBlank() ? "" : "&ip=" + enc(ip));
        String resp = Http.get(url).trim();
        if (resp.startsWith("OK")) {
            return;
        }
        throw new IOException(Lang.t("DuckDNS відхилив запит — перевірте назву та токен."));
    }

    // ---------- No-IP ----------

    /**
     * Запит з HTTP Basic (ім'я користувача й пароль); код — перше слово відповіді:
     * {@code good}/{@code nochg} — успіх, {@code nohost}, {@code badauth}, {@code abuse},
     * {@code 911} — помилки.
     */
    private static void noIp(ServerInstance inst, String host, String ip) throws IOException {
        if (inst.dnsUser == null || inst.dnsUser.isBlank()) {
            throw new IOException(Lang.t("Для No-IP потрібні ім'я користувача та пароль."));
        }
        String url = "https://dynupdate.no-ip.com/nic/update?hostname=" + enc(host)
                + (ip == null || ip.isBlank() ? "" : "&myip=" + enc(ip));
        // Basic credentials are "user:token" in UTF-8, Base64-encoded. The password is kept in
        // dnsToken.
        String auth = Base64.getEncoder().encodeToString(
                (inst.dnsUser + ":" + inst.dnsToken).getBytes(StandardCharsets.UTF_8));
        String resp;
        try {
            resp = Http.get(url,
                    "Authorization", "Basic " + auth,
                    "User-Agent", "RenvoTor/1.0 minecraft-server-updater").trim();
        } catch (Http.HttpError e) {
            // A 401 arrives as HttpError rather than as a badauth body, so both paths give the
            // same message.
            if (e.status == 401) {
                throw new IOException(Lang.t("No-IP: неправильні ім'я користувача або пароль."));
            }
            throw new IOException(Lang.t("No-IP відповів помилкою: ") + e.status);
        }
        String code = resp.split("\\s+")[0];
        switch (code) {
            case "good", "nochg" -> {
                // nochg = адреса й так актуальна; це теж успіх.
            }
            case "nohost" -> throw new IOException(Lang.t("No-IP: такої назви немає у вашому акаунті."));
            case "badauth" -> throw new IOException(Lang.t("No-IP: неправильні ім'я користувача або пароль."));
            case "abuse" -> throw new IOException(Lang.t("No-IP: акаунт заблоковано за надто часті оновлення."));
            case "911" -> throw new IOException(Lang.t("No-IP: тимчасова помилка на їхньому боці, спробуйте пізніше."));
            default -> throw new IOException(Lang.t("No-IP відповів: ") + resp);
        }
    }

    // ---------- IP назовні ----------

    /** Публічний IP: спершу від роутера, далі від інтернет-сервісів; null, якщо не вдалося. */
    public static String externalIp() {
        // Internet services are queried only when the router gives no valid address.
        String fromRouter = PortMapper.externalIp();
        if (valid(fromRouter)) {
            return fromRouter;
        }
        for (String svc : IP_SERVICES) {
            try {
                String got = Http.get(svc).trim();
                if (valid(got)) {
                    return got;
                }
            } catch (IOException | RuntimeException e) {
                // Наступний сервіс.
            }
        }
        return null;
    }

    private static boolean valid(String ip) {
        // Only the shape is checked: four groups of 1–3 digits. IPv6 text never matches.
        return ip != null && !ip.isBlank() && ip.length() <= 45 && ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    /**
     * Чи належить IP до приватних блоків 10/8, 192.168/16, 172.16/12 або до спільного простору
     * операторського NAT 100.64/10.
     */
    public static boolean behindCarrierNat(String ip) {
        if (!valid(ip)) {
            return false;
        }
        // valid() guarantees four digit groups, so parseInt cannot fail here.
        String[] o = ip.split("\\.");
        int a = Integer.parseInt(o[0]), b = Integer.parseInt(o[1]);
        if (a == 10) return true;
        if (a == 192 && b == 168) return true;
        if (a == 172 && b >= 16 && b <= 31) return true;
        return a == 100 && b >= 64 && b <= 127;
    }

    private static String enc(String s) {
        // Null becomes an empty value, so a missing token is sent as "token=".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
