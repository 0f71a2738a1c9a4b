package renvotor.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

/**
 * Усі HTTP(S)-запити лаунчера. Запити блокуючі й безпечні для кількох потоків;
 * переспрямування виконуються вручну (зокрема з http на https). Відповідь не 2xx —
 * {@link HttpError} зі статусом і тілом; збій мережі — звичайний IOException.
 *
 * <p>Заголовки передаються парами «ім'я, значення». Побудовано на HttpURLConnection,
 * бо java.net.http.HttpClient не вміє SOCKS-проксі.</p>
 */
public final class Http {

    private Http() {}

    private static final String USER_AGENT = "RenvoTor/" + renvotor.core.GameRunner.LAUNCHER_VERSION;
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 60_000;
    /** A local model can think for minutes before its first streamed token. */
    private static final int STREAM_READ_TIMEOUT = 10 * 60_000;
    private static final int MAX_REDIRECTS = 10;

    /** The proxy for outside targets; Proxy.NO_PROXY when none is set. */
    private static volatile Proxy proxy = Proxy.NO_PROXY;

    /** Відповідь із кодом не 2xx. */
    public static class HttpError extends IOException {
        public final int status;
        public final String body;

        HttpError(int status, String reason, String body, String where) {
            super("HTTP " + status + (reason == null || reason.isBlank() ? "" : " " + reason) + " (" + where + ")");
            this.status = status;
            this.body = body == null ? "" : body;
        }

        /** Тіло як JSON; якщо це не JSON — порожній об'єкт. Ніколи не кидає винятку. */
        public Json json() {
            try {
                return Json.parse(body);
            } catch (RuntimeException notJson) {
                return Json.object();
            }
        }
    }

    // ---- Проксі ----

    /**
     * Задає проксі для всіх наступних запитів. type — "none", "http" або "socks"; порожня
     * адреса чи порт ≤ 0 означають «без проксі». SOCKS вмикається ще й системними
     * властивостями Java, тож діє на весь застосунок. Звернення до цієї машини й до
     * локальної мережі йдуть напряму.
     */
    public static void configureProxy(String type, String host, int port, String user, String password) {
        String kind = type == null ? "none" : type.trim().toLowerCase(java.util.Locale.ROOT);
        boolean on = host != null && !host.isBlank() && port > 0 && ("http".equals(kind) || "socks".equals(kind));
        boolean socks = on && "socks".equals(kind);
        if (socks) {
            System.setProperty("socksProxyHost", host.trim());
            System.setProperty("socksProxyPort", String.valueOf(port));
            System.setProperty("socksNonProxyHosts", localPatterns());
        } else {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            System.clearProperty("socksNonProxyHosts");
        }
        proxy = on ? new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(host.trim(), port)) : Proxy.NO_PROXY;

        // Basic auth inside an HTTPS tunnel is off by default since JDK 8u111. The JDK reads these
        // once, before the first connection, so every call sets them, the one at startup too, even
        // while no user is given: a user set later still gets through.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
        if (on && user != null && !user.isBlank()) {
            String proxyHost = host.trim();
            String name = user.trim();
            char[] secret = (password == null ? "" : password).toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // HTTP proxies ask as PROXY; the JDK's SOCKS5 client asks with protocol "SOCKS5".
                    boolean forProxy = getRequestorType() == RequestorType.PROXY
                            || (getRequestingProtocol() != null && getRequestingProtocol().startsWith("SOCKS"));
                    if (forProxy && proxyHost.equalsIgnoreCase(getRequestingHost())) {
                        return new PasswordAuthentication(name, secret.clone());
                    }
                    return null;
                }
            });
        } else {
            Authenticator.setDefault(null);
        }
    }

    /** Loopback and private-network host patterns in the nonProxyHosts syntax. */
    private static String localPatterns() {
        StringBuilder sb = new StringBuilder("localhost|127.*|[::1]|0.0.0.0|10.*|192.168.*|169.254.*|*.local");
        for (int i = 16; i <= 31; i++) sb.append("|172.").append(i).append(".*");
        return sb.toString();
    }

    /** Plain-http targets on this machine or the local network bypass the proxy. */
    private static Proxy proxyFor(URL url) {
        Proxy p = proxy;
        if (p == Proxy.NO_PROXY || !"http".equalsIgnoreCase(url.getProtocol())) return p;
        try {
            InetAddress a = InetAddress.getByName(url.getHost());
            if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()) {
                return Proxy.NO_PROXY;
            }
        } catch (IOException unresolved) {
            // Unknown here: the proxy may still know it.
        }
        return p;
    }

    // ---- Запити ----

    /** GET; повертає тіло як текст. */
    public static String get(String url, String... headers) throws IOException {
        return text(request("GET", url, null, null, headers));
    }

    /** GET і розбір тіла як JSON (об'єкт або масив). */
    public static Json getJson(String url) throws IOException {
        String body = get(url);
        try {
            return Json.parse(body);
        } catch (RuntimeException bad) {
            throw new IOException(Lang.t("Сервер повернув некоректний JSON: ") + bad.getMessage(), bad);
        }
    }

    /** GET; повертає сирі байти (зображення тощо). */
    public static byte[] bytes(String url) throws IOException {
        return request("GET", url, null, null);
    }

    /** Пари «ключ, значення» у змінну мапу з порядком додавання. */
    public static Map<String, String> form(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** POST форми application/x-www-form-urlencoded; повертає тіло. */
    public static String postForm(String url, Map<String, String> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return text(request("POST", url, "application/x-www-form-urlencoded; charset=UTF-8",
                sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** POST тіла JSON; повертає тіло відповіді (може бути порожнім). */
    public static String postJson(String url, String jsonBody, String... headers) throws IOException {
        return text(request("POST", url, "application/json; charset=UTF-8", utf8(jsonBody), headers));
    }

    /** PUT тіла JSON; повертає тіло відповіді. */
    public static String putJson(String url, String jsonBody, String... headers) throws IOException {
        return text(request("PUT", url, "application/json; charset=UTF-8", utf8(jsonBody), headers));
    }

    /** DELETE. */
    public static void delete(String url, String... headers) throws IOException {
        request("DELETE", url, null, null, headers);
    }

    /**
     * POST тіла JSON із потоковою відповіддю (SSE): onLine отримує кожен рядок, щойно він
     * прийшов; false — припинити читання й закрити з'єднання.
     */
    public static void postJsonStream(String url, String jsonBody, Predicate<String> onLine, String... headers)
            throws IOException {
        HttpURLConnection c = open("POST", url, "application/json; charset=UTF-8", utf8(jsonBody), STREAM_READ_TIMEOUT, headers);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!onLine.test(line)) break;
            }
        } finally {
            c.disconnect();
        }
    }

    /** Завантаження multipart/form-data: поля форми й один файл; повертає тіло. */
    public static String postFile(String url, Map<String, String> fields, String fileField, String fileName,
                                  byte[] data, String contentType, String... headers) throws IOException {
        String boundary = "----RenvoTor" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream(data.length + 1024);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            body.writeBytes(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n"));
        }
        body.writeBytes(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n"));
        body.writeBytes(data);
        body.writeBytes(utf8("\r\n--" + boundary + "--\r\n"));
        return text(request("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray(), headers));
    }

    /**
     * Завантажує файл: пише в тимчасовий файл поруч, створюючи теки, і переносить на місце.
     * Якщо sha1 не порожній — звіряє SHA-1 і при розбіжності видаляє файл і кидає виняток.
     * onBytes (може бути null) отримує прирости отриманих байтів.
     */
    public static void download(String url, Path dest, String sha1, LongConsumer onBytes) throws IOException {
        Path dir = dest.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, dest.getFileName().toString(), ".part");
        try {
            HttpURLConnection c = open("GET", url, null, null, READ_TIMEOUT);
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[1 << 16];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Downloader.shutdownNow interrupts workers; a blocking read does not notice.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException(Lang.t("Завантаження перервано: ") + dest.getFileName());
                    }
                    out.write(buf, 0, n);
                    if (onBytes != null) onBytes.accept(n);
                }
            } finally {
                c.disconnect();
            }
            if (sha1 != null && !sha1.isBlank()) {
                String got = Hash.sha1(tmp);
                if (!sha1.trim().equalsIgnoreCase(got)) {
                    throw new IOException(Lang.t("Контрольна сума не збігається: ") + dest.getFileName()
                            + " (SHA-1 " + got + ", " + Lang.t("очікувалось ") + sha1.trim() + ")");
                }
            }
            try {
                Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    // ---- Внутрішнє ----

    private static byte[] utf8(String s) { return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8); }

    private static String text(byte[] body) { return new String(body, StandardCharsets.UTF_8); }

    /** Sends a request and returns the whole 2xx body. */
    private static byte[] request(String method, String url, String contentType, byte[] body, String... headers)
            throws IOException {
        HttpURLConnection c = open(method, url, contentType, body, READ_TIMEOUT, headers);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Opens the connection, following redirects by hand, and returns it with a 2xx status
     * (the body not yet read). Anything else becomes an HttpError.
     */
    private static HttpURLConnection open(String method, String url, String contentType, byte[] body,
                                          int readTimeout, String... headers) throws IOException {
        URL target = toUrl(url);
        boolean keepAuth = true;
        for (int hop = 0; ; hop++) {
            HttpURLConnection c = (HttpURLConnection) target.openConnection(proxyFor(target));
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(readTimeout);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", USER_AGENT);
            if (contentType != null) c.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    if (!keepAuth && "Authorization".equalsIgnoreCase(headers[i])) continue;
                    c.setRequestProperty(headers[i], headers[i + 1]);
                }
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            if (status >= 200 && status < 300) return c;

            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && hop < MAX_REDIRECTS) {
                c.disconnect();
                try {
                    URL next = target.toURI().resolve(location.replace(" ", "%20")).toURL();
                    keepAuth = keepAuth && next.getHost().equalsIgnoreCase(target.getHost())
                            && !("https".equalsIgnoreCase(target.getProtocol())
                                    && !"https".equalsIgnoreCase(next.getProtocol()));
                    target = next;
                } catch (URISyntaxException | IllegalArgumentException e) {
                    throw new IOException(Lang.t("Некоректне переспрямування: ") + e.getMessage());
                }
                // 307/308 repeat the request as is; the older codes turn a POST into a GET.
                if (status != 307 && status != 308 && !"GET".equals(method) && !"HEAD".equals(method)) {
                    method = "GET";
                    body = null;
                    contentType = null;
                }
                continue;
            }
            String reason = c.getResponseMessage();
            String errorBody;
            try (InputStream err = c.getErrorStream()) {
                errorBody = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                errorBody = "";
            } finally {
                c.disconnect();
            }
            throw new HttpError(status, reason, errorBody, where(target));
        }
    }

    private static URL toUrl(String url) throws IOException {
        if (url == null || url.isBlank()) throw new MalformedURLException(Lang.t("Порожня адреса"));
        try {
            return new URI(url.trim()).toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            // Some data (maven paths, CDN names) carries characters URI refuses; URL is laxer.
            return new URL(url.trim());
        }
    }

    /** Scheme, host and path only: a query may hold a token and must not reach the user. */
    private static String where(URL url) {
        return url.getProtocol() + "://" + url.getHost() + (url.getPort() >= 0 ? ":" + url.getPort() : "") + url.getPath();
    }
}
