/*
 * Builds the assistant's tools and the text they return. Each factory returns a Conversation.Tool
 * that carries a tool name, a description for the model, a parameter schema built by obj, str and
 * num, and a handler that takes the argument Json and returns plain text. The read-only tools turn
 * launcher state, Modrinth lookups, version and loader lists, logs and the mods folder into text.
 * The action tools find their target, ask Confirm, and only then change files or saved settings,
 * then run the afterChange callback. The class keeps no state of its own; everything a tool needs
 * is captured from its factory arguments.
 */
package renvotor.core.ai;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.stats.Mods;
import renvotor.core.sys.Forecast;
import renvotor.core.sys.Requirements;
import renvotor.core.sys.Sys;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * The assistant's tools: read-only knowledge tools and actions.
 *
 * Every mutating tool (set_memory, disable_mod, install_mod) asks the user for
 * confirmation through {@link Confirm} before it touches anything.
 */
public final class Tools {

    /** Asks the user to confirm an action; returns true only on explicit consent. */
    @FunctionalInterface
    public interface Confirm {
        /**
         * Each action tool treats false as a refusal and returns a decline message without
         * changing anything.
         */
        boolean ask(String title, String message);
    }

    /**
     * Only static factories and helpers; the class is never instantiated.
     */
    private Tools() {}

    // ── Schema building ────────────────────────────────────────────────────────

    private static Json obj(Object... two) {
        // Reads the varargs as triples of name, schema and required flag; a trailing group with
        // fewer than three items is ignored, and a wrong type at any position fails its cast. For
        // example, obj("query", s1, true, "loader", s2, false) gives properties {query, loader}
        // and required ["query"], while obj() gives an object schema with no properties and an
        // empty required array.
        Json props = Json.object();
        List<String> required = new ArrayList<>();
        for (int i = 0; i + 2 < two.length; i += 3) {
            String key = (String) two[i];
            Json schema = (Json) two[i + 1];
            boolean req = (Boolean) two[i + 2];
            props.put(key, schema);
            if (req) required.add(key);
        }
        Json arr = Json.array();
        for (String s : required) arr.add(s);
        return Json.object()
                .put("type", "object")
                .put("properties", props)
                .put("required", arr);
    }

    private static Json str(String description) {
        // A string parameter schema; the description is the only guidance the model gets for the
        // value.
        return Json.object().put("type", "string").put("description", description);
    }

    private static Json num(String description) {
        // Declared as "integer", so handlers read these values with asInt.
        return Json.object().put("type", "integer").put("description", description);
    }

    // ── Launcher state ─────────────────────────────────────────────────────────

    /** The big "knowledge" tool: everything about the user's setup in one call. */
    public static Conversation.Tool launcherState(Profiles profiles, Servers servers,
                                                  Settings settings, VersionIndex index) {
        // Takes no parameters and ignores its argument Json; the answer comes entirely from state.
        return new Conversation.Tool("get_launcher_state",
                "Returns the current state of RenvoTor on this computer: hardware (CPU cores, RAM, "
                        + "free disk, OS), the user's builds (profiles) with loader, game version, mod "
                        + "count and allocated memory, their Minecraft servers, installed game versions, "
                        + "and system requirement checks for each. Call this before giving advice that "
                        + "depends on the user's setup.",
                obj(),
                json -> state(profiles, servers, settings, index));
    }

    public static String state(Profiles profiles, Servers servers, Settings settings, VersionIndex index) {
        // One quick snapshot, taken for the resolved game directory, feeds the machine line and
        // every requirement check, so all of them use the same hardware numbers.
        Sys.Snapshot snap = Sys.quick(settings.resolvedGameDir());
        StringBuilder sb = new StringBuilder();
        sb.append("Computer: ").append(machine(snap)).append("\n");
        sb.append("Launcher default memory for games: ").append(Forecast.gb(settings.ramMb)).append("\n\n");

        // The count comes from all() while the list comes from sorted(); profiles must be
        // non-null, unlike servers and index.
        sb.append("Builds (").append(profiles.all().size()).append("):\n");
        for (Profile p : profiles.sorted()) {
            sb.append(Requirements.forProfile(p, settings, snap).plain());
        }

        // A null servers or index skips that whole section rather than failing.
        if (servers != null) {
            sb.append("\nServers (").append(servers.all().size()).append("):\n");
            for (ServerInstance s : servers.sorted()) {
                sb.append(Requirements.forServer(s, snap).plain())
                        .append("  running: ").append(servers.isRunning(s.id)).append('\n');
            }
        }

        if (index != null) {
            sb.append("\nInstalled game versions: ");
            List<String> installed = new ArrayList<>();
            // Installed ids are listed in index order; an empty result prints "none".
            for (VersionEntry v : index.all()) {
                if (v.installed()) installed.add(v.id());
            }
            sb.append(installed.isEmpty() ? "none" : String.join(", ", installed));
            // latestRelease is called without a null check, so it must return a non-null string; a
            // blank value omits the line.
            if (!index.latestRelease().isBlank()) {
                sb.append("\nLatest Minecraft release: ").append(index.latestRelease());
            }
        }
        return sb.toString();
    }

    public static String machine(Sys.Snapshot snap) {
        // PROCESSOR_IDENTIFIER is normally set only on Windows; when it is absent the CPU name is
        // simply left out.
        String cpu = System.getenv("PROCESSOR_IDENTIFIER");
        return snap.cores() + " CPU threads"
                + (cpu == null ? "" : " (" + cpu + ")")
                + ", RAM " + Forecast.gb(snap.totalRamMb()) + " total / " + Forecast.gb(snap.freeRamMb()) + " free"
                + ", disk " + Forecast.gb((int) Math.min(Integer.MAX_VALUE, snap.diskFreeMb())) + " free"
                + ", " + System.getProperty("os.name", "") + ' ' + OS.ARCH;
    }

    // ── Catalog ────────────────────────────────────────────────────────────────

    public static Conversation.Tool searchMods(String defaultGameVersion, List<String> defaultLoaders) {
        // The defaults come from the caller's build, so the model can search without repeating the
        // version and loader.
        return new Conversation.Tool("search_mods",
                "Search the Modrinth catalog. Returns up to 10 projects with id, slug, title, downloads "
                        + "and a short description. Filter by game version and loader so results actually "
                        + "work for the build. type: mod (default), resourcepack, shader, modpack.",
                obj("query", str("Search words, e.g. 'minimap' or 'sodium'"), true,
                        "game_version", str("Minecraft version like 1.21.1; empty for any"), false,
                        "loader", str("fabric, quilt, forge or neoforge; empty for any"), false,
                        "type", str("mod | resourcepack | shader | modpack"), false),
                json -> {
                    // A missing game_version falls back to the build's version, or to "" when
                    // there is none.
                    String gv = json.get("game_version").string(defaultGameVersion == null ? "" : defaultGameVersion);
                    String loader = json.get("loader").string("");
                    // An explicit loader replaces the default list and is lowercased; a blank one
                    // uses the defaults, or an empty list when they are null.
                    List<String> loaders = loader.isBlank()
                            ? (defaultLoaders == null ? List.of() : defaultLoaders)
                            : List.of(loader.toLowerCase(Locale.ROOT));
                    String type = json.get("type").string("mod");
                    // The limit of 10 matches the promise in the tool description; the query
                    // defaults to "".
                    List<Modrinth.Hit> hits = Modrinth.search(json.get("query").string(""), type, gv, loaders, 10);
                    if (hits.isEmpty()) return "No results for this query with these filters.";
                    StringBuilder sb = new StringBuilder();
                    for (Modrinth.Hit h : hits) {
                        sb.append("- ").append(h.title()).append(" [id ").append(h.projectId())
                                .append(", slug ").append(h.slug()).append("] ")
                                .append(h.downloads()).append(" downloads — ")
                                .append(h.description()).append('\n');
                    }
                    return sb.toString();
                });
    }

    public static Conversation.Tool modVersion() {
        return new Conversation.Tool("check_mod_version",
                "Check whether a Modrinth project has a build for a given Minecraft version and loader. "
                        + "Returns the best matching version with its required dependencies, or says there is none.",
                obj("project", str("Project id or slug"), true,
                        "game_version", str("Minecraft version, e.g. 1.21.1"), true,
                        "loader", str("fabric, quilt, forge or neoforge"), true),
                json -> {
                    // Lowercased so "Fabric" and "fabric" give the same filter; a blank loader is
                    // passed on as an empty list.
                    String loader = json.get("loader").string("").toLowerCase(Locale.ROOT);
                    Modrinth.Version v = Modrinth.best(json.get("project").string(""),
                            json.get("game_version").string(""),
                            loader.isBlank() ? List.of() : List.of(loader));
                    if (v == null) return "No compatible build for this version and loader.";
                    StringBuilder sb = new StringBuilder("Compatible: ")
                            .append(v.name()).append(" (").append(v.number()).append(", ")
                            .append(v.channel()).append("), file ").append(v.file().name());
                    // Only dependencies that are required and carry a non-blank project id are
                    // reported; optional ones are left out.
                    List<String> deps = new ArrayList<>();
                    for (Modrinth.Dependency d : v.dependencies()) {
                        if (d.required() && !d.projectId().isBlank()) deps.add(d.projectId());
                    }
                    if (!deps.isEmpty()) sb.append(". Required dependencies (installed automatically): ")
                            .append(String.join(", ", deps));
                    return sb.toString();
                });
    }

    // ── Versions & loaders ─────────────────────────────────────────────────────

    public static Conversation.Tool gameVersions(VersionIndex index) {
        // Unlike state, this tool dereferences index without a null check.
        return new Conversation.Tool("list_game_versions",
                "List recent Minecraft release versions known to the launcher, newest first.",
                obj(),
                json -> {
                    List<String> out = new ArrayList<>();
                    for (VersionEntry v : index.all()) {
                        // Non-release entries are skipped, and the check after each add stops at
                        // 40 ids, kept in the index's own order.
                        if (v.isRelease()) out.add(v.id());
                        if (out.size() >= 40) break;
                    }
                    return out.isEmpty() ? "Version list is not loaded yet (offline?)." : String.join(", ", out);
                });
    }

    public static Conversation.Tool loaderVersions() {
        return new Conversation.Tool("list_loader_versions",
                "List available versions of a mod loader for a Minecraft version (newest first, stable "
                        + "marked). Use it to confirm a loader exists for the chosen game version.",
                obj("loader", str("fabric, quilt, forge or neoforge"), true,
                        "game_version", str("Minecraft version"), true),
                json -> {
                    LoaderKind kind = loaderOf(json.get("loader").string(""));
                    // A name that loaderOf cannot map gives null, and vanilla (including a blank
                    // name) has no loader builds, so both get the same answer.
                    if (kind == null || kind == LoaderKind.VANILLA) return "Unknown loader.";
                    List<LoaderVersion> list = Loaders.list(kind, json.get("game_version").string(""));
                    if (list.isEmpty()) return "No " + kind.title + " builds for this game version.";
                    StringBuilder sb = new StringBuilder();
                    int n = 0;
                    for (LoaderVersion v : list) {
                        // The beta and recommended marks are independent, so one line can carry
                        // both.
                        sb.append(v.id()).append(v.stable() ? "" : " (beta)")
                                .append(v.recommended() ? " (recommended)" : "").append('\n');
                        // The pre-increment stops the loop after exactly eight lines, even when
                        // more builds exist.
                        if (++n >= 8) break;
                    }
                    return sb.toString();
                });
    }

    /**
     * Maps a loader name to its kind after trimming and lowercasing. A blank name means VANILLA
     * rather than unknown; null and unrecognised names return null.
     */
    public static LoaderKind loaderOf(String name) {
        if (name == null) return null;
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "fabric" -> LoaderKind.FABRIC;
            case "quilt" -> LoaderKind.QUILT;
            case "forge" -> LoaderKind.FORGE;
            case "neoforge" -> LoaderKind.NEOFORGE;
            case "vanilla", "none", "" -> LoaderKind.VANILLA;
            default -> null;
        };
    }

    // ── Logs ───────────────────────────────────────────────────────────────────

    /**
     * Game output: the newest log file on disk (last game session), or — when
     * {@code liveSupplier} is provided — what the launcher console shows right now.
     */
    public static Conversation.Tool gameLog(Supplier<String> liveSupplier) {
        return new Conversation.Tool("read_game_log",
                "Read the Minecraft game output. source=last_session reads the log file of the most recent "
                        + "game launch (works after the game closed); source=live reads what the launcher "
                        + "console shows right now (use while the game is running, e.g. when it lags or "
                        + "spams errors). Returns the last N lines. Performance samples of the running "
                        + "game appear as '[QUARIZA] fps=.. heapUsed=.. heapMax=.. cpu=.. gcMs=..'.",
                obj("source", str("last_session | live"), false,
                        "lines", num("How many last lines, 50-800 (default 250)"), false),
                json -> {
                    // Clamps the requested count to 50..800 and uses 250 when it is missing: 10
                    // becomes 50 and 1000 becomes 800.
                    int lines = Math.max(50, Math.min(LOG_MAX_LINES, json.get("lines").asInt(250)));
                    // Live output is used only when it is asked for and a supplier exists;
                    // otherwise the handler falls through to the saved log file.
                    if ("live".equals(json.get("source").string("last_session")) && liveSupplier != null) {
                        return "Launcher console (last " + lines + " lines):\n" + tail(liveSupplier.get(), lines);
                    }
                    Path logs = Dirs.root().resolve("logs");
                    Path latest = null;
                    if (Files.isDirectory(logs)) {
                        try (Stream<Path> files = Files.list(logs)) {
                            // "Newest" means the greatest file name in string order, not the
                            // latest modification time, so it depends on log names sorting
                            // chronologically. Only .log files directly inside the logs folder are
                            // considered.
                            latest = files.filter(p -> p.getFileName().toString().endsWith(".log"))
                                    .max(Comparator.comparing(p -> p.getFileName().toString()))
                                    .orElse(null);
                        }
                    }
                    // With no saved log, the live console is the fallback when a supplier exists.
                    if (latest == null) {
                        return liveSupplier == null ? "No game logs yet (logging may be disabled in settings)."
                                : "No saved game logs. Launcher console:\n" + tail(liveSupplier.get(), lines);
                    }
                    // The whole file is read into memory before tail keeps the last lines.
                    String content = new String(Files.readAllBytes(latest), StandardCharsets.UTF_8);
                    return "Log file " + latest.getFileName() + " (last " + lines + " lines):\n"
                            + tail(content, lines);
                });
    }

    static String tail(String text, int lines) {
        // A null text gives an empty string rather than an exception.
        if (text == null) return "";
        // \R splits on any line break, so logs with \r\n and \n endings are handled the same way.
        String[] all = text.split("\\R");
        // Thin out the perf samples so they do not drown the real log lines.
        List<String> out = new ArrayList<>();
        int perf = 0;
        // Walks backwards from the last line and stops once the requested number of lines has been
        // collected.
        for (int i = all.length - 1; i >= 0 && out.size() < lines; i--) {
            String line = all[i];
            // Keeps one [QUARIZA] line in 15, counting from the newest: the 1st, 16th, 31st and so
            // on. Skipped lines do not count toward the limit. So with 30 perf lines among 100
            // others and lines=250, the output has 102 lines.
            if (line.contains("[QUARIZA]") && perf++ % 15 != 0) continue;
            out.add(line);
        }
        // Lines were collected newest first, so reversing them restores file order.
        Collections.reverse(out);
        return String.join("\n", out);
    }

    /**
     * Upper bound for the lines argument, matching the 50-800 range given in the tool description.
     */
    private static final int LOG_MAX_LINES = 800;

    // ── Mods in a profile ──────────────────────────────────────────────────────

    public static Conversation.Tool installedMods(Path modsDir) {
        return new Conversation.Tool("list_installed_mods",
                "List the mods currently in this build's mods folder: title, mod id, version, file name, "
                        + "enabled or disabled.",
                obj(),
                json -> {
                    // The folder is read each time the tool is called, so it always reflects the
                    // current files; entries come out in InstalledMods.list order.
                    List<ModFile> mods = InstalledMods.list(modsDir);
                    if (mods.isEmpty()) return "The mods folder is empty.";
                    StringBuilder sb = new StringBuilder();
                    for (ModFile m : mods) {
                        sb.append("- ").append(m.title).append(" (id ").append(m.modId)
                                .append(", ").append(m.version).append(", file ").append(m.fileName()).append(")")
                                .append(m.enabled ? "" : " DISABLED").append('\n');
                    }
                    return sb.toString();
                });
    }

    // ── Actions (confirmed) ────────────────────────────────────────────────────

    /** Scoped to the user's selected build: finds, confirms, installs the project plus deps. */
    public static Conversation.Tool installMod(Profile profile, Settings settings,
                                               Confirm confirm, Runnable afterChange) {
        // The mods directory is resolved once, when the tool is built; a later change to the
        // profile's folder is not seen by this tool.
        Path modsDir = profile.resolvedDir(settings);
        return new Conversation.Tool("install_mod",
                "Install a project from Modrinth into this build together with its required dependencies. "
                        + "The user is asked to confirm first. Use search_mods to find the project id.",
                obj("project", str("Modrinth project id or slug"), true,
                        "title", str("Human-readable project title for the confirmation"), true,
                        "type", str("mod (default), resourcepack or shader"), false),
                json -> {
                    String type = json.get("type").string("mod");
                    String gv = InstalledMods.gameVersion(profile);
                    // Only mods are filtered by the build's loader; resource packs and shaders are
                    // matched by game version alone.
                    List<String> loaders = "mod".equals(type)
                            ? Modrinth.loaders(profile.loaderKind()) : List.of();
                    Modrinth.Version base = Modrinth.best(json.get("project").string(""), gv, loaders);
                    if (base == null) return "No compatible build of this project for " + gv + ".";

                    // Holds the project ids that ModScan finds among the installed mods; it is
                    // filled only for type mod and is handed to installAll with the base version.
                    Set<String> already = new LinkedHashSet<>();
                    if ("mod".equals(type)) {
                        already.addAll(ModScan.of(InstalledMods.list(modsDir), gv, loaders).projects());
                        // A mod that is already in the build is rejected here, before the user is
                        // asked anything.
                        if (already.contains(base.projectId())) {
                            return "This mod is already installed in the build.";
                        }
                    }
                    // The model's title is used in the dialog when present; otherwise the version
                    // name from Modrinth is used.
                    String title = json.get("title").string(base.name());
                    // The dialog shows the title, the version number and the build name; a refusal
                    // returns before any file is written.
                    if (!confirm.ask(Lang.t("Встановити з каталогу?"),
                            title + "  (" + base.number() + ")\n"
                                    + Lang.t("у збірку «") + profile.name + "»")) {
                        return "The user declined the installation.";
                    }
                    ModInstall.Result result = ModInstall.installAll(
                            modsDir, base, type, gv, loaders, already, null);
                    // The callback runs after every completed install, even when some dependencies
                    // were missed.
                    if (afterChange != null) afterChange.run();
                    return "Installed: " + String.join(", ", result.added())
                            + (result.missed().isEmpty() ? ""
                            : ". Could not find dependencies: " + String.join(", ", result.missed()));
                });
    }

    /** Disables a mod by title, mod id or file name; confirmed. */
    public static Conversation.Tool disableMod(Path modsDir, Confirm confirm, Runnable afterChange) {
        return new Conversation.Tool("disable_mod",
                "Disable a mod in this build by renaming its jar to .disabled (reversible). The user is "
                        + "asked to confirm first. Pass the mod name as shown by list_installed_mods "
                        + "(title, id or file name).",
                obj("mod", str("Mod title, id or file name"), true),
                json -> {
                    String want = json.get("mod").string("");
                    // Also accept the name without ".jar", compared by base name.
                    String wantJar = Mods.name(want.endsWith(".jar") ? want : want + ".jar");
                    String targetName = null;
                    for (ModFile m : InstalledMods.list(modsDir)) {
                        // Disabled mods are skipped, so a mod that is already disabled reports no
                        // match.
                        if (!m.enabled) continue;
                        // Matches case-insensitively on file name, mod id, title or normalised
                        // base name.
                        if (m.fileName().equalsIgnoreCase(want)
                                || m.modId.equalsIgnoreCase(want)
                                || m.title.equalsIgnoreCase(want)
                                || Mods.name(m.fileName()).equalsIgnoreCase(wantJar)) {
                            // There is no break, so when several enabled mods match, the last one
                            // in list order is chosen.
                            targetName = Mods.name(m.fileName());
                        }
                    }
                    if (targetName == null) return "No enabled mod matches '" + want + "'.";
                    // The dialog shows the text that was asked for, not the file that matched.
                    if (!confirm.ask(Lang.t("Вимкнути мод?"), want + "\n"
                            + Lang.t("Файл лишиться в теці з позначкою .disabled."))) {
                        return "The user declined.";
                    }
                    // Mods.disable reports how many files it renamed; zero is reported as a failed
                    // rename.
                    int disabled = Mods.disable(modsDir, targetName);
                    if (afterChange != null) afterChange.run();
                    return disabled > 0 ? "Disabled " + disabled + " file(s)."
                            : "Could not rename the file (in use?).";
                });
    }

    /** Sets memory for a build or a server; confirmed. */
    public static Conversation.Tool setMemory(Profiles profiles, Servers servers,
                                              Confirm confirm, Runnable afterChange) {
        return new Conversation.Tool("set_memory",
                "Change how much RAM a build or a server gets. The user is asked to confirm first. "
                        + "target is the exact build or server name from get_launcher_state.",
                obj("kind", str("build or server"), true,
                        "target", str("Exact name"), true,
                        "megabytes", num("New memory in MB, multiple of 512"), true),
                json -> {
                    String kind = json.get("kind").string("build");
                    String target = json.get("target").string("");
                    // A missing megabytes argument gives 0, which the next line raises to 1024.
                    int mb = json.get("megabytes").asInt(0);
                    // Rounds to the nearest multiple of 512 with a minimum of 1024: 3000 becomes
                    // 3072, 3328 becomes 3584, and 700 first rounds to 512 and is then raised to
                    // 1024.
                    mb = Math.max(1024, (mb + 256) / 512 * 512);
                    // Any kind other than "server", in any case, is handled as a build.
                    if ("server".equalsIgnoreCase(kind)) {
                        // Only the first server whose name matches, case-insensitively, is
                        // changed; servers must be non-null on this path.
                        for (ServerInstance s : servers.all()) {
                            if (!s.name.equalsIgnoreCase(target)) continue;
                            if (!confirm.ask(Lang.t("Змінити пам'ять сервера?"),
                                    s.name + ":  " + Forecast.gb(s.ramMb) + "  →  " + Forecast.gb(mb))) {
                                return "The user declined.";
                            }
                            // The new value is set on the server object and saved before the
                            // callback runs.
                            s.ramMb = mb;
                            servers.save();
                            if (afterChange != null) afterChange.run();
                            return "Server memory set to " + mb + " MB (applies on next start).";
                        }
                        return "No server named '" + target + "'.";
                    }
                    for (Profile p : profiles.all()) {
                        if (!p.name.equalsIgnoreCase(target)) continue;
                        if (!confirm.ask(Lang.t("Змінити пам'ять збірки?"),
                                p.name + ":  " + (p.ramMb > 0 ? Forecast.gb(p.ramMb) : Lang.t("типово"))
                                        + "  →  " + Forecast.gb(mb))) {
                            return "The user declined.";
                        }
                        // As with servers, only the first build whose name matches is changed, and
                        // it is saved before the callback runs.
                        p.ramMb = mb;
                        profiles.save();
                        if (afterChange != null) afterChange.run();
                        return "Build memory set to " + mb + " MB.";
                    }
                    return "No build named '" + target + "'.";
                });
    }
}
