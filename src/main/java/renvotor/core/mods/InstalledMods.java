/*
 * Reads and changes the content files in a build folder and works out a profile's Minecraft
 * version. list turns the .jar and .jar.disabled files of one subfolder into ModFile entries
 * sorted by title. setEnabled and delete act on one file at a time, signalling I/O failure by
 * returning null or false. duplicates finds mod ids shared by enabled mods. gameVersion reads the
 * version JSON, then a NeoForge loader version, then the version id.
 */
package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.util.Json;

/**
 * Моди в теці збірки. Вимкнення мода — перейменування файла в
 * .disabled.
 */
public final class InstalledMods {

    private InstalledMods() {
    }

    /** Папка контенту за видом (моди/ресурси/шейдери). */
    public static String folderFor(String kind) {
        // Any kind not listed, including "mod", maps to the mods folder.
        return switch (kind) {
            case "resourcepack" -> "resourcepacks";
            case "shader" -> "shaderpacks";
            default -> "mods"; // решта — у моди
        };
    }

    public static Path dir(Path gameDir) {
        return dir(gameDir, "mods");
    }

    public static Path dir(Path gameDir, String folder) {
        return gameDir.resolve(folder);
    }

    public static List<ModFile> list(Path gameDir) {
        return list(gameDir, "mods");
    }

    public static List<ModFile> list(Path gameDir, String folder) {
        List<ModFile> files = new ArrayList<>();
        // A null game folder or a missing subfolder both give an empty list.
        if (gameDir == null) return files;
        Path modsDir = dir(gameDir, folder);
        if (!Files.isDirectory(modsDir)) return files;
        try (Stream<Path> stream = Files.list(modsDir)) {
            for (Path path : stream.toList()) {
                if (!Files.isRegularFile(path)) continue;
                // The name is lower-cased only for the suffix test, so ".JAR" also matches.
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.endsWith(".jar") || name.endsWith(".jar.disabled")) {
                    files.add(ModFile.read(path));
                }
            }
        } catch (IOException ignored) {
            // On a listing error the files gathered so far are returned without sorting.
            return files;
        }
        files.sort((first, second) -> first.title.compareToIgnoreCase(second.title));
        return files;
    }

    /** Вмикає або вимикає мод перейменуванням; повертає новий шлях. */
    public static Path setEnabled(ModFile mod, boolean enabled) {
        // If the mod is already in the requested state, its current path is returned and nothing
        // is renamed.
        if (mod.enabled == enabled) return mod.file;
        Path target = mod.file.resolveSibling(enabled ? mod.activeName() : mod.fileName() + ".disabled");
        try {
            // Files.move is called without REPLACE_EXISTING, so an existing file at the target
            // name makes it fail and the method returns null.
            return Files.move(mod.file, target);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean delete(ModFile mod) {
        try {
            // deleteIfExists gives false when the file was already gone; an I/O error also gives
            // false.
            return Files.deleteIfExists(mod.file);
        } catch (IOException e) {
            return false;
        }
    }

    /** Id модів, що трапляються більше одного разу серед увімкнених. */
    public static Set<String> duplicates(List<ModFile> mods) {
        Map<String, Integer> counts = new HashMap<>();
        for (ModFile mod : mods) {
            // Disabled mods and blank ids are not counted. Example: two enabled jars with id X and
            // one disabled jar with id X count as 2, so X is reported.
            if (!mod.enabled || mod.modId.isBlank()) continue;
            counts.merge(mod.modId, 1, Integer::sum);
        }
        Set<String> dupes = new LinkedHashSet<>();
        for (var entry : counts.entrySet()) {
            if (entry.getValue() > 1) dupes.add(entry.getKey());
        }
        return dupes;
    }

    // Версія MC збірки: з version.json (inheritsFrom або jar), інакше — регекс по versionId.
    private static final Pattern MC_VERSION =
            Pattern.compile("1\\.\\d+(\\.\\d+)?");

    /**
     * Order: a blank or null id gives ""; then inheritsFrom from the version JSON; then its jar
     * when that differs from the id; then the NeoForge loader version; then the first regex match;
     * and finally the whole id.
     */
    public static String gameVersion(Profile profile) {
        if (profile == null || profile.versionId == null || profile.versionId.isBlank()) return "";
        String versionId = profile.versionId;
        Path versionJson = Dirs.version(versionId).resolve(versionId + ".json");
        if (Files.isRegularFile(versionJson)) {
            try {
                Json metadata = Json.parse(Dirs.readString(versionJson));
                String inherits = metadata.get("inheritsFrom").string("");
                // A loader version that inherits from a game version names that game version
                // directly.
                if (!inherits.isBlank()) return inherits;
                String jar = metadata.get("jar").string("");
                // A jar equal to the id itself tells nothing about the game version, so it is
                // skipped.
                if (!jar.isBlank() && !jar.equals(versionId)) return jar;
            } catch (IOException | RuntimeException ignored) {
                // розберемо по регексу
            }
        }
        // NeoForge нового зразка ("21.1.77") читаємо з версії лоадера, як і Loaders.
        if (profile.loaderKind() == LoaderKind.NEOFORGE && !profile.loaderVersion.startsWith("1.")) {
            return Loaders.mcVersionOf(profile.loaderVersion);
        }
        // find takes the first "1.x" or "1.x.y" in the id. Example: "loader-0.15.7-1.20.1" skips
        // "15" because no dot follows its "1", and returns "1.20.1".
        Matcher matcher = MC_VERSION.matcher(versionId);
        if (matcher.find()) return matcher.group();
        return versionId;
    }
}
