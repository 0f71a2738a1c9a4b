/*
 * Starts the whole launcher inside the test JVM through Launcher.main, with --dir pointed at a
 * temp folder, and picks out the MainWindow frame it opens. Both tests share that one window.
 * Method names fix the run order, so the rail test runs before the second-start test, which hides
 * the window and launches a second JVM. Component lookups are wrapped in edt so they run on the
 * event thread, and waitFor polls with a time limit in milliseconds.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.WindowDriver.click;
import static renvotor.ui.WindowDriver.edt;
import static renvotor.ui.WindowDriver.find;
import static renvotor.ui.WindowDriver.named;
import static renvotor.ui.WindowDriver.shownCard;
import static renvotor.ui.WindowDriver.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import renvotor.Launcher;

/**
 * The launcher starts as {@code java -jar} starts it (Launcher.main with --dir, a fresh folder), builds
 * MainWindow with its twenty tabs, shows each through the rail, raises itself for a second start and
 * writes no error into launcher.log.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MainWindowTest {

    /** The card each rail entry shows, in rail order (home is a plain panel). */
    private static final List<String> CARDS = List.of("JPanel", "AiPanel", "ProfilesPanel", "ModsPanel",
            "WorldsPanel", "VersionsPanel", "ServersPanel", "AccountsPanel", "FriendsPanel", "PartyPanel",
            "InboxPanel", "CalendarPanel", "SkinsPanel", "ScreenshotsPanel", "StatsPanel", "ResourcesPanel",
            "ProfilePanel", "UpdatesPanel", "SettingsPanel", "ConsolePanel");

    @TempDir
    static Path root;
    /**
     * Captured at class load, before the launcher runs, and put back in close().
     */
    static PrintStream out = System.out, err = System.err;
    static MainWindow win;

    @BeforeAll
    static void start() throws Exception {
        // Frames already open are recorded so WindowDriver.frame can pick out the MainWindow that
        // the launcher opens.
        List<java.awt.Frame> before = List.of(java.awt.Frame.getFrames());
        Launcher.main(new String[]{"--dir", root.toString()});
        win = WindowDriver.frame(MainWindow.class, before);
    }

    @AfterAll
    static void close() throws Exception {
        if (win != null) edt(win::dispose);
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void everyRailButtonShowsItsCard() throws Exception {
        List<Component> rail = edt(() -> find(win.getContentPane(), named("NavButton")));
        // The card container is found as the parent of the ConsolePanel.
        Container content = edt(() -> find(win.getContentPane(), c -> c instanceof ConsolePanel).get(0).getParent());
        assertEquals(20, rail.size());
        assertEquals(20, content.getComponentCount());
        // Walks the rail from the last entry to the first. Entry i must show the component at
        // index i of the card container, and that component's class name must match CARDS at i.
        for (int i = rail.size() - 1; i >= 0; i--) {
            int at = i;
            click(rail.get(i));
            waitFor(() -> shownCard(content) == content.getComponent(at), 5000, "card " + CARDS.get(i));
            assertEquals(CARDS.get(i), content.getComponent(i).getClass().getSimpleName());
        }
    }

    @Test
    void secondStartRaisesTheRunningWindow() throws Exception {
        // Hidden first so that the wait below passes only if the second start shows the window
        // again.
        edt(() -> win.setVisible(false));
        // The second launcher runs in its own JVM with the same classpath and --dir, with stderr
        // merged into stdout so that one read captures all it prints.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "renvotor.Launcher", "--dir", root.toString())
                .redirectErrorStream(true).start();
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        String said = new String(second.getInputStream().readAllBytes());
        // The process output is the assertion message, so a failed exit shows what the second
        // start printed.
        assertEquals(0, second.exitValue(), said);
        assertTrue(said.contains("RenvoTor"), said);
        waitFor(win::isShowing, 10_000, "the window raised again");

        // java -jar's start wrote its log into the folder, with no error in it
        String log = Files.readString(root.resolve("launcher.log"));
        // The log must hold the "=== " marker and none of the exception, stack-frame or
        // unexpected-error text.
        assertTrue(log.contains("=== "), log);
        for (String bad : List.of("Exception", "\tat ", "Непередбачена помилка")) assertFalse(log.contains(bad), log);
    }
}
