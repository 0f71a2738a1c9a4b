/*
 * Builds the undecorated launcher frame: a sidebar switches feature panels in one card area, above
 * a bottom bar with the account, the chosen version, progress and the play button. Playing runs on
 * a worker thread that refreshes the account, prepares files and starts the game, posting progress
 * back to the event thread. The running field holds that work, so only one launch or verify goes
 * at a time. Game exits go to whichever window is live. A theme or plan change rebuilds the
 * window, passing its shared state to a fresh instance.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Dirs;
import renvotor.core.Downloader;
import renvotor.core.GameRunner;
import renvotor.core.Installer;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.ai.AiAccess;
import renvotor.core.backup.CloudBackup;
import renvotor.core.calendar.Event;
import renvotor.core.calendar.Events;
import renvotor.core.cloud.CloudSync;
import renvotor.core.crash.CrashReport;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.inbox.ServerNotices;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.look.Look;
import renvotor.core.look.Mood;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.core.party.Invite;
import renvotor.core.server.Caretaker;
import renvotor.core.server.PortMapper;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.core.skins.Skins;
import renvotor.core.stats.Mods;
import renvotor.core.stats.Perf;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.worlds.WorldBackups;
import renvotor.util.Lang;

/** The launcher window: account strip, version grid, action bar and a console tab. */
public final class MainWindow extends JFrame {

    /**
     * These four come from the caller and are passed unchanged into every rebuilt window, so a
     * change made through them here is seen by the window that replaces this one.
     */
    private final Settings settings;
    private final Accounts accounts;
    private final Profiles profiles;
    private final Servers servers;
    /**
     * Field initialisers like this one run again for each new instance, so a rebuilt window loads
     * its own copies of these stores instead of sharing the old window's.
     */
    private final Sessions sessions = Sessions.load();
    private final Friends friends = Friends.load();
    private final Inbox inbox = Inbox.load();
    /**
     * Stays null until centre() creates it, which is why premiumChanged and rebuildWindow check
     * for null before using it.
     */
    private CloudSync cloud;
    private final Events events = Events.load();
    private final Skins skins = Skins.load();
    private final Look look;
    /**
     * Either built fresh or handed over by the previous window, so a rebuild does not need to
     * fetch the version list again.
     */
    private final VersionIndex index;
    private final ConsolePanel console = new ConsolePanel();
    private final CardLayout cards = new CardLayout();
    /**
     * Cards are shown by name through the CardLayout; the first card added, "home", is the one
     * visible until showCard picks another.
     */
    private final JPanel content = new JPanel(cards);
    /**
     * Kept in the same order as the sidebar, which the Ctrl+digit hotkeys and quick search both
     * rely on.
     */
    private final List<NavButton> nav = new ArrayList<>();
    private VersionsPanel versionsPanel;
    private AccountsPanel accountsPanel;
    private ProfilesPanel profilesPanel;
    private ServersPanel serversPanel;
    private StatsPanel statsPanel;
    private FriendsPanel friendsPanel;
    private InboxPanel inboxPanel;
    private PartyPanel partyPanel;
    private CalendarPanel calendarPanel;
    private ResourcesPanel resourcesPanel;
    private SkinsPanel skinsPanel;
    private WorldsPanel worldsPanel;
    private ModsPanel modsPanel;
    private AiPanel aiPanel;
    private ScreenshotsPanel screenshotsPanel;
    /**
     * Created inside titleBar(), so it is null until the title bar is built; the quiet-mode
     * callback checks it before repainting.
     */
    private QuietBell bell;

    /**
     * The thin progress strip in the bottom bar; bottomBar() has a local variable of the same name
     * and reaches this one as this.bar.
     */
    private final Ui.Bar bar = new Ui.Bar();
    private final JLabel statusLabel = new JLabel(Lang.t("Готово"));
    private final JLabel bytesLabel = new JLabel("");
    /**
     * One button with three roles, chosen in onPlayPressed: start a game, cancel the work in
     * progress, or jump to the console when a game is already running.
     */
    private final Ui.Btn playButton = new Ui.Btn(Lang.t("ГРАТИ"), Ui.Kind.PRIMARY, this::onPlayPressed);
    private final AccountChip accountChip = new AccountChip();
    private final JLabel versionChip = new JLabel(Lang.t("версію не вибрано"));

    /**
     * The version the play button would start; set by a hand pick or by entering a collection.
     */
    private VersionEntry selected;
    /**
     * Null when a loose version was picked; otherwise its settings are merged over the launcher's
     * at launch time.
     */
    private Profile activeProfile;
    /** Every running game copy — "Multiple games". */
    private final List<Process> games = new CopyOnWriteArrayList<>();
    /**
     * Non-null while a launch or verify worker is busy, and cleared on the event thread when it
     * ends. Rebuilds, auto-launch and a second operation all refuse to start while it is set.
     */
    private UiProgress running;

    public MainWindow(Settings settings, Accounts accounts, Profiles profiles, Servers servers) {
        this(settings, accounts, profiles, servers, null, null);
    }

    /** Rebuilds the window from a previous one, keeping its version index and console text. */
    private MainWindow(Settings settings, Accounts accounts, Profiles profiles, Servers servers,
                       VersionIndex keptIndex, String keptConsole) {
        this.settings = settings;
        this.accounts = accounts;
        this.profiles = profiles;
        this.servers = servers;
        // The look reads the same settings object, so later theme and weather choices made in
        // settings reach it without rebuilding it.
        this.look = new Look(settings);
        this.index = keptIndex != null ? keptIndex : new VersionIndex();

        // Runs before refreshAccountChip below, which is the first place here that asks Avatars
        // for a face.
        Avatars.library(skins);

        setTitle("RenvoTor");
        // Without native decorations the window supplies its own title bar, and drag and resize
        // are installed by hand further down.
        setUndecorated(true);
        setMinimumSize(new Dimension(940, 600));
        // Runs before the window is shown, so the saved size and place are in effect from the
        // first paint.
        restoreWindowBounds();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Each size goes through icon(), which scales the icon file or, with no readable file,
        // draws one.
        setIconImages(List.of(icon(32), icon(64), icon(128)));

        Ui.Backdrop back = new Ui.Backdrop();
        back.setLayout(new BorderLayout());
        back.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.LINE),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        setContentPane(back);

        JComponent titleBar = titleBar();
        back.add(titleBar, BorderLayout.NORTH);
        back.add(sidebar(), BorderLayout.WEST);
        // centre() creates versionsPanel and profilesPanel, so it has to run before the hooks
        // below are assigned to them.
        back.add(centre(), BorderLayout.CENTER);
        Ui.installWindowDrag(this, titleBar);
        Ui.installResize(this, back);
        // The tray is installed only after centre(), so a notice filed while the panels and
        // servers were being set up finds no tray icon and raises no popup.
        installTray();
        // A rebuilt window seeds its console with the previous window's text; a first window logs
        // the data folder instead.
        if (keptConsole == null || keptConsole.isBlank()) {
            console.log("RenvoTor 1.2.0" + Lang.t(" — тека: ") + Dirs.root());
        } else {
            console.seed(keptConsole);
        }

        // The hooks are set before refreshAsync starts, so the load callback is in place however
        // quickly the list arrives.
        versionsPanel.onLoaded = this::restoreSelection;
        versionsPanel.onInstallLoader = () -> {
            showCard("profiles");
            profilesPanel.openWizard(selected == null ? null : selected.id());
        };
        versionsPanel.onVerify = this::verifyVersion;

        // A first window fetches the list and restores the selection once it loads; a rebuilt one
        // already has the index, so it marks itself as rebuilt before restoreSelection, which
        // keeps maybeAutoLaunch from starting a game.
        if (keptIndex == null) versionsPanel.refreshAsync();
        else { rebuilt = true; versionsPanel.reload(); restoreSelection(); }
        refreshAccountChip();
        updatePlayState();
        watchCalendar();
        watchCloudBackup();
        installHotkeys(back);
        // The window that is showing now; a rebuilt window takes over from its predecessor here.
        live = this;
        // ready is still false here, so applyLook only records the look this window was built with
        // and cannot trigger a rebuild from inside the constructor.
        followTheLook();
        this.ready = true;
    }

    /** Set once the window is fully built, so applyLook stops rebuilding it at startup. */
    private boolean ready;

    /** Set on a window built from a previous one; such a window never auto-launches. */
    private boolean rebuilt;

    // ---- timers -------------------------------------------------------------

    /** Timers this window starts; stopped together when the window is rebuilt or closed. */
    private final List<Timer> timers = new ArrayList<>();

    /**
     * Returns the timer unstarted; each caller sets any initial delay and starts it. Registering
     * it here is what lets stopTimers end it on rebuild or exit.
     */
    private Timer timer(int delayMs, java.awt.event.ActionListener action) {
        Timer t = new Timer(delayMs, action);
        timers.add(t);
        return t;
    }

    /**
     * Clearing the list as well keeps a stopped timer from being stopped again or kept alive by
     * the list.
     */
    private void stopTimers() {
        timers.forEach(Timer::stop);
        timers.clear();
    }

    /** Re-derives the one premium flag; a change means the whole window wears a new coat. */
    private void premiumChanged() {
        // The premium flag is static on Theme and shared by all windows, so comparing against it
        // skips redundant work when several change reports arrive.
        boolean now = cloud != null && cloud.premium();
        if (now == Theme.PREMIUM) return;
        Theme.PREMIUM = now;
        // The theme is reapplied with the flag already updated, so the new colours are in place
        // before the rebuild reads them.
        Theme.applyTheme(settings.theme);
        // During a launch or verify the rebuild is skipped; the new flag and theme are already
        // set.
        if (running == null) rebuildWindow();
    }

    /**
     * Static so that a backup started by a window that has since been rebuilt still blocks the new
     * window from starting a second one.
     */
    private static volatile boolean cloudRunning;

    /** The window that is currently showing; game exits are reported to it. */
    private static MainWindow live;

    /** Hot-swap the whole window to the current theme, keeping its state guts alive. */
    private void rebuildWindow() {
        // A rebuild would drop the progress sink the worker is reporting to, so it is refused
        // while an operation runs.
        if (running != null) { console.log(Lang.t("Зачекайте — уже виконується інша операція.")); return; }
        // Bounds and settings are saved first because the new window's constructor reads them in
        // restoreWindowBounds.
        rememberWindowBounds();
        settings.save();
        // The constructor of the new window sets live to itself, so game exits reported from here
        // on reach it.
        MainWindow fresh = new MainWindow(settings, accounts, profiles, servers, index, console.text());
        fresh.games.addAll(games); // keep tracking instances we already launched
        // The copied processes only affect the play button once the new window recounts them.
        fresh.updatePlayState();
        // The new window is shown before this one is hidden, so there is no moment with no window
        // on screen.
        fresh.setVisible(true);
        setVisible(false);
        // Only after the handover does this window drop its tray icon, timers, party connection
        // and cloud link, so the new instance's own copies are the only ones left running.
        removeTray();
        stopTimers();
        if (partyPanel != null) partyPanel.shutdown();
        if (cloud != null) cloud.shutdown();
        dispose();
    }

    // ---- title bar --------------------------------------------------------

    private JComponent titleBar() {
        // The local name shadows the progress bar field; it refers only to this title strip.
        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 8));
        bar.setPreferredSize(new Dimension(100, 46));

        bar.add(new Logo(22));
        bar.add(Box.createHorizontalStrut(10));

        JLabel brand = new JLabel("RenvoTor");
        brand.setFont(Theme.H3);
        brand.setForeground(Theme.TEXT);
        bar.add(brand);

        bar.add(Box.createHorizontalStrut(8));
        JLabel tag = new JLabel(Lang.t("усі версії Minecraft"));
        tag.setFont(Theme.SMALL);
        tag.setForeground(Theme.TEXT_DIM);
        bar.add(tag);

        bar.add(Box.createHorizontalGlue());
        bell = new QuietBell();
        bar.add(bell);
        bar.add(Box.createHorizontalStrut(8));

        // Each window control is a fixed 26 by 22 button; close goes through exit() so running
        // servers are stopped properly.
        bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.MIN, () -> setExtendedState(JFrame.ICONIFIED))
                .size(26, 22));
        bar.add(Box.createHorizontalStrut(2));
        bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.MAX, () -> Ui.toggleMaximise(this))
                .size(26, 22));
        bar.add(Box.createHorizontalStrut(2));
        bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.CLOSE, this::exit)
                .colors(Theme.DANGER, Theme.TEXT_SOFT).size(26, 22));
        return bar;
    }

    /**
     * Leaves the application, first stopping any running server when the user agrees; a refusal
     * leaves everything as it was.
     */
    private void exit() {
        // A running server is stopped with "stop" before leaving, after the user confirms.
        boolean running = servers.anyRunning();
        if (running && !Dialogs.confirm(this,
                Lang.t("Сервер ще працює"),
                Lang.t("Перед виходом лаунчер зупинить сервер командою stop, щоб той зберіг світ.") + "\n"
                        + Lang.t("Це може зайняти кілька секунд."),
                Lang.t("Зупинити й вийти"))) {
            return;
        }

        // State is saved before either exit path, so both the immediate exit and the background
        // shutdown keep the window bounds, accounts and collections.
        rememberWindowBounds();
        settings.save();
        accounts.save();
        profiles.save();
        removeTray();
        stopTimers();
        if (partyPanel != null) partyPanel.shutdown();

        // With no server to wait for, the process ends straight away on the event thread.
        if (!running) {
            dispose();
            System.exit(0);
            return;
        }

        // Hide the window, then stop the servers, close the mapped ports, and only then leave.
        setVisible(false);
        // The wait of up to 45 seconds runs off the event thread; mapped ports are closed only
        // after the servers have stopped, and the process ends last.
        new Thread(() -> {
            servers.stopAll(45);
            PortMapper.closeAll(System.out::println);
            System.exit(0);
        }, "shutdown").start();
    }

    // ---- layout -----------------------------------------------------------

    /** Where the window was, so it opens exactly as it was closed. */
    private void restoreWindowBounds() {
        // A width or height of zero or less counts as never saved and falls back to 1160 by 730.
        setSize(settings.launcherWidth > 0 ? settings.launcherWidth : 1160,
                settings.launcherHeight > 0 ? settings.launcherHeight : 730);
        // Negative coordinates also count as unsaved, so a window that was last on a screen left
        // of or above the primary one reopens centred.
        if (settings.launcherX >= 0 && settings.launcherY >= 0 && onSomeScreen(settings.launcherX, settings.launcherY)) {
            setLocation(settings.launcherX, settings.launcherY);
        } else {
            setLocationRelativeTo(null); // first run, or the saved monitor is gone
        }
        // Maximising comes after the size is set, so un-maximising later returns to the saved
        // windowed size.
        if (settings.launcherMaximized) setExtendedState(MAXIMIZED_BOTH);
    }

    /**
     * Tests a point 60 pixels right and 20 down from the saved corner, so a corner that sits
     * exactly on a screen edge still needs part of the top strip to be on some screen.
     */
    private static boolean onSomeScreen(int x, int y) {
        for (var device : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            var bounds = device.getDefaultConfiguration().getBounds();
            if (bounds.contains(x + 60, y + 20)) return true;
        }
        return false;
    }

    private void rememberWindowBounds() {
        // While maximised, the stored size and position are left as they were, so the last
        // windowed bounds survive the next start.
        settings.launcherMaximized = getExtendedState() == MAXIMIZED_BOTH;
        // Only a windowed size is worth keeping; a maximised one restores from the last real size.
        if (!settings.launcherMaximized) {
            settings.launcherWidth = getWidth();
            settings.launcherHeight = getHeight();
            settings.launcherX = getX();
            settings.launcherY = getY();
        }
    }

    /**
     * The order here is the order of the Ctrl+1 to Ctrl+9 hotkeys, which reach only the first nine
     * entries.
     */
    private JComponent sidebar() {
        JPanel side = new JPanel();
        side.setOpaque(false);
        side.setLayout(new NavLayout());
        side.setBorder(BorderFactory.createEmptyBorder(10, 12, 14, 6));
        side.setPreferredSize(new Dimension(196, 100));

        addNav(side, Lang.t("Грати"), "home");
        addNav(side, Lang.t("ШІ-помічник"), "ai");
        addNav(side, Lang.t("Збірки"), "profiles");
        addNav(side, Lang.t("Моди"), "mods");
        addNav(side, Lang.t("Світи"), "worlds");
        addNav(side, Lang.t("Версії"), "versions");
        addNav(side, Lang.t("Сервер"), "server");
        addNav(side, Lang.t("Акаунти"), "accounts");
        addNav(side, Lang.t("Друзі"), "friends");
        addNav(side, Lang.t("Кімнати"), "party");
        addNav(side, Lang.t("Сповіщення"), "inbox");
        addNav(side, Lang.t("Календар"), "calendar");
        addNav(side, Lang.t("Скіни"), "skins");
        addNav(side, Lang.t("Скріншоти"), "screenshots");
        addNav(side, Lang.t("Статистика"), "stats");
        addNav(side, Lang.t("Ресурси"), "resources");
        addNav(side, Lang.t("Профіль"), "profile");
        addNav(side, Lang.t("Оновлення"), "updates");
        addNav(side, Lang.t("Налаштування"), "settings");
        addNav(side, Lang.t("Консоль"), "console");
        return side;
    }

    /**
     * Stacks the nav buttons in equal steps: each step is the available height shared out,
     * clamped between MIN and MAX + GAP, and a button fills its step minus the gap.
     */
    private static final class NavLayout implements java.awt.LayoutManager {
        /**
         * MAX is the tallest a button may be, MIN the shortest, and GAP the space between buttons
         * when there is room for it.
         */
        private static final int MAX = 40;
        private static final int MIN = 24;
        private static final int GAP = 4;

        @Override public void addLayoutComponent(String name, java.awt.Component c) {}
        @Override public void removeLayoutComponent(java.awt.Component c) {}

        /**
         * Asks for a full 44-pixel step per button; with twenty buttons that is 880 pixels plus
         * the insets.
         */
        @Override public java.awt.Dimension preferredLayoutSize(java.awt.Container p) {
            java.awt.Insets in = p.getInsets();
            return new java.awt.Dimension(196,
                    in.top + in.bottom + p.getComponentCount() * (MAX + GAP));
        }

        /**
         * Below this height the buttons would overlap, because layoutContainer never makes a step
         * smaller than MIN.
         */
        @Override public java.awt.Dimension minimumLayoutSize(java.awt.Container p) {
            java.awt.Insets in = p.getInsets();
            return new java.awt.Dimension(196, in.top + in.bottom + p.getComponentCount() * MIN);
        }

        /**
         * For twenty buttons with 600 pixels: step 30, the gap is min(4, 30 - 24) = 4, so each
         * button is 26 high. With 1000 pixels the step clamps to 44 and buttons are 40. With 400
         * pixels the step is 24 and the gap drops to zero.
         */
        @Override public void layoutContainer(java.awt.Container parent) {
            java.awt.Insets in = parent.getInsets();
            int n = parent.getComponentCount();
            if (n == 0) return;

            int avail = parent.getHeight() - in.top - in.bottom;
            int step = Math.max(MIN, Math.min(MAX + GAP, avail / n));
            // The gap gives way first: a step of 26 leaves a 2-pixel gap and a 24-pixel button, so
            // buttons never go below MIN while there is a gap to shrink.
            int height = step - (step > MAX ? step - MAX : Math.max(0, Math.min(GAP, step - MIN)));
            int width = parent.getWidth() - in.left - in.right;
            int y = in.top;
            for (int i = 0; i < n; i++, y += step) {
                parent.getComponent(i).setBounds(in.left, y, width, height);
            }
        }
    }

    /**
     * The button is added both to the list, for highlighting and hotkeys, and to the sidebar for
     * display.
     */
    private void addNav(JPanel side, String label, String card) {
        NavButton button = new NavButton(label, card);
        button.setAlignmentX(LEFT_ALIGNMENT);
        nav.add(button);
        side.add(button);
    }

    /**
     * An unknown card name shows nothing new and leaves no nav button highlighted, but is still
     * stored as the last tab.
     */
    private void showCard(String card) {
        cards.show(content, card);
        // Stored on the shared settings and written out at the next save, so the window reopens on
        // this tab.
        settings.lastTab = card;
        for (NavButton button : nav) button.setActive(button.card.equals(card));
        // Each panel is reloaded every time its tab is shown, so data changed elsewhere appears
        // without an explicit refresh; the null checks cover panels not yet built.
        if ("versions".equals(card) && versionsPanel != null) versionsPanel.reload();
        if ("profiles".equals(card) && profilesPanel != null) profilesPanel.reload();
        if ("mods".equals(card) && modsPanel != null) modsPanel.reload();
        if ("worlds".equals(card) && worldsPanel != null) worldsPanel.reload();
        if ("stats".equals(card) && statsPanel != null) statsPanel.reload();
        if ("friends".equals(card) && friendsPanel != null) friendsPanel.reload();
        if ("inbox".equals(card) && inboxPanel != null) inboxPanel.reload();
        if ("calendar".equals(card) && calendarPanel != null) calendarPanel.reload();
        if ("skins".equals(card) && skinsPanel != null) skinsPanel.reload();
        if ("screenshots".equals(card) && screenshotsPanel != null) screenshotsPanel.reload();
        if ("resources".equals(card) && resourcesPanel != null) resourcesPanel.reload();
        if ("ai".equals(card) && aiPanel != null) aiPanel.reload();
    }

    /**
     * Creates the panels in dependency order: the three built first are needed by hooks in the
     * constructor, and the cloud link must exist before the panels that take it.
     */
    private JComponent centre() {
        // The versions panel gets callbacks for picking a version, for playing at once, and for
        // logging to the console.
        versionsPanel = new VersionsPanel(index, settings, profiles, this::pick, this::onPlayPressed, console::log);
        accountsPanel = new AccountsPanel(accounts, settings, this::refreshAccountChip, console::log);

        // Choosing a collection enters it; the second callback enters it and starts it in one
        // step.
        profilesPanel = new ProfilesPanel(profiles, index, settings, this::pickProfile, (profile) -> {
            pickProfile(profile);
            onPlayPressed();
        }, console::log);

        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 18));
        // Added first, so home is the card CardLayout shows before showCard picks the saved tab.
        content.add(homePanel(), "home");
        aiPanel = new AiPanel(profiles, servers, settings, index, console::text, console::log);
        content.add(aiPanel, "ai");
        // Set as a field after construction rather than passed in.
        profilesPanel.servers = servers;
        content.add(profilesPanel, "profiles");
        modsPanel = new ModsPanel(profiles, settings, index, console::log);
        // A collection created from the mods tab is listed and made the active one straight away.
        modsPanel.onProfileCreated = (profile) -> {
            profilesPanel.reload();
            pickProfile(profile);
        };
        content.add(modsPanel, "mods");
        worldsPanel = new WorldsPanel(profiles, settings, console::log);
        content.add(worldsPanel, "worlds");
        content.add(versionsPanel, "versions");
        serversPanel = new ServersPanel(servers, index, settings, console::log);
        content.add(serversPanel, "server");
        content.add(accountsPanel, "accounts");
        // Built after the stores it syncs exist and before the friends, inbox, profile and
        // settings panels that take it.
        cloud = new CloudSync(settings, sessions, friends, inbox, profiles, console::log);
        // A plan change reported by the cloud may switch the premium look.
        cloud.onChange(() -> Ui.later(this::premiumChanged));
        // AI access is checked through the cloud.
        AiAccess.gate(cloud::checkAi);

        friendsPanel = new FriendsPanel(friends, servers, settings, cloud, console::log);
        content.add(friendsPanel, "friends");

        partyPanel = new PartyPanel(profiles, servers, settings, accounts, friends, index, console::log);
        // A room's play action enters the room's collection, switches to home and starts the game
        // the same way the play button would.
        partyPanel.onPlay = (profile, world) -> {
            profilesPanel.reload();
            pickProfile(profile);
            showCard("home");
            console.log(Lang.t("Заходимо у світ кімнати: ") + world);
            onPlayPressed();
        };
        content.add(partyPanel, "party");

        inboxPanel = new InboxPanel(inbox, friends, settings, console::log);
        inboxPanel.cloud = cloud;
        inboxPanel.onOpen = (notice) -> {
            // Crash notices point at a folder rather than a tab: a blank link means the configured
            // game folder, otherwise the link is used as the path.
            if ("crash".equals(notice.target)) {
                CrashReportsDialog.show(this, notice.link.isBlank()
                        ? settings.resolvedGameDir() : java.nio.file.Path.of(notice.link), console::log);
                return;
            }
            showCard(notice.target);
        };
        // Send the chat line back into the running server so the player sees it in-game.
        inboxPanel.onReply = (to, text) -> {
            // The reply goes to every running server, since the notice does not carry which server
            // it came from.
            for (ServerInstance s : servers.all()) {
                if (servers.isRunning(s.id)) tellPlayer(s.id, to, text);
            }
        };
        content.add(inboxPanel, "inbox");
        // Both run here because they file notices, which refresh inboxPanel, so the inbox panel
        // has to exist first.
        listenForNotices();
        tendServers();

        calendarPanel = new CalendarPanel(events, settings, console::log);
        content.add(calendarPanel, "calendar");
        skinsPanel = new SkinsPanel(skins, accounts, profiles, settings, console::log);
        // The skins panel installs its own drop handling once it is built.
        skinsPanel.installDrop();
        content.add(skinsPanel, "skins");
        screenshotsPanel = new ScreenshotsPanel(profiles, settings, console::log);
        content.add(screenshotsPanel, "screenshots");
        statsPanel = new StatsPanel(sessions, servers, settings, profiles);
        content.add(statsPanel, "stats");
        resourcesPanel = new ResourcesPanel(profiles, servers, index, settings, console::log);
        content.add(resourcesPanel, "resources");
        content.add(new ProfilePanel(settings, sessions, cloud, console::log), "profile");
        // Started only after every panel that takes the cloud link has been built.
        cloud.start();

        UpdatesPanel updatesPanel = new UpdatesPanel(settings, console::log);
        // A restart after an update goes through the normal exit path, including saving and
        // stopping servers.
        updatesPanel.onRestart = this::exit;
        content.add(updatesPanel, "updates");

        SettingsPanel settingsPanel = new SettingsPanel(settings, console::log);
        settingsPanel.cloud = cloud;
        // Switching account encryption is handed straight to the account store.
        settingsPanel.onEncryptionChanged = accounts::setEncrypt;
        // A layout or theme change rebuilds the whole window.
        settingsPanel.onRelayout = this::rebuildWindow;
        // The bell reads quietMode when painting, so a repaint is enough to show the new state.
        settingsPanel.onQuietChanged = (on) -> {
            if (bell != null) bell.repaint();
            console.log(on ? Lang.t("Тихий режим увімкнено.") : Lang.t("Тихий режим вимкнено."));
        };
        // A change to the look settings re-runs followTheLook, which may rebuild the window.
        settingsPanel.onLookChanged = this::followTheLook;
        settingsPanel.onCloudBackupNow = () -> cloudBackup(true);
        content.add(settingsPanel, "settings");
        content.add(console, "console");

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(content, BorderLayout.CENTER);
        wrapper.add(bottomBar(), BorderLayout.SOUTH);

        // Reopen on the tab that was open last, or on the home tab.
        String last = settings.lastTab;
        // Called last, when every panel exists, so the saved tab's reload can run.
        showCard(last == null || last.isBlank() ? "home" : last);
        return wrapper;
    }

    /** Home tab: intro text, quick buttons and three fact cards. */
    private JComponent homePanel() {
        // Stacked top to bottom: heading, intro text, four quick buttons and three fact cards,
        // with glue at the end keeping them at the top.
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(24, 8, 8, 8));

        JLabel title = new JLabel(Lang.t("Minecraft — усі версії, від rd-132211 до сьогодні"));
        title.setFont(Theme.H1);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(title);

        panel.add(Box.createVerticalStrut(8));

        JLabel body = new JLabel(Lang.t("<html><body style='width:640px'>Виберіть версію у вкладці «Версії» — ")
                + Lang.t("лаунчер сам завантажить клієнт, бібліотеки, ресурси й потрібну Java. ")
                + Lang.t("Нічого встановлювати окремо не треба.</body></html>"));
        body.setFont(Theme.BODY);
        body.setForeground(Theme.TEXT_SOFT);
        body.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(body);

        panel.add(Box.createVerticalStrut(26));

        JPanel quick = new JPanel();
        quick.setOpaque(false);
        quick.setLayout(new BoxLayout(quick, BoxLayout.X_AXIS));
        quick.setAlignmentX(LEFT_ALIGNMENT);
        quick.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        Ui.Btn release = new Ui.Btn(Lang.t("Остання версія"), Ui.Kind.SOFT,
                () -> pickById(index.latestRelease()));
        release.size(42, 22);
        Ui.Btn snap = new Ui.Btn(Lang.t("Останній снапшот"), Ui.Kind.SOFT,
                () -> pickById(index.latestSnapshot()));
        snap.size(42, 22);
        Ui.Btn all = new Ui.Btn(Lang.t("Усі версії"), Ui.Kind.GHOST,
                () -> showCard("versions"));
        all.size(42, 22);
        Ui.Btn create = new Ui.Btn(Lang.t("Створити збірку"), Ui.Kind.SOFT,
                () -> showCard("profiles"));
        create.size(42, 22);

        quick.add(release);
        quick.add(Box.createHorizontalStrut(10));
        quick.add(snap);
        quick.add(Box.createHorizontalStrut(10));
        quick.add(create);
        quick.add(Box.createHorizontalStrut(10));
        quick.add(all);
        quick.add(Box.createHorizontalGlue());
        panel.add(quick);

        panel.add(Box.createVerticalStrut(28));

        JPanel facts = new JPanel();
        facts.setOpaque(false);
        facts.setLayout(new BoxLayout(facts, BoxLayout.X_AXIS));
        facts.setAlignmentX(LEFT_ALIGNMENT);
        facts.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
        facts.add(fact(Lang.t("Два типи входу"), Lang.t("Офлайн-нік для гри з друзями або повноцінний Microsoft-акаунт — ")
                + Lang.t("перемикається однією кнопкою.")));
        facts.add(Box.createHorizontalStrut(12));
        facts.add(fact(Lang.t("Java під кожну версію"), Lang.t("Java 8 для старих релізів і Java 17/21 для нових ")
                + Lang.t("лаунчер ставить сам, у власну теку.")));
        facts.add(Box.createHorizontalStrut(12));
        facts.add(fact("Forge, NeoForge, Fabric, Quilt",
                Lang.t("Завантажувачі модів ставляться прямо ")
                        + Lang.t("з лаунчера — виберіть версію у вкладці «Збірки».")));
        panel.add(facts);

        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private JComponent fact(String heading, String text) {
        // The card background is the theme card colour with alpha 180 out of 255, so the backdrop
        // shows through.
        Ui.Card card = new Ui.Card().bg(Theme.alpha(Theme.CARD, 180));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

        JLabel head = new JLabel(heading);
        head.setFont(Theme.H3);
        head.setForeground(Theme.ACCENT);
        head.setAlignmentX(LEFT_ALIGNMENT);
        card.add(head);
        card.add(Box.createVerticalStrut(6));

        // The HTML body width makes the label wrap at 210 pixels instead of growing one long line.
        JLabel body = new JLabel("<html><body style='width:210px'>" + text + "</body></html>");
        body.setFont(Theme.SMALL);
        body.setForeground(Theme.TEXT_DIM);
        body.setAlignmentX(LEFT_ALIGNMENT);
        card.add(body);
        return card;
    }

    /** Account · selected version · progress · the big play button. */
    private JComponent bottomBar() {
        // This local card shadows the progress bar field, which is why the strip below is reached
        // as this.bar.
        Ui.Card bar = new Ui.Card().bg(Theme.alpha(Theme.SIDEBAR, 235)).radius(16);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        bar.setPreferredSize(new Dimension(100, 92));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));

        accountChip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the account chip opens the accounts tab.
        accountChip.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { showCard("accounts"); }
        });
        bar.add(accountChip);
        bar.add(Box.createHorizontalStrut(18));

        JPanel middle = new JPanel();
        middle.setOpaque(false);
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        versionChip.setFont(Theme.H3);
        versionChip.setForeground(Theme.TEXT);
        top.add(versionChip);
        top.add(Box.createHorizontalGlue());
        bytesLabel.setFont(Theme.SMALL);
        bytesLabel.setForeground(Theme.TEXT_DIM);
        top.add(bytesLabel);
        middle.add(top);

        middle.add(Box.createVerticalStrut(8));
        // Six pixels tall and stretchable in width only.
        this.bar.setPreferredSize(new Dimension(200, 6));
        this.bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        middle.add(this.bar);
        middle.add(Box.createVerticalStrut(8));

        statusLabel.setFont(Theme.SMALL);
        statusLabel.setForeground(Theme.TEXT_DIM);
        JPanel status = new JPanel();
        status.setOpaque(false);
        status.setLayout(new BoxLayout(status, BoxLayout.X_AXIS));
        status.add(statusLabel);
        status.add(Box.createHorizontalGlue());
        middle.add(status);

        bar.add(middle);
        bar.add(Box.createHorizontalStrut(18));

        // The button has a fixed 190 by 56 size so the label changes between play, cancel and game
        // counts do not shift the bar.
        playButton.size(56, 44).font(Theme.BUTTON);
        playButton.setPreferredSize(new Dimension(190, 56));
        playButton.setMaximumSize(new Dimension(190, 56));
        bar.add(playButton);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(10, 0, 12, 0));
        wrap.add(bar, BorderLayout.CENTER);
        return wrap;
    }

    // ---- events -----------------------------------------------------------

    private void pick(VersionEntry entry) {
        // Picking a loose version clears both the local and the stored active collection, so the
        // next start uses launcher settings only.
        selected = entry;
        // A version picked by hand detaches the run from any collection: it plays *that*.
        activeProfile = null;
        profiles.setActive(null);
        // Remembered and saved at once so restoreSelection can reopen on it next time.
        settings.lastVersion = entry.id();
        settings.save();
        // The collections tab suggests this version for a new collection.
        profilesPanel.suggestedVersion = entry.id();
        profilesPanel.reload();
        // The chip shows the id and the type label, separated by a middle dot.
        versionChip.setText(entry.id() + "   ·   " + entry.prettyType());
        updatePlayState();
    }

    /** Enter a collection and play exactly what it pins. */
    private void pickProfile(Profile profile) {
        // A null profile only clears the collection; the previously selected version stays chosen.
        activeProfile = profile;
        if (profile == null) {
            updatePlayState();
            return;
        }
        profiles.setActive(profile);
        // The local scan runs first, so a version just installed for this collection can be found
        // in the index.
        index.rescanLocal();
        VersionEntry target = index.find(profile.versionId);
        if (target == null) {
            // The pinned version is not in the index; treat it as a custom one.
            target = new VersionEntry(profile.versionId, "custom", null, null, "", true);
        }
        selected = target;
        // For a collection the chip shows its name and the pinned version id instead of the
        // version type.
        versionChip.setText(profile.name + "   ·   " + profile.versionId);
        versionsPanel.reload();
        updatePlayState();
    }

    /** Selects a version by id, as if it were clicked in the versions tab. */
    private void pickById(String id) {
        // Returns quietly for a missing id, such as when the index has not loaded yet.
        if (id == null || id.isBlank()) return;
        VersionEntry entry = index.find(id);
        if (entry == null) {
            console.log(Lang.t("Версію ") + id + Lang.t(" ще не завантажено зі списку."));
            return;
        }
        // The versions panel is told first so its highlight matches the pick.
        versionsPanel.select(id);
        pick(entry);
    }

    private void refreshAccountChip() {
        // The play state is refreshed too, because a missing account disables the play button.
        accountChip.set(accounts.active());
        updatePlayState();
    }

    private void updatePlayState() {
        // Finished processes are dropped first, so every count below is of live games only.
        games.removeIf(p -> !p.isAlive());
        // During an operation the button stays in its cancel state, set by launch or verify.
        if (running != null) return;

        if (!games.isEmpty()) {
            // With games running, the button is enabled only when several games are allowed; a
            // single game shows one label, two or more show the count.
            playButton.setOn(settings.multipleGames);
            playButton.setText(games.size() > 1 ? Lang.t("ІГОР: ") + games.size() : Lang.t("ГРА ЙДЕ"));
            statusLabel.setText(games.size() > 1
                    ? Lang.t("Запущено копій гри: ") + games.size()
                    : Lang.t("Гра запущена"));
            return;
        }

        // Play needs both a version and an account; the status line names the first of the two
        // that is missing.
        boolean ready = selected != null && accounts.active() != null;
        playButton.setOn(ready);
        playButton.setText(Lang.t("ГРАТИ"));

        if (selected == null) statusLabel.setText(Lang.t("Виберіть версію у вкладці «Версії»"));
        else if (accounts.active() == null) statusLabel.setText(Lang.t("Додайте акаунт у вкладці «Акаунти»"));
        else statusLabel.setText(activeProfile != null
                ? Lang.t("Готово: ") + activeProfile.name
                : Lang.t("Готово до запуску"));
    }

    /**
     * Reopen on whatever was last selected.
     *
     * <p>The active collection is restored ahead of the last loose version.
     */
    public void restoreSelection() {
        // The collections list is reloaded first so the remembered active collection is current.
        profilesPanel.reload();

        Profile remembered = profiles.active();
        if (remembered != null && remembered.versionId != null && !remembered.versionId.isBlank()) {
            pickProfile(remembered);
        } else if (settings.lastVersion != null && !settings.lastVersion.isBlank()) {
            pickById(settings.lastVersion);
        }
        // Called on every restore, but maybeAutoLaunch itself checks whether a start is allowed.
        maybeAutoLaunch();
    }

    /**
     * Start the game the launcher was left on — but only when that is actually possible:
     * auto-launch is on, the window is not a rebuild, nothing is running, and a version and an
     * account are selected.
     */
    private void maybeAutoLaunch() {
        // Auto-launch is skipped for rebuilt windows, during an operation, or when a game is
        // already running.
        if (!settings.autoLaunch || rebuilt || running != null || !games.isEmpty()) return;
        if (selected == null || accounts.active() == null) return;
        console.log(Lang.t("Автозапуск увімкнено — стартуємо ") + selected.id());
        launch();
    }

    private void onPlayPressed() {
        // While an operation runs, the button acts as cancel: the flag is picked up at the
        // worker's next checkCancelled.
        if (running != null) {
            running.cancel = true;
            console.log(Lang.t("Скасовуємо…"));
            return;
        }
        // Dead processes are pruned first so a game that has just closed does not count.
        games.removeIf(p -> !p.isAlive());

        if (!games.isEmpty()) {
            // With "Multiple games" on, another copy may start after a confirmation.
            if (!settings.multipleGames) {
                showCard("console");
                return;
            }
            // The confirmation gives the memory per copy in gigabytes with one decimal and a dot
            // separator from Locale.ROOT: 4096 MB shows as 4.0.
            if (!Dialogs.confirm(this,
                    Lang.t("Запустити ще одну гру?"),
                    Lang.t("Зараз уже запущено копій: ") + games.size() + ".\n"
                            + Lang.t("Кожна забирає близько ") + String.format(java.util.Locale.ROOT, "%.1f", ramFor() / 1024.0)
                            + Lang.t(" ГБ пам'яті."),
                    Lang.t("Запустити"))) return;
        }

        // A missing version or account opens the tab where it can be fixed instead of launching.
        if (selected == null) { showCard("versions"); return; }
        if (accounts.active() == null) { showCard("accounts"); return; }
        launch();
    }

    /** Offers updates for the collection's installed mods before the game starts, if enabled. */
    private void offerModUpdates(Profile profile, Settings effective, UiProgress progress) {
        // Runs on the launch worker; it is gated by the launcher-level setting, not the
        // collection's merged settings, and does nothing for loose versions or when no mods are
        // installed.
        if (!settings.checkModUpdates || profile == null) return;
        Path gameDir = effective.resolvedGameDir();
        var installed = InstalledMods.list(gameDir);
        if (installed.isEmpty()) return;

        progress.status(Lang.t("Перевіряємо оновлення модів…"));
        String version = InstalledMods.gameVersion(profile);
        var loaders = Modrinth.loaders(profile.loaderKind());
        ModScan scan = ModScan.of(installed, version, loaders);
        // Only an online scan that found updates opens the dialog; an online scan with no updates
        // is silent.
        if (scan.online() && scan.updates() != 0) {
            List<ModUpdateDialog.Choice> chosen = new ArrayList<>();
            try {
                // The dialog is shown on the event thread while the worker waits for the choice;
                // an interrupt or a dialog failure skips updating and the launch goes on.
                SwingUtilities.invokeAndWait(() -> chosen.addAll(ModUpdateDialog.show(this, installed, scan, version, loaders)));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (InvocationTargetException failed) {
                return;
            }
            // Choosing nothing skips updating without logging.
            if (chosen.isEmpty()) return;

            int updated = 0;
            for (ModUpdateDialog.Choice choice : chosen) {
                progress.status(Lang.t("Оновлюємо ") + choice.mod().title + "…");
                try {
                    // Each mod is updated on its own, so one failure is logged and the rest still
                    // go ahead.
                    Path file = ModInstall.update(gameDir, choice.mod(), choice.version());
                    console.log(Lang.t("Оновлено: ") + file.getFileName());
                    updated++;
                } catch (IOException | RuntimeException error) {
                    console.log(Lang.t("Не вдалося оновити ") + choice.mod().title + ": "
                            + (error.getMessage() == null ? error.toString() : error.getMessage()));
                }
            }
            progress.status(Lang.t("Оновлено модів: ") + updated);
            return;
        }
        // An offline scan is only logged; the launch continues without updates.
        if (!scan.online()) {
            console.log(Lang.t("Оновлення модів не перевірили: ") + scan.error());
        }
    }

    private void launch() {
        // The selection is copied into locals so picking another version or collection during the
        // launch does not change what this worker starts.
        VersionEntry entry = selected;
        Profile profile = activeProfile;
        // A collection's own settings are merged over the launcher's; a loose version uses the
        // launcher settings as they are.
        Settings effective = profile == null ? settings : profile.merge(settings);
        long startedAt = System.currentTimeMillis();
        UiProgress progress = new UiProgress();
        // Set before the worker starts, so a second press already sees the operation and acts as
        // cancel.
        running = progress;
        playButton.setText(Lang.t("СКАСУВАТИ"));
        playButton.setKind(Ui.Kind.SOFT);
        // A value of -1 puts the bar into its indeterminate state until byte counts arrive.
        bar.setValue(-1);

        // Each step checks the cancel flag before the next slow one, so a cancel takes effect
        // between refreshing, updating mods, preparing, backing up and starting.
        Thread worker = new Thread(() -> {
            try {
                // Refresh a dying OAuth session before we need Minecraft tokens.
                Account account = ensureFreshAccount(progress);

                // Mod updates run before preparation, so the files the game sees are the updated
                // ones.
                offerModUpdates(profile, effective, progress);

                progress.checkCancelled();
                progress.status(Lang.t("Готуємо ") + entry.id());
                // Prepares the files for the chosen version using the merged settings.
                Installer.Prepared prepared = Installer.prepare(entry, index, effective, progress);

                progress.checkCancelled();
                // Mods present at launch, recorded with the session.
                List<String> before = Mods.list(effective.resolvedGameDir());

                // Optional world backup before the game starts.
                if (settings.worldBackupOnLaunch) {
                    progress.status(Lang.t("Пакуємо світ у бекап…"));
                    // The number of backups kept comes from the launcher settings even when a
                    // collection is active.
                    WorldBackups.beforeLaunch(effective.resolvedGameDir(),
                            settings.worldBackupKeep, console::log);
                    progress.checkCancelled();
                }

                progress.status(Lang.t("Запускаємо ") + entry.id());
                // The handler may fire from a reader thread before launch() has returned,
                // so the process is fetched lazily when the exit actually arrives.
                final Process[] holder = new Process[1];
                Perf.Recorder perf = new Perf.Recorder();
                // The exit handler runs on the event thread through Ui.later, and the recorder is
                // handed both to the runner and to the session record.
                Process process = GameRunner.launch(prepared, account, effective, progress,
                        exit -> Ui.later(() -> {
                            // The window may have been rebuilt while the game ran, so the exit
                            // goes to the window that is showing now.
                            MainWindow w = live;
                            // Each step goes through w rather than this, because this window may
                            // have been disposed by a rebuild while the game ran.
                            if (holder[0] != null) w.games.remove(holder[0]);
                            w.recordPlaytime(profile, startedAt);
                            w.recordSession(account, profile, entry, startedAt, exit, before, perf.result());
                            w.cloud.gameStopped();
                            // Only an unclean exit is examined, and reportCrash waits a moment
                            // before looking for a report.
                            if (!exit.clean()) w.reportCrash(entry, effective.resolvedGameDir(), startedAt, exit.code());
                            // The window comes back only once the last copy has closed.
                            if (w.games.isEmpty()) w.showAgain();
                            // Cloud backup after the last game closes, if enabled.
                            if (w.games.isEmpty() && settings.cloudAfterGame
                                    && CloudBackup.configured(settings)) {
                                w.cloudBackup(false);
                            }
                            w.bar.idle();
                            w.updatePlayState();
                            w.statusLabel.setText(exit.clean() ? Lang.t("Гру закрито")
                                    : Lang.t("Гра завершилась із кодом ") + exit.code());
                        }), perf);
                // Set right after launch returns, so an exit handled later can remove this exact
                // process.
                holder[0] = process;
                // The game list is a CopyOnWriteArrayList, so adding from this worker while the
                // event thread reads it is allowed.
                games.add(process);
                // The loader name comes from the collection, or from the version id for a loose
                // version; a loose version reports an empty collection name.
                Ui.later(() -> cloud.gameStarted(entry.id(),
                        profile == null ? LoaderKind.detect(entry.id()).name() : profile.loader,
                        profile == null ? "" : profile.name));

                // Marked on the shared settings from the worker; the version counts as played once
                // its process has started.
                settings.markPlayed(entry.id());
                // Clearing running here ends the operation, so the play button and rebuilds become
                // available again.
                Ui.later(() -> {
                    running = null;
                    versionsPanel.markInstalled(entry.id());
                    bar.setValue(1.0f);
                    bytesLabel.setText("");
                    statusLabel.setText(Lang.t("Гра запущена"));
                    playButton.setKind(Ui.Kind.PRIMARY);
                    playButton.setText(games.size() > 1 ? Lang.t("ІГОР: ") + games.size() : Lang.t("ГРА ЙДЕ"));
                    playButton.setOn(true);
                    // Closing on launch goes through exit(), which still asks first when a server
                    // is running.
                    if (effective.closeOnLaunch) exit();
                    else if (effective.hideOnLaunch) setExtendedState(JFrame.ICONIFIED);
                });
            } catch (Progress.Cancelled cancelled) {
                // A cancel is caught ahead of the general case, so it shows as cancelled rather
                // than as an error and opens no dialog.
                Ui.later(() -> {
                    running = null;
                    bar.idle();
                    bytesLabel.setText("");
                    playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    statusLabel.setText(Lang.t("Скасовано"));
                });
            } catch (Exception error) {
                // Some exceptions have no message, so the exception's own text is used instead.
                String message = error.getMessage() == null ? error.toString() : error.getMessage();
                console.log(Lang.t("ПОМИЛКА: ") + message);
                Ui.later(() -> {
                    running = null;
                    bar.idle();
                    bytesLabel.setText("");
                    playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    statusLabel.setText(Lang.t("Помилка: ") + message);
                    // Both the status line and a dialog carry the message; the console got it
                    // first.
                    Dialogs.info(this, Lang.t("Не вдалося запустити"), message);
                });
            }
        }, "launch");
        // Daemon threads do not keep the application alive if it exits while they work.
        worker.setDaemon(true);
        worker.start();
    }

    /** Checks a version's files and re-downloads the missing or damaged ones. */
    private void verifyVersion(VersionEntry entry) {
        // Verifying shares the running lock with launching, so it cannot overlap a launch or
        // another check.
        if (running != null) { console.log(Lang.t("Зачекайте — уже виконується інша операція.")); return; }
        UiProgress progress = new UiProgress();
        running = progress;
        playButton.setText(Lang.t("СКАСУВАТИ"));
        playButton.setKind(Ui.Kind.SOFT);
        bar.setValue(-1);
        showCard("console");

        Thread worker = new Thread(() -> {
            try {
                // Uses the launcher settings, not a collection's merged ones.
                Downloader.VerifyResult r = Installer.verify(entry, index, settings, progress, true);
                String text = r.healthy()
                        ? Lang.t("Усі ") + r.checked() + Lang.t(" файлів на місці й не пошкоджені.")
                        : Lang.t("Перевірено ") + r.checked() + Lang.t(" файлів.\n")
                          + Lang.t("Бракувало: ") + r.missing() + "\n"
                          + Lang.t("Пошкоджених: ") + r.broken() + "\n"
                          + Lang.t("Перезавантажено: ") + r.repaired();
                // The console gets the report on one line, with the line breaks replaced by middle
                // dots.
                console.log(text.replace("\n", "  ·  "));
                Ui.later(() -> {
                    running = null;
                    bar.setValue(1.0f);
                    bytesLabel.setText("");
                    playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    Dialogs.info(this, Lang.t("Перевірка ") + entry.id(), text);
                });
            } catch (Progress.Cancelled cancelled) {
                Ui.later(() -> {
                    running = null;
                    bar.idle();
                    playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    statusLabel.setText(Lang.t("Перевірку скасовано"));
                });
            } catch (Exception error) {
                String message = error.getMessage() == null ? error.toString() : error.getMessage();
                console.log(Lang.t("ПОМИЛКА перевірки: ") + message);
                Ui.later(() -> {
                    running = null;
                    bar.idle();
                    playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    Dialogs.info(this, Lang.t("Не вдалося перевірити"), message);
                });
            }
        }, "verify");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A collection memory limit of zero or less means none, so the launcher value applies.
     */
    private int ramFor() {
        // A collection with its own memory limit beats the launcher-level one.
        return activeProfile != null && activeProfile.ramMb > 0 ? activeProfile.ramMb : settings.ramMb;
    }

    /** Brings the window back, e.g. after the last game has closed. */
    public void showAgain() {
        // Used by the tray and by game exits, so it brings back a window that is hidden or
        // minimised.
        setVisible(true);
        // Only the minimised bit is cleared, so a window that was maximised comes back maximised.
        setExtendedState(getExtendedState() & ~JFrame.ICONIFIED);
        toFront();
        requestFocus();
    }

    // ---- tray ------------------------------------------------------------

    private java.awt.TrayIcon tray;
    /**
     * Starts false, which matches the plain icon the tray is created with.
     */
    private boolean trayRunning;

    /** Tray icon with a menu to show the window, stop the servers or quit. */
    private void installTray() {
        // Without a system tray the window works as before, and popup() finds no icon and shows
        // nothing.
        if (!java.awt.SystemTray.isSupported()) return;
        try {
            java.awt.PopupMenu menu = new java.awt.PopupMenu();
            java.awt.MenuItem show = new java.awt.MenuItem(Lang.t("Показати лаунчер"));
            show.addActionListener((event) -> Ui.later(this::showAgain));
            java.awt.MenuItem stop = new java.awt.MenuItem(Lang.t("Зупинити сервери"));
            stop.addActionListener((event) -> {
                console.log(Lang.t("Зупиняємо сервери…"));
                // Stopping servers waits up to 30 seconds each, so it runs on its own daemon
                // thread and the tray menu returns at once.
                Thread killer = new Thread(() -> servers.stopAll(30), "tray-stop");
                killer.setDaemon(true);
                killer.start();
            });
            java.awt.MenuItem quit = new java.awt.MenuItem(Lang.t("Вийти"));
            quit.addActionListener((event) -> Ui.later(this::exit));
            menu.add(show);
            menu.add(stop);
            menu.addSeparator();
            menu.add(quit);

            // A failure anywhere in building the tray is only logged, and tray stays null if the
            // icon was never created.
            tray = new java.awt.TrayIcon(trayImage(false), "RenvoTor", menu);
            tray.setImageAutoSize(true);
            // Activating the icon brings the window back.
            tray.addActionListener((event) -> Ui.later(this::showAgain));
            // The server check runs every two seconds, but refreshTray redraws only when the state
            // flips.
            java.awt.SystemTray.getSystemTray().add(tray);

            // The icon marks whether a server is running.
            timer(2000, (event) -> refreshTray()).start();
        } catch (Exception failed) {
            console.log(Lang.t("Іконку в треї створити не вдалося: ") + failed.getMessage());
        }
    }

    /** Title-bar toggle for quiet mode. */
    private final class QuietBell extends javax.swing.JComponent {
        /**
         * The bell is fixed at 28 by 22 pixels and toggles quiet mode on each press.
         */
        private boolean hovered;

        QuietBell() {
            setOpaque(false);
            setPreferredSize(new java.awt.Dimension(28, 22));
            setMaximumSize(new java.awt.Dimension(28, 22));
            setMinimumSize(new java.awt.Dimension(28, 22));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            refreshTip();
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) {
                    // The new quiet mode is saved at once and read live by popup() and by the
                    // painting below.
                    settings.quietMode = !settings.quietMode;
                    settings.save();
                    refreshTip();
                    console.log(settings.quietMode ? Lang.t("Тихий режим увімкнено.")
                            : Lang.t("Тихий режим вимкнено."));
                    repaint();
                }
            });
        }

        private void refreshTip() {
            setToolTipText(settings.quietMode
                    ? Lang.t("Тихий режим увімкнено — сповіщення мовчать")
                    : Lang.t("Вимкнути звуки й сповіщення"));
        }

        @Override protected void paintComponent(java.awt.Graphics g) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            Theme.smooth(g2);
            if (hovered) {
                g2.setColor(Theme.CARD_HOVER);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
            }
            // On the 28 by 22 bell the centre is 14, 11, and the dome, brim and clapper are drawn
            // around it.
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            g2.setColor(settings.quietMode ? Theme.TEXT_DIM : Theme.TEXT_SOFT);
            g2.setStroke(new java.awt.BasicStroke(1.4f));
            // The bell itself: a dome, a brim, a little clapper.
            g2.drawArc(cx - 5, cy - 6, 10, 10, 0, 180);
            g2.drawLine(cx - 5, cy - 1, cx - 6, cy + 3);
            g2.drawLine(cx + 5, cy - 1, cx + 6, cy + 3);
            g2.drawLine(cx - 6, cy + 3, cx + 6, cy + 3);
            g2.drawLine(cx - 1, cy + 5, cx + 1, cy + 5);
            // Quiet mode adds a red slash across the bell.
            if (settings.quietMode) {
                g2.setColor(Theme.DANGER);
                g2.drawLine(cx - 7, cy + 6, cx + 7, cy - 7);
            }
            g2.dispose();
        }
    }

    /**
     * Removing the icon can throw at runtime; that is ignored and the field is cleared either way,
     * so a second call does nothing.
     */
    private void removeTray() {
        if (tray == null) return;
        try { java.awt.SystemTray.getSystemTray().remove(tray); }
        catch (RuntimeException ignored) { }
        tray = null;
    }

    /**
     * Polled by the two-second timer; when the server state has not changed, the image and tooltip
     * are left alone.
     */
    private void refreshTray() {
        if (tray == null) return;
        boolean now = servers.anyRunning();
        if (now == trayRunning) return;
        trayRunning = now;
        tray.setImage(trayImage(now));
        tray.setToolTip(now ? "RenvoTor — " + Lang.t("сервер працює") : "RenvoTor");
    }

    /**
     * A green dot marks a running server and a darker translucent dot marks none, both placed in
     * the lower-right corner of a 32-pixel icon.
     */
    private static java.awt.image.BufferedImage trayImage(boolean running) {
        java.awt.image.BufferedImage image = icon(32);
        java.awt.Graphics2D g = image.createGraphics();
        Theme.smooth(g);
        // A coloured dot marks "a server is running" without needing a second icon.
        g.setColor(running ? Theme.ACCENT : Theme.alpha(Theme.INK, 210));
        // The dot spans pixels 20 to 31, so its edge reaches the icon border.
        g.fillOval(20, 20, 11, 11);
        g.setColor(Theme.INK);
        g.drawOval(20, 20, 11, 11);
        g.dispose();
        return image;
    }

    // ---- inbox ------------------------------------------------------------

    /** Keeps the inbox badge current and turns server console lines into notices. */
    private void listenForNotices() {
        // The sidebar badge is refreshed on the event thread after every inbox change, counting
        // unread notices for the current owner.
        inbox.onChange(() -> Ui.later(() -> {
            for (NavButton n : nav) if ("inbox".equals(n.card)) n.setBadge(inbox.unread(currentOwner()));
        }));
        // Set once now as well, so the badge is right before the inbox first changes.
        for (NavButton n : nav) if ("inbox".equals(n.card)) n.setBadge(inbox.unread(currentOwner()));

        // Every server console line is offered to ServerNotices; lines that are not notices are
        // dropped at once.
        servers.onLine((serverId, line) -> {
            ServerInstance server = servers.find(serverId);
            // The server's name is used when the server is known, otherwise its id.
            Notice notice = ServerNotices.of(server == null ? serverId : server.name, line);
            if (notice == null) return;

            // A request that is already waiting is not filed twice.
            if (notice.waiting() && inbox.hasWaitingRequest(currentOwner(), notice.code)) return;

            // Tell the asking player in-game that the request arrived.
            if (notice.waiting()) {
                tellPlayer(serverId, notice.nick, ServerNotices.replyLine(
                        ServerNotices.Reply.GOT, currentOwner(), settings.profileName));
            }
            file(notice);
        });
    }

    /** Whose inbox this is. */
    private String currentOwner() {
        return ProfileId.current(settings);
    }

    /** Writes a chat line into a running server, as if typed on its console. */
    private void tellPlayer(String serverId, String nick, String line) {
        // Sends nothing when the server is not running, the process has ended, or there is no nick
        // to address.
        ServerProcess process = servers.running(serverId);
        if (process == null || !process.alive() || nick == null || nick.isBlank()) return;
        // The line is written as a console tell command, so only the named player sees it in game.
        process.send("tell " + nick + " " + line);
    }

    /**
     * Everything intercepted from the game: party invites, and the lines about friend
     * requests that were sent or answered.
     */
    private void onGameLine(String line) {
        // The party panel sees every line first, whatever it turns out to be.
        if (partyPanel != null) partyPanel.onGameLine(line);
        Invite invite = Invite.decode(line);
        // Only the last invite is remembered, so one invite repeated back to back is filed once,
        // while an invite seen again after a different one is filed again.
        if (invite != null && !invite.encode().equals(lastInvite)) {
            lastInvite = invite.encode();
            // The invite is filed as a notice and also offered on the party tab.
            file(Notice.message(Lang.t("Запрошення в кімнату"),
                    invite.host() + "  ·  " + invite.shortId()
                            + Lang.t("   — відкрийте вкладку «Кімнати», щоб увійти.")).goTo("party"));
            if (partyPanel != null) partyPanel.offer(invite.encode());
            return;
        }

        // A sent request is filed once per code: a second line for the same code is ignored while
        // the first notice exists.
        String sentTo = ServerNotices.sentIn(line);
        if (sentTo != null && inbox.sentTo(currentOwner(), sentTo) == null) {
            file(Notice.sent(sentTo, Lang.t("Заявку в друзі надіслано"),
                    Lang.t("Ви попросилися в друзі до ") + sentTo
                            + Lang.t(". Чекаємо, що відповість господар сервера."))
                    .goTo("friends"));
            return;
        }

        ServerNotices.Answer answer = ServerNotices.answerIn(line);
        if (answer == null) return;
        // Only answers to a request this owner sent are handled.
        Notice waiting = inbox.sentTo(currentOwner(), answer.code());
        if (waiting == null) return; // somebody else's code, not ours

        // The player's name is shown before the code when the answer includes one; otherwise only
        // the code.
        String who = answer.name().isBlank() ? answer.code()
                : answer.name() + "  " + answer.code();
        // A delivery acknowledgement keeps the notice waiting; acceptance also adds the friend; a
        // decline only updates the notice.
        switch (answer.reply()) {
            case GOT -> inbox.replied(currentOwner(), waiting, Notice.Answer.WAITING,
                    Lang.t("Заявку доставлено"),
                    Lang.t("Господар сервера отримав вашу заявку: ") + who);
            case ACCEPTED -> {
                inbox.replied(currentOwner(), waiting, Notice.Answer.ACCEPTED,
                        Lang.t("Вашу заявку прийнято"),
                        who + Lang.t(" тепер у ваших друзях."));
                // Add the friend locally unless already known.
                if (!friends.has(currentOwner(), answer.code())) {
                    friends.add(currentOwner(), new Friend(answer.code(), answer.name(), "", ""));
                }
                if (friendsPanel != null) friendsPanel.reload();
            }
            case DECLINED -> inbox.replied(currentOwner(), waiting, Notice.Answer.DECLINED,
                    Lang.t("Заявку відхилено"), who + Lang.t(" відмовив."));
        }
        if (inboxPanel != null) inboxPanel.refreshLater();
    }

    /**
     * Empty at first, so the first invite is always new.
     */
    private String lastInvite = "";

    /**
     * Looks for a crash report after a bad exit — but only after the game has had a moment
     * to finish writing it.
     */
    private void reportCrash(VersionEntry entry, Path gameDir, long startedAt, int code) {
        // The check waits 1.2 seconds on its own daemon thread, so the event thread is not held
        // while the game finishes writing files.
        Thread checker = new Thread(() -> {
            try {
                // Give the game a moment to finish writing the report.
                Thread.sleep(1200);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            // A clean shutdown is not reported as a crash.
            if (CrashReport.cleanShutdown(gameDir, startedAt)) return;

            // A null diagnosis means nothing usable was found, and only a generic notice pointing
            // at the console is filed.
            CrashReport.Diagnosis diagnosis = CrashReport.of(gameDir, startedAt);
            Ui.later(() -> {
                if (diagnosis == null) {
                    file(Notice.message(Lang.t("Гра завершилася з помилкою"),
                            entry.id() + Lang.t(" вийшла з кодом ") + code
                                    + Lang.t(". Подробиці — у вкладці «Консоль».")).goTo("console"));
                    return;
                }
                // Suspected mods are appended to the advice only when there are any.
                String suspects = diagnosis.suspects().isEmpty() ? ""
                        : Lang.t("   Схоже на мод: ") + String.join(", ", diagnosis.suspects()) + ".";
                // The notice targets "crash" with the game folder as its link, which the inbox's
                // open handler turns into the crash reports dialog.
                file(Notice.message(Lang.t("Гра впала: ") + diagnosis.title(),
                        diagnosis.advice() + suspects).goTo("crash", gameDir.toString()));
                console.log(diagnosis.fromReport()
                        ? Lang.t("Звіт про падіння: ") + diagnosis.file()
                        : Lang.t("Розібрано лог запуску: ") + diagnosis.file());
                CrashDialog.show(this, diagnosis, gameDir, console::log);
            });
        }, "crash-report");
        checker.setDaemon(true);
        checker.start();
    }

    // ---- servers ----------------------------------------------------------

    /** Restarts crashed servers, starts the ones marked to run with the launcher, and runs the caretaker. */
    private void tendServers() {
        // A server that stops on its own is started again if it is set to auto-restart.
        servers.onStopped((server, clean) -> {
            // A clean stop, or a server without auto-restart, is left stopped.
            if (clean || !server.autoRestart) return;
            Ui.later(() -> {
                console.log(Lang.t("Сервер «") + server.name + Lang.t("» упав — піднімаємо його знову."));
                file(Notice.message(Lang.t("Сервер піднімається знову"),
                        Lang.t("«") + server.name + Lang.t("» завершився сам, тож лаунчер ")
                                + Lang.t("запускає його заново — так налаштовано.")).goTo("server"));
                startServerQuietly(server);
            });
        });

        // Servers marked to start together with the launcher.
        for (ServerInstance server : servers.all()) {
            // Servers already running are skipped, so a rebuilt window does not start a second
            // copy.
            if (server.startWithLauncher && !servers.isRunning(server.id)) {
                console.log(Lang.t("Запускаємо сервер разом із лаунчером: ") + server.name);
                startServerQuietly(server);
            }
        }

        // The caretaker is created per window; its tick timer is registered, so a rebuild stops
        // it.
        Caretaker caretaker = new Caretaker(servers, console::log);
        caretaker.onRestart(server -> {
            ServerProcess process = servers.running(server.id);
            // A scheduled restart applies only to a server that is running now.
            if (process == null) return;
            file(Notice.message(Lang.t("Сервер перезапускається"),
                    Lang.t("«") + server.name + Lang.t("» перезапускається за розкладом.")).goTo("server"));
            Thread restarter = new Thread(() -> {
                // Waiting up to 60 seconds for the stop happens on its own thread; the start is
                // then posted back to the event thread.
                process.stopAndWait(60);
                Ui.later(() -> startServerQuietly(server));
            }, "scheduled-restart");
            restarter.setDaemon(true);
            restarter.start();
        });
        // The caretaker checks its schedules once a minute.
        Timer tick = timer(60 * 1000, (event) -> caretaker.tick());
        tick.start();
    }

    /** Starts a server in the background, reporting only where the player will look. */
    private void startServerQuietly(ServerInstance server) {
        // Starting runs on a daemon thread; failures are logged and filed as a notice that opens
        // the servers tab.
        Thread t = new Thread(() -> {
            try {
                ServerRunner.start(server, servers, index, settings, new Progress() {
                    @Override public void status(String line) { console.log(line); }
                    // Byte counts are ignored, so server starts never move the launcher's progress
                    // bar.
                    @Override public void bytes(long done, long total) { }
                    @Override public void log(String line) { console.log(line); }
                });
                // The servers panel is reloaded so the new server state shows.
                Ui.later(() -> { if (serversPanel != null) serversPanel.reload(); });
            } catch (Exception failed) {
                String why = failed.getMessage() == null ? failed.toString() : failed.getMessage();
                console.log(Lang.t("Сервер не запустився: ") + why);
                Ui.later(() -> file(Notice.message(Lang.t("Сервер не запустився"),
                        server.name + " — " + why).goTo("server")));
            }
        }, "server-auto");
        t.setDaemon(true);
        t.start();
    }

    /** Files a freshly arrived notice and reflects it where the user can see it. */
    private void file(Notice notice) {
        // Filed under the current owner, so switching profiles switches which inbox it lands in.
        inbox.add(currentOwner(), notice);
        if (inboxPanel != null) inboxPanel.refreshLater();
        // The popup is the last step; if it is suppressed the notice is still in the inbox.
        popup(notice.title, notice.text);
    }

    /** A tray notification, unless tray notices are off or quiet mode is on. */
    private void popup(String title, String text) {
        java.awt.TrayIcon icon = tray;
        // The tray field is read once into a local, so the checks and the call use the same icon
        // even if removeTray runs meanwhile.
        if (icon == null || !settings.trayNotices || settings.quietMode) return;
        try {
            // Anything between angle brackets becomes a space, so HTML notice text shows as plain
            // words.
            String body = text == null ? "" : text.replaceAll("<[^>]+>", " ").trim();
            // Longer bodies are cut: a 250-character text shows as its first 200 characters plus
            // an ellipsis.
            if (body.length() > 200) body = body.substring(0, 200) + "…";
            icon.displayMessage(title, body, java.awt.TrayIcon.MessageType.INFO);
        } catch (RuntimeException ignored) {
            // Notifications are best-effort; the notice is still in the inbox.
        }
    }

    // ---- hotkeys ------------------------------------------------------------

    /**
     * Keys that work from anywhere inside the window.
     *
     * <p>Bound on the content pane with {@code WHEN_IN_FOCUSED_WINDOW}, so they fire whatever
     * component has the focus.
     */
    private void installHotkeys(javax.swing.JComponent pane) {
        // The menu shortcut mask is Ctrl on most systems and Command on macOS.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        hotkey(pane, javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_K, menu), this::quickSearch);
        hotkey(pane, javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menu), () -> {
            // The play hotkey acts only when the play button is enabled.
            if (playButton.isOn()) onPlayPressed();
        });
        // Ctrl+1..9 walks the rail top to bottom.
        for (int i = 0; i < 9; i++) {
            final int slot = i;
            // With the current sidebar, Ctrl+1 opens home and Ctrl+9 opens friends; the size check
            // guards a sidebar with fewer buttons.
            hotkey(pane, javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, menu), () -> {
                if (slot < nav.size()) showCard(nav.get(slot).card);
            });
        }
    }

    private static void hotkey(javax.swing.JComponent pane, javax.swing.KeyStroke stroke, Runnable action) {
        // The action key is built from the keystroke's text, so binding the same keystroke again
        // replaces the earlier action.
        String id = "hotkey-" + stroke;
        pane.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, id);
        pane.getActionMap().put(id, new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { action.run(); }
        });
    }

    /** Opens the palette over everything the player can already navigate to. */
    private void quickSearch() {
        // The list is built afresh on each opening, so new collections and servers appear without
        // a refresh.
        List<QuickSearch.Item> items = new ArrayList<>();
        String tab = Lang.t("вкладка");
        for (NavButton button : nav) {
            // Every sidebar tab becomes an entry labelled with its button text.
            items.add(new QuickSearch.Item(button.text, tab, () -> showCard(button.card)));
        }

        // A collection appears twice: once to play it, once to open it.
        String play = Lang.t("збірка");
        // A play entry enters the collection, goes home and presses play; the plain entry opens
        // the collections tab with it selected.
        for (Profile profile : profiles.sorted()) {
            items.add(new QuickSearch.Item(Lang.t("Грати: ") + profile.name, play, () -> {
                pickProfile(profile);
                showCard("home");
                onPlayPressed();
            }));
            items.add(new QuickSearch.Item(profile.name, play, () -> {
                showCard("profiles");
                pickProfile(profile);
            }));
        }

        String serverKind = Lang.t("сервер");
        for (ServerInstance server : servers.sorted()) {
            // A server entry only opens the servers tab.
            items.add(new QuickSearch.Item(server.name, serverKind, () -> showCard("server")));
        }

        // Three or more typed characters also offer asking the assistant.
        QuickSearch.show(this, items, (query) -> query.length() < 3 ? List.of()
                : List.of(new QuickSearch.Item(Lang.t("Спитати ШІ: ") + query,
                        Lang.t("помічник"), () -> {
                    showCard("ai");
                    if (aiPanel != null) aiPanel.ask(query);
                })));
    }

    // ---- cloud backup -------------------------------------------------------

    /** Checks every ten minutes whether a scheduled cloud backup is due. */
    private void watchCloudBackup() {
        // A due backup is skipped while any game is running and is picked up by a later tick.
        Timer tick = timer(10 * 60 * 1000, (event) -> {
            if (!games.isEmpty()) return; // not while a game is running
            if (CloudBackup.due(settings, System.currentTimeMillis())) {
                cloudBackup(false);
            }
        });
        // First check two minutes after start.
        tick.setInitialDelay(2 * 60 * 1000);
        tick.start();
    }

    /**
     * Copies the worlds on a worker thread.
     *
     * <p>The timer, the button and the "after every game" switch all go through here.
     * {@code interactive} decides whether the result is shown as a dialog or, only when
     * there were errors, filed quietly in the inbox.
     */
    private void cloudBackup(boolean interactive) {
        // A backup already running, or no cloud folder configured, stops here; only an interactive
        // request explains why.
        if (cloudRunning) {
            if (interactive) Dialogs.info(this, Lang.t("Бекап у хмару"),
                    Lang.t("Бекап уже йде — зачекайте, поки він закінчиться."));
            return;
        }
        if (!CloudBackup.configured(settings)) {
            if (interactive) Dialogs.info(this, Lang.t("Бекап у хмару"),
                    Lang.t("Спершу вкажіть теку хмари, яка є на цьому комп'ютері."));
            return;
        }
        // Set on the event thread before the worker starts, so a second request arriving meanwhile
        // sees it.
        cloudRunning = true;
        console.log(Lang.t("Хмарний бекап розпочато…"));
        Thread worker = new Thread(() -> {
            CloudBackup.Result result =
                    CloudBackup.run(settings, profiles, servers, console::log);
            // Cleared from the worker before the result is shown, so a new backup may start while
            // the result dialog is still open.
            cloudRunning = false;

            Ui.later(() -> {
                // Each error is logged to the console whatever the mode.
                for (String error : result.errors()) console.log(Lang.t("Хмарний бекап: ") + error);
                String title = Lang.t("Бекап у хмару");
                String text = Lang.t("Покладено архівів: ") + result.copied()
                        + Lang.t("   ·   без змін: ") + result.unchanged()
                        + (result.errors().isEmpty() ? "" : Lang.t("   ·   помилок: ") + result.errors().size());

                // An interactive run shows a dialog with the counts and any errors; a background
                // run without errors says nothing beyond the console.
                if (interactive) {
                    Dialogs.info(this, title, text + (result.errors().isEmpty() ? ""
                            : "\n\n" + String.join("\n", result.errors())));
                } else if (!result.errors().isEmpty()) {
                    // A quiet backup only speaks when it has something to be worried about.
                    file(Notice.message(Lang.t("Хмарний бекап із помилками"),
                            text + "\n" + String.join("\n", result.errors())).goTo("settings"));
                }
            });
        }, "cloud-backup");
        worker.setDaemon(true);
        worker.start();
    }

    // ---- calendar -----------------------------------------------------------

    /** Once a minute, files a notice for every calendar event that is due. */
    private void watchCalendar() {
        // Due events are read for the current owner each minute, and each becomes a notice opening
        // the calendar.
        Timer tick = timer(60 * 1000, (event) -> {
            long now = System.currentTimeMillis();
            for (Event soon : events.due(currentOwner(), now)) {
                // A blank server name adds nothing after the time left.
                String where = soon.server.isBlank() ? "" : "  ·  " + soon.server;
                file(Notice.message(soon.kind.title() + ": " + soon.title,
                        CalendarPanel.when(soon) + "  ·  " + CalendarPanel.left(soon, now) + where)
                        .goTo("calendar"));
            }
            // The calendar panel is reloaded on every tick, even when no event was due.
            if (calendarPanel != null) calendarPanel.reload();
        });
        // First check five seconds after start.
        tick.setInitialDelay(5 * 1000);
        tick.start();
    }

    // ---- look ---------------------------------------------------------------

    private Timer lookTimer;

    /**
     * Installs and keeps the live mood. With dynamic themes on, the look is refreshed every
     * five minutes; otherwise the fixed accent colour is used.
     */
    private void followTheLook() {
        // Applies the current look first; if that rebuilt the window, live now points at the
        // replacement and this one stops here.
        applyLook();
        // A rebuild inside applyLook hands over to the new window, which runs its own timer.
        if (live != this) return;

        // Cancel the previous timer before replacing it.
        if (lookTimer != null) {
            // The old timer is stopped and dropped from the list, so a settings change never
            // leaves two look timers running.
            lookTimer.stop();
            timers.remove(lookTimer);
            lookTimer = null;
        }
        // With dynamic themes off there is no timer; the fixed look has already been applied.
        if (!settings.dynamicTheme) return;

        // Every five minutes a stale look is refreshed in the background, and the current one is
        // applied either way; the refresh result triggers one more apply when it arrives.
        lookTimer = timer(5 * 60 * 1000, (event) -> {
            if (look.stale(System.currentTimeMillis())) {
                look.refreshAsync((fresh) -> Ui.later(this::applyLook));
            }
            applyLook();
        });
        lookTimer.start();

        // A look that needs weather asks for it at once instead of waiting for the first tick.
        if (look.needsWeather()) {
            look.refreshAsync((fresh) -> Ui.later(this::applyLook));
        }
    }

    /**
     * Accent and glow colour of the look this window was built with, used to tell a real change
     * from a repeat.
     */
    private String builtWith = "";

    private void applyLook() {
        // Dynamic themes take the live mood; otherwise the fixed accent is paired with the theme's
        // glow, and the chosen weather scene is laid over either.
        Mood sky = settings.dynamicTheme ? look.mood()
                : Mood.plain(settings.accent, Theme.usable(settings.theme).glow());
        Mood mood = Mood.withScene(sky, settings.weatherScene);
        boolean applied = Theme.applyMood(mood);
        // During construction the look is only recorded, which is what keeps a rebuilt window from
        // rebuilding itself again.
        if (!ready) {
            builtWith = mood.accent() + "/" + mood.glow().getRGB();
            return;
        }
        if (!applied) return;

        // The accent and glow RGB form the signature; an unchanged signature skips the rebuild
        // even when Theme reports a change.
        String desk = mood.accent() + "/" + mood.glow().getRGB();
        if (desk.equals(builtWith)) return;
        builtWith = desk;
        console.log(Lang.t("Оформлення змінилося: ") + mood.title());
        // The signature is updated before the rebuild, and a rebuild is skipped while an operation
        // runs.
        if (running == null) rebuildWindow();
    }

    /** Adds the run that just ended to the collection's play time. */
    private void recordPlaytime(Profile profile, long startedAt) {
        // Loose versions keep no play time.
        if (profile == null) return;
        // A clock moved backwards would give negative seconds, so they are clamped at zero; a run
        // of 205.9 seconds adds 205.
        long seconds = Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        profile.playSeconds += seconds;
        profile.lastPlayed = System.currentTimeMillis();
        // Saved at once, then the collections tab reloads to show the new total.
        profiles.save();
        profilesPanel.reload();
    }

    /** Writes the run that just ended into the session journal, if stats are tracked. */
    private void recordSession(Account account, Profile profile, VersionEntry version,
                               long startedAt, GameRunner.Exit exit, List<String> before,
                               Perf perf) {
        // Nothing is written unless the current profile tracks stats.
        if (!ProfileId.tracksStats(settings)) return;
        long seconds = Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        // A clean exit is recorded as code 0.
        int code = exit.clean() ? 0 : exit.code();
        // Missing pieces are stored as empty strings; a loose version's loader is detected from
        // its id, as at launch.
        sessions.append(new Session(
                ProfileId.current(settings), settings.profileName,
                account == null ? "" : account.name,
                profile == null ? "" : profile.id,
                profile == null ? "" : profile.name,
                version == null ? "" : version.id(),
                profile == null ? LoaderKind.detect(version == null ? "" : version.id()).name() : profile.loader,
                startedAt, seconds, code,
                before,
                perf));
        if (statsPanel != null) statsPanel.reload();
    }

    /**
     * Runs on the launch worker and returns the account to play with; a missing account ends the
     * launch with a message.
     */
    private Account ensureFreshAccount(UiProgress progress) throws Exception {
        Account account = accounts.active();
        if (account == null) throw new IllegalStateException(Lang.t("Не вибрано акаунт"));
        // Offline accounts and Microsoft accounts whose token is still valid are used as they are.
        if (!account.isMicrosoft() || !account.tokenExpired()) return account;

        progress.status(Lang.t("Продовжуємо сесію Microsoft…"));
        Account renewed = new MicrosoftAuth(settings.msClientId).refresh(account, progress::status);
        // The renewed account replaces the old one in the store.
        accounts.remove(account);
        accounts.add(renewed);
        // The accounts panel and chip are refreshed on the event thread, since this runs on the
        // worker.
        Ui.later(() -> {
            accountsPanel.reload();
            refreshAccountChip();
        });
        return renewed;
    }

    // ---- progress sink ----------------------------------------------------

    /** Forwards worker progress to the bottom bar and the console. */
    private final class UiProgress implements Progress {
        /**
         * Written on the event thread by the cancel press and read by the worker, hence volatile.
         */
        volatile boolean cancel;
        /**
         * Time of the last posted byte update, for throttling.
         */
        private long lastPost;

        /**
         * Each status line is handed to the event thread before touching the label.
         */
        @Override public void status(String line) { Ui.later(() -> statusLabel.setText(line)); }

        @Override public void bytes(long done, long total) {
            long now = System.currentTimeMillis();
            // Updates are posted at most once every 90 milliseconds, but a final count with done
            // at or above total is always posted, so the bar ends at its true value.
            if (now - lastPost < 90 && done < total) return;
            lastPost = now;
            Ui.later(() -> {
                // A known total shows a fraction and sizes; a total of zero or less switches the
                // bar to indeterminate.
                if (total > 0) {
                    bar.setValue((float) done / total);
                    bytesLabel.setText(Theme.humanBytes(done) + " / " + Theme.humanBytes(total));
                } else {
                    bar.setValue(-1f);
                    bytesLabel.setText("");
                }
            });
        }

        @Override public void log(String line) {
            // Lines go to the console first, then the same line is checked on the event thread for
            // invites and friend replies.
            console.log(line);
            // Game output is also scanned for invites and friend-request replies.
            Ui.later(() -> onGameLine(line));
        }

        /**
         * Read by the worker through Progress to decide when to stop.
         */
        @Override public boolean cancelled() { return cancel; }
    }

    // ---- sidebar nav ------------------------------------------------------

    private final class NavButton extends JComponent {
        /**
         * The label painted on the button and in quick search.
         */
        private final String text;
        private final String card;
        private boolean active;
        private boolean hovered;
        /**
         * Unread count; setBadge repaints only when it changes.
         */
        private int badge;

        NavButton(String text, String card) {
            this.text = text;
            this.card = card;
            setOpaque(false);
            setPreferredSize(new Dimension(172, 40));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                // A press switches tabs at once; there is no release handling.
                @Override public void mousePressed(MouseEvent e) { showCard(card); }
            });
        }

        void setActive(boolean active) { this.active = active; repaint(); }

        void setBadge(int count) {
            if (badge == count) return;
            badge = count;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth();
            int h = getHeight();

            // The active button gets a faint accent fill and a gradient bar on its left edge,
            // inset 9 pixels top and bottom.
            if (active) {
                g2.setColor(Theme.alpha(Theme.ACCENT, 30));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 10, 10));
                g2.setPaint(new java.awt.GradientPaint(0, 0, Theme.ACCENT, 0, h, Theme.ACCENT_2));
                g2.fill(new RoundRectangle2D.Float(0, 9, 3, h - 18, 3, 3));
            } else if (hovered) {
                g2.setColor(Theme.alpha(Theme.CARD_HOVER, 190));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 10, 10));
            }

            g2.setFont(active ? Theme.BODY_B : Theme.BODY);
            g2.setColor(active ? Theme.TEXT : hovered ? Theme.TEXT_SOFT : Theme.TEXT_DIM);
            FontMetrics fm = g2.getFontMetrics();
            // Text starts 16 pixels in and is centred vertically from the font's height and
            // ascent.
            g2.drawString(text, 16, (h - fm.getHeight()) / 2f + fm.getAscent());

            if (badge > 0) {
                // Counts above 99 show as 99+.
                String shown = badge > 99 ? "99+" : String.valueOf(badge);
                g2.setFont(Theme.SMALL_B);
                FontMetrics bm = g2.getFontMetrics();
                // The pill is at least 20 pixels wide and sits 12 pixels from the right edge, 18
                // pixels tall and centred.
                int pillW = Math.max(20, bm.stringWidth(shown) + 12);
                int pillX = w - pillW - 12;
                int pillY = (h - 18) / 2;
                g2.setColor(Theme.ACCENT);
                g2.fill(new RoundRectangle2D.Float(pillX, pillY, pillW, 18, 9, 9));
                g2.setColor(Theme.INK);
                g2.drawString(shown, pillX + (pillW - bm.stringWidth(shown)) / 2f,
                        pillY + (18 - bm.getHeight()) / 2f + bm.getAscent());
            }
            g2.dispose();
        }
    }

    // ---- account chip -----------------------------------------------------

    /** The account chip: the active account as skin face + name + kind. */
    private static final class AccountChip extends JComponent {
        /**
         * The account shown; null draws the no-account text and a prompt to add one.
         */
        private Account account;
        private java.awt.image.BufferedImage avatar;

        AccountChip() {
            setOpaque(false);
            setPreferredSize(new Dimension(220, 60));
            setMaximumSize(new Dimension(220, 60));
        }

        void set(Account account) {
            this.account = account;
            // The face may come back right away or be delivered later through the callback.
            this.avatar = account == null ? null : Avatars.get(account, 42, (loaded) -> {
                this.avatar = loaded;
                repaint();
            });
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth();
            int h = getHeight();

            g2.setColor(Theme.alpha(Theme.CARD, 190));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            g2.setColor(Theme.LINE);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 12, 12));

            // The 42-pixel face sits 9 pixels in and is centred vertically; with no face yet, only
            // the text is drawn.
            if (avatar != null) g2.drawImage(avatar, 9, (h - 42) / 2, null);

            g2.setFont(Theme.H3);
            g2.setColor(Theme.TEXT);
            // Name above and account kind below, both starting 60 pixels in to clear the face.
            g2.drawString(account == null ? Lang.t("Немає акаунта") : account.name, 60, h / 2f - 2);

            g2.setFont(Theme.SMALL);
            g2.setColor(account != null && account.isMicrosoft() ? Theme.ACCENT_2 : Theme.TEXT_DIM);
            g2.drawString(account == null ? Lang.t("натисніть, щоб додати")
                    : account.isMicrosoft() ? "Microsoft" : Lang.t("офлайн"), 60, h / 2f + 14);
            g2.dispose();
        }
    }

    // ---- icon -------------------------------------------------------------

    /** The real icon, decoded once and kept at full size for {@link Logo} to scale. */
    private static java.awt.image.BufferedImage iconSource;
    /**
     * Set before the first read, so a missing or unreadable icon is not looked for again.
     */
    private static boolean iconChecked;

    /** The icon at exactly the size asked for, drawn only when no image file is readable. */
    static java.awt.image.BufferedImage icon(int size) {
        // The file icon is scaled when one was found; otherwise the fallback is drawn at the
        // requested size.
        java.awt.image.BufferedImage source = iconImage();
        return source == null ? drawIcon(size) : shrink(source, size);
    }

    /** Halves repeatedly before the final scale, so small sizes stay sharp. */
    static java.awt.image.BufferedImage shrink(java.awt.image.BufferedImage source, int size) {
        java.awt.image.BufferedImage image = source;
        int from = source.getWidth();
        // A 512-pixel source asked for 32 is halved to 256, 128, 64 and 32 and returned; asked for
        // 22 it stops at 32 and then scales once to 22. A source smaller than the size is scaled
        // up in one step.
        while (from / 2 >= size) {
            from /= 2;
            image = scaled(image, from);
        }
        // When halving already reached the size exactly, no final scale is done.
        return image.getWidth() == size ? image : scaled(image, size);
    }

    private static java.awt.image.BufferedImage scaled(java.awt.image.BufferedImage source, int size) {
        // Draws into a new ARGB image with bicubic interpolation and antialiasing, so the
        // transparent corners survive.
        java.awt.image.BufferedImage out =
                new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2 = out.createGraphics();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(source, 0, 0, size, size, null);
        g2.dispose();
        return out;
    }

    /** The title-bar logo, drawn at the screen's real pixel size. */
    private static final class Logo extends JComponent {
        /**
         * Logical size in user space; the layout gets this fixed size in all three dimensions.
         */
        private final int size;
        /** Drawn once at the device's own resolution, not once per repaint. */
        private java.awt.image.BufferedImage cached;

        Logo(int size) {
            this.size = size;
            java.awt.Dimension fixed = new java.awt.Dimension(size, size);
            setPreferredSize(fixed);
            setMinimumSize(fixed);
            setMaximumSize(fixed);
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics g) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            // The horizontal scale of the current transform gives the screen's scaling, such as
            // 1.5 at 150 percent.
            double scale = g2.getTransform().getScaleX();
            // The size in device pixels, so scaled screens stay sharp.
            int px = Math.max(1, (int) Math.round(size * scale));
            // A 22-pixel logo at scale 1.5 needs 33 device pixels; the cache is redrawn only when
            // that count changes, such as after moving to another screen.
            if (cached == null || cached.getWidth() != px) {
                cached = icon(px);
            }
            // Centre vertically.
            int y = (getHeight() - size) / 2;
            java.awt.geom.AffineTransform base = g2.getTransform();
            // The transform is swapped for a pure translation rounded to whole pixels, so the
            // cached image is drawn one to one instead of being scaled again.
            g2.setTransform(java.awt.geom.AffineTransform.getTranslateInstance(
                    Math.round(base.getTranslateX()), Math.round(base.getTranslateY() + y * scale)));
            g2.drawImage(cached, 0, 0, null);
            g2.dispose();
        }
    }

    /**
     * Synchronised so concurrent first calls read the icon only once.
     */
    private static synchronized java.awt.image.BufferedImage iconImage() {
        if (iconChecked) return iconSource;
        iconChecked = true;

        // An icon.png in the working directory wins over the bundled resource.
        java.nio.file.Path beside = java.nio.file.Path.of("icon.png").toAbsolutePath();
        if (java.nio.file.Files.isReadable(beside)) {
            try { iconSource = javax.imageio.ImageIO.read(beside.toFile()); }
            catch (Exception ignored) { iconSource = null; }
        }
        if (iconSource == null) {
            // The bundled resource is tried when no file was read; a missing resource leaves the
            // source null.
            try (java.io.InputStream in = MainWindow.class.getResourceAsStream("/renvotor/icon.png")) {
                if (in != null) iconSource = javax.imageio.ImageIO.read(in);
            } catch (Exception ignored) { iconSource = null; }
        }
        return iconSource;
    }

    /**
     * The fallback: a rounded square with corners at 30 percent of its size, filled with the
     * accent gradient, with a two-letter mark centred on it.
     */
    private static java.awt.image.BufferedImage drawIcon(int size) {
        java.awt.image.BufferedImage image =
                new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        Theme.smooth(g);
        g.setPaint(new java.awt.GradientPaint(0, 0, Theme.ACCENT, size, size, Theme.ACCENT_2));
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.30f, size * 0.30f));
        g.setColor(Theme.INK);
        // The mark's font is half the icon size, so it scales with every requested size.
        g.setFont(Theme.H1.deriveFont(java.awt.Font.BOLD, size * 0.50f));
        FontMetrics fm = g.getFontMetrics();
        String mark = "TC";
        g.drawString(mark, (size - fm.stringWidth(mark)) / 2f, (size - fm.getHeight()) / 2f + fm.getAscent());
        g.dispose();
        return image;
    }
}
