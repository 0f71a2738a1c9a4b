/*
 * Lets the assistant design a new build and then installs that design as a profile. Each
 * propose_build call checks the model's arguments against loader and Modrinth data and picks
 * memory through Forecast. It then hands a Plan to the onPlan callback and returns a text reply
 * for the model. install later takes that Plan: it installs the loader, creates a Profile with an
 * isolated folder and subfolders, then installs each item with its dependencies, collecting titles
 * it could not install in Result.missed. A cancellation during the item installs deletes the new
 * folder and rethrows.
 */
package renvotor.core.ai;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * «Зібрати збірку з ШІ»: помічник складає план (версія гри, завантажувач, пам'ять, моди,
 * шейдери, ресурспаки) інструментом {@code propose_build}, діалог показує його, а
 * {@link #install} ставить за планом нову збірку. Додає збірку в список сам діалог.
 */
public final class BuildPlanner {

    /** План збірки, як його показує діалог. */
    public record Plan(String name, String minecraft, LoaderKind loader, String loaderVersion, int ramMb,
                       String summary, List<Item> items) {
    }

    /** Один пункт плану: проєкт Modrinth, тип (mod, resourcepack, shader), назва й навіщо він. */
    public record Item(String project, String type, String title, String reason) {
    }

    /** Створена збірка і те, чого не вдалося поставити (за назвами). */
    public record Result(Profile profile, List<String> missed) {
    }

    /**
     * Static helpers only.
     */
    private BuildPlanner() {
    }

    /**
     * onPlan is called once for each propose_build call that is not rejected, so one conversation
     * can deliver several plans; the tool description tells the model that each plan replaces the
     * previous one.
     */
    public static Conversation conversation(Profiles profiles, Servers servers, Settings settings,
                                            VersionIndex index, Consumer<Plan> onPlan) {
        List<Conversation.Tool> tools = new ArrayList<>();
        tools.add(Tools.launcherState(profiles, servers, settings, index));
        tools.add(Tools.gameVersions(index));
        tools.add(Tools.loaderVersions());
        // Search is unfiltered because no game version or loader has been chosen when the
        // conversation starts.
        tools.add(Tools.searchMods(null, List.of()));
        tools.add(Tools.modVersion());
        tools.add(proposeBuild(onPlan));

        // %s is filled with the Lang.t label of the install button before TclAi.rules() is
        // appended, so percent signs in the rules text are never read as format codes.
        String system = """
                You are the build designer inside RenvoTor, a Minecraft launcher. The user describes the game they want; you design a new build (modpack) for it: a Minecraft version, a mod loader, the memory to give it, and a list of Modrinth projects (mods, shaders, resource packs) that work together.

                Call get_launcher_state first to see the computer: a weak machine gets performance mods and fewer heavy mods or shaders. Pick one game version and loader that most of the wanted mods support; confirm the loader with list_loader_versions and every project with search_mods and check_mod_version for that version and loader. Shaders need a shader loader mod (Iris on Fabric/Quilt). Then call propose_build with the whole plan; required dependencies are added automatically, so list only what the user will notice. If propose_build rejects items, replace or drop them and propose again. When the user asks for changes, propose the updated plan again. After proposing, tell the user in a few words what is in it and that the "%s" button installs it. Be concise.
                """.formatted(Lang.t("Зібрати")) + TclAi.rules();
        // No history Json is passed, unlike the general tab.
        return new Conversation(() -> system, tools).feature(AiAccess.BUILD);
    }

    private static Conversation.Tool proposeBuild(Consumer<Plan> onPlan) {
        // JSON Schema for one plan entry, in which reason is optional. The handler still
        // normalises type and falls back on the project id or the catalog name for the title.
        Json item = Json.object().put("type", "object")
                .put("properties", Json.object()
                        .put("project", Json.object().put("type", "string").put("description", "Modrinth project id or slug"))
                        .put("type", Json.object().put("type", "string").put("description", "mod | resourcepack | shader"))
                        .put("title", Json.object().put("type", "string").put("description", "Project title"))
                        .put("reason", Json.object().put("type", "string").put("description", "Why it is in the build, one short sentence")))
                .put("required", Json.array().add("project").add("type").add("title"));
        // ram_mb and loader_version are optional, and the handler fills both in when they are
        // missing or unusable.
        Json properties = Json.object()
                .put("name", Json.object().put("type", "string").put("description", "Short build name"))
                .put("minecraft", Json.object().put("type", "string").put("description", "Minecraft version, e.g. 1.21.1"))
                .put("loader", Json.object().put("type", "string").put("description", "fabric, quilt, forge, neoforge or vanilla"))
                .put("loader_version", Json.object().put("type", "string").put("description", "Loader version; empty to pick the recommended one"))
                .put("ram_mb", Json.object().put("type", "integer").put("description", "Memory for the game in MB, multiple of 512"))
                .put("summary", Json.object().put("type", "string").put("description", "Two or three sentences about the build"))
                .put("items", Json.object().put("type", "array").put("items", item));
        // Although name, minecraft and loader are required by the schema, the handler still
        // defaults a blank name and rejects a blank version or an unknown loader.
        Json schema = Json.object().put("type", "object").put("properties", properties)
                .put("required", Json.array().add("name").add("minecraft").add("loader").add("summary").add("items"));
        return new Conversation.Tool("propose_build",
                "Show the user the build plan. It replaces any earlier plan. Every item is checked against the "
                        + "Modrinth catalog for the chosen game version and loader; items without a compatible "
                        + "build are left out and listed in the reply.",
                schema,
                args -> {
                    // Checks run in order: missing version, unknown loader, then a non-vanilla
                    // loader with no builds for mc. A rejection returns text to the model and
                    // onPlan is not called.
                    String mc = args.get("minecraft").string("").trim();
                    LoaderKind kind = Tools.loaderOf(args.get("loader").string(""));
                    if (mc.isEmpty()) return "Rejected: no Minecraft version given.";
                    if (kind == null) return "Rejected: unknown loader. Use fabric, quilt, forge, neoforge or vanilla.";
                    List<String> notes = new ArrayList<>();
                    String asked = args.get("loader_version").string("").trim();
                    String loaderVersion = "";
                    if (kind != LoaderKind.VANILLA) {
                        // An empty list rejects the whole plan, since no item can be installed
                        // without the loader.
                        List<LoaderVersion> builds = Loaders.list(kind, mc);
                        if (builds.isEmpty()) {
                            return "Rejected: " + kind.title + " has no builds for Minecraft " + mc
                                    + ". Pick another version or loader.";
                        }
                        // An unknown loader version is dropped, so install picks the recommended one.
                        if (builds.stream().anyMatch(b -> b.id().equals(asked))) {
                            loaderVersion = asked;
                        } else if (!asked.isEmpty()) {
                            // For example, an asked 0.99.0 that is not among the build ids leaves
                            // loaderVersion empty and adds a note; an empty asked leaves it empty
                            // with no note.
                            notes.add("loader version " + asked + " does not exist, the recommended one will be used");
                        }
                    }

                    List<Item> items = new ArrayList<>();
                    List<String> rejected = new ArrayList<>();
                    // Item order is kept, and install later goes through the items in this same
                    // order.
                    for (Json entry : args.get("items")) {
                        String project = entry.get("project").string("").trim();
                        String type = type(entry.get("type").string("mod"));
                        String title = entry.get("title").string(project);
                        // A blank project is skipped without appearing in the rejected list.
                        if (project.isEmpty()) continue;
                        // Only mods are filtered by loader. Resource packs and shaders are looked
                        // up with an empty loader list, so they can pass for vanilla too.
                        boolean mod = Modrinth.MOD.equals(type);
                        // Vanilla cannot load mods at all, so a mod there is rejected without a lookup.
                        Modrinth.Version v = mod && kind == LoaderKind.VANILLA ? null
                                : Modrinth.best(project, mc, mod ? Modrinth.loaders(kind) : List.of());
                        // A project with no version for mc, or a mod on vanilla, is listed as
                        // title [project] and left out, while the rest of the plan is still shown.
                        if (v == null) {
                            rejected.add(title + " [" + project + "]");
                            continue;
                        }
                        // A blank title falls back on the catalog version's name; an absent one
                        // already defaulted to the project id above.
                        items.add(new Item(project, type, title.isBlank() ? v.name() : title,
                                entry.get("reason").string("")));
                    }

                    // A missing or non-positive ram_mb is replaced by Forecast.wants, which is
                    // given whether a loader is used and the number of accepted items, not
                    // rejected ones.
                    int wanted = args.get("ram_mb").asInt(0);
                    if (wanted <= 0) wanted = Forecast.wants(kind != LoaderKind.VANILLA, items.size());
                    // Rounded up to 512 MB and kept within what this computer can give.
                    int ram = Forecast.advise(wanted, OS.totalRamMb());

                    String name = args.get("name").string("").trim();
                    // items is copied into an unmodifiable list, so the dialog's plan is
                    // unaffected by later changes to the local list. For example, no name with mc
                    // 1.21.1 gives the name Minecraft 1.21.1.
                    Plan plan = new Plan(name.isEmpty() ? "Minecraft " + mc : name, mc, kind, loaderVersion, ram,
                            args.get("summary").string("").trim(), List.copyOf(items));
                    // The plan is shown even when items were rejected; the model learns about
                    // rejections only from the reply built below.
                    onPlan.accept(plan);

                    StringBuilder reply = new StringBuilder("Plan shown to the user: ").append(plan.name())
                            .append(", Minecraft ").append(mc).append(", ").append(kind.title)
                            .append(loaderVersion.isEmpty() ? "" : " " + loaderVersion)
                            .append(", ").append(ram).append(" MB, ").append(items.size()).append(" item(s).");
                    // For example, ram_mb 7000 rounds up to 14 × 512 = 7168 if the computer allows
                    // it, so ram differs from wanted and the model is told. The same applies when
                    // a Forecast.wants value is changed by advise.
                    if (ram != wanted) reply.append(" Memory adjusted to this computer: ").append(ram).append(" MB.");
                    if (!rejected.isEmpty()) {
                        // The loader title is left out of this message for vanilla.
                        reply.append("\nRejected (no build for ").append(mc)
                                .append(kind == LoaderKind.VANILLA ? "" : " " + kind.title)
                                .append("), left out: ").append(String.join(", ", rejected))
                                .append(". Replace them or drop them and propose again.");
                    }
                    for (String note : notes) reply.append("\nNote: ").append(note).append('.');
                    return reply.toString();
                });
    }

    /** The item type as the dialog and ModInstall know it; anything unknown counts as a mod. */
    private static String type(String raw) {
        // Locale.ROOT keeps the lowercasing independent of the system language. For example, "
        // Shaders " becomes shaders and maps to Modrinth.SHADER, while mods or an empty string
        // become Modrinth.MOD.
        String t = raw.trim().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "shader", "shaders", "shaderpack" -> Modrinth.SHADER;
            case "resourcepack", "resourcepacks", "texturepack" -> Modrinth.RESOURCEPACK;
            default -> Modrinth.MOD;
        };
    }

    /**
     * Ставить збірку за планом: завантажувач, нова ізольована тека, кожен пункт з Modrinth разом
     * із залежностями. Не додає збірку в список — це робить викликач. Скасування прибирає теку.
     */
    public static Result install(Plan plan, Profiles profiles, Settings settings, VersionIndex index,
                                 Progress progress) throws IOException {
        // plan.loaderVersion() may be null or blank, in which case a build is chosen here. The
        // install fails with IOException when the loader has no builds for mc.
        LoaderKind kind = plan.loader();
        String mc = plan.minecraft();
        String build = plan.loaderVersion() == null ? "" : plan.loaderVersion();
        if (kind != LoaderKind.VANILLA && build.isBlank()) {
            List<LoaderVersion> builds = Loaders.list(kind, mc);
            if (builds.isEmpty()) {
                throw new IOException(kind.title + Lang.t(" не має збірок для Minecraft ") + mc);
            }
            // The first recommended build, else the last stable one, else the first.
            LoaderVersion picked = builds.get(0);
            // For example, [a, b stable, c stable, d recommended] picks d; [a, b stable, c stable]
            // picks c; with neither flag set, a stays.
            for (LoaderVersion b : builds) {
                if (b.recommended() || b.stable()) {
                    picked = b;
                    if (b.recommended()) break;
                }
            }
            build = picked.id();
        }
        progress.status(kind == LoaderKind.VANILLA
                ? Lang.t("Готуємо версію ") + mc
                : Lang.t("Ставимо ") + kind.title + " " + build);
        // Loaders.install returns the version id the profile launches. A cancel caught right after
        // it happens before the build folder is created, so there is no folder to delete.
        String versionId = Loaders.install(kind, mc, build, index, settings, progress);
        progress.checkCancelled();

        Profile profile = new Profile();
        profile.name = plan.name();
        profile.versionId = versionId;
        profile.loader = kind.name();
        profile.loaderVersion = kind == LoaderKind.VANILLA ? "" : build;
        profile.ramMb = plan.ramMb();
        // The hue comes from the name's hash, so the same name gives the same hue.
        profile.hue = Math.abs(profile.name.hashCode()) % 360;
        profile.note = Lang.t("зібрано помічником ШІ");
        Path dir = profiles.isolatedDirFor(profile);
        profile.gameDir = dir.toAbsolutePath().toString();
        // createDirectories also creates dir itself and does nothing for folders that already
        // exist.
        Files.createDirectories(dir.resolve("mods"));
        Files.createDirectories(dir.resolve("resourcepacks"));
        Files.createDirectories(dir.resolve("shaderpacks"));
        Files.createDirectories(dir.resolve("saves"));

        List<String> missed = new ArrayList<>();
        List<String> modLoaders = Modrinth.loaders(kind);
        // done holds Modrinth project ids and is shared with ModInstall.installAll across all
        // items, in insertion order.
        Set<String> done = new LinkedHashSet<>();
        List<Item> items = plan.items();
        try {
            for (int i = 0; i < items.size(); i++) {
                progress.checkCancelled();
                Item item = items.get(i);
                // The byte counter is reused as an item counter: before item i it shows i of n,
                // and after the loop it shows n of n.
                progress.bytes(i, items.size());
                progress.status(Lang.t("Ставимо ") + item.title() + "  (" + (i + 1) + "/" + items.size() + ")");
                // Only mods get the loader filter, matching how propose_build checked them.
                List<String> loaders = Modrinth.MOD.equals(item.type()) ? modLoaders : List.of();
                try {
                    // The catalog is queried again at install time, so an item accepted in the
                    // plan is counted as missed if no version is found now.
                    Modrinth.Version version = Modrinth.best(item.project(), mc, loaders);
                    if (version == null) {
                        missed.add(item.title());
                        continue;
                    }
                    // A project the plan lists twice is installed once.
                    if (done.contains(version.projectId())) continue;
                    ModInstall.Result result = ModInstall.installAll(dir, version, item.type(), mc, loaders,
                            done, progress::log);
                    // The project id is recorded only after installAll returns. If installAll
                    // throws, the item counts as missed, and a later entry for the same project
                    // tries again.
                    done.add(version.projectId());
                    // Names reported by ModInstall are added to the missed list next to the item
                    // titles missed here.
                    missed.addAll(result.missed());
                } catch (IOException e) {
                    // An IOException on one item is logged and counted as missed, and the loop
                    // moves on to the next item.
                    missed.add(item.title());
                    progress.log(Lang.t("Не вдалося поставити ") + item.title() + ": " + e.getMessage());
                }
            }
            progress.bytes(items.size(), items.size());
        } catch (Progress.Cancelled cancelled) {
            removeTree(dir); // скасовано — не лишаємо півзібрану теку
            // Rethrowing after cleanup means no Result is returned, so the caller gets no profile.
            throw cancelled;
        }
        progress.log(Lang.t("Збірку «") + profile.name + Lang.t("» зібрано у ") + dir);
        return new Result(profile, missed);
    }

    /**
     * Deletes children before parents by walking the sorted paths in reverse, since a directory
     * can be removed only when empty. Any IOException or UncheckedIOException stops the loop and
     * is ignored, so part of the tree may remain.
     */
    private static void removeTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException | UncheckedIOException ignored) {
            // best effort
        }
    }
}
