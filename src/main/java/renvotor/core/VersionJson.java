/*
 * Finds a version's descriptor JSON, downloading it when it is missing or fails its hash, then
 * follows inheritsFrom up the parent chain and merges each child over its parent so callers read
 * one flattened object. load calls ensureJsonFile for each level, parses it, recurses to the
 * parent before merging, and shares one seen set across the recursion to stop cycles. The
 * accessors then read fields from the merged data with fallback defaults, and collect filters
 * rule-bearing argument entries through Rules.allows against the caller's feature set.
 */
package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * version.json версії Minecraft; розбирає все дерево наслідування inheritsFrom,
 * тому Fabric/Forge/NeoForge-профілі складаються з урахуванням батьківських версій.
 */
public final class VersionJson {

    /**
     * Stays the requested id even after merging, so jarVersionId falls back to the child's id
     * rather than the parent's.
     */
    private final String id;     // id версії, що запитується (для запуску, наприклад "fabric-loader-...")
    private final Json data;     // json, обʼєднаний з усіма батьківськими

    private VersionJson(String id, Json data) {
        this.id = id;
        this.data = data;
    }

    public String id()    { return id; }
    public Json raw()     { return data; }

    // ////////////////////////////////////////////////////////
    //  Завантаження та злиття
    // ////////////////////////////////////////////////////////

    /** Переконатися, що json версії є на диску (за потреби завантажити). */
    public static Path ensureJsonFile(VersionEntry entry, Progress p) throws IOException {
        Path dir = Dirs.version(entry.id());
        Path jsonPath = dir.resolve(entry.id() + ".json");
        // кеш: якщо файл є і хеш сходиться — зайве не завантажуємо
        if (Files.isRegularFile(jsonPath)
                && (entry.sha1() == null || Hash.valid(jsonPath, entry.sha1(), 0L))) {
            // A cached file is reused when the entry has no sha1 to check against, or when its
            // hash matches.
            return jsonPath;
        }
        if (entry.url() == null) {
            // With no download url, a file that exists is returned even if it failed the hash
            // check above, because there is nowhere to fetch a replacement from.
            if (Files.isRegularFile(jsonPath)) return jsonPath;
            throw new IOException(Lang.t("Немає опису версії ") + entry.id()
                    + Lang.t(" і невідомо, звідки його взяти"));
        }
        p.status(Lang.t("Опис версії ") + entry.id());
        // The expected sha1 is passed along so the download is checked against the manifest hash.
        Http.download(entry.url(), jsonPath, entry.sha1(), null);
        return jsonPath;
    }

    /**
     * Розібрати json версії із усіма наслідуваннями.
     * @param versionId id версії, що запитується
     * @param index     маніфест версій (для знаходження батька)
     */
    public static VersionJson load(String versionId, VersionIndex index, Progress p) throws IOException {
        return load(versionId, index, p, new HashSet<>());
    }

    private static VersionJson load(String versionId, VersionIndex index, Progress p, Set<String> seen)
            throws IOException {
        // Set.add returns false for an id already visited in this chain, e.g. A inherits B
        // inherits A fails when A comes up a second time.
        if (!seen.add(versionId)) {
            throw new IOException(Lang.t("Циклічне успадкування версій: ") + versionId);
        }
        VersionEntry entry = index.find(versionId);
        // Ids absent from the index are treated as local custom entries with no url, so
        // ensureJsonFile succeeds only if the file is already on disk.
        if (entry == null) {
            // кастомна папка без запису в маніфесті
            entry = new VersionEntry(versionId, "custom", null, null, "", true);
        }
        Path jsonPath = ensureJsonFile(entry, p);
        Json json;
        try {
            json = Json.parse(Dirs.readString(jsonPath));
        } catch (RuntimeException e) {
            // Parse errors are rethrown as IOException so callers handle a single checked failure
            // type, with the file path in the message.
            throw new IOException(Lang.t("Пошкоджений файл версії ") + jsonPath + ": " + e.getMessage(), e);
        }
        String parentId = json.get("inheritsFrom").string(null);
        if (parentId == null || parentId.isBlank()) {
            return new VersionJson(versionId, json);
        }
        // The parent comes back already merged with its own ancestors, so merge always receives a
        // flattened parent.
        VersionJson parent = load(parentId, index, p, seen);
        return new VersionJson(versionId, merge(parent.data, json));
    }

    /** Обʼєднати батька і нащадка. */
    private static Json merge(Json parent, Json child) {
        // Parent keys are copied first, so any key the child lacks, including a parent-only
        // arguments block, survives unchanged.
        Json out = Json.object();
        // 1) базовий — копія батька
        for (String k : parent.keys()) out.put(k, parent.get(k));
        // 2) накладаємо нащадка з обʼєднанням libraries та arguments
        for (String k : child.keys()) {
            switch (k) {
                case "libraries" -> {
                    Json lib = Json.array();
                    // Child libraries are added ahead of the parent's, so in the merged list the
                    // child's entries come first.
                    for (Json e : child.get("libraries")) lib.add(e);
                    for (Json e : parent.get("libraries")) lib.add(e);
                    out.put("libraries", lib);
                }
                case "arguments" -> {
                    Json args = Json.object();
                    for (String kind : List.of("game", "jvm")) {
                        Json merged = Json.array();
                        // For arguments the order is the reverse, parent first then child, and
                        // only the game and jvm lists are kept; a kind empty in both is left out.
                        for (Json e : parent.get("arguments").get(kind)) merged.add(e);
                        for (Json e : child.get("arguments").get(kind)) merged.add(e);
                        if (merged.size() > 0) args.put(kind, merged);
                    }
                    out.put("arguments", args);
                }
                // Skipped here because id is set explicitly below and inheritsFrom must not
                // survive the merge.
                case "id", "inheritsFrom" -> { }
                default -> out.put(k, child.get(k));
            }
        }
        // The child's id wins; the parent's id is used only when the child has none, and an empty
        // string when neither has one.
        out.put("id", child.get("id").string(parent.get("id").string("")));
        // Removes the inheritsFrom value that step 1 may have copied from the parent.
        out.remove("inheritsFrom");
        return out;
    }

    // ////////////////////////////////////////////////////////
    //  Доступ до полів після злиття
    // ////////////////////////////////////////////////////////

    public String mainClass()        { return data.get("mainClass").string("net.minecraft.client.main.Main"); }
    public String type()             { return data.get("type").string("release"); }
    /** id версії, чий jar лежить у versions/<id>/<id>.jar (база для кастомних версій) */
    public String jarVersionId()     { return data.get("jar").string(id); }
    public Json clientDownload()     { return data.get("downloads").get("client"); }
    public Json serverDownload()     { return data.get("downloads").get("server"); }
    public Json assetIndex()         { return data.get("assetIndex"); }
    public String assetIndexId()     {
        // Asset index id comes from assetIndex.id, else the top-level assets field, else "legacy".
        String ai = assetIndex().get("id").string(null);
        return ai != null ? ai : data.get("assets").string("legacy");
    }
    public Iterable<Json> libraries(){ return data.get("libraries"); }

    /** javaVersion.component / majorVersion */
    public String javaComponent()      { return data.get("javaVersion").get("component").string(null); }
    /**
     * Versions without a javaVersion block default to 8.
     */
    public int javaMajor()             { return data.get("javaVersion").get("majorVersion").asInt(8); }

    public Json loggingClient()        { return data.get("logging").get("client"); }

    /** застаріле поле minecraftArguments (старі версії) */
    public String legacyGameArguments(){ return data.get("minecraftArguments").string(null); }

    /** Аргументи гри в сирому вигляді (${...} не підставлено). */
    public List<String> gameArguments(Set<String> features) {
        return collect(data.get("arguments").get("game"), features);
    }

    /** Аргументи JVM. */
    public List<String> jvmArguments(Set<String> features) {
        return collect(data.get("arguments").get("jvm"), features);
    }

    /** Чи це новий формат (arguments.game/jvm)? Інакше використовуємо minecraftArguments. */
    public boolean hasModernArguments() { return data.get("arguments").exists(); }

    /**
     * Plain strings are always kept; objects contribute their value strings only when their rules
     * allow the given features, and any other kind of entry is skipped.
     */
    private static List<String> collect(Json args, Set<String> features) {
        List<String> out = new ArrayList<>();
        for (Json a : args) {
            if (a.isString()) {
                out.add(a.string());
            } else if (a.isObject() && Rules.allows(a.get("rules"), features)) {
                Json v = a.get("value");
                out.addAll(v.strings());
            }
        }
        return out;
    }
}
