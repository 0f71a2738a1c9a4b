package renvotor.util;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Відомості про платформу в тих назвах, якими їх пишуть маніфести Mojang, а також
 * буфер обміну й браузер. Жоден метод не кидає перевірюваних винятків.
 */
public final class OS {

    private OS() {}

    private static final String RAW_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String RAW_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    public static final boolean WINDOWS = RAW_NAME.startsWith("windows");
    public static final boolean MAC = RAW_NAME.startsWith("mac") || RAW_NAME.startsWith("darwin");

    /** Назва ОС у правилах і natives маніфестів: "windows", "osx" або "linux". */
    public static final String NAME = WINDOWS ? "windows" : MAC ? "osx" : "linux";

    /** Версія ОС (os.version); правила маніфестів зіставляють її з регулярним виразом. */
    public static final String VERSION = System.getProperty("os.version", "");

    /** Архітектура: "x86_64", "x86", "arm64", "arm32" або сире os.arch для інших. */
    public static final String ARCH = switch (RAW_ARCH) {
        case "amd64", "x86_64", "x64" -> "x86_64";
        case "x86", "i386", "i486", "i586", "i686" -> "x86";
        case "aarch64", "arm64" -> "arm64";
        default -> RAW_ARCH.startsWith("arm") ? "arm32" : RAW_ARCH;
    };

    public static final boolean BIT64 = RAW_ARCH.contains("64")
            || "64".equals(System.getProperty("sun.arch.data.model"));

    /** Підставляється замість ${arch} у класифікаторах natives. */
    public static final String NATIVES_ARCH_BITS = BIT64 ? "64" : "32";

    /** Ключ платформи в індексі рантаймів Java від Mojang (all.json). */
    public static String javaRuntimeOs() {
        if (WINDOWS) return "arm64".equals(ARCH) ? "windows-arm64" : BIT64 ? "windows-x64" : "windows-x86";
        if (MAC) return "arm64".equals(ARCH) ? "mac-os-arm64" : "mac-os";
        return BIT64 ? "linux" : "linux-i386";
    }

    /** Ім'я виконуваного файлу java у bin/: на Windows — javaw.exe, без вікна консолі. */
    public static String javaExecutableName() {
        return WINDOWS ? "javaw.exe" : "java";
    }

    /** Тека лаунчера за замовчуванням, коли не задано ні --dir, ні renvotor.root. */
    public static Path defaultRoot() {
        String home = System.getProperty("user.home", ".");
        if (WINDOWS) {
            String appData = System.getenv("APPDATA");
            return Path.of(appData != null && !appData.isBlank() ? appData : home, ".renvotor");
        }
        if (MAC) return Path.of(home, "Library", "Application Support", "renvotor");
        return Path.of(home, ".renvotor");
    }

    /**
     * Значення першого з названих геттерів com.sun.management.OperatingSystemMXBean, що
     * спрацював на цій платформі; від'ємне число, якщо жоден.
     */
    public static double osNumber(String... getterNames) {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (!(bean instanceof com.sun.management.OperatingSystemMXBean)) return -1;
        for (String name : getterNames) {
            try {
                // Looked up on the exported interface: the implementation class is not accessible.
                Method m = com.sun.management.OperatingSystemMXBean.class.getMethod(name);
                Object value = m.invoke(bean);
                if (value instanceof Number n && n.doubleValue() >= 0) return n.doubleValue();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Not on this JDK; try the next name.
            }
        }
        return -1;
    }

    /** Фізична пам'ять у МБ; 0 або менше, якщо її не вдалося прочитати. */
    public static int totalRamMb() {
        double bytes = osNumber("getTotalMemorySize", "getTotalPhysicalMemorySize");
        return bytes > 0 ? (int) (bytes / (1024 * 1024)) : 0;
    }

    /** Відкриває адресу в браузері; будь-яку невдачу мовчки ковтає. */
    public static void openBrowser(String url) {
        if (url == null || url.isBlank()) return;
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception | Error ignored) {
            // Fall through to the platform command.
        }
        try {
            String[] cmd = WINDOWS ? new String[]{"rundll32", "url.dll,FileProtocolHandler", url}
                    : MAC ? new String[]{"open", url}
                    : new String[]{"xdg-open", url};
            new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception ignored) {
            // No browser could be started; nothing else to try.
        }
    }

    /** Кладе текст у системний буфер обміну; невдачу мовчки ковтає. */
    public static void copyToClipboard(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text == null ? "" : text), null);
        } catch (Exception | Error ignored) {
            // Headless or the clipboard is busy.
        }
    }

    /** Текст із системного буфера обміну, або "". */
    public static String pasteFromClipboard() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return data instanceof String s ? s : "";
        } catch (Exception | Error ignored) {
            return "";
        }
    }
}
