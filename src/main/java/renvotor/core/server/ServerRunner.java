/*
 * Prepares a server folder and starts the server as a child JVM process, then publishes an address
 * players can use. `start` runs its steps in a fixed order: checks, install, `eula.txt`,
 * `server.properties`, port probe, optional backup, Java choice, command build and process launch.
 * After that it registers the process and saves state. Every address helper (UPnP, playit tunnel,
 * auto-address, DDNS, outside check) runs in its own daemon thread that stops once `sp.alive()`
 * turns false. These threads share the `ServerProcess`, whose external address they set, and the
 * `instance` fields, which they persist through `servers.save()`.
 */
package renvotor.core.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renvotor.core.GameRunner;
import renvotor.core.Installer;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Запуск сервера: подготовка файлов, eula.txt, server.properties, порта, JVM и процесса.
 */
public final class ServerRunner {

    /**
     * Only static helpers are exposed, so the class cannot be instantiated.
     */
    private ServerRunner() {
    }

    /** Создаёт папку сервера и дополняет server.properties значениями по умолчанию. */
    public static void initialise(ServerInstance instance, int port) throws IOException {
        // The folder is created first so that reading and saving `server.properties` have a
        // directory to work in; the requested port goes into the defaults.
        Path dir = instance.path();
        Files.createDirectories(dir);
        ServerProperties properties = ServerProperties.read(dir);
        properties.fill(ServerProperties.defaults(instance.name, port));
        properties.save();
    }

    /**
     * Throws `IOException` with a translated message for each blocking condition, so the caller
     * can show it as is; on success the process is already registered with `servers`.
     */
    public static ServerProcess start(ServerInstance instance, Servers servers, VersionIndex index,
                                      Settings settings, Progress progress) throws IOException {
        // A second start for an id that `servers` still reports as running is refused before
        // anything is touched on disk.
        if (servers.isRunning(instance.id)) {
            throw new IOException(Lang.t("Цей сервер уже запущено."));
        }
        if (!instance.eulaAccepted) {
            throw new IOException(Lang.t("Спершу прийміть EULA Minecraft у налаштуваннях сервера."));
        }
        Path dir = instance.path();
        Files.createDirectories(dir);

        // The returned `Launch` tells the command builder below whether to pass an argument file
        // or a jar.
        ServerInstaller.Launch launch = ServerInstaller.ensureInstalled(instance, index, settings, progress);
        // `eula.txt` is rewritten on every start, not only the first, and only after the
        // acceptance check above.
        writeEula(dir);

        ServerProperties properties = ServerProperties.read(dir);
        // Defaults with 25565 are written only when the file is missing; an existing file keeps
        // whatever port the user set.
        if (!properties.exists()) {
            properties.fill(ServerProperties.defaults(instance.name, 25565));
            properties.save();
        }
        // The port is read from the properties, with 25565 passed as the default.
        int port = properties.getInt("server-port", 25565);
        // A busy port blocks the start; if `orphanPid` returns a non-zero pid, the message names
        // that process, otherwise another program is blamed.
        if (portBusy(port)) {
            long foreign = servers.orphanPid(instance);
            throw new IOException(Lang.t("Порт ") + port + Lang.t(" вже зайнятий — ")
                    + (foreign != 0
                    ? Lang.t("сервер уже працює (процес ") + foreign + Lang.t("). Зупиніть його кнопкою «Зупинити».")
                    : Lang.t("його зайняла інша програма. Змініть порт у налаштуваннях сервера ")
                    + Lang.t("або звільніть цей.")));
        }

        // A failed backup is logged and the start continues; only `IOException` is caught here.
        if (instance.backupBeforeStart) {
            try {
                progress.status(Lang.t("Робимо бекап світу"));
                Backups.create(instance, progress::log);
                // After each backup, old copies beyond `backupKeep` are pruned, and the count
                // removed is reported.
                int removed = Backups.prune(instance, instance.backupKeep);
                if (removed > 0) {
                    progress.log(Lang.t("Прибрано старих бекапів: ") + removed);
                }
            } catch (IOException e) {
                progress.log(Lang.t("Бекап не вдався: ") + e.getMessage());
            }
        }

        progress.status(Lang.t("Готуємо Java для сервера"));
        Path java = resolveJava(instance, index, settings, progress);

        List<String> command = new ArrayList<>();
        command.add(java.toAbsolutePath().toString());
        // Example: `ramMb` 4096 gives `-Xmx4096M -Xms2048M`; `ramMb` 800 gives `-Xms512M`, because
        // `max(512, 400)` is 512.
        command.add("-Xmx" + instance.ramMb + "M");
        command.add("-Xms" + Math.max(512, instance.ramMb / 2) + "M");
        command.add("-Dlog4j2.formatMsgNoLookups=true");
        command.add("-Dfile.encoding=UTF-8");
        command.add("-Dtclauncher.server=" + instance.id);
        // User JVM arguments come after the fixed options and before `-jar` or `@file`, since
        // anything after the jar would reach the server rather than the JVM.
        command.addAll(GameRunner.splitArgs(instance.jvmArgs));
        if (launch.argsFile()) {
            // `@path` is the Java launcher's argument-file syntax; the file's contents are
            // expanded into launcher arguments.
            command.add("@" + launch.path());
        } else {
            command.add("-jar");
            command.add(launch.path());
        }
        command.add("nogui");

        progress.log(Lang.t("Тека сервера: ") + dir);
        progress.log("Java: " + java);
        progress.log(Lang.t("Команда: ") + String.join(" ", command));

        // The working directory is the server folder, so the server finds `eula.txt` and
        // `server.properties` there; stderr is merged into stdout to give a single output stream.
        Process process = new ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .start();
        // Limits can only be applied once the process exists, because they need its pid.
        ProcessLimits.apply(process.pid(), instance, progress::log);
        ServerProcess sp = new ServerProcess(instance.id, process);
        sp.port(port);
        // The process is registered before `servers.save()`, so the saved state includes
        // `lastStarted` and `runningPid`.
        servers.register(instance.id, sp);
        instance.lastStarted = System.currentTimeMillis();
        instance.runningPid = process.pid();
        servers.save();

        // UPnP is independent of the address mode below, so it can run alongside one of those
        // threads.
        if (instance.upnp) {
            openPort(sp, instance, port);
        }
        // Exactly one address strategy runs; `default` covers every kind other than PLAYIT, AUTO
        // and NONE and hands it to the DDNS loop.
        switch (instance.dnsProviderKind()) {
            case PLAYIT -> startTunnel(sp, instance);
            case AUTO -> autoAddress(sp, servers, instance, port);
            case NONE -> { }
            default -> updateDns(sp, instance, port);
        }
        return sp;
    }

    /**
     * Авто-адрес: раз в 15 минут проверяет внешний IP и при его смене публикует адрес для игроков.
     */
    private static void autoAddress(ServerProcess sp, Servers servers, ServerInstance instance, int port) {
        Thread thread = new Thread(() -> {
            // `last` holds the last IP that produced a published host, so the address is
            // republished only when the IP changes.
            String last = null;
            while (sp.alive()) {
                String ip = DynamicDns.externalIp();
                // A null IP is only logged; the loop sleeps and tries again on the next round.
                if (ip == null) {
                    sp.log(Lang.t("Не вдалося визначити зовнішню адресу — гравцям поки нічого дати."));
                } else if (!ip.equals(last)) {
                    String host = DynamicDns.autoHost(instance.dnsHost, ip);
                    if (host.isEmpty()) {
                        sp.log(Lang.t("Впишіть назву сервера в налаштуваннях — без неї адреси не буде."));
                        // Without a host, the whole thread ends for this server run, not just this
                        // round.
                        return;
                    }
                    last = ip;
                    instance.autoAddress = host;
                    servers.save();
                    sp.externalAddress(host + ":" + port);
                    sp.log(Lang.t("Адреса для гравців: ") + host + ":" + port);
                    // On a carrier NAT address the outside check is skipped, since the address
                    // cannot be reached anyway.
                    if (DynamicDns.behindCarrierNat(ip)) {
                        sp.log(Lang.t("УВАГА: провайдер видав адресу зі спільного NAT — ") +
                                Lang.t("ззовні до вас не достукаються навіть з відкритим портом."));
                    } else {
                        // Each IP change starts a separate outside-check thread.
                        verifyFromOutside(sp, servers, instance, host, port);
                    }
                }
                try {
                    // Waits 15 × 60,000 = 900,000 ms, so about 15 minutes, between IP checks.
                    Thread.sleep(15 * 60_000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "auto-address");
        // Daemon threads do not keep the JVM alive after the launcher exits.
        thread.setDaemon(true);
        thread.start();
    }

    /** Запускает playit-туннель в фоне и ждёт, пока он выдаст публичный адрес. */
    private static void startTunnel(ServerProcess sp, ServerInstance instance) {
        Thread thread = new Thread(() -> {
            String secret = Tunnel.secret();
            // Without a stored secret no agent is started and the thread ends.
            if (secret.isBlank()) {
                sp.log(Lang.t("playit.gg: агент ще не підключено — зробіть це в налаштуваннях сервера."));
                return;
            }
            // This `Progress` drops status and byte updates and sends only log lines to the server
            // console.
            Progress quiet = new Progress() {
                @Override public void status(String text) { }
                @Override public void bytes(long done, long total) { }
                @Override public void log(String line) { sp.log(line); }
            };
            try {
                Tunnel.ensureAgent(quiet);
                // The tunnel process is attached to `sp` as a sidecar.
                sp.sidecar(Tunnel.start(secret, sp::log));
                // до 10 попыток раз в 3 секунды ждём, пока у туннеля появится публичный адрес
                sp.log(Lang.t("playit.gg: тунель запускається…"));
                // Waits at most 10 × 3 s = 30 s; the first tunnel with a non-blank public address
                // wins and ends the thread.
                for (int attempt = 0; attempt < 10 && sp.alive(); attempt++) {
                    Thread.sleep(3_000);
                    for (Tunnel.Info tunnel : Tunnel.list(quiet, secret)) {
                        if (tunnel.publicAddress() != null && !tunnel.publicAddress().isBlank()) {
                            sp.externalAddress(tunnel.publicAddress());
                            sp.log(Lang.t("playit.gg: адреса для гравців — ") + tunnel.publicAddress());
                            return;
                        }
                    }
                }
                sp.log(Lang.t("playit.gg: адресу поки не видано — перевірте тунель у своєму кабінеті."));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException e) {
                sp.log(Lang.t("playit.gg: ") + e.getMessage());
            }
        }, "playit-start");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Через 25 секунд после запуска проверяет адрес ИЗВНЕ: до трёх попыток с паузой в 20 секунд.
     * С локального порта такое проверить нельзя.
     */
    private static void verifyFromOutside(ServerProcess sp, Servers servers, ServerInstance instance,
                                          String host, int port) {
        Thread thread = new Thread(() -> {
            try {
                // The first probe happens 25 s after the thread starts; each failed probe adds a
                // 20 s wait, including after the third.
                Thread.sleep(25_000);          // даём серверу подняться
                for (int attempt = 0; attempt < 3 && sp.alive(); attempt++) {
                    // Three outcomes: TRUE means reachable, null means the check services gave no
                    // answer (stop trying), and FALSE means retry.
                    Boolean ok = AddressCheck.reachableFromInternet(host, port);
                    if (Boolean.TRUE.equals(ok)) {
                        sp.log(Lang.t("Перевірено ззовні: гравці можуть заходити за ") + host + ":" + port);
                        rememberWorkingSetup(servers, instance);
                        return;
                    }
                    if (ok == null) {
                        sp.log(Lang.t("Не вдалося перевірити доступність ззовні — сервіси не відповіли."));
                        return;
                    }
                    Thread.sleep(20_000);
                }
                // If the server stopped during the waits, no port-forward hint is printed.
                if (!sp.alive()) return;
                sp.log(Lang.t("Ззовні сервер поки не видно: порт ") + port
                        + Lang.t(" на роутері має бути прокинутий на ") + localAddress() + ".");
                warnIfLocalAddressChanged(sp, instance);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "outside-check");
        thread.setDaemon(true);
        thread.start();
    }

    /** Запомнить, какой локальный адрес давал рабочий проброс — чтоб узнать, когда сменится. */
    private static void rememberWorkingSetup(Servers servers, ServerInstance instance) {
        // Saves only when the recorded address actually changes, which avoids needless writes.
        String address = localAddress();
        if (address != null && !address.equals(instance.workingLocalIp)) {
            instance.workingLocalIp = address;
            servers.save();
        }
    }

    /** Если адрес этого компьютера сменился, проброс на роутере указывает уже не туда. */
    private static void warnIfLocalAddressChanged(ServerProcess sp, ServerInstance instance) {
        String now = localAddress();
        // A blank `workingLocalIp` means no reachable setup was ever recorded, so there is nothing
        // to compare.
        if (instance.workingLocalIp.isBlank() || now == null || now.equals(instance.workingLocalIp)) {
            return;
        }
        sp.log(Lang.t("Увага: локальна адреса цього комп'ютера змінилася з ")
                + instance.workingLocalIp + Lang.t(" на ") + now
                + Lang.t(" — правило на роутері треба перенаправити на неї."));
    }

    /**
     * Фоновый цикл обновления DDNS: следит за внешним IP и при смене обновляет запись.
     */
    private static void updateDns(ServerProcess sp, ServerInstance instance, int port) {
        Thread thread = new Thread(() -> {
            // `lastIp` is set only after a successful update, so a failed update is not marked as
            // done.
            String lastIp = null;
            while (sp.alive()) {
                String ip = DynamicDns.externalIp();
                if (ip == null) {
                    sp.log(Lang.t("DDNS: не вдалося визначити зовнішню адресу."));
                } else if (!ip.equals(lastIp)) {
                    try {
                        String host = DynamicDns.update(instance, ip);
                        lastIp = ip;
                        sp.externalAddress(host + ":" + port);
                        sp.log(Lang.t("DDNS: ") + host + Lang.t(" вказує на ") + ip + ".");
                        if (DynamicDns.behindCarrierNat(ip)) {
                            sp.log(Lang.t("УВАГА: провайдер видав адресу зі спільного NAT — ") +
                                    Lang.t("ззовні до вас не достукаються навіть з відкритим портом."));
                        }
                    } catch (IOException e) {
                        sp.log(Lang.t("DDNS: ") + e.getMessage());
                        // After an update error the loop ends, and later IP changes are not pushed
                        // during this run.
                        return;   // при ошибке цикл прекращается
                    }
                }
                try {
                    // Waits 30 × 60,000 ms between checks.
                    Thread.sleep(30 * 60_000L);   // раз в 30 минут
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "ddns-update");
        thread.setDaemon(true);
        thread.start();
    }

    /** Открывает порт на роутере через UPnP в фоновом потоке. */
    private static void openPort(ServerProcess sp, ServerInstance instance, int port) {
        Thread thread = new Thread(() -> {
            sp.log(Lang.t("UPnP: просимо роутер відкрити порт ") + port + "…");
            // `open` returns the router's external IP, or null when mapping failed.
            String externalIp = PortMapper.open(port, "RenvoTor " + instance.name, sp::log);
            if (externalIp == null) {
                sp.log(Lang.t("Гра в локальній мережі працює й без цього. ") +
                        Lang.t("Для інтернету відкрийте порт на роутері вручну."));
            } else {
                // уже выставленный внешний адрес не перезаписываем
                if (sp.externalAddress() == null) {
                    sp.externalAddress(externalIp + ":" + port);
                }
                sp.log(Lang.t("UPnP: порт відкрито. Адреса для інтернету — ") + externalIp + ":" + port);
            }
        }, "upnp-open");
        thread.setDaemon(true);
        thread.start();
    }

    private static Path resolveJava(ServerInstance instance, VersionIndex index,
                                    Settings settings, Progress progress) throws IOException {
        // A custom path may be either a Java home folder (its `bin` executable is used) or the
        // executable itself; anything else falls back to the installer's choice.
        if (instance.javaPath != null && !instance.javaPath.isBlank()) {
            Path custom = Path.of(instance.javaPath.trim());
            if (Files.isDirectory(custom)) {
                Path exe = custom.resolve("bin").resolve(OS.javaExecutableName());
                if (Files.isRegularFile(exe)) {
                    return exe;
                }
            } else if (Files.isRegularFile(custom)) {
                return custom;
            }
            progress.log(Lang.t("Вказаний шлях до Java не знайдено: ") + instance.javaPath
                    + Lang.t(" — беремо системну."));
        }
        // The fallback picks Java by the server's `versionId`.
        return Installer.javaFor(instance.versionId, index, settings, progress);
    }

    private static void writeEula(Path dir) throws IOException {
        // `Files.write` without options creates or truncates the file.
        Files.write(dir.resolve("eula.txt"),
                ("# https://aka.ms/MinecraftEULA\n# " +
                        Lang.t("Згоду підтверджено в RenvoTor.") + "\neula=true\n")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static boolean portBusy(int port) {
        // Only a listener on IPv4 loopback is detected; a refused connection or the 400 ms timeout
        // counts as free.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 400);
            return true;      // подключиться удалось — кто-то слушает
        } catch (IOException e) {
            return false;
        }
    }

    /** Локальный адрес этого компьютера — чтоб написать его на роутере. */
    public static String localAddress() {
        try {
            // Returns the first site-local IPv4 address on the first up, non-loopback, non-virtual
            // interface, in enumeration order.
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    // A `:` in the text form marks IPv6, which is skipped.
                    if (!address.isLoopbackAddress() && !address.getHostAddress().contains(":")
                            && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // адрес не определён
        }
        // Returns null when no address qualifies or enumeration throws.
        return null;
    }
}
