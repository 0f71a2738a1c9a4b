/*
 * Builds the Servers tab as a Swing component: a scrollable strip of server tiles, a control card
 * for the selected server, a read-only console and a command row. Selecting a tile detaches the
 * console from the previously selected server's process, replays the new process's history and
 * subscribes append to its output. A one-second timer runs only while the panel is attached and
 * calls refreshControls, which rebuilds the tiles whenever the selected server's derived state
 * (stopped, starting, running) differs from the state last drawn. Starting a server and checking
 * outside reachability run on daemon threads and hand their results back through Ui.later,
 * coordinated by the busy and checking flags.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.ServerAdmin;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.server.AddressCheck;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * The Servers tab: list the servers (each with its coloured tile), create a new one,
 * launch / stop / settings per server — and a console that BOTH shows the server's log and
 * lets the owner type commands into the live server.
 */
public final class ServersPanel extends JComponent {

    /** Console scrollback per server. */
    private static final int MAX_LINES = 1500;

    // ---- services / callbacks ----
    private final Servers servers;
    /**
     * Only passed on to NewServerDialog and ServerRunner.start; this panel reads nothing from it
     * itself.
     */
    private final VersionIndex index;
    /**
     * Like index, only handed on to NewServerDialog and ServerRunner.start.
     */
    private final Settings settings;
    /**
     * Receives one-line messages for the launcher's log: results of starts, copies, orphan kills,
     * deletions and outside checks.
     */
    private final Consumer<String> log;

    // ---- list ----
    private final JPanel list = new JPanel();
    /**
     * Shows the server count followed by a unit suffix, or no text when the list is empty; set in
     * reload.
     */
    private final JLabel counter = new JLabel();

    // ---- controls under the tiles ----
    private final JLabel status = new JLabel(Lang.t("Сервер не вибрано"));
    /**
     * A single space rather than empty text keeps the label's line height when there is no address
     * to show.
     */
    private final JLabel address = new JLabel(" ");
    /**
     * These buttons are built without an action; controls attaches one with setAction, and
     * refreshControls enables, disables and relabels them.
     */
    private final Ui.Btn runButton = new Ui.Btn(Lang.t("Запустити"), Ui.Kind.PRIMARY, null);
    private final Ui.Btn infoButton = new Ui.Btn(Lang.t("Інформація"), Ui.Kind.SOFT, null);
    private final Ui.Btn outsideButton = new Ui.Btn(Lang.t("Перевірити ззовні"), Ui.Kind.SOFT, null);
    private final Ui.Btn copyButton = new Ui.Btn(Lang.t("Копіювати адресу"), Ui.Kind.SOFT, null);
    private final Ui.Btn settingsButton = new Ui.Btn(Lang.t("Налаштування"), Ui.Kind.SOFT, null);
    private final Ui.Btn folderButton = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST, null);
    private final Ui.Btn deleteButton = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, null);

    // ---- console ----
    private final Ui.Field command = new Ui.Field(
            Lang.t("команда серверу, наприклад: say привіт"), 30);
    private final Ui.Btn sendButton = new Ui.Btn(Lang.t("Надіслати"), Ui.Kind.SOFT, null);
    /**
     * Read-only view of the selected server's output; between rebuilds in append it can hold up to
     * 200 more lines than buffer.
     */
    private final JTextArea console = new JTextArea();

    // ---- state ----
    private final Deque<String> buffer = new ArrayDeque<>();
    /**
     * javax.swing.Timer fires on the event dispatch thread, so refreshControls runs there as its
     * comment requires; the isShowing check skips the work while the tab is hidden.
     */
    private final Timer poll = new Timer(1000, e -> {
        if (isShowing()) refreshControls();
    });
    /**
     * The server whose controls and console are shown, or null; changed only by select and
     * deleteServer.
     */
    private ServerInstance selected;
    /** Set while a start is in progress on the worker thread. */
    private volatile boolean busy;
    /** Set while an outside check is in progress. Touched on the EDT only. */
    private boolean checking;

    /** What the displayed server is doing — used to rebuild the tiles when this changes. */
    private int renderedState = -1;
    /**
     * State codes returned by stateOf; renderedState starts at -1, which matches none of them.
     */
    private static final int STOPPED = 0;
    private static final int STARTING = 1;
    private static final int RUNNING = 2;

    public ServersPanel(Servers servers, VersionIndex index, Settings settings,
                        Consumer<String> log) {
        this.servers = servers;
        this.index = index;
        this.settings = settings;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        add(header(), BorderLayout.NORTH);
        add(centre(), BorderLayout.CENTER);

        // reload first draws the tiles with nothing selected; selectFirst then picks the first
        // server in sorted order, replays its console and reloads again. With no servers the panel
        // stays on the empty message.
        reload();
        selectFirst();
    }

    // ==================================================================== header

    private JComponent header() {
        // Two rows stacked vertically: a title row with the counter and the two action buttons
        // pushed right by glue, then a wrapped hint.
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the row at 40 px so the vertical BoxLayout of the header does not stretch it
        // taller.
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JLabel h1 = new JLabel(Lang.t("Сервер"));
        h1.setFont(Theme.H2);
        h1.setForeground(Theme.TEXT);
        top.add(h1);

        top.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        top.add(counter);

        top.add(Box.createHorizontalGlue());
        Ui.Btn ai = new Ui.Btn(Lang.t("ШІ-адмін"), Ui.Kind.SOFT, this::askAdmin);
        ai.fixed(150, 40).font(Theme.SMALL_B);
        top.add(ai);
        top.add(Box.createHorizontalStrut(10));
        Ui.Btn create = new Ui.Btn(Lang.t("Новий сервер"), Ui.Kind.PRIMARY, this::createServer);
        create.fixed(190, 40);
        top.add(create);
        p.add(top);

        p.add(Box.createVerticalStrut(8));
        // The body width of 760 px makes the JLabel wrap the hint over several lines instead of
        // one long line.
        JLabel hint = new JLabel(Lang.t("<html><body style='width:760px'>Сервер працює на цьому комп'ютері: ")
                + Lang.t("лаунчер ставить його, тримає консоль і дає адресу для гравців. ")
                + Lang.t("Постійну назву на кшталт mysrv.duckdns.org заводять у «Налаштуваннях» сервера.</body></html>"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        p.add(hint);
        return p;
    }

    // ====================================================================== centre

    private JComponent centre() {
        // Tiles and control card at the top, the console in the centre taking the remaining
        // height, and the command row at the bottom.
        JPanel game = new JPanel(new BorderLayout(0, 12));
        game.setOpaque(false);

        // tiles
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        // Putting the list in the NORTH of a BorderLayout panel keeps the tiles at their preferred
        // height at the top of the viewport instead of spreading them over its height.
        JPanel anchor = new JPanel(new BorderLayout());
        anchor.setOpaque(false);
        anchor.add(list, BorderLayout.NORTH);
        JScrollPane scroll = Ui.scroll(anchor);
        // 172 px fits two 72 px tiles with their 8 px gaps (72 + 8 + 72 + 8 = 160) plus some
        // margin; further servers scroll.
        scroll.setPreferredSize(new Dimension(700, 172));

        JPanel top = new JPanel(new BorderLayout(0, 10));
        top.setOpaque(false);
        top.add(scroll, BorderLayout.CENTER);
        top.add(controls(), BorderLayout.SOUTH);

        game.add(top, BorderLayout.NORTH);
        game.add(consoleCard(), BorderLayout.CENTER);
        game.add(commandRow(), BorderLayout.SOUTH);
        return game;
    }

    private JComponent controls() {
        // One horizontal row: run button, the two status labels, then glue pushing the six action
        // buttons to the right edge.
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        card.setPreferredSize(new Dimension(700, 64));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));

        runButton.fixed(160, 40);
        // toggleRun handles stopping, killing an orphan and starting; refreshControls relabels
        // this button to match.
        runButton.setAction(this::toggleRun);
        card.add(runButton);
        card.add(Box.createHorizontalStrut(14));

        JPanel texts = new JPanel();
        texts.setOpaque(false);
        texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
        status.setFont(Theme.BODY_B);
        status.setForeground(Theme.TEXT);
        status.setAlignmentX(LEFT_ALIGNMENT);
        address.setFont(Theme.SMALL);
        address.setForeground(Theme.TEXT_DIM);
        address.setAlignmentX(LEFT_ALIGNMENT);
        texts.add(status);
        texts.add(Box.createVerticalStrut(4));
        texts.add(address);
        // The status line may be clipped, so the fixed-width buttons after it stay on screen.
        texts.setMinimumSize(new Dimension(0, 0));
        card.add(texts);

        card.add(Box.createHorizontalGlue());
        infoButton.fixed(140, 36).font(Theme.SMALL_B);
        infoButton.setAction(this::showInfo);
        card.add(infoButton);
        card.add(Box.createHorizontalStrut(8));
        outsideButton.fixed(180, 36).font(Theme.SMALL_B);
        outsideButton.setAction(this::checkOutside);
        card.add(outsideButton);
        card.add(Box.createHorizontalStrut(8));
        copyButton.fixed(180, 36).font(Theme.SMALL_B);
        copyButton.setAction(this::copyAddress);
        card.add(copyButton);
        card.add(Box.createHorizontalStrut(8));
        settingsButton.fixed(150, 36).font(Theme.SMALL_B);
        settingsButton.setAction(this::openSettings);
        folderButton.fixed(110, 36).font(Theme.SMALL_B);
        folderButton.setAction(this::openFolder);
        deleteButton.fixed(120, 36).font(Theme.SMALL_B);
        deleteButton.setAction(this::deleteServer);
        card.add(settingsButton);
        card.add(Box.createHorizontalStrut(8));
        card.add(folderButton);
        card.add(Box.createHorizontalStrut(8));
        card.add(deleteButton);
        return card;
    }

    private JComponent consoleCard() {
        // Output is only added from code; commands are typed into the command field instead.
        console.setEditable(false);
        // Wraps at character boundaries so long lines without spaces stay inside the width;
        // getLineCount still counts newline-separated lines, so wrapping does not change the
        // MAX_LINES + 200 trigger in append.
        console.setLineWrap(true);
        console.setWrapStyleWord(false);
        console.setFont(Theme.MONO);
        console.setBackground(Theme.INPUT);
        console.setForeground(Theme.TEXT_SOFT);
        console.setCaretColor(Theme.ACCENT);
        console.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
        console.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.add(Ui.scroll(console), BorderLayout.CENTER);
        return card;
    }

    private JComponent commandRow() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        command.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // Enter in the field and the send button both go to sendCommand, which does nothing unless
        // the selected server has a live process.
        command.addActionListener(e -> sendCommand());
        row.add(command);

        row.add(Box.createHorizontalStrut(8));
        sendButton.fixed(140, 38).font(Theme.SMALL_B);
        sendButton.setAction(this::sendCommand);
        row.add(sendButton);
        return row;
    }

    //
    // list rendering
    // =======================================================

    /** Rebuilds the tile strip from Servers. */
    public void reload() {
        // Recording the state before drawing means the refreshControls call at the end sees no
        // difference and does not recurse back into reload; with no selection this records
        // STOPPED.
        renderedState = stateOf(selected);
        list.removeAll();
        // The same sorted order is used by selectFirst, so the top tile is the one selected at
        // start and after a delete.
        List<ServerInstance> all = servers.sorted();
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));

        if (all.isEmpty()) {
            JLabel empty = new JLabel(Lang.t("Ще немає жодного сервера. Натисніть «Новий сервер» — ")
                    + Lang.t("лаунчер завантажить його й підготує теку."));
            empty.setFont(Theme.BODY);
            empty.setForeground(Theme.TEXT_DIM);
            empty.setBorder(BorderFactory.createEmptyBorder(20, 4, 4, 4));
            empty.setAlignmentX(LEFT_ALIGNMENT);
            list.add(empty);
        } else {
            for (ServerInstance s : all) {
                // active is fixed when the card is built, so the highlight moves only when reload
                // rebuilds the cards; comparing ids means another object for the same server still
                // counts as selected.
                Card card = new Card(s, selected != null && s.id.equals(selected.id));
                card.setAlignmentX(LEFT_ALIGNMENT);
                list.add(card);
                // Every card, including the last, is followed by an 8 px gap.
                list.add(Box.createVerticalStrut(8));
            }
        }
        // revalidate and repaint are needed because the children were replaced after the list was
        // laid out.
        list.revalidate();
        list.repaint();
        refreshControls();
    }

    private void selectFirst() {
        List<ServerInstance> all = servers.sorted();
        // With no servers nothing is selected and selected keeps its current value.
        if (!all.isEmpty()) select(all.get(0));
    }

    private void select(ServerInstance s) {
        // The server selected before stops feeding this console.
        ServerProcess before = selected == null ? null : servers.running(selected.id);
        if (before != null) before.listen(null);
        selected = s;
        // Both the buffer and the text are cleared so the new server's console starts empty before
        // its history is replayed.
        buffer.clear();
        console.setText("");

        ServerProcess p = s == null ? null : servers.running(s.id);
        if (p != null) {
            // History is replayed before the listener is attached; a server without a running
            // process leaves the console empty.
            for (String line : p.history()) append(line);
            p.listen(this::append);
        }
        // reload moves the highlight to the new tile and refreshes the controls.
        reload();
    }

    //
    // console
    // ==========================================================

    /** Appends a line to the visible console, keeping MAX_LINES of history. */
    private void append(String line) {
        // All buffer and text-area work is deferred through Ui.later, as the worker-thread results
        // in this class are, because append is also called from the start thread and from the
        // process listener.
        Ui.later(() -> {
            buffer.addLast(line);
            while (buffer.size() > MAX_LINES) buffer.removeFirst();
            // append line by line; the text is rebuilt from the buffer only once it has grown well past it
            console.append(line + "\n");
            // Example: from empty, after 1700 appends the text holds 1700 lines plus the empty
            // line after the last newline, so getLineCount returns 1701 > 1700; the text is
            // replaced by the 1500 buffered lines (1501 counted), and the next rebuild comes 200
            // appends later.
            if (console.getLineCount() > MAX_LINES + 200) {
                StringBuilder sb = new StringBuilder(buffer.size() * 64);
                for (String bufLine : buffer) sb.append(bufLine).append('\n');
                console.setText(sb.toString());
            }
            // Moving the caret to the end makes the scroll pane follow the newest line.
            console.setCaretPosition(console.getDocument().getLength());
        });
    }

    /** Keeps the buttons in sync with the selected server's state. Runs on the EDT only. */
    private void refreshControls() {
        boolean has = selected != null;
        boolean live = has && servers.isRunning(selected.id);
        // a server left over from a previous launcher run is only known by its PID
        long orphan = has && !live ? servers.orphanPid(selected) : 0L;
        // running covers a live process or an orphan and drives the stop label, the danger style
        // and the lock on settings and delete; live alone gates the command field, since
        // sendCommand needs a live process to write to.
        boolean running = live || orphan != 0L;

        // Rebuild the tiles as soon as the selected server's state differs from the one drawn.
        int state = has ? stateOf(selected) : STOPPED;
        if (has && state != renderedState) {
            renderedState = state;
            reload();
            // reload ends by calling refreshControls again with renderedState now equal to state,
            // so that second pass updates the buttons and the recursion stops there.
            return;
        }

        // While a launch is running the JVM is not up yet, so the button has nothing to stop and
        // must not offer to.
        runButton.setOn(has && !busy);
        runButton.setText(busy ? Lang.t("Стартуємо…")
                : running ? Lang.t("Зупинити") : Lang.t("Запустити"));
        // The style follows running, not live, so an orphaned server also shows the stop style.
        runButton.setKind(running ? Ui.Kind.DANGER : Ui.Kind.PRIMARY);
        infoButton.setOn(has);
        // Disabled during a start and during a check, so a second outside check cannot begin while
        // one is in flight.
        outsideButton.setOn(has && !busy && !checking);
        copyButton.setOn(has);
        settingsButton.setOn(has && !running);
        folderButton.setOn(has);
        deleteButton.setOn(has && !running);
        command.setEnabled(live);
        sendButton.setOn(live);

        if (!has) {
            status.setText(Lang.t("Сервер не вибрано"));
            address.setText(" ");
            return;
        }

        // A RUNNING state without a live process can only come from an orphan PID, which gets its
        // own label.
        String stateLabel = state == STARTING ? Lang.t("запускається")
                : state == RUNNING ? (live ? Lang.t("працює")
                        : Lang.t("працює з попереднього запуску лаунчера"))
                : Lang.t("зупинено");
        // nobr keeps the status on one line; the name, version and label are escaped because the
        // label renders this text as HTML, and the label colour comes from stateColour through
        // hex.
        StringBuilder info = new StringBuilder("<html><nobr>");
        info.append(escape(selected.name)).append("   &middot;   ")
            .append(escape(selected.versionText())).append("   &middot;   ")
            .append("<font color='").append(hex(stateColour(state))).append("'>")
            .append(escape(stateLabel)).append("</font>");
        info.append("</nobr></html>");
        status.setText(info.toString());

        // Given running rather than live, so an orphan also shows the for-players address line.
        address.setText(addressText(selected, running));
    }

    /** How the selected server should currently be treated by the run button and the tiles. */
    private int stateOf(ServerInstance s) {
        if (s == null) return STOPPED;
        // A launch in progress counts as starting even before any process exists.
        if (busy && selected != null && selected.id.equals(s.id)) return STARTING;
        ServerProcess proc = servers.running(s.id);
        // A live process counts as running only once it reports ready, so the tile dot stays amber
        // until then; a dead process falls through to the orphan check.
        if (proc != null && proc.alive()) return proc.ready() ? RUNNING : STARTING;
        // Without a live process, a non-zero orphan PID counts as running; otherwise the server is
        // stopped.
        return servers.orphanPid(s) != 0L ? RUNNING : STOPPED;
    }

    private static Color stateColour(int state) {
        // Amber while starting, the accent when running, dim text when stopped; used by the status
        // label, the tile summary and the status dot.
        return state == STARTING ? Theme.AMBER
                : state == RUNNING ? Theme.ACCENT : Theme.TEXT_DIM;
    }

    private static String hex(Color c) {
        // Example: a colour with red 255, green 128 and blue 0 becomes "#ff8000"; alpha is dropped
        // because the font colour takes only RGB.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Minimal HTML escaping for the texts that end up in the status line. */
    private static String escape(String s) {
        // Escape "&" first. Otherwise the "&" in "&lt;" would be escaped again. Example: "a<b&c"
        // becomes "a&lt;b&amp;c". Quotes are left alone, since the text goes into element content
        // and not into attributes.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // =================================================================== address

    /** The port the server listens on, from server.properties (25565 if it cannot be read yet). */
    private int portOf(ServerInstance s) {
        try {
            // 25565 is passed to getInt as the default and is also returned on a read error, so
            // callers always get a port; every address helper calls this and reads the properties
            // file again.
            return ServerProperties.read(s.path()).getInt("server-port", 25565);
        } catch (IOException e) {
            return 25565;
        }
    }

    /**
     * The address a player can actually type, in order of preference:
     *   1. what the running process reported;
     *   2. the address the user entered themselves;
     *   3. the automatic address the instance remembered;
     *   4. the instance's dynamic-DNS hostname;
     *   5. the machine's own LAN address, or localhost.
     */
    private String bestAddress(ServerInstance s) {
        int port = portOf(s);
        ServerProcess proc = servers.running(s.id);
        String external = proc == null ? null : proc.externalAddress();
        if (external != null) return external;
        // The custom address is returned as entered, without the port, while the other sources get
        // ":" + port appended. Example: with no process, blank custom and automatic addresses, no
        // DNS name, a LAN address lan and port 25570, the result is lan:25570.
        if (!s.customAddress.isBlank()) return s.customAddress;
        if (!s.autoAddress.isBlank()) return s.autoAddress + ":" + port;
        String dns = s.dnsFullHost();
        if (!dns.isEmpty()) return dns + ":" + port;
        // A null local address falls back to localhost.
        String lan = ServerRunner.localAddress();
        return (lan == null ? "localhost" : lan) + ":" + port;
    }

    /** The address line under the status. */
    private String addressText(ServerInstance s, boolean running) {
        int port = portOf(s);
        // Unlike bestAddress, this line never uses customAddress: it takes the automatic address
        // when set, else the DNS name, which may be empty.
        String dns = !s.autoAddress.isBlank() ? s.autoAddress : s.dnsFullHost();
        if (!running) {
            // Offer a suggestion for the instance's next start — do not claim it is live.
            String hint = dns.isEmpty() ? Lang.t("порт ") + port : dns + ":" + port;
            // Example: with no names and port 25565 the line shows the port label with 25565, a
            // separator, then the last-started text.
            return hint + "   ·   " + s.lastStartedText();
        }
        StringBuilder sb = new StringBuilder();
        ServerProcess proc = servers.running(s.id);
        String external = proc == null ? null : proc.externalAddress();
        // A reported external address is shown as given; a name without one is shown with a
        // pending note; with neither, only the localhost and LAN parts follow.
        if (external != null) {
            sb.append(Lang.t("для гравців: ")).append(external).append("   ·   ");
        } else if (!dns.isEmpty()) {
            sb.append(Lang.t("для гравців: ")).append(dns).append(':').append(port)
              .append(Lang.t(" (наводимо на вашу адресу…)")).append("   ·   ");
        }
        // localhost is always listed; the LAN part only when localAddress returns non-null.
        sb.append(Lang.t("вам самим: localhost:")).append(port);
        String lan = ServerRunner.localAddress();
        if (lan != null) sb.append(Lang.t("   ·   у вашій мережі: ")).append(lan).append(':').append(port);
        return sb.toString();
    }

    /** Puts one of the addresses on the clipboard, asking which one when there is a choice. */
    private void copyAddress() {
        if (selected == null) return;
        List<Dialogs.Choice> choices = addressChoices(selected);
        // addressChoices always includes localhost, so the list is never empty; with exactly one
        // entry that entry is copied without a dialog.
        String picked = choices.size() == 1 ? choices.get(0).value() : Dialogs.choose(
                SwingUtilities.getWindowAncestor(this),
                Lang.t("Яку адресу скопіювати?"),
                Lang.t("Для гри з цього ж комп'ютера годиться лише localhost: ")
                + Lang.t("зовнішню адресу роутер зазвичай не пускає назад у власну мережу."),
                choices);
        // A null pick returns before anything is copied or logged.
        if (picked == null) return;
        OS.copyToClipboard(picked);
        log.accept(Lang.t("Адресу скопійовано: ") + picked);
        // The status label keeps this text only until the next refreshControls, at most about a
        // second later while the panel is showing.
        status.setText(Lang.t("Скопійовано: ") + picked);
    }

    /**
     * Every address worth copying, labelled by who it is for: localhost for this PC, the LAN
     * address for the same network, and an external address for friends on the internet.
     */
    private List<Dialogs.Choice> addressChoices(ServerInstance s) {
        int port = portOf(s);
        List<Dialogs.Choice> out = new ArrayList<>();
        out.add(new Dialogs.Choice("localhost:" + port,
                Lang.t("вам самим, на цьому комп'ютері")));

        String lan = ServerRunner.localAddress();
        if (lan != null)
            out.add(new Dialogs.Choice(lan + ":" + port,
                    Lang.t("для тих, хто в одній мережі з вами")));

        // The external entry uses the same precedence as the first four steps of bestAddress but
        // without the LAN or localhost fallback, which have entries of their own. Example: with a
        // LAN address and no external source the list has two entries, so copyAddress shows the
        // dialog.
        String external = null;
        ServerProcess proc = servers.running(s.id);
        if (proc != null) external = proc.externalAddress();
        if (external == null && !s.customAddress.isBlank()) external = s.customAddress;
        if (external == null && !s.autoAddress.isBlank()) external = s.autoAddress + ":" + port;
        if (external == null && !s.dnsFullHost().isEmpty()) external = s.dnsFullHost() + ":" + port;
        // offered even while the server is stopped
        if (external != null)
            out.add(new Dialogs.Choice(external,
                    Lang.t("для друзів з інтернету")));
        return out;
    }

    //
    // actions
    // ==========================================================

    private void createServer() {
        ServerInstance made = NewServerDialog.show(
                SwingUtilities.getWindowAncestor(this), index, servers, settings, log);
        // null means no server was made; otherwise selecting it rebuilds the tiles with the new
        // server highlighted.
        if (made == null) return;
        select(made);
    }

    private void toggleRun() {
        // Ignored during a start; the button is disabled then as well, and this guard covers any
        // call that still arrives.
        if (selected == null || busy) return;
        ServerProcess proc = servers.running(selected.id);
        if (proc != null && proc.alive()) {
            proc.stop();
            // The tiles catch up through the state check in refreshControls once the stop takes
            // effect.
            refreshControls();
            return;
        }
        long orphan = servers.orphanPid(selected);
        if (orphan != 0L) {
            // The server outlived the previous launcher; ask before killing it.
            String ok = Lang.t("Зупинити");
            if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Сервер уже працює"),
                    Lang.t("Він лишився від попереднього запуску лаунчера (процес ") + orphan
                    + Lang.t("), тому попросити його зберегтися командою вже не можна.\n")
                    + Lang.t("Завершити його? Світ збережеться станом на останнє автозбереження."),
                    ok)) return;
            // The kill happens only after confirmation; the log message uses the PID read before
            // the kill.
            servers.killOrphan(selected);
            log.accept(Lang.t("Завершено процес сервера ") + orphan + ".");
            reload();
            return;
        }
        if (selected.warnBeforeStart) {
            boolean proceed = StartServerDialog.show(SwingUtilities.getWindowAncestor(this),
                    selected, bestAddress(selected), log);
            servers.save();   // the choice is worth remembering even if the start is cancelled
            if (!proceed) return;
        }
        // Reached only with neither a live process nor an orphan, and only when the warning dialog
        // was skipped or accepted.
        startServer(selected);
    }

    /** Launches on a worker thread, streaming progress into {@link #append}. */
    private void startServer(ServerInstance s) {
        // busy is set before the thread starts, so stateOf already reports STARTING for this
        // server and refreshControls disables the run and check buttons and rebuilds the tiles.
        busy = true;
        refreshControls();
        append(Lang.t("Запускаємо сервер ") + s.name + " (" + s.versionId + ")…");

        // These callbacks come from the worker thread: status text is deferred through Ui.later,
        // log lines go through append, which defers itself, and byte counts are ignored.
        Progress prog = new Progress() {
            @Override public void status(String t) { Ui.later(() -> status.setText(t)); }
            @Override public void bytes(long d, long total) {}
            @Override public void log(String line) {
                ServersPanel.this.append(line);
            }
        };
        Thread t = new Thread(() -> {
            try {
                ServerProcess proc = ServerRunner.start(s, servers, index, settings, prog);
                Ui.later(() -> {
                    busy = false;
                    // The console is attached only if s is still selected, so a tile switch during
                    // the start does not mix this server's output into another server's console.
                    if (selected != null && selected.id.equals(s.id)) proc.listen(this::append);
                    log.accept(Lang.t("Сервер «") + s.name + Lang.t("» запущено."));
                    reload();
                });
            } catch (Exception ex) {
                // getMessage can be null, in which case toString, which includes the exception
                // class, is used.
                String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                log.accept(Lang.t("Сервер не запустився: ") + msg);
                Ui.later(() -> {
                    busy = false;
                    append(Lang.t("ПОМИЛКА: ") + msg);
                    refreshControls();
                    Dialogs.info(SwingUtilities.getWindowAncestor(this),
                            Lang.t("Не вдалося запустити сервер"), msg);
                });
            }
        }, "server-start");
        // Daemon, so a start still in progress does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Types the field content into the running server's stdin. */
    private void sendCommand() {
        if (selected == null) return;
        ServerProcess proc = servers.running(selected.id);
        // Checked again at the moment of sending, because the process may have exited since the
        // last timer tick enabled the field.
        if (proc == null || !proc.alive()) return;
        String line = command.getText().trim();
        if (line.isEmpty()) return;
        proc.send(line);
        // The field is cleared only after a command was sent; blank or whitespace-only input is
        // left in place.
        command.setText("");
    }

    /**
     * Checks whether the server's address is reachable from the internet. The check runs off
     * the EDT and reports its result in the console and in a dialog.
     */
    private void checkOutside() {
        if (selected == null || busy) return;
        // The server, address, port and running flag are captured before the thread starts, so
        // changing the selection during the check does not affect it.
        ServerInstance s = selected;
        String addr = bestAddress(s);
        int port = portOf(s);
        // Orphans count as running, as in refreshControls; the flag is passed to
        // AddressCheck.check and decides whether the result dialog adds the stopped-server advice.
        boolean running = servers.isRunning(s.id) || servers.orphanPid(s) != 0L;

        // checking keeps refreshControls from re-enabling the button while the check runs; it is
        // reset in the deferred block below.
        checking = true;
        outsideButton.setOn(false);
        outsideButton.setText(Lang.t("Перевіряємо…"));
        append(Lang.t("Перевіряємо, чи видно сервер з інтернету: ") + addr);

        Thread t = new Thread(() -> {
            AddressCheck.Result r = AddressCheck.check(addr, port, running);
            Ui.later(() -> {
                checking = false;
                // Re-enabled unconditionally; the next refreshControls applies the busy and
                // selection rules again.
                outsideButton.setOn(true);
                outsideButton.setText(Lang.t("Перевірити ззовні"));
                append((r.ok() ? "✔ " : "✖ ") + r.message());
                log.accept(r.message());
                Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        r.ok() ? Lang.t("Сервер видно з інтернету")
                               : Lang.t("Ззовні сервер не видно"),
                        r.message() + (running ? "" :
                                "\n\n" + Lang.t("Сервер зараз зупинений — запустіть його й перевірте ще раз.")));
            });
        }, "outside-check");
        t.setDaemon(true);
        t.start();
    }

    private void showInfo() {
        if (selected == null) return;
        // The process is passed as returned, which is null when the server has no running process.
        ServerInfoDialog.show(SwingUtilities.getWindowAncestor(this), selected, servers.running(selected.id));
    }

    private void openSettings() {
        if (selected == null) return;
        boolean changed = ServerSettingsDialog.show(
                SwingUtilities.getWindowAncestor(this), selected, servers, servers.running(selected.id), log);
        // Only a true result reloads the tiles and status line.
        if (changed) reload();
    }

    /** Opens the AI admin chat for the currently selected server. */
    private void askAdmin() {
        if (selected == null) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Сервер не вибрано"),
                    Lang.t("Виберіть сервер у списку — помічник працюватиме саме з ним."));
            return;
        }
        ServerInstance server = selected;  // fixed for this conversation
        AiDialog.show(SwingUtilities.getWindowAncestor(this),
                Lang.t("ШІ-адмін · ") + server.name,
                ServerAdmin.conversation(server, servers, AiChat.confirmer(this),
                        () -> Ui.later(this::reload)),
                List.of(Lang.t("Чому сервер лагає?"),
                        Lang.t("Хто заходив і що сталося?"),
                        Lang.t("Налаштуй сервер для гри з друзями")),
                Lang.t("Адміністратор сервера"),
                Lang.t("Помічник читає консоль і server.properties, пояснює лаги й помилки "
                        + "та виконує команди — щоразу спитавши вас."),
                null);
    }

    /** Opens the server's folder in the OS file manager (creating it first if needed). */
    private void openFolder() {
        if (selected == null) return;
        try {
            // createDirectories creates a missing folder and succeeds when it exists, so open is
            // given an existing directory.
            Files.createDirectories(selected.path());
            Desktop.getDesktop().open(selected.path().toFile());
        } catch (IOException | RuntimeException e) {
            log.accept(Lang.t("Не вдалося відкрити теку сервера: ") + e.getMessage());
        }
    }

    private void deleteServer() {
        if (selected == null) return;
        ServerInstance s = selected;
        String del  = Lang.t("Видалити");
        // Nothing changes unless the user confirms.
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити сервер?"),
                Lang.t("Сервер «") + s.name + Lang.t("» буде прибрано зі списку.\n")
                + Lang.t("Його тека (") + s.path() + Lang.t(") залишиться на диску — світ не постраждає."),
                del)) return;

        servers.remove(s);
        // Clearing selected first means reload draws no active tile, and select, reached through
        // selectFirst, finds no previous server whose listener needs detaching.
        selected = null;
        log.accept(Lang.t("Сервер «") + s.name + Lang.t("» видалено зі списку."));
        reload();
        selectFirst();
    }

    //
    // lifecycle
    // ==========================================================

    @Override public void addNotify() { super.addNotify(); poll.start(); }
    /**
     * The timer runs only while the panel is attached; removeNotify stops it so it no longer
     * fires, and addNotify restarts it when the panel is added again.
     */
    @Override public void removeNotify() { poll.stop(); super.removeNotify(); }

    /** Whether any server is currently running. */
    public boolean anyRunning() {
        // Asks about all servers, not only the selected one.
        return servers.anyRunning();
    }

    //
    // tile card
    // =========================================================

    /** A selectable row: a coloured tile, name, and a one-line status summary. */
    private final class Card extends JComponent {
        /**
         * Both fields are fixed for the card's life; reload replaces cards instead of updating
         * them.
         */
        private final ServerInstance server;
        private final boolean active;
        /**
         * Only changes the fill, and only when the card is not active.
         */
        private boolean hovered;

        Card(ServerInstance server, boolean active) {
            this.server = server;
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            setPreferredSize(new Dimension(700, 72));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            add(new Tile(server), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                // Pressing anywhere on the card selects its server, which rebuilds every card,
                // this one included.
                @Override public void mousePressed(MouseEvent e) { select(server); }
            });
        }

        private JComponent texts() {
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            JLabel name = new JLabel(server.name);
            name.setFont(Theme.H3);
            name.setForeground(Theme.TEXT);
            name.setAlignmentX(LEFT_ALIGNMENT);
            col.add(name);
            col.add(Box.createVerticalStrut(4));

            // the summary line is coloured by the server's state
            int state = stateOf(server);
            // A stopped server shows when it last started instead of a state word.
            String tail = state == STARTING ? Lang.t("запускається")
                    : state == RUNNING ? Lang.t("працює") : server.lastStartedText();
            JLabel meta = new JLabel(server.versionText() + "  ·  " + server.memoryText() + "  ·  " + tail);
            meta.setFont(Theme.SMALL);
            meta.setForeground(stateColour(state));
            meta.setAlignmentX(LEFT_ALIGNMENT);
            col.add(meta);
            return col;
        }

        @Override protected void paintComponent(Graphics g) {
            // Painting on a copy from g.create() lets dispose drop the antialiasing and colour
            // changes instead of carrying them into later painting.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            Shape card = new RoundRectangle2D.Float(0, 0, w, h, 14, 14);

            // Active wins over hover: a selected card keeps its faint accent fill while the
            // pointer is over it.
            g2.setColor(active ? Theme.alpha(Theme.ACCENT, 24)
                    : hovered ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(card);
            g2.setColor(active ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            // The outline is inset by half a pixel and shrunk by one, so the 1 px stroke lies
            // inside the component bounds instead of being half clipped at the right and bottom
            // edges.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 14, 14));
            g2.dispose();
        }
    }

    /** Rounded square with a gradient unique to the server, the initial letter and a status dot. */
    private final class Tile extends JComponent {
        private final ServerInstance server;

        Tile(ServerInstance server) {
            this.server = server;
            setOpaque(false);
            // paintComponent uses the smaller side, so the tile stays square whatever size the
            // layout gives it.
            setPreferredSize(new Dimension(48, 48));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int side = Math.min(getWidth(), getHeight());
            // Left-aligned and vertically centred: with height 52 and side 48, y is (52 - 48) / 2
            // = 2.
            int x = 0, y = (getHeight() - side) / 2;

            Color top = Color.getHSBColor(server.hue / 360f, 0.5f, 0.62f);
            // The gradient runs diagonally from the server hue to a darker hue 30 degrees further
            // on. Example: hue 350 gives a bottom hue of (350 + 30) % 360 = 20.
            Color bot = Color.getHSBColor(((server.hue + 30) % 360) / 360f, 0.55f, 0.40f);
            g2.setPaint(new GradientPaint(0, y, top, side, y + side, bot));
            // The corner arc is 30 % of the side, 14.4 px for a 48 px tile.
            g2.fill(new RoundRectangle2D.Float(x, y, side, side, side * 0.30f, side * 0.30f));

            // A null or empty name shows a question mark.
            String initial = server.name == null || server.name.isEmpty()
                    ? "?" : server.name.substring(0, 1).toUpperCase();
            g2.setColor(new Color(255, 255, 255, 230));
            // The font size is 44 % of the side, 21.12 at 48 px.
            g2.setFont(Theme.H1.deriveFont(side * 0.44f));
            FontMetrics fm = g2.getFontMetrics();
            // Centres the initial horizontally by its measured width, and vertically by placing a
            // text box of fm.getHeight() in the middle and adding the ascent to reach the
            // baseline.
            g2.drawString(initial, x + (side - fm.stringWidth(initial)) / 2f,
                    y + (side - fm.getHeight()) / 2f + fm.getAscent());

            // loader badge
            LoaderKind kind = server.loaderKind();
            // Vanilla servers get no badge; other kinds draw their badge text in their own colour
            // on a dark strip 15 px high along the bottom-left, 10 px wider than the text.
            if (kind != LoaderKind.VANILLA) {
                g2.setFont(Theme.SMALL_B);
                int bw = g2.getFontMetrics().stringWidth(kind.badge) + 10;
                g2.setColor(Theme.alpha(Theme.INK, 220));
                g2.fill(new RoundRectangle2D.Float(x, y + side - 15, bw, 15, 7, 7));
                g2.setColor(kind.colour);
                g2.drawString(kind.badge, x + 5, y + side - 4);
            }

            // status dot — amber while the server is still coming up
            int state = stateOf(server);
            // A stopped server gets a translucent dim dot, the other states take stateColour; the
            // 10 px dot sits 4 px inside the bottom-right corner, starting at 34 for a 48 px side.
            g2.setColor(state == STOPPED ? Theme.alpha(Theme.TEXT_DIM, 120) : stateColour(state));
            g2.fillOval(x + side - 14, y + side - 14, 10, 10);
            g2.dispose();
        }
    }
}
