/*
 * Builds a scrollable column of cards about the current profile: launcher play sessions, per-build
 * performance, statistics counted by the game itself, worlds, and the user's own servers. build()
 * empties and refills `column` every time it runs. It runs from the constructor, from reload(),
 * and once more when the background scan of the game directories hands back its results. Those
 * results (`inGame`, `worlds`) are the only state shared with the worker thread, and the `scanned`
 * flag limits each round to one scan. The nested chart components (PerfRow, Bars, Columns, Heat)
 * hold the data they are given and draw it themselves in paintComponent.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.stats.GameStats;
import renvotor.core.stats.Perf;
import renvotor.core.stats.PerfTrends;
import renvotor.core.stats.ServerStats;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.sys.Forecast;
import renvotor.core.worlds.PlayerStats;
import renvotor.core.worlds.World;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/** Stats tab: play history, in-game statistics, worlds and own servers. */
public final class StatsPanel extends JComponent {

    /**
     * Source of the owner's session list, the names last seen per owner and the nicks an owner
     * played under.
     */
    private final Sessions sessions;
    private final Servers servers;
    private final Settings settings;
    private final Profiles profiles;
    /**
     * The one container build() clears and refills; its vertical BoxLayout stacks the cards in the
     * order they are added.
     */
    private final JPanel column = new JPanel();
    /**
     * Stays null until the first scan finishes; inGameCard and worldsCard read null as "still
     * reading".
     */
    private PlayerStats.Totals inGame;
    /**
     * Starts as an empty list and is replaced as a whole, together with inGame, when a scan's
     * results arrive.
     */
    private List<World> worlds = List.of();
    /**
     * False means the next build() starts a scan; scanGame sets it and only reload() clears it.
     */
    private boolean scanned;

    /**
     * `profiles` may be null; scanGame then scans with an empty profile list.
     */
    public StatsPanel(Sessions sessions, Servers servers, Settings settings, Profiles profiles) {
        this.sessions = sessions;
        this.servers = servers;
        this.settings = settings;
        this.profiles = profiles;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        JLabel title = new JLabel(Lang.t("Статистика"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        add(title, BorderLayout.NORTH);

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        // The column sits at the NORTH of the wrapper, and the wrapper is what the scroll pane
        // shows.
        JPanel wrap = new Ui.Column();
        wrap.add(column, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);

        // First build; `scanned` is still false here, so this also starts the first scan once the
        // user tracks stats.
        build();
    }

    /** Rebuilds the whole tab and reads the game's files again. */
    public void reload() {
        // inGame and worlds are not reset, so the rebuilt tab shows the previous scan's numbers
        // until the new scan's callback replaces them.
        scanned = false;
        build();
    }

    private void build() {
        // Clearing first keeps repeated build() calls from stacking duplicate cards.
        column.removeAll();

        // May be null or blank; ownerRow and ownerTitle both handle that.
        String owner = ProfileId.current(settings);
        // Without stat tracking only the sign-in card is shown, and the early return also skips
        // the scan; it starts on the first build() after tracking is on.
        if (!ProfileId.tracksStats(settings)) {
            column.add(signInCard());
            column.revalidate();
            column.repaint();
            return;
        }
        // The owner's sessions feed both the aggregated GameStats and the per-build performance
        // card.
        List<Session> own = sessions.forOwner(owner);
        GameStats stats = new GameStats(own);

        column.add(ownerRow(owner));
        column.add(Box.createVerticalStrut(12));

        // With no sessions, the eight session-based cards are replaced by one hint card. The
        // in-game, worlds and servers cards below still appear, because they come from the game
        // files and the server list.
        if (own.isEmpty())
            column.add(emptyCard());
        else {
            column.add(summaryCard(stats));
            column.add(Box.createVerticalStrut(12));
            column.add(perfCard(own));
            column.add(Box.createVerticalStrut(12));
            column.add(modsCard(stats));
            column.add(Box.createVerticalStrut(12));
            column.add(calendarCard(stats));
            column.add(Box.createVerticalStrut(12));
            // Row limits differ by card: eight builds, eight versions, six loaders.
            column.add(barsCard(Lang.t("Час по збірках"), stats.byBuild, 8));
            column.add(Box.createVerticalStrut(12));
            column.add(barsCard(Lang.t("Час по версіях"), stats.byVersion, 8));
            column.add(Box.createVerticalStrut(12));
            column.add(barsCard(Lang.t("Час по завантажувачах"), stats.byLoader, 6));
            column.add(Box.createVerticalStrut(12));
            column.add(whenCard(stats));
        }
        column.add(Box.createVerticalStrut(12));
        column.add(inGameCard());
        column.add(Box.createVerticalStrut(12));
        column.add(worldsCard());
        column.add(Box.createVerticalStrut(12));

        column.add(serversCard(owner));
        column.add(Box.createVerticalStrut(24));

        column.revalidate();
        column.repaint();

        // The scan starts after the cards are laid out, so the first view shows the "reading"
        // placeholders instead of waiting for the files.
        if (!scanned) scanGame();
    }

    /** Reads game files off the EDT, then rebuilds the tab. */
    private void scanGame() {
        // The flag is set before the worker starts, so the build() that the callback triggers
        // never starts a second scan. Only reload() clears it, so each reload reads the files anew.
        scanned = true;
        Thread t = new Thread(() -> {
            // Game directories come from the settings plus every profile; a null `profiles` is
            // treated as no profiles.
            List<Path> dirs = PlayerStats.gameDirs(settings, profiles == null ? List.of() : profiles.all());
            PlayerStats.Totals totals = PlayerStats.of(dirs);
            List<World> all = new ArrayList<>();
            // Worlds are gathered directory by directory, in the order gameDirs returns them, with
            // no merging of duplicates.
            for (Path d : dirs) all.addAll(Worlds.list(d));
            // Both fields are assigned inside the callback, and build() runs again there.
            // `scanned` is already true at that point, so this rebuild does not scan again.
            Ui.later(() -> {
                inGame = totals;
                worlds = all;
                build();
            });
        }, "game-stats");
        // A daemon thread, so a scan still running does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // ---- header ------------------------------------------------------------

    private JComponent ownerRow(String owner) {
        // A null title means card() adds no heading; this row holds only labels.
        Ui.Card card = card(null);
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        // The maximum height caps the card at 68 pixels so the vertical BoxLayout does not stretch
        // it.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        card.setPreferredSize(new Dimension(700, 68));

        JLabel who = new JLabel(Lang.t("Профіль:"));
        who.setFont(Theme.BODY);
        who.setForeground(Theme.TEXT_SOFT);
        card.add(who);
        card.add(Box.createHorizontalStrut(12));

        JLabel name = new JLabel(ownerTitle(owner));
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        card.add(name);
        card.add(Box.createHorizontalStrut(10));

        // A single space instead of empty text keeps the label one line tall when there is no
        // owner id.
        JLabel uuid = new JLabel(owner == null || owner.isBlank() ? " " : owner);
        uuid.setFont(Theme.MONO);
        uuid.setForeground(Theme.ACCENT);
        card.add(uuid);

        card.add(Box.createHorizontalGlue());
        return card;
    }

    /** The name shown to this owner: the current profile's, last seen otherwise. */
    private String ownerTitle(String owner) {
        // The checks run in this order: no owner, then the current profile name from settings,
        // then the last name recorded for this owner, then a fallback. `settings.profileName` is
        // dereferenced directly, so it must not be null.
        if (owner == null || owner.isBlank()) return Lang.t("без профілю");
        // A non-blank profile name in settings wins for any owner, even over the name recorded for
        // that owner.
        if (!settings.profileName.isBlank()) return settings.profileName;
        String seen = sessions.ownersSeen().get(owner);
        return seen == null || seen.isBlank() ? Lang.t("без імені") : seen;
    }

    // ---- cards -------------------------------------------------------------

    private JComponent signInCard() {
        Ui.Card card = card(Lang.t("Спершу увійдіть у профіль"));
        JLabel text = new JLabel(Lang.t("<html><body style='width:520px'>Статистика належить профілю й видна лише після входу. ")
                + Lang.t("Увійдіть поштою у вкладці «Профіль» — і тут з'являться час, календар, збірки й моди. ")
                + Lang.t("Ігри без входу не записуються.</body></html>"));
        text.setFont(Theme.BODY);
        text.setForeground(Theme.TEXT_SOFT);
        text.setAlignmentX(LEFT_ALIGNMENT);
        card.add(text);
        // Caps the card height so the column does not stretch it past the three wrapped lines of
        // text.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        return card;
    }

    private JComponent emptyCard() {
        Ui.Card card = card(Lang.t("Поки що порожньо"));
        JLabel text = new JLabel(Lang.t("<html><body style='width:520px'>Цей профіль ще жодного разу ")
                + Lang.t("не запускав гру через лаунчер. Зіграйте — і тут з'являться час, ")
                + Lang.t("календар, улюблені збірки й моди.</body></html>"));
        text.setFont(Theme.BODY);
        text.setForeground(Theme.TEXT_SOFT);
        text.setAlignmentX(LEFT_ALIGNMENT);
        card.add(text);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
        return card;
    }

    /**
     * Seven headline blocks in one row, then a line with the first and last start dates.
     */
    private JComponent summaryCard(GameStats s) {
        Ui.Card card = card(Lang.t("Загалом"));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));

        row.add(number(GameStats.time(s.totalSeconds), Lang.t("у грі")));
        row.add(number(String.valueOf(s.sessions), Lang.t("запусків")));
        row.add(number(GameStats.time(s.averageSeconds), Lang.t("середня сесія")));
        row.add(number(GameStats.time(s.longestSeconds), Lang.t("найдовша сесія")));
        row.add(number(String.valueOf(s.activeDays), Lang.t("днів з грою")));
        row.add(number(s.streakNow + " / " + s.streakBest, Lang.t("серія: зараз / рекорд")));
        row.add(number(String.valueOf(s.crashes), Lang.t("аварійних виходів")));
        row.add(Box.createHorizontalGlue());
        card.add(row);

        card.add(Box.createVerticalStrut(8));
        // A non-positive firstStart means there is no date to show; a single space keeps the
        // line's height.
        JLabel dates = new JLabel(s.firstStart <= 0
                ? " "
                : Lang.t("Перший запуск: ") + date(s.firstStart)
                    + Lang.t("   ·   останній: ") + date(s.lastStart));
        dates.setFont(Theme.SMALL);
        dates.setForeground(Theme.TEXT_DIM);
        dates.setAlignmentX(LEFT_ALIGNMENT);
        card.add(dates);

        // The fixed cap fits the 74-pixel number row, the dates line, the heading and the border
        // padding.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 168));
        return card;
    }

    /** Per-build performance rows, at most six. */
    private JComponent perfCard(List<Session> sessions) {
        Ui.Card card = card(Lang.t("Продуктивність"));
        // Each Build groups this owner's measured sessions for one build; an empty result means
        // nothing has been measured.
        List<PerfTrends.Build> builds = PerfTrends.of(sessions);

        if (builds .isEmpty()) {
            // The hint text depends on the measurePerformance setting: if measuring is on, the
            // first measurements are still to come; if it is off, the hint says where to turn it
            // on.
            JLabel why = new JLabel("<html><body width='720'>"
                    + (settings.measurePerformance
                        ? Lang.t("Заміри з'являться після наступної гри: лаунчер рахує FPS, пам'ять і навантаження процесора, поки ви граєте. ")
                        : Lang.t("Заміри вимкнено в «Налаштуваннях» — там же їх можна ввімкнути. "))
                    + Lang.t("Так видно, яка збірка й після якого мода почала гальмувати.")
                    + "</body></html>");
            why.setFont(Theme.SMALL);
            why.setForeground(Theme.TEXT_DIM);
            why.setAlignmentX(LEFT_ALIGNMENT);
            card.add(why);
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
            return card;
        }

        // 56 covers the heading and padding. Each row then adds its own preferred height plus the
        // 8-pixel strut. For example, one row with a drop (80) and one without (58) give 56 + 88 +
        // 66 = 210.
        int height = 56;
        int shown = 0;
        for (PerfTrends.Build b : builds) {
            // The post-increment lets builds 0 to 5 through. On the seventh, shown is 6 and the
            // loop stops, so at most six rows are added.
            if (shown++ >= 6) break;
            PerfRow row = new PerfRow(b);
            row.setAlignmentX(LEFT_ALIGNMENT);
            card.add(row);
            card.add(Box.createVerticalStrut(8));
            height += row.getPreferredSize().height + 8;
        }
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return card;
    }

    /** A build's latest numbers, FPS history trail, and the suspect added mods. */
    private static final class PerfRow extends JComponent {

        /**
         * The build this row draws; it is read again on every repaint.
         */
        private final PerfTrends.Build b;

        PerfRow(PerfTrends.Build b) {
            this.b = b;
            setOpaque(false);
            // A row with a detected FPS drop is taller (80 instead of 58) to fit the third text
            // line drawn at y = 54.
            int h = b.drop() == null ? 58 : 80;
            setPreferredSize(new Dimension(700, h));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Drawing on a copy keeps the font, colour and stroke changes below from reaching the
            // caller's Graphics; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth();
            // The summary line uses only the latest session's measurements.
            Perf last = b.last().perf();

            // Row background.
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, w, getHeight(), 12, 12));

            // The trail chart is 250 pixels wide and starts 300 pixels from the right edge. Text
            // is limited to w - 300, but never less than 200. At w = 700, text gets 400 pixels and
            // the chart spans x = 400 to 650.
            int chartW = 250;
            int textMax = Math.max(200, w - 300);

            // Title line: what build.
            g.setFont(Theme.BODY_B);
            g.setColor(Theme.TEXT);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(Theme.ellipsis(g, b.name(), textMax),
                    14, 8 + fm.getAscent());

            // Numbers line: the latest session's FPS, memory and CPU.
            g.setFont(Theme.SMALL);
            FontMetrics sfm = g.getFontMetrics();
            // Memory appears only when a peak heap was recorded, and the maximum heap is appended
            // only when it is known as well.
            String mem = last.peakHeapMb() > 0
                    ? Lang.t("   ·   пам'ять до ") + Forecast.gb(last.peakHeapMb())
                        + (last.heapMaxMb() > 0 ? " / " + Forecast.gb(last.heapMaxMb()) : "")
                    : "";
            // A negative average CPU means there is no reading. Otherwise the value is scaled by
            // 100 and rounded: 0.374 shows as 37%.
            String cpu = last.avgCpu() >= 0
                    ? Lang.t("   ·   процесор ") + Math.round(last.avgCpu() * 100) + "%"
                    : "";
            String line = "FPS " + last.avgFps() + Lang.t("  (просідання до ") + last.lowFps() + ")"
                    + mem + cpu + Lang.t("   ·   сесій із замірами: ") + b.sessions().size();
            // The line's colour follows the average FPS: 60 and up is the soft text colour, 30 to
            // 59 is amber, below 30 is the danger colour.
            g.setColor(last.avgFps() >= 60 ? Theme.TEXT_SOFT
                    : last.avgFps() >= 30 ? Theme.AMBER : Theme.DANGER);
            g.drawString(Theme.ellipsis(g, line, textMax),
                    14, 32 + sfm.getAscent());

            // The drop analysis: FPS before/after and the likely mods.
            if (b.drop() != null) {
                PerfTrends.Drop d = b.drop();
                // At most four added mods are named, with an ellipsis when there are more: six
                // added mods show the first four followed by "…".
                String sus = d.added().isEmpty()
                        ? Lang.t("склад модів не змінювався — можливо, справа у світі чи налаштуваннях")
                        : Lang.t("після додавання: ") + String.join(", ",
                            d.added().subList(0, Math.min(4, d.added().size())))
                            + (d.added().size() > 4 ? "…" : "");
                g.setColor(Theme.AMBER);
                g.drawString(Theme.ellipsis(g, Lang.t("FPS просів з ") + d.before()
                        + Lang.t(" до ") + d.after() + " — " + sus, textMax),
                        14, 54 + sfm.getAscent());
            }

            // FPS history trail: up to the last 20 sessions of this build.
            List<Session> trail = b.sessions();
            // The window is the newest 20 sessions. With 25 sessions, from = 5 and n = 20.
            int from = Math.max(0, trail.size() - 20);
            int n = trail.size() - from;
            // Starting the peak at 1 avoids dividing by zero when every FPS in the window is 0.
            int peak = 1;
            for (int i = from; i < trail.size(); i++)
                peak = Math.max(peak, trail.get(i).perf().avgFps());

            // The chart sits 10 pixels below the row's top edge and 10 pixels above its bottom
            // edge, so an 80-pixel row gives chartH = 60.
            int cx = w - 300;
            int top = 10;
            int chartH = getHeight() - 20;

            // Faint baseline.
            g.setColor(Theme.alpha(Theme.LINE, 160));
            g.drawLine(cx, top + chartH, cx + chartW, top + chartH);

            // One session is drawn as a centred dot, because the polyline spacing divides by n -
            // 1.
            if (n == 1) {
                // The height is proportional to FPS over peak, so the session at peak reaches the
                // top and a session at half the peak sits at mid-height.
                int y = top + chartH - (int) ((double) chartH * trail.get(from).perf().avgFps() / peak);
                g.setColor(Theme.ACCENT);
                g.fillOval(cx + chartW / 2 - 3, y - 3, 6, 6);
            } else {
                // Points are spread evenly across the chart width. With n = 5 they land at offsets
                // 0, 62.5, 125, 187.5 and 250; when n is 0 the loop adds nothing.
                Path2D.Float p = new Path2D.Float();
                for (int i = 0; i < n; i++) {
                    float px = cx + (float) chartW * i / (n - 1);
                    float py = top + chartH
                            - (float) chartH * trail.get(from + i).perf().avgFps() / peak;
                    if (i == 0) p.moveTo(px, py);
                    else p.lineTo(px, py);
                }
                g.setColor(Theme.ACCENT);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(p);

            }

            // Scale caption.
            g.setFont(Theme.SMALL);
            g.setColor(Theme.TEXT_DIM);
            // The peak value is right-aligned 6 pixels left of the chart, marking what the top
            // edge means.
            g.drawString(String.valueOf(peak), cx - g.getFontMetrics().stringWidth(String.valueOf(peak)) - 6,
                    top + g.getFontMetrics().getAscent());
            g.dispose();
        }
    }

    private JComponent modsCard(GameStats s) {
        Ui.Card card = card(Lang.t("Найбільше часу з модом"));
        // A null top mod means no mod time was recorded, so a no-mods message takes the headline's
        // place.
        GameStats.Bar top = s.topMod();
        JLabel hero = new JLabel(top == null
                ? Lang.t("Модів у цих збірках не було — самий Minecraft.")
                : top.label() + "  ·  " + GameStats.time(top.seconds()));
        hero.setFont(top == null ? Theme.BODY : Theme.H2);
        hero.setForeground(top == null ? Theme.TEXT_DIM : Theme.ACCENT);
        hero.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hero);

        card.add(Box.createVerticalStrut(4));
        JLabel about = new JLabel(top == null
                ? " "
                : Lang.t("Стільки часу цей мод лежав у теці збірки, з якою ви грали. ")
                    + Lang.t("Версії одного мода рахуються разом."));
        about.setFont(Theme.SMALL);
        about.setForeground(Theme.TEXT_DIM);
        about.setAlignmentX(LEFT_ALIGNMENT);
        card.add(about);

        // The bar list appears only when at least one mod has time, and the card's cap grows by
        // the bars' height.
        if (!s.byMod.isEmpty()) {
            card.add(Box.createVerticalStrut(10));
            Bars bars = new Bars(s.byMod, 8);
            bars.setAlignmentX(LEFT_ALIGNMENT);
            card.add(bars);
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130 + bars.height()));
        } else card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        return card;
    }

    private JComponent calendarCard(GameStats s) {
        Ui.Card card = card(Lang.t("Календар активності"));
        // The grid covers 53 weeks ending today; its height is fixed by Heat.HEIGHT.
        Heat heat = new Heat(s.byDay);
        heat.setAlignmentX(LEFT_ALIGNMENT);
        card.add(heat);
        card.add(Box.createVerticalStrut(6));
        JLabel hint = new JLabel(Lang.t("Кожен квадратик — день за останній рік; ")
                + Lang.t("що яскравіший, то більше награно."));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hint);
        // 190 fits the heading, the 112-pixel grid, the strut and the hint line.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        return card;
    }

    /**
     * Shows at most `max` bars. The cap adds the bars' height to 56 for the heading and padding;
     * an empty list still reserves one row.
     */
    private JComponent barsCard(String title, List<GameStats.Bar> data, int max) {
        Ui.Card card = card(title);
        Bars bars = new Bars(data, max);
        bars.setAlignmentX(LEFT_ALIGNMENT);
        card.add(bars);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56 + bars.height()));
        return card;
    }

    private JComponent whenCard(GameStats s) {
        Ui.Card card = card(Lang.t("Коли ви граєте"));

        // The hour columns are drawn with numeric tick labels. The weekday columns below index
        // into a seven-name array, so byWeekday must have no more than seven entries.
        Columns hours = new Columns(s.byHour, true);
        hours.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hours);

        card.add(Box.createVerticalStrut(14));
        JLabel weekHead = new JLabel(Lang.t("За днями тижня"));
        weekHead.setFont(Theme.SMALL_B);
        weekHead.setForeground(Theme.TEXT_SOFT);
        weekHead.setAlignmentX(LEFT_ALIGNMENT);
        card.add(weekHead);
        card.add(Box.createVerticalStrut(6));

        Columns week = new Columns(s.byWeekday, false);
        week.setAlignmentX(LEFT_ALIGNMENT);
        card.add(week);

        // The fixed cap fits two 104-pixel column charts, the sub-heading and the struts.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 306));
        return card;
    }

    /** Player biography the game tells: time, distances, deeds and top lists. */
    private JComponent inGameCard() {
        Ui.Card card = card(Lang.t("У самій грі"));
        // Null means the scan has not finished; empty() means it finished but the game recorded
        // nothing.
        if (inGame == null) {
            card.add(dim(Lang.t("Читаємо світи…")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            return card;
        }
        if (inGame.empty()) {
            card.add(dim(Lang.t("Гра ще нічого не встигла порахувати — зіграйте, і тут з'являться ")
                    + Lang.t("кілометри, зламані блоки й смерті з ваших світів.")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
            return card;
        }

        // Headline numbers row (reuses the summary blocks).
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));

        // These blocks reuse number(), so they match the launcher summary row above.
        row.add(number(GameStats.time(inGame.playSeconds()), Lang.t("за лічильником гри")));
        row.add(number(distance(inGame.totalMetres()), Lang.t("пройдено всього")));
        row.add(number(String.valueOf(inGame.minedTotal()), Lang.t("зламано блоків")));
        row.add(number(String.valueOf(inGame.craftedTotal()), Lang.t("скрафчено")));
        row.add(number(String.valueOf(inGame.deaths()), Lang.t("смертей")));
        row.add(number(String.valueOf(inGame.mobKills()), Lang.t("убито мобів")));
        row.add(number(String.valueOf(inGame.advancementsDone()), Lang.t("досягнень")));
        row.add(Box.createHorizontalGlue());
        card.add(row);

        // How far, by what.
        card.add(Box.createVerticalStrut(10));
        // Each travel mode is passed through distance(), so short distances show in metres and
        // longer ones in kilometres.
        card.add(line(Lang.t("Пішки ") + distance(inGame.walkedMetres())
                + Lang.t("   ·   бігом ") + distance(inGame.sprintedMetres())
                + Lang.t("   ·   на елітрах ") + distance(inGame.flownMetres())
                + Lang.t("   ·   у човні ") + distance(inGame.boatMetres())
                + Lang.t("   ·   верхи ") + distance(inGame.horseMetres())
                + Lang.t("   ·   уплав ") + distance(inGame.swumMetres())));
        card.add(Box.createVerticalStrut(4));
        card.add(line(Lang.t("Стрибків ") + inGame.jumps()
                + Lang.t("   ·   отримано шкоди ") + inGame.damageTaken()
                + Lang.t("   ·   ночей у ліжку ") + inGame.timesSlept()));

        // Top lists.
        card.add(Box.createVerticalStrut(10));
        // Each top list becomes one wrapped line; an empty list shows the "nothing yet" text from
        // counts().
        card.add(counts(Lang.t("Найчастіше ламали: "), inGame.topMined()));
        card.add(Box.createVerticalStrut(4));
        card.add(counts(Lang.t("Найчастіше вбивали: "), inGame.topKilled()));
        card.add(Box.createVerticalStrut(4));
        card.add(counts(Lang.t("Від кого гинули: "), inGame.killedBy()));

        // A fixed cap, sized for the number row, two text lines and three list lines.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 280));
        return card;
    }

    private JComponent worldsCard() {
        Ui.Card card = card(Lang.t("Світи"));
        if (worlds.isEmpty()) {
            // inGame and worlds are set together in the scan callback, so a null inGame with no
            // worlds means the scan is still running, and a non-null one means there really are no
            // worlds.
            card.add(dim(inGame == null ? Lang.t("Читаємо світи…") : Lang.t("Світів ще немає.")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            return card;
        }
        int shown = 0;
        for (World w : worlds) {
            // At most eight world lines are listed.
            if (shown >= 8) break;
            shown++;
            // The label is HTML, so the title and version go through escape() to stop angle
            // brackets or ampersands in them from being read as markup.
            JLabel line = new JLabel("<html><b>" + escape(w.title()) + "</b>   "
                    + escape(w.version()) + "   ·   " + w.gameModeText() + "   ·   "
                    + w.difficultyText() + "   ·   " + Theme.humanBytes(w.size())
                    + (w.lastPlayed() > 0 ? "   ·   " + date(w.lastPlayed()) : "") + "</html>");
            line.setFont(Theme.SMALL);
            line.setForeground(Theme.TEXT_SOFT);
            line.setAlignmentX(LEFT_ALIGNMENT);
            card.add(line);
            card.add(Box.createVerticalStrut(4));
        }
        // The "and N more" line also counts in `shown`, so it gets height. Ten worlds give shown =
        // 9 and a cap of 60 + 9 × 22 = 258.
        if (worlds.size() > 8) {
            card.add(dim(Lang.t("…і ще ") + (worlds.size() - 8)));
            shown++;
        }
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60 + shown * 22));
        return card;
    }

    /** A "what you do most" line: ranked titles with counts. */
    private JLabel counts(String head, List<PlayerStats.Count> data) {
        StringBuilder sb = new StringBuilder();
        for (PlayerStats.Count c : data) {
            // A separator goes before every entry except the first.
            if (sb.length() > 0) sb.append(",   ");
            sb.append(escape(c.title())).append(" ").append(c.value());
        }
        JLabel row = new JLabel("<html><body style='width:900px'>" + head
                + (sb.length() == 0 ? Lang.t("поки нічого") : sb) + "</body></html>");
        row.setFont(Theme.SMALL);
        row.setForeground(Theme.TEXT_DIM);
        row.setAlignmentX(LEFT_ALIGNMENT);
        return row;
    }

    private JLabel line(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private JLabel dim(String html) {
        // The fixed body width in the HTML makes long text wrap at 640 pixels instead of widening
        // the card.
        JLabel l = new JLabel("<html><body style='width:640px'>" + html + "</body></html>");
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private static String distance(long metres) {
        // Under 1000 metres the value is shown as whole metres. Otherwise it is shown as
        // kilometres to one decimal, and Locale.ROOT keeps the decimal point a dot: 15600 becomes
        // "15.6".
        if (metres < 1000) return metres + Lang.t(" м");
        return String.format(Locale.ROOT, "%.1f", metres / 1000.0) + Lang.t(" км");
    }

    private static String escape(String s) {
        // Ampersands are replaced first, so the "&" in the entities made for < and > is not
        // escaped a second time. Null becomes an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JComponent serversCard(String owner) {
        // Stats are read before the empty check even though the no-servers branch does not use
        // them.
        ServerStats stats = servers.stats();
        Ui.Card card = card(Lang.t("Ваші сервери"));

        // With no servers, a single hint card replaces the headline, the list and the footnote.
        if (servers.all().isEmpty()) {
            JLabel empty = new JLabel(Lang.t("Серверів ще немає — їх створюють у вкладці «Сервер»."));
            empty.setFont(Theme.BODY);
            empty.setForeground(Theme.TEXT_DIM);
            empty.setAlignmentX(LEFT_ALIGNMENT);
            card.add(empty);
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));
            return card;
        }

        // Headline: playtime on own servers, counted over the current owner's nicks.
        Set<String> myNicks = sessions.nicksOf(owner);
        long mine = 0;
        for (String nick : myNicks) mine += stats.timeOf(nick);
        // No known nicks leaves a single-space line; a known nick with no time still shows the
        // zero total, in the dim colour.
        JLabel hero = new JLabel(myNicks.isEmpty()
                ? " "
                : Lang.t("Ваш час на своїх серверах: ") + GameStats.time(mine)
                    + Lang.t("   (за ніками ") + String.join(", ", myNicks) + ")");
        hero.setFont(Theme.BODY);
        hero.setForeground(mine > 0 ? Theme.ACCENT : Theme.TEXT_DIM);
        hero.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hero);

        card.add(Box.createVerticalStrut(10));
        int shown = 0;
        // Each server gets one row, in sorted order, with its entry looked up by id. The rows are
        // not capped, so the card grows with the server count.
        for (ServerInstance s : servers.sorted()) {
            ServerStats.Entry e = stats.of(s.id);

            JPanel line = new JPanel();
            line.setOpaque(false);
            line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
            line.setAlignmentX(LEFT_ALIGNMENT);
            line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));

            JLabel name = new JLabel(s.name);
            name.setFont(Theme.BODY_B);
            name.setForeground(Theme.TEXT);
            // The name column is pinned to 200 pixels so the stats text starts at the same x on
            // every row.
            name.setPreferredSize(new Dimension(200, 22));
            name.setMinimumSize(new Dimension(200, 22));
            name.setMaximumSize(new Dimension(200, 22));
            line.add(name);

            line.add(Box.createHorizontalStrut(10));
            JLabel rest = new JLabel(Lang.t("запусків: ") + e.starts
                    + Lang.t("   ·   у роботі: ") + GameStats.time(e.uptimeSeconds)
                    + Lang.t("   ·   пік онлайну: ") + e.peakOnline
                    + Lang.t("   ·   гравців: ") + e.players.size()
                    + top(e));
            rest.setFont(Theme.SMALL);
            rest.setForeground(Theme.TEXT_SOFT);
            line.add(rest);
            line.add(Box.createHorizontalGlue());
            card.add(line);
            card.add(Box.createVerticalStrut(6));
            shown++;
        }

        JLabel footnote = new JLabel(Lang.t("Час гравців рахується з консолі сервера — ")
                + Lang.t("від «joined the game» до «left the game»."));
        footnote.setFont(Theme.SMALL);
        footnote.setForeground(Theme.TEXT_DIM);
        footnote.setAlignmentX(LEFT_ALIGNMENT);
        card.add(footnote);

        // The cap is 116 for the heading, headline and footnote, plus 32 for each row; three
        // servers give 212.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 116 + shown * 32));
        return card;
    }

    private String top(ServerStats.Entry e) {
        // Only the first entry of topPlayers is used, with its seconds formatted as time; an empty
        // list adds nothing to the line.
        List<Map.Entry<String, Long>> top = e.topPlayers();
        if (top.isEmpty()) return "";
        Map.Entry<String, Long> first = top.get(0);
        return Lang.t("   ·   найбільше: ") + first.getKey() + " ("
                + GameStats.time(first.getValue()) + ")";
    }

    // ---- pieces ------------------------------------------------------------

    private Ui.Card card(String title) {
        // Every card stacks its children vertically inside 16-pixel top and bottom and 18-pixel
        // side padding.
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // A null title skips the heading and its strut; ownerRow uses this and then switches the
        // layout to horizontal.
        if (title != null) {
            JLabel heading = new JLabel(title);
            heading.setFont(Theme.H3);
            heading.setForeground(Theme.TEXT);
            heading.setAlignmentX(LEFT_ALIGNMENT);
            card.add(heading);
            card.add(Box.createVerticalStrut(10));
        }
        return card;
    }

    private JComponent number(String value, String caption) {
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        // The width bounds (120 minimum, 150 preferred, 190 maximum) let a row of seven blocks
        // share the width. The HTML caption wraps at 140 pixels under the value.
        box.setPreferredSize(new Dimension(150, 66));
        box.setMinimumSize(new Dimension(120, 66));
        box.setMaximumSize(new Dimension(190, 66));

        JLabel num = new JLabel(value);
        num.setFont(Theme.H2);
        num.setForeground(Theme.TEXT);
        num.setAlignmentX(LEFT_ALIGNMENT);
        JLabel cap = new JLabel("<html><body style='width:140px'>" + caption + "</body></html>");
        cap.setFont(Theme.SMALL);
        cap.setForeground(Theme.TEXT_DIM);
        cap.setAlignmentX(LEFT_ALIGNMENT);

        box.add(num);
        box.add(Box.createVerticalStrut(4));
        box.add(cap);
        return box;
    }

    private static String date(long millis) {
        // Non-positive millis show as a dash. Other values become the date in the system time
        // zone, printed by LocalDate.toString as year-month-day.
        return millis <= 0 ? "—"
                : Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    // ---- hand-drawn charts -------------------------------------------------

    /** Horizontal bars: title, fill relative to the top, exact time at the end. */
    private static final class Bars extends JComponent {

        /**
         * Each bar takes a fixed 26-pixel row, and the component's height is derived from that.
         */
        private static final int ROW = 26;
        private final List<GameStats.Bar> data;

        Bars(List<GameStats.Bar> data, int max) {
            // Longer lists are cut to the first `max` entries, so 12 bars with max 8 keep the
            // first 8 in their given order.
            this.data = data.size() > max ? data.subList(0, max) : data;
            setOpaque(false);
            setPreferredSize(new Dimension(700, height()));
            setMinimumSize(new Dimension(320, height()));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, height()));
        }

        /**
         * Never less than one row, so an empty list still gets 26 pixels of space.
         */
        int height() { return Math.max(ROW, data.size() * ROW); }

        @Override protected void paintComponent(Graphics g0) {
            if (data.isEmpty()) return;
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);

            // Bars are scaled against the largest value; starting at 1 keeps the division safe
            // when every value is 0.
            long top = 1;
            for (GameStats.Bar b : data) top = Math.max(top, b.seconds());

            final int LABEL = 190;
            final int VALUE = 90;
            int track = LABEL + 10;
            // The label column is 190 pixels, followed by a 10-pixel gap, the track, 10 more
            // pixels and 90 pixels for the time. At width 700 the track is 700 - 200 - 90 - 10 =
            // 400, and it never goes below 40.
            int barWidth = Math.max(40, getWidth() - track - VALUE - 10);
            g.setFont(Theme.SMALL);
            FontMetrics fm = g.getFontMetrics();

            for (int i = 0; i < data.size(); i++) {
                GameStats.Bar b = data.get(i);
                int y = i * ROW;
                // The baseline puts the text's height in the middle of the 26-pixel row.
                int base = y + (ROW - fm.getHeight()) / 2 + fm.getAscent();

                g.setColor(Theme.TEXT_SOFT);
                g.drawString(Theme.ellipsis(g, b.label(), LABEL), 0, base);

                g.setColor(Theme.INPUT);
                g.fill(new RoundRectangle2D.Float(track, y + 7, barWidth, 12, 6, 6));

                // A 3-pixel minimum keeps a very small value visible next to the largest one.
                float fill = Math.max(3, barWidth * ((float) b.seconds() / top));
                // The mix weight is i over the bar count, so colours move along the ACCENT to
                // ACCENT_2 mix from the first bar to the last without reaching weight 1.
                g.setColor(Theme.mix(Theme.ACCENT, Theme.ACCENT_2, (float) i / Math.max(1, data.size())));
                g.fill(new RoundRectangle2D.Float(track, y + 7, fill, 12, 6, 6));

                g.setColor(Theme.TEXT);
                g.drawString(GameStats.time(b.seconds()), track + barWidth + 10, base);
            }
            g.dispose();
        }
    }

    /** Vertical columns by hour or by weekday, peak highlighted. */
    private static final class Columns extends JComponent {

        private final long[] data;
        private final boolean hours;
        private final String[] days = {
            Lang.t("пн"), Lang.t("вт"), Lang.t("ср"), Lang.t("чт"), Lang.t("пт"), Lang.t("сб"), Lang.t("нд")
        };

        Columns(long[] data, boolean hours) {
            this.data = data;
            this.hours = hours;
            setOpaque(false);
            setPreferredSize(new Dimension(700, 104));
            setMinimumSize(new Dimension(320, 104));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);

            long peak = 1;
            for (long v : data) peak = Math.max(peak, v);

            int n = data.length;
            // Each value gets an equal slot, and its column is at most 26 pixels wide, centred in
            // the slot. With 24 hours over 700 pixels, a slot is about 29.2 pixels and a column
            // about 25.2.
            float slot = (float) getWidth() / n;
            float bar = Math.min(26f, slot - 4f);
            int top = 4;
            int bottom = getHeight() - 20;
            int h = bottom - top;

            g.setFont(Theme.SMALL);
            FontMetrics fm = g.getFontMetrics();

            for (int i = 0; i < n; i++) {
                float x = i * slot + (slot - bar) / 2;

                g.setColor(Theme.INPUT);
                g.fill(new RoundRectangle2D.Float(x, top, bar, h, 6, 6));

                // Heights are scaled to the largest value, and fills of 2 pixels or less are
                // skipped so no tiny sliver is drawn.
                float fill = h * ((float) data[i] / peak);
                if (fill > 2) {
                    // Every column equal to the peak gets the full accent colour, so ties are all
                    // highlighted.
                    g.setColor(data[i] == peak ? Theme.ACCENT : Theme.mix(Theme.ACCENT_DARK, Theme.ACCENT, 0.5f));
                    g.fill(new RoundRectangle2D.Float(x, top + h - fill, bar, fill, 6, 6));
                }

                // Hours: label every third tick; weekdays: every column.
                String tick = hours ? (i % 3 == 0 ? String.valueOf(i) : null) : days[i];
                if (tick != null) {
                    g.setColor(Theme.TEXT_DIM);
                    g.drawString(tick, x + (bar - fm.stringWidth(tick)) / 2, getHeight() - 5f);
                }
            }
            g.dispose();
        }
    }

    /** A year of daily play, one cell per day: brighter means more time that day. */
    private static final class Heat extends JComponent {

        private static final int CELL = 13;
        private static final int GAP = 3;
        private static final int WEEKS = 53;
        /**
         * Seven rows of a 13-pixel cell plus a 3-pixel gap, which is 112 pixels.
         */
        static final int HEIGHT = 7 * (CELL + GAP);

        private final Map<LocalDate, Long> byDay;

        Heat(Map<LocalDate, Long> byDay) {
            this.byDay = byDay;
            setOpaque(false);
            // 53 columns of 16 pixels set a 848-pixel minimum width.
            Dimension size = new Dimension(WEEKS * (CELL + GAP), HEIGHT);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, HEIGHT));
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);

            long peak = 1;
            // Shades are relative to the busiest day in the map; starting at 1 avoids dividing by
            // zero.
            for (long v : byDay.values()) peak = Math.max(peak, v);

            LocalDate today = LocalDate.now();
            // Monday of the oldest displayed week.
            LocalDate start = today.minusWeeks(WEEKS - 1).minusDays(today.getDayOfWeek().getValue() - 1L);

            // Columns are weeks from oldest to newest; rows run Monday to Sunday.
            for (int week = 0; week < WEEKS; week++) {
                for (int dow = 0; dow < 7; dow++) {
                    LocalDate day = start.plusWeeks(week).plusDays(dow);
                    // Days after today in the current week are left undrawn.
                    if (day.isAfter(today)) continue;

                    // Days with no entry count as zero seconds and get the empty-cell colour.
                    long seconds = byDay.getOrDefault(day, 0L);
                    int x = week * (CELL + GAP);
                    int y = dow * (CELL + GAP);

                    g.setColor(shade(seconds, peak));
                    g.fill(new RoundRectangle2D.Float(x, y, CELL, CELL, 4, 4));
                }
            }
            g.dispose();
        }

        private static Color shade(long seconds, long peak) {
            // Days without play use a fixed muted blend, separate from the played-day scale.
            if (seconds <= 0) return Theme.mix(Theme.INPUT, Theme.CARD, 0.35f);
            // Square root keeps light days visible next to the heavy ones.
            float k = Math.min(1f, (float) Math.sqrt((double) seconds / peak));
            return Theme.mix(Theme.ACCENT_DARK, Theme.ACCENT, k);
        }
    }
}
