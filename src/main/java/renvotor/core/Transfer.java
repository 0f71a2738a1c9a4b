/*
 * Packs chosen launcher data under Dirs.root() into one zip and unpacks such a zip back into the
 * root. sources picks the root files and folders to include from a What selection; estimate adds
 * up their sizes, and export walks them and writes each file as an entry named by its path
 * relative to the root. peek reads only the entry names and sizes to report what an archive holds,
 * and restore writes the entries back under the root. Because entry names are root-relative with
 * forward slashes, export, peek and restore all rely on the same layout.
 */
package renvotor.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import renvotor.util.Lang;

/**
 * Перенесення даних лаунчера між комп'ютерами одним zip-архівом.
 */
public final class Transfer {

    private Transfer() {}

    /** Що саме збирати: світи, моди й сервери вибираються окремо. */
    public record What(boolean worlds, boolean mods, boolean servers) {
        public static What everything() { return new What(true, true, true); }
    }

    /** Файли в корені лаунчера, що завжди потрапляють в архів. */
    private static final List<String> FILES = List.of(
            "launcher.json", "profiles.json", "accounts.json", "accounts.key",
            "servers.json", "friends.json", "inbox.json", "events.json");

    /** Типова назва архіву з сьогоднішньою датою. */
    public static String suggestedName() {
        // The year-month-day pattern makes archive names made on different days sort in date
        // order.
        return "renvotor-" + DateTimeFormatter.ofPattern("yyyy-MM-dd")
                .format(LocalDateTime.now()) + ".zip";
    }

    /** Приблизний розмір того, що потрапить в архів, у байтах. */
    public static long estimate(What what) {
        long bytes = 0;
        // sources lists only paths that exist, and size counts an unreadable file or folder as 0,
        // so the total can be lower than the archive's real content.
        for (Path source: sources(what)) bytes += size(source);
        return bytes;
    }

    // Файли й папки, що потрапляють в архів
    private static List<Path> sources(What what) {
        Path root = Dirs.root();
        List<Path> sources = new ArrayList<>();
        // Each fixed root file is included only when present; stats, skins and profiles are added
        // whatever What selects, while the other folders depend on its flags.
        for (String file: FILES) {
            Path path = root.resolve(file);
            if (Files.exists(path)) sources.add(path);
        }
        add(sources, root.resolve("stats"));
        add(sources, root.resolve("skins"));
        if (what.worlds()) add(sources, root.resolve("saves"));
        if (what.mods()) {
            add(sources, root.resolve("mods"));
            add(sources, root.resolve("resourcepacks"));
            add(sources, root.resolve("shaderpacks"));
            add(sources, root.resolve("config"));
            add(sources, root.resolve("options.txt"));
        }
        if (what.servers()) add(sources, root.resolve("servers"));
        add(sources, root.resolve("profiles"));
        return sources;
    }

    private static void add(List<Path> sources, Path path) {
        if (Files.exists(path)) sources.add(path);
    }

    /**
     * Збирає вибране в архів.
     *
     * Папки backups і файли session.lock пропускаються.
     */
    public static int export(Path archive, What what, Consumer<String> step) throws IOException {
        Path root = Dirs.root();
        // One-element array so both the anonymous visitor and put can increase the same counter,
        // which a captured local variable would not allow.
        int[] added = {0};
        // The path is made absolute first, so a bare file name still has a parent folder to
        // create.
        Files.createDirectories(archive.toAbsolutePath().getParent());
        try (OutputStream file = Files.newOutputStream(archive);
             ZipOutputStream zip = new ZipOutputStream(file)) {
            for (Path source: sources(what)) {
                if (Files.isRegularFile(source)) {
                    put(zip, root, source, added);
                    continue;
                }
                // Every regular file below a source folder is visited and written as its own
                // entry.
                Files.walkFileTree(source, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                            throws IOException {
                        // Matching with separators on both sides skips files inside a folder named
                        // backups, but not names that only contain the word, such as mybackups.
                        if (path.toString().contains(File.separator + "backups" + File.separator))
                            return FileVisitResult.CONTINUE;
                        if (path.getFileName().toString().equals("session.lock"))
                            return FileVisitResult.CONTINUE;
                        put(zip, root, path, added);
                        return FileVisitResult.CONTINUE;
                    }

                    // Returning CONTINUE keeps one unreadable file from aborting the whole export.
                    @Override
                    public FileVisitResult visitFileFailed(Path path, IOException cause) {
                        // Нечитаний файл просто пропускаємо
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
        if (step != null) step.accept(Lang.t("В архів потрапило файлів: ") + added[0]);
        return added[0];
    }

    private static void put(ZipOutputStream zip, Path root, Path path, int[] added)
            throws IOException {
        // For example, saves\World\level.dat under the root becomes the entry
        // saves/World/level.dat, so archives made on Windows match the "saves/" prefix that peek
        // checks.
        Path relative = root.relativize(path.toAbsolutePath());
        zip.putNextEntry(new ZipEntry(relative.toString().replace('\\', '/')));
        Files.copy(path, zip);
        zip.closeEntry();
        added[0]++;
    }

    /** Що лежить в архіві, для підтвердження перед відновленням. */
    public record Peek(int files, long bytes, boolean settings, boolean profiles,
                       boolean friends, boolean worlds, boolean servers) {}

    /** Переглянути архів, нічого не розпаковуючи. */
    public static Peek peek(Path archive) throws IOException {
        int files = 0;
        long bytes = 0;
        boolean settings = false, profiles = false, friends = false,
                worlds = false, servers = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Folder entries are neither counted nor checked against the known names.
                if (entry.isDirectory()) continue;
                files++;
                // getSize gives -1 when an entry's size is not recorded; clamping to 0 keeps such
                // entries from lowering the total.
                bytes += Math.max(0, entry.getSize());
                String name = entry.getName();
                if (name.equals("launcher.json")) settings = true;
                if (name.equals("profiles.json")) profiles = true;
                if (name.equals("friends.json")) friends = true;
                if (name.startsWith("saves/")) worlds = true;
                if (name.startsWith("servers/")) servers = true;
            }
        }
        return new Peek(files, bytes, settings, profiles, friends, worlds, servers);
    }

    /**
     * Розпаковує архів у корінь лаунчера. Наявні файли замінюються,
     * нічого не видаляється.
     */
    public static int restore(Path archive, Consumer<String> step) throws IOException {
        // The root is made absolute and normalized so the startsWith check below compares paths in
        // the same form.
        Path root = Dirs.root().toAbsolutePath().normalize();
        Files.createDirectories(root);
        int changed = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // An entry named ../outside.txt normalizes to a path beside the root, fails the
                // check and is skipped.
                Path target = root.resolve(entry.getName()).normalize();
                // Елементи, що вказують за межі кореня, пропускаються.
                if (!target.startsWith(root)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Archives made by export contain no folder entries, so each file's parent folders
                // are created here before writing.
                Files.createDirectories(target.getParent());
                // The copy reads the current entry up to its end and overwrites any file already
                // at the target.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                changed++;
            }
        }
        if (step != null) step.accept(Lang.t("Відновлено файлів: ") + changed);
        return changed;
    }

    private static long size(Path path) {
        if (Files.isRegularFile(path)) {
            try {
                return Files.size(path);
            } catch (IOException e) {
                return 0;
            }
        }
        // If walking a folder fails at any point, the whole folder counts as 0 bytes.
        try (Stream<Path> walk = Files.walk(path)) {
            return walk.filter((Predicate<Path>) Files::isRegularFile).mapToLong(p -> {
                try {
                    return Files.size(p);
                } catch (IOException e) {
                    return 0;
                }
            }).sum();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }
}
