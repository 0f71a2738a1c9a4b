package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.core.stats.Mods;
import renvotor.util.Hash;
import renvotor.util.Json;

/**
 * One mod jar on disk. Plain data plus metadata read from inside the jar.
 */
public final class ModFile {

    /**
     * Checked case-insensitively, so ".DISABLED" also marks a mod as off.
     */
    public static final String OFF = ".disabled";

    public final Path file;
    /** false for a "name.jar.disabled" mod. */
    public final boolean enabled;
    /** File size in bytes. Feeds the hash cache key: a changed size means a
     *  changed file. */
    public final long size;
    /** Last-modified time. Same role as {@code size}. */
    private final long modified;
    /** The mod id from the jar's metadata; empty when none was found. */
    public final String modId;
    public final String title;
    /** The mod's own version, from the jar's metadata. */
    public final String version;
    /** The mod's own one-liner. Empty when the mod ships none. */
    public final String description;
    /** Which loader metadata showed up inside the jar. */
    public final Set<String> loaders;

    /**
     * Lazily set. A failed hash stores "", so this object returns "" from then on without
     * retrying.
     */
    private String sha1;

    private ModFile(Path file, boolean enabled, long size, long modified,
                    String modId, String title, String version, String description,
                    Set<String> loaders) {
        this.file = file;
        this.enabled = enabled;
        this.size = size;
        this.modified = modified;
        this.modId = modId;
        this.title = title;
        this.version = version;
        this.description = description;
        this.loaders = loaders;
    }

    public String fileName() {
        return file.getFileName().toString();
    }

    /** SHA-1 of the jar, or empty when it can't be read. Cached in memory
     *  under path, size and timestamp, so a file changed under the same name
     *  is hashed again. */
    public String sha1() {
        if (sha1 != null) {
            return sha1;
        }
        // Example key: "…/mods/a.jar|52311|<millis>". A rewrite that changes size or timestamp
        // gets a new key.
        String key = file + "|" + size + "|" + modified;
        String cached = HASHES.get(key);
        if (cached != null) {
            return sha1 = cached;
        }
        try {
            sha1 = Hash.sha1(file);
        } catch (IOException e) {
            sha1 = "";
        }
        // A failed hash is not cached process-wide, so another ModFile for the same file tries
        // again.
        if (!sha1.isEmpty()) {
            // Crude bound: the whole cache is dropped once it passes 2,000 entries, then refilled
            // on demand.
            if (HASHES.size() > 2_000) {
                HASHES.clear();
            }
            HASHES.put(key, sha1);
        }
        return sha1;
    }

    /** The name this mod has as an active jar: the file name minus ".disabled". */
    public String activeName() {
        String name = fileName();
        String low = name.toLowerCase(Locale.ROOT);
        // Case is tested on the lowercase copy, but the cut is made on the original, so
        // "Foo.jar.DISABLED" gives "Foo.jar".
        return low.endsWith(OFF) ? name.substring(0, name.length() - OFF.length()) : name;
    }

    public static ModFile read(Path jar) {
        String name = jar.getFileName().toString();
        boolean enabled = !name.toLowerCase(Locale.ROOT).endsWith(OFF);
        long size = 0;
        long modified = 0;
        // Size and time stay 0 when unreadable. Such a file still gets a hash key, just with
        // zeros.
        try {
            size = Files.size(jar);
            modified = Files.getLastModifiedTime(jar).toMillis();
        } catch (IOException ignored) {
        }
        String id = "";
        String title = "";
        String version = "";
        String description = "";
        Set<String> loaders = new LinkedHashSet<>();
        // Sources are read fabric, then quilt, then TOML, and pick keeps the first non-blank
        // value, so fabric.mod.json wins. loaders still collects every descriptor found.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            String fabric = entry(zip, "fabric.mod.json");
            if (fabric != null) {
                Json json = Json.parse(fabric);
                id = pick(id, json.get("id").string(""));
                title = pick(title, json.get("name").string(""));
                version = pick(version, json.get("version").string(""));
                description = pick(description, json.get("description").string(""));
                loaders.add("fabric");
            }
            String quilt = entry(zip, "quilt.mod.json");
            if (quilt != null) {
                Json json = Json.parse(quilt);
                Json loader = json.get("quilt_loader");
                id = pick(id, loader.get("id").string(""));
                version = pick(version, loader.get("version").string(""));
                title = pick(title, loader.get("metadata").get("name").string(""));
                description = pick(description,
                        loader.get("metadata").get("description").string(""));
                loaders.add("quilt");
            }
            // NeoForge's own descriptor first, then the Forge-style mods.toml.
            String neo = entry(zip, "META-INF/neoforge.mods.toml");
            // mods.toml is read only when neoforge.mods.toml is absent.
            String meta = neo != null ? neo : entry(zip, "META-INF/mods.toml");
            if (meta != null) {
                id = pick(id, value(meta, "modId"));
                title = pick(title, value(meta, "displayName"));
                version = pick(version, value(meta, "version"));
                description = pick(description, value(meta, "description"));
                // A mods.toml merely containing the text "neoforge" is tagged both neoforge and
                // forge. A neoforge.mods.toml is tagged neoforge only.
                if (neo != null || meta.contains("neoforge")) {
                    loaders.add("neoforge");
                }
                if (neo == null) {
                    loaders.add("forge");
                }
            }
            // An unfilled build placeholder such as "${file.jarVersion}" falls back to the
            // manifest, or "" when that has none.
            if (version.startsWith("${")) {
                version = pick("", manifest(zip, "Implementation-Version"));
            }
        } catch (IOException | RuntimeException ignored) {
            // unreadable jar — the title falls back to the file name
        }
        // Also covers a jar that failed mid-read: fields picked before the failure are kept. The
        // title comes from the file name without ".disabled".
        if (title.isBlank()) {
            title = Mods.name(enabled ? name
                    : name.substring(0, name.length() - OFF.length()));
        }
        return new ModFile(jar, enabled, size, modified, id, title, version,
                clean(description), loaders);
    }

    private static String pick(String current, String candidate) {
        // The first non-blank value wins. Candidates are trimmed, and null becomes "".
        return !current.isBlank() ? current : candidate == null ? "" : candidate.trim();
    }

    /** Descriptions arrive with line breaks — the UI wants one line of at
     *  most 160 characters. */
    private static String clean(String text) {
        // "A\r\n  B" becomes "A B". Past 160 characters the text is cut to 160 and "…" is
        // appended, giving 161. Tabs are left as they are.
        if (text == null) {
            return "";
        }
        String result = text.replace('\n', ' ').replace('\r', ' ').trim();
        while (result.contains("  ")) {
            result = result.replace("  ", " ");
        }
        return result.length() > 160 ? result.substring(0, 160) + "…" : result;
    }

    /** The first quoted value of a key in a TOML text, triple-quoted or
     *  single-line. */
    private static String value(String toml, String key) {
        // Only the first occurrence in the whole file counts, so with several mod tables the first
        // mod's value is returned. The key goes into the regex as is. \1 makes a block close on
        // its own delimiter.
        Matcher block = Pattern.compile(
                "(?sm)^\\s*" + key + "\\s*=\\s*('''|\"\"\")(.*?)\\1").matcher(toml);
        if (block.find()) {
            return block.group(2);
        }
        // A single-line value containing its own quote character does not match and yields "".
        Matcher line = Pattern.compile(
                "(?m)^\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(toml);
        return line.find() ? (line.group(1) != null ? line.group(1) : line.group(2)) : "";
    }

    /**
     * Returns null for an absent entry, where manifest returns "". Content is decoded as UTF-8.
     */
    private static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String manifest(ZipFile zip, String key) throws IOException {
        String text = entry(zip, "META-INF/MANIFEST.MF");
        if (text == null) {
            return "";
        }
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            // The first line whose name matches, ignoring case, wins. Only that physical line's
            // text is returned.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(key)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    /** File path + size + mtime → sha1, kept process-wide. */
    private static final Map<String, String> HASHES = new ConcurrentHashMap<>();
}
