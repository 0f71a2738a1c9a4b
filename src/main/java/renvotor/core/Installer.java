/*
 * Prepares a version for launch. It loads the version metadata, registers the client jar,
 * libraries, native jars, asset objects and logging config with one Downloader and runs that
 * downloader once. After the run it extracts natives, copies assets for old index layouts and
 * picks a Java executable. Of the files handled here, only the asset index is fetched immediately;
 * the rest wait for downloader.run, so natives extraction and asset copying must come after it.
 * verify and ensureClientJar reuse the same queue helpers with a narrower scope, and the
 * maintenance methods at the end measure or delete files under the launcher directories.
 */
package renvotor.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;
import renvotor.util.Zip;

/**
 * Turns a version id into a ready-to-run launch: resolves (and verifies /
 * downloads) version metadata, client jar, libraries, natives, assets, logging
 * config and the right Java runtime.
 */
public final class Installer {

    /**
     * Base for library downloads when neither the artifact nor the library entry gives a URL, and
     * the prefix for classifier URLs that lack their own url.
     */
    private static final String MAVEN = "https://libraries.minecraft.net/";
    /**
     * Asset objects are fetched from this base plus <first two hash chars>/<hash>, the same layout
     * used for the local object store.
     */
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    /** Everything needed to build the launch command line. */
    public record Prepared(
            VersionJson version,
            Path clientJar,
            List<Path> classpath,
            Path nativesDir,
            Path assetsRoot,
            String assetIndexId,
            String loggingArgument,
            Path javaExe) {}

    /**
     * Static helpers only; never instantiated.
     */
    private Installer() {}

    /** Full preparation pass for launching {@code entry}. Blocking: call off-thread. */
    public static Prepared prepare(VersionEntry entry, VersionIndex index, Settings settings, Progress progress)
            throws IOException {
        progress.status(Lang.t("Читаємо опис версії ") + entry.id());
        // Loaded first because every later step reads ids, paths and hashes from it. The
        // checkCancelled call after it stops the pass before any file is queued.
        VersionJson version = VersionJson.load(entry.id(), index, progress);
        progress.checkCancelled();

        // One downloader collects the files from every queue helper below, so they all go through
        // the single run call with settings.downloadThreads passed as its thread count.
        Downloader downloader = new Downloader();

        Path clientJar = queueClientJar(version, index, downloader, progress);
        LibrarySet libs = collectLibraries(version, downloader);
        String assetIndexId = version.assetIndexId();
        // The parsed index is returned here and reused by materialiseAssets instead of being read
        // again. An unavailable index yields an empty object.
        Json assetIndex = queueAssets(version, assetIndexId, downloader, progress);
        // Null when the version declares no usable logging config; Prepared carries it through as
        // is.
        String loggingArgument = queueLogging(version, downloader);

        progress.checkCancelled();
        progress.status(Lang.t("Перевіряємо файли…"));
        // This is the only download pass. The client jar, libraries, natives, assets and log
        // config queued above are expected on disk once it returns, and extractNatives and
        // materialiseAssets rely on that.
        downloader.run(progress, Lang.t("Завантаження ") + entry.id(), settings.downloadThreads);

        // Natives go under the folder of version.id(), not of jarVersionId, so versions sharing a
        // client jar still get separate natives folders.
        Path nativesDir = Dirs.version(version.id()).resolve("natives");
        extractNatives(libs, nativesDir, progress);

        Path assetsRoot = materialiseAssets(assetIndex, assetIndexId, settings, progress);
        // Resolved last; this step may itself download a runtime through JavaRuntimes.
        Path java = resolveJava(version, settings, progress);

        // Copied so the LibrarySet list is left unchanged. The client jar is appended after every
        // library, so library entries precede it on the classpath.
        List<Path> classpath = new ArrayList<>(libs.classpath);
        classpath.add(clientJar);
        return new Prepared(
                version, clientJar, classpath, nativesDir,
                assetsRoot, assetIndexId, loggingArgument, java);
    }

    /** Downloads only the client jar. */
    public static Path ensureClientJar(VersionEntry entry, VersionIndex index, Settings settings, Progress progress)
            throws IOException {
        // Only the client jar is queued; libraries, assets, logging and Java are not touched.
        VersionJson version = VersionJson.load(entry.id(), index, progress);
        Downloader downloader = new Downloader();
        Path jar = queueClientJar(version, index, downloader, progress);
        downloader.run(progress, Lang.t("Ванільний клієнт ") + entry.id(), settings.downloadThreads);
        return jar;
    }

    /** Checks a version's files without launching it. */
    public static Downloader.VerifyResult verify(VersionEntry entry, VersionIndex index, Settings settings,
                                                 Progress progress, boolean verifyOnly) throws IOException {
        progress.status(Lang.t("Читаємо опис версії ") + entry.id());
        VersionJson version = VersionJson.load(entry.id(), index, progress);
        // Queues the same files as prepare so the check covers them, but ends in downloader.verify
        // instead of run. It skips natives extraction, asset copying and Java resolution, and
        // verifyOnly is passed straight through.
        Downloader downloader = new Downloader();
        queueClientJar(version, index, downloader, progress);
        collectLibraries(version, downloader);
        queueAssets(version, version.assetIndexId(), downloader, progress);
        queueLogging(version, downloader);
        return downloader.verify(progress, Lang.t("Перевірка ") + entry.id(), settings.downloadThreads,
                verifyOnly);
    }

    /** Resolves (downloading if needed) the Java runtime that would run {@code versionId}. */
    public static Path javaFor(String versionId, VersionIndex index, Settings settings, Progress progress)
            throws IOException {
        return resolveJava(VersionJson.load(versionId, index, progress), settings, progress);
    }

    // ---- client ------------------------------------------------------------

    private static Path queueClientJar(VersionJson version, VersionIndex index, Downloader downloader,
                                       Progress progress) throws IOException {
        // Stored as <jarId>/<jarId>.jar.
        String jarId = version.jarVersionId();
        // jarVersionId can differ from id when a version reuses another version's client. The jar
        // then lives at Dirs.version(jarId)/<jarId>.jar, shared by every version that names that
        // jarId.
        Path jar = Dirs.version(jarId).resolve(jarId + ".jar");
        Json download = version.clientDownload();
        // A version with no client download of its own that borrows another jar takes the download
        // entry from that other version's metadata.
        if (!download.exists() && !jarId.equals(version.id())) {
            download = VersionJson.load(jarId, index, progress).clientDownload();
        }
        // With a download entry the jar is queued with its sha1 and its size, which defaults to 0
        // when absent. Without one, an existing file is accepted unchecked, and only a missing
        // file is an error.
        if (download.exists()) {
            downloader.add(download.get("url").string(null), jar,
                    download.get("sha1").string(null), download.get("size").asLong(0));
        } else if (!Files.isRegularFile(jar)) {
            throw new IOException(Lang.t("Не знайдено посилання на client.jar для версії ") + jarId);
        }
        return jar;
    }

    // ---- libraries ---------------------------------------------------------

    /** Classpath entries plus native jars keyed to their extraction exclusions. */
    private static final class LibrarySet {
        /**
         * Order follows the order of version.libraries(), minus skipped entries.
         */
        final List<Path> classpath = new ArrayList<>();
        /**
         * Maps each native jar to the exclude list passed to Zip.extract. Insertion order is kept,
         * so extraction runs in library order.
         */
        final Map<Path, List<String>> natives = new LinkedHashMap<>();
    }

    private static LibrarySet collectLibraries(VersionJson version, Downloader downloader) {
        LibrarySet set = new LibrarySet();
        // Holds dedupe keys, so the first allowed entry for a coordinate wins. For example,
        // g:a:3.3.1 and g:a:3.2.2 both give key g:a, and only the earlier entry is used.
        Set<String> seen = new LinkedHashSet<>();
        // No features are enabled, so rules gating on a feature fail.
        Set<String> features = Set.of();

        for (Json library : version.libraries()) {
            if (!Rules.allows(library.get("rules"), features)) continue;
            String name = library.get("name").string(null);
            // An entry without a name is skipped, because the name drives both the dedupe key and
            // the fallback path.
            if (name == null) continue;

            List<String> excludes = library.get("extract").get("exclude").strings();
            boolean hasExtract = library.get("extract").exists();
            Json nativesObj = library.get("natives");
            Json artifact = library.get("downloads").get("artifact");

            // An entry with a natives map but no artifact is natives-only and adds no classpath
            // jar, just the classifier below. An entry with both adds both.
            boolean isNativeLibrary = !artifact.exists() && nativesObj.exists();
            String coord = dedupeKey(name);

            // Normal / native-as-classpath artifact.
            if (!isNativeLibrary) {
                // The path comes from the artifact when it has one; otherwise it is derived from
                // the coordinate by pathFromName.
                String path = artifact.get("path").string(pathFromName(name));
                String url = artifact.get("url").string(null);
                boolean explicitUrl = url != null;
                // URL precedence is artifact url, then the library-level url joined with the path,
                // then MAVEN. A slash is inserted only when the base lacks a trailing one, so the
                // join never doubles the slash.
                if (url == null) {
                    String base = library.get("url").string(MAVEN);
                    url = base.endsWith("/") ? base + path : base + "/" + path;
                }
                // Only these classpath URLs pass through mirror; the classifier URLs below are
                // used as given.
                url = mirror(url);
                Path dest = Dirs.libraries().resolve(path.replace('/', java.io.File.separatorChar));
                // inside rejects a path that escapes the libraries directory, for example one
                // containing "..". seen.add runs only after that check passes, so a rejected path
                // does not reserve its key.
                if (inside(Dirs.libraries(), dest) && seen.add(coord)) {
                    // Whether the json names a download source for this library.
                    boolean explicitSource = explicitUrl || library.get("url").exists();
                    downloader.add(url, dest, artifact.get("sha1").string(null),
                            artifact.get("size").asLong(0), explicitSource);
                    set.classpath.add(dest);
                    // A jar whose name carries a :natives- classifier goes on the classpath and is
                    // also extracted, using the entry's excludes.
                    if (isNativeName(name)) set.natives.put(dest, excludes);
                }
            }

            // Separate OS natives classifier.
            if (nativesObj.exists()) {
                // Looks up the classifier for this OS; if the natives map has no entry for
                // OS.NAME, nothing is added.
                String key = nativesObj.get(OS.NAME).string(null);
                if (key != null) {
                    // For example, natives-windows-${arch} becomes natives-windows-64 when
                    // OS.NATIVES_ARCH_BITS is 64.
                    key = key.replace("${arch}", OS.NATIVES_ARCH_BITS);
                    Json classified = library.get("downloads").get("classifiers").get(key);
                    // The fallback path appends the classifier to the coordinate. For example,
                    // g:a:1 with natives-linux gives g/a/1/a-1-natives-linux.jar.
                    String path = classified.get("path").string(pathFromName(name + ":" + key));
                    String url = classified.get("url").string(MAVEN + path);
                    Path dest = Dirs.libraries().resolve(path.replace('/', java.io.File.separatorChar));
                    // The key includes the classifier, so it never collides with the same
                    // library's plain artifact key.
                    if (inside(Dirs.libraries(), dest) && seen.add(coord + ":" + key)) {
                        downloader.add(url, dest, classified.get("sha1").string(null),
                                classified.get("size").asLong(0));
                        // Explicit extract rules win; otherwise nothing is excluded.
                        set.natives.put(dest, hasExtract ? excludes : List.of());
                    }
                }
            }
        }
        return set;
    }

    /**
     * Rewrites {@code files.minecraftforge.net/maven} URLs to
     * {@code maven.minecraftforge.net} and upgrades other plain HTTP URLs to HTTPS.
     */
    private static String mirror(String url) {
        // Everything after the first "/maven/" is kept and appended to the new host, so the
        // artifact path is unchanged.
        if (url.startsWith("http://files.minecraftforge.net/maven/")
                || url.startsWith("https://files.minecraftforge.net/maven/")) {
            return "https://maven.minecraftforge.net/"
                    + url.substring(url.indexOf("/maven/") + "/maven/".length());
        }
        // Any other plain HTTP URL only has its scheme swapped to https.
        if (url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    private static boolean isNativeName(String name) {
        // The check is > 0 rather than >= 0, so a name that starts with the pattern does not
        // match. For example, g:a:1:natives-linux matches.
        return name.indexOf(":natives-") > 0;
    }

    /** True when {@code path} lies below {@code base} once both are normalised. */
    private static boolean inside(Path base, Path path) {
        // Both paths are made absolute and normalised so "." and ".." segments collapse before
        // comparing. For example, libraries/../x ends up outside the base and fails.
        Path root = base.toAbsolutePath().normalize();
        Path resolved = path.toAbsolutePath().normalize();
        // A path that resolves to the base itself is also rejected, because a file can't be
        // written at the directory's own path.
        return resolved.startsWith(root) && !resolved.equals(root);
    }

    /** group:artifact[:classifier] (ignoring version) — dedupes jar + natives entries. */
    private static String dedupeKey(String name) {
        // The version at index 2 is dropped and any classifier at index 3 is kept. For example,
        // g:a:1.0:natives-linux gives g:a:natives-linux, g:a:1.0 gives g:a, and a name without a
        // colon is returned unchanged.
        String[] parts = name.split(":");
        if (parts.length >= 4) return parts[0] + ":" + parts[1] + ":" + parts[3];
        if (parts.length >= 2) return parts[0] + ":" + parts[1];
        return name;
    }

    /** Builds the default maven path for a Gradle coordinate (fallback when the json omits "path"). */
    public static String pathFromName(String coordinate) {
        String extension = "jar";
        // A suffix after '@' replaces the jar extension; for example, g:a:1@zip gives
        // g/a/1/a-1.zip.
        int at = coordinate.indexOf('@');
        if (at >= 0) {
            extension = coordinate.substring(at + 1);
            coordinate = coordinate.substring(0, at);
        }
        String[] parts = coordinate.split(":");
        // A coordinate with fewer than three parts just has its colons turned into slashes; for
        // example, g:a gives g/a.jar.
        if (parts.length < 3) return coordinate.replace(':', '/') + "." + extension;
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version = parts[2];
        StringBuilder file = new StringBuilder(artifact).append('-').append(version);
        // Dots in the group become slashes, and any parts after the version are appended with
        // dashes. For example, com.x:y:2:natives-linux gives com/x/y/2/y-2-natives-linux.jar.
        for (int i = 3; i < parts.length; i++) file.append('-').append(parts[i]);
        return group + '/' + artifact + '/' + version + '/' + file + '.' + extension;
    }

    private static void extractNatives(LibrarySet set, Path natives, Progress progress)
            throws IOException {
        // With nothing to extract, the natives directory is not even created.
        if (set.natives.isEmpty()) return;
        progress.status(Lang.t("Розпаковуємо нативні бібліотеки"));
        Files.createDirectories(natives);
        for (Map.Entry<Path, List<String>> native_ : set.natives.entrySet()) {
            progress.checkCancelled();
            // A jar that is not on disk is skipped without a log entry.
            if (!Files.isRegularFile(native_.getKey())) continue;
            try {
                Zip.extract(native_.getKey(), natives, native_.getValue());
            } catch (IOException e) {
                // A single broken natives jar is logged and does not stop the launch.
                progress.log(Lang.t("Не вдалося розпакувати ")
                        + native_.getKey().getFileName() + ": " + e.getMessage());
            }
        }
    }

    // ---- assets ------------------------------------------------------------

    private static Json queueAssets(VersionJson version, String indexId, Downloader downloader, Progress progress)
            throws IOException {
        Json indexJson = version.assetIndex();
        // The file is named after indexId, so versions that share an index id share the cached
        // file.
        Path indexFile = Dirs.assetIndexes().resolve(indexId + ".json");

        // Refresh the index file when its hash changed (or it is missing).
        if (indexJson.exists() && indexJson.get("url").exists()) {
            String sha1 = indexJson.get("sha1").string(null);
            // The index is downloaded here, not queued, because its object list must be read just
            // below to queue the objects. Hash.valid checks both the sha1 and the size.
            if (!Hash.valid(indexFile, sha1, indexJson.get("size").asLong(0))) {
                progress.status(Lang.t("Індекс ресурсів ") + indexId);
                Http.download(indexJson.get("url").string(null), indexFile, sha1, null);
            }
        }
        // When no index file exists, either because no url was given or none is cached, assets are
        // skipped. The empty object then makes materialiseAssets return the shared root.
        if (!Files.isRegularFile(indexFile)) {
            progress.log(Lang.t("Індекс ресурсів ") + indexId
                    + Lang.t(" недоступний — гра запуститься без звуків/мов."));
            return Json.object();
        }

        Json index;
        try {
            // A parse failure is rethrown as IOException with the path, so callers handle a single
            // exception type.
            index = Json.parse(Dirs.readString(indexFile));
        } catch (RuntimeException e) {
            throw new IOException(Lang.t("Пошкоджений індекс ресурсів ") + indexFile, e);
        }
        Json objects = index.get("objects");
        for (String key : objects.keys()) {
            Json object = objects.get(key);
            String hash = object.get("hash").string(null);
            // The two-character prefix directory needs at least two characters of hash, so shorter
            // or missing hashes are skipped.
            if (hash == null || hash.length() < 2) continue;
            String prefix = hash.substring(0, 2);
            Path dest = Dirs.assetObjects().resolve(prefix).resolve(hash);
            // Rejects a hash containing path segments that would place the object outside the
            // object store.
            if (!inside(Dirs.assetObjects(), dest)) continue;
            // The hash also serves as the expected sha1. For example, hash ab12… is stored at
            // ab/ab12… and fetched from RESOURCES + ab/ab12….
            downloader.add(RESOURCES + prefix + "/" + hash, dest, hash, object.get("size").asLong(0));
        }
        return index;
    }

    /**
     * For indexes flagged {@code virtual} or {@code map_to_resources}, copies the
     * hash-addressed objects into a flat named tree ({@code assets/virtual/<id>}
     * or the game's {@code resources} folder). Returns the assets root to use.
     */
    private static Path materialiseAssets(Json index, String indexId, Settings settings, Progress progress)
            throws IOException {
        boolean virtual = index.get("virtual").asBool(false);
        boolean converted = index.get("map_to_resources").asBool(false);
        Path root = Dirs.assets();
        // When neither flag is set, nothing is copied and the shared assets root is used.
        if (!virtual && !converted) return root;

        // If both flags are set, the game's resources folder is the target, and since virtual is
        // true that folder is also returned as the root.
        Path target = converted
                ? settings.resolvedGameDir().resolve("resources")
                : Dirs.assetVirtual(indexId);
        progress.status(Lang.t("Готуємо ресурси для старої версії"));
        Json objectsJson = index.get("objects");
        for (String name : objectsJson.keys()) {
            progress.checkCancelled();
            String hash = objectsJson.get(name).get("hash").string(null);
            if (hash == null || hash.length() < 2) continue;
            Path source = Dirs.assetObjects().resolve(hash.substring(0, 2)).resolve(hash);
            // Only objects already present in the object store are copied; missing ones are
            // skipped rather than failing the launch.
            if (!inside(Dirs.assetObjects(), source) || !Files.isRegularFile(source)) continue;
            Path dest = target.resolve(name.replace('/', java.io.File.separatorChar));
            // Asset names come from the index, so any name that would land outside the target tree
            // is skipped.
            if (!inside(target, dest)) continue;
            // A file of equal size is treated as up to date. Content is not compared, so a changed
            // file of the same size is kept.
            if (Files.isRegularFile(dest) && Files.size(dest) == Files.size(source)) continue;
            Files.createDirectories(dest.getParent());
            // REPLACE_EXISTING overwrites a file whose size differs, which is the only
            // existing-file case that reaches here.
            Files.copy(source, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // A virtual index uses the copied tree as assets root; otherwise the shared root.
        return virtual ? target : root;
    }

    // ---- logging config ----------------------------------------------------

    private static String queueLogging(VersionJson version, Downloader downloader) {
        Json client = version.loggingClient();
        // Without a logging section, or with a missing id or url below, null is returned and no
        // config is queued.
        if (!client.exists()) return null;
        Json file = client.get("file");
        String id = file.get("id").string(null);
        String url = file.get("url").string(null);
        if (id == null || url == null) return null;
        Path config = Dirs.assets().resolve("log_configs").resolve(id);
        // An id that would resolve outside log_configs gives no logging argument at all.
        if (!inside(Dirs.assets().resolve("log_configs"), config)) return null;
        downloader.add(url, config, file.get("sha1").string(null), file.get("size").asLong(0));
        // The default template applies when the json gives no argument. ${path} becomes the
        // absolute config path, so the argument works whatever the working directory is.
        String argument = client.get("argument").string("-Dlog4j.configurationFile=${path}");
        return argument.replace("${path}", config.toAbsolutePath().toString());
    }

    // ---- java resolution ---------------------------------------------------

    private static Path resolveJava(VersionJson version, Settings settings, Progress progress) {
        // 1. Explicit user override. Accept either the runtime root, with
        //    java/javaw under <root>/bin, or the executable itself.
        if (settings.javaPath != null && !settings.javaPath.isBlank()) {
            // Trimmed so surrounding whitespace in the setting doesn't break the path.
            Path configured = Path.of(settings.javaPath.trim());
            Path exe = null;
            // A directory must contain bin/<java executable>; a regular file is used as is;
            // anything else leaves exe null.
            if (Files.isDirectory(configured)) {
                Path inBin = configured.resolve("bin").resolve(OS.javaExecutableName());
                if (Files.isRegularFile(inBin)) exe = inBin;
            } else if (Files.isRegularFile(configured)) {
                exe = configured;
            }
            if (exe != null) {
                // A Java that is too old only triggers a warning and is still used.
                warnIfJavaTooOld(exe, version, progress);
                return exe;
            }
            // A path that no longer exists falls back to the next option.
            progress.log(Lang.t("Вказаний шлях до Java не знайдено: ")
                    + settings.javaPath + Lang.t(" — беремо системну."));
        }
        // 2. Version-declared runtime, downloaded on demand.
        if (settings.autoJava) {
            String component = version.javaComponent();
            // Without an explicit runtime component, one is derived from the required Java major
            // version.
            if (component == null) component = JavaRuntimes.componentFor(version.javaMajor());
            try {
                return JavaRuntimes.ensure(component, progress, settings.downloadThreads);
            } catch (Progress.Cancelled cancelled) {
                throw cancelled;
            } catch (IOException | RuntimeException e) {
                progress.log(Lang.t("Не вдалося встановити Java автоматично (")
                        + e.getMessage() + Lang.t(") — беремо системну."));
            }
        }
        // 3. The runtime running the launcher itself.
        return systemJava();
    }

    /** Logs a warning when the selected Java is older than the one the version needs. */
    private static void warnIfJavaTooOld(Path java, VersionJson version, Progress progress) {
        int required = version.javaMajor();
        int actual = JavaRuntimes.probeMajor(java);
        // A warning is logged only for a positive probed version below the requirement; a probe
        // result of 0 or less stays silent.
        if (actual > 0 && actual < required) {
            progress.log(Lang.t("УВАГА: версії ") + version.id()
                    + Lang.t(" потрібна Java ") + required
                    + Lang.t(", а вказана — Java ") + actual
                    + Lang.t(". Гра, найімовірніше, не запуститься. ")
                    + Lang.t("Очистіть поле «Своя Java» в налаштуваннях, щоб лаунчер підібрав потрібну сам."));
        }
    }

    private static Path systemJava() {
        // java.home belongs to the JVM running the launcher.
        Path exe = Path.of(System.getProperty("java.home"))
                .resolve("bin").resolve(OS.javaExecutableName());
        // If that JVM has no executable at bin/<name>, the bare executable name is returned
        // instead.
        return Files.isRegularFile(exe) ? exe : Path.of(OS.javaExecutableName());
    }

    // ---- maintenance -------------------------------------------------------

    /** Total bytes used under the launcher root. */
    public static long diskUsage() {
        // A file whose size can't be read counts as 0. A walk failure, including
        // UncheckedIOException raised during traversal, makes the whole result 0.
        try (Stream<Path> walk = Files.walk(Dirs.root())) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(path -> {
                        try {
                            return Files.size(path);
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .sum();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }

    /** Removes a version's own folder. Shared caches stay. */
    public static void deleteVersion(String id) throws IOException {
        Path dir = Dirs.version(id);
        // A version with no folder is a no-op.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, for example dir/a.jar before dir,
            // so each directory is already empty when it is deleted.
            List<Path> paths = walk.sorted(java.util.Comparator.reverseOrder()).toList();
            for (Path path : paths) Files.deleteIfExists(path);
        }
    }
}
