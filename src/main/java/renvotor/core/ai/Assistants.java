/*
 * Builds ready-made Conversation objects, one per launcher feature, each pairing a system-prompt
 * supplier with a list of Conversation.Tool entries from Tools and an AiAccess tag set through
 * feature(). The general, crash and migration factories fix the prompt text when they run. The
 * resources and mods factories pass a supplier that re-reads the launcher state or the mods
 * folder, so later requests see changes made through their own tools. Tools that change files or
 * settings receive the caller's Tools.Confirm callback and afterChange Runnable. Every prompt ends
 * with TclAi.rules(), and only general passes a stored Json history.
 */
package renvotor.core.ai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.mods.BuildMigration;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.Servers;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Готові розмови з помічником для кожного місця в лаунчері: вкладка «Помічник», розбір
 * падіння, перенос збірки, ресурси й моди збірки. Кожна має свою ознаку доступу
 * {@link AiAccess}, свій системний промпт і свій набір інструментів {@link Tools}; дії, що
 * щось змінюють, користувач підтверджує через {@link Tools.Confirm}.
 */
public final class Assistants {
    /** How many last lines of a crash report or launch log go into the prompt. */
    private static final int CRASH_LINES = 300;

    /**
     * Static factories only.
     */
    private Assistants() {
    }

    /** The "Помічник" tab; {@code history} is the stored chat, so every turn persists. */
    public static Conversation general(Profiles profiles, Servers servers, Settings settings, VersionIndex index,
                                       Supplier<String> console, Json history) {
        // active is null when no build is selected, and each use below checks for that. In that
        // case the search tool gets no game version and an empty loader list, and the prompt
        // leaves out the selected-build line.
        Profile active = profiles.active();
        List<Conversation.Tool> tools = new ArrayList<>();
        // No confirm callback is passed to any tool in this list, in line with the prompt telling
        // the model that it cannot change anything itself.
        tools.add(Tools.launcherState(profiles, servers, settings, index));
        // Catalog searches default to the selected build, so results fit it without extra filters.
        tools.add(Tools.searchMods(active == null ? null : InstalledMods.gameVersion(active),
                active == null ? List.of() : Modrinth.loaders(active.loaderKind())));
        tools.add(Tools.modVersion());
        tools.add(Tools.gameVersions(index));
        tools.add(Tools.loaderVersions());
        // console is handed to the log tool so it can read live game output while the game runs;
        // the crash factory passes null instead.
        tools.add(Tools.gameLog(console));

        // Tab names go through Lang.t on the Ukrainian labels rather than being written in English
        // here, so the model names the tabs with the same text the launcher passes through Lang.t.
        // The build line is added only when a build is selected.
        String system = """
                You are the assistant inside RenvoTor, a Minecraft launcher. Help the user with Minecraft and the launcher: which game version and mod loader to choose, finding mods that work together, why the game lags or crashes and how to fix it, playing with friends on the user's own server, and errors in general.

                Call get_launcher_state before giving advice that depends on the user's computer or builds. Check mods and versions with search_mods, check_mod_version, list_game_versions and list_loader_versions instead of guessing. When the game lags or misbehaves, read the game output with read_game_log (source=live while the game runs) and look at the [QUARIZA] performance samples. You cannot change anything yourself: tell the user which tab and button to use. Be concise; use short lists.
                """
                + "Launcher tabs: \"" + Lang.t("Збірки") + "\" (builds and their settings, memory), \""
                + Lang.t("Моди") + "\" (installing mods, shaders, resource packs), \"" + Lang.t("Версії")
                + "\" (game versions), \"" + Lang.t("Сервер") + "\" (the user's own servers), \""
                + Lang.t("Кімнати") + "\" (playing with friends).\n"
                + (active == null ? "" : "\nThe user's selected build: \"" + active.name + "\" (Minecraft "
                        + InstalledMods.gameVersion(active) + ", " + active.loaderKind().title + ").\n")
                + TclAi.rules();
        // The prompt is built once, so the supplier returns the same text for every request.
        return new Conversation(() -> system, tools, history).feature(AiAccess.CHAT);
    }

    /**
     * Crash analysis of a crash report or launch log. Throws IOException when the file cannot be
     * read.
     */
    public static Conversation crash(Path logFile, Path gameDir, Tools.Confirm confirm, Runnable afterChange)
            throws IOException {
        String report = Tools.tail(new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8), CRASH_LINES);
        List<Conversation.Tool> tools = new ArrayList<>();
        // The tools work on gameDir, the folder the caller passes, not on the selected build;
        // disable_mod also receives confirm and afterChange.
        tools.add(Tools.installedMods(gameDir));
        tools.add(Tools.disableMod(gameDir, confirm, afterChange));
        // Searches carry no game version or loader filter here, because this factory gets only
        // paths and not a build.
        tools.add(Tools.searchMods(null, List.of()));
        tools.add(Tools.modVersion());
        tools.add(Tools.gameLog(null));

        // The report is embedded between dashed lines in a fixed prompt, so every request in this
        // conversation sends the same excerpt. Only the file name is shown, not its full path.
        String system = """
                You are the crash analyst inside RenvoTor, a Minecraft launcher. The game has crashed; the report is below. Explain in plain words what happened, which mod or setting is to blame, and how to fix it step by step. Typical causes: a mod built for another game version or loader, a missing or too old dependency, two mods that conflict or the same mod twice, not enough memory (OutOfMemoryError), a wrong Java version, broken graphics drivers or shaders.

                Compare the report with the build's mods from list_installed_mods before naming a culprit. Offer disable_mod only for a mod the report points at; the user confirms it and can turn the mod back on later. To suggest an update or a replacement, check it with search_mods and check_mod_version. Be concise; quote the key line of the report in `code`.
                """
                + "\nReport file: " + logFile.getFileName() + " (last " + CRASH_LINES + " lines)\n"
                + "-----\n" + report + "\n-----\n"
                + TclAi.rules();
        // Unlike general, no history Json is passed here.
        return new Conversation(() -> system, tools).feature(AiAccess.CRASH);
    }

    /** Moving a build to a newer Minecraft: the migration check goes into the prompt. */
    public static Conversation migration(BuildMigration.Check check) {
        // Only check.to(), check.loader() and check.plain() are read from the migration check.
        List<Conversation.Tool> tools = new ArrayList<>();
        // Searches default to the target version check.to(), not to the build's current version,
        // so results show what exists after the move.
        tools.add(Tools.searchMods(check.to(), Modrinth.loaders(check.loader())));
        tools.add(Tools.modVersion());
        tools.add(Tools.loaderVersions());

        // The meaning of OK, MISSING and UNKNOWN is spelled out here because check.plain() is
        // inserted below as plain text for the model to read.
        String system = """
                You are the migration assistant inside RenvoTor, a Minecraft launcher. The user wants to move a build to a newer Minecraft version. The launcher has already checked every mod of the build against the target version; the result is below: OK means a compatible version exists, MISSING means the mod has no build for the target yet, UNKNOWN means the file is not in the Modrinth catalog.

                Explain what will not move and what it means for the game. For each MISSING or UNKNOWN mod, look for a replacement with search_mods and confirm it with check_mod_version; if the loader is not available for the target, say so and suggest a version that has it (list_loader_versions). Say plainly when waiting for the mod authors is the better choice. Be concise; use short lists.
                """
                + "The migration itself is done with the \"" + Lang.t("Створити збірку") + "\" button in this window.\n"
                + "\nMigration check:\n" + check.plain() + "\n"
                + TclAi.rules();
        // check.plain() is called once when the prompt is built, so this conversation keeps
        // showing that snapshot.
        return new Conversation(() -> system, tools).feature(AiAccess.MIGRATE);
    }

    /** Hardware and requirements advice; the machine and build figures are read on every request. */
    public static Conversation resources(Profiles profiles, Servers servers, Settings settings, VersionIndex index,
                                         Tools.Confirm confirm, Runnable afterChange) {
        List<Conversation.Tool> tools = new ArrayList<>();
        tools.add(Tools.launcherState(profiles, servers, settings, index));
        // set_memory gets the same confirm and afterChange pair the caller supplies, which the
        // prompt's rule about set_memory depends on.
        tools.add(Tools.setMemory(profiles, servers, confirm, afterChange));
        tools.add(Tools.gameVersions(index));

        // base holds only the fixed text; the figures from Tools.state and the rules are appended
        // inside the supplier below.
        String base = """
                You are the hardware and resources advisor inside RenvoTor, a Minecraft launcher. Tell the user whether this computer can run their builds and servers, how much memory to give each one, and what to upgrade first if something falls short. The current figures of the computer, the builds and the servers are below, with the launcher's requirement checks for each.

                Base memory advice on the mod count and on the free RAM: the game and a running server share the same memory, and the system needs its part too; more memory than needed does not make the game faster. Use set_memory only for a change the user asked for or agreed to; the user confirms it. Call get_launcher_state again after a change. Be concise; use short lists and GB.
                """;
        // Rebuilt for every request, so a memory change made through set_memory shows up at once.
        return new Conversation(() -> base + "\nCurrent setup:\n" + Tools.state(profiles, servers, settings, index)
                + "\n" + TclAi.rules(), tools).feature(AiAccess.RESOURCES);
    }

    /** The mods assistant for one build: its mods are read into the prompt on every request. */
    public static Conversation mods(Profile profile, Settings settings, Tools.Confirm confirm, Runnable afterChange) {
        // dir is the build's folder resolved against settings. The same folder feeds
        // list_installed_mods, disable_mod and describe, so all three see the same mods.
        Path dir = profile.resolvedDir(settings);
        // gv and loaders are computed once, so the search filter and the described build agree on
        // game version and loader.
        String gv = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(profile.loaderKind());
        List<Conversation.Tool> tools = new ArrayList<>();
        tools.add(Tools.installedMods(dir));
        tools.add(Tools.searchMods(gv, loaders));
        tools.add(Tools.modVersion());
        // install_mod gets the profile and settings rather than dir; confirm and afterChange are
        // shared with disable_mod.
        tools.add(Tools.installMod(profile, settings, confirm, afterChange));
        tools.add(Tools.disableMod(dir, confirm, afterChange));

        String base = """
                You are the mods assistant inside RenvoTor, a Minecraft launcher, for one of the user's builds (described below). Help the user pick mods for this build, find performance mods, spot conflicts and duplicates, and install or disable mods.

                Only suggest projects that have a build for this game version and loader: check with search_mods and check_mod_version. Use install_mod and disable_mod only for actions the user asked for or agreed to; the user confirms each one, and required dependencies are installed automatically. Never install a mod that is already in the build. Be concise; use short lists.
                """;
        // describe runs on every request, so mods installed or disabled through the tools appear
        // in the next prompt. gv, by contrast, is captured once here.
        return new Conversation(() -> base + "\n" + describe(profile, dir, gv) + TclAi.rules(), tools)
                .feature(AiAccess.MODS);
    }

    /** The build and its mods folder, as the model reads them. */
    private static String describe(Profile profile, Path dir, String gv) {
        // For example, name Test, gv 1.21.1, a loader title T and loaderVersion 0.16.0 give Build
        // "Test": Minecraft 1.21.1, T 0.16.0. A blank loaderVersion drops the version part.
        StringBuilder sb = new StringBuilder("Build \"").append(profile.name).append("\": Minecraft ").append(gv)
                .append(", ").append(profile.loaderKind().title)
                .append(profile.loaderVersion.isBlank() ? "" : " " + profile.loaderVersion).append('\n');
        // The count is mods.size(), which includes entries whose enabled flag is false; those are
        // tagged DISABLED instead of being left out.
        List<ModFile> mods = InstalledMods.list(dir);
        sb.append("Mods (").append(mods.size()).append("):\n");
        for (ModFile m : mods) {
            sb.append("- ").append(m.title).append(" (id ").append(m.modId).append(", ").append(m.version)
                    .append(")").append(m.enabled ? "" : " DISABLED").append('\n');
        }
        // Same-id jars that are both enabled, as the launcher's own duplicate check sees them.
        if (!InstalledMods.duplicates(mods).isEmpty()) {
            // The line is written only when at least one id is found, with the ids joined by
            // commas.
            sb.append("Duplicate mod ids: ").append(String.join(", ", InstalledMods.duplicates(mods))).append('\n');
        }
        return sb.toString();
    }
}
