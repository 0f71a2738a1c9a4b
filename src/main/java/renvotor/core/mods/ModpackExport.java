/*
 * Builds a Modrinth pack from a profile's enabled mods and its config, resourcepacks and
 * shaderpacks folders. The mods' sha1 hashes are sent to the catalog in one lookup. Mods whose
 * catalog file matches the local sha1 and carries a sha512 become download entries in the
 * manifest, and every other mod is embedded in the archive. The archive is written to a sibling
 * `.part` file and moved onto the target only after the zip has been closed successfully. The
 * manifest uses the same loader keys that `Modpack.read` understands.
 */
package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import renvotor.core.Profile;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Пакує збірку профілю в .mrpack.
 *
 * <p>Моди, які Modrinth знає за хешем, записуються посиланням, а решта
 * вшивається в {@code overrides/mods/}. Разом із ними в пак ідуть теки
 * config, resourcepacks і shaderpacks.
 */
public final class ModpackExport {

    private ModpackExport() {
    }

    /**
     * `size` is the byte length of the finished archive, read after the final move.
     */
    public record Result(int linked, int embedded, long size) {
    }

    private static final List<String> FOLDERS = List.of("config", "resourcepacks", "shaderpacks");

    public static Result export(Profile profile, Settings settings, Path target, Progress progress) throws IOException {
        Path dir = profile.resolvedDir(settings);

        List<ModFile> mods = new ArrayList<>();
        // Disabled mods are left out entirely: they are neither linked nor embedded.
        for (ModFile file : InstalledMods.list(dir)) {
            if (file.enabled) {
                mods.add(file);
            }
        }
        progress.status(Lang.t("Питаємо каталог про моди"));
        List<String> hashes = new ArrayList<>(mods.size());
        for (ModFile file : mods) {
            hashes.add(file.sha1());
        }
        Map<String, Modrinth.Version> known;
        // A catalog failure is not fatal. With an empty map every mod falls through to embedding.
        try {
            known = Modrinth.known(hashes);
        } catch (IOException | RuntimeException e) {
            progress.log(Lang.t("Каталог не відповів, моди підуть у пак файлами: ") + e.getMessage());
            known = Map.of();
        }

        Json filesJson = Json.array();
        List<ModFile> embedded = new ArrayList<>();
        int linked = 0;
        for (ModFile file : mods) {
            Modrinth.Version version = known.get(file.sha1().toLowerCase(Locale.ROOT));
            // A mod is embedded when the catalog does not know it, when the catalog's file hash
            // differs from the local one, or when there is no sha512, because each manifest entry
            // carries both hashes.
            if (version == null || !file.sha1().equalsIgnoreCase(version.file().sha1())
                    || version.file().sha512().isBlank()) {
                embedded.add(file);
                continue;
            }
            filesJson.add(Json.object()
                    .put("path", "mods/" + file.fileName())
                    .put("hashes", Json.object().put("sha1", version.file().sha1())
                            .put("sha512", version.file().sha512()))
                    .put("downloads", Json.array().add(version.file().url()))
                    .put("fileSize", file.size));
            linked++;
        }

        Json dependencies = Json.object().put("minecraft", InstalledMods.gameVersion(profile));
        String loaderKey = Modpack.dependencyKey(profile.loaderKind());
        // The loader key is added only when the kind has one and a loader version is set, so
        // vanilla packs list only minecraft.
        if (!loaderKey.isEmpty() && profile.loaderVersion != null && !profile.loaderVersion.isBlank()) {
            dependencies.put(loaderKey, profile.loaderVersion);
        }
        Json index = Json.object()
                .put("formatVersion", 1)
                .put("game", "minecraft")
                .put("versionId", profile.note == null || profile.note.isBlank() ? "1.0.0" : profile.note)
                .put("name", profile.name)
                .put("summary", Lang.t("Зібрано в RenvoTor"))
                .put("files", filesJson)
                .put("dependencies", dependencies);

        progress.status(Lang.t("Пакуємо"));
        // Writing to `<name>.part` leaves an existing target untouched until packing succeeds. On
        // failure the partial file is deleted and the exception is rethrown.
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        // `getParent` is null for a bare relative file name, and then there is nothing to create.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(partial))) {
            write(zip, "modrinth.index.json", index.pretty().getBytes(StandardCharsets.UTF_8));
            for (ModFile file : embedded) {
                // Cancellation is checked before each embedded mod and each folder, not during the
                // walk inside `copyTree`.
                progress.checkCancelled();
                copy(zip, "overrides/mods/" + file.fileName(), file.file);
            }
            for (String folder : FOLDERS) {
                progress.checkCancelled();
                copyTree(zip, dir.resolve(folder), "overrides/" + folder, progress);
            }
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(partial);
            throw e;
        }
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        return new Result(linked, embedded.size(), Files.size(target));
    }

    private static void write(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * The file is streamed into the entry that was just opened. The entry is closed only after the
     * input has been fully transferred.
     */
    private static void copy(ZipOutputStream zip, String name, Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = Files.newInputStream(file)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    /**
     * A missing folder is skipped without a log line. Only regular files are written, and their
     * relative paths use `/`, so `config/sodium/a.json` becomes `overrides/config/sodium/a.json`.
     */
    private static void copyTree(ZipOutputStream zip, Path root, String prefix, Progress progress) throws IOException {
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.toList()) {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                String relative = root.relativize(file).toString().replace('\\', '/');
                copy(zip, prefix + "/" + relative, file);
            }
        }
        progress.log(Lang.t("У пак додано теку ") + root.getFileName());
    }
}
