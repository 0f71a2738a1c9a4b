// Stands in for the Minecraft client (the main class of the stand-in client.jar that the Mojang
// stand-in serves; Fabric/Quilt profiles name it too).
package stubs.game;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stands in for the Minecraft client (the main class of the stand-in client.jar that the Mojang
 * stand-in serves; Fabric/Quilt profiles name it too). It reads its arguments as the game does,
 * logs like the game (log4j XML events on stdout when the launcher's log config asks for XMLLayout,
 * plain lines otherwise, and logs/latest.log), checks the asset index and the mods folder, plays a
 * short session (seconds from -Dstubs.game.seconds, default 4), then writes what the launcher reads
 * afterwards: saves/&lt;world&gt;/level.dat, stats and advancements, options.txt is left as the launcher
 * wrote it, a screenshot in screenshots/, and says "Stopping!".
 * Crash mode: a mod whose file name contains "crash" makes it write crash-reports/crash-*-client.txt
 * and exit with -1, as the game does. With -Dstubs.game.lanPort it opens its world to LAN on that
 * port, and a client started with --server/--port joins it under its user name for the session.
 */
public final class Client {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static boolean xml;
    private static Writer latestLog;

    private Client() {}

    public static void main(String[] argv) throws Exception {
        long started = System.currentTimeMillis();
        Map<String, String> args = new LinkedHashMap<>();
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].startsWith("--") && i + 1 < argv.length && !argv[i + 1].startsWith("--")) args.put(argv[i].substring(2), argv[++i]);
            else if (argv[i].startsWith("--")) flags.add(argv[i].substring(2));
        }
        Path gameDir = Path.of(args.getOrDefault("gameDir", ".")).toAbsolutePath();
        Files.createDirectories(gameDir.resolve("logs"));
        String logConfig = System.getProperty("log4j.configurationFile");
        xml = logConfig != null && Files.isRegularFile(Path.of(logConfig))
                && Files.readString(Path.of(logConfig)).contains("XMLLayout");
        latestLog = Files.newBufferedWriter(gameDir.resolve("logs/latest.log"), StandardCharsets.UTF_8);

        String version = args.getOrDefault("version", versionFromJar());
        String user = args.getOrDefault("username", "Player" + (started % 1000));
        String uuid = args.getOrDefault("uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + user).getBytes(StandardCharsets.UTF_8)).toString());
        if (uuid.length() == 32) uuid = uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        log("main", "INFO", "Setting user: " + user);
        String loader = loaderName();
        if (loader != null) log("main", "INFO", "Loading Minecraft " + version + " with " + loader);

        // the mods the loader would load
        List<Path> mods = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> s = Files.list(modsDir)) {
                s.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().forEach(mods::add);
            }
        }
        if (loader != null || !mods.isEmpty()) {
            StringBuilder sb = new StringBuilder("Loading " + (mods.size() + 2) + " mods:\n\t- java " + System.getProperty("java.specification.version") + "\n\t- minecraft " + version);
            for (Path m : mods) sb.append("\n\t- ").append(modId(m)).append(' ').append(modVersion(m));
            log("main", "INFO", sb.toString());
        }

        // Nothing is rendered and no window opens, so width, height and fullscreen only appear in
        // the log.
        log("Render thread", "INFO", "Backend library: LWJGL version 3.3.3 (stand-in)");
        String width = args.getOrDefault("width", "854"), height = args.getOrDefault("height", "480");
        log("Render thread", "INFO", "Window size " + width + "x" + height + (flags.contains("fullscreen") ? " (fullscreen)" : ""));

        // the asset index: count what is there
        Path assets = Path.of(args.getOrDefault("assetsDir", gameDir.resolve("assets").toString()));
        String indexId = args.get("assetIndex");
        if (indexId != null) {
            Path index = assets.resolve("indexes").resolve(indexId + ".json");
            if (Files.isRegularFile(index)) {
                String text = Files.readString(index);
                int objects = 0, missing = 0;
                var m = java.util.regex.Pattern.compile("\"hash\"\\s*:\\s*\"([0-9a-f]{40})\"").matcher(text);
                while (m.find()) {
                    objects++;
                    String h = m.group(1);
                    if (!Files.isRegularFile(assets.resolve("objects").resolve(h.substring(0, 2)).resolve(h))) missing++;
                }
                log("Render thread", "INFO", "Found " + objects + " assets in index " + indexId
                        + (missing > 0 ? ", " + missing + " missing" : ""));
            } else {
                log("Render thread", "WARN", "Asset index " + indexId + " not found, playing without sounds");
            }
        }
        log("Render thread", "INFO", "Reloading ResourceManager: vanilla" + (mods.isEmpty() ? "" : ", " + mods.size() + " mod resources"));

        for (Path m : mods) {
            // A crash is chosen by the mod's file name alone and the jar is never loaded, unlike
            // the game, which crashes only when a mod actually fails.
            if (m.getFileName().toString().toLowerCase(Locale.ROOT).contains("crash")) {
                crash(gameDir, version, m);
                return;
            }
        }

        String server = args.get("quickPlayMultiplayer");
        if (server == null && args.containsKey("server")) server = args.get("server") + ":" + args.getOrDefault("port", "25565");
        Socket joined = server == null ? null : connect(server, user);

        int seconds = Integer.getInteger("stubs.game.seconds", 4);
        String world = "New World";
        log("Server thread", "INFO", "Starting integrated minecraft server version " + version);
        log("Server thread", "INFO", "Preparing start region for dimension minecraft:overworld");
        log("Render thread", "INFO", "Loaded 0 advancements");
        log("Server thread", "INFO", user + "[local:E:" + Integer.toHexString(user.hashCode()) + "] logged in with entity id 1 at (8.5, 64.0, 8.5)");
        log("Server thread", "INFO", user + " joined the game");
        Integer lanPort = Integer.getInteger("stubs.game.lanPort");
        if (lanPort != null) openToLan(lanPort);
        // The session is a fixed sleep of stubs.game.seconds rather than a game loop; a negative
        // value sleeps zero.
        Thread.sleep(Math.max(0, seconds) * 1000L);
        if (joined != null) joined.close();

        Path shot = screenshot(gameDir, user, version);
        log("Render thread", "INFO", "[CHAT] Saved screenshot as " + shot.getFileName());
        long played = System.currentTimeMillis() - started;
        writeWorld(gameDir.resolve("saves").resolve(world), world, version, user, uuid, played);
        log("Server thread", "INFO", user + " lost connection: Disconnected");
        log("Server thread", "INFO", user + " left the game");
        log("Server thread", "INFO", "Saving chunks for level 'ServerLevel[" + world + "]'/minecraft:overworld");
        log("Render thread", "INFO", "Stopping!");
        latestLog.close();
        System.exit(0);
    }

    /** Joins a server or an opened world as {@code user} and stays until the session ends; null if it can't. */
    private static Socket connect(String address, String user) {
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 25565;
        log("Render thread", "INFO", "Connecting to " + host + ", " + port);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
            // Joining sends only the user name on one line, not the game's binary handshake and
            // login packets, so a real server would not take it as a player.
            s.getOutputStream().write((user + "\n").getBytes(StandardCharsets.UTF_8));
            log("Render thread", "INFO", "Connected to " + host + ":" + port);
            return s;
        } catch (IOException e) {
            log("Render thread", "ERROR", "Couldn't connect to server: " + e.getMessage());
            return null;
        }
    }

    /**
     * "Open to LAN" on -Dstubs.game.lanPort (set in a collection's JVM arguments): each guest that
     * connects says its name on a line, joins the game, and leaves when its connection closes.
     */
    private static void openToLan(int port) throws IOException {
        java.net.ServerSocket lan = new java.net.ServerSocket(port);
        // Unlike the game, no LAN announcement is multicast, so guests must be told the port.
        // Guests are also served one at a time, because the loop reads each connection to its end
        // before accepting the next.
        log("Render thread", "INFO", "[CHAT] Local game hosted on port " + port);
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket guest = lan.accept()) {
                    var in = new java.io.BufferedReader(new java.io.InputStreamReader(guest.getInputStream(), StandardCharsets.UTF_8));
                    String name = in.readLine();
                    if (name == null) continue;
                    log("Server thread", "INFO", name + " joined the game");
                    while (in.readLine() != null) { }
                    log("Server thread", "INFO", name + " left the game");
                } catch (IOException e) {
                    return;
                }
            }
        }, "lan");
        accept.setDaemon(true);
        accept.start();
    }

    private static String versionFromJar() {
        try (InputStream in = Client.class.getResourceAsStream("/version.json")) {
            if (in == null) return "unknown";
            String t = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            var m = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(t);
            return m.find() ? m.group(1) : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    /** Fabric and Quilt loader jars carry their installer json; the stand-in loader jars do too. */
    private static String loaderName() {
        if (Client.class.getResource("/quilt_installer.json") != null) return "Quilt Loader";
        if (Client.class.getResource("/fabric-installer.json") != null) return "Fabric Loader";
        return null;
    }

    private static String modId(Path jar) {
        String n = jar.getFileName().toString().toLowerCase(Locale.ROOT).replaceAll("\\.jar$", "");
        n = n.replaceAll("[-_+]?(mc)?\\d.*$", "");
        return n.replaceAll("[^a-z0-9_-]", "").isEmpty() ? "mod" : n.replaceAll("[^a-z0-9_-]", "");
    }

    /** The version in the mod's fabric.mod.json, else "unknown". */
    private static String modVersion(Path jar) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            java.util.zip.ZipEntry e = zip.getEntry("fabric.mod.json");
            if (e == null) return "unknown";
            String t = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
            var m = java.util.regex.Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(t);
            return m.find() ? m.group(1) : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    private static void crash(Path gameDir, String version, Path mod) throws IOException {
        String id = modId(mod);
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        Path report = gameDir.resolve("crash-reports").resolve("crash-" + time + "-client.txt");
        Files.createDirectories(report.getParent());
        String text = "---- Minecraft Crash Report ----\n"
                + "// Who set us up the TNT?\n\n"
                + "Time: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\n"
                + "Description: Initializing game\n\n"
                + "java.lang.RuntimeException: Mixin apply for mod " + id + " failed " + id + ".mixins.json:MinecraftClientMixin from mod " + id + "\n"
                + "\tat stubs.game.Client.main(Client.java)\n\n\n"
                + "A detailed walkthrough of the error, its code path and all known details is as follows:\n"
                + "---------------------------------------------------------------------------------------\n\n"
                + "-- System Details --\n"
                + "Details:\n"
                + "\tMinecraft Version: " + version + "\n"
                + "\tJava Version: " + System.getProperty("java.version") + "\n"
                + "\tMod file: " + mod.getFileName() + "\n";
        Files.writeString(report, text);
        log("Render thread", "ERROR", "Unreported exception thrown!\njava.lang.RuntimeException: Mixin apply for mod "
                + id + " failed " + id + ".mixins.json:MinecraftClientMixin from mod " + id);
        System.out.println("#@!@# Game crashed! Crash report saved to: #@!@# " + report);
        System.out.flush();
        latestLog.close();
        System.exit(-1);
    }

    private static Path screenshot(Path gameDir, String user, String version) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x7ab8ff));
        g.fillRect(0, 0, 320, 120);
        g.setColor(new Color(0x5b8731));
        g.fillRect(0, 120, 320, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
        g.drawString(version + " - " + user, 8, 16);
        g.dispose();
        Path dir = gameDir.resolve("screenshots");
        Files.createDirectories(dir);
        Path file = dir.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    /** level.dat, the player's stats and advancements of the world played, as the game saves them. */
    private static void writeWorld(Path dir, String name, String version, String user, String uuid, long playedMs)
            throws IOException {
        Map<String, Object> old = NbtOut.read(dir.resolve("level.dat"));
        // A new world's seed is derived from its name, so it is the same on every run, where the
        // game picks a random one. An existing level.dat keeps its seed.
        long seed = name.hashCode() * 6364136223846793005L;
        if (old != null && old.get("Data") instanceof Map<?, ?> d && d.get("WorldGenSettings") instanceof Map<?, ?> w
                && w.get("seed") instanceof Long l) seed = l;
        NbtOut.write(dir.resolve("level.dat"), NbtOut.c("Data", NbtOut.c(
                "LevelName", name,
                "DataVersion", 3955,
                "Version", NbtOut.c("Name", version, "Id", 3955, "Snapshot", (byte) 0, "Series", "main"),
                "WorldGenSettings", NbtOut.c("seed", seed, "generate_features", (byte) 1),
                "GameType", 0, "Difficulty", (byte) 2, "hardcore", (byte) 0, "allowCommands", (byte) 0,
                "LastPlayed", System.currentTimeMillis(),
                "SpawnX", 8, "SpawnY", 64, "SpawnZ", 8)));
        Path statsFile = dir.resolve("stats").resolve(uuid + ".json");
        long ticks = playedMs / 50;
        long prevTicks = 0;
        if (Files.isRegularFile(statsFile)) {
            var m = java.util.regex.Pattern.compile("\"minecraft:play_time\"\\s*:\\s*(\\d+)").matcher(Files.readString(statsFile));
            if (m.find()) prevTicks = Long.parseLong(m.group(1));
        }
        long total = prevTicks + ticks;
        // The stats are derived from play time, not from actions. For example, 4 s played gives 80
        // ticks, walked 344, walk_one_cm 344*100/20 = 1720 and, on a fresh world, 80/40 = 2 jumps.
        long walked = ticks * 43 / 10;  // about 4.3 m/s while walking, in cm per tick
        String stats = "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + total
                + ",\"minecraft:total_world_time\":" + total
                + ",\"minecraft:jump\":" + (total / 40)
                + ",\"minecraft:walk_one_cm\":" + (walked * 100 / 20)
                + ",\"minecraft:leave_game\":1},"
                + "\"minecraft:mined\":{\"minecraft:oak_log\":" + Math.max(1, total / 200) + ",\"minecraft:dirt\":" + Math.max(1, total / 300) + "},"
                + "\"minecraft:crafted\":{\"minecraft:oak_planks\":" + Math.max(4, total / 100) + "}},"
                + "\"DataVersion\":3955}";
        Files.createDirectories(statsFile.getParent());
        Files.writeString(statsFile, stats);
        Path adv = dir.resolve("advancements").resolve(uuid + ".json");
        Files.createDirectories(adv.getParent());
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " +0000";
        // The same two advancements are written on every run, replacing the file, whereas the game
        // records only what was earned.
        Files.writeString(adv, "{\"minecraft:story/root\":{\"criteria\":{\"crafting_table\":\"" + now + "\"},\"done\":true},"
                + "\"minecraft:recipes/building_blocks/oak_planks\":{\"criteria\":{\"has_log\":\"" + now + "\"},\"done\":true},"
                + "\"DataVersion\":3955}");
    }

    /** One log event: a log4j XML event on stdout (or a plain line), and a line in logs/latest.log. */
    private static synchronized void log(String thread, String level, String message) {
        String time = LocalTime.now().format(TIME);
        PrintStream out = System.out;
        if (xml) {
            // Every event names the logger net.minecraft.client.Minecraft, whereas the game logs
            // from many loggers.
            out.println("<log4j:Event logger=\"net.minecraft.client.Minecraft\" timestamp=\"" + System.currentTimeMillis()
                    + "\" level=\"" + level + "\" thread=\"" + thread + "\">");
            out.println("  <log4j:Message><![CDATA[" + message + "]]></log4j:Message>");
            out.println("</log4j:Event>");
            out.println();
        } else {
            out.println("[" + time + "] [" + thread + "/" + level + "]: " + message);
        }
        out.flush();
        try {
            latestLog.write("[" + time + "] [" + thread + "/" + level + "]: " + message + "\n");
            latestLog.flush();
        } catch (IOException | NullPointerException ignored) {
            // the log file is a courtesy
        }
    }
}
