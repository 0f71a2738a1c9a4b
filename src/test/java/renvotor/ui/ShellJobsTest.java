/*
 * Opens the full main window and drives its shell as a user would: tab hotkeys, the account chip,
 * the window-control glyphs, dragging, closing with saved state, quick search, the quiet-mode bell
 * with its notices, confirming a close while a server runs, and the tray menu. One temporary root
 * serves every test in the class, so settings, inbox and servers saved by one test are seen by the
 * next. exitStatus catches program exits and turns System.exit into a recorded status. After each
 * test, down() stops servers, disposes the window and removes tray icons, so each test finds only
 * its own icon.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static renvotor.ui.WindowDriver.click;
import static renvotor.ui.WindowDriver.dialog;
import static renvotor.ui.WindowDriver.edt;
import static renvotor.ui.WindowDriver.find;
import static renvotor.ui.WindowDriver.key;
import static renvotor.ui.WindowDriver.named;
import static renvotor.ui.WindowDriver.open;
import static renvotor.ui.WindowDriver.shownCard;
import static renvotor.ui.WindowDriver.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.ProfileId;
import renvotor.core.Progress;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.inbox.Inbox;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.util.Lang;
import stubs.Stubs;

/**
 * The window's shell through MainWindow as a user drives it: hotkeys and the account chip, quick
 * search, the quiet bell, the title-bar glyphs and close, the tray menu and its pop-ups. The rail
 * and a second start are in MainWindowTest. The tray jobs run where the display has a tray.
 */
class ShellJobsTest {

    /**
     * Static so that BeforeAll can point Dirs at it once; JUnit gives one such folder to the whole
     * class.
     */
    @TempDir static Path root;
    /**
     * The platform's menu shortcut modifier, Ctrl on most systems and Command on macOS, so the "3"
     * hotkey is pressed with the right key.
     */
    static final int MENU = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    MainWindow win;
    Servers servers;

    @BeforeAll
    static void up() {
        // Runs once, before any window opens.
        Stubs.start();
        Dirs.setRoot(root);
    }

    @AfterEach
    void down() throws Exception {
        // Servers are stopped first so no server process outlives the test.
        if (servers != null) servers.stopAll(10);
        if (win != null) edt(win::dispose);
        // Leftover icons would spoil trayMenu's choice of the last icon as its own.
        if (SystemTray.isSupported()) for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons()) SystemTray.getSystemTray().remove(t);
    }

    /** Ctrl+3 and the account chip switch tabs. Glyphs, double-click, drag; close saves and quits, and the window reopens on the last tab. */
    @Test
    void hotkeysWindowControlsCloseAndReopen() throws Exception {
        win = open(Settings.load(), Accounts.load(), Profiles.load(), Servers.load());
        // The card container, reused to check which tab is shown.
        Container content = content(win);
        key(win.getContentPane(), KeyEvent.VK_3, MENU);
        waitFor(() -> shownCard(content) instanceof ProfilesPanel, 5000, "Ctrl+3");
        click(edt(() -> find(win.getContentPane(), named("AccountChip")).get(0)));
        waitFor(() -> shownCard(content) instanceof AccountsPanel, 5000, "chip");

        // Component 0 of the content pane is the custom title bar that holds the glyphs.
        JComponent title = (JComponent) win.getContentPane().getComponent(0);
        List<Component> glyphs = edt(() -> find(title, c -> c instanceof Ui.IconBtn)); // min, max, close
        // maximise and minimise need a window manager that grants those states
        boolean states = Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH);
        if (states) {
            click(glyphs.get(1));
            waitFor(() -> win.getExtendedState() == Frame.MAXIMIZED_BOTH, 5000, "maximised");
            // A double-click on the title bar must restore the maximised window.
            mouse(title, MouseEvent.MOUSE_CLICKED, 2, 0, 0);
            waitFor(() -> win.getExtendedState() == Frame.NORMAL, 5000, "double-click restores");
        }
        // the grab offset is taken in the title bar and applied to the frame's corner
        java.awt.Point grab = edt(title::getLocationOnScreen);
        // Expected position: the press lands at local (10,10) and the drag at (50,40), a move of
        // 40 by 30 from where the title bar sat on screen.
        int x = grab.x + 40, y = grab.y + 30;
        mouse(title, MouseEvent.MOUSE_PRESSED, 1, 0, 0);
        mouse(title, MouseEvent.MOUSE_DRAGGED, 1, 40, 30);
        waitFor(() -> win.getX() == x && win.getY() == y, 5000, "moved");
        if (states) {
            click(glyphs.get(0));
            waitFor(() -> (win.getExtendedState() & Frame.ICONIFIED) != 0, 5000, "minimised");
            // showAgain must bring the minimised window back.
            edt(win::showAgain);
            waitFor(() -> (win.getExtendedState() & Frame.ICONIFIED) == 0, 5000, "shown again");
        }

        // The close glyph must exit with status 0; exitStatus catches the exit so the test can go
        // on.
        assertEquals(0, exitStatus(() -> click(glyphs.get(2))));
        assertFalse(win.isDisplayable());
        Settings saved = Settings.load();
        // The last tab, accounts from the chip, and the dragged x are saved on close.
        assertEquals("accounts", saved.lastTab);
        assertEquals(x, saved.launcherX);
        // Reopens with the saved settings to check that the tab and the position are restored.
        win = open(saved, Accounts.load(), Profiles.load(), Servers.load());
        assertTrue(edt(() -> shownCard(content(win)) instanceof AccountsPanel));
        assertEquals(x, win.getX());
    }

    /** Ctrl+K finds a tab and a server, and three typed characters ask the assistant. */
    @Test
    void quickSearchOpensTabsServersAndAsksAi() throws Exception {
        servers = Servers.load();
        ServerInstance server = new ServerInstance();
        server.name = "Skyblock";
        servers.add(server);
        win = open(Settings.load(), Accounts.load(), Profiles.load(), servers);
        Container content = content(win);

        search(Lang.t("Версії"));
        waitFor(() -> shownCard(content) instanceof VersionsPanel, 5000, "versions");
        // Lowercase "sky" must find the server named Skyblock.
        search("sky");
        waitFor(() -> shownCard(content) instanceof ServersPanel, 5000, "server");
        // Text that names no tab or server goes to the assistant as a question.
        search("why does my game lag");
        waitFor(() -> shownCard(content) instanceof AiPanel, 5000, "ai");
        // A UserBubble in the assistant panel shows that the question was sent.
        waitFor(() -> !find((Container) shownCard(content), named("UserBubble")).isEmpty(), 5000, "question asked");
    }

    /** The bell switches quiet mode and saves it; a new notice pops up unless quiet, and is filed either way. */
    @Test
    void quietBellAndTrayPopups() throws Exception {
        Settings settings = Settings.load();
        settings.quietMode = false;
        servers = Servers.load();
        ServerInstance refused = new ServerInstance(); // starts with the launcher, without the EULA: a notice
        refused.name = "No EULA";
        refused.startWithLauncher = true;
        servers.add(refused);
        // Notices are counted per owner, so the count is taken before the window opens and
        // compared after.
        String owner = ProfileId.current(settings);
        int before = Inbox.load().of(owner).size();
        win = open(settings, Accounts.load(), Profiles.load(), servers);

        // Opening the window starts the server, and its refusal files one notice.
        waitFor(() -> Inbox.load().of(owner).size() == before + 1, 10_000, "notice filed");
        // Pop-ups are checked only where the display has a tray.
        if (SystemTray.isSupported()) waitFor(() -> balloon() != null, 5000, "a pop-up");

        Component bell = edt(() -> find(win.getContentPane(), named("QuietBell")).get(0));
        click(bell);
        waitFor(() -> Settings.load().quietMode, 5000, "quiet saved");
        // The tooltip text confirms that quiet mode is on.
        assertEquals(Lang.t("Тихий режим увімкнено — сповіщення мовчать"), edt(() -> ((JComponent) bell).getToolTipText()));
        edt(win::dispose);
        // Hides the pop-ups left by the first window, so the later check sees only new ones.
        closeBalloons();

        // A second open starts the refused server again and files a second notice.
        win = open(settings, Accounts.load(), Profiles.load(), servers);
        waitFor(() -> Inbox.load().of(owner).size() == before + 2, 10_000, "filed while quiet");
        // Gives a pop-up time to appear before the test asserts that none did.
        Thread.sleep(500);
        assertEquals(null, balloon());
        click(edt(() -> find(win.getContentPane(), named("QuietBell")).get(0)));
        // The bell switches back and saves quiet mode off, which leaves the shared settings as the
        // other tests expect.
        waitFor(() -> !Settings.load().quietMode, 5000, "quiet off saved");
    }

    /** Closing while a server runs asks first; cancel keeps all, "stop and quit" stops the server, then quits. */
    @Test
    void closeWithARunningServerAsksThenStopsIt() throws Exception {
        servers = Servers.load();
        ServerInstance server = runningServer(servers);
        win = open(Settings.load(), Accounts.load(), Profiles.load(), servers);
        // Index 2 among the title bar's glyphs is close.
        Component close = edt(() -> find((Container) win.getContentPane().getComponent(0), c -> c instanceof Ui.IconBtn).get(2));

        click(close);
        JDialog ask = dialog(Lang.t("Сервер ще працює"));
        // Cancel must leave the window showing and the server running.
        click(edt(() -> WindowDriver.button(ask.getContentPane(), Lang.t("Скасувати"))));
        waitFor(() -> !ask.isShowing(), 5000, "cancelled");
        assertTrue(win.isShowing());
        assertTrue(servers.isRunning(server.id));

        // The second close runs inside exitStatus; the lambda wraps dialog's checked exception,
        // since a Runnable cannot throw one.
        int status = exitStatus(() -> {
            click(close);
            try {
                JDialog again = dialog(Lang.t("Сервер ще працює"));
                click(edt(() -> WindowDriver.button(again.getContentPane(), Lang.t("Зупинити й вийти"))));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(0, status);
        // The server was stopped before the exit.
        assertFalse(servers.anyRunning());
        assertFalse(win.isShowing());
    }

    /** The tray icon marks a running server; its menu stops servers, shows the window and quits. */
    @Test
    void trayMenu() throws Exception {
        assumeTrue(SystemTray.isSupported(), "the display has no system tray");
        servers = Servers.load();
        win = open(Settings.load(), Accounts.load(), Profiles.load(), servers);
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // down() removes icons after each test, so the newest icon belongs to this window.
        TrayIcon icon = icons[icons.length - 1]; // this window's
        assertEquals("RenvoTor", icon.getToolTip());

        runningServer(servers);
        waitFor(() -> icon.getToolTip().contains(Lang.t("сервер працює")), 10_000, "the running dot");
        menu(icon, Lang.t("Зупинити сервери"));
        // Allows up to forty seconds, since the server must shut down before the tooltip drops the
        // running mark.
        waitFor(() -> !servers.anyRunning() && icon.getToolTip().equals("RenvoTor"), 40_000, "servers stopped");

        edt(() -> win.setVisible(false));
        menu(icon, Lang.t("Показати лаунчер"));
        waitFor(win::isShowing, 5000, "shown from the menu");
        edt(() -> win.setVisible(false));
        // Calls the icon's action listeners directly, as activating the icon would.
        for (var l : icon.getActionListeners()) l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, ""));
        waitFor(win::isShowing, 5000, "shown by the icon");

        assertEquals(0, exitStatus(() -> menu(icon, Lang.t("Вийти"))));
        // Quitting removes this window's icon from the tray.
        assertFalse(List.of(SystemTray.getSystemTray().getTrayIcons()).contains(icon));
    }

    // ---- helpers -------------------------------------------------------------

    static Container content(MainWindow win) throws Exception {
        // The shown tab sits in the same card container as ConsolePanel, so that panel's parent is
        // returned.
        return edt(() -> find(win.getContentPane(), c -> c instanceof ConsolePanel).get(0).getParent());
    }

    void search(String text) throws Exception {
        WindowDriver.quickSearch(win, text);
    }

    static void mouse(Component c, int id, int clicks, int dx, int dy) {
        // Posted to the event thread, because getLocationOnScreen and dispatchEvent touch live
        // components.
        SwingUtilities.invokeLater(() -> {
            java.awt.Point at = c.getLocationOnScreen();
            // Drags carry the held left-button mask and presses and clicks carry none; the local
            // point is (10+dx, 10+dy), so dx=40, dy=30 gives (50,40), and the screen point is
            // offset the same way from the component's screen location.
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
                    10 + dx, 10 + dy, at.x + 10 + dx, at.y + 10 + dy, clicks, false, MouseEvent.BUTTON1));
        });
    }

    static void menu(TrayIcon icon, String label) {
        for (int i = 0; i < icon.getPopupMenu().getItemCount(); i++) {
            MenuItem item = icon.getPopupMenu().getItem(i);
            if (label.equals(item.getLabel())) {
                // Sends the item an ActionEvent, as choosing it from the menu would; if no item
                // has the label, the loop ends in an AssertionError.
                item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                return;
            }
        }
        throw new AssertionError("no tray item " + label);
    }

    /** A started stand-in server, as ServersPanel starts it. */
    static ServerInstance runningServer(Servers servers) throws Exception {
        ServerInstance server = new ServerInstance();
        server.name = "Survival";
        server.versionId = "1.21.1";
        // EULA accepted, UPnP off and no warning before start, so the start below can run with no
        // one to answer.
        server.eulaAccepted = true;
        server.upnp = false;
        server.warnBeforeStart = false;
        server.dir = servers.freeDirFor(server).toString();
        int port;
        // Port 0 lets the system choose a free port; the socket closes again before the server is
        // set up on that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        ServerRunner.initialise(server, port);
        servers.add(server);
        VersionIndex index = new VersionIndex();
        // The index is refreshed before start, which receives it.
        index.refresh();
        ServerRunner.start(server, servers, index, new Settings(), Progress.SILENT);
        // The server must count as running as soon as start returns.
        assertTrue(servers.isRunning(server.id));
        return server;
    }

    /** The tray's pop-up window, if one shows. */
    static Window balloon() {
        for (Window w : Window.getWindows()) {
            // Returns the first showing window whose class name contains the fragment, or null.
            if (w.isShowing() && w.getClass().getName().contains("Balloon")) return w;
        }
        return null;
    }

    static void closeBalloons() {
        // Hides every matching window, whether showing or not.
        for (Window w : Window.getWindows()) if (w.getClass().getName().contains("Balloon")) w.setVisible(false);
    }

    /** Runs the action with System.exit caught; returns the status the program exited with. */
    static int exitStatus(Runnable action) throws Exception {
        // -1 means no exit seen yet; it is kept in an array so the anonymous manager can write to
        // it.
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // The empty permission checks allow everything else, so only the exit is intercepted.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object context) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                // The code is recorded first; the exception then keeps System.exit from ending the
                // test JVM.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
            // The exit can come from another thread after the action returns, so the status is
            // polled for up to a minute.
            waitFor(() -> status[0] != -1, 60_000, "exit");
        } finally {
            // The previous manager is restored even on failure, so later exits behave as usual.
            System.setSecurityManager(before);
        }
        return status[0];
    }
}
