/*
 * Runs a Swing tab for small multiplayer rooms. reload clears one vertical column and rebuilds it
 * from the Rooms state, as either the room list or the current room's view, and every button
 * handler changes that state and then calls reload. Hosting builds an Invite from a profile and
 * embeds the URL of an optional ModShare server for its mods folder; opening the world publishes a
 * LAN port under an external host. Slow steps run on daemon threads and come back to the event
 * thread through Ui.later. Outside callers feed in game console lines and friends' room codes, and
 * call shutdown to leave the room and stop sharing.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.party.Invite;
import renvotor.core.party.Joiner;
import renvotor.core.party.ModShare;
import renvotor.core.party.Rooms;
import renvotor.core.server.PortMapper;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.Servers;
import renvotor.core.server.StartAdvice;
import renvotor.core.stats.Mods;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Вкладка «Кімнати»: до 5 гравців.
 * Список → хост відкриває кімнату (LAN-світ) → друзі бачать її й
 * заходять в один клік. В кімнаті: учасники, відкриття світу,
 * запрошення друзів.
 */
public final class PartyPanel extends JComponent {

    private final Profiles profiles;
    private final Servers servers;
    private final Settings settings;
    private final Accounts accounts;
    private final Friends friends;
    private final VersionIndex index;
    /**
     * Each panel owns its own Rooms, so the room state lives and dies with this panel and every
     * rebuild reads from it.
     */
    private final Rooms rooms = new Rooms();
    /**
     * Status messages for the user all go through this consumer; Progress output from Joiner is
     * routed here as well.
     */
    private final java.util.function.Consumer<String> log;

    private final JPanel column = new JPanel();
    /**
     * Kept as a field, not rebuilt in worldCard, so a port the owner typed survives every reload.
     */
    private final Ui.Field portField = new Ui.Field("25565", 8);

    /**
     * The mod share server started for the current room, or null when none runs; stopShare always
     * resets it to null.
     */
    private ModShare share;
    /**
     * Set to the profile used when a room was created.
     */
    private Profile chosen;

    /**
     * Запуск гри з підготовленою за інвайтом збіркою та адресою світу.
     * null — адреса просто копіюється в буфер обміну.
     */
    public BiConsumer<Profile, String> onPlay;

    public PartyPanel(Profiles profiles, Servers servers, Settings settings,
                      Accounts accounts, Friends friends, VersionIndex index,
                      java.util.function.Consumer<String> log) {
        this.profiles = profiles;
        this.servers = servers;
        this.settings = settings;
        this.accounts = accounts;
        this.friends = friends;
        this.index = index;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout());

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        // Ui.Column follows the viewport width, so the room view fits the window instead of
        // pushing the leave button and the badges past its right edge.
        JPanel wrap = new Ui.Column();
        wrap.setOpaque(false);
        wrap.add(column, BorderLayout.NORTH);
        // The column is wrapped and scrolled once here; later rebuilds only replace what is inside
        // column.
        add(Ui.scroll(wrap), BorderLayout.CENTER);

        portField.setText("25565");
        reload();
    }

    public void reload() {
        // A full rebuild: the old components are dropped and the view is chosen by whether a room
        // is currently joined.
        column.removeAll();
        if (rooms.inRoom()) buildRoom();
        else buildList();
        // revalidate and repaint are needed because components changed after layout; without them
        // the old view can stay on screen.
        column.revalidate();
        column.repaint();
    }

    private void buildList() {
        JLabel h = new JLabel(Lang.t("Кімнати"));
        h.setFont(Theme.H2);
        h.setForeground(Theme.TEXT);
        h.setAlignmentX(LEFT_ALIGNMENT);
        // An unbounded maximum width with the preferred height lets the label span the column in
        // the Y-axis BoxLayout without growing taller.
        h.setMaximumSize(new Dimension(Integer.MAX_VALUE, h.getPreferredSize().height));
        column.add(h);
        column.add(Box.createVerticalStrut(6));
        JLabel sub = new JLabel(Lang.t("Створюйте кімнати й запрошуйте друзів (до ")
                + "5" + Lang.t(" гравців)."));
        sub.setFont(Theme.SMALL);
        sub.setForeground(Theme.TEXT_DIM);
        sub.setAlignmentX(LEFT_ALIGNMENT);
        sub.setMaximumSize(new Dimension(Integer.MAX_VALUE, sub.getPreferredSize().height));
        column.add(sub);
        column.add(Box.createVerticalStrut(18));

        Ui.Card create = new Ui.Card();
        create.setLayout(new BoxLayout(create, BoxLayout.X_AXIS));
        create.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        create.setAlignmentX(LEFT_ALIGNMENT);
        create.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
        Ui.Btn make = new Ui.Btn(Lang.t("Створити кімнату"), Ui.Kind.PRIMARY, this::createRoom);
        make.fixed(200, 40).font(Theme.SMALL_B);
        Ui.Btn join = new Ui.Btn(Lang.t("Увійти за ID"), Ui.Kind.GHOST, this::joinById);
        join.fixed(170, 40).font(Theme.SMALL_B);
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, this::reload);
        refresh.fixed(140, 40).font(Theme.SMALL_B);
        create.add(make);
        create.add(Box.createHorizontalStrut(8));
        create.add(join);
        create.add(Box.createHorizontalStrut(8));
        create.add(refresh);
        create.add(Box.createHorizontalGlue());
        column.add(create);

        column.add(Box.createVerticalStrut(18));
        column.add(caption(Lang.t("ВАШІ КІМНАТИ")));
        column.add(Box.createVerticalStrut(8));
        column.add(empty(Lang.t("Кімнат поки немає. Створіть нову або увійдіть за ID.")));

        column.add(Box.createVerticalStrut(18));
        column.add(caption(Lang.t("КІМНАТИ ДРУЗІВ")));
        column.add(Box.createVerticalStrut(8));
        // Friend rooms are the ones recorded through offer; each gets a card with a join button,
        // separated by an 8 px gap.
        List<Invite> fr = rooms.friendsRooms();
        if (fr.isEmpty()) {
            column.add(empty(Lang.t("Зараз ніхто з друзів не відкрив кімнату.")));
        } else {
            for (Invite inv : fr) {
                column.add(friendRoom(inv));
                column.add(Box.createVerticalStrut(8));
            }
        }
        column.add(Box.createVerticalStrut(24));
    }

    private javax.swing.JComponent friendRoom(Invite inv) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));

        JPanel name = new JPanel();
        name.setOpaque(false);
        name.setLayout(new BoxLayout(name, BoxLayout.Y_AXIS));
        // A blank host falls back to the room name, so the card title is never empty.
        JLabel n = new JLabel(inv.host().isBlank() ? inv.name() : inv.host());
        n.setFont(Theme.BODY_B);
        n.setForeground(Theme.TEXT);
        n.setAlignmentX(LEFT_ALIGNMENT);
        JLabel meta = new JLabel(inv.shortId() + "   ·   " + inv.title());
        meta.setFont(Theme.SMALL);
        meta.setForeground(Theme.TEXT_DIM);
        meta.setAlignmentX(LEFT_ALIGNMENT);
        name.add(n);
        name.add(Box.createVerticalStrut(3));
        name.add(meta);
        card.add(name);
        card.add(Box.createHorizontalGlue());
        // Joining uses the active account's nick, which is an empty string when no account is
        // active, and then rebuilds into the room view.
        Ui.Btn join = new Ui.Btn(Lang.t("Увійти"), Ui.Kind.PRIMARY, () -> { rooms.join(inv, myNick()); reload(); });
        join.fixed(140, 36).font(Theme.SMALL_B);
        card.add(join);
        return card;
    }

    private void buildRoom() {
        Invite inv = rooms.room();
        // owner decides which controls appear: the port row and the invite card for the host, the
        // enter button for a member.
        boolean owner = rooms.owner();

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        Ui.Btn back = new Ui.Btn(Lang.t("← До списку кімнат"), Ui.Kind.GHOST, () -> reload());
        back.fixed(210, 40).font(Theme.SMALL_B);
        // The action set here leaves the room and stops any mod share before reload, so the
        // rebuild reflects the state after leaving.
        back.setAction(() -> {
            rooms.leave(log);
            stopShare();
            reload();
        });
        top.add(back);
        top.add(Box.createHorizontalGlue());
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати ID"), Ui.Kind.SOFT, () -> {
            // The copied text is the full encoded invite, which joinById and offer decode back.
            OS.copyToClipboard(rooms.room().encode());
            log.accept(Lang.t("ID кімнати скопійовано."));
        });
        copy.fixed(180, 40).font(Theme.SMALL_B);
        top.add(copy);
        top.add(Box.createHorizontalStrut(8));
        // The leave button does the same cleanup as the back button but adds a log line whose
        // wording depends on owner.
        Ui.Btn leave = new Ui.Btn(owner ? Lang.t("Закрити кімнату") : Lang.t("Вийти з кімнати"), Ui.Kind.DANGER, () -> {
            rooms.leave(log);
            stopShare();
            log.accept(owner ? Lang.t("Кімнату закрито.") : Lang.t("Ви вийшли з кімнати."));
            reload();
        });
        leave.fixed(190, 40).font(Theme.SMALL_B);
        top.add(leave);
        column.add(top);

        column.add(Box.createVerticalStrut(14));
        column.add(header(inv, owner));
        column.add(Box.createVerticalStrut(14));

        // Two equal columns 14 px apart: status and world on the left, members (and the invite
        // card for the owner) on the right.
        JPanel grid = new JPanel(new java.awt.GridLayout(1, 2, 14, 0));
        grid.setOpaque(false);
        grid.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the grid at 430 px so it does not absorb all spare height in the outer column.
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 430));

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(statusCard());
        left.add(Box.createVerticalStrut(14));
        left.add(worldCard(owner));
        left.add(Box.createVerticalGlue());
        grid.add(left);

        JPanel right = new JPanel();
        right.setOpaque(false);
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.add(membersCard(owner));
        if (owner) {
            right.add(Box.createVerticalStrut(14));
            right.add(inviteCard());
        }
        right.add(Box.createVerticalGlue());
        grid.add(right);
        column.add(grid);
        column.add(Box.createVerticalStrut(24));
    }

    private javax.swing.JComponent header(Invite inv, boolean owner) {
        Ui.Card card = new Ui.Card().bg(Theme.alpha(Theme.ACCENT, 16)).border(Theme.alpha(Theme.ACCENT, 90));
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        JLabel cap = new JLabel(Lang.t("КІМНАТА"));
        cap.setFont(Theme.SMALL);
        cap.setForeground(Theme.TEXT_DIM);
        cap.setAlignmentX(LEFT_ALIGNMENT);
        left.add(cap);
        left.add(Box.createVerticalStrut(4));
        JLabel id = new JLabel(inv.shortId());
        id.setFont(Theme.MONO.deriveFont(Font.BOLD, Theme.H2.getSize2D()));
        id.setForeground(Theme.TEXT);
        id.setAlignmentX(LEFT_ALIGNMENT);
        left.add(id);
        left.add(Box.createVerticalStrut(6));
        // Shows the current member count against the invite's limit, for example "2 / 5" plus the
        // translated word for players.
        JLabel who = new JLabel(rooms.count() + " / " + inv.max() + Lang.t(" гравців"));
        who.setFont(Theme.SMALL);
        who.setForeground(Theme.TEXT_SOFT);
        who.setAlignmentX(LEFT_ALIGNMENT);
        left.add(who);

        card.add(left);
        card.add(Box.createHorizontalGlue());
        // The open badge uses the accent colour only while rooms.open() is true; otherwise it is
        // dimmed.
        card.add(badge(rooms.open() ? Lang.t("ВІДКРИТА") : Lang.t("ЗАКРИТА"),
                rooms.open() ? Theme.ACCENT : Theme.TEXT_DIM));
        card.add(Box.createHorizontalStrut(10));
        card.add(badge(owner ? Lang.t("Власник") : Lang.t("Учасник"), Theme.TEXT_SOFT));
        return card;
    }

    private javax.swing.JComponent statusCard() {
        Ui.Card card = card(Lang.t("СТАН"));
        Account a = accounts.active();
        // The value is coloured with the accent only for a Microsoft account; offline accounts and
        // no account at all show amber.
        card.add(line(Lang.t("Minecraft"),
                a == null ? Lang.t("немає акаунта")
                        : (a.isMicrosoft() ? "Microsoft" : Lang.t("офлайн")),
                a != null && a.isMicrosoft() ? Theme.ACCENT : Theme.AMBER));
        card.add(Box.createVerticalStrut(8));
        // The connection line only mirrors rooms.open(); it does not probe the network.
        card.add(line(Lang.t("Зв'язок"),
                rooms.open() ? Lang.t("готово") : Lang.t("світ ще закрито"),
                rooms.open() ? Theme.ACCENT : Theme.TEXT_DIM));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));
        return card;
    }

    private javax.swing.JComponent worldCard(boolean owner) {
        Ui.Card card = card(Lang.t("СВІТ"));
        if (owner) {
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setAlignmentX(LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
            JLabel lp = new JLabel(Lang.t("Порт LAN"));
            lp.setFont(Theme.SMALL);
            lp.setForeground(Theme.TEXT_DIM);
            row.add(lp);
            row.add(Box.createHorizontalStrut(10));
            portField.setMaximumSize(new Dimension(140, 38));
            row.add(portField);
            row.add(Box.createHorizontalStrut(10));
            // The same button closes or opens access, and its label and kind follow rooms.open()
            // at build time; toggleWorld decides the action by checking the state again.
            Ui.Btn open = new Ui.Btn(rooms.open() ? Lang.t("Закрити доступ") : Lang.t("Відкрити доступ"),
                    rooms.open() ? Ui.Kind.SOFT : Ui.Kind.PRIMARY, this::toggleWorld);
            open.fixed(180, 38).font(Theme.SMALL_B);
            row.add(open);
            row.add(Box.createHorizontalGlue());
            card.add(row);
            card.add(Box.createVerticalStrut(10));
            card.add(hint(Lang.t("У грі відкрийте світ, увімкніть «Open to LAN» і впишіть той самий ")
                    + Lang.t("порт сюди. Лаунчер попросить роутер пропустити його назовні.")));
            // The address line appears only once access is open and the room actually has a
            // non-blank address.
            if (rooms.open() && !rooms.room().address().isBlank()) {
                card.add(Box.createVerticalStrut(8));
                card.add(line(Lang.t("Адреса"), rooms.room().address(), Theme.ACCENT));
            }
        } else {
            Ui.Btn enter = new Ui.Btn(Lang.t("Увійти у світ"), Ui.Kind.PRIMARY, this::enterWorld);
            enter.fixed(210, 42);
            // The enter button's on state follows rooms.open(), so members can enter only after
            // the host opens access.
            enter.setOn(rooms.open());
            enter.setAlignmentX(LEFT_ALIGNMENT);
            card.add(enter);
            card.add(Box.createVerticalStrut(10));
            card.add(hint(Lang.t("Коли господар відкриє доступ — натисніть «Увійти у світ». ")
                    + Lang.t("Лаунчер підготує ту саму версію й зайде у світ сам.")));
        }
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
        return card;
    }

    private javax.swing.JComponent membersCard(boolean owner) {
        Ui.Card card = card(Lang.t("УЧАСНИКИ"));
        // One row per member with a letter avatar, nick and role; the avatar colour comes from the
        // nick, so it is stable between rebuilds.
        for (Rooms.Member m : rooms.members()) {
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setAlignmentX(LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
            row.add(new Dot(m.nick()));
            row.add(Box.createHorizontalStrut(10));
            JPanel info = new JPanel();
            info.setOpaque(false);
            info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
            JLabel nm = new JLabel(m.nick());
            nm.setFont(Theme.BODY_B);
            nm.setForeground(Theme.TEXT);
            nm.setAlignmentX(LEFT_ALIGNMENT);
            JLabel role = new JLabel(m.owner() ? Lang.t("власник") : Lang.t("учасник"));
            role.setFont(Theme.SMALL);
            role.setForeground(Theme.TEXT_DIM);
            role.setAlignmentX(LEFT_ALIGNMENT);
            info.add(nm);
            info.add(Box.createVerticalStrut(2));
            info.add(role);
            row.add(info);
            row.add(Box.createHorizontalGlue());
            // Only the owner sees kick buttons, and never on the owner's own row.
            if (owner && !m.owner()) {
                Ui.Btn kick = new Ui.Btn(Lang.t("Виключити"), Ui.Kind.GHOST, () -> kick(m.nick()));
                kick.fixed(130, 32).font(Theme.SMALL_B);
                row.add(kick);
            }
            card.add(row);
            card.add(Box.createVerticalStrut(6));
        }
        // Height cap grows with the member count: with 3 members it is 70 + 3 * 52 = 226 px.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70 + rooms.count() * 52));
        return card;
    }

    private javax.swing.JComponent inviteCard() {
        Ui.Card card = card(Lang.t("ЗАПРОСИТИ"));
        // Friends are looked up for the current profile id taken from the settings.
        List<Friend> list = friends.of(ProfileId.current(settings));
        if (list.isEmpty()) {
            card.add(hint(Lang.t("Друзів ще немає — додайте їх у вкладці «Друзі», ")
                    + Lang.t("або просто скопіюйте ID кімнати й надішліть його.")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
            return card;
        }
        int n = 0;
        for (Friend f : list) {
            // At most six friends are listed, and n counts only the rows shown.
            if (n >= 6) break;
            n++;
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setAlignmentX(LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            row.add(new Dot(f.title()));
            row.add(Box.createHorizontalStrut(10));
            JLabel name = new JLabel(f.title());
            name.setFont(Theme.BODY);
            name.setForeground(Theme.TEXT_SOFT);
            row.add(name);
            row.add(Box.createHorizontalGlue());
            Ui.Btn send = new Ui.Btn(Lang.t("Запросити"), Ui.Kind.SOFT, () -> invite(f));
            send.fixed(130, 32).font(Theme.SMALL_B);
            row.add(send);
            card.add(row);
            card.add(Box.createVerticalStrut(6));
        }
        // n is the number of rows actually shown, at most 6, so with 6 friends the cap is 70 + 6 *
        // 48 = 358 px.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70 + n * 48));
        return card;
    }


    private void createRoom() {
        Profile p = profiles.active();
        // With no active profile the first profile in the list is used; only when there are none
        // does the dialog below appear.
        if (p == null && !profiles.all().isEmpty()) p = profiles.all().get(0);
        if (p == null) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Спершу потрібна збірка"),
                    Lang.t("Створіть збірку у вкладці «Збірки» — саме її ставитимуть друзі."));
            return;
        }
        chosen = p;
        // The mod list is read from the profile's resolved directory and travels inside the
        // invite, so joiners can match it.
        List<String> mods = Mods.list(p.resolvedDir(settings));
        // The share must start before the Invite is built, because its URL is baked into the
        // invite; an empty string means no share.
        String url = startShare(p);

        // The host name shown to others is the profile name from settings, or the account nick
        // when that is blank; a fresh room id is generated each time.
        Invite inv = new Invite(p.name, p.versionId, p.loader, p.loaderVersion,
                "", url, mods,
                settings.profileName.isBlank() ? myNick() : settings.profileName,
                Invite.newRoomId(), 0, Invite.DEFAULT_MAX);
        rooms.create(inv, myNick());
        log.accept(Lang.t("Кімнату створено: ") + inv.shortId());
        reload();
    }


    private String startShare(Profile p) {
        // Any previous share is stopped first, so at most one ModShare runs per panel.
        stopShare();
        java.nio.file.Path mods = p.resolvedDir(settings).resolve("mods");
        // Without a mods directory there is nothing to share, and the empty URL tells the invite
        // there is no download source.
        if (!java.nio.file.Files.isDirectory(mods)) return "";
        try {
            share = new ModShare(mods);
            int port = share.start(log);
            String host = externalHost();
            if (host.isBlank()) {
                stopShare();
                return ""; // без зовнішньої адреси роздати нікому
            }
            // The URL uses http, the external host, the port returned by share.start and the path
            // /mods.
            return "http://" + host + ":" + port + "/mods";
        } catch (IOException e) {
            log.accept(Lang.t("Роздача модів не піднялася: ") + e.getMessage());
            // share is set to null on failure; if the exception came from share.start, the server
            // object that was just made is not kept.
            share = null;
            return "";
        }
    }

    private void stopShare() {
        // Passing null instead of log means stopping the share writes nothing to the user's log.
        if (share != null) share.stop(null);
        share = null;
    }

    /**
     * Зовнішня адреса: адреса чи домен одного з серверів, інакше
     * публічна IP з роутера, інакше локальна.
     */
    private String externalHost() {
        // Servers are scanned in sorted order and the first one with any address wins; for each
        // server autoAddress is checked before the DNS name.
        for (ServerInstance i : servers.sorted()) {
            if (!i.autoAddress.isBlank()) return i.autoAddress;
            String h = i.dnsFullHost();
            if (!h.isEmpty()) return h;
        }
        String ext = PortMapper.externalIp();
        // A null or blank router answer both fall through to the local IP, so the result comes
        // from StartAdvice.localIp in the last case.
        return ext != null && !ext.isBlank() ? ext : StartAdvice.localIp();
    }

    private void toggleWorld() {
        // If access is open, the same button closes it right away on the event thread, with no
        // port check.
        if (rooms.open()) {
            rooms.closeWorld(log);
            log.accept(Lang.t("Доступ до світу закрито."));
            reload();
            return;
        }
        int port;
        try {
            // Text that is not a number becomes 0, so input like "abc" and out-of-range values
            // such as 70000 both get the dialog below.
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            port = 0;
        }
        if (port < 1 || port > 65535) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Дивний порт"),
                    Lang.t("Впишіть той самий номер, який показала гра після «Open to LAN»."));
            return;
        }
        // Відкриття світу може тривати — в окремому потоці, щоб не підвисав інтерфейс.
        final int p = port;
        // externalHost runs here too, off the event thread, since it may query the router; only
        // the dialog and reload go back through Ui.later.
        Thread t = new Thread(() -> {
            String addr = rooms.openWorld(p, externalHost(), log);
            Ui.later(() -> {
                // A blank address from openWorld is treated as failure to learn the external
                // address.
                if (addr.isBlank()) {
                    Dialogs.info(SwingUtilities.getWindowAncestor(this),
                            Lang.t("Не вдалося відкрити доступ"),
                            Lang.t("Не змогли дізнатися вашу зовнішню адресу. ")
                                    + Lang.t("Перевірте інтернет і спробуйте ще раз."));
                } else {
                    log.accept(Lang.t("Світ відкрито: ") + addr);
                }
                reload();
            });
        }, "room-open");
        // Daemon threads do not keep the JVM alive if the window closes while the world is still
        // opening.
        t.setDaemon(true);
        t.start();
    }

    private void enterWorld() {
        Invite inv = rooms.room();
        // Does nothing unless a room is joined and the host has published a non-blank address.
        if (inv == null || inv.address().isBlank()) return;
        // With no onPlay handler the address is only copied and shown, so the user can connect by
        // hand.
        if (onPlay == null) {
            OS.copyToClipboard(inv.address());
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Адресу скопійовано"), inv.address());
            return;
        }
        Thread t = new Thread(() -> {
            try {
                // Joiner.prepare does the blocking work of matching the host's build; its Progress
                // callbacks forward status and log lines to log and ignore byte counts.
                Profile ready = Joiner.prepare(inv, profiles, settings, index,
                        new Progress() {
                            @Override
                            public void status(String s) {
                                log.accept(s);
                            }
                            @Override
                            public void bytes(long done, long total) {
                            }
                            @Override
                            public void log(String line) {
                                log.accept(line);
                            }
                        });
                // onPlay is called back on the event thread with the prepared profile and the
                // world address.
                Ui.later(() -> onPlay.accept(ready, inv.address()));
            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used so the dialog never shows
                // the word null.
                String m = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(Lang.t("Не вдалося приєднатися: ") + m);
                Ui.later(() -> Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Не вдалося приєднатися"), m));
            }
        }, "room-enter");
        t.setDaemon(true);
        t.start();
    }

    private void joinById() {
        String id = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Увійти за ID"),
                Lang.t("Вставте ID кімнати, який вам дали. Він довгий — копіюйте цілком."),
                "TCPARTY:…", OS.pasteFromClipboard(),
                v -> Invite.decode(v) == null ? Lang.t("Це не схоже на ID кімнати.") : null);
        if (id == null || id.isBlank()) return;
        // The input is trimmed and decoded again here; a null result still shows the explanatory
        // dialog.
        Invite inv = Invite.decode(id.trim());
        if (inv == null) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Це не ID кімнати"),
                    Lang.t("Рядок має починатися з ") + "TCPARTY:"
                            + Lang.t(" — скопіюйте його цілком."));
            return;
        }
        rooms.join(inv, myNick());
        log.accept(Lang.t("Ви увійшли в кімнату ") + inv.shortId());
        reload();
    }

    private void kick(String nick) {
        // The member is dropped from the room first, then a kick console command is sent to every
        // server whose process is alive.
        rooms.remove(nick);
        for (ServerInstance i : servers.all()) {
            ServerProcess pr = servers.running(i.id);
            if (pr != null && pr.alive()) pr.send("kick " + nick);
        }
        log.accept(Lang.t("Учасника виключено: ") + nick);
        reload();
    }

    /**
     * Запросити друга: на кожен запущений сервер шлемо йому ID кімнати
     * через tell. Якщо жоден сервер не запущено — ID опиняється
     * в буфері обміну з підказкою.
     */
    private void invite(Friend f) {
        // The room code is the full encoded invite, the same text that Copy ID puts on the
        // clipboard.
        String code = rooms.room().encode();
        int sent = 0;
        for (ServerInstance i : servers.all()) {
            ServerProcess pr = servers.running(i.id);
            if (pr == null || !pr.alive()) continue;
            // A friend with a blank nick cannot be messaged in game, so sent stays 0 and the code
            // goes to the clipboard below.
            if (!f.nick.isBlank()) {
                pr.send("tell " + f.nick + " "
                        + Lang.t("Запрошення в кімнату: ") + code);
                sent++;
            }
        }
        // sent counts servers that got the tell command; one is enough to skip the clipboard
        // fallback.
        if (sent > 0) {
            log.accept(Lang.t("Запрошення надіслано в грі: ") + f.title());
            return;
        }
        OS.copyToClipboard(code);
        Dialogs.info(SwingUtilities.getWindowAncestor(this),
                Lang.t("ID кімнати скопійовано"),
                Lang.t("Надішліть його ") + f.title() + Lang.t(" будь-яким месенджером.\n\n")
                        + Lang.t("Надіслати просто в грі можна лише тому, хто зараз на вашому сервері."));
    }


    /**
     * Рядок із консолі гри; якщо він змінив стан кімнати — вкладка
     * перебудовується.
     */
    public void onGameLine(String line) {
        // Rebuilds only when Rooms reports that the line changed room state, so ordinary console
        // output costs nothing.
        if (rooms.noteGameLine(line)) reload();
    }

    /** Кімната друга за її ID. */
    public void offer(String code) {
        Invite inv = Invite.decode(code);
        if (inv == null) return;
        // The room is recorded even while in a room, but the tab is rebuilt only from the list
        // view, the one place friend rooms are shown.
        rooms.noteFriendRoom(inv);
        if (!rooms.inRoom()) reload();
    }

    /** Зупинити все, що підняли. */
    public void shutdown() {
        // A null log means leaving the room here writes nothing to the user's log.
        rooms.leave(null);
        stopShare();
    }


    private String myNick() {
        Account a = accounts.active();
        // An empty string stands for no account; callers pass it on as the nick unchanged.
        return a == null ? "" : a.name;
    }

    /**
     * Returns a vertical card that already holds its caption and a 10 px gap; callers add rows and
     * set their own maximum height.
     */
    private Ui.Card card(String caption) {
        Ui.Card c = new Ui.Card();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        c.setAlignmentX(LEFT_ALIGNMENT);
        JLabel cap = new JLabel(caption);
        cap.setFont(Theme.SMALL);
        cap.setForeground(Theme.TEXT_DIM);
        cap.setAlignmentX(LEFT_ALIGNMENT);
        c.add(cap);
        c.add(Box.createVerticalStrut(10));
        return c;
    }

    private javax.swing.JComponent line(String k, String v, Color accent) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        // Key on the left, value pushed to the right edge by the glue and painted in the given
        // colour.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        JLabel key = new JLabel(k);
        key.setFont(Theme.BODY);
        key.setForeground(Theme.TEXT_SOFT);
        JLabel val = new JLabel(v);
        val.setFont(Theme.BODY_B);
        val.setForeground(accent);
        row.add(key);
        row.add(Box.createHorizontalGlue());
        row.add(val);
        return row;
    }

    private JLabel caption(String t) {
        JLabel l = new JLabel(t);
        l.setFont(Theme.SMALL_B);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private javax.swing.JComponent empty(String text) {
        // A centred placeholder card on the input background colour, used where a list has nothing
        // to show.
        Ui.Card c = new Ui.Card().bg(Theme.INPUT);
        c.setLayout(new BorderLayout());
        c.setBorder(BorderFactory.createEmptyBorder(22, 16, 22, 16));
        c.setAlignmentX(LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        c.add(l, BorderLayout.CENTER);
        return c;
    }

    private JLabel hint(String html) {
        // The fixed 420 px body width makes the HTML label wrap long hints instead of growing one
        // very wide line.
        JLabel h = new JLabel("<html><body style='width:420px'>" + html + "</body></html>");
        h.setFont(Theme.SMALL);
        h.setForeground(Theme.TEXT_DIM);
        h.setAlignmentX(LEFT_ALIGNMENT);
        return h;
    }

    private javax.swing.JComponent badge(String text, Color color) {
        JLabel l = new JLabel(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.smooth(g2);
                // The tinted rounded background is filled before super.paintComponent, so the
                // label text is drawn on top of it.
                g2.setColor(Theme.alpha(color, 34));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        l.setFont(Theme.SMALL_B);
        l.setForeground(color);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        // Width grows with text length and never drops below 90: an 8-character label gets 8 * 9 +
        // 24 = 96 px, a 7-character one stays at 90.
        Dimension d = new Dimension(Math.max(90, text.length() * 9 + 24), 26);
        l.setPreferredSize(d);
        l.setMinimumSize(d);
        l.setMaximumSize(d);
        return l;
    }

    /** Кольорова буква-аватар - без картинок, завжди є відповідний колір. */
    private static final class Dot extends JComponent {
        private final String letter;
        private final int hue;

        Dot(String nick) {
            // A null or blank nick shows "?"; otherwise the first character of the trimmed nick is
            // uppercased with the root locale, so the result does not change with the system
            // language.
            String n = nick == null || nick.isBlank() ? "?" : nick.trim();
            this.letter = n.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
            // The hue comes from the string hash, so the same nick always gets the same colour.
            this.hue = Math.abs(n.hashCode()) % 360;
            setOpaque(false);
            Dimension d = new Dimension(34, 34);
            setPreferredSize(d);
            setMinimumSize(d);
            setMaximumSize(d);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // The tile is a square with side equal to the smaller dimension, centred vertically
            // with offset y.
            int s = Math.min(getWidth(), getHeight());
            int y = (getHeight() - s) / 2;
            Color a = Color.getHSBColor(hue / 360f, 0.5f, 0.62f);
            // The second gradient colour is 30 degrees further round the hue circle and darker;
            // hue 350 wraps to (350 + 30) % 360 = 20.
            Color b = Color.getHSBColor(((hue + 30) % 360) / 360f, 0.55f, 0.4f);
            g2.setPaint(new GradientPaint(0, y, a, s, y + s, b));
            // Corner radius scales with size: at the default 34 px it is 34 * 0.32 = 10.88.
            g2.fill(new RoundRectangle2D.Float(0, y, s, s, s * 0.32f, s * 0.32f));
            g2.setColor(new Color(255, 255, 255, 230));
            g2.setFont(Theme.BODY_B);
            java.awt.FontMetrics fm = g2.getFontMetrics();
            // The letter is centred horizontally by its width, and vertically by placing the
            // baseline at y plus half the spare height plus the ascent.
            g2.drawString(letter, (s - fm.stringWidth(letter)) / 2f,
                    y + (s - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }
    }
}
