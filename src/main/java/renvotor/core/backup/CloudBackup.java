/*
 * Copies fresh ZIP archives into a per-object folder under the cloud root: one for each world in
 * every game directory and, when cloudServers is on, one for each stopped server's world. An
 * object is skipped when its newest file is not newer than its newest archive there. run handles
 * worlds first, then servers, and collects per-object failures as text instead of stopping. It
 * ends by stamping cloudLast and saving settings, which is the value due compares against. run is
 * synchronized, so two calls never work on the same folders at once.
 */
package renvotor.core.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.server.Backups;
import renvotor.core.server.PlayerData;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.worlds.PlayerStats;
import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/**
 * Інкрементальна хмарна копія: світи архівуються в ZIP ({@link WorldBackups}),
 * сервери — в ZIP світу ({@link Backups}), і архіви копіюються в хмарну теку;
 * незмінений із моменту останньої копії об'єкт пропускається. Архів спершу
 * пишеться як {@code .part} і лише потім перейменовується в остаточну назву.
 */
public final class CloudBackup {

    /**
     * copied counts archives placed in the cloud and unchanged counts objects skipped by the
     * timestamp check. errors holds one "name: message" line per failed or still-running object,
     * or only the single not-configured message.
     */
    public record Result(int copied, int unchanged, List<String> errors) {
    }

    private CloudBackup() {
    }

    /** {@code <хмарна тека>/RenvoTor/}. */
    public static Path root(Settings settings) {
        // Callers should check configured first, because Path.of throws on a null cloudDir.
        return Path.of(settings.cloudDir).resolve("RenvoTor");
    }

    /** Шлях указано і тека існує. */
    public static boolean configured(Settings settings) {
        return settings.cloudDir != null && !settings.cloudDir.isBlank()
                && Files.isDirectory(Path.of(settings.cloudDir));
    }

    /** Час писати хмарну копію. */
    public static boolean due(Settings settings, long now) {
        // A zero or negative interval turns scheduled copies off entirely, whatever cloudLast
        // holds.
        if (!configured(settings) || settings.cloudEveryHours <= 0) {
            return false;
        }
        // The cast to long happens before multiplying, so large hour counts do not overflow int.
        // Example: cloudEveryHours 6 gives 21,600,000 ms, so a run is due once that much time has
        // passed since cloudLast.
        return now - settings.cloudLast >= (long) settings.cloudEveryHours * 3_600_000L;
    }

    /**
     * Робить одну хмарну копію світів і, якщо ввімкнено, серверів.
     * Оновлює {@link Settings#cloudLast} і зберігає налаштування.
     */
    public static synchronized Result run(Settings settings, Profiles profiles, Servers servers, Consumer<String> progress) {
        List<String> errors = new ArrayList<>();
        int copied = 0;
        int unchanged = 0;
        // Returning here leaves cloudLast untouched, so due keeps reporting true until the folder
        // appears.
        if (!configured(settings)) {
            errors.add(Lang.t("Хмарну теку не вказано або її нема."));
            return new Result(0, 0, errors);
        }
        Path root = root(settings);
        // A null profiles becomes an empty list here, and labelOf then falls back to the
        // shared-folder label.
        for (Path gameDir : PlayerStats.gameDirs(settings, profiles == null ? List.of() : profiles.all())) {
            String box = labelOf(gameDir, settings, profiles);
            for (World world : Worlds.list(gameDir)) {
                // The target is worlds/<box label>/<world folder name>, both sanitized. Worlds
                // with the same folder name under different boxes therefore get separate cloud
                // folders.
                Path dir = root.resolve("worlds").resolve(safe(box)).resolve(safe(world.dir().getFileName().toString()));
                try {
                    if (!changedSince(world.dir(), dir)) {
                        unchanged++;
                        continue;
                    }
                    // A new local archive is made and then copied. Local pruning keeps at least
                    // one archive even when worldBackupKeep is zero or negative.
                    copy(WorldBackups.create(gameDir, world.dir(), progress).file(), dir);
                    WorldBackups.prune(gameDir, world.dir().getFileName().toString(), Math.max(1, settings.worldBackupKeep));
                    prune(dir, settings.cloudKeep);
                    copied++;
                } catch (IOException | RuntimeException e) {
                    errors.add(world.title() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
        }
        if (settings.cloudServers && servers != null) {
            for (ServerInstance server : servers.all()) {
                Path world = PlayerData.worldDir(server);
                if (!Files.isDirectory(world)) {
                    continue;
                }
                Path dir = root.resolve("servers").resolve(safe(server.name));
                try {
                    // Світ запущеного сервера не архівуємо — його збережемо після зупинки.
                    if (servers.isRunning(server.id)) {
                        errors.add(server.name + ": " + Lang.t("сервер працює — його світ збережемо, коли зупиниться"));
                        continue;
                    }
                    if (!changedSince(world, dir)) {
                        unchanged++;
                        continue;
                    }
                    copy(Backups.create(server, progress).file(), dir);
                    Backups.prune(server, Math.max(1, server.backupKeep));
                    prune(dir, settings.cloudKeep);
                    copied++;
                } catch (IOException | RuntimeException e) {
                    errors.add(server.name + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
        }
        // cloudLast is stamped even when some objects failed, so they are retried only at the next
        // due interval.
        settings.cloudLast = System.currentTimeMillis();
        settings.save();
        if (progress != null) {
            progress.accept(Lang.t("Хмарний бекап: покладено архівів ") + copied + Lang.t(", без змін ") + unchanged
                    + (errors.isEmpty() ? "" : Lang.t(", помилок ") + errors.size()));
        }
        return new Result(copied, unchanged, errors);
    }

    /** Змінилось щось у {@code source} з моменту останнього архіву в {@code target}. */
    private static boolean changedSince(Path source, Path target) throws IOException {
        // last becomes the newest modification time among the .zip files already in target.
        // Files.copy without COPY_ATTRIBUTES gives the cloud copy the time it was copied.
        long last = 0;
        if (Files.isDirectory(target)) {
            try (Stream<Path> files = Files.list(target)) {
                for (Path file : files.toList()) {
                    if (file.getFileName().toString().endsWith(".zip")) {
                        last = Math.max(last, Files.getLastModifiedTime(file).toMillis());
                    }
                }
            }
        }
        // With no archive in target yet, the object always counts as changed.
        if (last == 0) {
            return true;
        }
        long newest = 0;
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) {
                if (Files.isRegularFile(file)) {
                    newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
                }
            }
        }
        // Every regular file under source is checked. Example: newest archive at 1000 ms and a
        // world file touched at 1500 gives true; at 1000 or earlier gives false.
        return newest > last;
    }

    private static void copy(Path archive, Path dir) throws IOException {
        Files.createDirectories(dir);
        // Writing to .part first means an interrupted copy never leaves a partial file ending in
        // .zip, which changedSince and prune would otherwise treat as a real archive.
        Path part = dir.resolve(archive.getFileName() + ".part");
        Files.copy(archive, part, StandardCopyOption.REPLACE_EXISTING);
        Files.move(part, dir.resolve(archive.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void prune(Path dir, int keep) throws IOException {
        // A keep of zero or less turns pruning off, so a non-positive cloudKeep keeps every cloud
        // archive.
        if (keep <= 0 || !Files.isDirectory(dir)) {
            return;
        }
        List<Path> archives;
        try (Stream<Path> files = Files.list(dir)) {
            archives = new ArrayList<>(files.filter(path -> path.getFileName().toString().endsWith(".zip")).toList());
        }
        // Archives are sorted newest first. A file whose time cannot be read sorts as 0, lands
        // last and is deleted first. Example: keep 3 with five archives deletes the two at indices
        // 3 and 4.
        archives.sort(Comparator.comparingLong((Path path) -> {
            try {
                return Files.getLastModifiedTime(path).toMillis();
            } catch (IOException e) {
                return 0L;
            }
        }).reversed());
        for (int i = keep; i < archives.size(); i++) {
            Files.deleteIfExists(archives.get(i));
        }
    }

    private static String labelOf(Path gameDir, Settings settings, Profiles profiles) {
        if (profiles != null) {
            // The first isolated profile, in sorted order, whose resolved directory equals gameDir
            // names the box. Any other directory uses the shared-folder label.
            for (Profile profile : profiles.sorted()) {
                if (profile.isolated() && profile.resolvedDir(settings).equals(gameDir)) {
                    return profile.name;
                }
            }
        }
        return Lang.t("Спільна тека");
    }

    private static String safe(String name) {
        // Characters forbidden in Windows file names become underscores, so "a/b: c" turns into
        // "a_b_ c". A null or blank name becomes "_" so resolve never gets an empty segment.
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return clean.isEmpty() ? "_" : clean;
    }
}
