/*
 * Reads a game server's saved player files and JSON name lists and turns them into records for
 * display. read finds the world folder through worldDir and builds a lowercase uuid-to-name map
 * from usercache.json. It parses each .dat file in playerdata through readOne and items, adds
 * entries for online names that have no file, and sorts the result. Other helpers give the world
 * folder's total size and the names in the ops, whitelist and ban files. Errors are printed to
 * stderr or ignored, so callers get empty or partial results instead of exceptions.
 */
package renvotor.core.server;

import static renvotor.util.Lang.t;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Nbt;

public final class PlayerData {
    public record Item(int slot, String id, int count) {
        public String title() {
            // Only the "minecraft:" prefix is removed and other namespaces stay, so
            // "minecraft:oak_log" becomes "oak log".
            String name = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
            return name.replace('_', ' ');
        }

        public String place() {
            return switch (slot) {
                case 100 -> t("\u0447\u0435\u0440\u0435\u0432\u0438\u043a\u0438");
                case 101 -> t("\u0448\u0442\u0430\u043d\u0438");
                case 102 -> t("\u043d\u0430\u0433\u0440\u0443\u0434\u043d\u0438\u043a");
                case 103 -> t("\u0448\u043e\u043b\u043e\u043c");
                case -106 -> t("\u0434\u0440\u0443\u0433\u0430 \u0440\u0443\u043a\u0430");
                // Slots below 9 take the first label numbered from 1, and higher slots take the
                // second label numbered from 1 at slot 9. For example, slot 0 gives 1, slot 9
                // gives 1 and slot 35 gives 27.
                default -> slot < 9 ? t("\u043f\u0430\u043d\u0435\u043b\u044c ") + (slot + 1)
                        : t("\u0440\u044e\u043a\u0437\u0430\u043a ") + (slot - 8);
            };
        }
    }

    public record Player(
            String uuid, String name, boolean online, double health, int food, int level,
            int gameMode, String dimension, int x, int y, int z, long lastSeen,
            List<Item> inventory, List<Item> enderChest) {
        public String gameModeText() {
            // Every code other than 1, 2 or 3, including 0, takes the default label.
            return switch (gameMode) {
                case 1 -> t("\u0422\u0432\u043e\u0440\u0447\u0438\u0439");
                case 2 -> t("\u041f\u0440\u0438\u0433\u043e\u0434\u0430");
                case 3 -> t("\u0421\u043f\u043e\u0441\u0442\u0435\u0440\u0456\u0433\u0430\u0447");
                default -> t("\u0412\u0438\u0436\u0438\u0432\u0430\u043d\u043d\u044f");
            };
        }

        public String dimensionText() {
            // A null dimension is matched as empty and so gets the last label. The checks use
            // contains, so any id holding those substrings matches.
            String dim = dimension == null ? "" : dimension;
            if (dim.contains("the_nether")) return t("\u041f\u0435\u043a\u043b\u043e");
            if (dim.contains("the_end")) return t("\u041a\u0440\u0430\u0439");
            return t("\u0417\u0432\u0438\u0447\u0430\u0439\u043d\u0438\u0439 \u0441\u0432\u0456\u0442");
        }

        public String positionText() {
            return x + ", " + y + ", " + z;
        }
    }

    private PlayerData() {}

    /**
     * Online names are compared without regard to case, both here and in readOne.
     */
    public static List<Player> read(ServerInstance instance, List<String> onlineNames) {
        Path world = worldDir(instance);
        Map<String, String> names = knownNames(instance);
        List<Player> players = new ArrayList<>();
        Path dataDir = world.resolve("playerdata");
        // Without a playerdata folder, the list holds only the placeholders for online names.
        if (Files.isDirectory(dataDir)) {
            try (Stream<Path> stream = Files.list(dataDir)) {
                for (Path file : stream
                        .filter(path -> path.getFileName().toString().endsWith(".dat"))
                        .toList()) {
                    // readOne returns null for empty or broken files, so one bad file is skipped
                    // without losing the others.
                    Player player = readOne(file, names, onlineNames);
                    if (player != null) players.add(player);
                }
            } catch (IOException error) {
                System.err.println(t("\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u0438 \u0434\u0430\u043d\u0456 \u0433\u0440\u0430\u0432\u0446\u0456\u0432: ") + error.getMessage());
            }
        }
        // Online players without a saved data file still get listed
        for (String name : onlineNames) {
            if (players.stream().noneMatch(player -> player.name().equalsIgnoreCase(name))) {
                // Placeholder entries have an empty uuid and dimension, health and food of 20, and
                // lastSeen 0.
                players.add(new Player("", name, true, 20, 20, 0, 0, "", 0, 0, 0, 0, List.of(), List.of()));
            }
        }
        // The key !online sorts false before true, so online players come first. Negating lastSeen
        // then puts the newest first, e.g. 5000 before 3000.
        players.sort(Comparator.comparing((Player p) -> !p.online()).thenComparing(p -> -p.lastSeen()));
        return players;
    }

    private static Player readOne(Path file, Map<String, String> names, List<String> onlineNames) {
        // The uuid is the file name with ".dat" removed wherever it appears.
        String uuid = file.getFileName().toString().replace(".dat", "");
        try {
            Nbt data = Nbt.read(file);
            if (!data.exists()) return null;
            List<Nbt> pos = data.get("Pos").list();
            // Lookup keys are lowercased to match knownNames. If the uuid is not in the cache, it
            // is shown as the name.
            String name = names.getOrDefault(uuid.toLowerCase(Locale.ROOT), uuid);
            // The file's modification time stands in as the last-seen time.
            long seen = Files.getLastModifiedTime(file).toMillis();
            // The game type tries "playerGameType", then "PlayerGameType", then 0. Missing Pos
            // entries become 0, and doubles are cut to ints.
            return new Player(
                    uuid, name, onlineNames.stream().anyMatch(online -> online.equalsIgnoreCase(name)),
                    data.get("Health").number(20), data.get("foodLevel").asInt(20),
                    data.get("XpLevel").asInt(0), data.get("playerGameType").asInt(data.get("PlayerGameType").asInt(0)),
                    data.get("Dimension").string(""),
                    (int) (pos.size() > 0 ? pos.get(0).number(0) : 0),
                    (int) (pos.size() > 1 ? pos.get(1).number(0) : 0),
                    (int) (pos.size() > 2 ? pos.get(2).number(0) : 0),
                    seen, items(data.get("Inventory")), items(data.get("EnderItems")));
        } catch (IOException | RuntimeException error) {
            // RuntimeException is caught as well, so malformed NBT is reported and skipped instead
            // of ending the whole read.
            System.err.println(t("\u041f\u043e\u0448\u043a\u043e\u0434\u0436\u0435\u043d\u0438\u0439 \u0444\u0430\u0439\u043b \u0433\u0440\u0430\u0432\u0446\u044f ") + file.getFileName() + ": " + error.getMessage());
            return null;
        }
    }

    private static List<Item> items(Nbt list) {
        List<Item> result = new ArrayList<>();
        for (Nbt item : list.list()) {
            String id = item.get("id").string("");
            // Entries with no id are dropped.
            if (id.isEmpty()) continue;
            // "count" is preferred, then "Count", then 1.
            int count = item.get("count").asInt(item.get("Count").asInt(1));
            result.add(new Item(item.get("Slot").asInt(0), id, count));
        }
        // Items are ordered by slot number, so negative slots come before slot 0.
        result.sort(Comparator.comparingInt(Item::slot));
        return result;
    }

    private static Map<String, String> knownNames(ServerInstance instance) {
        Map<String, String> result = new LinkedHashMap<>();
        Path cache = instance.path().resolve("usercache.json");
        if (!Files.isRegularFile(cache)) return result;
        try {
            for (Json entry : Json.parse(Dirs.readString(cache))) {
                String uuid = entry.get("uuid").string("");
                String name = entry.get("name").string("");
                // Keys are lowercased for readOne's lookup. A later entry with the same uuid
                // replaces the earlier one.
                if (!uuid.isEmpty() && !name.isEmpty()) result.put(uuid.toLowerCase(Locale.ROOT), name);
            }
        } catch (IOException | RuntimeException error) {
            System.err.println(t("\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u0438 usercache.json: ") + error.getMessage());
        }
        return result;
    }

    public static Path worldDir(ServerInstance instance) {
        String name = "world";
        try {
            // The folder comes from level-name. If the properties can't be read, "world" is used.
            name = ServerProperties.read(instance.path()).get("level-name", "world");
        } catch (IOException ignored) {
        }
        return instance.path().resolve(name);
    }

    public static long worldSize(ServerInstance instance) {
        Path world = worldDir(instance);
        if (!Files.isDirectory(world)) return 0;
        try (Stream<Path> stream = Files.walk(world)) {
            return stream.filter(Files::isRegularFile)
                    .mapToLong(path -> {
                        // A file whose size can't be read counts as 0, so the total is still
                        // returned.
                        try { return Files.size(path); } catch (IOException e) { return 0; }
                    }).sum();
        } catch (IOException | UncheckedIOException error) {
            // UncheckedIOException can surface while the walk stream is being consumed, so it is
            // caught here too.
            return 0;
        }
    }

    public static List<String> operators(ServerInstance instance) {
        return namesFrom(instance.path().resolve("ops.json"));
    }

    public static List<String> whitelisted(ServerInstance instance) {
        return namesFrom(instance.path().resolve("whitelist.json"));
    }

    public static List<String> banned(ServerInstance instance) {
        return namesFrom(instance.path().resolve("banned-players.json"));
    }

    /**
     * A missing, unreadable or malformed file gives an empty or partial list. Entries without a
     * name are skipped.
     */
    private static List<String> namesFrom(Path file) {
        List<String> result = new ArrayList<>();
        if (!Files.isRegularFile(file)) return result;
        try {
            for (Json entry : Json.parse(Dirs.readString(file))) {
                String name = entry.get("name").string("");
                if (!name.isEmpty()) result.add(name);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return result;
    }
}
