/*
 * Builds the assistant tab: a header with the active model name and a new-chat button, a sidebar
 * listing saved chats, and an AiChat view for the current one. The panel keeps a single current
 * chat from the ChatStore, and each switch (new, open, delete) swaps the conversation inside the
 * same AiChat, built from that chat's message list by conversationFor. After each finished turn
 * the store is touched and the sidebar rebuilt. refreshModel and reload only update the model
 * label and can be called from outside to re-read the configured model.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.AiConfig;
import renvotor.core.ai.Assistants;
import renvotor.core.ai.ChatStore;
import renvotor.core.ai.Conversation;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/**
 * Вкладка «Помічник». Зліва історія чатів, праворуч діалог.
 */
public final class AiPanel extends JComponent {
    /**
     * Context handed to Assistants.general for every conversation this panel creates.
     */
    private final Profiles profiles;
    private final Servers servers;
    private final Settings settings;
    private final VersionIndex index;

    /**
     * Loaded once per panel; it supplies the chats for the sidebar and receives create, touch and
     * remove.
     */
    private final ChatStore store = ChatStore.load();
    /**
     * Box of Row components that reloadList empties and refills on every call.
     */
    private final JPanel list = new JPanel();
    private final JLabel model = new JLabel();
    /**
     * Chat shown in the AiChat view; set in the constructor and afterwards only replaced, never
     * cleared, including when it is deleted.
     */
    private ChatStore.Chat current;
    private final AiChat chat;

    /**
     * Passed through to each conversation; the panel itself never reads it.
     */
    private final Supplier<String> console;

    public AiPanel(Profiles profiles, Servers servers, Settings settings, VersionIndex index,
                   Supplier<String> console, Consumer<String> terminal) {
        this.console = console;
        this.profiles = profiles;
        this.servers = servers;
        this.settings = settings;
        this.index = index;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        // Every panel opens on a fresh chat, which reloadList pins at the top as the active row
        // while it has no messages.
        current = store.create();
        chat = new AiChat(
                conversationFor(current),
                List.of(
                        Lang.t("Яку версію й завантажувач обрати для модів?"),
                        Lang.t("Чому гра гальмує і як це виправити?"),
                        Lang.t("Як пограти з другом на моєму сервері?"),
                        Lang.t("Порадь моди для виживання з друзями")),
                Lang.t("Чим допомогти?"),
                Lang.t("Питайте про Minecraft і лаунчер: версії, моди, продуктивність, сервери, помилки. ")
                        + Lang.t("Помічник бачить ваші збірки й залізо, тож поради будуть саме для вас."));
        // Runs after each completed turn: reports the current chat to the store via touch and
        // rebuilds the sidebar so its row reflects the finished turn.
        chat.onTurnDone = () -> { store.touch(current); reloadList(); };

        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setOpaque(false);
        body.add(sidebar(), BorderLayout.WEST);
        body.add(chat, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // The list reads current and the label needs the header, so both refreshes run only after
        // the whole layout exists.
        reloadList();
        refreshModel();
    }

    private Conversation conversationFor(ChatStore.Chat c) {
        // Passes the chat's own message list, the same list the sidebar checks for emptiness when
        // deciding how to show the chat.
        return Assistants.general(profiles, servers, settings, index, console, c.messages);
    }

    private JComponent header() {
        JPanel h = new JPanel();
        h.setOpaque(false);
        h.setLayout(new BoxLayout(h, BoxLayout.X_AXIS));
        h.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        h.add(new AiChat.Spark(30));
        h.add(Box.createHorizontalStrut(10));
        JLabel t = new JLabel(Lang.t("ШІ-помічник"));
        t.setFont(Theme.H2); t.setForeground(Theme.TEXT);
        h.add(t);
        h.add(Box.createHorizontalStrut(12));
        model.setFont(Theme.SMALL); model.setForeground(Theme.TEXT_DIM);
        h.add(model);
        h.add(Box.createHorizontalGlue());
        Ui.Btn newChatButton = new Ui.Btn(Lang.t("Нова розмова"), Ui.Kind.PRIMARY, this::newChat);
        newChatButton.fixed(180, 40).font(Theme.SMALL_B);
        h.add(newChatButton);
        return h;
    }

    public void refreshModel() {
        String id = AiConfig.model(), name = id;
        // MODELS rows are pairs of id and display name; an id missing from the table is shown as
        // is, and if an id appears twice the later row wins.
        for (String[] m : AiConfig.MODELS) if (m[0].equals(id)) name = m[1];
        model.setText(name);
    }

    public void reload() { refreshModel(); }

    /** Почати нову розмову i одразу надіслати питання. */
    public void ask(String prompt) {
        // Ignored while a reply is in progress, so the running turn is not switched away from.
        if (chat.busy()) return;
        // If the current chat is still empty, newChat keeps it, so the question lands there
        // instead of a second blank chat.
        newChat();
        chat.ask(prompt);
    }

    // ── Бокова панель ─────────────────────────────────────────────────────

    private void newChat() {
        if (current.messages.size() == 0) return;   // уже порожня — не плодимо
        current = store.create();
        chat.setConversation(conversationFor(current));
        reloadList();
    }

    private void open(ChatStore.Chat c) {
        // Clicking the active row does nothing, so its conversation is not rebuilt.
        if (c == current) return;
        current = c;
        chat.setConversation(conversationFor(current));
        reloadList();
    }

    private JComponent sidebar() {
        Ui.Card side = new Ui.Card();
        side.setLayout(new BorderLayout(0, 8));
        side.setBorder(BorderFactory.createEmptyBorder(12, 10, 12, 10));
        side.setPreferredSize(new Dimension(250, 100));

        JLabel hint = new JLabel(Lang.t("РОЗМОВИ"));
        hint.setFont(Theme.SMALL_B); hint.setForeground(Theme.TEXT_DIM);
        hint.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        side.add(hint, BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel col = new Ui.Column();
        col.add(list, BorderLayout.NORTH);
        side.add(Ui.scroll(col), BorderLayout.CENTER);
        return side;
    }

    /**
     * An empty current chat is pinned first; then every non-empty chat from store.all() follows in
     * that order, with the current one highlighted, and empty chats other than current are never
     * listed.
     */
    private void reloadList() {
        list.removeAll();
        List<ChatStore.Chat> all = store.all();
        boolean hasCurrent = false;
        if (current.messages.size() == 0) {
            list.add(new Row(current, true));
            list.add(Box.createVerticalStrut(4));
        }
        for (ChatStore.Chat c : all) {
            if (c.messages.size() == 0) continue;
            hasCurrent = true;
            list.add(new Row(c, c == current));
            list.add(Box.createVerticalStrut(4));
        }
        // hasCurrent turns true as soon as any non-empty chat is listed, so this adds the current
        // chat only when the loop listed none and current already has messages.
        if (!hasCurrent && current.messages.size() > 0) list.add(new Row(current, true));
        // Rows are replaced after the panel was laid out, so revalidate and repaint are needed for
        // the change to appear.
        list.revalidate();
        list.repaint();
    }

    /**
     * Day.month, two spaces, then time in the system zone, e.g. 5 March at 14:07 prints as 05.03
     * 14:07.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM  HH:mm");

    /**
     * One sidebar entry: title and date on the left, a delete button on the right for chats with
     * messages; a click anywhere else on the row opens the chat.
     */
    private final class Row extends JComponent {
        private final ChatStore.Chat c;
        private final boolean active;
        private boolean hovered;

        Row(ChatStore.Chat c, boolean active) {
            this.c = c;
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(6, 0));
            setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 4));
            setAlignmentX(LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
            setPreferredSize(new Dimension(200, 48));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            JLabel title = new JLabel(c.titleOrDefault());
            title.setFont(active ? Theme.SMALL_B : Theme.SMALL);
            title.setForeground(active ? Theme.TEXT : Theme.TEXT_SOFT);
            text.add(title);
            // An empty chat shows the just-now label instead of formatting its updated time.
            JLabel date = new JLabel(c.messages.size() == 0 ? Lang.t("щойно")
                    : WHEN.format(Instant.ofEpochMilli(c.updated)
                          .atZone(ZoneId.systemDefault())));
            date.setFont(Theme.SMALL); date.setForeground(Theme.TEXT_DIM);
            text.add(date);
            add(text, BorderLayout.CENTER);

            // Only chats with messages get a delete button.
            if (c.messages.size() > 0) {
                Ui.IconBtn del = new Ui.IconBtn(Ui.IconBtn.Glyph.TRASH, () -> removeChat(c)).size(26, 26);
                JPanel right = new JPanel(new BorderLayout());
                right.setOpaque(false);
                right.add(del, BorderLayout.CENTER);
                add(right, BorderLayout.EAST);
            }

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e)  { hovered = false; repaint(); }
                @Override public void mouseClicked(MouseEvent e) { open(c); }
            });
        }

        @Override protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics so the hints from Theme.smooth stay local; the copy
            // is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            if (active) {
                g2.setColor(Theme.alpha(Theme.ACCENT, 30));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
                g2.setColor(Theme.ACCENT);
                // Accent bar 3 px wide, inset 10 px top and bottom: on a 48 px row it spans y 10
                // to y 38.
                g2.fill(new RoundRectangle2D.Float(0, 10, 3, getHeight() - 20, 3, 3));
            } else if (hovered) {
                g2.setColor(Theme.CARD_HOVER);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
            }
            g2.dispose();
        }
    }

    /**
     * Deletes only after the user confirms in a dialog owned by the enclosing window; cancelling
     * leaves store and list untouched.
     */
    private void removeChat(ChatStore.Chat c) {
        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        if (!Dialogs.confirm(owner, Lang.t("Видалити розмову?"), c.titleOrDefault(),
                Lang.t("Видалити"))) return;
        store.remove(c);
        // A removed current chat is replaced by a new empty one, so the view never keeps showing a
        // deleted conversation.
        if (c == current) {
            current = store.create();
            chat.setConversation(conversationFor(current));
        }
        reloadList();
    }
}
