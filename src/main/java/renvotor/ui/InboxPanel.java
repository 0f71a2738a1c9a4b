/*
 * Shows the current profile's inbox notices as a vertical list of cards, with a header holding a
 * counter and mark-all-read and clear buttons. Every change (marking read, clearing, answering,
 * expanding, a large width change) goes through reload, which drops all cards and rebuilds them
 * from Inbox. Cards must be rebuilt because each message label's wrap width is written into its
 * HTML when the label is built. Expanded notices are kept as ids in a set, so they stay expanded
 * across rebuilds. Friend-request answers go to CloudSync when the notice came through the cloud,
 * otherwise back to game chat through the onReply callback.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.inbox.ServerNotices;
import renvotor.util.Lang;

/** Сповіщення з власними висотами карток і розкриванням довгого тексту. */
public final class InboxPanel extends JComponent {

    private final Inbox inbox;
    private final Friends friends;
    private final Settings settings;
    private final Consumer<String> log;

    /**
     * Receives the player's nick and the reply line to post in chat; while null, chat replies are
     * skipped.
     */
    public BiConsumer<String, String> onReply;
    /**
     * Called only for notices with a non-blank target, after they are marked read.
     */
    public Consumer<Notice> onOpen;
    /**
     * While null, fromCloud is false for every notice, so all answers take the chat path.
     */
    public CloudSync cloud;

    /**
     * Notice ids currently shown in full; kept outside the cards because reload replaces every
     * card.
     */
    private final Set<String> expanded = new HashSet<>();
    private final JPanel list = new JPanel();
    private final JLabel counter = new JLabel();
    /**
     * Character limit for collapsed text: a 121-character single line counts as long, a
     * 120-character one does not.
     */
    private static final int SHORT = 120;

    public InboxPanel(Inbox inbox, Friends friends, Settings settings, Consumer<String> log) {
        this.inbox = inbox;
        this.friends = friends;
        this.settings = settings;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(list, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);

        // At this point the panel has no width yet, so textWidth falls back to its 900 default.
        reload();
        addComponentListener(new ComponentAdapter() {
            private int lastWidth;

            @Override
            public void componentResized(ComponentEvent e) {
                // Message width is fixed in HTML when a card is built, so cards are rebuilt after
                // resizing, but changes under 40px are ignored to avoid a rebuild on every drag
                // step; e.g. from a recorded 1000, 1030 is skipped and 1045 rebuilds.
                if (Math.abs(getWidth() - lastWidth) < 40) {
                    return;
                }
                lastWidth = getWidth();
                reload();
            }
        });
    }

    private JComponent header() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Caps the row height so the vertical BoxLayout does not stretch the header row.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        JLabel title = new JLabel(Lang.t("Сповіщення"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        Ui.Btn mark = new Ui.Btn(Lang.t("Позначити прочитаними"), Ui.Kind.SOFT, () -> {
            // Acts only on the profile that is current at click time.
            inbox.markAllRead(ProfileId.current(settings));
            reload();
        });
        mark.fixed(240, 40).font(Theme.SMALL_B);
        row.add(mark);
        row.add(Box.createHorizontalStrut(10));
        Ui.Btn clear = new Ui.Btn(Lang.t("Очистити"), Ui.Kind.GHOST, () -> {
            inbox.clear(ProfileId.current(settings));
            reload();
        });
        clear.fixed(150, 40).font(Theme.SMALL_B);
        row.add(clear);

        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(row);
        p.add(Box.createVerticalStrut(8));

        JLabel note = new JLabel(Lang.t("<html><body style='width:820px'>Сюди лаунчер пише про ")
                + Lang.t("свої справи — сервер піднявся, хтось до вас зайшов, гра завершилася ") + Lang.t("з помилкою. Сюди ж падають заявки в друзі: щоб надіслати таку, ")
                + Lang.t("гравець пише у чаті вашого сервера «!friend» і свій номер профілю, ")
                + Lang.t("наприклад «!friend #G73821».</body></html>"));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(note);
        return p;
    }

    /**
     * Reads the current profile id on every call, so after a profile switch the next reload shows
     * that profile's notices.
     */
    public void reload() {
        list.removeAll();
        String pid = ProfileId.current(settings);
        List<Notice> items = inbox.of(pid);
        int waiting = inbox.unread(pid);
        // The ternary covers the whole string: 5 notices with 2 unread give "5 шт.   ·   2 нових",
        // 5 with none unread give "5 шт.", and an empty inbox leaves the counter blank.
        counter.setText(items.isEmpty() ? "" : items.size() + Lang.t(" шт.")
                + (waiting > 0 ? "   ·   " + waiting + Lang.t(" нових") : ""));
        if (items.isEmpty()) {
            list.add(empty());
        } else {
            for (Notice n : items) {
                list.add(new Card(n));
                list.add(Box.createVerticalStrut(8));
            }
        }
        // Needed after removeAll and add so the layout and painting pick up the new cards.
        list.revalidate();
        list.repaint();
    }

    private JComponent empty() {
        Ui.Card c = new Ui.Card();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Limits the placeholder height so it is not stretched inside the vertical list.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        JLabel t = new JLabel(Lang.t("Поки порожньо"));
        t.setFont(Theme.H3);
        t.setForeground(Theme.TEXT);
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.add(t);
        c.add(Box.createVerticalStrut(8));
        JLabel d = new JLabel(Lang.t("<html><body style='width:640px'>Тут з'являться ") + Lang.t("повідомлення про ваш сервер і гру, а також заявки в друзі ") + Lang.t("з ігрового чату.</body></html>"));
        d.setFont(Theme.BODY);
        d.setForeground(Theme.TEXT_SOFT);
        d.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.add(d);
        return c;
    }

    /** Додаємо гравця в друзі й надсилаємо йому відповідь на заявку. */
    private void accept(Notice n) {
        String pid = ProfileId.current(settings);
        if (!friends.has(pid, n.code)) {
            // The friend is stored with the notice's code and nick; the other two fields are left
            // empty.
            friends.add(pid, new Friend(n.code, "", n.nick, ""));
            log.accept(Lang.t("Друга додано: ") + n.code);
        }
        inbox.answer(pid, n, Notice.Answer.ACCEPTED);
        if (fromCloud(n)) {
            cloud.answerRequest(n.code, true);
        } else {
            tell(n, ServerNotices.Reply.ACCEPTED);
        }
        reload();
    }

    /**
     * Declining only records the answer and replies; the friend list is untouched.
     */
    private void decline(Notice n) {
        inbox.answer(ProfileId.current(settings), n, Notice.Answer.DECLINED);
        if (fromCloud(n)) {
            cloud.answerRequest(n.code, false);
        } else {
            tell(n, ServerNotices.Reply.DECLINED);
        }
        reload();
    }

    /** Заявка надійшла через хмару, а не з ігрового чату. */
    private boolean fromCloud(Notice n) {
        // Requires both a cloud client and the link value "cloud"; with no client even a
        // cloud-marked notice is answered through chat.
        return cloud != null && "cloud".equals(n.link);
    }

    /** Відповідь гравцеві в ігровий чат; без ніка її нема куди надіслати. */
    private void tell(Notice n, ServerNotices.Reply reply) {
        // Skipped without notice when no callback is set or the nick is null or blank.
        if (onReply != null && n.nick != null && !n.nick.isBlank()) {
            // The reply text is built from the reply kind plus the current profile id and profile
            // name.
            onReply.accept(n.nick, ServerNotices.replyLine(reply,
                    ProfileId.current(settings), settings.profileName));
        }
    }

    /** Відкрити сповіщення однаково — і по плитці, і по посиланню переходу. */
    private void open(Notice n) {
        // Card clicks and target links both come here. The notice is marked read first, and a long
        // notice without a target is expanded or collapsed instead of navigated. A short notice
        // without a target is only marked read and redrawn.
        String pid = ProfileId.current(settings);
        boolean hasTarget = n.target != null && !n.target.isBlank();
        inbox.markRead(pid, n);
        if (!hasTarget && isLong(n)) {
            // toggle reloads by itself, so returning here avoids a second rebuild.
            toggle(n);
            return;
        }
        // Reloading before onOpen redraws the card as read before any navigation happens.
        reload();
        if (hasTarget && onOpen != null) {
            onOpen.accept(n);
        }
    }

    private void toggle(Notice n) {
        // remove returns false when the id is absent, so one call flips the state either way.
        if (!expanded.remove(n.id)) {
            expanded.add(n.id);
        }
        // Marks read here as well because the "More/Less" link calls toggle directly, bypassing
        // open.
        inbox.markRead(ProfileId.current(settings), n);
        reload();
    }

    /** Довгим вважаємо текст понад 120 символів або з кількома рядками. */
    private static boolean isLong(Notice n) {
        // A null text is never long; an 80-character text with a line break is long.
        return n.text != null && (n.text.length() > SHORT || n.text.contains("\n"));
    }

    /** Перший рядок, обірваний до 120 символів по межі слова. */
    private static String collapsed(String text) {
        // The split limit of 2 keeps only the first line without splitting the rest.
        String first = text.split("\n", 2)[0];
        if (first.length() <= SHORT) {
            // A first line that fits is kept whole, with " …" added only when more lines follow.
            return first + (text.contains("\n") ? " …" : "");
        }
        // lastIndexOf searches backward from index 120 for the last space at or before it.
        int cut = first.lastIndexOf(' ', SHORT);
        // A space past index 60 is used as the cut point, otherwise the line is cut hard at 120;
        // e.g. a last space at 95 gives 95 characters plus "…", while a last space at 40 gives 120
        // characters plus "…".
        String head = first.substring(0, cut > 60 ? cut : SHORT).stripTrailing();
        return head + "…";
    }

    /** Картка одного сповіщення; її висота дорівнює висоті тексту. */
    private final class Card extends JComponent {
        private final Notice n;
        /**
         * Set and cleared by the shared mouse listener; paintComponent reads it to choose the
         * hover fill.
         */
        private boolean hovered;

        Card(Notice n) {
            this.n = n;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 14));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(texts(), BorderLayout.CENTER);
            // Accept and decline buttons appear only while the notice still waits for an answer.
            if (n.waiting()) {
                add(buttons(), BorderLayout.EAST);
            }

            // Той самий слухач вішаємо і на вкладені компоненти, крім кнопок і посилань,
            // щоб наведення й клік працювали по всій картці.
            MouseAdapter clicker = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Moving from the card onto a child also fires mouseExited, so hover is
                    // cleared only when the pointer has really left the card's bounds.
                    Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), Card.this);
                    if (!contains(p)) {
                        hovered = false;
                        repaint();
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        open(n);
                    }
                }
            };
            addMouseListener(clicker);
            // Buttons and links are left out so their clicks do not also open the notice.
            for (Component child : passive(this)) {
                child.addMouseListener(clicker);
            }
        }

        /** Усі вкладені, крім кнопок дії і міток із своїм посиланням. */
        private List<Component> passive(Container box) {
            List<Component> out = new ArrayList<>();
            for (Component c : box.getComponents()) {
                // Links are recognised by the "link" client property that link() sets.
                boolean own = c instanceof Ui.Btn
                        || (c instanceof JComponent jc && jc.getClientProperty("link") != null);
                if (own) {
                    continue;
                }
                out.add(c);
                // Recurses into nested panels; the subtree of an excluded component is skipped
                // along with it.
                if (c instanceof Container inner) {
                    out.addAll(passive(inner));
                }
            }
            return out;
        }

        @Override
        public Dimension getMaximumSize() {
            // Capping height at the preferred height stops the list's BoxLayout from stretching
            // cards vertically.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        private JComponent texts() {
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            JPanel head = new JPanel();
            head.setOpaque(false);
            head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
            head.setAlignmentX(Component.LEFT_ALIGNMENT);
            head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
            JLabel title = new JLabel(n.title);
            // Unread titles are bold and brighter; read ones use the softer body style.
            title.setFont(n.read ? Theme.BODY : Theme.BODY_B);
            title.setForeground(n.read ? Theme.TEXT_SOFT : Theme.TEXT);
            head.add(title);
            head.add(Box.createHorizontalStrut(10));
            JLabel when = new JLabel(time(n.when));
            when.setFont(Theme.SMALL);
            when.setForeground(Theme.TEXT_DIM);
            head.add(when);

            // Стан відповіді на заявку стоїть поруч із заголовком.
            String mark = switch (n.answer) {
                case ACCEPTED -> Lang.t("прийнято");
                case DECLINED -> Lang.t("відхилено");
                // Other answer states show a label only while awaitingReply is true.
                default -> n.awaitingReply() ? Lang.t("чекає відповіді") : null;
            };
            if (mark != null) {
                head.add(Box.createHorizontalStrut(10));
                JLabel a = new JLabel(mark);
                a.setFont(Theme.SMALL_B);
                a.setForeground(n.answer == Notice.Answer.ACCEPTED ? Theme.ACCENT : Theme.TEXT_DIM);
                head.add(a);
            }
            if (!n.read) {
                head.add(Box.createHorizontalStrut(10));
                JLabel dot = new JLabel(Lang.t("нове"));
                dot.setFont(Theme.SMALL_B);
                dot.setForeground(Theme.ACCENT);
                head.add(dot);
            }
            head.add(Box.createHorizontalGlue());
            col.add(head);

            col.add(Box.createVerticalStrut(4));

            // The trailing underscore is needed because long is a Java keyword.
            boolean long_ = isLong(n);
            boolean open = expanded.contains(n.id);
            // Collapsed text is used only for long notices that are not in the expanded set.
            String shown = long_ && !open ? collapsed(n.text) : n.text;
            int width = textWidth();
            JLabel msg = new JLabel("<html><body width='" + width + "'>"
                    + escape(shown).replace("\n", "<br>") + "</body></html>");
            msg.setFont(Theme.SMALL);
            msg.setForeground(Theme.TEXT_SOFT);
            msg.setAlignmentX(Component.LEFT_ALIGNMENT);
            col.add(msg);

            // A code line is shown for every kind except MESSAGE, in accent colour when ProfileId
            // accepts it as valid.
            if (n.kind != Notice.Kind.MESSAGE && !n.code.isBlank()) {
                col.add(Box.createVerticalStrut(2));
                JLabel code = new JLabel(n.code);
                code.setFont(Theme.MONO);
                code.setForeground(ProfileId.valid(n.code) ? Theme.ACCENT : Theme.TEXT_SOFT);
                code.setAlignmentX(Component.LEFT_ALIGNMENT);
                col.add(code);
            }

            boolean hasTarget = n.target != null && !n.target.isBlank();
            // The links row appears when there is something to expand or somewhere to go.
            if (long_ || hasTarget) {
                col.add(Box.createVerticalStrut(6));
                JPanel links = new JPanel();
                links.setOpaque(false);
                links.setLayout(new BoxLayout(links, BoxLayout.X_AXIS));
                links.setAlignmentX(Component.LEFT_ALIGNMENT);
                if (long_) {
                    links.add(link(open ? Lang.t("Менше ▲") : Lang.t("Більше ▼"), () -> toggle(n)));
                    links.add(Box.createHorizontalStrut(18));
                }
                if (hasTarget) {
                    // Uses the same open path as clicking the card itself.
                    links.add(link(targetTitle(n.target) + "  →", () -> open(n)));
                }
                links.add(Box.createHorizontalGlue());
                col.add(links);
            }
            return col;
        }

        /** Ширина тексту рахується від ширини панелі; поки її нема, беремо 900. */
        private int textWidth() {
            // Uses the outer panel's width, not the card's. A 1000px panel gives 620 with buttons
            // and 880 without, and a 400px panel gives the 320 floor. Before layout, the width 0
            // becomes 900, giving 520 or 780.
            int card = InboxPanel.this.getWidth();
            if (card <= 0) {
                card = 900;
            }
            return Math.max(320, card - (n.waiting() ? 380 : 120));
        }

        private JLabel link(String text, Runnable run) {
            JLabel l = new JLabel(text);
            // Makes passive leave this label out, so its click does not also reach the card
            // listener.
            l.putClientProperty("link", Boolean.TRUE);
            l.setFont(Theme.SMALL_B);
            l.setForeground(Theme.ACCENT);
            l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            l.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    l.setForeground(Theme.ACCENT_2);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    l.setForeground(Theme.ACCENT);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Runs on a click with any mouse button, unlike the card, which reacts only to
                    // the left button.
                    run.run();
                }
            });
            return l;
        }

        private JComponent buttons() {
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            Ui.Btn accept = new Ui.Btn(Lang.t("Прийняти"), Ui.Kind.PRIMARY, () -> InboxPanel.this.accept(n));
            accept.fixed(140, 36).font(Theme.SMALL_B);
            Ui.Btn decline = new Ui.Btn(Lang.t("Відхилити"), Ui.Kind.GHOST, () -> InboxPanel.this.decline(n));
            decline.fixed(130, 36).font(Theme.SMALL_B);
            row.add(accept);
            row.add(Box.createHorizontalStrut(8));
            row.add(decline);
            return row;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int width = getWidth();
            int height = getHeight();
            // Unread cards get a faint accent tint (alpha 18), which becomes stronger (alpha 30)
            // on hover.
            Color fill = n.read ? Theme.CARD : Theme.alpha(Theme.ACCENT, 18);
            if (hovered) {
                fill = n.read ? Theme.CARD_HOVER : Theme.alpha(Theme.ACCENT, 30);
            }
            g2.setColor(fill);
            g2.fill(new RoundRectangle2D.Float(0, 0, width, height, 14, 14));
            g2.setColor(n.read ? Theme.LINE : Theme.alpha(Theme.ACCENT, 120));
            // The half-pixel inset keeps the 1px outline inside the component's bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, 14, 14));
            // The left stripe is amber for requests that are pending or awaiting a reply, accent
            // for other unread notices, and absent otherwise. It is 3px wide and stops 10px short
            // of the top and bottom.
            Color mark = n.waiting() || n.awaitingReply() ? Theme.AMBER : (n.read ? null : Theme.ACCENT);
            if (mark != null) {
                g2.setColor(mark);
                g2.fill(new RoundRectangle2D.Float(0, 10, 3, height - 20, 3, 3));
            }
            // Frees the copy made by create(), leaving the caller's Graphics settings unchanged.
            g2.dispose();
        }
    }

    /** Підпис посилання переходу за ціллю сповіщення. */
    static String targetTitle(String target) {
        // Unknown targets get a generic "open" label; callers pass only non-blank targets, because
        // a switch on null would throw.
        return switch (target) {
            case "server" -> Lang.t("До сервера");
            case "party" -> Lang.t("До кімнат");
            case "friends" -> Lang.t("До друзів");
            case "calendar" -> Lang.t("До календаря");
            case "console" -> Lang.t("До консолі");
            case "crash" -> Lang.t("Звіти про падіння");
            case "profiles" -> Lang.t("До збірок");
            case "skins" -> Lang.t("До скінів");
            case "settings" -> Lang.t("До налаштувань");
            default -> Lang.t("Відкрити");
        };
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added next are not escaped again; null
        // gives an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Day and month, two spaces, then 24-hour time, in the system time zone.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM  HH:mm");

    private static String time(long millis) {
        // A zero or negative timestamp shows as a blank time.
        if (millis <= 0) {
            return "";
        }
        return STAMP.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** Перезавантажує список {@link #reload()} на потоці подій Swing. */
    public void refreshLater() {
        // reload changes Swing components, so callers on other threads queue it on the event
        // thread through this method.
        SwingUtilities.invokeLater(this::reload);
    }
}
