/*
 * Measures and reclaims disk space under the launcher root. usage() sums the recursive file sizes
 * of the launcher's own directories. Each plan* method builds a Cleanup that lists candidate paths
 * and their byte total without touching anything, and apply() then deletes exactly those paths.
 * Plans judge what is unused from what is on disk at planning time: installed version jsons for
 * Java runtimes, asset index files for asset objects, and file-name patterns for installer
 * leftovers. Read failures usually yield an empty plan or a zero size rather than an exception.
 */
package renvotor.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Контроль за диском: зважує спільні каталоги та дозволяє прибрати
 * записи, на які більше не посилається жодна встановлена версія.
 */
public final class Disk {

    private Disk() {}

    /**
     * Розмір, зайнятий лаунчером, по каталогах. Решта каталогу гри
     * (resourcepacks/saves/mods …) не враховується.
     */
    public record Usage(long versions, long libraries, long assets, long runtime,
                        long cache, long logs, long profiles, long total) {}

    /**
     * Each directory is weighed separately and total is just their sum, so a missing directory
     * adds 0; for example, no runtime/ and a 2 GB assets/ adds 2 GB plus whatever the other
     * directories hold.
     */
    public static Usage usage() {
        long versions  = size(Dirs.versions());
        long libraries = size(Dirs.libraries());
        long assets    = size(Dirs.assets());
        long runtime   = size(Dirs.runtimes());
        long cache     = size(Dirs.cache());
        long logs      = size(Dirs.root().resolve("logs"));
        long profiles  = size(Dirs.root().resolve("profiles"));
        return new Usage(versions, libraries, assets, runtime, cache, logs, profiles,
                versions + libraries + assets + runtime + cache + logs + profiles);
    }

    /** Розмір теки рекурсивно; відсутня тека – 0 (не помилка). */
    public static long size(Path dir) {
        // Only regular files are summed, so directory entries add nothing. Any I/O failure during
        // the walk throws away the partial sum and returns 0 for the whole tree.
        if (!Files.isDirectory(dir)) return 0L;
        try (var walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).mapToLong(Disk::sizeOf).sum();
        } catch (IOException | UncheckedIOException exception) {
            return 0L;
        }
    }

    /**
     * A file that vanished or can't be stat'ed counts as 0 instead of aborting the surrounding
     * walk.
     */
    private static long sizeOf(Path file) {
        try { return Files.size(file); } catch (IOException exception) { return 0L; }
    }

    /** План прибирання: назва пункту, шляхи до видалення та скільки це дасть. */
    public record Cleanup(String title, List<Path> paths, long bytes) {
        public boolean isEmpty() { return paths.isEmpty(); }
    }

    // ---------- Пункти прибирання ----------

    /** Кеш і логи: теки видаляються цілком. */
    public static Cleanup planCache() {
        List<Path> paths = new ArrayList<>();
        long bytes = 0L;
        // Both directories are planned for removal whole; one that doesn't exist is skipped, so
        // the plan stays empty when there is nothing to free.
        for (Path dir : List.of(Dirs.cache(), Dirs.root().resolve("logs"))) {
            if (!Files.isDirectory(dir)) continue;
            paths.add(dir);
            bytes += size(dir);
        }
        return new Cleanup(Lang.t("Кеш і логи"), paths, bytes);
    }

    /** Збірки Java, на які більше не посилається жодна версія. */
    public static Cleanup planRuntimes() {
        // Collects the runtime component each installed version needs: the explicit
        // javaVersion.component or, when that is absent, the component JavaRuntimes derives from
        // majorVersion, which defaults to 8 for versions that declare none.
        Set<String> used = new HashSet<>();
        for (Json json : installedVersionJsons()) {
            String component = json.get("javaVersion").get("component").string(null);
            if (component == null) {
                component = JavaRuntimes.componentFor(json.get("javaVersion")
                        .get("majorVersion").asInt(8));
            }
            used.add(component);
        }
        List<Path> paths = new ArrayList<>();
        long bytes = 0L;
        Path runtimeDir = Dirs.runtimes();
        if (Files.isDirectory(runtimeDir)) {
            try (Stream<Path> children = Files.list(runtimeDir)) {
                for (Path component : children.toList()) {
                    // Any subdirectory of runtime/ whose name matches no collected component is
                    // planned; plain files there are left alone.
                    if (!Files.isDirectory(component) || used.contains(component.getFileName().toString())) continue;
                    paths.add(component);
                    bytes += size(component);
                }
            } catch (IOException ignored) {}
        }
        return new Cleanup(Lang.t("Невживані збірки Java"), paths, bytes);
    }

    /**
     * Проміжні файли встановлення модлоадерів у libraries/: кеші клієнтського патча
     * (`*.jar.cache`), мапінги та zip-архіви з каталогу neoform. Шлях звіряємо
     * відносно libraries/, тож решту jar не зачіпаємо.
     */
    public static Cleanup planIntermediates() {
        List<Path> paths = new ArrayList<>();
        long bytes = 0L;
        Path libraries = Dirs.libraries();
        if (Files.isDirectory(libraries)) {
            try (var walk = Files.walk(libraries)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    // The path is made relative to libraries/ and given '/' separators, so
                    // isInstallerLeftover sees only the part under libraries/ in the same form on
                    // every OS.
                    String relative = normalise(libraries.relativize(file).toString());
                    if (!isInstallerLeftover(relative)) continue;
                    paths.add(file);
                    bytes += sizeOf(file);
                }
            } catch (IOException | UncheckedIOException exception) {
                // A failed walk returns an empty plan rather than a partial list.
                return new Cleanup(Lang.t("Проміжні файли інсталяторів"), List.of(), 0L);
            }
        }
        return new Cleanup(Lang.t("Проміжні файли інсталяторів"), paths, bytes);
    }

    /** Чи є відносний шлях (з `/`) проміжним кешем інсталятора модлоадера. */
    static boolean isInstallerLeftover(String relativePath) {
        // Takes the last path segment; with no '/', lastIndexOf gives -1 and the whole string is
        // the name. Example: 'net/neoforged/neoform/x/neoform-x.zip' matches the third rule, while
        // 'a/b/c.jar' matches none. The neoform rule needs a '/' before 'neoform', so a top-level
        // 'neoform/...' path does not match.
        String name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
        if (name.endsWith(".jar.cache")) return true;                    // кеш клієнтського патча
        if (name.endsWith("-mappings.txt")
                || name.endsWith("-mappings-merged.txt")) return true;   // мапінги
        return relativePath.contains("/neoform/") && name.endsWith(".zip"); // архіви NeoForm
    }

    /** Об'єкти ресурсів, на які більше не посилається жоден asset-індекс. */
    public static Cleanup planAssets() {
        // First pass: every hash listed under 'objects' in every index file is marked as
        // referenced.
        Set<String> referenced = new HashSet<>();
        Path indexesDir = Dirs.assetIndexes();
        if (Files.isDirectory(indexesDir)) {
            try (Stream<Path> children = Files.list(indexesDir)) {
                for (Path index : children.filter(Files::isRegularFile).toList()) {
                    try {
                        // One unreadable or unparseable index aborts the whole plan with no paths,
                        // because objects that only that index uses could not be told apart from
                        // unused ones.
                        Json objects = Json.parse(Dirs.readString(index)).get("objects");
                        for (String name : objects.keys()) {
                            String hash = objects.get(name).get("hash").string(null);
                            if (hash != null) referenced.add(hash);
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // Битий індекс – нічого не видаляємо.
                        return new Cleanup(Lang.t("Зайві ресурси"), List.of(), 0L);
                    }
                }
            } catch (IOException ignored) {
                return new Cleanup(Lang.t("Зайві ресурси"), List.of(), 0L);
            }
        }
        List<Path> paths = new ArrayList<>();
        long bytes = 0L;
        Path objectsDir = Dirs.assetObjects();
        // An empty referenced set means no usable index, so nothing is planned rather than every
        // object.
        if (Files.isDirectory(objectsDir) && !referenced.isEmpty()) {
            try (Stream<Path> shards = Files.walk(objectsDir)) {
                for (Path object : shards.filter(Files::isRegularFile).toList()) {
                    // Objects are stored with their hash as the file name inside shard
                    // subdirectories, so the bare file name is compared against the referenced
                    // hashes.
                    if (referenced.contains(object.getFileName().toString())) continue;
                    paths.add(object);
                    bytes += sizeOf(object);
                }
            } catch (IOException | UncheckedIOException ignored) {
                return new Cleanup(Lang.t("Зайві ресурси"), List.of(), 0L);
            }
        }
        return new Cleanup(Lang.t("Зайві ресурси"), paths, bytes);
    }

    /** Видаляє обрані цілі; повертає звільнені байти. */
    public static long apply(Cleanup cleanup) {
        // Deletes each planned path in order and sums what delete reports, so the result can be
        // below cleanup.bytes when files changed after planning or a deletion failed.
        long freed = 0L;
        for (Path target : cleanup.paths()) {
            freed += delete(target);
        }
        return freed;
    }

    private static long delete(Path target) {
        if (!Files.exists(target)) return 0L;
        long freed = 0L;
        // An I/O failure stops work on this target but keeps the bytes already counted, and apply
        // moves on to the next target.
        try {
            if (Files.isDirectory(target)) {
                try (var walk = Files.walk(target)) {
                    // Reverse path order puts every child before its parent, so each directory is
                    // already empty when deleteIfExists reaches it; sizes are read before deletion
                    // and only for regular files.
                    for (Path entry : walk.sorted(Comparator.reverseOrder()).toList()) {
                        if (Files.isRegularFile(entry)) freed += sizeOf(entry);
                        Files.deleteIfExists(entry);
                    }
                }
            } else {
                freed += sizeOf(target);
                Files.deleteIfExists(target);
            }
        } catch (IOException | UncheckedIOException ignored) {} // часткове прибирання краще за падіння
        return freed;
    }

    // ---------- Збір джерел правди ----------

    private static void collectPath(Set<String> paths, Json node) {
        // Adds the node's 'path' with normalised separators; nodes without one add nothing.
        String relative = node.get("path").string(null);
        if (relative != null) paths.add(normalise(relative));
    }

    /**
     * Backslashes become '/', so a Windows relative path such as a\b\c.zip compares as a/b/c.zip.
     */
    private static String normalise(String path) { return path.replace('\\', '/'); }

    private static List<Json> installedVersionJsons() {
        List<Json> result = new ArrayList<>();
        Path versionsDir = Dirs.versions();
        if (!Files.isDirectory(versionsDir)) return result;
        try (Stream<Path> children = Files.list(versionsDir)) {
            for (Path dir : children.filter(Files::isDirectory).toList()) {
                // Only versions/<id>/<id>.json is read, where <id> is the directory name.
                // Directories without that file, and files that fail to read or parse, are skipped
                // silently, so such a version contributes no runtime to planRuntimes.
                Path json = dir.resolve(dir.getFileName() + ".json");
                if (!Files.isRegularFile(json)) continue;
                try { result.add(Json.parse(Dirs.readString(json))); } catch (IOException | RuntimeException ignored) {}
            }
        } catch (IOException ignored) {}
        return result;
    }
}
