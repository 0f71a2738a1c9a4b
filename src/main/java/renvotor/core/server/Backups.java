/*
 * Keeps zip snapshots of a server's world folder in that server's backups directory. create walks
 * the world tree into a timestamped archive. list collects every .zip there, newest first by
 * modification time, and totalSize and prune both build on that ordering. restore moves the
 * current world aside under a "-before-restore-" name and then unpacks an archive into a fresh
 * world folder. The world's location always comes from PlayerData.worldDir, and all methods are
 * static.
 */
package renvotor.core.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import renvotor.util.Lang;

/**
 * World backups. They live in {@code <server>/backups/} as timestamped zips of the world folder.
 */
public final class Backups {

    /** One backup archive on disk. */
    public record Backup(Path file, long when, long size) {
        /**
         * Formats the modification time in the system time zone as day.month.year, two spaces,
         * then 24-hour time.
         */
        public String title() {
            return Instant.ofEpochMilli(when).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm"));
        }
    }

    /**
     * Used in archive and set-aside folder names; it has no colons, so it is valid in file names
     * on Windows too, and its resolution is one second.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private Backups() {}

    public static Path dir(ServerInstance spec) {
        return spec.path().resolve("backups");
    }

    /** Existing backups, newest first. */
    public static List<Backup> list(ServerInstance spec) {
        List<Backup> out = new ArrayList<>();
        Path dir = dir(spec);
        // No backups folder yet means an empty list rather than an error.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.toList()) {
                if (Files.isRegularFile(f) && f.getFileName().toString().endsWith(".zip")) {
                    try {
                        out.add(new Backup(f, Files.getLastModifiedTime(f).toMillis(), Files.size(f)));
                    } catch (IOException skipped) {
                        // a file that vanished or cannot be read is left out of the list
                    }
                }
            }
        } catch (IOException ignored) { }
        // Order comes from each file's modification time, not from the timestamp in its name.
        out.sort(Comparator.comparingLong(Backup::when).reversed());
        return out;
    }

    /** Disk space the backups take, bytes. */
    public static long totalSize(ServerInstance spec) {
        long sum = 0;
        // Each call lists the folder afresh, so files skipped by list are not counted.
        for (Backup b : list(spec)) sum += b.size();
        return sum;
    }

    /** Archives the world into a new zip. */
    public static Backup create(ServerInstance spec, Consumer<String> log) throws IOException {
        Path world = PlayerData.worldDir(spec);
        if (!Files.isDirectory(world)) {
            // Thrown before anything is created, so a failed call leaves no empty backups folder
            // or archive behind.
            throw new IOException(Lang.t("Світу ще немає — сервер жодного разу не запускався."));
        }
        Path dir = dir(spec);
        Files.createDirectories(dir);
        // World folder name, a dash, the STAMP, then .zip; two backups in the same second get the
        // same name, and opening the stream truncates the earlier file.
        String name = world.getFileName() + "-" + STAMP.format(LocalDateTime.now()) + ".zip";
        Path archive = dir.resolve(name);

        if (log != null) log.accept(Lang.t("Пакуємо світ у бекап…"));
        // The zip is finished only when this try block closes it, so the size is read after the
        // block.
        try (OutputStream out = Files.newOutputStream(archive);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            Files.walkFileTree(world, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // session.lock belongs to the running server and is left out of the archive
                    if (file.getFileName().toString().equals("session.lock")) return FileVisitResult.CONTINUE;
                    // Entries are paths relative to the world folder with '/' separators. Only
                    // regular files get entries, so empty directories are not stored.
                    zip.putNextEntry(new ZipEntry(world.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    return FileVisitResult.CONTINUE;   // an unreadable file must not kill the whole backup
                }
            });
        }
        // Read after the streams are closed, so the size is that of the finished archive.
        Backup made = new Backup(archive, Files.getLastModifiedTime(archive).toMillis(), Files.size(archive));
        if (log != null) log.accept(Lang.t("Бекап готовий: ") + archive.getFileName());
        return made;
    }

    /** Puts a backup's world back in place. The current world is set aside, not deleted. */
    public static void restore(ServerInstance spec, Backup backup, Consumer<String> log) throws IOException {
        Path world = PlayerData.worldDir(spec);
        if (Files.exists(world)) {
            // A sibling folder with its own timestamp; nothing here ever deletes it.
            Path set = world.resolveSibling(world.getFileName() + "-before-restore-" + STAMP.format(LocalDateTime.now()));
            Files.move(world, set);
            if (log != null) log.accept(Lang.t("Старий світ відсунуто в ") + set.getFileName());
        }
        // After the move this creates an empty world folder for the archive to fill.
        Files.createDirectories(world);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(backup.file()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // normalize collapses ".." segments, so the check below tests where the file would
                // actually land.
                Path target = world.resolve(entry.getName()).normalize();
                if (!target.startsWith(world)) continue;   // a crafted ../ entry must not write outside the world
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Archives from create have no directory entries, so parent folders are made
                    // on demand.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes; a repeated entry name overwrites the
                    // earlier file.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                in.closeEntry();
            }
        }
        if (log != null) log.accept(Lang.t("Світ відновлено з ") + backup.file().getFileName());
    }

    /** Deletes the oldest backups so at most {@code keep} remain. Returns the number removed. */
    public static int prune(ServerInstance spec, int keep) {
        // A keep of zero or less turns pruning off instead of deleting everything.
        if (keep <= 0) return 0;
        List<Backup> all = list(spec);
        int removed = 0;
        // Because the list is newest first, indices from keep onward are the oldest: with 7
        // archives and keep 5, indices 5 and 6 are deleted. Files that were already gone still
        // count as removed.
        for (int i = keep; i < all.size(); i++) {
            try { Files.deleteIfExists(all.get(i).file()); removed++; } catch (IOException ignored) {}
        }
        return removed;
    }

    public static boolean delete(Backup backup) {
        // Returns false both when the file was already missing and when deleting failed.
        try { return Files.deleteIfExists(backup.file()); } catch (IOException e) { return false; }
    }
}
