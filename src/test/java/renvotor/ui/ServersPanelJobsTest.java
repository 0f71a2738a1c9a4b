/*
 * Drives the Servers tab through real Swing frames: it opens a server's folder with the desktop
 * opener, checks that the console follows the selected server, and creates, renames and deletes
 * entries on the files page. Each test builds its frame on the event thread, clicks buttons
 * through WindowDriver, waits on the file system or the UI by polling, and disposes the frame in a
 * finally block. The temporary folder is the launcher root in the first two tests and the server
 * folder itself in the third.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.server.RunningServer;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/** The Servers tab's console, files and folder, driven through the buttons of ServerFilesPanel and ServersPanel. */
class ServersPanelJobsTest {

    /**
     * A fresh folder for each test; its role depends on the test.
     */
    @TempDir
    Path server;

    /** «Тека» hands the server folder to the desktop's opener (stubs/bin/xdg-open in the suite). */
    @Test
    void openServerFolder() throws Exception {
        // Path of the opener's log file; the test reads it back to see whether the server folder
        // was asked for.
        String opened = System.getenv("XDG_OPEN_LOG");
        // Without both variables the test is skipped rather than failed.
        assumeTrue(opened != null && System.getenv("XDG_DATA_HOME") != null, "needs the stand-in opener (stubs/test)");
        Dirs.setRoot(server);
        Servers servers = Servers.load();
        ServerInstance s = new ServerInstance();
        s.name = "Тека";
        // The folder does not exist yet, which is what the final check on its creation depends on.
        s.dir = server.resolve("servers/folder-test").toString();
        servers.add(s);
        JFrame frame = shown(servers);
        try {
            WindowDriver.click(WindowDriver.button(frame.getContentPane(), Lang.t("Тека")));
            Path log = Path.of(opened);
            // Polls for up to ten seconds, since the opener is a separate process that writes the
            // log.
            WindowDriver.waitFor(() -> Files.isRegularFile(log) && Files.readString(log).contains(s.dir),
                    10_000, "the opener asked for " + s.dir);
            assertTrue(Files.isDirectory(s.path())); // made first, so a new server's folder opens too
        } finally {
            WindowDriver.edt(frame::dispose);
        }
    }

    /** The console shows the selected server's lines, and no longer those of one selected before. */
    @Test
    void consoleFollowsTheSelectedServer() throws Exception {
        Dirs.setRoot(server);
        Servers servers = Servers.load();
        // Each cat process echoes back every line written to it, so a sent command comes back as
        // that server's output.
        List<Process> cats = List.of(new ProcessBuilder("cat").start(), new ProcessBuilder("cat").start());
        List<ServerInstance> two = List.of(new ServerInstance(), new ServerInstance());
        for (int i = 0; i < 2; i++) {
            two.get(i).name = "Server " + i;
            // Attaches a process that is already running, so the registry treats it as a running
            // server with no real game server behind it.
            RunningServer.attach(servers, two.get(i), cats.get(i));
        }
        // Counts down once per stopped server; the finally waits on it so both stops are recorded
        // before the test ends.
        java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(2);
        servers.onStopped((s, clean) -> stopped.countDown());   // after the stop is written down
        JFrame frame = shown(servers);
        try {
            // Cards are pressed in order, so Server 1 is the one left selected.
            for (ServerInstance s : two) {
                // The card is matched by its nested class name and by showing the server's name.
                WindowDriver.edt(() -> WindowDriver.press(WindowDriver.find(frame.getContentPane(), c -> c.getClass().getName()
                        .equals("renvotor.ui.ServersPanel$Card") && UiProbe.shows((java.awt.Container) c, s.name)).get(0)));
            }
            servers.running(two.get(0).id).send("say from the first");
            // Both servers get a line, and only the second one's may reach the console.
            servers.running(two.get(1).id).send("say from the second");
            JTextArea console = (JTextArea) WindowDriver.find(frame.getContentPane(), c -> c instanceof JTextArea).get(0);
            WindowDriver.waitFor(() -> console.getText().contains("say from the second"), 5000, "the selected server's line");
            // The console text is the failure message, so a failure shows what was displayed.
            assertFalse(console.getText().contains("say from the first"), console.getText());
        } finally {
            WindowDriver.edt(frame::dispose);
            cats.forEach(Process::destroy);
            // A bounded wait, so a stop that never reports cannot hang the test.
            stopped.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /**
     * Builds and shows the frame on the event thread and returns it; the caller disposes it.
     */
    private static JFrame shown(Servers servers) throws Exception {
        return WindowDriver.edt(() -> {
            JFrame f = new JFrame();
            // The empty lambda drops log lines.
            f.add(new ServersPanel(servers, new VersionIndex(), new Settings(), line -> { }));
            f.setSize(1400, 800);
            f.setVisible(true);
            return f;
        });
    }

    /** «Нова тека», «Перейменувати», «Видалити» on the «Файли» page. */
    @Test
    void newFolderRenameDelete() throws Exception {
        // A file and a folder exist before the panel opens, so the list is not empty and the world
        // folder can be checked after the delete.
        Files.writeString(server.resolve("server.properties"), "motd=A\n");
        Files.createDirectories(server.resolve("world"));
        // A CopyOnWriteArrayList, so appends from another thread do not clash with the stream over
        // it at the end.
        List<String> log = new CopyOnWriteArrayList<>();
        JFrame frame = WindowDriver.edt(() -> {
            JFrame f = new JFrame();
            f.add(new ServerFilesPanel(server, false, log::add));
            f.setSize(900, 600);
            f.setVisible(true);
            return f;
        });
        try {
            // «Нова тека»: an empty name is refused in the prompt, a good one is made
            WindowDriver.click(WindowDriver.button(frame.getContentPane(), Lang.t("Нова тека")));
            JDialog prompt = WindowDriver.dialog(Lang.t("Нова тека"));
            // The field is fetched before the first «Готово», so its text can be set after the
            // refusal while the prompt stays open.
            Ui.Field field = (Ui.Field) WindowDriver.find(prompt.getContentPane(), c -> c instanceof Ui.Field).get(0);
            // Pressing «Готово» with the field still empty must keep the prompt open and show the
            // error.
            WindowDriver.click(WindowDriver.button(prompt.getContentPane(), Lang.t("Готово")));
            WindowDriver.waitFor(() -> UiProbe.shows(prompt.getContentPane(), Lang.t("Назва не може бути порожньою")),
                    5000, "empty name refused");
            WindowDriver.edt(() -> field.setText("plugins"));
            WindowDriver.click(WindowDriver.button(prompt.getContentPane(), Lang.t("Готово")));
            WindowDriver.waitFor(() -> Files.isDirectory(server.resolve("plugins")), 5000, "folder made");

            // «Перейменувати» the selected entry
            select(frame, "plugins");
            WindowDriver.click(WindowDriver.button(frame.getContentPane(), Lang.t("Перейменувати")));
            JDialog rename = WindowDriver.dialog(Lang.t("Нова назва"));
            WindowDriver.edt(() -> ((Ui.Field) WindowDriver.find(rename.getContentPane(),
                    c -> c instanceof Ui.Field).get(0)).setText("mods"));
            WindowDriver.click(WindowDriver.button(rename.getContentPane(), Lang.t("Готово")));
            // Checks that the new name exists and the old one is gone, which tells a rename from a
            // copy.
            WindowDriver.waitFor(() -> Files.isDirectory(server.resolve("mods")) && !Files.exists(server.resolve("plugins")),
                    5000, "renamed");

            // «Видалити» after the confirmation
            select(frame, "mods");
            WindowDriver.click(WindowDriver.button(frame.getContentPane(), Lang.t("Видалити")));
            JDialog confirm = WindowDriver.dialog(Lang.t("Видалити назавжди?"));
            // «Видалити» inside the confirmation dialog, whose button has the same label as the
            // panel's button.
            WindowDriver.click(WindowDriver.button(confirm.getContentPane(), Lang.t("Видалити")));
            WindowDriver.waitFor(() -> !Files.exists(server.resolve("mods")), 5000, "deleted");
            // Only the selected entry goes, and its sibling world stays.
            assertTrue(Files.exists(server.resolve("world")));
            // The deletion is reported on the log with the entry's name.
            assertTrue(log.stream().anyMatch(l -> l.contains("mods")), log.toString());
        } finally {
            WindowDriver.edt(frame::dispose);
        }
    }

    /** Selects the list entry whose file name is given. */
    @SuppressWarnings("unchecked")
    private static void select(JFrame frame, String name) throws Exception {
        // Polls for up to five seconds until the entry is listed, then selects it.
        WindowDriver.waitFor(() -> {
            JList<Object> list = (JList<Object>) WindowDriver.find(frame.getContentPane(), c -> c instanceof JList).get(0);
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // the entry record prints as Entry[path=…/name, dir=…]
                if (list.getModel().getElementAt(i).toString().contains("/" + name + ",")) {
                    list.setSelectedIndex(i);
                    return true;
                }
            }
            return false;
        }, 5000, "entry " + name);
    }
}
