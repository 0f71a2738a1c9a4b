package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import renvotor.util.Http;
import renvotor.util.Json;

/**
 * Повний список версій з version_manifest_v2 + локальні версії (зокрема встановлені завантажувачі).
 * Маніфест кешується на диск на випадок обриву мережі.
 */
public final class VersionIndex {

    public static final String MANIFEST_URL =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    private final List<VersionEntry> all = new ArrayList<>();
    private String latestRelease = "";
    private String latestSnapshot = "";
    private boolean offline;

    public List<VersionEntry> all()            { return all; }
    public String latestRelease()              { return latestRelease; }
    public String latestSnapshot()             { return latestSnapshot; }
    public boolean offline()                   { return offline; }

    public VersionEntry find(String id) {
        if (id == null) return null;
        for (VersionEntry e : all) if (e.id().equals(id)) return e;
        return null;
    }

    /** Оновити маніфест із мережі (або з кешу, якщо мережі нема). */
    public void refresh() {
        Path cache = Dirs.cache().resolve("version_manifest_v2.json");
        String json = null;
        offline = false;
        try {
            json = Http.get(MANIFEST_URL);
            // The cache is overwritten only after a successful fetch, so a failed request never
            // replaces a good cached manifest.
            // A failed cache write does not discard the freshly fetched manifest.
            try { Dirs.writeString(cache, json); } catch (IOException ignored) {}
        } catch (IOException | RuntimeException offlineErr) {
            offline = true;
            if (Files.isRegularFile(cache)) {
                // If the cache is unreadable, json stays null and the list ends up holding only
                // local versions.
                try { json = Dirs.readString(cache); } catch (IOException ignored) { json = null; }
            }
        }
        // LinkedHashMap keeps the manifest's order. A duplicate id replaces the value but keeps
        // the first id's position.
        Map<String, VersionEntry> byId = new LinkedHashMap<>();
        if (json != null) {
            try {
                Json root = Json.parse(json);
                // These are assigned only when some json was obtained. Otherwise the values from
                // the previous refresh stay.
                latestRelease = root.get("latest").get("release").string("");
                latestSnapshot = root.get("latest").get("snapshot").string("");
                for (Json v : root.get("versions")) {
                    String id = v.get("id").string(null);
                    if (id == null) continue;
                    byId.put(id, new VersionEntry(id,
                            v.get("type").string("release"),
                            v.get("url").string(null),
                            v.get("sha1").string(null),
                            v.get("releaseTime").string(""),
                            false));
                }
            } catch (RuntimeException parseErr) {
                // A parse error midway keeps the entries already put into byId, so the list may be
                // partial.
                offline = true;
            }
        }
        // Зливаємо з локальними (version.json без запису в маніфесті — кастомні/завантажувачі)
        all.clear();
        // Local folders that share an id with a manifest entry are dropped, so the manifest entry
        // wins. The remaining locals go first.
        for (VersionEntry local : scanLocal()) {
            if (!byId.containsKey(local.id())) all.add(local);
        }
        all.addAll(byId.values());
    }

    /** Пере-сканувати локальні версії (після встановлення нової). */
    public void rescanLocal() {
        // Додаємо лише ті локальні версії, яких ще нема у списку
        Map<String, VersionEntry> remote = new LinkedHashMap<>();
        for (VersionEntry e : all) remote.put(e.id(), e);
        List<VersionEntry> locals = new ArrayList<>();
        // Only adds new local versions. Entries whose folders have since been deleted stay in the
        // list.
        for (VersionEntry e : scanLocal()) if (!remote.containsKey(e.id())) locals.add(e);
        // локальні версії — видимі зверху, тому ставимо їх спереду
        all.addAll(0, locals);
    }

    /** Локальні папки versions/<id>/<id>.json. */
    private List<VersionEntry> scanLocal() {
        List<VersionEntry> out = new ArrayList<>();
        Path dir = Dirs.versions();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            // The folder name is taken as the id, and only a json named <id>.json inside it
            // counts.
            s.filter(Files::isDirectory).forEach(d -> {
                String id = d.getFileName().toString();
                Path json = d.resolve(id + ".json");
                if (!Files.isRegularFile(json)) return;
                String time = "";
                try {
                    Json root = Json.parse(Dirs.readString(json));
                    time = root.get("releaseTime").string("");
                } catch (IOException | RuntimeException ignored) { }
                out.add(new VersionEntry(id, "custom", null, null, time, true));
            });
        } catch (IOException ignored) { }
        return out;
    }
}
