package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Downloader;
import renvotor.core.Installer;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.util.Lang;
import stubs.Stubs;

/**
 * The «Версії» tab through VersionsPanel, wired the way MainWindow wires it: onPick,
 * onVerify (→ Installer.verify), onInstallLoader and the console log. The manifest refresh itself
 * is VersionIndexTest, the repair of damaged files InstallerTest.
 */
class VersionsJobsTest {

    @TempDir static Path root;
    static VersionIndex index;
    static Settings settings;
    static final List<String> log = new CopyOnWriteArrayList<>();
    static final List<VersionEntry> picked = new CopyOnWriteArrayList<>();
    static VersionsPanel panel;

    @BeforeAll
    static void up() throws Exception {
        Stubs.start();
        Dirs.setRoot(root);
        index = new VersionIndex();
        settings = new Settings();
        Profiles profiles = Profiles.load();
        Profile mine = new Profile();
        mine.name = "Mine";
        mine.versionId = "1.20.1";
        profiles.add(mine);
        SwingUtilities.invokeAndWait(() ->
                panel = new VersionsPanel(index, settings, profiles, picked::add, () -> { }, log::add));
        // At start MainWindow calls refreshAsync; onLoaded restores the selection.
        CountDownLatch loaded = new CountDownLatch(1);
        panel.onLoaded = loaded::countDown;
        SwingUtilities.invokeAndWait(panel::refreshAsync);
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
    }

    /** The ⟳ refresh reads the manifest and reports the count in the console. */
    @Test
    void refreshVersionList() {
        assertTrue(log.contains(Lang.t("Список версій оновлено: ") + 3 + Lang.t(" шт.")), log.toString());
        assertFalse(index.offline());
    }

    /** Search, type chips, the installed-only chip and a click on a row. */
    @Test
    void browseSearchFilterSelect() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JList<?> list = find(panel, JList.class).get(0);
            Ui.Field search = find(panel, Ui.Field.class).get(0);
            List<Ui.Chip> chips = find(panel, Ui.Chip.class);
            // releases and modded are on at first
            assertEquals(List.of("1.21.1", "1.20.1"), ids(list));
            press(chips.get(1)); // «Снапшоти»
            assertEquals(List.of("1.21.1", "24w14a", "1.20.1"), ids(list));
            assertTrue(settings.showSnapshots);
            search.setText(" 1.20 ");
            assertEquals(List.of("1.20.1"), ids(list));
            search.setText("");
            // every type chip off shows every type
            for (int i : new int[]{0, 1, 4}) press(chips.get(i));
            assertEquals(3, ids(list).size());
            for (int i : new int[]{0, 1, 4}) press(chips.get(i));
            press(chips.get(5)); // «Лише встановлені»: nothing is installed yet
            assertEquals(List.of(), ids(list));
            press(chips.get(5));
            press(chips.get(6)); // «Нещодавно грали»: only what was played within 30 days
            assertEquals(List.of(), ids(list));
            press(chips.get(6));
            // a version played again is no longer the oldest entry: 60 later ones leave it recent
            settings.markPlayed("1.20.1");
            for (int i = 0; i < 59; i++) settings.markPlayed("old-" + i);
            settings.markPlayed("1.20.1");
            settings.markPlayed("new");
            press(chips.get(6));
            assertEquals(List.of("1.20.1"), ids(list));
            press(chips.get(6));

            picked.clear();
            panel.select("1.20.1");
            assertEquals("1.20.1", picked.get(0).id());
            assertEquals("1.20.1", panel.selected().id());
            press(chips.get(1));
        });
    }

    /**
     * «Перевірити файли» hands the selection to the check (MainWindow.verifyVersion),
     * which fetches what is missing; «Тека версії» makes the folder; deleting removes only
     * versions/&lt;id&gt;. Without a selection, or for a version not installed, they only log.
     */
    @Test
    void verifyOpenFolderAndDelete() throws Exception {
        List<VersionEntry> toVerify = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.onVerify = toVerify::add;
            find(panel, JList.class).get(0).clearSelection();
            log.clear();
            click(button(Lang.t("Перевірити файли")));
            assertEquals(List.of(Lang.t("Спершу виберіть версію у списку.")), log);
            panel.select("1.21.1");
            click(button(Lang.t("Перевірити файли")));
            log.clear();
            click(button(Lang.t("Видалити")));
            assertEquals(List.of(Lang.t("Версія ") + "1.21.1" + Lang.t(" і так не встановлена.")), log);
        });
        VersionEntry entry = toVerify.get(0);
        assertEquals("1.21.1", entry.id());

        Downloader.VerifyResult r = Installer.verify(entry, index, settings, Progress.SILENT, true);
        assertTrue(r.missing() > 0);
        assertEquals(r.missing(), r.repaired());
        assertTrue(Installer.verify(entry, index, settings, Progress.SILENT, true).healthy());

        SwingUtilities.invokeAndWait(() -> {
            click(button(Lang.t("Тека версії")));
            assertTrue(Files.isDirectory(Dirs.version("1.21.1")));
            panel.reload();
            press(find(panel, Ui.Chip.class).get(5)); // installed only
            assertEquals(List.of("1.21.1"), ids(find(panel, JList.class).get(0)));
        });

        // «Видалити» after the confirmation
        Installer.deleteVersion("1.21.1");
        assertFalse(Files.exists(Dirs.version("1.21.1")));
        try (var libs = Files.walk(Dirs.libraries())) {
            assertTrue(libs.anyMatch(p -> p.toString().endsWith(".jar")));
        }
        SwingUtilities.invokeAndWait(() -> {
            panel.reload();
            assertEquals(List.of(), ids(find(panel, JList.class).get(0)));
            press(find(panel, Ui.Chip.class).get(5));
        });
    }

    /** «Встановити з модами…» hands over to the wizard (MainWindow: openWizard(selected)). */
    @Test
    void installWithLoaderOpensTheWizard() throws Exception {
        List<String> opened = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.select("1.20.1");
            panel.onInstallLoader = () -> opened.add(panel.selected().id());
            click(button(Lang.t("Встановити з модами…")));
        });
        assertEquals(List.of("1.20.1"), opened);
    }

    // ---- driving the panel as the mouse does ----

    private static List<String> ids(JList<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) out.add(((VersionEntry) list.getModel().getElementAt(i)).id());
        return out;
    }

    private static Ui.Btn button(String text) {
        for (Ui.Btn b : find(panel, Ui.Btn.class)) {
            try {
                Field f = Ui.Btn.class.getDeclaredField("text");
                f.setAccessible(true);
                if (text.equals(f.get(b))) return b;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void press(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }

    private static void click(Component c) {
        c.setSize(100, 30);
        press(c);
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }

    static <T> List<T> find(Container in, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container k) out.addAll(find(k, type));
        }
        return out;
    }
}
