package renvotor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Єдина карта файлової системи: лаунчер тримає все в одному корені –
 * у versions/ лежать jar і json версій, у libraries/, assets/, runtime/ –
 * спільні для всіх версій ресурси.
 */
public final class Dirs {

    /**
     * Holds the OS default until setRoot is called.
     */
    private static Path root = OS.defaultRoot();

    private Dirs() {}

    public static Path root() { return root; }

    /**
     * The root is stored absolute and normalized. Every getter below resolves against the current
     * root on each call, so paths obtained before a change keep pointing at the old root.
     */
    public static void setRoot(Path newRoot) { root = newRoot.toAbsolutePath().normalize(); }

    public static Path versions() { return root.resolve("versions"); }

    public static Path version(String id) { return versions().resolve(id); }

    public static Path libraries() { return root.resolve("libraries"); }

    public static Path assets() { return root.resolve("assets"); }

    public static Path assetObjects() { return assets().resolve("objects"); }

    public static Path assetIndexes() { return assets().resolve("indexes"); }

    public static Path assetVirtual(String indexId) {
        return assets().resolve("virtual").resolve(indexId);
    }

    public static Path runtimes() { return root.resolve("runtime"); }

    public static Path cache() { return root.resolve("cache"); }

    public static Path stats() { return root.resolve("stats"); }

    public static Path settingsFile() { return root.resolve("launcher.json"); }

    public static Path accountsFile() { return root.resolve("accounts.json"); }

    public static Path skinCache() { return cache().resolve("skins"); }

    public static Path iconCache() { return cache().resolve("icons"); }

    /** Файл зі збереженими подіями. */
    public static Path eventsFile() { return root.resolve("events.json"); }

    /** Каталог локальних скінів та їхнього реєстру. */
    public static Path skins() { return root.resolve("skins"); }

    /** Реєстр локальних скінів. */
    public static Path skinsFile() { return skins().resolve("skins.json"); }

    /** Створює каталог (разом із батьками) і повертає його, щоб писати в
     *  один рядок: Dirs.ensure(Dirs.versions()). */
    public static Path ensure(Path dir) {
        try {
            Files.createDirectories(dir);
            return dir;
        } catch (IOException exception) {
            // Wrapped as unchecked so ensure can be used inline inside expressions.
            throw new RuntimeException(Lang.t("Не вдалося створити теку ") + dir, exception);
        }
    }

    /** Атомарний запис тексту: спершу сусідній &lt;файл&gt;.tmp, тоді перейменування –
     *  збій посередині ніколи не лишає пошкоджений json. */
    public static void writeString(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits next to the target, so the move is a rename inside one directory
        // and replaces any existing file.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static String readString(Path file) throws IOException {
        // Reads as UTF-8, matching writeString.
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** Копія файлу, який не вдалося прочитати повністю, поруч як &lt;файл&gt;.broken-&lt;мс&gt;:
     *  наступний writeString тоді не затре те, що не прочиталося. */
    public static void keepCopy(Path file) {
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis()),
                    StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException | RuntimeException e) {
            System.err.println(e.getMessage());
        }
    }
}
