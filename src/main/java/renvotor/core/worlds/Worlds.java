package renvotor.core.worlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import renvotor.util.Lang;
import renvotor.util.Nbt;

/**
 * Світи в каталозі <b>saves/</b> каталогу гри: перелік, копіювання, видалення.
 *
 * <p>Теки без читабельного level.dat пропускаються.</p>
 */
public final class Worlds {

    private Worlds() {}

    /**
     * Усі світи каталогу гри, найсвіжіші за lastPlayed зверху.
     *
     * @return порожній список, якщо каталогу нема або saves/ не читається
     */
    public static List<World> list(Path gameDir) {
        List<World> out = new ArrayList<>();
        if (gameDir == null) return out;
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return out;

        try (Stream<Path> s = Files.list(saves)) {
            for (Path dir : s.toList()) {
                if (!Files.isDirectory(dir)) continue;
                World w = read(dir);
                if (w != null) out.add(w);
            }
        } catch (IOException ignored) {
            return out;
        }
        // Ties keep the order Files.list returned, which is not defined.
        out.sort(Comparator.comparingLong(World::lastPlayed).reversed());
        return out;
    }

    /** Світ з його level.dat; {@code null}, якщо файла нема або він не читається. */
    static World read(Path dir) {
        Path levelDat = dir.resolve("level.dat");
        if (!Files.isRegularFile(levelDat)) return null;
        try {
            Nbt data = Nbt.read(levelDat).get("Data");
            // A missing LevelName falls back to the directory name. Difficulty below defaults to
            // 2.
            String name = data.get("LevelName").string(dir.getFileName().toString());
            String ver = data.get("Version").get("Name").string("");
            long seed = data.get("WorldGenSettings").get("seed").asLong(0L);
            // A real seed of 0 cannot be told apart from an unread one, so it also triggers the
            // fallback.
            if (seed == 0L) seed = data.get("RandomSeed").asLong(0L); // старіші версії тримають сід тут
            return new World(dir, name, ver,
                    data.get("GameType").asInt(0),
                    data.get("Difficulty").asInt(2),
                    data.get("hardcore").asInt(0) != 0,
                    data.get("allowCommands").asInt(0) != 0,
                    seed,
                    data.get("LastPlayed").asLong(0L),
                    size(dir));
        } catch (IOException | RuntimeException bad) {
            // Any read failure leaves the folder out of the list instead of failing the whole
            // listing.
            return null;
        }
    }

    /** Сумарний розмір файлів світу; нечитабельні файли рахуються як 0. */
    static long size(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try { return Files.size(p); } catch (IOException e) { return 0L; }
                    })
                    .sum();
        } catch (IOException | UncheckedIOException e) {
            return 0L;
        }
    }

    // ① Копіювання

    /**
     * Копіює світ у saves/ каталогу {@code gameDir} під вільним ім'ям, без session.lock.
     *
     * @return тека нової копії
     * @throws java.io.IOException якщо копіювання не вдалося
     */
    public static Path copy(World w, Path gameDir) throws java.io.IOException {
        Path saves = gameDir.resolve("saves");
        Files.createDirectories(saves);
        Path target = free(saves, w.dir().getFileName().toString());
        try (Stream<Path> walk = Files.walk(w.dir())) {
            // Files.walk yields a directory before its contents. createDirectories on the parent
            // still covers every entry.
            for (Path src : walk.toList()) {
                // A file named session.lock is skipped at any depth, not only at the top.
                if (src.getFileName().toString().equals("session.lock")) continue;
                Path dst = target.resolve(w.dir().relativize(src).toString());
                if (Files.isDirectory(src)) Files.createDirectories(dst);
                else {
                    Files.createDirectories(dst.getParent());
                    Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target;
    }

    // ② Видалення

    /** Видаляє теку світу повністю; {@code true}, якщо її більше нема. */
    public static boolean delete(World w) {
        try (Stream<Path> walk = Files.walk(w.dir())) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            return !Files.exists(w.dir());
        } catch (IOException | UncheckedIOException e) {
            // An error part-way through leaves the files deleted so far gone.
            return false;
        }
    }

    /** Вільне ім'я теки: саме ім'я, далі з суфіксом копії та номером, а наостанок — з поточним часом. */
    private static Path free(Path saves, String base) {
        if (!Files.exists(saves.resolve(base))) return saves.resolve(base);
        // The suffix comes from Lang.t, so copy names depend on the current language. The first
        // copy has no number, and later ones run from "-2" to "-99".
        String copy = Lang.t("-копія");
        for (int i = 1; i < 100; i++) {
            Path p = saves.resolve(i == 1 ? base + copy : base + copy + "-" + i);
            if (!Files.exists(p)) return p;
        }
        // After 99 taken names, the current time in milliseconds is used without checking whether
        // that name exists.
        return saves.resolve(base + "-" + System.currentTimeMillis());
    }
}
