/*
 * Shows the machine's live CPU, memory and disk load as three animated rings, and below them a
 * list of requirement reports for profiles, installed versions or servers, chosen by a three-way
 * segment. Hardware is sampled on a daemon thread when the panel is built, every 3 s while it is
 * showing, and on request; the result goes back through Ui.later into show, which also keeps it in
 * last. reload copies the source lists, builds the reports on a second daemon thread against last,
 * and fill only renders them if its generation number is still current. Each ReportCard paints its
 * own table and can write a recommended memory size into a profile or server, save it and reload.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.ai.Assistants;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.core.sys.Requirements;
import renvotor.core.sys.Sys;
import renvotor.util.OS;

import static renvotor.util.Lang.t;

/** Панель ресурсів: кільця завантаження процесора, пам'яті й диска та системні вимоги
 *  збірок, версій і серверів із порадою щодо пам'яті та запитом до ШІ. */
public final class ResourcesPanel extends JComponent {

    private final Profiles profiles;
    private final Servers servers;
    private final VersionIndex index;
    private final Settings settings;
    private final Consumer<String> log;

    private final Ring cpu = new Ring(t("Процесор"));
    private final Ring ram = new Ring(t("Пам'ять"));
    private final Ring disk = new Ring(t("Диск"));
    private final JLabel cpuName = new JLabel();
    private final JLabel ramLine = new JLabel();
    private final JLabel osLine = new JLabel();
    private final JLabel javaLine = new JLabel();
    private final JPanel list = new JPanel();
    private final Ui.Segment tabs;
    private final JLabel legend = new JLabel();
    /**
     * Read by reload when it starts; the worker gets a copy, so a tab switch during a run cannot
     * change which builder that run uses.
     */
    private int mode; // 0 збірки, 1 версії, 2 сервери
    /**
     * Incremented by each reload; a worker's result is rendered only if its captured value still
     * matches, so only the newest run reaches the list.
     */
    private int generation;
    /**
     * Fires every 3000 ms but samples only while the panel is on screen; addNotify starts it and
     * removeNotify stops it.
     */
    private final Timer poll = new Timer(3000, e -> {
        if (isShowing()) measure();
    });
    /**
     * Latest snapshot given to show; reload uses it as the hardware baseline for every report.
     */
    private volatile Sys.Snapshot last;
    /**
     * Keeps at most one sampling thread running; it is cleared just before the new snapshot is
     * shown.
     */
    private volatile boolean measuring;

    public ResourcesPanel(Profiles profiles, Servers servers, VersionIndex index,
                          Settings settings, Consumer<String> log) {
        this.profiles = profiles;
        this.servers = servers;
        this.index = index;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.add(machineCard());
        body.add(Box.createVerticalStrut(16));
        // Starts at index 0, which matches the initial value of mode.
        tabs = new Ui.Segment(new String[]{t("Збірки"), t("Версії"), t("Сервери")}, 0);
        tabs.onChange(i -> {
            mode = i;
            reload();
        });
        body.add(tabsRow());
        body.add(Box.createVerticalStrut(12));
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setAlignmentX(LEFT_ALIGNMENT);
        body.add(list);

        JPanel column = new Ui.Column();
        column.add(body, BorderLayout.NORTH);
        add(Ui.scroll(column), BorderLayout.CENTER);

        // The quick snapshot fills the rings and last at once, so the reload below already has a
        // baseline; measure then replaces it with a full sample in the background.
        show(Sys.quick(settings.resolvedGameDir()));
        measure();
        reload();
    }

    /* ── шапка ───────────────────────────────────────────────────────────── */

    private JComponent header() {
        JPanel h = new JPanel();
        h.setOpaque(false);
        h.setLayout(new BoxLayout(h, BoxLayout.X_AXIS));
        h.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        JLabel title = new JLabel(t("Ресурси"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        h.add(title);
        h.add(Box.createHorizontalStrut(12));
        JLabel sub = new JLabel(t("системні вимоги й залізо"));
        sub.setFont(Theme.SMALL);
        sub.setForeground(Theme.TEXT_DIM);
        h.add(sub);
        h.add(Box.createHorizontalGlue());
        // A null prompt opens the assistant without a prefilled question.
        Ui.Btn ask = new Ui.Btn(t("Спитати ШІ"), Ui.Kind.PRIMARY, () -> askAi(null));
        ask.fixed(170, 40).font(Theme.SMALL_B);
        h.add(ask);
        h.add(Box.createHorizontalStrut(10));
        // Both run at once: reload uses whatever is in last at that moment, which can still be the
        // previous sample because measure is asynchronous.
        Ui.Btn recheck = new Ui.Btn(t("Перерахувати"), Ui.Kind.GHOST, () -> {
            measure();
            reload();
        });
        recheck.fixed(160, 40).font(Theme.SMALL_B);
        h.add(recheck);
        return h;
    }

    /* ── картка машини з кільцями ────────────────────────────────────────── */

    private JComponent machineCard() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BorderLayout(24, 0));
        card.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 170));
        card.setPreferredSize(new Dimension(700, 170));

        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        JLabel who = new JLabel(t("ВАШ КОМП'ЮТЕР"));
        who.setFont(Theme.SMALL_B);
        who.setForeground(Theme.TEXT_DIM);
        info.add(who);
        info.add(Box.createVerticalStrut(8));
        cpuName.setFont(Theme.H3);
        cpuName.setForeground(Theme.TEXT);
        info.add(cpuName);
        info.add(Box.createVerticalStrut(8));
        for (JLabel l : new JLabel[]{ramLine, osLine, javaLine}) {
            l.setFont(Theme.SMALL);
            l.setForeground(Theme.TEXT_SOFT);
            info.add(l);
            info.add(Box.createVerticalStrut(4));
        }
        card.add(info, BorderLayout.CENTER);

        JPanel rings = new JPanel();
        rings.setOpaque(false);
        rings.setLayout(new BoxLayout(rings, BoxLayout.X_AXIS));
        rings.add(cpu);
        rings.add(Box.createHorizontalStrut(14));
        rings.add(ram);
        rings.add(Box.createHorizontalStrut(14));
        rings.add(disk);
        card.add(rings, BorderLayout.EAST);

        // статичні рядки
        String id = System.getenv("PROCESSOR_IDENTIFIER");
        String arch = OS.ARCH;
        cpuName.setText(Runtime.getRuntime().availableProcessors() + t(" потоків процесора")
                + (id != null && !id.isBlank() ? "  ·  " + shortCpu(id) : ""));
        // The 32-bit warning is appended only when OS.BIT64 is false.
        osLine.setText(System.getProperty("os.name", "") + "  ·  " + arch
                + (OS.BIT64 ? "" : t("  ·  32-бітна система обмежує пам'ять гри")));
        javaLine.setText(t("Java лаунчера: ") + System.getProperty("java.version", "?")
                + (settings.autoJava ? t("  ·  для гри Java качається сама") : ""));
        return card;
    }

    /**
     * Drops a trailing vendor tag after a comma, then trims and cuts to 60 characters plus an
     * ellipsis, e.g. "Intel64 Family 6 Model 158 Stepping 10, GenuineIntel" becomes "Intel64
     * Family 6 Model 158 Stepping 10".
     */
    private static String shortCpu(String raw) {
        String s = raw.replaceAll(",\\s*GenuineIntel|,\\s*AuthenticAMD", "").trim();
        return s.length() > 60 ? s.substring(0, 60) + "…" : s;
    }

    /* ── режим-сегмент + легенда ─────────────────────────────────────────── */

    private JComponent tabsRow() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        tabs.setPreferredSize(new Dimension(420, 36));
        tabs.setMaximumSize(new Dimension(420, 36));
        row.add(tabs);
        row.add(Box.createHorizontalStrut(16));
        legend.setFont(Theme.SMALL);
        legend.setForeground(Theme.TEXT_DIM);
        // The three bullets use the same colours that colourOf gives to verdict badges and row
        // dots, so the legend explains them.
        legend.setText("<html><font color='" + Markdown.hex(Theme.ACCENT) + "'>●</font> "
                + t("відповідає") + "&nbsp;&nbsp;&nbsp;"
                + "<font color='" + Markdown.hex(Theme.AMBER) + "'>●</font> "
                + t("впритул") + "&nbsp;&nbsp;&nbsp;"
                + "<font color='" + Markdown.hex(Theme.DANGER) + "'>●</font> "
                + t("не відповідає") + "</html>");
        row.add(legend);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    /* ── дані ────────────────────────────────────────────────────────────── */

    private void measure() {
        // Callers are the timer, the constructor and the button, so a sample already in flight
        // simply absorbs the request.
        if (measuring) return;
        measuring = true;
        Thread m = new Thread(() -> {
            // Sampling runs off the UI thread; the snapshot is handed to Ui.later, which clears
            // the flag and shows it.
            Sys.Snapshot s = Sys.sample(settings.resolvedGameDir());
            Ui.later(() -> {
                measuring = false;
                show(s);
            });
        }, "resources-measure");
        // A daemon thread does not keep the application alive if sampling is slow when it exits.
        m.setDaemon(true);
        m.start();
    }

    /**
     * A negative load means "unknown": the ring shows a dash and no arc. Otherwise the fraction is
     * rounded to a percent, e.g. cpu 0.437 gives "44%".
     */
    private void show(Sys.Snapshot s) {
        last = s;
        cpu.set(s.cpu(), s.cpu() < 0 ? "—" : Math.round(s.cpu() * 100) + "%",
                s.cores() + t(" потоків"));
        ram.set(s.ramLoad(), s.ramLoad() < 0 ? "—" : Math.round(s.ramLoad() * 100) + "%",
                s.totalRamMb() > 0
                        ? Forecast.gb(s.usedRamMb()) + " / " + Forecast.gb(s.totalRamMb())
                        : t("невідомо"));
        disk.set(s.diskLoad(), s.diskLoad() < 0 ? "—" : Math.round(s.diskLoad() * 100) + "%",
                s.diskTotalMb() > 0
                        ? Forecast.gb((int) Math.min(Integer.MAX_VALUE, s.diskFreeMb())) + t(" вільно")
                        : t("невідомо"));
        // The "free now" part is left out when freeRamMb is not positive; the last part is the
        // memory set in settings.
        ramLine.setText(t("Пам'ять: ") + Forecast.gb(s.totalRamMb())
                + (s.freeRamMb() > 0 ? t("  ·  вільно зараз ") + Forecast.gb(s.freeRamMb()) : "")
                + t("  ·  типово для гри ") + Forecast.gb(settings.ramMb));
    }

    public void reload() {
        // Generation and mode are captured here so the worker and its callback refer to this run
        // only.
        int gen = ++generation;
        int m = mode;
        // Placeholder shown until fill or an error note replaces it.
        showNote(t("Рахуємо вимоги…"));
        // Falls back to a quick snapshot only if nothing has been shown yet.
        Sys.Snapshot base = last != null ? last : Sys.quick(settings.resolvedGameDir());
        // The three sources are copied on the calling thread, so the worker never iterates the
        // live collections; of the versions, only installed ones are kept.
        List<Profile> localProfiles = new ArrayList<>(profiles.sorted());
        List<ServerInstance> localServers = new ArrayList<>(servers.sorted());
        List<VersionEntry> localVersions = new ArrayList<>();
        for (VersionEntry v : index.all()) if (v.installed()) localVersions.add(v);
        Thread worker = new Thread(() -> {
            List<Item> list = new ArrayList<>();
            // One-element array so the lambda can record an error message.
            String[] error = {null};
            try {
                // Profiles produce items tied to their profile, versions produce items with
                // neither owner, and servers items tied to their server; the owner decides which
                // buttons a card gets.
                switch (m) {
                    case 0 -> {
                        for (Profile p : localProfiles)
                            list.add(new Item(Requirements.forProfile(p, settings, base), p, null));
                    }
                    case 1 -> {
                        for (VersionEntry v : localVersions)
                            list.add(new Item(Requirements.forVersion(v, settings, base), null, null));
                    }
                    default -> {
                        for (ServerInstance s : localServers)
                            list.add(new Item(Requirements.forServer(s, base), null, s));
                    }
                }
            } catch (RuntimeException e) {
                // Falls back to toString when the exception has no message; any items built before
                // the failure are dropped because only the note is shown.
                error[0] = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(t("Не вдалося порахувати вимоги: ") + e.getMessage());
            }
            Ui.later(() -> {
                // A stale run is ignored: if reload ran as generation 3 and a tab switch made it
                // 4, the run for 3 finishes and renders nothing.
                if (gen != generation) return;
                if (error[0] != null) {
                    showNote(t("Не вдалося порахувати вимоги: ") + error[0]);
                    return;
                }
                fill(m, list, localProfiles.size(), localVersions.size(), localServers.size());
            });
        }, "resources-requirements");
        worker.setDaemon(true);
        worker.start();
    }

    /** Звіт разом зі збіркою чи сервером, до яких він належить. */
    private record Item(Requirements.Report report, Profile profile, ServerInstance server) {}

    /**
     * An empty list gets a mode-specific hint card; otherwise a summary line of counts by level
     * comes first, then one ReportCard per item, each followed by a 10 px gap.
     */
    private void fill(int m, List<Item> list, int nProfiles, int nVersions, int nServers) {
        this.list.removeAll();
        if (list.isEmpty()) {
            this.list.add(switch (m) {
                case 0 -> hint(t("Збірок ще немає"),
                        t("Створіть збірку у вкладці «Збірки» — і тут з'являться її системні вимоги."));
                case 1 -> hint(t("Встановлених версій немає"),
                        t("Версія завантажується під час першого запуску або кнопкою у вкладці «Версії»."));
                default -> hint(t("Серверів ще немає"),
                        t("Створіть сервер у вкладці «Сервер» — тут буде видно, чи потягне його цей комп'ютер."));
            });
        } else {
            // Forecast.Level has exactly these three constants (colourOf's switch has no default),
            // so the three counts always add up to list.size(), e.g. 5 items as 3, 1, 1.
            int good = 0, tight = 0, bad = 0;
            for (Item it : list) {
                switch (it.report().level()) {
                    case GOOD -> good++;
                    case TIGHT -> tight++;
                    case BAD -> bad++;
                }
            }
            this.list.add(note(list.size() + t(" шт.   ·   відповідає: ") + good
                    + t("   ·   впритул: ") + tight + t("   ·   не відповідає: ") + bad));
            this.list.add(Box.createVerticalStrut(8));
            for (Item it : list) {
                this.list.add(new ReportCard(it));
                this.list.add(Box.createVerticalStrut(10));
            }
        }
        // After removeAll and add, revalidate makes the BoxLayout lay out the new children and
        // repaint clears the old ones.
        this.list.revalidate();
        this.list.repaint();
    }

    /** Replaces the list with a single note. */
    private void showNote(String text) {
        // Used for the "calculating" placeholder and for error text; it discards any cards shown
        // before.
        list.removeAll();
        list.add(note(text));
        list.revalidate();
        list.repaint();
    }

    private JComponent note(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private JComponent hint(String title, String body) {
        Ui.Card c = new Ui.Card();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        c.setAlignmentX(LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));
        JLabel t = new JLabel(title);
        t.setFont(Theme.H3);
        t.setForeground(Theme.TEXT);
        t.setAlignmentX(LEFT_ALIGNMENT);
        c.add(t);
        c.add(Box.createVerticalStrut(8));
        // The fixed body width makes the label wrap long hint text instead of widening the card.
        JLabel b = new JLabel("<html><body width='640'>" + body + "</body></html>");
        b.setFont(Theme.BODY);
        b.setForeground(Theme.TEXT_SOFT);
        b.setAlignmentX(LEFT_ALIGNMENT);
        c.add(b);
        return c;
    }

    /**
     * An exhaustive switch with no default, shared by the legend, the card accent strip, the badge
     * and the row dots.
     */
    static Color colourOf(Forecast.Level level) {
        return switch (level) {
            case GOOD -> Theme.ACCENT;
            case TIGHT -> Theme.AMBER;
            case BAD -> Theme.DANGER;
        };
    }

    /**
     * Passes the assistant a callback that schedules reload through Ui.later, so the list can be
     * recomputed after the assistant acts; a non-null prompt is passed through as the question to
     * open with.
     */
    private void askAi(String prompt) {
        AiDialog.show(SwingUtilities.getWindowAncestor(this),
                t("Помічник: ресурси"),
                Assistants.resources(profiles, servers, settings, index,
                        AiChat.confirmer(this),
                        () -> Ui.later(this::reload)),
                List.of(t("Чи потягне мій комп'ютер мої збірки?"),
                        t("Скільки пам'яті дати кожній збірці?"),
                        t("Що покращити в залізі насамперед?")),
                t("Питайте про залізо й вимоги"),
                t("Помічник бачить ваш комп'ютер, збірки й сервери та порадить,"
                        + " як грати без гальм."),
                prompt);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Polling runs only while the panel is part of a displayed hierarchy.
        poll.start();
    }

    @Override
    public void removeNotify() {
        // Stopping before super.removeNotify means no more samples are started for a detached
        // panel.
        poll.stop();
        super.removeNotify();
    }

    /* ── кільце завантаження ─────────────────────────────────────────────── */

    private static final class Ring extends JComponent {
        private final String title;
        private String value = "—";
        private String extra = "";
        /**
         * -1 means unknown: no coloured arc is drawn and the animation targets 0.
         */
        private double load = -1;
        /**
         * Fraction currently drawn; it eases toward the target and starts from 0, so the first
         * value sweeps in.
         */
        private double shown;
        /**
         * 16 ms ticks give about 60 frames a second; the listener is attached in the constructor.
         */
        private final Timer anim = new Timer(16, null);

        Ring(String title) {
            this.title = title;
            setOpaque(false);
            Dimension d = new Dimension(118, 134);
            setPreferredSize(d);
            setMaximumSize(d);
            setMinimumSize(d);
            anim.addActionListener(e -> {
                // Each tick moves 20% of the remaining distance and snaps once within 0.004, then
                // stops: from 0 toward 0.5 it draws 0.1, 0.18, 0.244 and so on.
                double target = Math.max(0, load);
                if (Math.abs(shown - target) < 0.004) {
                    shown = target;
                    anim.stop();
                } else {
                    shown += (target - shown) * 0.2;
                }
                repaint();
            });
        }

        void set(double load, String value, String extra) {
            this.load = load;
            this.value = value;
            this.extra = extra;
            // A running timer just picks up the new target on its next tick, so repeated calls
            // never stack timers.
            if (!anim.isRunning()) anim.start();
        }

        @Override
        public void removeNotify() {
            // Stops the animation timer so it does not keep repainting a removed ring.
            anim.stop();
            super.removeNotify();
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Theme.smooth(g);
            int w = getWidth();
            // The 92 px circle is centred horizontally; the 5 px inset keeps the 9 px stroke
            // inside the box.
            int size = 92;
            int x = (w - size) / 2;
            int y = 0;
            g.setStroke(new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Theme.INPUT);
            // Full grey track under the coloured arc.
            g.draw(new Arc2D.Float(x + 5, y + 5, size - 10, size - 10, 0, 360, Arc2D.OPEN));
            if (load >= 0) {
                // Colour follows the target load, so it changes at once while the arc still
                // animates: above 0.9 danger, above 0.75 amber, else accent. The arc starts at the
                // top (90°) and its negative extent runs clockwise, capped at a full circle; load
                // 0.8 gives amber and -288°.
                g.setColor(load > 0.9 ? Theme.DANGER : load > 0.75 ? Theme.AMBER : Theme.ACCENT);
                g.draw(new Arc2D.Float(x + 5, y + 5, size - 10, size - 10,
                        90, (float) (-360 * Math.min(1, shown)), Arc2D.OPEN));
            }
            g.setFont(Theme.H3);
            g.setColor(Theme.TEXT);
            FontMetrics fm = g.getFontMetrics();
            // Centres the value text horizontally and roughly vertically around the ring's middle.
            g.drawString(value, (w - fm.stringWidth(value)) / 2f,
                    y + size / 2f + fm.getAscent() / 2f - 2);
            g.setFont(Theme.SMALL_B);
            g.setColor(Theme.TEXT_SOFT);
            fm = g.getFontMetrics();
            // Locale.ROOT keeps the uppercase mapping independent of the default locale.
            String up = title.toUpperCase(java.util.Locale.ROOT);
            g.drawString(up, (w - fm.stringWidth(up)) / 2f, y + size + 16);
            g.setFont(Theme.SMALL);
            g.setColor(Theme.TEXT_DIM);
            fm = g.getFontMetrics();
            // Shortened with an ellipsis to the component width so long text does not spill past
            // the ring.
            String extraFit = Theme.ellipsis(g, extra, w);
            g.drawString(extraFit, (w - fm.stringWidth(extraFit)) / 2f, y + size + 32);
            g.dispose();
        }
    }

    /* ── звіт по одному елементу ─────────────────────────────────────────── */

    private final class ReportCard extends JComponent {

        /** The table's row height and the header above the table, for height() and paintComponent. */
        private static final int ROW = 26;
        /**
         * The table starts 66 px from the top, below the title at 16 and the subtitle at 44.
         */
        private static final int HEAD = 66;
        private final Item item;
        private final Requirements.Report report;
        /**
         * True only for profile and server items; version cards get just the assistant button.
         */
        private final boolean actions;

        ReportCard(Item item) {
            this.item = item;
            this.report = item.report();
            setOpaque(false);
            setLayout(null); // кнопки розкладає doLayout
            setAlignmentX(LEFT_ALIGNMENT);
            actions = item.profile() != null || item.server() != null;
            // The apply button appears only when a positive recommendation exceeds the memory
            // given, e.g. 2048 MB given and 4096 recommended; it is styled SOFT when the overall
            // level is already GOOD.
            if (actions && report.recommendedRamMb() > 0
                    && report.givenRamMb() < report.recommendedRamMb()) {
                Ui.Btn apply = new Ui.Btn(t("Дати ") + Forecast.gb(report.recommendedRamMb()),
                        report.level() == Forecast.Level.GOOD ? Ui.Kind.SOFT : Ui.Kind.PRIMARY,
                        this::applyAdvice);
                apply.font(Theme.SMALL_B);
                // doLayout reads this width; components without it get 130 px.
                apply.putClientProperty("width", 150);
                add(apply);
            }
            Ui.Btn ai = new Ui.Btn(t("Спитати ШІ"), Ui.Kind.GHOST,
                    () -> askAi(t("Розбери системні вимоги для «") + report.title()
                            + t("» і порадь, що зробити, щоб грало добре.")));
            ai.font(Theme.SMALL_B);
            ai.putClientProperty("width", 130);
            add(ai);
            // Card height is 92 + rows × 26 + 16, e.g. 4 rows give 212 px; the table then ends at
            // 66 + 26 + 104 + 4 = 200, leaving a 12 px margin.
            int h = height();
            setPreferredSize(new Dimension(700, h));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        }

        private int height() {
            return 92 + report.rows().size() * ROW + 16;
        }

        @Override
        public void doLayout() {
            // Buttons are placed right to left starting 18 px from the edge, last added first, so
            // the assistant button is rightmost; at width 700 it spans 552–682 and a 150 px apply
            // button spans 394–544.
            int x = getWidth() - 18;
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                Component c = getComponent(i);
                int wb = 130;
                if (c instanceof JComponent jc && jc.getClientProperty("width") instanceof Integer iw) wb = iw;
                x -= wb;
                c.setBounds(x, 16, wb, 34);
                x -= 8;
            }
        }

        /**
         * Writes the recommendation into the owning profile or server, saves that collection and
         * logs it; reload then rebuilds every card, so this one is replaced with a fresh report.
         */
        private void applyAdvice() {
            int rec = report.recommendedRamMb();
            if (item.profile() != null) {
                item.profile().ramMb = rec;
                profiles.save();
                log.accept(t("Збірці «") + item.profile().name + t("» видано ") + Forecast.gb(rec) + t(" пам'яті."));
            } else if (item.server() != null) {
                item.server().ramMb = rec;
                servers.save();
                log.accept(t("Серверу «") + item.server().name + t("» видано ") + Forecast.gb(rec) + t(" пам'яті."));
            }
            reload();
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            Color level = colourOf(report.level());

            g.setColor(Theme.CARD);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 16, 16));
            g.setColor(Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 16, 16));
            g.setColor(level);
            g.fill(new RoundRectangle2D.Float(0, 16, 4, h - 32, 4, 4));

            // Total width of the buttons plus gaps; the title is limited so it stays clear of
            // them, with 150 px kept for the badge and a floor of 120 px.
            int aw = 0;
            for (Component c : getComponents()) aw += c.getWidth() + 8;
            int maxTitle = Math.max(120, w - 40 - aw - 150);

            g.setFont(Theme.H3);
            g.setColor(Theme.TEXT);
            FontMetrics fmH = g.getFontMetrics();
            String title = Theme.ellipsis(g, report.title(), maxTitle);
            g.drawString(title, 20, 16 + fmH.getAscent());
            String badge = report.verdict().toUpperCase(java.util.Locale.ROOT);
            g.setFont(Theme.SMALL_B);
            FontMetrics fmB = g.getFontMetrics();
            // The badge sits 12 px after the possibly shortened title, so its position follows the
            // drawn text, not the full title.
            int bx = 20 + fmH.stringWidth(title) + 12;
            int bw = fmB.stringWidth(badge) + 18;
            // Badge background is the level colour at alpha 40, with the text in the full colour.
            g.setColor(Theme.alpha(level, 40));
            g.fill(new RoundRectangle2D.Float(bx, 18, bw, 20, 20, 20));
            g.setColor(level);
            g.drawString(badge, bx + 9, 18 + (20 - fmB.getHeight()) / 2f + fmB.getAscent());

            g.setFont(Theme.SMALL);
            g.setColor(Theme.TEXT_DIM);
            FontMetrics fmS = g.getFontMetrics();
            g.drawString(Theme.ellipsis(g, report.subtitle(), w - 40 - aw), 20, 44 + fmS.getAscent());

            // таблиця вимог: колонки — вимога / мінімум / рекомендовано / у вас
            int left = 20;
            int right = w - 20;
            int full = right - left;
            // Columns start at 34%, 52% and 72% of the inner width; with full = 660 they fall at
            // 244, 363 and 495.
            int c1 = left + 14, c2 = left + (int) (full * 0.34), c3 = left + (int) (full * 0.52),
                    c4 = left + (int) (full * 0.72);
            g.setColor(Theme.INPUT);
            // One rounded background spans the header row, all data rows and 4 px of padding.
            g.fill(new RoundRectangle2D.Float(left, HEAD, full, ROW + report.rows().size() * ROW + 4, 10, 10));
            g.setFont(Theme.SMALL_B);
            g.setColor(Theme.TEXT_DIM);
            FontMetrics fmHd = g.getFontMetrics();
            // Baseline that centres a line of text vertically in a 26 px row; the rows below use
            // the same formula.
            int hy = HEAD + (ROW - fmHd.getHeight()) / 2 + fmHd.getAscent();
            g.drawString(t("ВИМОГА"), c1, hy);
            g.drawString(t("МІНІМУМ"), c2, hy);
            g.drawString(t("РЕКОМЕНДОВАНО"), c3, hy);
            g.drawString(t("У ВАС"), c4, hy);

            int y = HEAD + ROW;
            for (int i = 0; i < report.rows().size(); i++) {
                Requirements.Row row = report.rows().get(i);
                // Every second row starting with the first gets a faint stripe.
                if (i % 2 == 0) {
                    g.setColor(Theme.alpha(Theme.CARD_HOVER, 110));
                    g.fillRect(left + 4, y, full - 8, ROW);
                }
                g.setFont(Theme.SMALL);
                FontMetrics fmR = g.getFontMetrics();
                int ty = y + (ROW - fmR.getHeight()) / 2 + fmR.getAscent();
                g.setColor(Theme.TEXT_SOFT);
                // Each cell is shortened to its column width minus an 8 px gap, so text never runs
                // into the next column.
                g.drawString(Theme.ellipsis(g, row.title(), c2 - c1 - 8), c1, ty);
                g.setColor(Theme.TEXT_DIM);
                g.drawString(Theme.ellipsis(g, row.min(), c3 - c2 - 8), c2, ty);
                g.drawString(Theme.ellipsis(g, row.rec(), c4 - c3 - 8), c3, ty);
                Color rowColour = colourOf(row.level());
                g.setColor(rowColour);
                // The 8 px dot is centred on the row's midline at 13 px.
                g.fillOval(c4, y + 13 - 4, 8, 8);
                g.setFont(Theme.SMALL_B);
                // Rows that are GOOD show the value in normal text colour; others reuse the
                // warning colour of their dot.
                g.setColor(row.level() == Forecast.Level.GOOD ? Theme.TEXT : rowColour);
                // The value starts 16 px after the column edge to clear the dot, and its width is
                // reduced by that offset plus a margin.
                g.drawString(Theme.ellipsis(g, row.have(), right - c4 - 26), c4 + 16, ty);
                y += ROW;
            }
            g.dispose();
        }
    }
}
