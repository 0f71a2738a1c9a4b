// Stands in for the vanilla Minecraft dedicated server (the main class of the stand-in server.jar
// the Mojang stand-in serves).
package stubs.game;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the vanilla Minecraft dedicated server (the main class of the stand-in server.jar
 * the Mojang stand-in serves). Run in the server folder as {@code java -jar server.jar nogui}: it
 * checks eula.txt, reads (or writes) server.properties, locks the world, binds server-port and
 * answers Server List Ping there (a login attempt counts as a player joining until the socket
 * closes), prints {@code Done (…)! For help, type "help"}, and takes the console commands
 * list, stop, say, tell/msg, kick, op, deop, whitelist, ban, pardon, save-all and help with the vanilla
 * console's lines. It keeps ops.json, whitelist.json, banned-players.json and usercache.json, and
 * writes world/level.dat and world/playerdata/&lt;uuid&gt;.dat as gzip NBT.
 */
public final class Server {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Pattern NICK = Pattern.compile("[A-Za-z0-9_.]{1,16}");

    private static final Properties props = new Properties();
    private static final Set<String> online = new LinkedHashSet<>();
    private static final Map<String, Socket> sockets = new LinkedHashMap<>();
    private static Path dir;
    private static Path world;
    private static String version;
    private static int maxPlayers;
    private static volatile boolean running = true;
    private static ServerSocket listener;

    private Server() {}

    public static void main(String[] args) throws Exception {
        dir = Path.of("").toAbsolutePath();
        long t0 = System.nanoTime();
        version = versionFromJar();
        log("main", "INFO", "Environment: Environment[sessionHost=https://sessionserver.mojang.com, servicesHost=https://api.minecraftservices.com, name=PROD]");
        Path eula = dir.resolve("eula.txt");
        if (!Files.isRegularFile(eula) || !Files.readString(eula).contains("eula=true")) {
            if (!Files.exists(eula)) {
                Files.writeString(eula, "#By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).\neula=false\n");
            }
            log("main", "WARN", "Failed to load eula.txt");
            log("main", "INFO", "You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
            System.exit(0);
        }
        readProperties();
        log("Server thread", "INFO", "Starting minecraft server version " + version);
        log("Server thread", "INFO", "Loading properties");
        log("Server thread", "INFO", "Default game type: " + props.getProperty("gamemode", "survival").toUpperCase());
        log("Server thread", "INFO", "Generating keypair");
        String ip = props.getProperty("server-ip", "");
        int port = parseInt(props.getProperty("server-port"), 25565);
        maxPlayers = parseInt(props.getProperty("max-players"), 20);
        log("Server thread", "INFO", "Starting Minecraft server on " + (ip.isBlank() ? "*" : ip) + ":" + port);

        String levelName = props.getProperty("level-name", "world");
        world = dir.resolve(levelName);
        Files.createDirectories(world);
        FileChannel lockChannel = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = lockChannel.tryLock();
        if (lock == null) {
            log("Server thread", "ERROR", "Failed to start the minecraft server\nnet.minecraft.util.DirectoryLock$LockException: "
                    + world.resolve("session.lock") + ": already locked (possibly by other Minecraft instance?)");
            System.exit(1);
        }
        lockChannel.write(java.nio.ByteBuffer.wrap("☃".getBytes(StandardCharsets.UTF_8)));

        try {
            listener = new ServerSocket();
            listener.bind(ip.isBlank() ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(ip), port));
        } catch (IOException e) {
            log("Server thread", "WARN", "**** FAILED TO BIND TO PORT!");
            log("Server thread", "WARN", "The exception was: " + e);
            log("Server thread", "WARN", "Perhaps a server is already running on that port?");
            System.exit(1);
        }
        if (!"false".equals(props.getProperty("online-mode", "true"))) {
            log("Server thread", "INFO", "Using default channel type");
        } else {
            log("Server thread", "WARN", "**** SERVER IS RUNNING IN OFFLINE/INSECURE MODE!");
        }
        log("Server thread", "INFO", "Preparing level \"" + levelName + "\"");
        saveLevel();
        log("Server thread", "INFO", "Preparing start region for dimension minecraft:overworld");
        log("Worker-Main-1", "INFO", "Preparing spawn area: 100%");
        long ms = (System.nanoTime() - t0) / 1_000_000;
        log("Server thread", "INFO", "Time elapsed: " + ms + " ms");
        log("Server thread", "INFO", String.format(java.util.Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", ms / 1000.0));

        Thread accept = new Thread(Server::acceptLoop, "Server Connector");
        accept.setDaemon(true);
        accept.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = console.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("/")) line = line.substring(1);
            if (line.isEmpty()) continue;
            command(line);
        }
        stop();
        lock.release();
        lockChannel.close();
        System.exit(0);
    }

    // ---------------------------------------------------------------- console

    private static void command(String line) throws IOException {
        String[] a = line.split("\\s+");
        String cmd = a[0].toLowerCase();
        switch (cmd) {
            case "list" -> {
                String names = String.join(", ", online);
                info("There are " + online.size() + " of a max of " + maxPlayers + " players online: " + names);
            }
            case "stop" -> running = false;
            case "say" -> {
                if (a.length < 2) { incomplete(line); return; }
                info("[Server] " + line.substring(line.indexOf(' ') + 1));
            }
            case "tell", "msg", "w" -> {
                if (a.length < 3) { incomplete(line); return; }
                String text = line.substring(line.indexOf(a[2], a[0].length() + a[1].length() + 1));
                if (!online.contains(a[1])) info("No player was found");
                else info("You whisper to " + a[1] + ": " + text);
            }
            case "kick" -> {
                if (a.length < 2) { incomplete(line); return; }
                if (!online.contains(a[1])) { info("No player was found"); return; }
                String reason = a.length > 2 ? line.substring(line.indexOf(a[2], a[0].length() + a[1].length() + 1)) : "Kicked by an operator";
                info("Kicked " + a[1] + ": " + reason);
                disconnect(a[1], "Kicked by an operator");
            }
            case "op", "deop" -> {
                if (a.length < 2) { incomplete(line); return; }
                boolean op = cmd.equals("op");
                List<String> ops = names("ops.json");
                boolean has = contains(ops, a[1]);
                if (op == has) {
                    info(op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator");
                    return;
                }
                edit("ops.json", a[1], op, ",\"level\":4,\"bypassesPlayerLimit\":false");
                info(op ? "Made " + a[1] + " a server operator" : "Made " + a[1] + " no longer a server operator");
            }
            case "whitelist" -> whitelist(a, line);
            case "ban" -> {
                if (a.length < 2) { incomplete(line); return; }
                if (contains(names("banned-players.json"), a[1])) { info("Nothing changed. The player is already banned"); return; }
                String reason = a.length > 2 ? line.substring(line.indexOf(a[2], a[0].length() + a[1].length() + 1)) : "Banned by an operator.";
                edit("banned-players.json", a[1], true, ",\"created\":\"" + java.time.OffsetDateTime.now().withNano(0)
                        + "\",\"source\":\"Server\",\"expires\":\"forever\",\"reason\":\"" + reason.replace("\"", "'") + "\"");
                info("Banned " + a[1] + ": " + reason);
                if (online.contains(a[1])) disconnect(a[1], "You are banned from this server.");
            }
            case "pardon" -> {
                if (a.length < 2) { incomplete(line); return; }
                if (!contains(names("banned-players.json"), a[1])) { info("Nothing changed. The player isn't banned"); return; }
                edit("banned-players.json", a[1], false, "");
                info("Unbanned " + a[1]);
            }
            case "save-all" -> {
                info("Saving the game (this may take a moment!)");
                saveLevel();
                for (String p : online) savePlayer(p);
                info("Saved the game");
            }
            case "help" -> {
                for (String c : new String[]{"/ban <targets> [<reason>]", "/deop <targets>", "/help [<command>]",
                        "/kick <targets> [<reason>]", "/list", "/msg <targets> <message>", "/op <targets>",
                        "/pardon <targets>", "/save-all [flush]", "/say <message>", "/stop", "/tell -> msg",
                        "/whitelist (add|list|off|on|reload|remove)"}) info(c);
            }
            default -> {
                info("Unknown or incomplete command, see below for error");
                info(line + "<--[HERE]");
            }
        }
    }

    private static void whitelist(String[] a, String line) throws IOException {
        String sub = a.length > 1 ? a[1] : "";
        switch (sub) {
            case "on" -> { setProperty("white-list", "true"); info("Whitelist is now turned on"); }
            case "off" -> { setProperty("white-list", "false"); info("Whitelist is now turned off"); }
            case "reload" -> info("Reloaded the whitelist");
            case "list" -> {
                List<String> n = names("whitelist.json");
                if (n.isEmpty()) info("There are no whitelisted players");
                else info("There are " + n.size() + " whitelisted player(s): " + String.join(", ", n));
            }
            case "add", "remove" -> {
                if (a.length < 3) { incomplete(line); return; }
                boolean add = sub.equals("add");
                boolean has = contains(names("whitelist.json"), a[2]);
                if (add == has) {
                    info(add ? "Player is already whitelisted" : "Player is not whitelisted");
                    return;
                }
                edit("whitelist.json", a[2], add, "");
                info(add ? "Added " + a[2] + " to the whitelist" : "Removed " + a[2] + " from the whitelist");
            }
            default -> incomplete(line);
        }
    }

    private static void incomplete(String line) {
        info("Unknown or incomplete command, see below for error");
        info(line + "<--[HERE]");
    }

    private static void stop() throws IOException {
        info("Stopping the server");
        info("Stopping server");
        info("Saving players");
        for (String p : new ArrayList<>(online)) {
            savePlayer(p);
            disconnect(p, "Server closed");
        }
        info("Saving worlds");
        saveLevel();
        info("Saving chunks for level 'ServerLevel[" + world.getFileName() + "]'/minecraft:overworld");
        info("ThreadedAnvilChunkStorage (" + world.getFileName() + "): All chunks are saved");
        info("ThreadedAnvilChunkStorage: All dimensions are saved");
        try {
            listener.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    // ---------------------------------------------------------------- network: Server List Ping and logins

    private static void acceptLoop() {
        while (running) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "Netty Server IO");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) {
        String joined = null;
        try (s) {
            s.setSoTimeout(0);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            readVarInt(in);                              // length
            if (readVarInt(in) != 0) return;             // handshake
            readVarInt(in);                              // protocol
            readString(in);                              // host
            in.readUnsignedShort();                      // port
            int next = readVarInt(in);
            if (next == 1) {
                while (true) {
                    readVarInt(in);
                    int id = readVarInt(in);
                    if (id == 0) {
                        writePacket(out, 0, string(status()));
                    } else if (id == 1) {
                        byte[] payload = new byte[8];
                        in.readFully(payload);
                        writePacket(out, 1, payload);
                        return;
                    } else return;
                }
            }
            if (next == 2) {
                readVarInt(in);
                if (readVarInt(in) != 0) return;
                String name = readString(in);
                if (!NICK.matcher(name).matches()) return;
                if (contains(names("banned-players.json"), name)) {
                    info("Disconnecting " + name + " (" + s.getRemoteSocketAddress() + "): You are banned from this server.");
                    return;
                }
                if ("true".equals(props.getProperty("white-list")) && !contains(names("whitelist.json"), name)) {
                    info("Disconnecting " + name + " (" + s.getRemoteSocketAddress() + "): You are not white-listed on this server!");
                    return;
                }
                synchronized (online) {
                    if (online.size() >= maxPlayers) return;
                    online.add(name);
                    sockets.put(name, s);
                }
                joined = name;
                remember(name);
                info(name + "[" + s.getRemoteSocketAddress() + "] logged in with entity id " + (100 + online.size()) + " at (8.5, 64.0, 8.5)");
                info(name + " joined the game");
                // the "client" speaks until it hangs up; chat lines arrive as plain text lines
                BufferedReader chat = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String msg;
                while ((msg = chat.readLine()) != null) {
                    if (!msg.isBlank()) info("<" + name + "> " + msg.trim());
                }
            }
        } catch (IOException ignored) {
            // the peer hung up
        } finally {
            if (joined != null) {
                boolean wasOnline;
                synchronized (online) {
                    wasOnline = online.remove(joined);
                    sockets.remove(joined);
                }
                if (wasOnline) {
                    try {
                        savePlayer(joined);
                    } catch (IOException ignored) {
                        // best effort
                    }
                    info(joined + " lost connection: Disconnected");
                    info(joined + " left the game");
                }
            }
        }
    }

    private static void disconnect(String name, String reason) throws IOException {
        Socket s;
        synchronized (online) {
            if (!online.remove(name)) return;
            s = sockets.remove(name);
        }
        savePlayer(name);
        info(name + " lost connection: " + reason);
        info(name + " left the game");
        if (s != null) s.close();
    }

    private static String status() {
        StringBuilder sample = new StringBuilder();
        for (String p : online) {
            if (sample.length() > 0) sample.append(',');
            sample.append("{\"name\":\"").append(p).append("\",\"id\":\"").append(uuid(p)).append("\"}");
        }
        String motd = props.getProperty("motd", "A Minecraft Server").replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"version\":{\"name\":\"" + version + "\",\"protocol\":767},\"enforcesSecureChat\":true,"
                + "\"description\":{\"text\":\"" + motd + "\"},\"players\":{\"max\":" + maxPlayers + ",\"online\":"
                + online.size() + ",\"sample\":[" + sample + "]}}";
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = readVarInt(in);
        if (len < 0 || len > 32767 * 4) throw new IOException("bad string");
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] string(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varInt(out, b.length);
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static void varInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static void writePacket(OutputStream out, int id, byte[] payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        varInt(body, id);
        body.writeBytes(payload);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        varInt(frame, body.size());
        frame.writeBytes(body.toByteArray());
        out.write(frame.toByteArray());
        out.flush();
    }

    // ---------------------------------------------------------------- files

    private static void readProperties() throws IOException {
        Path file = dir.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
            return;
        }
        String defaults = "#Minecraft server properties\nmotd=A Minecraft Server\nserver-port=25565\nmax-players=20\n"
                + "gamemode=survival\ndifficulty=easy\nlevel-name=world\nonline-mode=true\nwhite-list=false\n"
                + "enable-command-block=false\nview-distance=10\nserver-ip=\n";
        Files.writeString(file, defaults);
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
    }

    private static void setProperty(String key, String value) throws IOException {
        props.setProperty(key, value);
        Path file = dir.resolve("server.properties");
        List<String> lines = Files.isRegularFile(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(key + "=")) { lines.set(i, key + "=" + value); found = true; }
        }
        if (!found) lines.add(key + "=" + value);
        Files.write(file, lines);
    }

    private static void saveLevel() throws IOException {
        Path file = world.resolve("level.dat");
        Map<String, Object> old = NbtOut.read(file);
        long seed;
        if (old != null && old.get("Data") instanceof Map<?, ?> d && d.get("WorldGenSettings") instanceof Map<?, ?> w
                && w.get("seed") instanceof Long l) {
            seed = l;
        } else {
            String s = props.getProperty("level-seed", "");
            long parsed;
            try {
                parsed = s.isBlank() ? new java.util.Random().nextLong() : Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                parsed = s.hashCode();
            }
            seed = parsed;
        }
        int gameType = switch (props.getProperty("gamemode", "survival")) {
            case "creative" -> 1; case "adventure" -> 2; case "spectator" -> 3; default -> 0;
        };
        int difficulty = switch (props.getProperty("difficulty", "easy")) {
            case "peaceful" -> 0; case "normal" -> 2; case "hard" -> 3; default -> 1;
        };
        NbtOut.write(file, NbtOut.c("Data", NbtOut.c(
                "LevelName", props.getProperty("level-name", "world"),
                "DataVersion", 3955,
                "Version", NbtOut.c("Name", version, "Id", 3955, "Snapshot", (byte) 0, "Series", "main"),
                "WorldGenSettings", NbtOut.c("seed", seed, "generate_features", (byte) 1, "bonus_chest", (byte) 0),
                "GameType", gameType, "Difficulty", (byte) difficulty,
                "hardcore", (byte) ("true".equals(props.getProperty("hardcore")) ? 1 : 0),
                "allowCommands", (byte) 0,
                "LastPlayed", System.currentTimeMillis(),
                "SpawnX", 8, "SpawnY", 64, "SpawnZ", 8)));
    }

    private static void savePlayer(String name) throws IOException {
        Path file = world.resolve("playerdata").resolve(uuid(name) + ".dat");
        Map<String, Object> old = NbtOut.read(file);
        List<Object> pos = old != null && old.get("Pos") instanceof List<?> p ? new ArrayList<>(p) : List.of(8.5, 64.0, 8.5);
        NbtOut.write(file, NbtOut.c(
                "DataVersion", 3955,
                "Pos", pos,
                "Health", 20.0f,
                "foodLevel", 20,
                "XpLevel", old != null && old.get("XpLevel") instanceof Integer x ? x + 1 : 0,
                "playerGameType", 0,
                "Dimension", "minecraft:overworld",
                "Inventory", List.of(
                        NbtOut.c("Slot", (byte) 0, "id", "minecraft:wooden_pickaxe", "count", 1),
                        NbtOut.c("Slot", (byte) 1, "id", "minecraft:oak_log", "count", 12)),
                "EnderItems", List.of()));
    }

    /** The offline-mode UUID the server gives a name. */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static synchronized void remember(String name) throws IOException {
        Path file = dir.resolve("usercache.json");
        List<String> entries = entries(file);
        entries.removeIf(e -> e.toLowerCase().contains("\"name\":\"" + name.toLowerCase() + "\""));
        entries.add(0, "{\"name\":\"" + name + "\",\"uuid\":\"" + uuid(name) + "\",\"expiresOn\":\""
                + java.time.OffsetDateTime.now().plusMonths(1).withNano(0) + "\"}");
        Files.writeString(file, "[" + String.join(",", entries) + "]");
    }

    private static List<String> names(String fileName) throws IOException {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(String.join(",", entries(dir.resolve(fileName))));
        while (m.find()) names.add(m.group(1));
        return names;
    }

    private static boolean contains(List<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Adds or removes a {"uuid","name",...} entry of a player list file. */
    private static void edit(String fileName, String name, boolean add, String extra) throws IOException {
        Path file = dir.resolve(fileName);
        List<String> entries = entries(file);
        entries.removeIf(e -> e.toLowerCase().contains("\"name\":\"" + name.toLowerCase() + "\""));
        if (add) entries.add("{\"uuid\":\"" + uuid(name) + "\",\"name\":\"" + name + "\"" + extra + "}");
        Files.writeString(file, "[" + String.join(",", entries) + "]");
        remember(name);
    }

    /** The top-level objects of a JSON array file written by this server (flat objects only). */
    private static List<String> entries(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(Files.readString(file));
        while (m.find()) out.add(m.group().replaceAll("\"\\s*:\\s*", "\":").replaceAll(",\\s*\"", ",\""));
        return out;
    }

    private static String versionFromJar() {
        try (InputStream in = Server.class.getResourceAsStream("/version.json")) {
            if (in == null) return "unknown";
            Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null || s.isBlank() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static void info(String message) {
        log("Server thread", "INFO", message);
    }

    private static synchronized void log(String thread, String level, String message) {
        System.out.println("[" + LocalTime.now().format(TIME) + "] [" + thread + "/" + level + "]: " + message);
        System.out.flush();
    }
}
