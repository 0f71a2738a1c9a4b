/*
 * Builds undecorated, application-modal Swing dialogs on a themed rounded card and returns the
 * user's answer once the dialog closes. Each public method builds an inner panel and buttons,
 * wraps them via shell (or custom for a fixed size), and calls setVisible(true), which blocks the
 * caller until some handler calls dispose. Button lambdas reach the dialog through a one-slot
 * array filled after shell returns and write results into one-slot arrays read after setVisible
 * returns. microsoftLogin also starts a daemon worker thread that drives MicrosoftAuth and pushes
 * UI updates through Ui.later, sharing a cancellation flag with the dialog.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import renvotor.auth.Account;
import renvotor.auth.MicrosoftAuth;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Шина модальних діалогів — ніяких нативних вікон+JOptionPane, лише темний кастом. */
public final class Dialogs {
    /**
     * Private constructor keeps the class static-only.
     */
    private Dialogs() {}

    /**
     * Unlike shell, the caller fixes both width and height, so content that needs more room is
     * clipped instead of growing the dialog; Escape disposes it like the other dialogs.
     */
    public static JDialog custom(Window owner, String title, JComponent body, int width, int height) {
        JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setUndecorated(true);
        dlg.setBackground(Theme.BG);

        Ui.Card card = new Ui.Card().bg(Theme.CARD).border(Theme.LINE).radius(16);
        card.setLayout(new BorderLayout(0, 14));
        card.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));

        JLabel heading = new JLabel(title);
        heading.setFont(Theme.H2);
        heading.setForeground(Theme.TEXT);
        card.add(heading, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);

        dlg.setContentPane(card);
        dlg.setSize(width, height);
        dlg.setLocationRelativeTo(owner);
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        return dlg;
    }

    /**
     * Sizes the dialog to its content but never narrower than the requested width, and centres it
     * on owner.
     */
    private static JDialog shell(Window owner, String title, JComponent body, int width) {
        JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setUndecorated(true);
        dlg.setBackground(Theme.BG);
        Ui.Card card = new Ui.Card().bg(Theme.CARD).border(Theme.LINE).radius(16);
        card.setLayout(new BorderLayout(0, 14));
        card.setBorder(BorderFactory.createEmptyBorder(20, 22, 18, 22));
        JLabel heading = new JLabel(title);
        heading.setFont(Theme.H2);
        heading.setForeground(Theme.TEXT);
        card.add(heading, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        dlg.setContentPane(card);
        // pack below replaces this size with the preferred size of the whole content pane.
        dlg.setSize(width, dlg.getPreferredSize().height);
        dlg.pack();
        // Clamp the packed width up to the requested minimum: with width 420, a packed width of
        // 400 becomes 420, while 450 stays 450; height stays as packed.
        dlg.setSize(Math.max(width, dlg.getWidth()), dlg.getHeight());
        dlg.setLocationRelativeTo(owner);
        // Escape disposes without touching any result slot, so every caller treats it the same as
        // Cancel.
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return dlg;
    }

    /**
     * The body is escaped before newlines become <br>, so the inserted tags survive: "a<b\nc"
     * becomes "a&lt;b<br>c". The fixed 380px body width makes Swing's HTML renderer wrap long
     * text.
     */
    private static JLabel text(String body) {
        JLabel label = new JLabel("<html><body style='width:380px'>" + escape(body).replace("\n", "<br>") + "</body></html>");
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT_SOFT);
        return label;
    }

    /**
     * Leading glue pushes every component added later to the right edge of the row.
     */
    private static JPanel rowRight() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(Box.createHorizontalGlue());
        return row;
    }

    // ---------- confirm ----------

    public static boolean confirm(Window owner, String title, String body, String actionLabel) {
        // Stays false unless the action button runs, so Cancel, Escape or any other close returns
        // false.
        boolean[] yes = {false};
        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BorderLayout(0, 16));
        inner.add(text(body), BorderLayout.CENTER);
        JPanel buttons = rowRight();
        // Filled only after shell builds the dialog; clicks can't happen before setVisible, so
        // ref[0] is set by the time a handler reads it.
        JDialog[] ref = new JDialog[1];
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> ref[0].dispose());
        Ui.Btn action = new Ui.Btn(actionLabel, Ui.Kind.DANGER, () -> { yes[0] = true; ref[0].dispose(); });
        buttons.add(cancel);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(action);
        inner.add(buttons, BorderLayout.SOUTH);
        JDialog dlg = shell(owner, title, inner, 420);
        ref[0] = dlg;
        // Blocks here until a button or Escape disposes the modal dialog.
        dlg.setVisible(true);
        return yes[0];
    }

    // ---------- info ----------

    public static void info(Window owner, String title, String body) {
        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BorderLayout(0, 16));
        inner.add(text(body), BorderLayout.CENTER);
        JPanel buttons = rowRight();
        JDialog[] ref = new JDialog[1];
        buttons.add(new Ui.Btn(Lang.t("Зрозуміло"), Ui.Kind.SOFT, () -> ref[0].dispose()));
        inner.add(buttons, BorderLayout.SOUTH);
        JDialog dlg = shell(owner, title, inner, 420);
        ref[0] = dlg;
        dlg.setVisible(true);
    }

    // ---------- choice ----------

    /** Опція «значення → підпис». */
    public record Choice(String value, String caption) {}

    /**
     * Returns the value of the clicked row, or null when the user cancels or presses Escape. If
     * two choices share a value, the caller can't tell which row was clicked.
     */
    public static String choose(Window owner, String title, String body, List<Choice> choices) {
        String[] picked = {null};
        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        JLabel intro = text(body);
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(intro);
        inner.add(Box.createVerticalStrut(12));
        JDialog[] ref = new JDialog[1];
        for (Choice choice : choices) {
            // Each row's lambda captures its own loop variable, so it records that row's value
            // before closing.
            ChoiceRow row = new ChoiceRow(choice, () -> { picked[0] = choice.value(); ref[0].dispose(); });
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            inner.add(row);
            inner.add(Box.createVerticalStrut(8));
        }
        // Together with the 8px strut after the last row, this leaves 12px above the Cancel row.
        inner.add(Box.createVerticalStrut(4));
        JPanel buttons = rowRight();
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.add(new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> ref[0].dispose()));
        inner.add(buttons);
        JDialog dlg = shell(owner, title, inner, 520);
        ref[0] = dlg;
        dlg.setVisible(true);
        return picked[0];
    }

    /**
     * Custom-painted clickable row showing a choice's value above its caption, highlighted while
     * the pointer is over it.
     */
    private static final class ChoiceRow extends JComponent {
        private final Choice choice;
        private final Runnable onPick;
        private boolean hot;

        ChoiceRow(Choice choice, Runnable onPick) {
            this.choice = choice;
            this.onPick = onPick;
            setOpaque(false);
            Dimension size = new Dimension(460, 62);
            setPreferredSize(size);
            setMinimumSize(size);
            // Unbounded max width lets the Y-axis BoxLayout stretch the row to the panel width
            // while height stays fixed at 62.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hot = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hot = false; repaint(); }
                // Picks on mouse press rather than on a full click, so releasing outside the row
                // still counts.
                @Override public void mousePressed(MouseEvent e) { onPick.run(); }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Draws on a copy so the font, colour and rendering hints set here don't leak into the
            // caller's Graphics; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(hot ? Theme.CARD_HOVER : Theme.CARD);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            g.setColor(hot ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 12, 12));
            g.setFont(Theme.MONO);
            g.setColor(Theme.TEXT);
            g.getFontMetrics();
            // Value is truncated to the width minus 28, leaving 14px padding on each side; the
            // caption below is drawn without truncation.
            g.drawString(Theme.ellipsis(g, choice.value(), w - 28), 14, 26);
            g.setFont(Theme.SMALL);
            g.setColor(hot ? Theme.ACCENT : Theme.TEXT_DIM);
            g.drawString(choice.caption(), 14, 46);
            g.dispose();
        }
    }

    // ---------- prompt ----------

    /** Поле вводу; validator повертає текст помилки або null. Повертає значення або null при скасуванні. */
    public static String prompt(Window owner, String title, String body, String placeholder,
                                String initial, Function<String, String> validator) {
        // Stays null unless commit accepts a value, so Cancel and Escape return null.
        String[] result = {null};
        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        JLabel intro = text(body);
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(intro);
        inner.add(Box.createVerticalStrut(12));
        Ui.Field field = new Ui.Field(placeholder, 18);
        field.setText(initial == null ? "" : initial);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(field);
        // A single space rather than empty text gives the label a line of height, so the packed
        // dialog already has room for an error message.
        JLabel error = new JLabel(" ");
        error.setFont(Theme.SMALL);
        error.setForeground(Theme.DANGER);
        error.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(Box.createVerticalStrut(6));
        inner.add(error);
        inner.add(Box.createVerticalStrut(10));

        JDialog[] ref = new JDialog[1];
        // Shared by the Done button and Enter in the field. The text is trimmed first, so the
        // validator and the caller both see "  abc " as "abc". A non-null validator message keeps
        // the dialog open and shows the message; with no validator any text, even empty, is
        // accepted.
        Runnable commit = () -> {
            String value = field.getText().trim();
            String problem = validator == null ? null : validator.apply(value);
            if (problem != null) {
                error.setText(problem);
                return;
            }
            result[0] = value;
            ref[0].dispose();
        };
        JPanel buttons = rowRight();
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.add(new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> ref[0].dispose()));
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(new Ui.Btn(Lang.t("Готово"), Ui.Kind.PRIMARY, commit));
        inner.add(buttons);
        field.addActionListener(e -> commit.run());

        JDialog dlg = shell(owner, title, inner, 420);
        ref[0] = dlg;
        // Queued before setVisible because setVisible blocks until the dialog closes; anything
        // after it would run too late.
        Ui.later(field::requestFocusInWindow);
        dlg.setVisible(true);
        return result[0];
    }

    // ---------- Microsoft device-flow ----------

    /**
     * Модал входу Microsoft: показує код + відкриває сторінку у браузері + обробляє скасування.
     * Повертає готовий MSA-акаунт або null. Помилки — у logSink.
     */
    public static Account microsoftLogin(Window owner, String telClientId, Consumer<String> logSink) {
        // Written by the worker thread on success and read after the modal loop ends; stays null
        // on cancel or error.
        Account[] result = {null};
        // Shared with the worker: Cancel sets it, and so does closing by any route after
        // setVisible returns. complete receives it as a poll so it can stop waiting.
        AtomicBoolean cancelled = new AtomicBoolean(false);

        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));

        JLabel intro = text(Lang.t("1. Натисніть «Відкрити сторінку» — у браузері з'явиться поле для коду.\n")
                + Lang.t("2. Введіть код нижче та увійдіть у свій Microsoft-акаунт.\n")
                + Lang.t("3. Поверніться сюди — лаунчер сам підхопить вхід."));
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(intro);
        inner.add(Box.createVerticalStrut(14));

        CodeBox codeBox = new CodeBox();
        codeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(codeBox);
        inner.add(Box.createVerticalStrut(12));

        Ui.Bar progress = new Ui.Bar();
        // A negative value is passed while no code has arrived yet; success later sets 1 and
        // failure calls idle.
        progress.setValue(-1f);
        progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(progress);
        inner.add(Box.createVerticalStrut(8));

        JLabel status = new JLabel(Lang.t("Отримуємо код у Microsoft…"));
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        inner.add(status);
        inner.add(Box.createVerticalStrut(14));

        JDialog[] ref = new JDialog[1];
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        Ui.Btn open = new Ui.Btn(Lang.t("Відкрити сторінку"), Ui.Kind.PRIMARY, () -> {
            if (codeBox.url != null) {
                OS.openBrowser(codeBox.url);
            }
        });
        // Open and Copy stay disabled until the worker has delivered a device code; the handlers
        // also check for null.
        open.setOn(false);
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати код"), Ui.Kind.SOFT, () -> {
            if (codeBox.code != null) {
                OS.copyToClipboard(codeBox.code);
            }
        });
        copy.setOn(false);
        buttons.add(open);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(copy);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> {
            cancelled.set(true);
            ref[0].dispose();
        }));
        inner.add(buttons);

        JDialog dlg = shell(owner, Lang.t("Вхід через Microsoft"), inner, 480);
        ref[0] = dlg;

        Thread worker = new Thread(() -> {
            MicrosoftAuth auth = new MicrosoftAuth(telClientId);
            try {
                MicrosoftAuth.DeviceCode dc = auth.begin();
                // UI changes from the worker go through Ui.later instead of touching Swing
                // components directly from this thread.
                Ui.later(() -> {
                    codeBox.set(dc.userCode(), dc.verificationUri());
                    open.setOn(true);
                    copy.setOn(true);
                    status.setText(Lang.t("Чекаємо на підтвердження…"));
                });
                // The browser opens automatically once, besides the Open button, before the
                // blocking complete call starts.
                OS.openBrowser(dc.verificationUri());
                // Status strings reported during waiting are forwarded to the status label through
                // Ui.later.
                Account done = auth.complete(dc, cancelled::get, s -> Ui.later(() -> status.setText(s)));
                result[0] = done;
                Ui.later(() -> {
                    progress.setValue(1f);
                    status.setText(Lang.t("Готово: ") + done.name);
                    // Disposing from here ends the modal loop in the calling thread, which then
                    // returns result[0].
                    ref[0].dispose();
                });
            } catch (Exception e) {
                // A failure after the user cancelled is expected and is neither logged nor shown.
                if (cancelled.get()) {
                    return;
                }
                // Falls back to toString when the exception has no message, so the log and label
                // never show "null".
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                logSink.accept("Microsoft: " + msg);
                Ui.later(() -> {
                    progress.idle();
                    status.setForeground(Theme.DANGER);
                    // The escaped message is wrapped in the same 380px HTML body as text uses, so
                    // long errors wrap; the dialog stays open until the user cancels.
                    status.setText("<html><body style='width:380px'>" + escape(msg) + "</body></html>");
                });
            }
        }, "ms-login");
        // A daemon thread won't keep the JVM alive if the application exits while the flow is
        // still waiting.
        worker.setDaemon(true);
        worker.start();

        dlg.setVisible(true);
        // Escape disposes without setting the flag, so setting it here makes sure complete is told
        // to stop however the dialog closed.
        cancelled.set(true); // закрили — обірвати worker
        return result[0];
    }

    /**
     * The ampersand must be replaced first: otherwise the "&lt;" produced for "<" would turn into
     * "&amp;lt;".
     */
    private static String escape(String raw) {
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Велика рамка із кодом пристрою. */
    private static final class CodeBox extends JComponent {
        /**
         * Package-private so the Open and Copy handlers in microsoftLogin can read them; set only
         * through set, which also repaints.
         */
        String code;
        String url;

        CodeBox() {
            setOpaque(false);
            setPreferredSize(new Dimension(420, 66));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
        }

        void set(String code, String url) {
            this.code = code;
            this.url = url;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            g.setColor(Theme.alpha(Theme.ACCENT, 90));
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 12, 12));
            // Code is drawn in a bold 28pt monospace derived font, centred horizontally at
            // baseline 36 of the 66px box.
            g.setFont(Theme.MONO.deriveFont(Font.BOLD, 28f));
            g.setColor(code == null ? Theme.TEXT_DIM : Theme.ACCENT);
            // Until a code arrives a dimmed dot placeholder is shown in its place.
            String text = code == null ? "• • • • • • • •" : spaced(code);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2f, 36);
            g.setFont(Theme.SMALL);
            g.setColor(Theme.TEXT_DIM);
            String host = url == null ? "microsoft.com/link" : url.replace("https://", "");
            g.drawString(host, (w - g.getFontMetrics().stringWidth(host)) / 2f, h - 12);
            g.dispose();
        }

        /**
         * Puts one space between characters for readability: "ABCD" becomes "A B C D", with the
         * trailing space removed by trim.
         */
        private static String spaced(String raw) {
            StringBuilder sb = new StringBuilder();
            for (char c : raw.toCharArray()) {
                sb.append(c).append(' ');
            }
            return sb.toString().trim();
        }
    }
}
