package renvotor.core.loaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.core.Dirs;
import renvotor.core.Downloader;
import renvotor.core.Installer;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Forge і NeoForge ставляться їхнім власним інсталятором: лаунчер качає installer.jar з maven,
 * запускає його окремим процесом java з --installClient у свою теку і повертає id версії,
 * яку інсталятор записав у versions/.
 */
public final class ForgeInstaller {
    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge/";

    private static final String NEOFORGE_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/neoforge/";

    /** NeoForge для 1.20.1 публікувався як старий артефакт forge. */
    private static final String NEOFORGE_LEGACY_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/forge/";

    private ForgeInstaller() { }

    /**
     * Адреса installer.jar.
     *
     * @param version версія артефакту, як її дає Loaders.list: для Forge "1.20.1-47.2.0", для
     *                NeoForge "21.1.42", а для NeoForge 1.20.1 "1.20.1-47.1.106"
     */
    static String installerUrl(LoaderKind kind, String version) {
        return switch (kind) {
            case FORGE -> FORGE_MAVEN + version + "/forge-" + version + "-installer.jar";
            // Only the legacy 1.20.1 artifact carries the Minecraft version in front.
            case NEOFORGE -> version.startsWith("1.")
                    ? NEOFORGE_LEGACY_MAVEN + version + "/forge-" + version + "-installer.jar"
                    : NEOFORGE_MAVEN + version + "/neoforge-" + version + "-installer.jar";
            default -> throw new IllegalArgumentException(kind.title + Lang.t(" не має інсталятора Forge"));
        };
    }

    /** Ставить клієнт Forge/NeoForge і повертає id його версії (для Profile.versionId). */
    static String install(LoaderKind kind, String mcVersion, String loaderVersion, VersionIndex index,
                          Settings settings, Progress progress) throws IOException {
        String version = coordinate(kind, mcVersion, loaderVersion);

        // The installer builds on the vanilla version: its json and client jar go first, so the
        // installer finds them in place instead of fetching them itself.
        VersionEntry vanilla = index.find(mcVersion);
        if (vanilla == null) {
            throw new IOException(Lang.t("Невідома версія Minecraft: ") + mcVersion);
        }
        Installer.ensureClientJar(vanilla, index, settings, progress);
        progress.checkCancelled();

        String url = installerUrl(kind, version);
        Path jar = Dirs.cache().resolve("installers").resolve(url.substring(url.lastIndexOf('/') + 1));
        Downloader downloader = new Downloader();
        downloader.add(url, jar, null, 0);
        downloader.run(progress, Lang.t("Інсталятор ") + kind.title + " " + version, settings.downloadThreads);

        String id = versionIdOf(jar);

        // The installers refuse a folder without a launcher profile file.
        Path profiles = Dirs.root().resolve("launcher_profiles.json");
        if (!Files.isRegularFile(profiles)) {
            Dirs.writeString(profiles, Json.object().put("profiles", Json.object()).pretty());
        }

        Path java = Installer.javaFor(mcVersion, index, settings, progress);
        progress.status(Lang.t("Встановлюємо ") + kind.title + " " + version + "…");
        run(List.of(java.toString(), "-jar", jar.toString(), "--installClient", Dirs.root().toString()),
                jar.getParent(), progress);

        if (!Files.isRegularFile(Dirs.version(id).resolve(id + ".json"))) {
            throw new IOException(kind.title + Lang.t(": інсталятор не створив версію ") + id);
        }
        progress.log(Lang.t("Встановлено ") + id);
        return id;
    }

    /**
     * Повна версія артефакту. Модпаки (.mrpack) пишуть Forge без версії гри ("47.2.0"), а
     * NeoForge 1.20.1 — без префікса старого артефакту.
     */
    private static String coordinate(LoaderKind kind, String mcVersion, String loaderVersion) {
        boolean prefixed = kind == LoaderKind.FORGE || "1.20.1".equals(mcVersion);
        return prefixed && !loaderVersion.startsWith(mcVersion + "-")
                ? mcVersion + "-" + loaderVersion : loaderVersion;
    }

    /** id версії, яку створить інсталятор: install_profile.json, а в старих — install.target. */
    private static String versionIdOf(Path installer) throws IOException {
        try (ZipFile zip = new ZipFile(installer.toFile())) {
            ZipEntry entry = zip.getEntry("install_profile.json");
            if (entry == null) {
                throw new IOException(Lang.t("Це не інсталятор Forge: ") + installer.getFileName());
            }
            Json profile;
            try (InputStream in = zip.getInputStream(entry)) {
                profile = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new IOException(Lang.t("Пошкоджений install_profile.json: ") + e.getMessage(), e);
            }
            String id = profile.get("version").string(profile.get("install").get("target").string(null));
            if (id == null || id.isBlank()) {
                throw new IOException(Lang.t("Інсталятор не вказав id версії"));
            }
            return id;
        }
    }

    /** Запускає інсталятор, передаючи його вивід у журнал; скасування зупиняє процес. */
    public static void run(List<String> command, Path dir, Progress progress) throws IOException {
        Process process = new ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .start();
        Thread watcher = new Thread(() -> {
            try {
                while (!process.waitFor(200, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    if (progress.cancelled()) {
                        process.destroyForcibly();
                        return;
                    }
                }
            } catch (InterruptedException ignored) {
                // The install finished or failed; nothing left to watch.
            }
        }, "forge-installer-watch");
        watcher.setDaemon(true);
        watcher.start();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                progress.log(line);
            }
        }
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(Lang.t("Встановлення перервано"), e);
        } finally {
            watcher.interrupt();
        }
        progress.checkCancelled();
        if (code != 0) {
            throw new IOException(Lang.t("Інсталятор завершився з кодом ") + code);
        }
    }
}
