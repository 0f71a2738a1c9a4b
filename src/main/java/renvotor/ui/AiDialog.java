/*
 * Opens an AiChat inside a dialog from Dialogs.custom, with a close button under the chat. With a
 * parent 1200×900 the size is min(1000, max(760, 1040)) = 1000 by min(820, max(560, 820)) = 820.
 * The button and the windowClosed listener both call ai.cancel(), so a running answer is cancelled
 * however the dialog closes. A non-blank first question is handed to Ui.later before setVisible is
 * called.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;

import renvotor.core.ai.Conversation;
import renvotor.util.Lang;

/**
 * A dialog hosting an {@link AiChat}. Cancels in-flight generation on close,
 * and asks {@code initialQuestion} when one is supplied.
 */
final class AiDialog {

    private AiDialog() {}

    static void show(Window parent, String title, Conversation convo,
                     List<String> chips, String headerSubtitle,
                     String placeholder, String initialQuestion) {
        AiChat ai = new AiChat(convo, chips, headerSubtitle, placeholder);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setOpaque(false);
        content.add(ai, BorderLayout.CENTER);
        // Size follows the parent window, with a fixed size when there is none.
        JDialog dlg = Dialogs.custom(parent, title, content,
                parent == null ? 960 : Math.min(1000, Math.max(760, parent.getWidth() - 160)),
                parent == null ? 720 : Math.min(820, Math.max(560, parent.getHeight() - 80)));

        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setPreferredSize(new Dimension(700, 40));
        bar.add(Box.createHorizontalGlue());
        // Cancels before dispose; dispose also fires windowClosed, so the listener below calls
        // cancel as well.
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> { ai.cancel(); dlg.dispose(); });
        close.fixed(130, 38);
        bar.add(close);
        content.add(bar, BorderLayout.SOUTH);

        dlg.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { ai.cancel(); }
        });

        if (initialQuestion != null && !initialQuestion.isBlank())
            Ui.later(() -> ai.ask(initialQuestion));
        dlg.setVisible(true);
    }
}
