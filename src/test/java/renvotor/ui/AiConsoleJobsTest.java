/*
 * Drives the AI assistant tab and the console panel as a user would. AiPanel is built on the Swing
 * event thread and asked a question, and the test polls ChatStore until the saved chat holds a
 * reply. A Conversation is then used directly to show that it reads console text through a tool
 * call and that AiAccess's gate stops a question. The console test types into the search field and
 * presses its ▶ and clear buttons with raw mouse events, then reads the match counter back from
 * the panel's labels. All tests share one temporary root, which is set once through Dirs before
 * any test runs.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.AiAccess;
import renvotor.core.ai.Assistants;
import renvotor.core.ai.ChatStore;
import renvotor.core.ai.Conversation;
import renvotor.core.ai.TclAi;
import renvotor.core.server.Servers;
import renvotor.util.Json;
import renvotor.util.Lang;
import stubs.Stubs;

/** The «ШІ-помічник» tab and the console. */
class AiConsoleJobsTest {

    /**
     * Static so that one folder serves the whole class and can be handed to Dirs in the static
     * set-up.
     */
    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        // Runs before Dirs.setRoot and before any panel or store is built, so everything the tests
        // create starts from the prepared services and the temporary folder.
        Stubs.start();
        Dirs.setRoot(root);
    }

    /**
     * Blocks until r has run on the event thread. A throwable raised inside r, including a failed
     * assertion, comes back wrapped in InvocationTargetException, so the test still fails.
     */
    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Depth-first walk that returns every component of the given type below c, in child order. A
     * match that is also a container is searched as well, so nested matches are included. c itself
     * is never tested.
     */
    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            if (child instanceof Container inner) out.addAll(all(inner, type));
        }
        return out;
    }

    /**
     * Gives the button a 40×30 size so that the press and release at (5, 5) fall inside its
     * bounds. It then sends a press and a release with a click count of 1, and Ui.Btn's own mouse
     * handling decides what that triggers.
     */
    private static void click(Ui.Btn b) {
        b.setSize(40, 30);
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
    }

    /** A question asked in the tab streams an answer that is kept as a chat, titled by the question. */
    @Test
    void chatIsAnsweredAndKept() throws Exception {
        // Built off the event thread. AiPanel receives only the console's text and log methods, as
        // its live-log source and its message sink.
        ConsolePanel console = new ConsolePanel();
        // A one-element array lets the lambda that runs on the event thread hand the new panel
        // back out.
        AiPanel[] panel = {null};
        edt(() -> panel[0] = new AiPanel(Profiles.load(), Servers.load(), new Settings(), new VersionIndex(),
                console::text, console::log));
        // ask returns before the reply arrives, so the loop below waits for it.
        edt(() -> panel[0].ask("Яку версію обрати?"));
        List<ChatStore.Chat> chats = List.of();
        // Checks every 100 ms for up to about 10 s until the first chat holds at least two
        // messages, the question and the answer. The store is reloaded from disk on each pass, so
        // passing also proves the chat was saved.
        for (int i = 0; i < 100 && (chats.isEmpty() || chats.get(0).messages.size() < 2); i++) {
            Thread.sleep(100);
            chats = ChatStore.load().all();
        }
        assertEquals(1, chats.size());
        assertEquals("Яку версію обрати?", chats.get(0).title);
        Json answer = chats.get(0).messages.get(1);
        assertEquals("assistant", answer.get("role").string(""));
        assertTrue(answer.toString().contains("Яку версію обрати?"), answer.toString());

        // «Видалити розмову» drops it from the file
        ChatStore store = ChatStore.load();
        // The removal is checked through a fresh load, which shows it reached the file and not
        // only this store object.
        store.remove(store.all().get(0));
        assertEquals(0, ChatStore.load().all().size());
    }

    /** The assistant reads the live console through its tool; a closed gate stops the question before the model. */
    @Test
    void assistantReadsTheConsoleAndHonoursTheGate() throws Exception {
        // The history is passed in and grows as the conversation runs. Its size is recorded after
        // the first exchange so that the gated question can be shown to add nothing.
        Json history = Json.array();
        Conversation chat = Assistants.general(Profiles.load(), Servers.load(), new Settings(), new VersionIndex(),
                () -> "[12:00] [QUARIZA] fps=17 heapUsed=900", history);
        // The message asks for the read_game_log tool on the live source. The reply must carry
        // "fps=17", which comes only from the supplied console line, so the tool's output reached
        // the answer.
        String answer = chat.send(Json.array().add(TclAi.text("call read_game_log {\"source\":\"live\"}")), null, () -> false);
        assertTrue(answer.contains("fps=17"), answer);
        int kept = history.size();
        try {
            // The installed gate rejects every scope with an AiError whose message names that
            // scope. send must surface this as an IOException whose message uses AiAccess.CHAT as
            // the scope.
            AiAccess.gate(scope -> { throw new TclAi.AiError(TclAi.AiError.Kind.BAD_REQUEST, "sign in: " + scope); });
            IOException e = assertThrows(IOException.class,
                    () -> chat.send(Json.array().add(TclAi.text("ще")), null, () -> false));
            assertEquals("sign in: " + AiAccess.CHAT, e.getMessage());
        } finally {
            // Reset in finally so that a failed assertion does not leave the gate closed for later
            // tests.
            AiAccess.gate(null);
        }
        // An unchanged size shows that the refused question was not recorded in the history.
        assertEquals(kept, history.size());
    }

    /** Search with ◀ / ▶, the 4,000-line cap, clear. */
    @Test
    void consoleSearchCapAndClear() throws Exception {
        ConsolePanel console = new ConsolePanel();
        console.log("[main] started");
        console.log("ERROR: disk full");
        console.log("second error here");
        // Sizes the panel and lays out its whole tree on the event thread, so the search row and
        // buttons have real bounds before they are found and clicked.
        edt(() -> { console.setSize(900, 600); layout(console); });
        assertEquals("[main] started\nERROR: disk full\nsecond error here\n", console.text());

        // The search field is taken to be the first editable text component, so the log view has
        // to stay non-editable for this lookup to work.
        JTextComponent search = all(console, JTextComponent.class).stream()
                .filter(t -> t.isEditable()).findFirst().orElseThrow();
        List<Ui.Btn> buttons = all(console, Ui.Btn.class);
        Ui.Btn next = buttons.stream().filter(b -> b.getText().equals("▶")).findFirst().orElseThrow();
        // The counter is matched with the localized separator so the check holds in any UI
        // language. "error" hits two of the three lines, including "ERROR", so the count starts at
        // 1 of 2.
        String of = Lang.t(" з ");
        edt(() -> search.setText("error"));
        edt(() -> assertTrue(hits(console).contains("1" + of + "2"), hits(console)));
        // ▶ moves to the second hit, and a second ▶ wraps round to the first.
        edt(() -> click(next));
        edt(() -> assertTrue(hits(console).contains("2" + of + "2"), hits(console)));
        edt(() -> click(next));
        edt(() -> assertTrue(hits(console).contains("1" + of + "2"), hits(console)));
        edt(() -> search.setText("nothing like it"));
        edt(() -> assertTrue(hits(console).contains(Lang.t("немає")), hits(console)));

        for (int i = 0; i < 4005; i++) console.log("line " + i);
        // An empty task on the event thread waits for any appends that log has queued there before
        // the text is read.
        edt(() -> { });
        String text = console.text();
        assertEquals(4000, text.split("\n").length);
        assertTrue(text.startsWith("line 5\n") && text.endsWith("line 4004\n"));

        Ui.Btn clear = buttons.stream().filter(b -> b.getText().equals(Lang.t("Очистити"))).findFirst().orElseThrow();
        edt(() -> click(clear));
        assertEquals("", console.text());
    }

    /**
     * doLayout lays out only one container's children, so the method recurses to give every nested
     * component its bounds.
     */
    private static void layout(Container c) {
        c.doLayout();
        for (Component child : c.getComponents()) if (child instanceof Container inner) layout(inner);
    }

    /**
     * Joins every label's text with '|' so that one string can be searched for the counter and
     * shown in the failure message.
     */
    private static String hits(ConsolePanel console) {
        StringBuilder sb = new StringBuilder();
        for (JLabel l : all(console, JLabel.class)) sb.append(l.getText()).append('|');
        return sb.toString();
    }
}
