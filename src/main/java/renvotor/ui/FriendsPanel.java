/*
 * Swing component that lists the current profile's friends as cards under a header with a counter,
 * a "copy my number" button, an "add friend" button and an explanatory note. `reload` rebuilds the
 * whole list from `friends.of(current profile id)`; it runs in the constructor, after every add,
 * edit or remove, and whenever the cloud sync reports a change. A 2-second timer runs only between
 * `addNotify` and `removeNotify`, and only while the panel is showing; it asks each card to
 * refresh its status line. Each card picks that line by priority: presence on your servers, then
 * cloud presence, then locally known data. Add, edit and remove change the `Friends` store first
 * and then, if a cloud exists and is signed in, send the matching `friendAdded`/`friendRemoved`
 * calls.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.stats.GameStats;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Вкладка «Друзі». */
public final class FriendsPanel extends JComponent {
    /**
     * Store of friend lists; every call passes the current profile id as the owner key.
     */
    private final Friends friends;
    private final Servers servers;
    private final Settings settings;
    private final Consumer<String> log;
    /**
     * May be null; every use checks for null, and the mutating calls also require `signedIn()`.
     */
    private final CloudSync cloud;

    /**
     * Holds either one hint card or alternating `Card` and vertical struts; `refreshStatuses`
     * skips the struts with its `instanceof` check.
     */
    private final JPanel list = new JPanel();
    private final JLabel note = new JLabel();
    private final JLabel counter = new JLabel();

    /**
     * `javax.swing.Timer` fires on the event dispatch thread every 2000 ms; the `isShowing` check
     * skips work while the panel or an ancestor is not visible.
     */
    private final Timer poll = new Timer(2000, e -> {
        if (isShowing()) refreshStatuses();
    });

    public FriendsPanel(Friends friends, Servers servers, Settings settings, CloudSync cloud,
                        Consumer<String> log) {
        this.friends = friends;
        this.servers = servers;
        this.settings = settings;
        this.cloud = cloud;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        // Placing the list at NORTH of a BorderLayout keeps the BoxLayout list at its preferred
        // height at the top, instead of stretching cards to fill the viewport.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(list, BorderLayout.NORTH);
        add(Ui.scroll(holder), BorderLayout.CENTER);

        // The first reload fills the note, counter and list before the panel is ever shown.
        reload();
        // The listener is registered once per panel; each cloud change schedules a full rebuild
        // through `Ui.later` rather than calling `reload` directly.
        if (cloud != null) cloud.onChange(() -> Ui.later(this::reload));
    }

    private JComponent header() {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Caps the height so the Y-axis BoxLayout of `wrap` cannot stretch the header row
        // vertically.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Друзі"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        // Glue absorbs the spare width and pushes both buttons to the right edge.
        row.add(Box.createHorizontalGlue());

        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати мій номер"), Ui.Kind.SOFT, this::copyMine);
        copy.fixed(220, 40).font(Theme.SMALL_B);
        row.add(copy);
        row.add(Box.createHorizontalStrut(10));

        Ui.Btn add = new Ui.Btn(Lang.t("Додати друга"), Ui.Kind.PRIMARY, this::addFriend);
        add.fixed(180, 40);
        row.add(add);
        // The row and the note both use alignmentX 0; in a Y-axis BoxLayout, mismatched values
        // would shift one of them sideways.
        row.setAlignmentX(0f);
        wrap.add(row);

        wrap.add(Box.createVerticalStrut(8));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(0f);
        wrap.add(note);
        return wrap;
    }

    /** Перебудувати список друзів поточного профілю. */
    public void reload() {
        // The note is recomputed on every reload because the cloud sign-in state may have changed
        // since the last call.
        note.setText(noteText());
        // Old cards are discarded and new `Card` objects are built, so hover state and status text
        // start fresh each time.
        list.removeAll();

        String me = ProfileId.current(settings);
        List<Friend> all = friends.of(me);
        // An empty list leaves the counter blank; three friends show "3" followed by the
        // translated suffix.
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));

        // A blank profile id takes precedence: only the sign-in hint is shown, whatever
        // `friends.of` returned for it.
        if (me.isBlank()) {
            list.add(hint(Lang.t("Спершу увійдіть у профіль"),
                    Lang.t("Номер профілю видається після входу поштою у вкладці «Профіль». ")
                            + Lang.t("Саме цим номером обмінюються друзі.")));
        } else if (all.isEmpty()) {
            list.add(hint(Lang.t("Друзів поки немає"),
                    Lang.t("Натисніть «Додати друга» і впишіть номер, який він вам дав. ")
                            + Lang.t("Свій номер можна скопіювати кнопкою вгорі.")));
        } else {
            for (Friend f : all) {
                list.add(new Card(f));
                list.add(Box.createVerticalStrut(8));
            }
        }
        // Swing does not re-lay out after `removeAll`/`add`, so `revalidate` and `repaint` are
        // required for the new cards to appear.
        list.revalidate();
        list.repaint();
    }

    private JComponent hint(String title, String text) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(0f);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        JLabel t = new JLabel(title);
        t.setFont(Theme.H3);
        t.setForeground(Theme.TEXT);
        t.setAlignmentX(0f);
        card.add(t);
        card.add(Box.createVerticalStrut(8));
        // The HTML body with a fixed width makes the JLabel wrap long text; plain text would stay
        // on one line.
        JLabel b = new JLabel("<html><body style='width:640px'>" + text + "</body></html>");
        b.setFont(Theme.BODY);
        b.setForeground(Theme.TEXT_SOFT);
        b.setAlignmentX(0f);
        card.add(b);
        return card;
    }

    /* ---------- онлайн-статус ---------- */

    private String noteText() {
        // Chooses between two notes depending on whether cloud sync is active.
        if (cloud != null && cloud.signedIn())
            return Lang.t("<html><body style='width:820px'>Друзі синхронізуються з кабінетом на сайті: ")
                    + Lang.t("записаний тут друг отримує заявку, а прийняті заявки з'являються тут самі. ")
                    + Lang.t("Статус «у грі» видно, хоч би на якому комп'ютері друг грав.</body></html>");
        return Lang.t("<html><body style='width:820px'>Увійдіть поштою у вкладці «Профіль» — ")
                + Lang.t("тоді друзі синхронізуються з кабінетом на сайті, заявка йде другові в лаунчер, ")
                + Lang.t("а статус «у грі» видно, хоч би на якому комп'ютері друг грав.</body></html>");
    }

    /**
     * Only updates the status labels of existing cards; friends added elsewhere appear only after
     * the next `reload`.
     */
    private void refreshStatuses() {
        for (Component c : list.getComponents()) {
            if (c instanceof Card card) card.refresh();
        }
    }

    /* ---------- дії ---------- */

    private void copyMine() {
        String me = ProfileId.current(settings);
        if (me.isBlank()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Номера ще немає"),
                    Lang.t("Увійдіть поштою у вкладці «Профіль» — і номер з'явиться."));
            return;
        }
        // The id is copied and also echoed to the log so the user sees what was copied.
        OS.copyToClipboard(me);
        log.accept(Lang.t("Ваш номер профілю скопійовано: ") + me);
    }

    private void addFriend() {
        String me = ProfileId.current(settings);
        if (me.isBlank()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Спершу увійдіть у профіль"),
                    Lang.t("Номер профілю видається після входу поштою у вкладці «Профіль». ")
                            + Lang.t("Саме цим номером обмінюються друзі."));
            return;
        }
        // Passing null as the existing friend opens the dialog for a new entry; the predicate
        // flags codes already in this profile's list. A null result means nothing was entered.
        Friend f = FriendDialog.show(SwingUtilities.getWindowAncestor(this), null,
                code -> friends.has(me, code));
        if (f == null) return;
        // Saved locally first, so the friend is kept even when no cloud is available.
        friends.add(me, f);
        log.accept(Lang.t("Друга додано: ") + f.title() + "  " + f.code);
        // з увімкненою хмарою другові йде заявка
        if (cloud != null && cloud.signedIn()) cloud.friendAdded(f.code);
        reload();
    }

    private void editFriend(Friend f) {
        String me = ProfileId.current(settings);
        // The predicate ignores the friend's own current code, case-insensitively, so saving
        // without changing the code, or changing only its case, is not reported as a duplicate.
        Friend edited = FriendDialog.show(SwingUtilities.getWindowAncestor(this), f,
                code -> !code.equalsIgnoreCase(f.code) && friends.has(me, code));
        if (edited == null) return;
        // The old code is captured before it is overwritten; it is needed to retract the old cloud
        // entry.
        String old = f.code;
        // The stored `Friend` is mutated in place and then persisted with `save()`, without a
        // remove/add pair in the store.
        f.code = edited.code;
        f.name = edited.name;
        f.nick = edited.nick;
        f.note = edited.note;
        friends.save();
        // The cloud is told only about a code change, ignoring case; edits to name, nick or note
        // stay local. Changing "abc" to "ABC" sends nothing.
        if (cloud != null && cloud.signedIn() && !old.equalsIgnoreCase(f.code)) {
            cloud.friendRemoved(old);
            cloud.friendAdded(f.code);
        }
        reload();
    }

    private void removeFriend(Friend f) {
        // Computed once before the dialog, so the warning text and the later cloud call agree even
        // if the sign-in state changes while the dialog is open.
        boolean synced = cloud != null && cloud.signedIn();
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Прибрати з друзів?"),
                f.title() + "  " + f.code
                        + (synced ? Lang.t("\nДружба зникне в кабінеті в обох — друг теж перестане бачити вас.")
                                  : Lang.t("\nЗапис зникне лише у вас.")),
                Lang.t("Прибрати")))
            return;
        // The owner key is read again after confirmation, at the moment of removal.
        friends.remove(ProfileId.current(settings), f);
        if (synced) cloud.friendRemoved(f.code);
        log.accept(Lang.t("Друга прибрано: ") + f.title());
        reload();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Starts polling when the panel joins a displayable hierarchy; `removeNotify` stops it, so
        // a detached panel stops refreshing.
        poll.start();
    }

    @Override
    public void removeNotify() {
        poll.stop();
        super.removeNotify();
    }

    /* ================================================================== */

    /** Одна картка друга. */
    private final class Card extends JComponent {
        private final Friend friend;
        private final JLabel state = new JLabel();
        private boolean hovered;

        Card(Friend friend) {
            this.friend = friend;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            // Preferred 700×76; the maximum size allows any width but fixes the height at 76
            // inside the Y-axis list.
            setPreferredSize(new Dimension(700, 76));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));

            add(new Avatar(friend), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);
            add(buttons(), BorderLayout.EAST);

            // Refreshing in the constructor shows a status immediately instead of waiting for the
            // first timer tick.
            refresh();

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            });
        }

        private JComponent texts() {
            JPanel p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

            JPanel top = new JPanel();
            top.setOpaque(false);
            top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
            top.setAlignmentX(0f);
            top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

            // When the title equals the code, the name label itself shows the code in monospace
            // and no second code label is added.
            boolean named = !friend.title().equals(friend.code);
            JLabel name = new JLabel(friend.title());
            name.setFont(named ? Theme.H3 : Theme.MONO.deriveFont(Theme.H3.getSize2D()));
            name.setForeground(named
                    ? Theme.TEXT
                    : (ProfileId.valid(friend.code) ? Theme.ACCENT : Theme.TEXT));
            top.add(name);
            if (named) {
                top.add(Box.createHorizontalStrut(10));
                JLabel code = new JLabel(friend.code);
                code.setFont(Theme.MONO);
                code.setForeground(ProfileId.valid(friend.code) ? Theme.ACCENT : Theme.TEXT_SOFT);
                top.add(code);
            }
            top.add(Box.createHorizontalGlue());
            p.add(top);

            p.add(Box.createVerticalStrut(4));
            state.setFont(Theme.SMALL);
            state.setAlignmentX(0f);
            p.add(state);
            return p;
        }

        private JComponent buttons() {
            JPanel p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

            Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати номер"), Ui.Kind.SOFT, () -> {
                OS.copyToClipboard(friend.code);
                log.accept(Lang.t("Номер скопійовано: ") + friend.code);
            });
            copy.fixed(170, 34).font(Theme.SMALL_B);
            Ui.Btn edit = new Ui.Btn(Lang.t("Змінити"), Ui.Kind.GHOST, () -> editFriend(friend));
            edit.fixed(110, 34).font(Theme.SMALL_B);
            Ui.Btn del = new Ui.Btn(Lang.t("Прибрати"), Ui.Kind.GHOST, () -> removeFriend(friend));
            del.fixed(120, 34).font(Theme.SMALL_B);

            p.add(copy);
            p.add(Box.createHorizontalStrut(8));
            p.add(edit);
            p.add(Box.createHorizontalStrut(8));
            p.add(del);
            return p;
        }

        /** Підтягнути онлайн-стан: спершу ваші сервери, потім хмара, потім локальні відомості. */
        void refresh() {
            // 1) нік друга зараз онлайн на одному з ваших серверів
            if (!friend.nick.isBlank() && showServerPresence()) return;

            // 2) сигнал із хмари
            Cloud.Presence pr = cloud == null ? null : cloud.presenceOf(friend.code);
            // A cloud presence, when one exists, overrides all local data; it is null when there
            // is no cloud or no record for this code.
            if (pr != null) {
                // The nick, if set, prefixes every cloud status with the same separator used
                // elsewhere.
                String head = friend.nick.isBlank() ? "" : friend.nick + "   ·   ";
                if (pr.playing()) {
                    state.setForeground(Theme.ACCENT);
                    state.setText(head + Lang.t("зараз у грі") + playingDetails(pr));
                } else if (pr.online()) {
                    state.setForeground(Theme.ACCENT_2);
                    state.setText(head + Lang.t("у лаунчері"));
                } else {
                    state.setForeground(Theme.TEXT_DIM);
                    // A positive `seen` is a last-seen timestamp in milliseconds; zero or negative
                    // shows a plain "offline".
                    state.setText(head + (pr.seen() > 0
                            ? Lang.t("не в мережі   ·   востаннє ") + ago(pr.seen())
                            : Lang.t("не в мережі")));
                }
                return;
            }

            // 3) ніка немає — показуємо лише дату додавання
            if (friend.nick.isBlank()) {
                state.setForeground(Theme.TEXT_DIM);
                // A single space instead of an empty string keeps the label's height; an empty
                // JLabel has no preferred height and the card text would shift.
                state.setText(friend.added > 0 ? Lang.t("додано ") + addedDate() : " ");
                return;
            }

            // 4) наіграний час друга на ваших серверах
            long t = servers.stats().timeOf(friend.nick);
            state.setForeground(Theme.TEXT_DIM);
            state.setText(friend.nick + (t > 0
                    ? Lang.t("   ·   не в мережі   ·   на ваших серверах ") + GameStats.time(t)
                    : Lang.t("   ·   на ваших серверах ще не був")));
        }

        /** Якщо нік друга зараз онлайн на одному з ваших серверів — показати цей сервер. */
        private boolean showServerPresence() {
            // Maps nick to server id. An exact lookup comes first, then a case-insensitive scan
            // where the first match in iteration order wins.
            Map<String, String> online = servers.stats().onlineNow();
            String srv = online.get(friend.nick);
            if (srv == null) {
                for (Map.Entry<String, String> e : online.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(friend.nick)) {
                        srv = e.getValue();
                        break;
                    }
                }
            }
            if (srv == null) return false;
            // If no server matches the id, the raw id is shown instead of a name.
            ServerInstance s = servers.find(srv);
            state.setForeground(Theme.ACCENT);
            state.setText(friend.nick + Lang.t("   ·   зараз на сервері «")
                    + (s == null ? srv : s.name) + "»");
            return true;
        }

        /**
         * Builds "   ·   version   ·   loader   ·   «build»", skipping blank parts and a loader
         * equal to VANILLA in any case. Version "1.20.1", loader "VANILLA" and a blank build yield
         * "   ·   1.20.1".
         */
        private String playingDetails(Cloud.Presence pr) {
            StringBuilder sb = new StringBuilder();
            if (!pr.version().isBlank()) sb.append("   ·   ").append(pr.version());
            if (!pr.loader().isBlank() && !"VANILLA".equalsIgnoreCase(pr.loader())) {
                String loader;
                try {
                    // `valueOf` is case-sensitive; an unknown name throws
                    // `IllegalArgumentException`, and the raw loader string is shown instead.
                    loader = LoaderKind.valueOf(pr.loader()).title;
                } catch (IllegalArgumentException e) {
                    loader = pr.loader();
                }
                sb.append("   ·   ").append(loader);
            }
            if (!pr.build().isBlank()) sb.append("   ·   «").append(pr.build()).append("»");
            return sb.toString();
        }

        private String ago(long at) {
            // Clamped at 0, so a future timestamp reads as "just now". 30 minutes gives "30" plus
            // the minutes suffix; 90 gives "1" plus the hours suffix by integer division; 1500
            // falls through to a date.
            long min = Math.max(0, (System.currentTimeMillis() - at) / 60_000L);
            if (min < 1) return Lang.t("щойно");
            if (min < 60) return min + Lang.t(" хв тому");
            if (min < 60 * 24) return min / 60 + Lang.t(" год тому");
            // Anything a day old or older shows the ISO local date (yyyy-MM-dd) in the system time
            // zone.
            return Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        }

        private String addedDate() {
            return Instant.ofEpochMilli(friend.added).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // A copy of the Graphics keeps the hints and colours set here from leaking to other
            // painting; `dispose` releases it.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // `hovered` is toggled by the mouse listener, which repaints after each change.
            g2.setColor(hovered ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g2.setColor(Theme.LINE);
            // The half-pixel offset and the size reduced by one keep the one-pixel outline inside
            // the component bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 14, 14));
            g2.dispose();
        }
    }

    /** Аватар з першою літерою на кольоровому тлі. */
    private static final class Avatar extends JComponent {
        private final String letter;
        private final int hue;

        Avatar(Friend f) {
            String t = f.title();
            // Upper-cases the first UTF-16 char of the title with the ROOT locale; an empty title
            // shows "?".
            this.letter = t.isEmpty() ? "?" : t.substring(0, 1).toUpperCase(Locale.ROOT);
            // Derived only from code and title, so the same friend gets the same colour on every
            // rebuild.
            this.hue = Math.abs((f.code + t).hashCode()) % 360;
            setOpaque(false);
            Dimension sz = new Dimension(52, 52);
            setPreferredSize(sz);
            setMinimumSize(sz);
            setMaximumSize(sz);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // The badge is a square whose side is the smaller dimension, centred vertically; x
            // starts at 0, so a wider component keeps it at the left.
            int s = Math.min(getWidth(), getHeight());
            int y = (getHeight() - s) / 2;

            Color a = Color.getHSBColor(hue / 360f, 0.50f, 0.62f);
            // The second colour is shifted 30° in hue and darker; the gradient runs diagonally
            // from top-left to bottom-right.
            Color b = Color.getHSBColor(((hue + 30) % 360) / 360f, 0.55f, 0.40f);
            g2.setPaint(new GradientPaint(0, y, a, s, y + s, b));
            // The corner arc is 30% of the side; at 52 px that is 15.6.
            g2.fill(new RoundRectangle2D.Float(0, y, s, s, s * 0.30f, s * 0.30f));

            g2.setColor(new Color(255, 255, 255, 232));
            // The font size is 44% of the side; at 52 px that is about 22.9.
            g2.setFont(Theme.H1.deriveFont(s * 0.44f));
            FontMetrics fm = g2.getFontMetrics();
            // Centres horizontally by measured width; vertically, offsetting the line height by
            // half the spare space and adding the ascent puts the baseline so the text box sits
            // centred.
            g2.drawString(letter, (s - fm.stringWidth(letter)) / 2f,
                    y + (s - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }
    }
}
