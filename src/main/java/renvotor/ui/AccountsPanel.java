/*
 * Builds the accounts page, where a card at the top switches between an offline nickname form and
 * a Microsoft sign-in button, and a scrollable list below shows one painted row per stored
 * account. Each change goes to the shared Accounts store, whether it is adding a nick, finishing a
 * login, selecting a row or removing one. After the change, reload() rebuilds the whole list from
 * the store and onChange is run so other views can follow. The constructor calls reload() after
 * building the widgets, so the list is filled once at startup.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Settings;
import renvotor.util.Lang;

/**
 * Accounts page: add accounts (offline nick or Microsoft login) and pick the
 * active one.
 */
public final class AccountsPanel extends JComponent {

    /**
     * Shared account store, read by reload() and changed through add, remove and setActive.
     */
    private final Accounts accounts;
    private final Settings settings;
    /**
     * Run after every change to the store, always after reload() has rebuilt the rows.
     */
    private final Runnable onChange;
    /**
     * Receives log lines about added, signed-in and removed accounts, and is also passed to the
     * Microsoft login dialog.
     */
    private final Consumer<String> log;

    /**
     * Holds the account rows; each reload() empties and refills it.
     */
    private final JPanel listBox = new JPanel();
    private final Ui.Field nickField = new Ui.Field(Lang.t("Ваш нік у грі"), 16);
    /**
     * Holds a single space rather than empty text when there is no error, so the label keeps a
     * line's height and the form does not shift when an error appears.
     */
    private final JLabel nickError = new JLabel(" ");

    public AccountsPanel(Accounts accounts, Settings settings,
                         Runnable onChange, Consumer<String> log) {
        this.accounts = accounts;
        this.settings = settings;
        this.onChange = onChange;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 16));

        add(top(), BorderLayout.NORTH);
        add(accountList(), BorderLayout.CENTER);
        reload();
    }

    private JComponent top() {
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(Lang.t("Акаунти"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(LEFT_ALIGNMENT);
        col.add(title);
        col.add(Box.createVerticalStrut(14));

        Ui.Card add = new Ui.Card();
        add.setLayout(new BoxLayout(add, BoxLayout.Y_AXIS));
        add.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        add.setAlignmentX(LEFT_ALIGNMENT);

        // Mode segment.
        Ui.Segment mode = new Ui.Segment(new String[]{Lang.t("Офлайн-нік"), "Microsoft"}, 0);
        mode.setPreferredSize(new Dimension(280, 36));
        mode.setMaximumSize(new Dimension(280, 36));
        mode.setAlignmentX(LEFT_ALIGNMENT);
        add.add(mode);
        add.add(Box.createVerticalStrut(16));

        // Both forms are built once and only shown or hidden, so text typed in the nick field
        // survives switching modes.
        CardLayout cl = new CardLayout();
        JPanel forms = new JPanel(cl);
        forms.setOpaque(false);
        forms.setAlignmentX(LEFT_ALIGNMENT);
        forms.add(offlineForm(), "offline");
        forms.add(microsoftForm(), "microsoft");
        // Cap the forms panel height so BoxLayout does not stretch it.
        int formsHeight = 130;
        forms.setMaximumSize(new Dimension(Integer.MAX_VALUE, formsHeight));
        add.add(forms);
        // Segment index 0 is the offline label and any other index shows the Microsoft form; these
        // card names must match the ones passed to forms.add above.
        mode.onChange(i -> cl.show(forms, i == 0 ? "offline" : "microsoft"));

        // Cap the card's height too, so it doesn't soak up leftover vertical space.
        add.setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));

        col.add(add);
        return col;
    }

    /**
     * Offline form with a hint, the nick field plus an add button, and an error line under them;
     * both the button and Enter in the field call addOffline().
     */
    private JComponent offlineForm() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JLabel hint = new JLabel(Lang.t("<html><body style='width:520px'>Швидкий старт без покупки гри. ")
                    + Lang.t("Працює в одиночній грі та на серверах із <b>online-mode=false</b>. ")
                    + Lang.t("Скіни й ліцензійні сервери доступні лише з Microsoft-акаунтом.</body></html>"));
        hint.setFont(Theme.BODY);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        p.add(hint);
        p.add(Box.createVerticalStrut(12));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);

        // Preferred and maximum sizes are both set so the X-axis BoxLayout neither shrinks nor
        // widens the field past 280×38.
        nickField.setMaximumSize(new Dimension(280, 38));
        nickField.setPreferredSize(new Dimension(280, 38));
        row.add(nickField);
        row.add(Box.createHorizontalStrut(10));
        Ui.Btn add = new Ui.Btn(Lang.t("Додати нік"), Ui.Kind.PRIMARY, this::addOffline);
        add.size(38, 20);
        row.add(add);
        // Glue takes the leftover width, keeping the field and button packed to the left.
        row.add(Box.createHorizontalGlue());
        // Caps the row height so the form's Y-axis BoxLayout does not stretch it vertically.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(row);

        nickField.addActionListener(e -> addOffline());
        nickError.setFont(Theme.SMALL);
        nickError.setForeground(Theme.DANGER);
        nickError.setAlignmentX(LEFT_ALIGNMENT);
        p.add(Box.createVerticalStrut(6));
        p.add(nickError);
        return p;
    }

    /**
     * Microsoft form with a hint and one button that starts the login dialog through
     * addMicrosoft().
     */
    private JComponent microsoftForm() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        JLabel hint = new JLabel(Lang.t("<html><body style='width:520px'>Справжній вхід у ліцензійний акаунт: ")
                    + Lang.t("працюють сервери з перевіркою, ваш скін і плащ. Лаунчер покаже короткий код — ")
                    + Lang.t("введіть його на сторінці Microsoft.</body></html>"));
        hint.setFont(Theme.BODY);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        p.add(hint);
        p.add(Box.createVerticalStrut(14));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        Ui.Btn ms = new Ui.Btn(Lang.t("Увійти через Microsoft"), Ui.Kind.PRIMARY, this::addMicrosoft);
        ms.size(38, 22);
        row.add(ms);
        row.add(Box.createHorizontalGlue());
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(row);
        return p;
    }

    /**
     * Trims the typed nick and asks Account.validateNick for a problem message; a non-null message
     * is shown under the field and nothing is stored. On success the error line goes back to a
     * single space, the field is cleared, and the new offline account is stored and logged, then
     * the list is rebuilt before onChange runs.
     */
    private void addOffline() {
        String nick = nickField.getText().trim();
        String problem = Account.validateNick(nick);
        if (problem != null) {
            nickError.setText(problem);
            return;
        }
        nickError.setText(" ");
        nickField.setText("");
        accounts.add(Account.offline(nick));
        log.accept(Lang.t("Додано офлайн-акаунт: ") + nick);
        reload();
        onChange.run();
    }

    /**
     * The login dialog is parented to this panel's window and gets the client id from settings; a
     * null result leaves the store and the list untouched.
     */
    private void addMicrosoft() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        Account acc = Dialogs.microsoftLogin(parent, settings.msClientId, log);
        if (acc == null) return;
        accounts.add(acc);
        log.accept(Lang.t("Вхід виконано: ") + acc.name);
        reload();
        onChange.run();
    }

    /**
     * listBox sits in the NORTH slot of a BorderLayout panel so rows keep their preferred heights
     * at the top instead of being stretched over the scroll viewport.
     */
    private JComponent accountList() {
        listBox.setOpaque(false);
        listBox.setLayout(new BoxLayout(listBox, BoxLayout.Y_AXIS));
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(listBox, BorderLayout.NORTH);
        return Ui.scroll(top);
    }

    /**
     * Rebuilds every row from the store, showing either a single empty-state label or one
     * AccountRow per account with an 8 px gap after each. The revalidate and repaint calls are
     * needed because Swing does not lay out or redraw again on its own after removeAll and add.
     */
    public void reload() {
        listBox.removeAll();
        if (accounts.all().isEmpty()) {
            JLabel empty = new JLabel(Lang.t("Поки що жодного акаунта — додайте нік або увійдіть через Microsoft."));
            empty.setFont(Theme.BODY);
            empty.setForeground(Theme.TEXT_DIM);
            empty.setBorder(BorderFactory.createEmptyBorder(18, 4, 4, 4));
            empty.setAlignmentX(LEFT_ALIGNMENT);
            listBox.add(empty);
        } else {
            // The active row is found by identity (==), so the badge only shows when active()
            // returns the same instance that all() holds.
            Account active = accounts.active();
            // Loops over a copy of the list, so changes to the store's own list cannot disturb
            // this loop.
            for (Account a : new ArrayList<>(accounts.all())) {
                AccountRow row = new AccountRow(a, a == active);
                row.setAlignmentX(LEFT_ALIGNMENT);
                listBox.add(row);
                listBox.add(Box.createVerticalStrut(8));
            }
        }
        listBox.revalidate();
        listBox.repaint();
    }

    /** A single account row: avatar, name, type, active badge, remove. */
    private final class AccountRow extends JComponent {
        private final Account account;
        private final boolean active;
        /**
         * Set from Avatars.get and replaced by its callback when an image arrives; while null, no
         * avatar is drawn.
         */
        private BufferedImage avatar;
        /**
         * True while the pointer is over the row; it picks the hover fill and the red colour of
         * the ×.
         */
        private boolean hover;

        AccountRow(Account account, boolean active) {
            this.account = account;
            this.active = active;
            setOpaque(false);
            setPreferredSize(new Dimension(600, 66));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
            // With no layout manager, the remove × is only painted in paintComponent and
            // hit-tested by x position in mousePressed.
            setLayout(null); // we paint + manage the remove "button" ourselves
            // The callback stores the image and repaints, so a late avatar appears without
            // rebuilding the list.
            avatar = Avatars.get(account, 44, img -> { avatar = img; repaint(); });
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) {
                    // The rightmost 60 px count as the remove target, which covers the × drawn at
                    // width−32 ±5; for a 600 px row, x > 540 removes. A click elsewhere makes an
                    // inactive row active, and a click on the active row does nothing.
                    if (e.getX() > getWidth() - 60) {
                        removeAccount();
                    } else if (!active) {
                        accounts.setActive(account);
                        reload();
                        onChange.run();
                    }
                }
            });
        }

        /**
         * Asks for confirmation first, and the message adds a re-login note only for Microsoft
         * accounts. On confirm, Avatars.forget is called for the account, the account is removed
         * from the store and logged, and the list is rebuilt before onChange runs.
         */
        private void removeAccount() {
            Window w = SwingUtilities.getWindowAncestor(AccountsPanel.this);
            boolean ok = Dialogs.confirm(w, Lang.t("Прибрати акаунт?"),
                    Lang.t("Акаунт «") + account.name + Lang.t("» буде видалено з лаунчера. ")
                            + (account.isMicrosoft() ? Lang.t("Наступного разу доведеться увійти знову.") : ""),
                    Lang.t("Прибрати"));
            if (!ok) return;
            Avatars.forget(account);
            accounts.remove(account);
            log.accept(Lang.t("Акаунт прибрано: ") + account.name);
            reload();
            onChange.run();
        }

        /**
         * Paints in layers on a copy of the Graphics that is disposed at the end: the rounded fill
         * and border, then the avatar, the name and type lines, the active badge and the ×.
         */
        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();

            // Active beats hover: an active row gets ACCENT at alpha 26, otherwise the fill is the
            // hover or the plain card colour.
            g.setColor(active ? Theme.alpha(Theme.ACCENT, 26) : hover ? Theme.CARD_HOVER : Theme.CARD);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            g.setColor(active ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 12, 12));

            // Drawn at x 12 and centred for a 44 px image, so a 66 px row puts it at y (66−44)/2 =
            // 11.
            if (avatar != null) g.drawImage(avatar, 12, (h - 44) / 2, null);

            // name + type
            g.setFont(Theme.H3);
            g.setColor(Theme.TEXT);
            g.drawString(account.name, 70, h / 2f - 2);

            g.setFont(Theme.SMALL);
            g.setColor(account.isMicrosoft() ? Theme.ACCENT_2 : Theme.TEXT_DIM);
            // Microsoft accounts with an expired token show a session-refresh label instead of the
            // licence label.
            String type = account.isMicrosoft()
                    ? (account.tokenExpired() ? Lang.t("Microsoft · потрібне оновлення сесії") : Lang.t("Microsoft · ліцензія"))
                    : Lang.t("Офлайн-нік");
            g.drawString(type, 70, h / 2f + 14);

            if (active) {
                g.setFont(Theme.SMALL_B);
                String badge = Lang.t("активний");
                FontMetrics bfm = g.getFontMetrics();
                int bw = bfm.stringWidth(badge);
                g.setColor(Theme.alpha(Theme.ACCENT, 40));
                // The pill is the text width plus 18 wide and ends at w−58, clear of the × zone;
                // the text starts 9 px inside its left edge (w−67−bw).
                g.fill(new RoundRectangle2D.Float(w - 76 - bw, h / 2f - 11, bw + 18, 22, 11, 11));
                g.setColor(Theme.ACCENT);
                g.drawString(badge, w - 67 - bw, h / 2f + 4);
            }

            // remove "×"
            g.setColor(hover ? Theme.DANGER : Theme.TEXT_DIM);
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The × is centred 32 px from the right edge, inside the 60 px click zone used by
            // mousePressed.
            int bx = w - 32, by = h / 2;
            g.drawLine(bx - 5, by - 5, bx + 5, by + 5);
            g.drawLine(bx + 5, by - 5, bx - 5, by + 5);
            g.dispose();
        }
    }
}
