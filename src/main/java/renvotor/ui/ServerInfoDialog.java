/*
 * Builds and shows a window describing one server instance: a summary line on top, a player list
 * with command buttons on the left, and the selected player's state and items on the right. show
 * assembles the components first, then starts a background thread that reads the port, pings the
 * server and asks for online players only if the session was alive at open time, and reads stored
 * player data, world size and operators. The results go back through Ui.later to fill the summary
 * and the list. Selecting a player rebuilds the right column through fillDetails, and the buttons
 * send console commands through the same session.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import renvotor.core.server.OnlinePlayers;
import renvotor.core.server.PlayerData;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerPing;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.util.Lang;

/**
 * Server info window: key parameters, the list of players (online and
 * known), and for the selected player — health, position and full
 * inventory.
 */
public final class ServerInfoDialog {

    /**
     * Only static members; never instantiated.
     */
    private ServerInfoDialog() {
    }

    public static void show(Window parent, ServerInstance instance, ServerProcess session) {
        // Captured once when the window opens; it decides whether the server is pinged and how the
        // buttons are configured, so a later start or stop of the server does not change the
        // window.
        boolean running = session != null && session.alive();
        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);

        JLabel summaryLabel = new JLabel(Lang.t("Питаємо сервер…"));
        summaryLabel.setFont(Theme.BODY_B);
        summaryLabel.setForeground(Theme.TEXT_SOFT);
        body.add(summaryLabel, BorderLayout.NORTH);

        DefaultListModel<PlayerData.Player> playersModel = new DefaultListModel<>();
        JList<PlayerData.Player> playersList = new JList<>(playersModel);
        playersList.setOpaque(false);
        // Fully transparent colour so the card behind the list shows through.
        playersList.setBackground(new Color(0, 0, 0, 0));
        playersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        playersList.setFixedCellHeight(30);
        playersList.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(
                p -> (p.online() ? "● " : "○ ") + p.name(),
                p -> p.online() ? Lang.t("онлайн") : Lang.t("офлайн")));

        JPanel details = new JPanel();
        details.setOpaque(false);
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        playersList.addListSelectionListener(e -> {
            // Skips intermediate events while a selection is changing, so details are rebuilt once
            // per final choice; a cleared selection passes null and shows the empty-world message.
            if (e.getValueIsAdjusting()) return;
            fillDetails(details, playersList.getSelectedValue());
        });

        JPanel center = new JPanel(new GridLayout(1, 2, 14, 0));
        center.setOpaque(false);

        JPanel listColumn = new JPanel(new BorderLayout(0, 8));
        listColumn.setOpaque(false);
        listColumn.add(column(Lang.t("Гравці"), Ui.scroll(playersList)), BorderLayout.CENTER);
        listColumn.add(commands(playersList, instance, session, running), BorderLayout.SOUTH);
        center.add(listColumn);

        JPanel detailsHolder = new JPanel(new BorderLayout());
        detailsHolder.setOpaque(false);
        // Placed in NORTH so the vertical box keeps its preferred height at the top of the scroll
        // view instead of stretching to fill it.
        detailsHolder.add(details, BorderLayout.NORTH);
        center.add(column(Lang.t("Що при собі"), Ui.scroll(detailsHolder)));
        body.add(center, BorderLayout.CENTER);

        JDialog dlg = Dialogs.custom(parent, Lang.t("Інформація про сервер: ") + instance.name, body, 900, 640);
        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setPreferredSize(new Dimension(600, 44));
        actions.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, dlg::dispose);
        close.fixed(160, 42);
        actions.add(close);
        dlg.getContentPane().add(actions, BorderLayout.SOUTH);

        // File reads and the network ping run off the event thread; every component change waits
        // for the Ui.later block.
        Thread loader = new Thread(() -> {
            // Stays 25565 when the properties file cannot be read (the IOException is swallowed)
            // or has no server-port entry.
            int port = 25565;
            try {
                port = ServerProperties.read(instance.path()).getInt("server-port", 25565);
            } catch (IOException ignored) {
            }
            // Local ping with a 3000 ms timeout; a null status is what summaryText treats as the
            // stopped state.
            ServerPing.Status status = running ? ServerPing.query("127.0.0.1", port, 3000) : null;
            List<String> online = running ? OnlinePlayers.query(session, status) : List.of();
            List<PlayerData.Player> players = PlayerData.read(instance, online);
            long worldSize = PlayerData.worldSize(instance);
            List<String> ops = PlayerData.operators(instance);

            // The lambda needs an effectively final copy, because port may be reassigned inside
            // the try.
            int finalPort = port;
            Ui.later(() -> {
                summaryLabel.setText(summaryText(instance, status, players, worldSize, ops, finalPort));
                for (PlayerData.Player p : players) playersModel.addElement(p);
                // Selecting index 0 fires the selection listener, which fills the details; with no
                // players the listener never fires, so the empty message is added directly.
                if (!players.isEmpty()) playersList.setSelectedIndex(0);
                else fillDetails(details, null);
            });
        }, "server-info");
        // Daemon, so a slow ping does not keep the JVM running after the windows are gone.
        loader.setDaemon(true);
        loader.start();
        dlg.setVisible(true);
    }

    /** Player actions, sent as console commands to the running server. */
    private static JComponent commands(JList<PlayerData.Player> playersList, ServerInstance instance,
                                       ServerProcess session, boolean running) {
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        // Two rows of three cells, exactly the six buttons below; the height cap stops the
        // vertical box from stretching them.
        JPanel row = new JPanel(new GridLayout(2, 3, 8, 8));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
        // Reads the selection at click time and rechecks that the session is still alive, because
        // running was fixed at open; with no selection or a dead session nothing is sent. For
        // example, "whitelist add" with player Alex sends "whitelist add Alex".
        Consumer<String> action = command -> {
            PlayerData.Player player = playersList.getSelectedValue();
            if (player == null || session == null || !session.alive()) return;
            session.send(command + " " + player.name());
        };
        row.add(action(Lang.t("Кікнути"), running, () -> action.accept("kick")));
        row.add(action(Lang.t("Забанити"), running, () -> action.accept("ban")));
        row.add(action(Lang.t("Розбанити"), running, () -> action.accept("pardon")));
        row.add(action(Lang.t("Дати оператора"), running, () -> action.accept("op")));
        row.add(action(Lang.t("Зняти оператора"), running, () -> action.accept("deop")));
        row.add(action(Lang.t("У білий список"), running, () -> action.accept("whitelist add")));
        box.add(row);
        box.add(Box.createVerticalStrut(6));
        JLabel hint = new JLabel(running
                ? Lang.t("Дія стосується вибраного гравця; сервер виконає її одразу.")
                : Lang.t("Керувати гравцями можна лише на запущеному сервері."));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(hint);
        return box;
    }

    private static Ui.Btn action(String label, boolean running, Runnable run) {
        Ui.Btn button = new Ui.Btn(label, Ui.Kind.SOFT, run);
        button.font(Theme.SMALL_B);
        // Every button gets the same flag captured when the window opened.
        button.setOn(running);
        return button;
    }

    private static String summaryText(ServerInstance instance, ServerPing.Status status,
                                      List<PlayerData.Player> players, long worldSize,
                                      List<String> ops, int port) {
        // Wrapped in HTML so the bold tags inside the translated strings render in the JLabel.
        StringBuilder html = new StringBuilder("<html>");
        if (status != null) {
            // Live counts from the ping, e.g. online 3 and max 20 give "3/20".
            html.append(Lang.t("<b>Працює</b> · гравців ")).append(status.online()).append('/').append(status.max());
            // The version is omitted when the ping reports a blank one.
            if (!status.version().isBlank()) html.append(" · ").append(status.version());
        } else {
            // Without a ping, the player figures below come only from saved world data.
            html.append(Lang.t("<b>Зупинено</b> · дані з останнього збереження світу"));
        }
        html.append(Lang.t(" · порт ")).append(port);
        html.append(Lang.t(" · світ ")).append(Theme.humanBytes(worldSize));
        // Counts every player read from the world, online or not, unlike the ping count above.
        html.append(Lang.t(" · гравців у світі: ")).append(players.size());
        if (!ops.isEmpty()) html.append(Lang.t(" · оператори: ")).append(String.join(", ", ops));
        return html.append("</html>").toString();
    }

    /**
     * Wraps content in a titled card with the input background and 6-pixel padding; both columns
     * use it.
     */
    private static JComponent column(String title, JComponent content) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(false);
        JLabel heading = new JLabel(title);
        heading.setFont(Theme.H3);
        heading.setForeground(Theme.TEXT_SOFT);
        panel.add(heading, BorderLayout.NORTH);
        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        card.add(content, BorderLayout.CENTER);
        panel.add(card, BorderLayout.CENTER);
        return panel;
    }

    private static void fillDetails(JPanel details, PlayerData.Player player) {
        // Clears the previous player's rows; revalidate and repaint are needed because children
        // change after layout.
        details.removeAll();
        if (player == null) {
            details.add(dim(Lang.t("Цей світ ще не бачив жодного гравця.")));
            details.revalidate();
            details.repaint();
            return;
        }
        details.add(line(Lang.t("Стан"), player.online() ? Lang.t("● зараз на сервері") : Lang.t("○ не в грі")));
        details.add(line(Lang.t("Режим"), player.gameModeText()));
        // Health goes through format, so 20.0 shows as "20 / 20" and 7.5 as "7.5 / 20".
        details.add(line(Lang.t("Здоров'я"), format(player.health()) + " / 20"));
        details.add(line(Lang.t("Ситість"), player.food() + " / 20"));
        details.add(line(Lang.t("Рівень"), String.valueOf(player.level())));
        details.add(line(Lang.t("Де"), player.dimensionText() + "   " + player.positionText()));
        details.add(Box.createVerticalStrut(10));
        addItems(details, Lang.t("Інвентар"), player.inventory());
        addItems(details, Lang.t("Скриня Едену"), player.enderChest());
        details.revalidate();
        details.repaint();
    }

    private static void addItems(JPanel details, String heading, List<PlayerData.Item> items) {
        // The header shows the item count, e.g. "(5)", or an empty marker when the list has no
        // items.
        JLabel head = new JLabel(items.isEmpty() ? heading + Lang.t(" — порожньо")
                : heading + "  (" + items.size() + ")");
        head.setFont(Theme.BODY_B);
        head.setForeground(Theme.ACCENT);
        head.setAlignmentX(Component.LEFT_ALIGNMENT);
        details.add(head);
        details.add(Box.createVerticalStrut(4));
        for (PlayerData.Item item : items) {
            // The count prefix appears only above one: a count of 64 gives "64 × " before the
            // title, a count of 1 gives the bare title.
            JLabel row = new JLabel((item.count() > 1 ? item.count() + " × " : "") + item.title()
                    + "   —   " + item.place());
            row.setFont(Theme.SMALL);
            row.setForeground(Theme.TEXT_SOFT);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            details.add(row);
        }
        details.add(Box.createVerticalStrut(10));
    }

    private static JLabel line(String key, String value) {
        // HTML so the key is bold and the value stays in the regular weight.
        JLabel label = new JLabel("<html><b>" + key + ":</b> " + value + "</html>");
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Small dimmed label, used for the empty-world message.
     */
    private static JLabel dim(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static String format(double value) {
        // Whole values print with no decimal part, so 20.0 gives "20"; others get one decimal
        // through String.format, which follows the default locale, so the separator may be a
        // comma.
        return value == Math.floor(value) ? String.valueOf((int) value) : String.format("%.1f", value);
    }
}
