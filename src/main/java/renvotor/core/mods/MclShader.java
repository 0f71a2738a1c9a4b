package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Http;
import renvotor.util.Lang;

/**
 * Our shader package — "MCL Shader" — on top of Iris. Both Iris and the
 * pack (project mcl-shader) are looked up in the Modrinth catalog.
 */
public final class MclShader {

    /**
     * Holds only static members and is never instantiated.
     */
    private MclShader() {
    }

    public static final String IRIS = "iris";
    public static final String PACK_PROJECT = "mcl-shader";
    public static final String PACK_FILE = "MCL Shader.zip";

    /**
     * The pack is looked up under these catalog loader tags whatever loader the instance runs, so
     * a Fabric or NeoForge instance finds the same pack.
     */
    private static final List<String> PACK_LOADERS = List.of("iris", "optifine");

    /** Iris runs on Fabric, Quilt and NeoForge. */
    public static boolean supports(LoaderKind loader) {
        return loader == LoaderKind.FABRIC || loader == LoaderKind.QUILT
                || loader == LoaderKind.NEOFORGE;
    }

    /**
     * Whether Iris exists for this game version and loader: null when the
     * catalog lookup failed.
     */
    public static Boolean available(String gameVersion, LoaderKind loader) {
        // An unsupported loader answers false without touching the catalog. null is kept for a
        // failed lookup, so callers can tell "not available" from "unknown".
        if (!supports(loader)) {
            return false;
        }
        try {
            // Quilt is searched as Fabric, the same mapping install uses; keep both in step.
            return Modrinth.best(IRIS, gameVersion, Modrinth.loaders(
                    loader == LoaderKind.QUILT ? LoaderKind.FABRIC : loader)) != null;
        } catch (IOException | RuntimeException e) {
            // Runtime errors from the lookup also count as a failed lookup, not as "no Iris".
            return null;
        }
    }

    /** The oldest Quilt Loader that shaders run with. */
    public static final String MIN_QUILT = "0.30.0";

    /**
     * Only Quilt has a minimum. A null or unparsable version compares as 0 and fails, e.g.
     * "0.29.4-beta.1" reads as 0.29.4, which is below 0.30.0.
     */
    public static boolean loaderOk(LoaderKind loader, String loaderVersion) {
        if (loader != LoaderKind.QUILT) {
            return true;
        }
        return compare(loaderVersion, MIN_QUILT) >= 0;
    }

    /** A reason to block installing Iris, when its own loader is too old. */
    public static String loaderProblem(LoaderKind loader, String loaderVersion) {
        // An empty string means no problem; install checks isEmpty before throwing the text as the
        // exception message.
        if (loaderOk(loader, loaderVersion)) {
            return "";
        }
        return Lang.t("Quilt ") + loaderVersion
                + Lang.t(" видає модам застарілий Fabric Loader, ")
                + Lang.t("і шейдери з ним не запускаються. Потрібен Quilt ")
                + MIN_QUILT + Lang.t(" чи новіший — або Fabric.");
    }

    /**
     * Numeric, part by part, with missing parts taken as 0, so "0.30" equals "0.30.0" and "0.30.1"
     * beats "0.30.0".
     */
    private static int compare(String a, String b) {
        String[] x = clean(a);
        String[] y = clean(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /**
     * Everything from the first dash on is dropped, so "0.30.0-beta.2" compares equal to "0.30.0".
     * null becomes "", which splits to one empty part.
     */
    private static String[] clean(String version) {
        String s = version == null ? "" : version.trim();
        int dash = s.indexOf('-');
        if (dash >= 0) {
            s = s.substring(0, dash);
        }
        return s.split("\\.");
    }

    /**
     * Non-digits are stripped, so "0rc1" reads as 1. An empty part, or a digit run too long for an
     * int, gives 0.
     */
    private static int number(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean installed(Path instance) {
        return modFile(instance) != null;
    }

    /** The Iris mod jar in this instance, if one is installed. */
    public static Path modFile(Path instance) {
        // Unlike dropOlder, the prefixes here need no dash, and only ".jar" counts, so a
        // "*.jar.disabled" copy is not seen. The first match in listing order is returned.
        Path mods = instance.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return null;
        }
        try (Stream<Path> files = Files.list(mods)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.endsWith(".jar")
                        && (name.startsWith("mclshader") || name.startsWith("iris"))) {
                    return file;
                }
            }
        } catch (IOException e) {
            // treat as absent
        }
        return null;
    }

    /** Deletes the Iris mod jar. Returns true when something was removed. */
    public static boolean remove(Path instance) {
        Path mod = modFile(instance);
        if (mod == null) {
            return false;
        }
        try {
            // Removes just the one jar modFile found. Returns false when the file vanished between
            // listing and delete.
            return Files.deleteIfExists(mod);
        } catch (IOException e) {
            return false;
        }
    }

    /** What an install added and what it could not resolve. */
    public record Result(List<String> added, List<String> missed) {
    }

    /**
     * Installs Iris for the instance: the mod and its dependencies from
     * Modrinth, then optionally the MCL Shader pack into shaderpacks and
     * "enableShaders" into config/iris.properties.
     *
     * @param withPack also install our pack and switch shaders on
     * @return added dependencies and the ones left unresolved
     * @throws IOException when the instance's loader version is too old, or
     *                     Iris is not found or fails to install
     */
    public static Result install(Path instance, String gameVersion, LoaderKind loader,
                                 String loaderVersion,
                                 boolean withPack, Consumer<String> log) throws IOException {
        // The loader check runs before any catalog call, so a too-old Quilt fails fast with the
        // readable reason.
        String problem = loaderProblem(loader, loaderVersion);
        if (!problem.isEmpty()) {
            throw new IOException(problem);
        }
        // Quilt looks up Iris through the fabric list.
        List<String> loaders = Modrinth.loaders(
                loader == LoaderKind.QUILT ? LoaderKind.FABRIC : loader);
        if (log != null) {
            log.accept(Lang.t("Шукаємо Iris під ") + gameVersion + "…");
        }
        Modrinth.Version iris = Modrinth.best(IRIS, gameVersion, loaders);
        if (iris == null) {
            throw new IOException(
                    Lang.t("Для ") + gameVersion + Lang.t(" шейдери ще не вийшли"));
        }
        ModInstall.Result deps = ModInstall.installAll(
                instance, iris, "mod", gameVersion, loaders, Set.of(), log);

        // A new Iris installs next to the old one; move the predecessors out
        // of the way.
        dropOlder(instance, instance.resolve("mods").resolve(iris.file().name()), log);

        if (log != null) {
            log.accept(Lang.t("Iris установлено: ") + iris.file().name());
        }

        // A pack failure is logged and swallowed: Iris stays installed and the Result is still
        // returned. selectPack runs only after the download succeeded, so the config never names a
        // pack that is not on disk.
        if (withPack) {
            try {
                installPack(instance, gameVersion, log);
                selectPack(instance, PACK_FILE, log);
            } catch (IOException e) {
                // The loader is in, so a missing pack must not undo it: the
                // user can still put a pack of their choice into shaderpacks
                // and select it in the game.
                if (log != null) {
                    log.accept(Lang.t("Шейдерпак не встановлено: ")
                            + (e.getMessage() == null ? e.toString() : e.getMessage())
                            + Lang.t(". Iris у зборці лишається — покладіть будь-який пак ")
                            + Lang.t("у теку shaderpacks і виберіть у грі."));
                }
            }
        } else if (log != null) {
            log.accept(Lang.t("Шейдерпак не ставимо: покладіть свій у теку shaderpacks ")
                    + Lang.t("і виберіть у грі — Налаштування → Відео → Шейдери."));
        }
        // Fresh lists, detached from the ones installAll returned.
        return new Result(new ArrayList<>(deps.added()), new ArrayList<>(deps.missed()));
    }

    /**
     * Sets aside older Iris mods (mclshader-*.jar, iris-*.jar), keeping the
     * freshly installed {@code keep} file.
     */
    private static void dropOlder(Path instance, Path keep, Consumer<String> log) {
        // Only "mclshader-" and "iris-" jars are touched. A listing failure just ends the pass.
        Path mods = instance.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return;
        }
        try (Stream<Path> files = Files.list(mods)) {
            for (Path file : files.toList()) {
                // Skips the jar that was just installed.
                if (file.equals(keep)) {
                    continue;
                }
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.endsWith(".jar") && (name.startsWith("mclshader-")
                        || name.startsWith("iris-"))) {
                    ModInstall.keep(instance, file);
                    if (log != null) {
                        log.accept(Lang.t("Попередній мод шейдерів відкладено: ") + file.getFileName());
                    }
                }
            }
        } catch (IOException e) {
            // best effort
        }
    }

    /** Downloads our shader package into the instance's shaderpacks folder. */
    public static Path installPack(Path instance, String gameVersion,
                                   Consumer<String> log) throws IOException {
        Modrinth.Version pack = Modrinth.best(PACK_PROJECT, gameVersion, PACK_LOADERS);
        if (pack == null) {
            throw new IOException(
                    Lang.t("У каталозі немає шейдерпака під ") + gameVersion);
        }
        Path dir = instance.resolve("shaderpacks");
        Files.createDirectories(dir);
        // Fixed name: a reinstall lands on the same file, and selectPack can name it by PACK_FILE.
        Path file = dir.resolve(PACK_FILE);
        Http.download(pack.file().url(), file, pack.file().sha1(), null);
        if (log != null) {
            log.accept(Lang.t("Шейдерпак завантажено з каталогу: ")
                    + pack.name() + " (" + pack.file().name() + ")");
        }
        return file;
    }

    /** Points Iris at a shader pack and switches shaders on. */
    public static void selectPack(Path instance, String packFile,
                                  Consumer<String> log) throws IOException {
        // Rewrites the file: other lines keep their order, and any line starting exactly with
        // "shaderPack=" or "enableShaders=" is dropped. The new pair then goes at the end.
        Path properties = instance.resolve("config").resolve("iris.properties");
        List<String> lines = new ArrayList<>();
        if (Files.isRegularFile(properties)) {
            for (String line : Files.readAllLines(properties)) {
                if (!line.startsWith("shaderPack=") && !line.startsWith("enableShaders=")) {
                    lines.add(line);
                }
            }
        }
        lines.add("shaderPack=" + packFile);
        lines.add("enableShaders=true");
        // Creates config/ when the instance has never run Iris.
        Files.createDirectories(properties.getParent());
        Files.write(properties, lines);
        if (log != null) {
            log.accept(Lang.t("Шейдери увімкнено: ") + packFile);
        }
    }
}
