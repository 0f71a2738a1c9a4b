/*
 * Installs the server software into one server folder and returns a Launch saying how to start it:
 * a jar path, or a java args file used as @path. ensureInstalled compares a small JSON marker in
 * the folder with the instance's loader kind, game version and loader version, and returns at once
 * when they match and the launch file still exists; otherwise it calls install. install dispatches
 * on the loader kind to one routine per kind: vanilla, Fabric and Quilt fetch the vanilla
 * server.jar, Paper and Purpur replace server.jar with a ready jar, and Forge and NeoForge run
 * their own installer and then search the folder for what it left. Some routines write the
 * resolved loader build back into the instance before install writes the marker, so the marker
 * records a concrete build.
 */
package renvotor.core.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.Downloader;
import renvotor.core.Installer;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.VersionJson;
import renvotor.core.loaders.Cores;
import renvotor.core.loaders.ForgeInstaller;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Ставить серверне ПЗ у теку сервера: ваніла — jar від Mojang з JSON версії; Paper і Purpur —
 * готове ядро з їхніх API; Fabric — серверний лаунчер з мета-сервера Fabric; Quilt — профіль
 * сервера з мета-сервера Quilt і його бібліотеки; Forge і NeoForge — їхнім інсталятором
 * з {@code --installServer}. Що поставлено, записано в {@code .renvotor-install.json}, тож
 * наступний запуск нічого не качає.
 */
public final class ServerInstaller {

    /** How to start the server: {@code -jar path}, or {@code @path} when it is a java args file. */
    public record Launch(String path, boolean argsFile) {
    }

    /**
     * Folder-relative file name of the marker; writeMarker stores loader, versionId,
     * loaderVersion, path and argsFile in it, and ensureInstalled compares the first three and
     * reuses the last two.
     */
    private static final String MARKER = ".renvotor-install.json";
    private static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/";
    private static final String QUILT_META = "https://meta.quiltmc.org/v3/versions/loader/";
    /**
     * Paper's build list is fetched with a User-Agent header and carries a SHA-256 per build;
     * Purpur's download URL is built straight from version and build, with no checksum.
     */
    private static final String PAPER_BUILDS = "https://fill.papermc.io/v3/projects/paper/versions/";
    private static final String PURPUR_API = "https://api.purpurmc.org/v2/purpur/";

    private ServerInstaller() {
    }

    /** Повне встановлення в теку сервера; повертає, як його запускати. */
    public static Launch install(ServerInstance instance, VersionIndex index, Settings settings,
                                 Progress progress) throws IOException {
        Path dir = instance.path();
        Files.createDirectories(dir);
        LoaderKind kind = instance.loaderKind();
        progress.checkCancelled();
        // The switch expression has no default, so a new LoaderKind constant will not compile
        // until it gets a routine here.
        Launch launch = switch (kind) {
            case VANILLA -> vanilla(instance, index, settings, progress);
            case PAPER, PURPUR -> core(instance, kind, settings, progress);
            case FABRIC -> fabric(instance, index, settings, progress);
            case QUILT -> quilt(instance, index, settings, progress);
            case FORGE, NEOFORGE -> forge(instance, kind, index, settings, progress);
        };
        progress.checkCancelled();
        // The marker is written only after the routine returned and cancellation was checked
        // again, so a failed or cancelled install never records itself as done.
        writeMarker(instance, launch);
        progress.log(Lang.t("Сервер встановлено: ") + kind.title + " " + instance.versionId
                + (instance.loaderVersion.isBlank() ? "" : " " + instance.loaderVersion));
        return launch;
    }

    /**
     * Перед кожним запуском: якщо поставлене збігається з ядром, версією й збіркою сервера і
     * файл запуску на місці — повертає одразу, без мережі. Інакше ставить наново (для Paper і
     * Purpur — лише сам jar).
     */
    public static Launch ensureInstalled(ServerInstance instance, VersionIndex index, Settings settings,
                                         Progress progress) throws IOException {
        Path dir = instance.path();
        Json marker = readMarker(dir);
        LoaderKind kind = instance.loaderKind();
        String path = marker.get("path").string("");
        // A missing or unreadable marker reads as an empty object whose fields come back as "",
        // and a kind name is never empty, so a fresh folder always compares unequal here.
        boolean same = kind.name().equals(marker.get("loader").string(""))
                && instance.versionId.equals(marker.get("versionId").string(""))
                && instance.loaderVersion.equals(marker.get("loaderVersion").string(""));
        // A core with no build chosen keeps whatever build was installed last.
        if (!same && kind.isCore() && instance.loaderVersion.isBlank()
                && kind.name().equals(marker.get("loader").string(""))
                && instance.versionId.equals(marker.get("versionId").string(""))) {
            // For example, PAPER 1.21.1 with no build chosen and a marker recording build 130 ends
            // here with loaderVersion 130, so the caller sees the running build and no network
            // call is made.
            instance.loaderVersion = marker.get("loaderVersion").string("");
            same = true;
        }
        // A matching marker is not enough: if the launch file was deleted or is not a regular
        // file, the whole install runs again.
        if (same && !path.isBlank() && Files.isRegularFile(dir.resolve(path))) {
            // The stored path is relative to the server folder and is made absolute here; argsFile
            // defaults to false when the marker lacks it.
            return new Launch(dir.resolve(path).toAbsolutePath().toString(), marker.get("argsFile").asBool(false));
        }
        // The message tells a changed version from a first install by whether the marker already
        // held a loader field.
        progress.log(marker.exists() && marker.has("loader")
                ? Lang.t("Версія сервера змінилася — оновлюємо файли сервера.")
                : Lang.t("Встановлюємо файли сервера."));
        return install(instance, index, settings, progress);
    }

    // ---------------- each kind ----------------

    private static Launch vanilla(ServerInstance instance, VersionIndex index, Settings settings,
                                  Progress progress) throws IOException {
        vanillaJar(instance, index, settings, progress);
        return new Launch(instance.jar().toAbsolutePath().toString(), false);
    }

    /** Mojang's server jar into server.jar (Fabric and Quilt run on top of it too). */
    private static void vanillaJar(ServerInstance instance, VersionIndex index, Settings settings,
                                   Progress progress) throws IOException {
        progress.status(Lang.t("Отримуємо опис версії ") + instance.versionId);
        // The server download entry comes from the version's JSON description; versions without
        // one give no url, which the next check turns into an error.
        Json server = VersionJson.load(instance.versionId, index, progress).serverDownload();
        String url = server.get("url").string(null);
        if (url == null || url.isBlank()) {
            throw new IOException(Lang.t("Mojang не публікує сервер для версії ") + instance.versionId
                    + Lang.t(" — сервери є лише з 1.2.5."));
        }
        Downloader downloader = new Downloader();
        // The sha1 and size from the version JSON are handed to the Downloader; null and 0 are
        // passed when the JSON lacks them.
        downloader.add(url, instance.jar(), server.get("sha1").string(null), server.get("size").asLong(0));
        downloader.run(progress, Lang.t("Сервер Minecraft ") + instance.versionId, settings.downloadThreads);
    }

    /** Paper/Purpur: the build's ready jar replaces server.jar; nothing else in the folder changes. */
    private static Launch core(ServerInstance instance, LoaderKind kind, Settings settings,
                               Progress progress) throws IOException {
        progress.status(Lang.t("Шукаємо збірку ") + kind.title + " " + instance.versionId);
        // The chosen build, which may be blank, is turned into a concrete build id; storing it in
        // the instance lets writeMarker record which build was installed.
        String build = Cores.resolveBuild(kind, instance.versionId, instance.loaderVersion);
        instance.loaderVersion = build;
        // The game version becomes a URL path segment, so it is form-encoded with URLEncoder.
        String mc = enc(instance.versionId);
        String url;
        String sha256 = null;
        if (kind == LoaderKind.PAPER) {
            url = null;
            for (Json b : Json.parse(Http.get(PAPER_BUILDS + mc + "/builds",
                    "User-Agent", "RenvoTor/" + renvotor.core.GameRunner.LAUNCHER_VERSION + " minecraft-server-updater"))) {
                // A build id may be a JSON string or a number; the fallback is the number's text
                // (-1 if neither), so build "130" matches both "130" and 130.
                if (build.equals(b.get("id").string(String.valueOf(b.get("id").asLong(-1))))) {
                    Json download = b.get("downloads").get("server:default");
                    url = download.get("url").string(null);
                    sha256 = download.get("checksums").get("sha256").string(null);
                }
            }
            // url stays null when no build matched, or the match had no server:default download.
            if (url == null) {
                throw new IOException(kind.title + Lang.t(": у збірки #") + build + Lang.t(" немає файлу сервера"));
            }
        } else {
            // With no checksum from Purpur, sha256 stays null, so the jar is downloaded every time
            // this routine runs.
            url = PURPUR_API + mc + "/" + enc(build) + "/download";
        }
        Path jar = instance.jar();
        // When the checksum is known and the existing server.jar already matches it, the download
        // is skipped.
        if (sha256 != null && Hash.matches(jar, "SHA-256", sha256)) {
            return new Launch(jar.toAbsolutePath().toString(), false);
        }
        progress.status(Lang.t("Завантажуємо ") + kind.title + " #" + build);
        download(url, jar, progress);
        if (sha256 != null && !Hash.matches(jar, "SHA-256", sha256)) {
            // A mismatched download is deleted before throwing, so no corrupt jar is left as
            // server.jar.
            Files.deleteIfExists(jar);
            throw new IOException(kind.title + " #" + build + Lang.t(": файл пошкоджено (SHA-256 не збігається)"));
        }
        return new Launch(jar.toAbsolutePath().toString(), false);
    }

    /** Fabric: the server launcher jar that Fabric's meta server builds for this loader. */
    private static Launch fabric(ServerInstance instance, VersionIndex index, Settings settings,
                                 Progress progress) throws IOException {
        // May store the recommended build in the instance when none was chosen, before anything is
        // downloaded.
        String loader = loaderVersionOrLatest(instance, progress);
        vanillaJar(instance, index, settings, progress);
        progress.checkCancelled();
        String installer = null;
        for (Json v : Http.getJson(FABRIC_META + "installer")) {
            // Takes the first stable installer, else the first entry's version: for entries 1.1.0
            // (unstable) then 1.0.3 (stable), installer becomes 1.1.0, then 1.0.3 and the loop
            // stops.
            if (v.get("stable").asBool(false) || installer == null) {
                installer = v.get("version").string(installer);
                if (v.get("stable").asBool(false)) {
                    break;
                }
            }
        }
        // Null only when the list is empty or the entries read carry no version field.
        if (installer == null) {
            throw new IOException(Lang.t("Fabric не повідомив версію інсталятора."));
        }
        Path jar = instance.path().resolve("fabric-server-launch.jar");
        progress.status(Lang.t("Завантажуємо сервер Fabric ") + loader);
        download(FABRIC_META + "loader/" + enc(instance.versionId) + "/" + enc(loader) + "/" + enc(installer)
                + "/server/jar", jar, progress);
        // The launcher starts the vanilla jar named here.
        Files.writeString(instance.path().resolve("fabric-server-launcher.properties"),
                "serverJar=server.jar\n", StandardCharsets.ISO_8859_1);
        // The launch target is the Fabric launcher jar, not server.jar; the properties file
        // written above points it at server.jar.
        return new Launch(jar.toAbsolutePath().toString(), false);
    }

    /** Quilt: the server profile from Quilt's meta server, its libraries, and an args file. */
    private static Launch quilt(ServerInstance instance, VersionIndex index, Settings settings,
                                Progress progress) throws IOException {
        String loader = loaderVersionOrLatest(instance, progress);
        vanillaJar(instance, index, settings, progress);
        progress.checkCancelled();
        progress.status(Lang.t("Отримуємо профіль сервера Quilt ") + loader);
        Json profile = Http.getJson(QUILT_META + enc(instance.versionId) + "/" + enc(loader) + "/server/json");
        // mainClass may be a plain string or an object with a server field; both shapes are
        // accepted.
        String mainClass = profile.get("mainClass").isString()
                ? profile.get("mainClass").string(null)
                : profile.get("mainClass").get("server").string(null);
        if (mainClass == null || mainClass.isBlank()) {
            throw new IOException(Lang.t("Профіль Quilt не вказує головний клас сервера."));
        }
        Path dir = instance.path();
        Downloader downloader = new Downloader();
        List<String> classpath = new ArrayList<>();
        for (Json library : profile.get("libraries")) {
            // Maven coordinates group:artifact:version[:classifier]; for example
            // org.example:lib:1.2 maps to org/example/lib/1.2/lib-1.2.jar.
            String[] c = library.get("name").string("").split(":");
            // Names with fewer than three parts cannot be mapped to a path and are skipped.
            if (c.length < 3) {
                continue;
            }
            String path = c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2]
                    + (c.length > 3 ? "-" + c[3] : "") + ".jar";
            // A library without its own url uses the fixed release repository; a slash is added
            // only when the base lacks one.
            String base = library.get("url").string("https://maven.quiltmc.org/repository/release/");
            downloader.add(base + (base.endsWith("/") ? "" : "/") + path, dir.resolve("libraries").resolve(path),
                    library.get("sha1").string(null), library.get("size").asLong(0));
            classpath.add("libraries/" + path);
        }
        downloader.run(progress, Lang.t("Бібліотеки Quilt"), settings.downloadThreads);
        // server.jar goes last, after all loader libraries, and is also named as the game jar in
        // the args.
        classpath.add("server.jar");
        // Paths are relative: the server runs in its own folder, whose absolute path may hold
        // spaces or backslashes that an args file would need quoted.
        String args = "-Dloader.gameJarPath=server.jar\n"
                + "-cp\n" + String.join(OS.WINDOWS ? ";" : ":", classpath) + "\n"
                + mainClass + "\n";
        Path argsFile = dir.resolve("quilt-server-args.txt");
        Files.writeString(argsFile, args, StandardCharsets.UTF_8);
        // argsFile true makes the caller start java with @path instead of -jar.
        return new Launch(argsFile.toAbsolutePath().toString(), true);
    }

    /**
     * Forge/NeoForge: their installer with {@code --installServer}. New versions leave an args
     * file under libraries/, older ones a forge-*.jar.
     */
    private static Launch forge(ServerInstance instance, LoaderKind kind, VersionIndex index, Settings settings,
                                Progress progress) throws IOException {
        String mc = instance.versionId;
        String version = instance.loaderVersion;
        if (version.isBlank()) {
            throw new IOException(Lang.t("Не вибрано версію ") + kind.title + ".");
        }
        // Forge coordinates carry the game version in front ("1.20.1-47.2.0"), and so does
        // NeoForge for 1.20.1, which lives on the old forge artifact.
        boolean prefixed = kind == LoaderKind.FORGE || "1.20.1".equals(mc);
        // For example, FORGE on 1.20.1 with version 47.2.0 becomes 1.20.1-47.2.0; a version
        // already carrying the prefix is left alone.
        if (prefixed && !version.startsWith(mc + "-")) {
            version = mc + "-" + version;
        }
        String url = Loaders.installerUrl(kind, version);
        // The installer is kept in the shared cache under the URL's file name, so servers on the
        // same loader version share one path.
        Path installer = Dirs.cache().resolve("installers").resolve(url.substring(url.lastIndexOf('/') + 1));
        Downloader downloader = new Downloader();
        downloader.add(url, installer, null, 0);
        downloader.run(progress, Lang.t("Інсталятор ") + kind.title + " " + version, settings.downloadThreads);
        progress.checkCancelled();

        // The installer runs on the Java chosen for this game version, not on the launcher's own
        // Java.
        Path java = Installer.javaFor(mc, index, settings, progress);
        Path dir = instance.path();
        progress.status(Lang.t("Встановлюємо сервер ") + kind.title + " " + version + "…");
        ForgeInstaller.run(List.of(java.toString(), "-jar", installer.toAbsolutePath().toString(),
                "--installServer", dir.toAbsolutePath().toString()), dir, progress);

        // Only the args file for the current platform family is looked for.
        String argsName = OS.WINDOWS ? "win_args.txt" : "unix_args.txt";
        String coordinate = version;
        Optional<Path> args;
        try (Stream<Path> files = Files.walk(dir.resolve("libraries"))) {
            // Requiring the coordinate in the path picks this version's args file when several
            // versions left files under libraries.
            args = files.filter(p -> p.getFileName().toString().equals(argsName))
                    .filter(p -> p.toString().contains(coordinate)).findFirst();
        } catch (IOException e) {
            // A folder without libraries makes the walk throw; that counts as no args file and the
            // jar search below runs.
            args = Optional.empty();
        }
        if (args.isPresent()) {
            return new Launch(args.get().toAbsolutePath().toString(), true);
        }
        try (Stream<Path> files = Files.list(dir)) {
            Optional<Path> jar = files.filter(p -> {
                String n = p.getFileName().toString();
                // The fallback jar must mention forge and the coordinate and must not be the
                // installer itself.
                return n.endsWith(".jar") && n.contains("forge") && n.contains(coordinate)
                        && !n.endsWith("-installer.jar");
            }).findFirst();
            if (jar.isPresent()) {
                return new Launch(jar.get().toAbsolutePath().toString(), false);
            }
        }
        // Reached when neither an args file nor a matching jar was found.
        throw new IOException(kind.title + Lang.t(": інсталятор не залишив файлу запуску сервера."));
    }

    /** The chosen loader build, or the recommended one when none was chosen. */
    private static String loaderVersionOrLatest(ServerInstance instance, Progress progress) throws IOException {
        if (!instance.loaderVersion.isBlank()) {
            return instance.loaderVersion;
        }
        var versions = Loaders.list(instance.loaderKind(), instance.versionId);
        if (versions.isEmpty()) {
            throw new IOException(instance.loaderKind().title + Lang.t(" не підтримує ") + instance.versionId);
        }
        // Defaults to the first listed build, replaced by the first one marked recommended.
        String pick = versions.get(0).id();
        for (var v : versions) {
            if (v.recommended()) {
                pick = v.id();
                break;
            }
        }
        // The picked build is stored in the instance so writeMarker records it and later starts
        // match.
        instance.loaderVersion = pick;
        progress.log(instance.loaderKind().title + " " + pick);
        return pick;
    }

    // ---------------- helpers ----------------

    private static void download(String url, Path dest, Progress progress) throws IOException {
        // A one-element array serves as a mutable counter the lambda can update; -1 tells progress
        // the total size is unknown.
        long[] done = {0};
        Http.download(url, dest, null, delta -> progress.bytes(done[0] += delta, -1));
        // Cancellation is checked after each download finishes.
        progress.checkCancelled();
    }

    private static Json readMarker(Path dir) {
        try {
            Path file = dir.resolve(MARKER);
            if (Files.isRegularFile(file)) {
                // Parse failures are RuntimeExceptions and are caught below like read errors.
                return Json.parse(Dirs.readString(file));
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable marker means "install again".
        }
        // An empty object makes every marker field read as "" and forces a reinstall.
        return Json.object();
    }

    private static void writeMarker(ServerInstance instance, Launch launch) throws IOException {
        Path dir = instance.path();
        // Stored relative to the folder, with forward slashes, so the marker still works if the
        // whole folder is moved.
        String relative = dir.toAbsolutePath().relativize(Path.of(launch.path()).toAbsolutePath()).toString();
        Dirs.writeString(dir.resolve(MARKER), Json.object()
                .put("loader", instance.loaderKind().name())
                .put("versionId", instance.versionId)
                .put("loaderVersion", instance.loaderVersion)
                .put("path", relative.replace('\\', '/'))
                .put("argsFile", launch.argsFile())
                .pretty());
    }

    /**
     * Form encoding: a space becomes '+', other unsafe characters become percent escapes.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
