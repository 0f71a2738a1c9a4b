package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import renvotor.util.Json;

/** All profiles of one profiles.json. */
public final class Profiles {
    private final List<Profile> list = new ArrayList<>();
    private String activeId = "";

    /**
     * This is the live list; changes made through it are not saved until the next save().
     */
    public List<Profile> all() { return list; }

    /** Pinned first, then those with most recent play, then alphabetical. */
    public List<Profile> sorted() {
        List<Profile> copy = new ArrayList<>(list);
        // !favorite sorts favorites (false) first. The negated lastPlayed puts recent play first
        // and never-played (0) last. A null name would throw here.
        copy.sort(Comparator
                .comparing((Profile p) -> !p.favorite)
                .thenComparing(p -> -Math.max(p.lastPlayed, 0))
                .thenComparing(p -> p.name.toLowerCase(Locale.ROOT)));
        return copy;
    }

    public Profile active() {
        for (Profile p : list) if (p.id.equals(activeId)) return p;
        return null;
    }

    /**
     * Every mutation writes profiles.json straight away.
     */
    public void setActive(Profile profile) { activeId = profile == null ? "" : profile.id; save(); }

    public Profile find(String id) {
        for (Profile p : list) if (p.id.equals(id)) return p;
        return null;
    }

    public void add(Profile profile) { list.add(profile); activeId = profile.id; save(); }

    public void remove(Profile profile) {
        list.remove(profile);
        if (profile.id.equals(activeId)) activeId = "";
        save();
    }

    /** Where the isolated folder for the profile would be, without creating it. */
    public Path isolatedDirFor(Profile profile) {
        Path root = Dirs.root().resolve("profiles");
        Path candidate = root.resolve(profile.folderName());
        int n = 2;
        // An existing folder is reused if it is this profile's own gameDir or if no other
        // profile's gameDir equals it as a string. Otherwise suffixes -2, -3 and so on are tried.
        while (Files.exists(candidate) && !candidate.equals(Path.of(profile.gameDir == null ? "" : profile.gameDir))) {
            boolean taken = false;
            for (Profile p : list) if (p != profile && candidate.toString().equals(p.gameDir)) taken = true;
            if (!taken) break;
            candidate = root.resolve(profile.folderName() + "-" + n++);
        }
        return candidate;
    }

    // ── import / export ─────────────────────────────────────────

    public void export(Profile profile, Path file) throws IOException {
        Json json = profile.toJson();
        json.put("renvotorProfile", 1);
        Dirs.writeString(file, json.pretty());
    }

    /** Import with a fresh id, so it never replaces an existing profile. */
    public Profile importFrom(Path file) throws IOException {
        Json json = Json.parse(Dirs.readString(file));
        Profile imported = Profile.fromJson(json);
        imported.id = UUID.randomUUID().toString();
        // A second id is drawn only on the unlikely collision.
        if (find(imported.id) != null) imported.id = UUID.randomUUID().toString();
        for (Profile p : list) {
            // The suffix is added once; the resulting name is not checked again.
            if (p.name.equalsIgnoreCase(imported.name)) { imported.name = imported.name + renvotor.util.Lang.t(" (імпорт)"); break; }
        }
        // An isolated import gets a folder of its own, not the exporting machine's path (on the
        // same machine, the original's folder); the old path is dropped first, so it is never reused.
        if (imported.isolated()) {
            imported.gameDir = "";
            imported.gameDir = Dirs.ensure(isolatedDirFor(imported)).toAbsolutePath().toString();
        }
        add(imported);
        return imported;
    }

    // ── persistence ─────────────────────────────────────────────

    public static Profiles load() {
        Profiles store = new Profiles();
        Path file = Dirs.root().resolve("profiles.json");
        if (!Files.isRegularFile(file)) return store;
        try {
            Json json = Json.parse(Dirs.readString(file));
            store.activeId = json.get("active").string("");
            // If parsing fails partway, the profiles read so far are kept, the error is printed and
            // the unreadable file is copied aside before a later save can replace it.
            for (Json item : json.get("profiles")) store.list.add(Profile.fromJson(item));
        } catch (IOException | RuntimeException e) {
            System.err.println(renvotor.util.Lang.t("Не вдалося прочитати збірки: ") + e.getMessage());
            Dirs.keepCopy(file);
        }
        return store;
    }

    public void save() {
        Json root = Json.object().put("active", activeId);
        Json arr = Json.array();
        for (Profile p : list) arr.add(p.toJson());
        root.put("profiles", arr);
        try {
            // Write errors are printed and not thrown, so callers never learn that saving failed.
            Dirs.writeString(Dirs.root().resolve("profiles.json"), root.pretty());
        } catch (IOException e) {
            System.err.println(renvotor.util.Lang.t("Не вдалося зберегти збірки: ") + e.getMessage());
        }
    }
}
