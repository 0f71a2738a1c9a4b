/*
 * Holds one launch profile as public mutable fields and persists them through toJson and fromJson.
 * merge layers the profile's overrides onto general Settings, where blank strings, zeros and a
 * null fullscreen leave the general value in place. duplicate reuses the JSON round trip, and the
 * text helpers format play time and last-play age for display.
 */
package renvotor.core;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;

/**
 * A profile bundles a version and loader with its own overrides: game folder,
 * memory, Java, JVM arguments, window size and server. Empty or zero override
 * values mean "take it from general settings".
 */
public final class Profile {
    /**
     * Each construction gets a new random id; fromJson keeps it only when the JSON has no id.
     */
    public String id = UUID.randomUUID().toString();
    public String name = renvotor.util.Lang.t("Нова збірка");
    public String versionId = "";
    public String loader = LoaderKind.VANILLA.name();
    public String loaderVersion = "";

    /** Empty string = shared game dir from settings. */
    public String gameDir = "";
    /** 0 = do not override the default in settings. */
    public int ramMb;
    public String javaPath = "";
    public String jvmArgs = "";
    public int windowWidth, windowHeight;
    public Boolean fullscreen;           // null = as in settings
    public String serverAddress = "", serverPort = "";

    public String note = "";
    /**
     * Default hue, which fromJson also uses when the key is missing.
     */
    public int hue = 140;
    public boolean favorite;
    public long created = System.currentTimeMillis();
    public long lastPlayed;
    /** Total play time in seconds. */
    public long playSeconds;

    public LoaderKind loaderKind() {
        // An unrecognised loader string falls back to detecting the loader from versionId.
        try { return LoaderKind.valueOf(loader); } catch (IllegalArgumentException e) { return LoaderKind.detect(versionId); }
    }

    public Path resolvedDir(Settings global) {
        return gameDir != null && !gameDir.isBlank() ? Path.of(gameDir) : global.resolvedGameDir();
    }

    /** true, if some special folder is assigned specifically for this profile. */
    public boolean isolated() { return gameDir != null && !gameDir.isBlank(); }

    /** Copy of global settings with all non-zero parameters of this profile put on top. */
    public Settings merge(Settings global) {
        // Overrides are written to the result of global.copy(), so the Settings object passed in
        // is not assigned to here.
        Settings s = global.copy();
        if (gameDir != null && !gameDir.isBlank()) s.gameDir = gameDir;
        if (ramMb > 0) s.ramMb = ramMb;
        if (javaPath != null && !javaPath.isBlank()) s.javaPath = javaPath;
        if (jvmArgs != null && !jvmArgs.isBlank()) s.jvmArgs = jvmArgs;
        // Width and height are applied only as a pair, so a profile with either one at zero keeps
        // both global values.
        if (windowWidth > 0 && windowHeight > 0) { s.windowWidth = windowWidth; s.windowHeight = windowHeight; }
        if (fullscreen != null) s.fullscreen = fullscreen;
        // The port is copied only together with a non-blank address, even when the port itself is
        // blank.
        if (serverAddress != null && !serverAddress.isBlank()) { s.serverAddress = serverAddress; s.serverPort = serverPort; }
        return s;
    }

    public String playTimeText() {
        // A value of 0 or less shows the not-yet-launched text; 45 shows as seconds.
        if (playSeconds < 60) return playSeconds <= 0 ? renvotor.util.Lang.t("ще не запускалась") : playSeconds + renvotor.util.Lang.t(" с у грі");
        long min = playSeconds / 60;
        if (min < 60) return min + renvotor.util.Lang.t(" хв у грі");
        // Example: 5400 s is 90 min, and 90 / 60.0 = 1.5 hours; Locale.ROOT keeps the dot as the
        // decimal separator.
        return String.format(Locale.ROOT, renvotor.util.Lang.t("%.1f год у грі"), min / 60.0);
    }

    public String lastPlayedText() {
        if (lastPlayed <= 0) return "";
        // Whole days come from integer division: 30 hours ago gives 1, which shows as yesterday,
        // and a future timestamp gives 0 or less, which shows as today.
        long days = (System.currentTimeMillis() - lastPlayed) / 86_400_000L;
        if (days <= 0) return renvotor.util.Lang.t("сьогодні");
        if (days == 1) return renvotor.util.Lang.t("вчора");
        if (days < 7) return days + renvotor.util.Lang.t(" дн. тому");
        return java.time.Instant.ofEpochMilli(lastPlayed)
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate().toString();
    }

    /** Safe directory name from user-friendly profile name. */
    public String folderName() {
        String s = name == null ? "" : name.trim();
        StringBuilder clean = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Only letters, digits, '-', '_' and spaces are kept, so "  My Pack! v2 " becomes
            // "My-Pack-v2" after trimming and replacing spaces.
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') clean.append(c);
        }
        String result = clean.toString().trim().replace(' ', '-');
        // A name with no kept characters falls back to "profile", and the result is capped at 40
        // characters.
        if (result.isEmpty()) result = "profile";
        return result.length() > 40 ? result.substring(0, 40) : result;
    }

    public Json toJson() {
        Json json = Json.object()
                .put("id", id).put("name", name).put("versionId", versionId)
                .put("loader", loader).put("loaderVersion", loaderVersion)
                .put("gameDir", gameDir).put("ramMb", ramMb)
                .put("javaPath", javaPath).put("jvmArgs", jvmArgs)
                .put("windowWidth", windowWidth).put("windowHeight", windowHeight)
                .put("serverAddress", serverAddress).put("serverPort", serverPort)
                .put("note", note).put("hue", hue).put("favorite", favorite)
                .put("created", created).put("lastPlayed", lastPlayed).put("playSeconds", playSeconds);
        // The key is left out when the value is null, so fromJson's has check restores null rather
        // than false.
        if (fullscreen != null) json.put("fullscreen", fullscreen);
        return json;
    }

    public static Profile fromJson(Json json) {
        Profile p = new Profile();
        p.id = json.get("id").string(p.id);
        p.name = json.get("name").string(p.name);
        p.versionId = json.get("versionId").string("");
        // versionId is read first because a missing loader is detected from it.
        p.loader = json.get("loader").string(LoaderKind.detect(p.versionId).name());
        p.loaderVersion = json.get("loaderVersion").string("");
        p.gameDir = json.get("gameDir").string("");
        p.ramMb = json.get("ramMb").asInt(0);
        p.javaPath = json.get("javaPath").string("");
        p.jvmArgs = json.get("jvmArgs").string("");
        p.windowWidth = json.get("windowWidth").asInt(0);
        p.windowHeight = json.get("windowHeight").asInt(0);
        p.fullscreen = json.has("fullscreen") ? json.get("fullscreen").asBool(false) : null;
        p.serverAddress = json.get("serverAddress").string("");
        p.serverPort = json.get("serverPort").string("");
        p.note = json.get("note").string("");
        p.hue = json.get("hue").asInt(140);
        p.favorite = json.get("favorite").asBool(false);
        p.created = json.get("created").asLong(System.currentTimeMillis());
        p.lastPlayed = json.get("lastPlayed").asLong(0);
        p.playSeconds = json.get("playSeconds").asLong(0);
        return p;
    }

    /** Clone for "Duplicate" button without shared id. */
    public Profile duplicate() {
        // The JSON round trip copies every persisted field; identity and play statistics are then
        // reset so the copy starts fresh.
        Profile copy = fromJson(toJson());
        copy.id = UUID.randomUUID().toString();
        copy.name = name + renvotor.util.Lang.t(" (копія)");
        copy.created = System.currentTimeMillis();
        copy.lastPlayed = 0;
        copy.playSeconds = 0;
        return copy;
    }
}
