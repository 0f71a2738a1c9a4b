/*
 * A Swing chat panel that shows a Conversation's transcript, takes new questions and streams each
 * answer into a bubble as it arrives. The constructor builds a scrolling column of bubbles above a
 * composer, and rebuild fills the column from the conversation's history or shows the empty state.
 * sendOrStop adds a user bubble and a "thinking" assistant bubble, then runs Conversation.send on
 * a daemon worker thread; the listener feeds text chunks and tool steps into that bubble, and a
 * completion action passed to Ui.later restores the button and the status line. The worker and the
 * UI share the volatile busy and stop flags, and the worker's stop predicate reads them. Each
 * AssistantBubble runs its own Swing Timer that batches re-renders while text streams in.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;

import renvotor.core.ai.Conversation;
import renvotor.core.ai.TclAi;
import renvotor.core.ai.Tools;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * The shared chat surface: transcript, streaming Markdown answers, the
 * composer and the empty state. It is UI-only — the {@link Conversation}
 * behind it decides what a turn means.
 */
public final class AiChat extends JComponent
{
    /** The conversation currently on screen. */
    private Conversation convo;

    /**
     * Prompts offered as clickable chips in the empty state; a null list becomes an empty one, so
     * emptyState can loop over it without a check.
     */
    private final List<String> suggestions;
    private final String emptyTitle;
    private final String emptyText;

    /** Bubbles live here top-down; the scroller follows the bottom. */
    private final JPanel column = new JPanel();
    private final JScrollPane scroller;
    private final JTextArea input = new JTextArea(2, 20);
    private final Ui.Btn send = new Ui.Btn(Lang.t("Надіслати"), Ui.Kind.PRIMARY, null);
    private final JLabel status = new JLabel(" ");
    private final JPanel centre = new JPanel(new BorderLayout());
    private final JComponent chatView;

    /**
     * busy is true from the moment a turn starts until its completion action clears it. stop is
     * set by the stop button, cancel and setConversation, and is reset to false only when the next
     * turn starts. The worker's stop predicate reads it while that turn runs.
     */
    private volatile boolean busy;
    private volatile boolean stop;

    /** Called on the EDT after every finished turn of the current conversation. */
    public Runnable onTurnDone;

    /**
     * The order matters: scroller and the composer must exist before rebuild runs, because rebuild
     * calls scrollDown and the bubbles' size methods read scroller through lane().
     */
    public AiChat(Conversation convo, List<String> suggestions, String emptyTitle, String emptyText)
    {
        this.convo = convo;
        this.suggestions = suggestions == null ? List.of() : suggestions;
        this.emptyTitle = emptyTitle;
        this.emptyText = emptyText;

        setOpaque(false);
        setLayout(new BorderLayout(0, 10));

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setBorder(BorderFactory.createEmptyBorder(4, 2, 8, 8));

        // BorderLayout keeps bubbles top-aligned and full width: the chat
        // column must not centre or stretch them.
        JPanel holder = new Ui.Column();
        holder.add(column, BorderLayout.NORTH);
        // scroller is the field that scrollDown, lane and scrollIfNearBottom all read, so it must
        // be assigned before any bubble is sized.
        scroller = Ui.scroll(holder);

        JPanel chat = new JPanel(new BorderLayout(0, 10));
        chat.setOpaque(false);
        chat.add(scroller, BorderLayout.CENTER);
        chat.add(composer(), BorderLayout.SOUTH);
        chatView = chat;

        centre.setOpaque(false);
        centre.add(chatView, BorderLayout.CENTER);
        add(centre, BorderLayout.CENTER);

        // One button serves both actions: sendOrStop sends while idle and requests a stop while
        // busy.
        send.setAction(this::sendOrStop);
        rebuild();
    }

    public Conversation conversation()
    {
        return convo;
    }

    /**
     * This method does not wait for a running worker. Besides setting stop, the worker's predicate
     * also compares its captured target with convo, so the old turn winds down even after a later
     * send resets stop. Its completion action then skips onTurnDone, because target no longer
     * matches convo.
     */
    public void setConversation(Conversation next)
    {
        if (busy)
        {
            stop = true; // the worker notices and winds down
        }
        convo = next;
        rebuild();
    }

    public boolean busy()
    {
        return busy;
    }

    /**
     * This only raises the flag; the button, status line and bubble update when the worker returns
     * and its completion action runs.
     */
    public void cancel()
    {
        stop = true;
    }

    /** The input field, the send/stop button and the status line below them. */
    private JComponent composer()
    {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);

        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        input.setFont(Theme.BODY);
        input.setForeground(Theme.TEXT);
        input.setCaretColor(Theme.ACCENT);
        input.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
        input.setOpaque(false);
        input.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));

        // Enter sends, Shift+Enter makes a new line. Painted rounded field.
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ai-send");
        // "insert-break" is the standard text action name that inserts a newline, so Shift+Enter
        // keeps the default line-break behaviour.
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "insert-break");
        input.getActionMap().put("ai-send", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                if (!busy)
                {
                    sendOrStop();
                }
            }
        });

        // The input itself is transparent; this wrapper paints the rounded field and the
        // placeholder. The placeholder is drawn at x 14 and y 10 plus ascent, matching the input's
        // empty border, so it lines up with where typed text would start.
        JComponent box = new JComponent()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.smooth(g2);
                g2.setColor(Theme.INPUT);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
                // The outline colour depends on focus, which is why the focus listener below
                // repaints the box.
                g2.setColor(input.hasFocus() ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 14, 14));
                if (input.getText().isEmpty())
                {
                    g2.setFont(Theme.BODY);
                    g2.setColor(Theme.TEXT_DIM);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(Lang.t("Напишіть питання…  (Shift+Enter — новий рядок)"),
                        14, 10 + fm.getAscent());
                }
                g2.dispose();
            }
        };
        box.setLayout(new BorderLayout());
        box.add(input, BorderLayout.CENTER);
        input.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent event)
            {
                box.repaint();
            }

            @Override
            public void focusLost(FocusEvent event)
            {
                box.repaint();
            }
        });
        // Repainting on every document change is what makes the placeholder appear and disappear
        // as the field empties or fills.
        input.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent event)
            {
                box.repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent event)
            {
                box.repaint();
            }

            @Override
            public void changedUpdate(DocumentEvent event)
            {
                box.repaint();
            }
        });
        row.add(box, BorderLayout.CENTER);

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        send.fixed(140, 44);
        actions.add(send);
        // The glue absorbs the extra height as the text area grows, so the button stays pinned to
        // the top of the row.
        actions.add(Box.createVerticalGlue());
        row.add(actions, BorderLayout.EAST);

        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        // The label starts as a single space rather than empty so it keeps its line height and the
        // layout does not jump when text first appears.
        status.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 0));

        JPanel out = new JPanel(new BorderLayout());
        out.setOpaque(false);
        out.add(row, BorderLayout.CENTER);
        out.add(status, BorderLayout.SOUTH);
        return out;
    }

    /** Transcript from the conversation's stored history; messages without
        visible text are skipped. */
    private void rebuild()
    {
        // Rebuilds the transcript from scratch. A message with role "user" becomes a UserBubble,
        // and any other role becomes an AssistantBubble. Assistant bubbles made here never start
        // their timer, because thinking is not switched on.
        column.removeAll();

        boolean any = false;
        for (Json m : convo.history())
        {
            String role = m.get("role").string("");
            String body = textOf(m.get("content"));
            // Messages with no visible text, such as ones that carry only tool data, are dropped,
            // so they do not count toward any.
            if (body.isBlank())
            {
                continue;
            }
            any = true;
            if ("user".equals(role))
            {
                addBubble(new UserBubble(body));
            }
            else 
            {
                AssistantBubble bubble = new AssistantBubble();
                bubble.setText(body);
                addBubble(bubble);
            }
        }

        if (!any)
        {
            column.add(emptyState());
        }

        column.revalidate();
        column.repaint();
        scrollDown();
    }

    /**
     * String content is returned as is. For a content array, text parts are joined with a blank
     * line, image parts become a bracketed label, and other part types are left out. For example,
     * a text part "A", then an image, then a tool part yields "A", a blank line, then the image
     * label.
     */
    private static String textOf(Json content)
    {
        if (content.isString())
        {
            return content.string("");
        }
        // Content parts: show the text, name attachments.
        StringBuilder out = new StringBuilder();
        for (Json part : content)
        {
            String kind = part.get("type").string("");
            if ("text".equals(kind))
            {
                if (out.length() > 0) out.append("\n\n");
                out.append(part.get("text").string(""));
            }
            else if ("image".equals(kind))
            {
                if (out.length() > 0) out.append("\n\n");
                out.append(Lang.t("[картинка]"));
            }
        }
        return out.toString();
    }

    private JComponent emptyState()
    {
        JPanel out = new JPanel();
        out.setOpaque(false);
        out.setLayout(new BoxLayout(out, BoxLayout.Y_AXIS));
        out.setAlignmentX(Component.LEFT_ALIGNMENT);
        out.setBorder(BorderFactory.createEmptyBorder(24, 8, 8, 8));

        JComponent spark = new Spark(44);
        spark.setAlignmentX(Component.LEFT_ALIGNMENT);
        out.add(spark);
        out.add(Box.createVerticalStrut(12));

        JLabel title = new JLabel(emptyTitle);
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        out.add(title);
        out.add(Box.createVerticalStrut(6));

        if (emptyText != null && !emptyText.isBlank())
        {
            // The fixed body width makes the JLabel's HTML renderer wrap long hints. emptyText is
            // inserted without escaping, so any HTML in it is interpreted.
            JLabel hint = new JLabel("<html><body width='560'>" + emptyText + "</body></html>");
            hint.setFont(Theme.BODY);
            hint.setForeground(Theme.TEXT_SOFT);
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            out.add(hint);
            out.add(Box.createVerticalStrut(16));
        }

        for (String prompt : suggestions)
        {
            // A chip behaves like typing its prompt and pressing the button.
            Ui.Btn chip = new Ui.Btn(prompt, Ui.Kind.SOFT, () ->
            {
                input.setText(prompt);
                sendOrStop();
            });
            chip.font(Theme.SMALL_B).size(36, 16);
            chip.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Capping the maximum width at the preferred width stops BoxLayout from stretching the
            // chip across the whole column.
            chip.setMaximumSize(new Dimension(chip.getPreferredSize().width, 36));
            out.add(chip);
            out.add(Box.createVerticalStrut(8));
        }
        return out;
    }

    // ---------- bubbles ----------

    private void addBubble(JComponent bubble)
    {
        // Wrap so the bubble sits at its own width on the proper side.
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The row uses BorderLayout, so the bubble keeps its preferred width: user bubbles sit on
        // the right and assistant bubbles on the left. A 10-pixel strut follows each row.
        row.add(bubble, bubble instanceof UserBubble ? BorderLayout.EAST : BorderLayout.WEST);
        column.add(row);
        column.add(Box.createVerticalStrut(10));
    }

    private void scrollDown()
    {
        // The scroll bar's maximum is read inside the innermost deferred action, not at call time,
        // so it reflects the layout after the revalidate calls made just before.
        Ui.later(() -> Ui.later(() ->
        {
            JScrollBar bar = scroller.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
        }));
    }

    /** The chat lane: at most this wide, so bubbles stay readable. */
    private int lane()
    {
        // Before the first layout the viewport width is 0, so the component's width, at least 400,
        // is used instead. The lane is 86% of that width, clamped to 260–820. Example: a viewport
        // of 1000 gives 860, clamped to 820; a viewport of 500 gives 430; no width at all gives
        // 400 × 0.86 = 344.
        int width = scroller.getViewport().getWidth();
        if (width <= 0) width = Math.max(400, getWidth());
        return Math.max(260, Math.min(820, (int) (width * 0.86)));
    }

    // ---------- sending ----------

    /** Fill the composer and send. No-op while a turn is running. */
    public void ask(String text)
    {
        // Unlike the button, this entry point never stops a running turn; it simply does nothing
        // while busy or when given blank text.
        if (busy || text == null || text.isBlank())
        {
            return;
        }
        input.setText(text);
        sendOrStop();
    }

    private void sendOrStop()
    {
        if (busy)
        {
            stop = true;
            status.setText(Lang.t("Зупиняємо…"));
            return;
        }
        // Whitespace-only input is ignored, and the field is left as it was.
        final String text = input.getText().strip();
        if (text.isEmpty())
        {
            return;
        }
        input.setText("");

        // First message replaces the empty state.
        if (convo.isEmpty())
        {
            // This check runs before the new message is sent, so it is true exactly when the
            // column shows the empty state.
            column.removeAll();
        }
        addBubble(new UserBubble(text));
        final AssistantBubble answer = new AssistantBubble();
        // Switching thinking on starts the bubble's timer, which animates the dots and later picks
        // up streamed text.
        answer.thinking(true);
        addBubble(answer);
        column.revalidate();
        column.repaint();
        scrollDown();

        // busy is set before the worker starts, so Enter and ask are ignored from here on. stop is
        // cleared so that a stop left over from the previous turn cannot cancel this one.
        busy = true;
        stop = false;
        send.setText(Lang.t("Стоп"));
        send.setKind(Ui.Kind.SOFT);
        status.setForeground(Theme.TEXT_DIM);
        status.setText(Lang.t("Помічник думає…"));

        // The worker holds on to the conversation it started with; if convo is replaced meanwhile,
        // the predicate sees the mismatch and reports that it should stop.
        final Conversation target = convo;
        Thread worker = new Thread(() ->
        {
            String error = null;
            try
            {
                // The new user turn is sent as a one-element array. The listener may be called off
                // the EDT, so its methods only touch the bubble's synchronized text, its
                // concurrent step list and the dirty flag, and they update the status label
                // through Ui.later.
                target.send(Json.array().add(TclAi.text(text)), new Conversation.Listener()
                {
                    @Override
                    public void text(String chunk)
                    {
                        answer.append(chunk);
                        Ui.later(() -> status.setText(Lang.t("Помічник пише…")));
                    }

                    @Override
                    public void tool(String tool, Json args)
                    {
                        String label = toolLabel(tool, args);
                        answer.step(label);
                        Ui.later(() -> status.setText(label));
                    }
                },
                () -> stop || target != convo);
            }
            catch (Exception ex)
            {
                // Some exceptions have no message, so their toString is used instead and the
                // bubble still shows a reason.
                error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            }

            final String err = error;
            // Completion runs via Ui.later. It clears busy, restores the button, and calls
            // thinking(false), which stops the timer and renders any text that arrived since the
            // last tick.
            Ui.later(() ->
            {
                busy = false;
                send.setText(Lang.t("Надіслати"));
                send.setKind(Ui.Kind.PRIMARY);
                answer.thinking(false);
                if (err != null)
                {
                    answer.fail(err);
                    status.setForeground(Theme.DANGER);
                    status.setText(Lang.t("Не вдалося отримати відповідь"));
                }
                else 
                {
                    status.setForeground(Theme.TEXT_DIM);
                    // stop is still set here if the user stopped the turn. A stopped turn with no
                    // text gets an explicit stopped note in the bubble, so it is not left blank.
                    status.setText(stop ? Lang.t("Відповідь зупинено") : " ");
                    if (answer.empty() && stop)
                    {
                        answer.fail(Lang.t("Відповідь зупинено"));
                    }
                }
                // The callback fires only when the finished turn belongs to the conversation still
                // on screen.
                if (onTurnDone != null && target == convo)
                {
                    onTurnDone.run();
                }
                input.requestFocusInWindow();
            });
        }, "ai-chat");
        // As a daemon thread, a turn in progress does not keep the JVM alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Maps known tool names to a status line, appending the relevant argument where one applies.
     * An unknown tool shows its raw name. install_mod shows the title and falls back to project
     * when there is no title.
     */
    static String toolLabel(String tool, Json args)
    {
        return switch (tool)
        {
            case "get_launcher_state" -> Lang.t("Дивлюся на ваш комп'ютер і збірки");
            case "search_mods" -> Lang.t("Шукаю в каталозі: ") + args.get("query").string("");
            case "check_mod_version" -> Lang.t("Перевіряю сумісність: ") + args.get("project").string("");
            case "list_game_versions" -> Lang.t("Дивлюся версії гри");
            case "list_loader_versions" -> Lang.t("Дивлюся версії завантажувача");
            case "list_installed_mods" -> Lang.t("Дивлюся встановлені моди");
            case "read_game_log" -> Lang.t("Читаю вивід гри");
            case "server_status" -> Lang.t("Дивлюся стан сервера");
            case "read_server_console" -> Lang.t("Читаю консоль сервера");
            case "run_server_command" -> Lang.t("Команда серверу: ") + args.get("command").string("");
            case "read_server_properties" -> Lang.t("Читаю server.properties");
            case "set_server_property" -> Lang.t("Змінюю налаштування: ") + args.get("key").string("");
            case "list_server_addons" -> Lang.t("Дивлюся плагіни й моди сервера");
            case "install_mod" -> Lang.t("Встановлюю: ") + args.get("title").string(args.get("project").string(""));
            case "disable_mod" -> Lang.t("Вимикаю мод: ") + args.get("mod").string("");
            case "set_memory" -> Lang.t("Змінюю пам'ять: ") + args.get("target").string("");
            case "propose_build" -> Lang.t("Складаю план збірки");
            default -> tool;
        };
    }

    // ---------- bubble components ----------

    static final class Spark extends JComponent
    {
        /**
         * The constructor fixes preferred, minimum and maximum size to a size × size square, so
         * layouts never stretch it.
         */
        private final int size;

        Spark(int size)
        {
            this.size = size;
            Dimension fixed = new Dimension(size, size);
            setPreferredSize(fixed);
            setMaximumSize(fixed);
            setMinimumSize(fixed);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Using the smaller side keeps the plate and stars square if the component is ever
            // laid out non-square.
            int s = Math.min(getWidth(), getHeight());

            // Soft plate.
            g2.setColor(Theme.alpha(Theme.ACCENT, 36));
            g2.fill(new RoundRectangle2D.Float(0, 0, s, s, s * 0.35f, s * 0.35f));

            // Four-point sparkle: a curved star, the AI mark.
            draw(g2, s / 2f, s / 2f, s * 0.34f, Theme.ACCENT, Theme.ACCENT_2);
            // Smaller companion.
            draw(g2, s * 0.74f, s * 0.27f, s * 0.11f, Theme.ACCENT_2, Theme.ACCENT);
            g2.dispose();
        }

        /**
         * Builds a four-point star from four quadratic curves that join the top, right, bottom and
         * left tips. The control points sit pinch = 0.22·r from the centre, which pulls the arms
         * inward. Example: with r = 10 the tips are 10 from the centre and the controls 2.2 from
         * it on each axis. The gradient runs diagonally across the star's bounding box.
         */
        static void draw(Graphics2D g2, float cx, float cy, float r, Color c1, Color c2)
        {
            Path2D.Float path = new Path2D.Float();
            float pinch = r * 0.22f;
            path.moveTo(cx, cy - r);
            path.quadTo(cx + pinch, cy - pinch, cx + r, cy);
            path.quadTo(cx + pinch, cy + pinch, cx, cy + r);
            path.quadTo(cx - pinch, cy + pinch, cx - r, cy);
            path.quadTo(cx - pinch, cy - pinch, cx, cy - r);
            path.closePath();
            g2.setPaint(new GradientPaint(cx - r, cy - r, c1, cx + r, cy + r, c2));
            g2.fill(path);
        }
    }

    private final class UserBubble extends JComponent
    {
        UserBubble(String text)
        {
            setOpaque(false);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
            JTextArea body = new JTextArea(text);
            body.setEditable(false);
            body.setLineWrap(true);
            body.setWrapStyleWord(true);
            body.setOpaque(false);
            body.setFont(Theme.BODY);
            body.setForeground(Theme.TEXT);
            body.setSelectionColor(Theme.alpha(Theme.ACCENT, 90));
            body.setBorder(null);
            add(body, BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Component 0 is the text area added in the constructor.
            JTextArea body = (JTextArea) getComponent(0);
            // 28 is the horizontal border (14 + 14), and the 20 added to the height is the
            // vertical border (10 + 10).
            int maxWidth = lane() - 28;
            FontMetrics fm = body.getFontMetrics(body.getFont());
            int longest = 0;
            for (String line : body.getText().split("\n"))
            {
                longest = Math.max(longest, fm.stringWidth(line));
            }
            // The bubble hugs its longest line, plus 4 pixels of slack, up to the lane width.
            // Example: a longest line of 120 px gives w = 124 and a preferred width of 152.
            int w = Math.min(maxWidth, longest + 4);
            // Setting the width with an unbounded height makes the text area report the wrapped
            // height for exactly that width.
            body.setSize(w, Short.MAX_VALUE);
            return new Dimension(w + 28, body.getPreferredSize().height + 20);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setColor(Theme.alpha(Theme.ACCENT, 34));
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 16, 16));
            g2.setColor(Theme.alpha(Theme.ACCENT, 90));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 16, 16));
            g2.dispose();
        }
    }

    private final class AssistantBubble extends JComponent
    {
        private final JEditorPane view = new JEditorPane();
        /**
         * The text is guarded by locking on itself because append runs on the worker thread while
         * render reads it on the EDT; steps uses a copy-on-write list for the same reason.
         */
        private final StringBuilder text = new StringBuilder();
        private final List<String> steps = new CopyOnWriteArrayList<>();
        private volatile boolean thinking;
        private String failure;
        private int dots;
        private final Timer tick;
        /**
         * Set by append and step on the worker thread and cleared at the start of render; the
         * timer uses it to re-render only after new content.
         */
        private volatile boolean dirty;

        AssistantBubble()
        {
            setOpaque(false);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

            // Answers are Markdown rendered to HTML.
            view.setEditable(false);
            view.setOpaque(false);
            view.setBorder(null);
            HTMLEditorKit kit = new HTMLEditorKit();
            view.setEditorKit(kit);
            kit.getStyleSheet().addRule(Markdown.css(Theme.BODY.getSize() - 3, Theme.BODY.getFamily()));
            view.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            view.setFont(Theme.BODY);
            view.setForeground(Theme.TEXT);
            view.setSelectionColor(Theme.alpha(Theme.ACCENT, 90));
            view.addHyperlinkListener(event ->
            {
                // Links never navigate the pane itself; they open in the browser.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null)
                {
                    OS.openBrowser(event.getURL().toString());
                }
            });
            add(view, BorderLayout.CENTER);

            // One timer drives the "thinking…" dots and coalesces stream
            // re-renders to ~12fps.
            tick = new Timer(80, event ->
            {
                if (thinking)
                {
                    dots = (dots + 1) % 4;
                }
                if (dirty || thinking)
                {
                    render();
                }
            });
            // The first render runs before the timer starts, so the bubble has content, and a
            // height, as soon as it is added.
            render();
        }

        void append(String delta)
        {
            synchronized (text)
            {
                text.append(delta);
            }
            dirty = true;
        }

        /**
         * Used for history replay, where the whole text is known up front, so it renders
         * immediately rather than waiting for the timer.
         */
        void setText(String value)
        {
            synchronized (text)
            {
                text.setLength(0);
                text.append(value);
            }
            render();
        }

        void step(String what)
        {
            steps.add(what);
            dirty = true;
        }

        /**
         * Turning thinking off stops the timer and renders once more, so chunks appended after the
         * last tick still show.
         */
        void thinking(boolean on)
        {
            thinking = on;
            if (on)
            {
                tick.start();
            }
            else 
            {
                tick.stop();
                render();
            }
        }

        void fail(String why)
        {
            failure = why;
            render();
        }

        boolean empty()
        {
            synchronized (text)
            {
                return text.toString().isBlank();
            }
        }

        /**
         * dirty is cleared before the text is read, so a chunk appended during this render sets it
         * again and the next tick picks it up. The HTML is built in this order: tool steps as a
         * dim escaped list, the Markdown body, dots while thinking with no text yet, then any
         * failure in the danger colour.
         */
        private void render()
        {
            dirty = false;
            String body;
            synchronized (text)
            {
                body = text.toString();
            }

            StringBuilder html = new StringBuilder("<html><body>");
            if (!steps.isEmpty())
            {
                html.append("<p class='dim'>");
                for (int i = 0; i < steps.size(); i++)
                {
                    if (i > 0) html.append("<br>");
                    html.append("› ").append(Markdown.escape(steps.get(i)));
                }
                html.append("</p>");
            }
            html.append(Markdown.toHtml(body));
            if (thinking && body.isBlank())
            {
                html.append("<p class='dim'>").append(Lang.t("думає")).append(".".repeat(dots)).append("</p>");
            }
            if (failure != null)
            {
                html.append("<p><font color='").append(Markdown.hex(Theme.DANGER)).append("'>")
                    .append(Markdown.escape(failure)).append("</font></p>");
            }
            html.append("</body></html>");

            // The bubble's height changes with its content, so it is revalidated as well as
            // repainted.
            view.setText(html.toString());
            revalidate();
            repaint();
            if (thinking)
            {
                scrollIfNearBottom();
            }
        }

        private void scrollIfNearBottom()
        {
            JScrollBar bar = scroller.getVerticalScrollBar();
            // The view follows new output only when it is already within 160 px of the bottom, so
            // a user who scrolled up is left in place. Example: maximum 2000, visible 500, value
            // 1400 gives 1900 ≥ 1840, so it scrolls.
            if (bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 160)
            {
                scrollDown();
            }
        }

        @Override
        public Dimension getPreferredSize()
        {
            int width = lane();
            // 32 is the horizontal border (16 + 16) and the 20 added to the height is the vertical
            // border, so the HTML is wrapped to the inner width.
            view.setSize(width - 32, Short.MAX_VALUE);
            Dimension want = view.getPreferredSize();
            return new Dimension(width, want.height + 20);
        }

        @Override
        public Dimension getMaximumSize()
        {
            // Returning the preferred size here stops any layout from growing the bubble past the
            // lane width.
            return getPreferredSize();
        }

        @Override
        public void removeNotify()
        {
            // rebuild's removeAll detaches old bubbles; stopping the timer here keeps a detached
            // bubble from rendering on every tick.
            tick.stop();
            super.removeNotify();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setColor(Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 16, 16));
            g2.setColor(Theme.LINE);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 16, 16));
            // A coloured spine marks the answer without shouting.
            g2.setPaint(new GradientPaint(0, 0, Theme.ACCENT, 0, getHeight(), Theme.ACCENT_2));
            // A 3-pixel spine inset 12 pixels from the top and bottom, never shorter than 8
            // pixels, so it still shows on very short bubbles.
            g2.fill(new RoundRectangle2D.Float(0, 12, 3, Math.max(8, getHeight() - 24), 3, 3));
            g2.dispose();
        }
    }

    /**
     * A confirmation callback: the dialog is shown on the EDT and the calling
     * thread blocks until the user answers. Any failure counts as "no".
     */
    static Tools.Confirm confirmer(final Component parent)
    {
        // Returns a lambda that the tools call from a non-EDT thread. It uses a one-element array
        // because the lambda that runs on the EDT cannot assign a local variable.
        return (title, message) ->
        {
            final boolean[] answer = {false};
            try
            {
                // The dialog's owner is the parent itself when the parent is a Window, otherwise
                // the window that contains the parent.
                SwingUtilities.invokeAndWait(() -> answer[0] = Dialogs.confirm(
                    parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent),
                    title, message, Lang.t("Так")));
            }
            catch (Exception ex)
            {
                // An interrupt, or an exception thrown inside the dialog, counts as a "no".
                return false;
            }
            return answer[0];
        };
    }
}
