/*
 * Reads a Modrinth pack archive and later unpacks its extra files into a profile folder. `read`
 * opens the zip and parses `modrinth.index.json`. It rejects any format other than 1 and any
 * manifest without a game version. It then picks the loader and keeps only the manifest files that
 * pass the path and download checks. It also counts the override files, and the result is an
 * immutable snapshot. `unpackOverrides` reopens the same archive by its stored path, so the zip
 * must still be there when it is called. `safePath` is the shared guard for both manifest paths
 * and override entry names.
 */
package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Пакет Modrinth (.mrpack): zip із маніфестом {@code modrinth.index.json}
 * і папками {@code overrides/} та {@code client-overrides/} з рештою
 * вмісту — конфігами, ресурсами, модами без файла на Modrinth.
 */
public final class Modpack {

    /**
     * The archive path is kept because `read` closes the zip before returning, and
     * `unpackOverrides` opens it again from this path.
     */
    public final Path archive;
    public final String name;
    public final String version;
    public final String summary;
    public final String minecraft;
    public final LoaderKind loader;
    public final String loaderVersion;
    /**
     * Holds only entries that survived filtering in `read`: each path has passed `safePath`, and
     * each entry has at least one download link.
     */
    public final List<Entry> files;

    /** Файлів із overrides/ — для підсумку. */
    public final int overrides;

    /**
     * @param downloads список посилань на файл
     */
    public record Entry(String path, String sha1, long size, List<String> downloads) {
    }

    /**
     * The constructor is private, so `read` is the only way to build an instance.
     */
    private Modpack(Path archive, String name, String version, String summary, String minecraft,
                    LoaderKind loader, String loaderVersion, List<Entry> files, int overrides) {
        this.archive = archive;
        this.name = name;
        this.version = version;
        this.summary = summary;
        this.minecraft = minecraft;
        this.loader = loader;
        this.loaderVersion = loaderVersion;
        this.files = files;
        this.overrides = overrides;
    }

    /**
     * Чи лежить у файлі маніфест Modrinth. Розширення не перевіряємо.
     */
    public static boolean looksLikePack(Path file) {
        // Besides IOException for files that are not zips, runtime failures from opening the file
        // are also caught, so any failure simply answers false.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return zip.getEntry("modrinth.index.json") != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static Modpack read(Path archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry index = zip.getEntry("modrinth.index.json");
            if (index == null) {
                throw new IOException(Lang.t("Це не модпак Modrinth: усередині немає modrinth.index.json"));
            }
            Json json;
            try (InputStream input = zip.getInputStream(index)) {
                json = Json.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Any format number other than 1 is rejected, and the error message quotes the number
            // found.
            if (json.get("formatVersion").asInt(1) != 1) {
                throw new IOException(Lang.t("Невідома версія формату модпака: ") + json.get("formatVersion").asInt(0));
            }
            Json dependencies = json.get("dependencies");
            String minecraft = dependencies.get("minecraft").string("");
            if (minecraft.isBlank()) {
                throw new IOException(Lang.t("Модпак не каже, для якої версії гри він зроблений"));
            }

            // Беремо перший знайомий завантажувач із маніфесту.
            LoaderKind loader = LoaderKind.VANILLA;
            String loaderVersion = "";
            // The order of these keys decides the winner when a manifest names several loaders:
            // with both forge and fabric-loader present, FORGE is chosen. The default branch can
            // only be reached by "fabric-loader".
            for (String key : List.of("forge", "neoforge", "fabric-loader", "quilt-loader")) {
                String value = dependencies.get(key).string("");
                if (!value.isBlank()) {
                    loader = switch (key) {
                        case "forge" -> LoaderKind.FORGE;
                        case "neoforge" -> LoaderKind.NEOFORGE;
                        case "quilt-loader" -> LoaderKind.QUILT;
                        default -> LoaderKind.FABRIC;
                    };
                    loaderVersion = value;
                    break;
                }
            }

            List<Entry> files = new ArrayList<>();
            for (Json file : json.get("files")) {
                // Only entries explicitly marked unsupported on the client are dropped; other
                // values keep the file.
                if ("unsupported".equals(file.get("env").get("client").string(""))) {
                    continue;
                }
                // A manifest path that is absolute, uses a drive or contains `..` drops that one
                // file, not the whole pack.
                String path = safePath(file.get("path").string(""));
                if (path == null) {
                    continue;   // небезпечні шляхи пропускаємо
                }
                // Entries without any download URL are skipped, so installers can rely on the
                // first link existing.
                List<String> urls = file.get("downloads").strings();
                if (urls.isEmpty()) {
                    continue;
                }
                files.add(new Entry(path, file.get("hashes").get("sha1").string(""),
                        file.get("fileSize").asLong(0), urls));
            }
            // Counting goes through `overrideTarget`, the same filter `unpackOverrides` uses, so
            // unsafe entries are not counted.
            int overrides = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && overrideTarget(entry.getName()) != null) {
                    overrides++;
                }
            }
            // The archive's own file name is passed as the fallback when the manifest has no name;
            // `suggestedName` later trims a `.mrpack` suffix from it.
            return new Modpack(archive, json.get("name").string(archive.getFileName().toString()),
                    json.get("versionId").string(""), json.get("summary").string(""),
                    minecraft, loader, loaderVersion, files, overrides);
        }
    }

    /**
     * Розкладає overrides/ і client-overrides/ в папку профілю. Пізніші
     * шари перебивають попередні.
     */
    public void unpackOverrides(Path instance) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The roots are processed in this order, and `REPLACE_EXISTING` lets the second
            // overwrite the first. For example, `config/a.toml` in both roots ends up with the
            // client-overrides copy.
            for (String root : List.of("overrides/", "client-overrides/")) {
                // The entry enumeration restarts for each root, so the archive is scanned once per
                // layer.
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || !entry.getName().startsWith(root)) {
                        continue;
                    }
                    String relative = overrideTarget(entry.getName());
                    if (relative == null) {
                        continue;
                    }
                    // This is a second guard after `safePath`: the normalized target must still
                    // lie inside the normalized profile folder, or the entry is skipped silently.
                    Path target = instance.resolve(relative).normalize();
                    if (!target.startsWith(instance.normalize())) {
                        continue;
                    }
                    // The parent always exists as a path, because `relative` is a non-empty path
                    // resolved under the profile folder.
                    Files.createDirectories(target.getParent());
                    try (InputStream input = zip.getInputStream(entry)) {
                        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Strips the root prefix and validates the rest. For example, `overrides/config/x.toml`
     * becomes `config/x.toml`, while `overrides/../x` and names outside both roots give null.
     */
    private static String overrideTarget(String entryName) {
        String path;
        if (entryName.startsWith("overrides/")) {
            path = entryName.substring("overrides/".length());
        } else if (entryName.startsWith("client-overrides/")) {
            path = entryName.substring("client-overrides/".length());
        } else {
            return null;
        }
        return safePath(path);
    }

    /**
     * Повертає шлях лише тоді, коли він відносний і не виходить за межі
     * профілю: без {@code ..}, {@code .}, порожніх сегментів, дисків і
     * абсолютних шляхів.
     */
    static String safePath(String raw) {
        if (raw == null) {
            return null;
        }
        // Backslashes become slashes before the checks, so `..\x` is caught as a `..` segment.
        String path = raw.replace('\\', '/').trim();
        // Rejecting any colon covers drive forms such as `C:foo`, not only `C:/`.
        if (path.isEmpty() || path.startsWith("/") || path.contains(":")) {
            return null;
        }
        // Each segment is checked. `mods//a.jar` fails on its empty segment and `./a.jar` fails on
        // `.`.
        for (String part : path.split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                return null;
            }
        }
        return path;
    }

    /** Ключ залежності в маніфесті для нашого {@link LoaderKind}. */
    public static String dependencyKey(LoaderKind kind) {
        // This is the inverse of the key mapping in `read` and is used when exporting. Kinds that
        // return an empty string produce no loader entry in a manifest.
        return switch (kind) {
            case FORGE -> "forge";
            case NEOFORGE -> "neoforge";
            case FABRIC -> "fabric-loader";
            case QUILT -> "quilt-loader";
            case VANILLA, PAPER, PURPUR -> "";
        };
    }

    /**
     * Only manifest downloads are summed, not override files. Negative sizes count as zero, so
     * sizes 100, -1 and 50 give 150.
     */
    public long totalSize() {
        long total = 0;
        for (Entry entry : files) {
            total += Math.max(0, entry.size());
        }
        return total;
    }

    /** Коротко: версія гри, завантажувач і кількість файлів. */
    public String about() {
        // The loader part is left out for vanilla packs. The override count is appended only when
        // it is above zero.
        StringBuilder text = new StringBuilder(minecraft);
        if (loader != LoaderKind.VANILLA) {
            text.append("   ·   ").append(loader.title).append(' ').append(loaderVersion);
        }
        text.append(Lang.t("   ·   файлів: ")).append(files.size());
        if (overrides > 0) {
            text.append(Lang.t(" + власних ")).append(overrides);
        }
        return text.toString();
    }

    /** Ім'я профілю за замовчуванням: назва збірки. */
    public String suggestedName() {
        // The suffix check ignores case, so `Pack.MRPACK` becomes `Pack`. A null or blank result
        // falls back to the localized default.
        String base = name == null ? "" : name.trim();
        // Розширення .mrpack у назві профілю не потрібне.
        if (base.toLowerCase(Locale.ROOT).endsWith(".mrpack")) {
            base = base.substring(0, base.length() - ".mrpack".length());
        }
        return base.isBlank() ? Lang.t("Модпак") : base;
    }
}
