package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import renvotor.core.Downloader;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.util.Lang;

/**
 * Встановлює модпак одним натиском: створює нову збірку, ставить у неї
 * потрібний завантажувач, скачує всі файли пакета і розкладає його overrides.
 */
public final class ModpackInstall {

    private ModpackInstall() {
    }

    /**
     * Створює збірку з пакета і повертає її (вже без доданого в список —
     * викликач сам додасть і збереже). Прапорець скасування {@code progress.checkCancelled()}
     * перевіряється між етапами.
     */
    public static Profile install(Modpack pack, String name, Profiles profiles, Settings settings,
                                  VersionIndex versions, Progress progress) throws IOException {
        progress.status(pack.loader == LoaderKind.VANILLA
                ? Lang.t("Готуємо версію ") + pack.minecraft
                : Lang.t("Ставимо ") + pack.loader.title + " " + pack.loaderVersion);

        // Ставимо версію гри разом із потрібним завантажувачем.
        String versionId = Loaders.install(pack.loader, pack.minecraft, pack.loaderVersion,
                versions, settings, progress);
        progress.checkCancelled();

        Profile profile = new Profile();
        profile.name = (name == null || name.isBlank()) ? pack.suggestedName() : name.trim();
        profile.versionId = versionId;
        profile.loader = pack.loader.name();
        profile.loaderVersion = pack.loaderVersion;
        // У примітці тримаємо номер версії пака.
        profile.note = pack.version == null || pack.version.isBlank() ? "" : pack.version;
        profile.hue = Math.abs(profile.name.hashCode()) % 360;

        // Збірка ізольована — її тека стає робочою папкою гри.
        Path dir = profiles.isolatedDirFor(profile);
        profile.gameDir = dir.toAbsolutePath().toString();
        Files.createDirectories(dir.resolve("mods"));
        Files.createDirectories(dir.resolve("saves"));
        Files.createDirectories(dir.resolve("resourcepacks"));

        try {
            if (!pack.files.isEmpty()) {
                Downloader d = new Downloader();
                for (Modpack.Entry e : pack.files) {
                    d.add(e.downloads().get(0), within(dir, e.path()), e.sha1(), e.size());
                }
                d.run(progress, Lang.t("Файли модпака"), Math.max(1, settings.downloadThreads));
            }
            progress.checkCancelled();

            if (pack.overrides > 0) {
                progress.status(Lang.t("Розкладаємо файли пака"));
                pack.unpackOverrides(dir);
            }
        } catch (IOException | RuntimeException e) {
            // Наполовину встановлену збірку не залишаємо.
            removeTree(dir);
            throw e;
        }
        progress.log(Lang.t("Модпак «") + pack.name + Lang.t("» встановлено у ") + dir);
        return profile;
    }

    /** Шлях файла пака всередині теки збірки; шлях, що виходить за неї, не приймаємо. */
    private static Path within(Path dir, String path) throws IOException {
        Path base = dir.toAbsolutePath().normalize();
        Path target = base.resolve(path).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException(Lang.t("Шлях поза текою збірки: ") + path);
        }
        return target;
    }

    private static void removeTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }
}
