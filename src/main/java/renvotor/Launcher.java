package renvotor;

import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.SingleInstance;
import renvotor.core.cloud.CloudSync;
import renvotor.core.server.PortMapper;
import renvotor.ui.MainWindow;
import renvotor.ui.Theme;
import renvotor.util.Http;
import renvotor.util.Lang;

/**
 * Точка входу лаунчера.
 *
 * <p>Розбирає аргументи, готує теку лаунчера, мову, тему й журнал і відкриває
 * головне вікно.</p>
 */
public final class Launcher {

    public static void main(String[] args) {
        Path root = null;
        for (int i = 0; i < args.length; i++) {
            // A trailing --dir with no path after it is skipped, not treated as an error. The ++i
            // consumes the path so it is never read as an option. If --dir repeats, the last one
            // wins.
            if (("--dir".equals(args[i]) || "-d".equals(args[i])) && i + 1 < args.length) {
                root = Path.of(args[++i]);
            } else if ("--help".equals(args[i]) || "-h".equals(args[i])) {
                System.out.println("""
                        RenvoTor — a Minecraft launcher with every version.
                        RenvoTor — лаунчер Minecraft з усіма версіями.

                          --dir <path>   folder for versions, libraries and settings
                          --dir <шлях>   тека для версій, бібліотек і налаштувань
                          --help         this help / ця довідка
                        """);
                // --help prints and returns before any folder is prepared or the single-instance
                // claim is made.
                return;
            }
        }
        // Альтернатива --dir — системна властивість renvotor.root.
        if (root == null) {
            // This is read only when no --dir was given, so the command line wins over the
            // property. A blank value is ignored.
            String prop = System.getProperty("renvotor.root");
            if (prop != null && !prop.isBlank()) {
                root = Path.of(prop);
            }
        }
        if (root != null) {
            // When no root was given, setRoot is skipped and Dirs.root() keeps whatever it already
            // held.
            Dirs.setRoot(root);
        }
        Dirs.ensure(Dirs.root());

        // Якщо лаунчер уже запущено — будимо наявне вікно й виходимо.
        if (!SingleInstance.claim()) {
            // A second instance exits before settings load and before the log file is installed,
            // so this line goes to the console only.
            System.out.println("RenvoTor уже запущено — піднімаємо його вікно.");
            SingleInstance.wakeExisting();
            return;
        }

        // The antialiasing properties and the look and feel are set before any Swing component is
        // created, because Swing reads them on first use.
        tuneSwing();

        Settings settings = Settings.load();
        Lang.use(settings.language);               // обрану мову — до побудови будь-яких вікон
        Theme.applyFonts();                        // шрифти — одразу після
        Theme.PREMIUM = CloudSync.premiumOnDisk(settings);
        Theme.applyTheme(settings.theme);          // обрана тема — до побудови будь-яких вікон
        Theme.applyAccent(settings.accent);        // і акцент — теж до побудови вікон
        Http.configureProxy(settings.proxyType, settings.proxyHost, settings.proxyPort,
                settings.proxyUser, settings.proxyPassword); // заданий проксі — до першого з'єднання
        Accounts accounts = Accounts.load();
        // Load kept the format the file was already in. If this setting differs, setEncrypt
        // rewrites the file right away in the other format.
        accounts.setEncrypt(settings.encryptAccounts); // акаунти вже прочитані; це — як їх зберігатимемо
        Profiles profiles = Profiles.load();
        renvotor.core.server.Servers servers = renvotor.core.server.Servers.load();

        // Сервери, що лишилися від минулого запуску, зупиняємо ще до вікна.
        installLogFile();
        // From here on, output also goes to launcher.log. Errors printed while loading settings,
        // accounts, profiles and servers above reached the console only.
        int adopted = servers.stopLeftovers(System.out::println);
        if (adopted > 0) {
            System.out.println("Зупинено серверів від минулого запуску: " + adopted);
            // Відображені порти скидаємо явно.
            PortMapper.closeAll(System.out::println);
        }

        // Якщо щось спливло на фоновому потоці — краще побачити в консолі, ніж мовчки зникнути.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
            System.err.println("Непередбачена помилка у потоці " + th.getName());
            e.printStackTrace();
        });

        // Якщо при виході ще працюють сервери — зупиняємо їх і закриваємо
        // відображені порти.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Nothing is stopped or unmapped when no server is running. Ports are closed only
            // after stopAll returns.
            if (!servers.anyRunning()) return;
            System.out.println("Зупиняємо сервери перед виходом…");
            servers.stopAll(30);
            PortMapper.closeAll(System.out::println);
        }, "shutdown-servers"));

        SwingUtilities.invokeLater(() -> {
            // The window is built on the event thread. The listener is registered only after it
            // exists, so every wake request has a window to raise. showAgain is posted back to the
            // event thread because Swing components must be touched only there.
            MainWindow win = new MainWindow(settings, accounts, profiles, servers);
            win.setVisible(true);
            // А коли хтось підніме лаунчер ще раз — підіймемо ЦЕ вікно, у
            // тому вигляді, що в нього зараз.
            SingleInstance.listen(() -> SwingUtilities.invokeLater(win::showAgain));
        });
    }

    /**
     * Дублюємо консоль і у файл {@code launcher.log} у теці лаунчера. Кожен
     * принт іде і в консоль, і у файл.
     */
    private static void installLogFile() {
        try {
            // Logging is optional. Any failure here is swallowed and output stays console-only.
            java.nio.file.Path log = renvotor.core.Dirs.root().resolve("launcher.log");
            // проста ротація: задовгий лог видаляємо
            if (java.nio.file.Files.exists(log)
                    && java.nio.file.Files.size(log) > 2_000_000) {
                // A file over 2_000_000 bytes is deleted whole, with no backup kept. Below that,
                // each run appends.
                java.nio.file.Files.deleteIfExists(log);
            }
            // Append mode keeps earlier runs in the file. Autoflush writes each println at once.
            java.io.PrintStream file = new java.io.PrintStream(
                    new java.io.FileOutputStream(log.toFile(), true), true,
                    java.nio.charset.StandardCharsets.UTF_8);
            file.println();
            file.println("=== запуск " + java.time.LocalDateTime.now() + " ===");
            // The current System.out is captured before it is replaced. Out and err share one file
            // stream, so their lines land in the file in the order they were written.
            System.setOut(tee(System.out, file));
            System.setErr(tee(System.err, file));
        } catch (Exception ignored) {
            // без файлу лаунчер і далі живе — просто без журналу
        }
    }

    private static java.io.PrintStream tee(java.io.PrintStream a, java.io.PrintStream b) {
        // Text is encoded to UTF-8 once, by the outer stream. Both targets receive the same raw
        // bytes, so their own charsets are not applied.
        return new java.io.PrintStream(new java.io.OutputStream() {
            @Override public void write(int ch) { a.write(ch); b.write(ch); }
            @Override public void write(byte[] buf, int off, int len) {
                a.write(buf, off, len); b.write(buf, off, len);
            }
            @Override public void flush() { a.flush(); b.flush(); }
        }, true, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void tuneSwing() {
        // Вмикаємо згладжування шрифтів.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        try {
            // Крос-платформний вигляд (Metal).
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
            // без зміни L&F лаунчер і далі працюватиме
        }
    }
}
