package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import renvotor.util.Http;
import renvotor.util.Lang;

/**
 * Встановлення модів з Modrinth: одна версія з перевіркою контрольного
 * хешу, або «повна збірка» — сам мод плюс усі його обов'язкові
 * залежності.
 */
public final class ModInstall {

    private ModInstall() {
    }

    /** Що вдалося докинути разом і чого не знайти — для підсумку в журналі. */
    public record Result(List<String> added, List<String> missed) {
    }

    /**
     * Завантажує головний файл версії в папку профілю для цього типу
     * вмісту та перевіряє sha1.
     */
    public static Path install(Path instance, String folder, Modrinth.Version version) throws IOException {
        // The content type picks the profile subfolder. The folder is created first so that the
        // download has somewhere to write.
        Path dir = instance.resolve(InstalledMods.folderFor(folder));
        Files.createDirectories(dir);
        // Only the last path segment of the catalog's file name is kept, so the file always lands
        // directly in dir. For example, "a/b\\c.jar" becomes "c.jar".
        Path target = dir.resolve(safeName(version.file().name()));
        Http.download(version.file().url(), target, version.file().sha1(), null);
        return target;
    }

    /**
     * Ставить мод і, для звичайних модів, його обов'язкові залежності
     * рекурсивно, до глибини {@link #MAX_DEPTH}; спільний список проєктів
     * не дає «взаємним» залежностям зациклити обхід.
     *
     * @param installedProjects ідентифікатори проєктів, які в профілі вже є
     */
    public static Result installAll(Path instance, Modrinth.Version version, String folder,
                                    String gameVersion, List<String> loaders,
                                    Set<String> installedProjects, Consumer<String> log) throws IOException {
        List<String> added = new ArrayList<>();
        List<String> missed = new ArrayList<>();
        // This is a copy, so the caller's set is never modified. It holds every project that is
        // already present or has been added here, which stops both duplicates and dependency
        // cycles.
        Set<String> seen = new LinkedHashSet<>(installedProjects);

        // Головний мод ставимо завжди; обмеження стосуються лише його залежностей.
        Path main = install(instance, folder, version);
        added.add(main.getFileName().toString());
        // The main project is marked before the walk, so a dependency that points back at it is
        // skipped.
        seen.add(version.projectId());
        // Only regular mods get their dependencies resolved. Other content types return with just
        // the main file.
        if (!"mod".equals(folder)) {
            return new Result(added, missed);
        }

        // The walk is breadth-first. Direct dependencies start at depth 1 and each nested level
        // adds 1, so anything deeper than MAX_DEPTH (4) is dropped when it is taken from the
        // queue.
        Deque<Step> queue = new ArrayDeque<>();
        for (Modrinth.Dependency dependency : version.dependencies()) {
            queue.add(new Step(dependency, 1));
        }
        while (!queue.isEmpty()) {
            Step step = queue.poll();
            Modrinth.Dependency dependency = step.dependency();
            if (!dependency.required() || step.depth() > MAX_DEPTH) {
                // Необов'язкові та надто глибокі залежності пропускаємо.
                continue;
            }
            // A dependency given only by version id has no project to check yet. It is checked
            // after resolving, further down.
            if (!dependency.projectId().isBlank() && seen.contains(dependency.projectId())) {
                continue;
            }

            // Залежність задана або проєктом (тоді беремо найкращу версію),
            // або точною версією.
            Modrinth.Version resolved;
            // A lookup error is treated like "not found". The dependency is recorded in missed and
            // the walk goes on.
            try {
                resolved = dependency.versionId().isBlank()
                        ? Modrinth.best(dependency.projectId(), gameVersion, loaders)
                        : Modrinth.byId(dependency.versionId());
            } catch (IOException e) {
                resolved = null;
            }
            if (resolved == null) {
                // Missed entries show the project title when a project id exists, otherwise the
                // raw version id.
                missed.add(dependency.projectId().isBlank()
                        ? dependency.versionId()
                        : Modrinth.projectTitle(dependency.projectId()));
                continue;
            }
            if (seen.contains(resolved.projectId())) {
                continue;
            }
            // The project is marked seen before installing, so a failed install is reported once
            // and not retried through another path.
            seen.add(resolved.projectId());
            try {
                Path file = install(instance, "mod", resolved);
                added.add(file.getFileName().toString());
                if (log != null) {
                    log.accept(Lang.t("Довантажено залежність: ") + file.getFileName());
                }
            } catch (IOException e) {
                missed.add(resolved.file().name());
                continue;
            }
            // Nested dependencies are followed only after a successful install.
            for (Modrinth.Dependency nested : resolved.dependencies()) {
                queue.add(new Step(nested, step.depth() + 1));
            }
        }
        return new Result(added, missed);
    }

    /** Найбільша глибина обходу залежностей. */
    private static final int MAX_DEPTH = 4;

    private record Step(Modrinth.Dependency dependency, int depth) {
    }

    /**
     * Замінює мод на новішу версію. Нова спочатку завантажується поруч —
     * якщо це не вдалося, старий файл лишається на місці.
     */
    public static Path update(Path instance, ModFile current, Modrinth.Version newer) throws IOException {
        // The new file is downloaded before anything is moved, so a failed download leaves the
        // current mod untouched.
        Path fresh = install(instance, "mod", newer);
        // When the new file has the same path as the old one, backing up current.file would move
        // the new file away too.
        if (fresh.equals(current.file)) {
            // Нова версія лягла на місце старого файла.
            return fresh;
        }
        keep(instance, current.file);
        // A disabled mod stays disabled. For example, "x-2.jar" becomes "x-2.jar.disabled".
        if (!current.enabled) {
            Path disabled = fresh.resolveSibling(fresh.getFileName() + ".disabled");
            java.nio.file.Files.move(fresh, disabled, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return disabled;
        }
        return fresh;
    }

    /**
     * Переносить старий файл у .mod-backup; якщо перенести не вдалося,
     * видаляє його.
     */
    static void keep(Path instance, Path file) throws IOException {
        // The backup keeps the original file name and replaces an earlier backup with the same
        // name. If the delete also fails, its exception propagates.
        try {
            Path backup = instance.resolve(BACKUP_DIR);
            Files.createDirectories(backup);
            Files.move(file, backup.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(file);
        }
    }

    public static final String BACKUP_DIR = ".mod-backup";

    /**
     * Лишає з імені файла тільки останній сегмент шляху; «D:» теж межа, бо у Windows таке ім'я
     * веде за межі теки.
     */
    private static String safeName(String raw) {
        String name = raw.replace('\\', '/').replace(':', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name.isBlank() ? "mod.jar" : name;
    }
}
