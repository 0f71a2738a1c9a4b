/*
 * Plays through a full MainWindow with the WindowDriver helpers: the tests open the window, click,
 * and then wait on status labels, dialogs and the card shown. Every Swing read goes through edt(),
 * and waitFor polls a condition until its timeout. settings() passes the game's run time as a JVM
 * argument, and show() opens the window while take() picks out the bottom-bar button. That
 * button's text (play, cancel, running, or a count of games) is what most waits read. down() waits
 * for every game to end, disposes the window, removes all profiles and brings back an offline
 * account. Tests therefore share one root but start from the same launcher state.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.WindowDriver.click;
import static renvotor.ui.WindowDriver.dialog;
import static renvotor.ui.WindowDriver.edt;
import static renvotor.ui.WindowDriver.find;
import static renvotor.ui.WindowDriver.key;
import static renvotor.ui.WindowDriver.open;
import static renvotor.ui.WindowDriver.shownCard;
import static renvotor.ui.WindowDriver.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.stats.Sessions;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.Servers;
import renvotor.util.Lang;
import stubs.Stubs;

/**
 * Playing, through MainWindow's home tab and bottom bar, against the stand-in Mojang,
 * Fabric, Modrinth and AI hosts and the stand-in game client (which crashes when a mod file named
 * with "crash" is present).
 */
class PlayJobsTest {

    /** The version chip once 1.21.1 is restored; a world's label starts with "1.21.1   ·   " too. */
    static String release() { return "1.21.1   ·   " + Lang.t("Реліз"); }

    /**
     * Shared by every test; profiles, accounts and settings saved by one test are loaded by the
     * next.
     */
    @TempDir static Path root;
    /**
     * win and play are always set together by take(), so after a rebuild both point at the new
     * window.
     */
    MainWindow win;
    Ui.Btn play;

    /**
     * Runs once; the single offline account it adds is what most tests play with.
     */
    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("Steve"));
    }

    @AfterEach
    void down() throws Exception {
        // The crash test sets this property, and clearing it keeps later windows off the cloud
        // service.
        System.clearProperty("renvotor.cloud");
        if (win != null) {
            // Waits up to a minute until the button reads neither running nor a game count, so no
            // game from this test still runs when the next one starts.
            waitFor(() -> !play.getText().equals(Lang.t("ГРА ЙДЕ")) && !play.getText().startsWith(Lang.t("ІГОР: ")), 60_000, "games closed");
            edt(win::dispose);
        }
        // the next job starts from a launcher with one offline account and no collection
        Profiles profiles = Profiles.load();
        // Iterates a copy because remove changes the live list.
        for (Profile p : List.copyOf(profiles.all())) profiles.remove(p);
        Accounts accounts = Accounts.load();
        // Tests that removed the active account get Steve back here.
        if (accounts.active() == null) accounts.add(Account.offline("Steve"));
    }

    /** Settings as a fresh launcher has them, the window left in place after a start, the game playing for the given seconds. */
    static Settings settings(int gameSeconds) {
        Settings s = new Settings();
        // Keeping the window up lets the tests read its labels and button while the game runs.
        s.hideOnLaunch = false;
        // The game runs for gameSeconds; for example, 12 keeps the first game alive while a second
        // one is asked for.
        s.jvmArgs = "-Dstubs.game.seconds=" + gameSeconds;
        return s;
    }

    /** Latest snapshot/release on the home tab, a cancelled preparation, then PLAY to a clean exit. */
    @Test
    void latestVersionCancelThenPlay() throws Exception {
        Settings settings = settings(2);
        show(settings, Accounts.load(), Profiles.load());
        waitFor(() -> !find(win.getContentPane(), c -> c instanceof Ui.Btn b && b.getText().equals(Lang.t("Остання версія"))).isEmpty(), 5000, "home");
        // the index loads in the background; a press before that only logs
        waitFor(() -> { click(WindowDriver.button(win.getContentPane(), Lang.t("Останній снапшот"))); return label("24w14a   ·   ") != null; },
                15_000, "latest snapshot");

        // the snapshot is not downloaded yet, so the second press (it reads СКАСУВАТИ) comes while it is prepared
        edt(() -> { WindowDriver.press(play); WindowDriver.press(play); });
        waitFor(() -> label(Lang.t("Скасовано")) != null, 30_000, "cancelled");
        assertEquals(Lang.t("ГРАТИ"), playText());

        click(edt(() -> WindowDriver.button(win.getContentPane(), Lang.t("Остання версія"))));
        waitFor(() -> label(release()) != null, 5000, "latest release");

        // The release is already downloaded, yet the press still flips the button to cancel inside
        // the same EDT task, before any work finishes.
        assertEquals(Lang.t("СКАСУВАТИ"), edt(() -> { WindowDriver.press(play); return play.getText(); }));
        waitFor(() -> playText().equals(Lang.t("ГРА ЙДЕ")), 120_000, "the game runs");
        waitFor(() -> label(Lang.t("Гру закрито")) != null, 30_000, "closed cleanly");
        // The game writes its world under the resolved game directory, which shows it really ran
        // there.
        assertTrue(Files.isRegularFile(settings.resolvedGameDir().resolve("saves/New World/level.dat")));
        assertEquals("1.21.1", Settings.load().lastVersion);
        // Leaves time for a crash dialog to appear before asserting that none did.
        Thread.sleep(1500); // a clean exit reports no crash
        assertNull(shown(Lang.t("Гра завершилася з помилкою")));
    }

    /** With several copies allowed, PLAY asks and starts another; with them off, it opens the console. */
    @Test
    void severalCopies() throws Exception {
        Settings settings = settings(12);
        settings.lastVersion = "1.21.1";
        show(settings, Accounts.load(), Profiles.load());
        waitFor(() -> label(release()) != null, 15_000, "restored version");
                click(play);
        waitFor(() -> playText().equals(Lang.t("ГРА ЙДЕ")), 120_000, "first game");

        click(play);
        JDialog ask = dialog(Lang.t("Запустити ще одну гру?"));
        click(edt(() -> WindowDriver.button(ask.getContentPane(), Lang.t("Запустити"))));
        // With two games running, the text is the count prefix followed by the number, e.g. "ІГОР:
        // 2".
        waitFor(() -> playText().equals(Lang.t("ІГОР: ") + 2), 60_000, "two games");

        // The window was given this same Settings object, so turning several copies off takes
        // effect on the next press, which then switches to the console card.
        settings.multipleGames = false;
        click(play);
        Container content = content(win);
        waitFor(() -> shownCard(content) instanceof ConsolePanel, 5000, "console instead");
    }

    /** Before a collection starts, the mod update dialog offers the newer build; "play without" keeps it, "update" replaces it. */
    @Test
    void updateModsBeforePlaying() throws Exception {
        Settings settings = settings(1);
        VersionIndex index = new VersionIndex();
        // The index must be loaded before Loaders.install can resolve 1.21.1.
        index.refresh();
        List<String> loaders = Modrinth.loaders(LoaderKind.FABRIC);
        Profiles profiles = Profiles.load();
        Profile fabric = new Profile();
        fabric.name = "Fabric pack";
        fabric.loader = LoaderKind.FABRIC.name();
        // Installs the first loader build listed and keeps the version id it returns.
        fabric.versionId = Loaders.install(LoaderKind.FABRIC, "1.21.1",
                Loaders.list(LoaderKind.FABRIC, "1.21.1").get(0).id(), index, settings, Progress.SILENT);
        fabric.gameDir = profiles.isolatedDirFor(fabric).toString();
        profiles.add(fabric);
        Path dir = fabric.resolvedDir(settings);
        String lithium = Modrinth.search("lithium", Modrinth.MOD, "1.21.1", loaders, 5).get(0).projectId();
        List<Modrinth.Version> builds = Modrinth.versions(lithium, "1.21.1", loaders);
        // The first listed build is taken as the newest and the last as the oldest; installing the
        // oldest guarantees the update dialog has something to offer.
        Modrinth.Version old = builds.get(builds.size() - 1), newest = builds.get(0);
        ModInstall.installAll(dir, old, Modrinth.MOD, "1.21.1", loaders, Set.of(), line -> { });

        show(settings, Accounts.load(), profiles);
        waitFor(() -> label(fabric.name + "   ·   " + fabric.versionId) != null, 15_000, "active collection");
        click(play);
        JDialog offer = dialog(Lang.t("Оновлення модів"));
        // Playing without updating must leave the old jar in place.
        click(edt(() -> WindowDriver.button(offer.getContentPane(), Lang.t("Грати без оновлення"))));
        waitFor(() -> label(Lang.t("Гру закрито")) != null, 120_000, "played without updating");
        assertTrue(Files.isRegularFile(dir.resolve("mods").resolve(old.file().name())));

        click(play);
        JDialog again = dialog(Lang.t("Оновлення модів"));
        click(edt(() -> WindowDriver.button(again.getContentPane(), Lang.t("Оновити обрані"))));
        // The console line naming the new jar confirms the update ran before the game played.
        waitFor(() -> label(Lang.t("Гру закрито")) != null && console().contains(Lang.t("Оновлено: ") + newest.file().name()),
                120_000, "updated, then played");
        assertTrue(Files.isRegularFile(dir.resolve("mods").resolve(newest.file().name())));
        assertFalse(Files.exists(dir.resolve("mods").resolve(old.file().name())));
    }

    /** A crash shows the diagnosis naming the mod; report, AI, copy, then disable (a missing file is refused first). */
    @Test
    void crashDiagnosisAndActions() throws Exception {
        Settings settings = settings(1);
        settings.lastVersion = "1.21.1";
        settings.checkModUpdates = false;
        Path mods = Files.createDirectories(settings.resolvedGameDir().resolve("mods"));
        Path mod = mods.resolve("crashtest-1.0.0.jar");
        // A jar whose fabric.mod.json gives the id crashtest; its file name contains "crash",
        // which makes the game client crash, and the diagnosis names the mod by that id.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(mod))) {
            jar.putNextEntry(new ZipEntry("fabric.mod.json"));
            jar.write("{\"schemaVersion\":1,\"id\":\"crashtest\",\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
        }
        // the assistant answers a signed-in profile (the cloud stand-in hands the code back)
        System.setProperty("renvotor.cloud", Stubs.cloudUrl());
        CloudSync cloud = new CloudSync(settings, Sessions.load(), Friends.load(), Inbox.load(), Profiles.load(), line -> { });
        // Signs in with the code returned by sendCode, so the assistant later has a signed-in
        // profile to answer.
        cloud.signIn("steve@example.org", cloud.sendCode("steve@example.org").devCode());
        show(settings, Accounts.load(), Profiles.load());
        waitFor(() -> label(release()) != null, 15_000, "restored version");
        click(play);

        JDialog crash = dialog(Lang.t("Гра завершилася з помилкою"));
        assertTrue(label(Lang.t("Гра завершилась із кодом ")) != null);
        // A crash also puts a notification into the inbox of the current profile.
        assertTrue(Inbox.load().of(ProfileId.current(settings)).stream().anyMatch(n -> n.title.startsWith(Lang.t("Гра впала: "))));
        Ui.Btn disable = edt(() -> WindowDriver.button(crash.getContentPane(), Lang.t("Вимкнути ")));
        // The disable button names the mod it would switch off.
        assertTrue(disable.getText().contains("crashtest"), disable.getText());

        click(edt(() -> WindowDriver.button(crash.getContentPane(), Lang.t("Відкрити звіт"))));
        // The report opens in its own dialog titled after the crash file, which is closed before
        // the next action.
        closeDialogNamed(d -> d.getTitle().startsWith("crash-") && d.getTitle().endsWith("-client.txt"));

        click(edt(() -> WindowDriver.button(crash.getContentPane(), Lang.t("Розібрати з ШІ"))));
        JDialog ai = dialog(Lang.t("Помічник: чому впала гра"));
        String asked = Lang.t("Гра впала. Розбери цей звіт: що сталося, хто винен і як це виправити.");
        // Waits until exactly one editor pane holds the question sent to the assistant.
        waitFor(() -> find(ai.getContentPane(), c -> c instanceof JEditorPane e
                && plain(e).contains(asked)).size() == 1, 20_000, "the AI answers");
        edt(ai::dispose);

        click(edt(() -> WindowDriver.button(crash.getContentPane(), Lang.t("Копіювати"))));
        // The copied diagnosis must mention the mod id.
        waitFor(() -> String.valueOf(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))
                .contains("crashtest"), 5000, "copied");

        // With the jar moved away, disabling is refused, and the crash dialog must stay open.
        Path away = Files.move(mod, mods.resolve("elsewhere.bin"));
        click(disable);
        JDialog refused = dialog(Lang.t("Не вдалося вимкнути"));
        click(edt(() -> WindowDriver.button(refused.getContentPane(), Lang.t("Зрозуміло"))));
        waitFor(() -> !refused.isShowing(), 5000, "refusal closed");
        assertTrue(crash.isShowing());
        Files.move(away, mod);

        click(disable);
        JDialog done = dialog(Lang.t("Мод вимкнено"));
        click(edt(() -> WindowDriver.button(done.getContentPane(), Lang.t("Зрозуміло"))));
        waitFor(() -> !crash.isShowing(), 5000, "crash dialog closed");
        // Disabling renames the jar by adding .disabled to its name.
        assertTrue(Files.isRegularFile(mods.resolve("crashtest-1.0.0.jar.disabled")));
        assertFalse(Files.exists(mod));
    }

    /** With auto-launch on, the remembered version starts without a press; with no account it waits. */
    @Test
    void autoLaunch() throws Exception {
        Settings settings = settings(1);
        settings.lastVersion = "1.21.1";
        settings.autoLaunch = true;
        Accounts none = Accounts.load();
        // Removes the active account; down() brings one back for the next test.
        none.remove(none.active());
        show(settings, none, Profiles.load());
        waitFor(() -> label(release()) != null, 15_000, "restored version");
        // Half a second in which auto-launch must not fire without an account.
        Thread.sleep(500);
        assertEquals(Lang.t("ГРАТИ"), playText());
        assertTrue(label(Lang.t("Додайте акаунт у вкладці «Акаунти»")) != null);
        edt(win::dispose);

        // The same Accounts object gets an account back, so the reopened window starts the
        // remembered version on its own.
        none.add(Account.offline("Steve"));
        show(settings, none, Profiles.load());
        waitFor(() -> label(Lang.t("Гру закрито")) != null, 120_000, "started and closed by itself");
        assertTrue(console().contains(Lang.t("Автозапуск увімкнено — стартуємо ") + "1.21.1"));
    }

    /** Auto-launch and a new look: the window rebuilt while the game runs shows it, starts no second copy, and the exit reaches it. */
    @Test
    void autoLaunchThenRebuild() throws Exception {
        Settings settings = settings(6);
        settings.lastVersion = "1.21.1";
        settings.autoLaunch = true;
        show(settings, Accounts.load(), Profiles.load());
        waitFor(() -> playText().equals(Lang.t("ГРА ЙДЕ")), 120_000, "the game runs");
        MainWindow old = win;
        // The frames that exist before the rebuild, passed on so WindowDriver.frame can tell the
        // new MainWindow apart from them.
        List<java.awt.Frame> before = List.of(java.awt.Frame.getFrames());
        // Runs the settings panel's relayout hook on the EDT, which rebuilds the main window while
        // the game is running.
        edt(() -> ((SettingsPanel) find(old.getContentPane(), c -> c instanceof SettingsPanel).get(0)).onRelayout.run());
        // Repoints win and play at the rebuilt window; its button must already read running.
        take(WindowDriver.frame(MainWindow.class, before));
        assertEquals(Lang.t("ГРА ЙДЕ"), playText());
        waitFor(() -> label(Lang.t("Гру закрито")) != null, 30_000, "the exit reported to the rebuilt window");
        assertFalse(edt(old::isShowing));
        String said = console();
        // The first and last positions agree, so the auto-launch line appears at most once and the
        // rebuild started no second game.
        assertEquals(said.indexOf(Lang.t("Автозапуск увімкнено")), said.lastIndexOf(Lang.t("Автозапуск увімкнено")));
    }

    /**
     * PLAY's branches: with no account PLAY stays off (Ctrl+Enter too) and a collection's play item
     * opens «Акаунти»; a collection pinned to a version that can't be prepared ends in the error
     * dialog and status.
     */
    @Test
    void playWithoutAccountOrWithABrokenVersion() throws Exception {
        Profiles profiles = Profiles.load();
        Profile broken = new Profile();
        broken.name = "Broken pack";
        broken.versionId = "9.9-missing";
        profiles.add(broken);
        Accounts accounts = Accounts.load();
        Account steve = accounts.active();
        accounts.remove(steve);
        Settings settings = settings(1);
        show(settings, accounts, profiles);
        Container content = content(win);
        waitFor(() -> label(broken.name + "   ·   " + broken.versionId) != null, 15_000, "active collection");
        // With no account the play button is off.
        assertFalse(edt(play::isOn));
        // The Ctrl or Cmd+Enter shortcut must not start a game either; the button text is checked
        // after the quick search.
        key(win.getContentPane(), KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        // The collection's play item opens the accounts card instead of starting.
        WindowDriver.quickSearch(win, Lang.t("Грати: ") + broken.name);
        waitFor(() -> shownCard(content) instanceof AccountsPanel, 5000, "accounts instead");
        assertEquals(Lang.t("ГРАТИ"), playText());

        // The account comes back, so the next play item really tries to prepare 9.9-missing and
        // fails.
        accounts.add(steve);
        WindowDriver.quickSearch(win, Lang.t("Грати: ") + broken.name);
        JDialog failed = dialog(Lang.t("Не вдалося запустити"));
        assertTrue(label(Lang.t("Помилка: ")) != null);
        click(edt(() -> WindowDriver.button(failed.getContentPane(), Lang.t("Зрозуміло"))));
        waitFor(() -> !failed.isShowing(), 5000, "error closed");
        assertEquals(Lang.t("ГРАТИ"), playText());
    }

    // ---- helpers -------------------------------------------------------------

    /** Opens the window and takes its bottom-bar button. */
    void show(Settings settings, Accounts accounts, Profiles profiles) throws Exception {
        take(open(settings, accounts, profiles, Servers.load()));
    }

    /**
     * Matches every state the button can be in, since a window taken after a rebuild may already
     * have a game running.
     */
    void take(MainWindow window) throws Exception {
        win = window;
        List<String> texts = List.of(Lang.t("ГРАТИ"), Lang.t("СКАСУВАТИ"), Lang.t("ГРА ЙДЕ"));
        play = edt(() -> (Ui.Btn) find(win.getContentPane(), c -> c instanceof Ui.Btn b
                && (texts.contains(b.getText()) || b.getText().startsWith(Lang.t("ІГОР: ")))).get(0));
    }

    String playText() throws Exception {
        return edt(play::getText);
    }

    /** A label of the window whose text starts with this, or null. */
    JLabel label(String prefix) throws Exception {
        // First label on the EDT whose text starts with the prefix; labels with null text are
        // skipped.
        return edt(() -> (JLabel) find(win.getContentPane(), c -> c instanceof JLabel l && l.getText() != null
                && l.getText().startsWith(prefix)).stream().findFirst().orElse(null));
    }

    String console() throws Exception {
        // Text of the first ConsolePanel in the window.
        return edt(() -> ((ConsolePanel) find(win.getContentPane(), c -> c instanceof ConsolePanel).get(0)).text());
    }

    static Container content(MainWindow win) throws Exception {
        // The console's parent is the card container that shownCard inspects.
        return edt(() -> find(win.getContentPane(), c -> c instanceof ConsolePanel).get(0).getParent());
    }

    static String plain(JEditorPane pane) {
        try {
            // Offsets 0 to the document length are always valid, so BadLocationException is
            // rethrown as an assertion failure.
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (javax.swing.text.BadLocationException e) {
            throw new AssertionError(e);
        }
    }

    static JDialog shown(String title) {
        // Title must match exactly, and only showing dialogs count.
        for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
        return null;
    }

    static void closeDialogNamed(java.util.function.Predicate<JDialog> which) throws Exception {
        // A one-element array, so the lambda can hand back the dialog it found.
        JDialog[] found = {null};
        waitFor(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing() && which.test(d)) { found[0] = d; return true; }
            return false;
        }, 10_000, "dialog");
        // The dialog is disposed on the EDT.
        edt(found[0]::dispose);
    }
}
