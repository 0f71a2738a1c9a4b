package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.core.GameVersion;
import renvotor.core.skins.InGameSkin;
import renvotor.util.Lang;

/**
 * The MCL Skin mod. mclskin.jar lives in the launcher's resources and is
 * copied into an instance on request; existence then follows from the file.
 */
public final class MclSkin {

    private MclSkin() {
    }

    /**
     * FILE is then "mclskin-15.0.1.jar". putJar matches it exactly to tell the current build from
     * an older one.
     */
    public static final String VERSION = "15.0.1";
    public static final String FILE = "mclskin-" + VERSION + ".jar";

    private static final String RESOURCE = "/renvotor/mods/mclskin.jar";

    /**
     * Matched against the lowercased name. A ".jar.disabled" file does not match, so a disabled
     * skin mod counts as absent.
     */
    private static final Pattern KNOWN =
            Pattern.compile("^(mclskin|customskinloader).*\\.jar$");

    /** True for 1.14 and newer, and for snapshots from 18w43 on. */
    public static boolean supports(String gameVersion) {
        return supportsGame(GameVersion.of(gameVersion));
    }

    private static boolean supportsGame(String version) {
        // Only major and minor count: "1.14.4" and "2.0" pass, "1.8.9" fails.
        Matcher numeric = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(version);
        if (numeric.find()) {
            return Integer.parseInt(numeric.group(1)) > 1
                    || Integer.parseInt(numeric.group(2)) >= 14;
        }
        // Snapshots: 18w43 and later.
        Matcher snapshot = Pattern.compile("^(\\d\\d)w(\\d\\d)").matcher(version);
        if (snapshot.find()) {
            int year = Integer.parseInt(snapshot.group(1));
            int week = Integer.parseInt(snapshot.group(2));
            return year > 18 || year == 18 && week >= 43;
        }
        return false;
    }

    public static boolean installed(Path instance) {
        return modFile(instance) != null;
    }

    /** The MCL Skin (or CustomSkinLoader) jar in this instance, if any. */
    public static Path modFile(Path instance) {
        Path mods = instance.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return null;
        }
        try (Stream<Path> files = Files.list(mods)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (KNOWN.matcher(name).matches()) {
                    return file;
                }
            }
        } catch (IOException e) {
            // treat as absent
        }
        return null;
    }

    /**
     * Puts mclskin.jar into the instance's mods folder, replacing an older
     * MCL Skin jar, then configures the mod. A CustomSkinLoader already in
     * place is left as it is.
     */
    public static Path install(Path instance, Consumer<String> log) throws IOException {
        // The jar is in place before configuring. A configure failure is only logged and does not
        // fail the install.
        Path jar = putJar(instance, log);
        configure(instance, log);
        return jar;
    }

    private static Path putJar(Path instance, Consumer<String> log) throws IOException {
        Path existing = modFile(instance);
        if (existing != null) {
            String name = existing.getFileName().toString();
            // Same build already present: no copy, but configure still runs.
            if (name.equals(FILE)) {
                return existing;
            }
            // Any KNOWN match not starting with "mclskin" is returned untouched, and no MCL Skin
            // jar is added.
            if (!name.toLowerCase(Locale.ROOT).startsWith("mclskin")) {
                // A CustomSkinLoader: leave it be. Two skin mods in one
                // instance would be a conflict.
                if (log != null) {
                    log.accept(Lang.t("Мод для скінів уже стоїть у зборці: ") + name);
                }
                return existing;
            }
            // The old jar goes before the copy. If the resource is missing or the copy throws, the
            // instance is left without an MCL Skin jar.
            Files.deleteIfExists(existing);
            if (log != null) {
                log.accept(Lang.t("Прибрано старий мод скінів: ") + name);
            }
        }
        Path mods = instance.resolve("mods");
        Files.createDirectories(mods);
        Path jar = mods.resolve(FILE);
        try (InputStream in = MclSkin.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException(Lang.t("У лаунчері немає вбудованого мода скінів"));
            }
            // Overwrites a leftover file of the same name.
            Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
        }
        if (log != null) {
            log.accept(Lang.t("Мод MCL Skin установлено: ") + jar);
        }
        return jar;
    }

    /** Configures the mod for the instance; a failure is only logged. */
    private static void configure(Path instance, Consumer<String> log) {
        try {
            InGameSkin.configure(instance, log);
        } catch (IOException e) {
            if (log != null) {
                log.accept(Lang.t("Не вдалося налаштувати мод скінів: ")
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
    }

    /** Deletes the mod jar. Returns true when something was removed. */
    public static boolean remove(Path instance) {
        // Removes whichever skin mod modFile finds, a CustomSkinLoader included.
        Path mod = modFile(instance);
        if (mod == null) {
            return false;
        }
        try {
            return Files.deleteIfExists(mod);
        } catch (IOException e) {
            return false;
        }
    }
}
