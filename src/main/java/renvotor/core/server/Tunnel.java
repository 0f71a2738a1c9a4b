package renvotor.core.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;
import renvotor.util.Secrets;

/**
 * Тунель playit.gg: лаунчер качає агента playit (окрема програма) і керує ним через його
 * командний рядок — код підключення, сторінка підтвердження, обмін коду на секрет, тунель
 * Minecraft Java, запуск поруч із сервером і публічна адреса.
 */
public final class Tunnel {

    /** One tunnel of the account; {@code publicAddress} is null until playit allocates it. */
    public record Info(String id, String name, String type, String publicAddress) {
    }

    /**
     * The agent release is pinned: the subcommands used here ({@code claim generate/url/exchange},
     * {@code tunnels prepare/list}, {@code start}) are those of the 0.15 line.
     */
    private static final String VERSION = "0.15.26";
    private static final String RELEASES =
            "https://github.com/playit-cloud/playit-agent/releases/download/v" + VERSION + "/";

    private Tunnel() {
    }

    // ---------------- the secret ----------------

    private static Path secretFile() {
        return Dirs.root().resolve("playit.secret");
    }

    private static Path keyFile() {
        return Dirs.root().resolve("accounts.key");
    }

    /** Збережений секрет агента або «», якщо агента ще не підключено. */
    public static String secret() {
        try {
            Path file = secretFile();
            if (!Files.isRegularFile(file)) {
                return "";
            }
            return Secrets.decrypt(Dirs.readString(file).trim(), keyFile()).trim();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Зберігає секрет агента зашифрованим (тим самим ключем, що й акаунти). */
    public static void saveSecret(String secret) throws IOException {
        Path file = secretFile();
        Dirs.writeString(file, Secrets.encrypt(secret.trim(), keyFile()));
        Secrets.restrictToOwner(file);
    }

    // ---------------- the agent program ----------------

    /** The release asset for this system. */
    private static String assetName() throws IOException {
        if (OS.WINDOWS) {
            return "x86".equals(OS.ARCH) ? "playit-windows-x86-signed.exe" : "playit-windows-x86_64-signed.exe";
        }
        if (OS.MAC) {
            throw new IOException(Lang.t("playit.gg не випускає агента для macOS — скористайтеся іншим способом."));
        }
        return switch (OS.ARCH) {
            case "x86_64" -> "playit-linux-amd64";
            case "arm64" -> "playit-linux-aarch64";
            case "arm32" -> "playit-linux-armv7";
            case "x86" -> "playit-linux-i686";
            default -> throw new IOException(Lang.t("Агент playit.gg не має збірки для ") + OS.ARCH);
        };
    }

    private static Path agent() throws IOException {
        return Dirs.root().resolve("playit").resolve(VERSION).resolve(assetName());
    }

    /** Завантажує агент playit для цієї системи, якщо його ще немає. */
    public static void ensureAgent(Progress progress) throws IOException {
        Path exe = agent();
        if (Files.isRegularFile(exe) && Files.size(exe) > 0) {
            return;
        }
        progress.status(Lang.t("Завантажуємо агент playit.gg…"));
        long[] done = {0};
        Http.download(RELEASES + exe.getFileName(), exe, null, delta -> progress.bytes(done[0] += delta, -1));
        if (!OS.WINDOWS && !exe.toFile().setExecutable(true, true)) {
            throw new IOException(Lang.t("Не вдалося зробити агент виконуваним: ") + exe);
        }
        progress.log(Lang.t("playit.gg: агент ") + VERSION + Lang.t(" завантажено."));
    }

    /** {@code playit claim generate}: новий код підключення. */
    public static String claimCode(Progress progress) throws IOException {
        progress.status(Lang.t("Отримуємо код підключення…"));
        String code = lastLine(run(progress, 60, null, "claim", "generate"));
        if (!code.matches("[0-9A-Za-z]+")) {
            throw new IOException(Lang.t("Агент playit.gg не дав коду: ") + code);
        }
        return code;
    }

    /** {@code playit claim url}: сторінка, де користувач підтверджує агента. */
    public static String claimUrl(Progress progress, String code, String agentName) throws IOException {
        for (String line : run(progress, 60, null, "claim", "url", code, "--name", agentName)) {
            String l = line.trim();
            if (l.startsWith("https://") || l.startsWith("http://")) {
                return l;
            }
        }
        throw new IOException(Lang.t("Агент playit.gg не дав адреси підтвердження."));
    }

    /**
     * {@code playit claim exchange}: чекає, поки користувач підтвердить агента в браузері, і
     * повертає секрет.
     */
    public static String exchange(Progress progress, String code, int waitSeconds) throws IOException {
        String secret = lastLine(run(progress, waitSeconds + 30, null, "claim", "exchange", code,
                "--wait", String.valueOf(waitSeconds)));
        if (secret.isBlank() || secret.contains(" ")) {
            throw new IOException(Lang.t("playit.gg: підтвердження не надійшло — ") + secret);
        }
        return secret;
    }

    /** Створює тунель Minecraft Java з цією назвою, якщо його ще немає. */
    public static void prepare(Progress progress, String secret, String tunnelName) throws IOException {
        progress.status(Lang.t("Готуємо тунель playit.gg…"));
        run(progress, 60, secret, "tunnels", "prepare",
                "--type", "minecraft-java", "--name", tunnelName, "tcp", "1");
    }

    /**
     * Запускає агента ({@code start}) із секретом в оточенні, як {@link #run}; його вивід іде в
     * {@code log}. Процес живе, поки живе сервер — його зупиняє ServerProcess.
     */
    public static Process start(String secret, Consumer<String> log) throws IOException {
        Path exe = agent();
        ProcessBuilder builder = new ProcessBuilder(exe.toString(), "--stdout", "start")
                .directory(exe.getParent().toFile())
                .redirectErrorStream(true);
        builder.environment().put("SECRET_KEY", secret);
        Process process = builder.start();
        Thread pump = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isBlank()) {
                        log.accept("playit: " + line);
                    }
                }
            } catch (IOException ignored) {
                // The agent was stopped.
            }
        }, "playit-agent");
        pump.setDaemon(true);
        pump.start();
        return process;
    }

    /** {@code playit tunnels list}: тунелі акаунта; Minecraft Java — першими. */
    public static List<Info> list(Progress progress, String secret) throws IOException {
        String text = String.join("\n", run(progress, 60, secret, "tunnels", "list"));
        int start = text.indexOf('{');
        int array = text.indexOf('[');
        if (array >= 0 && (start < 0 || array < start)) {
            start = array;
        }
        if (start < 0) {
            throw new IOException(Lang.t("playit.gg: незрозуміла відповідь агента."));
        }
        Json root;
        try {
            root = Json.parse(text.substring(start));
        } catch (RuntimeException e) {
            throw new IOException(Lang.t("playit.gg: незрозуміла відповідь агента."), e);
        }
        Json tunnels = root.isArray() ? root : root.get("tunnels");
        List<Info> java = new ArrayList<>();
        List<Info> rest = new ArrayList<>();
        for (Json t : tunnels) {
            String type = t.get("tunnel_type").string("");
            Info info = new Info(t.get("id").string(""), t.get("name").string(""), type, address(t));
            ("minecraft-java".equals(type) ? java : rest).add(info);
        }
        java.addAll(rest);
        return java;
    }

    /**
     * What players type: a custom domain, else the assigned SRV name for Minecraft Java (no port
     * needed), else the assigned domain with its port. null while the port is not allocated.
     */
    private static String address(Json t) {
        Json alloc = t.get("alloc");
        if (!"allocated".equalsIgnoreCase(alloc.get("status").string(""))) {
            return null;
        }
        Json data = alloc.get("data");
        int port = data.get("port_start").asInt(0);
        String custom = t.get("domain").get("name").string("");
        if (!custom.isBlank()) {
            return custom;
        }
        String srv = data.get("assigned_srv").string("");
        if ("minecraft-java".equals(t.get("tunnel_type").string("")) && !srv.isBlank()) {
            return srv;
        }
        String host = data.get("assigned_domain").string("");
        if (host.isBlank()) {
            return null;
        }
        return port > 0 ? host + ":" + port : host;
    }

    /**
     * Runs the agent with these arguments and returns its output lines. A non-null secret goes in
     * its environment ({@code SECRET_KEY}), where other users can't list it as they can the
     * arguments. A non-zero exit, a time limit passed or an interrupt becomes an IOException;
     * cancelling stops the agent.
     */
    private static List<String> run(Progress progress, int seconds, String secret, String... args)
            throws IOException {
        Path exe = agent();
        if (!Files.isRegularFile(exe)) {
            throw new IOException(Lang.t("Агент playit.gg ще не завантажено."));
        }
        List<String> command = new ArrayList<>();
        command.add(exe.toString());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(exe.getParent().toFile())
                .redirectErrorStream(true);
        if (secret != null) {
            builder.environment().put("SECRET_KEY", secret);
        }
        Process process = builder.start();
        List<String> lines = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
                // The process ended or was killed.
            }
        }, "playit-cli");
        reader.setDaemon(true);
        reader.start();
        try {
            long deadline = System.currentTimeMillis() + seconds * 1000L;
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (progress.cancelled()) {
                    process.destroyForcibly();
                    throw new Progress.Cancelled();
                }
                if (System.currentTimeMillis() > deadline) {
                    process.destroyForcibly();
                    throw new IOException(Lang.t("playit.gg: агент не відповів вчасно."));
                }
            }
            reader.join(2_000);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(Lang.t("playit.gg: перервано."), e);
        }
        List<String> out;
        synchronized (lines) {
            out = new ArrayList<>(lines);
        }
        if (process.exitValue() != 0) {
            String last = lastLine(out);
            throw new IOException(Lang.t("Агент playit.gg завершився з помилкою")
                    + (last.isEmpty() ? " (" + process.exitValue() + ")" : ": " + last));
        }
        return out;
    }

    private static String lastLine(List<String> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (!lines.get(i).isBlank()) {
                return lines.get(i).trim();
            }
        }
        return "";
    }
}
