/*
 * Moves a Minecraft build onto a newer game version in two stages. check hashes each installed mod
 * jar, looks the hashes up in the Modrinth catalog, and asks for versions that fit the target game
 * version and loader, giving a Check plan. migrate takes that plan and installs a loader build for
 * any non-vanilla loader. It then clones the profile into its own folder, copies options, config,
 * resource packs, shader packs and, optionally, saves, and installs each ready mod with its
 * dependencies. Mods without a fitting version, failed installs and files the catalog does not
 * know are collected as missed; newerReleases supplies candidate targets.
 */
package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.sys.Requirements;
import renvotor.util.Lang;

/**
 * Перенесення збірки на нову версію Minecraft: моди підбираються за
 * хешами файлів, моди без сумісної версії відмічаються як пропущені.
 */
public final class BuildMigration {

    private BuildMigration() {
    }

    /** Новіші релізи MC за поточну версію збірки (для вибору цілі). */
    public static List<String> newerReleases(Profile profile, VersionIndex versionIndex, int limit) {
        // The version from the profile's version data comes first; if that is blank,
        // Requirements.mcOf is tried on the raw version id.
        String current = InstalledMods.gameVersion(profile);
        if (current.isBlank()) current = Requirements.mcOf(profile.versionId);
        List<String> out = new ArrayList<>();
        for (VersionEntry entry : versionIndex.all()) {
            if (!entry.isRelease()) continue;
            // With no known current version every release qualifies; otherwise a release is kept
            // only when Requirements.older ranks current before it. The order follows
            // versionIndex.all(), and since the size check runs after an add, a limit of zero or
            // less still returns one entry.
            if (current.isBlank() || Requirements.older(current, entry.id())) {
                out.add(entry.id());
                if (out.size() >= limit) break;
            }
        }
        return out;
    }

    /** Один мод зборки з підібраною версією під ціль. */
    public record Mod(ModFile file, String projectId, String title, Modrinth.Version target) {
        /** Чи є сумісна версія під ціль. */
        public boolean ready() {
            // A null target means the catalog offered no version that fits the target game version
            // and loader.
            return target != null;
        }
    }

    /** Перевірений план переносу збірки. */
    public record Check(Profile source, String from, String to, LoaderKind loader, boolean loaderReady,
                        List<Mod> mods, List<ModFile> unknown) {

        /** Скільки модів уже мають сумісні версії під ціль. */
        public int readyCount() {
            int ready = 0;
            for (Mod mod : mods) {
                if (mod.ready()) ready++;
            }
            return ready;
        }

        /**
         * Builds a text report with a header line, one OK or MISSING line per matched mod (OK
         * lines also show the target version number), and one UNKNOWN line per file the catalog
         * did not recognise.
         */
        public String plain() {
            StringBuilder out = new StringBuilder("Build \"").append(source.name).append("\": Minecraft ")
                    .append(from).append(" -> ").append(to).append(", loader ").append(loader.title)
                    .append(loaderReady ? " (available for target)" : " (NOT available for target)").append('\n');
            for (Mod mod : mods) {
                out.append(mod.ready() ? "  OK   " : "  MISSING ").append(mod.title()).append(" [")
                        .append(mod.projectId()).append("]").append(mod.ready() ? " -> " + mod.target().number() : "")
                        .append('\n');
            }
            for (ModFile unknownMod : unknown) {
                out.append("  UNKNOWN (not in catalog) ").append(unknownMod.title)
                        .append(" (").append(unknownMod.fileName()).append(")\n");
            }
            return out.toString();
        }
    }

    /** Перевіряє збірку: які її моди мають сумісні версії під ціль. */
    public static Check check(Profile source, Settings settings, String targetMc) throws IOException {
        Path gameDir = source.resolvedDir(settings);
        LoaderKind loader = source.loaderKind();
        List<String> loaderFilter = Modrinth.loaders(loader);
        // Vanilla needs no loader, so it always counts as ready; any other loader is ready only if
        // at least one build is listed for the target version.
        boolean loaderReady = loader == LoaderKind.VANILLA || !Loaders.list(loader, targetMc).isEmpty();

        List<ModFile> installed = InstalledMods.list(gameDir);
        List<String> hashes = new ArrayList<>();
        for (ModFile file : installed) hashes.add(file.sha1());
        // known maps a file hash to the catalog version of that exact file. An empty mods folder
        // skips both catalog lookups.
        Map<String, Modrinth.Version> known = installed.isEmpty() ? Map.of() : Modrinth.known(hashes);
        // Updates are only asked for non-vanilla loaders, so under vanilla every known mod gets a
        // null target and is reported as MISSING.
        Map<String, Modrinth.Version> updates = installed.isEmpty() || loader == LoaderKind.VANILLA
                ? Map.of() : Modrinth.updates(hashes, targetMc, loaderFilter);

        List<Mod> mods = new ArrayList<>();
        List<ModFile> unknown = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        for (ModFile file : installed) {
            // Lookups use the lower-cased hash, while the list sent to the catalog holds
            // file.sha1() as returned.
            String hash = file.sha1().toLowerCase(Locale.ROOT);
            Modrinth.Version info = known.get(hash);
            if (info == null) {
                unknown.add(file);
                continue;
            }
            // Only the first file per catalog project is kept; later files of the same project go
            // into neither mods nor unknown. Because InstalledMods.list sorts by title, the file
            // with the lowest title wins.
            if (!done.add(info.projectId())) continue;
            Modrinth.Version target = updates.get(hash);
            // The update is checked again against the target version and loader list, and one that
            // does not fit is treated as missing.
            if (target != null && !target.fits(targetMc, loaderFilter)) target = null; // не підходить під ціль
            mods.add(new Mod(file, info.projectId(),
                    file.title != null && !file.title.isBlank() ? file.title : info.name(), target));
        }
        // from can be blank when the game version cannot be read; migrate then falls back to the
        // source's version id for the note.
        return new Check(source, InstalledMods.gameVersion(source), targetMc, loader, loaderReady, mods, unknown);
    }

    /** Результат: нова збірка і список неперенесених модів. */
    public record Result(Profile profile, List<String> missed) {
    }

    /**
     * Виконує перенесення: ставить (за потреби) потрібний лоадер,
     * клонує профіль під нову версію, копіює налаштування,
     * ресурспаки/шейдери, за бажанням — світи, і ставить моди з цільовими
     * версіями разом з залежностями. Неперенесені моди повертає в missed.
     */
    public static Result migrate(Check check, boolean copyWorlds, Profiles profiles, Settings settings,
                         VersionIndex versionIndex, Progress progress) throws IOException {
        Profile source = check.source();
        LoaderKind loader = check.loader();
        // For vanilla the launch version id is simply the target Minecraft version.
        String targetLoaderId = check.to();
        String loaderBuild = "";
        if (loader != LoaderKind.VANILLA) {
            List<LoaderVersion> builds = Loaders.list(loader, check.to());
            if (builds.isEmpty()) {
                throw new IOException(loader.title + Lang.t(" не має збірок для Minecraft ") + check.to());
            }
            LoaderVersion picked = builds.get(0);
            // Picks the first recommended build. Otherwise it takes the last stable build, or
            // builds.get(0) when none is flagged. Example: [A, B stable, C stable, D recommended]
            // gives D; [A, B stable, C stable] gives C; [A, B] gives A.
            for (LoaderVersion build : builds) {
                if (build.recommended() || build.stable()) {
                    picked = build;
                    if (build.recommended()) break;
                }
            }
            progress.status(Lang.t("Ставимо ") + loader.title + " " + picked.label());
            // The returned id is the installed version the new profile launches with.
            targetLoaderId = Loaders.install(loader, check.to(), picked.id(), versionIndex, settings, progress);
            loaderBuild = picked.id();
        }

        // A cancel here happens before any folder exists; the loader installed above stays
        // installed.
        progress.checkCancelled();
        Profile profile = source.duplicate();
        profile.name = source.name + " " + check.to();
        profile.versionId = targetLoaderId;
        profile.loaderVersion = loaderBuild;
        profile.note = Lang.t("перенесено з ") + (check.from().isBlank() ? source.versionId : check.from());
        // The gameDir field is cleared so the clone does not carry the source's folder path. The
        // isolated folder chosen for it is then stored as an absolute path.
        profile.gameDir = "";
        Path gameDir = profiles.isolatedDirFor(profile);
        profile.gameDir = gameDir.toAbsolutePath().toString();
        Files.createDirectories(gameDir.resolve("mods"));

        Path sourceDir = source.resolvedDir(settings);
        List<String> missed = new ArrayList<>();
        // Only Progress.Cancelled is caught around this block; it removes the new folder and is
        // then rethrown.
        try {
            copyIfExists(sourceDir.resolve("options.txt"), gameDir.resolve("options.txt"));
            copyTree(sourceDir.resolve("config"), gameDir.resolve("config"), progress);
            copyTree(sourceDir.resolve("resourcepacks"), gameDir.resolve("resourcepacks"), progress);
            copyTree(sourceDir.resolve("shaderpacks"), gameDir.resolve("shaderpacks"), progress);
            if (copyWorlds) {
                progress.status(Lang.t("Копіюємо світи"));
                copyTree(sourceDir.resolve("saves"), gameDir.resolve("saves"), progress);
            }

            List<String> loaderFilter = Modrinth.loaders(loader);
            Set<String> done = new LinkedHashSet<>();
            // installAll never adds to the set it is given, so the mods that move on their own
            // entry are passed in: they are not pulled in again as another mod's dependency.
            Set<String> planned = new LinkedHashSet<>();
            for (Mod m : check.mods()) if (m.ready()) planned.add(m.projectId());
            int index = 0;
            for (Mod mod : check.mods()) {
                progress.checkCancelled();
                index++;
                // bytes is used as a step counter: before mod n it reports n-1 of the total, and
                // the total-of-total call after the loop marks completion.
                progress.bytes(index - 1, check.mods().size());
                if (!mod.ready()) {
                    missed.add(mod.title());
                    continue;
                }
                // check() already keeps one Mod per project, so this skip is only a safeguard.
                if (done.contains(mod.projectId())) continue;
                progress.status(Lang.t("Ставимо ") + mod.title() + "  (" + index + "/" + check.mods().size() + ")");
                try {
                    // The planned set is passed as the ids treated as already present.
                    // progress::log receives the install messages.
                    ModInstall.Result installed = ModInstall.installAll(gameDir, mod.target(),
                            "mod", check.to(), loaderFilter, planned, progress::log);
                    // A project is marked done only after a successful install; a failure falls to
                    // the catch and adds the title to missed.
                    done.add(mod.projectId());
                    missed.addAll(installed.missed());
                    // Вимкнений у вихідній збірці — лишається вимкненим і тут.
                    if (!mod.file().enabled && !installed.added().isEmpty()) {
                        Path activePath = gameDir.resolve("mods").resolve(installed.added().get(0));
                        if (Files.exists(activePath)) {
                            Files.move(activePath, activePath.resolveSibling(activePath.getFileName() + ".disabled"),
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (IOException e) {
                    missed.add(mod.title());
                    progress.log(Lang.t("Не вдалося поставити ") + mod.title() + ": " + e.getMessage());
                }
            }
            // Files unknown to the catalog are never installed; they are reported by title, or by
            // file name when the title is blank.
            for (ModFile file : check.unknown()) missed.add(file.title != null && !file.title.isBlank() ? file.title : file.fileName());
            progress.bytes(check.mods().size(), check.mods().size());
        } catch (Progress.Cancelled cancelled) {
            removeTree(gameDir); // скасовано — не лишаємо півзібрану теку
            throw cancelled;
        }
        progress.log(Lang.t("Зборку «") + profile.name + Lang.t("» зібрано у ") + gameDir);
        return new Result(profile, missed);
    }

    /**
     * Copies only a regular file, creating the parent folder and overwriting any existing copy; a
     * missing source is skipped silently.
     */
    private static void copyIfExists(Path from, Path to) throws IOException {
        if (Files.isRegularFile(from)) {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copyTree(Path from, Path to, Progress progress) throws IOException {
        if (!Files.isDirectory(from)) return;
        // The walk is collected into a list before copying, and it includes the root itself. The
        // root's relative path is empty, so it maps to the destination folder.
        try (Stream<Path> entries = Files.walk(from)) {
            for (Path entry : entries.toList()) {
                progress.checkCancelled();
                // The relative path is resolved as a string, so a Path from a different file
                // system provider can still be joined onto to.
                Path copy = to.resolve(from.relativize(entry).toString());
                if (Files.isDirectory(entry)) {
                    Files.createDirectories(copy);
                } else {
                    Files.createDirectories(copy.getParent());
                    Files.copy(entry, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Reverse ordering puts every child path after its parent's name, so files and subfolders are
     * deleted before the folders that contain them. A missing folder makes the walk fail, and that
     * failure is ignored.
     */
    private static void removeTree(Path folder) {
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // помилки прибирання ігноруються
        }
    }
}
