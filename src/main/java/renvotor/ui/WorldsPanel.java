/*
 * Builds the Swing tab that shows the worlds of one game folder at a time. The folders come from
 * the shared game folder plus each profile's folder. reload() rebuilds the whole column: folder
 * chips, a backup settings card and a placeholder. It then lists worlds on a daemon thread and
 * passes the result to fill through Ui.later, but only if no newer reload has bumped the
 * generation counter in the meantime. Chip clicks, the refresh button, the backups dialog and
 * finished copy or delete threads all call reload again. The backup toggle and keep field write
 * straight into the shared Settings object and save it on each change.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/**
 * Worlds tab: lists the worlds of one game folder with their backups, and lets them be
 * copied to another folder or deleted.
 */
public final class WorldsPanel extends JComponent {

    /** A game folder whose worlds can be shown, with the title of its chip. */
    private record Source(String title, Path dir) {
    }

    /**
     * Profiles and settings are read again on every reload to rebuild the folder list. Settings is
     * also written by the backup card, and log receives the messages from copy, delete and the
     * backup toggle.
     */
    private final Profiles profiles;
    private final Settings settings;
    private final Consumer<String> log;

    /**
     * Reload empties and refills the column, which holds everything below the header. Reload also
     * clears the counter, and fill sets it to the world count and total size.
     */
    private final JPanel column = new JPanel();
    private final JLabel counter = new JLabel();

    /** Index of the shown folder in {@link #sources()}; -1 until one is chosen. */
    private int source = -1;
    /** Bumped on every reload so that a scan overtaken by a newer one drops its result. */
    private int generation;

    /**
     * The constructor ends by calling reload, so the first scan of the saves folder starts as soon
     * as the panel exists.
     */
    public WorldsPanel(Profiles profiles, Settings settings, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        // The column stacks its cards from the top; placed at the north of the body, it keeps
        // their natural height instead of stretching them over the free space.
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        Ui.Column body = new Ui.Column();
        body.add(column, BorderLayout.NORTH);
        add(Ui.scroll(body), BorderLayout.CENTER);

        reload();
    }

    private JComponent header() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Capping the height at 46 keeps the vertical BorderLayout north slot from growing the
        // header row.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel t = new JLabel(Lang.t("Світи"));
        t.setFont(Theme.H2);
        t.setForeground(Theme.TEXT);
        row.add(t);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        // Refresh reruns reload, which keeps the chosen folder as long as its index is still
        // within the rebuilt list.
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, this::reload);
        refresh.fixed(140, 40).font(Theme.SMALL_B);
        row.add(refresh);
        return row;
    }

    public void reload() {
        List<Source> all = sources();
        // The stored value is an index, not a path. If the list shrank, for example index 3 with
        // only 2 folders, it falls back to defaultSource.
        if (source < 0 || source >= all.size()) source = defaultSource(all);
        // sources() always puts the shared folder at index 0, and defaultSource only returns 0 or
        // an index it found, so this get is always in range.
        Source shown = all.get(source);

        // Folder chips are only shown when there is more than one folder to pick from.
        column.removeAll();
        if (all.size() > 1) {
            column.add(chips(all));
            column.add(Box.createVerticalStrut(14));
        }
        column.add(backupCard(shown));
        column.add(Box.createVerticalStrut(16));
        column.add(caption(Lang.t("СВІТИ")));
        column.add(Box.createVerticalStrut(8));
        // The placeholder is kept in a local so the scan callback can remove exactly this
        // component and nothing else.
        JComponent pending = empty(Lang.t("Читаємо теку saves…"));
        column.add(pending);
        counter.setText("");
        column.revalidate();
        column.repaint();

        // Scanning the saves folder can be slow, so it runs off the event thread; a result
        // that arrives after a newer reload is discarded.
        int gen = ++generation;
        Thread scan = new Thread(() -> {
            // The scan reads the captured shown folder, so switching chips mid-scan cannot change
            // which folder this thread lists.
            List<World> worlds = Worlds.list(shown.dir());
            Ui.later(() -> {
                if (gen != generation) return;
                column.remove(pending);
                fill(shown, worlds);
            });
        }, "worlds-scan");
        // As a daemon, an unfinished scan does not keep the JVM running when the window closes.
        scan.setDaemon(true);
        scan.start();
    }

    /** Paints whichever list this folder has. */
    private void fill(Source source, List<World> worlds) {
        // The sizes of all listed worlds are summed here. For worlds of 120 MB and 30 MB, the
        // counter shows "2" followed by humanBytes of the 150 MB total. An empty folder leaves the
        // counter blank, as reload cleared it.
        long bytes = 0;
        if (worlds.isEmpty()) {
            column.add(empty(Lang.t("Тут ще немає жодного світу. Він з'явиться після першої гри.")));
        } else {
            for (World w : worlds) {
                column.add(worldCard(source, w));
                column.add(Box.createVerticalStrut(8));
                bytes += w.size();
            }
            counter.setText(worlds.size() + Lang.t(" шт.   ·   разом ")
                    + Theme.humanBytes(bytes));
        }
        // The trailing strut leaves free space below the last card inside the scroll view.
        column.add(Box.createVerticalStrut(24));
        column.revalidate();
        column.repaint();
    }

    /**
     * One world: title, version, game mode, difficulty and cheats, then size, last play and
     * seed, with buttons for its backups, copying, opening its folder and deleting it.
     */
    private JComponent worldCard(Source source, World w) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum height stops the vertical BoxLayout of the column from stretching each world
        // card over spare space.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));

        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        // The minimum size keeps the text block from being squeezed to nothing when the four
        // fixed-width buttons claim the row.
        info.setMinimumSize(new Dimension(150, 62));

        JLabel title = new JLabel(w.title());
        title.setFont(Theme.BODY_B);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(LEFT_ALIGNMENT);
        info.add(title);
        info.add(Box.createVerticalStrut(4));

        StringBuilder facts = new StringBuilder();
        // A blank version is skipped along with its separator, so the line then starts with the
        // game mode.
        if (!w.version().isBlank()) facts.append(w.version()).append("   ·   ");
        facts.append(w.gameModeText()).append("   ·   ").append(w.difficultyText());
        if (w.cheats()) facts.append("   ·   ").append(Lang.t("команди"));
        JLabel details = new JLabel(facts.toString());
        details.setFont(Theme.SMALL);
        details.setForeground(Theme.TEXT_SOFT);
        details.setAlignmentX(LEFT_ALIGNMENT);
        info.add(details);
        info.add(Box.createVerticalStrut(3));

        // A seed of 0 is treated as no seed and its segment is left out. when() turns the
        // last-played time into text.
        JLabel meta = new JLabel(Theme.humanBytes(w.size()) + "   ·   " + when(w.lastPlayed())
                + (w.seed() == 0 ? "" : Lang.t("   ·   зерно ") + w.seed()));
        meta.setFont(Theme.SMALL);
        meta.setForeground(Theme.TEXT_DIM);
        meta.setAlignmentX(LEFT_ALIGNMENT);
        info.add(meta);
        card.add(info);
        card.add(Box.createHorizontalGlue());

        Ui.Btn backups = new Ui.Btn(Lang.t("Бекапи"), Ui.Kind.SOFT,
                () -> WorldBackupsDialog.show(SwingUtilities.getWindowAncestor(this), source.dir(), w, keep(), log, this::reload));
        backups.fixed(118, 34).font(Theme.SMALL_B);
        card.add(backups);
        card.add(Box.createHorizontalStrut(6));
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.GHOST, () -> copyWorld(source, w));
        copy.fixed(118, 34).font(Theme.SMALL_B);
        card.add(copy);
        card.add(Box.createHorizontalStrut(6));
        // This button opens the world's own folder, not the backups folder.
        Ui.Btn archive = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST, () -> BackupsDialog.open(w.dir(), log));
        archive.fixed(84, 34).font(Theme.SMALL_B);
        card.add(archive);
        card.add(Box.createHorizontalStrut(6));
        Ui.Btn del = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER, () -> deleteWorld(source, w));
        del.fixed(110, 34).font(Theme.SMALL_B);
        card.add(del);
        return card;
    }

    /**
     * Copies the world into the saves of another folder chosen by the user; the original
     * stays where it is.
     */
    private void copyWorld(Source source, World w) {
        List<Dialogs.Choice> targets = new ArrayList<>();
        for (Source s : sources()) {
            // The folder being shown is left out. Since sources() already removed duplicate paths,
            // each remaining choice is a different folder.
            if (s.dir().equals(source.dir())) continue;
            // The choice value is the path as text, and Path.of turns it back into a path once
            // picked.
            targets.add(new Dialogs.Choice(s.dir().toString(), s.title()));
        }
        // No other folder to copy into.
        if (targets.isEmpty()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Копіювати нікуди"),
                    Lang.t("Окремої теки має лише збірка, якій її задали в налаштуваннях. ")
                            + Lang.t("Поки тека одна на всіх, копія лягла б поруч сама на себе."));
            return;
        }

        String target = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                Lang.t("Куди скопіювати світ"),
                Lang.t("Світ «") + w.title() + Lang.t("» ляже в saves обраної теки. ")
                        + Lang.t("Оригінал лишиться на місці."),
                targets);
        // A null or blank answer means the dialog was cancelled, so nothing is copied.
        if (target == null || target.isBlank()) return;
        Path dest = Path.of(target);

        // The copy runs off the event thread. On success it logs the path returned by Worlds.copy
        // and reloads. On failure it uses getMessage, or toString when that is null, for both the
        // log line and the dialog.
        Thread t = new Thread(() -> {
            try {
                Path copy = Worlds.copy(w, dest);
                log.accept(Lang.t("Світ скопійовано: ") + copy);
                Ui.later(this::reload);
            } catch (Exception e) {
                String m = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(Lang.t("Не вдалося скопіювати світ: ") + m);
                Ui.later(() -> Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Не вдалося скопіювати"), m));
            }
        }, "world-copy");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Removes the world's folder for good. The confirmation tells whether backups remain to
     * get it back from.
     */
    private void deleteWorld(Source source, World w) {
        // Backups are counted by the world's folder name inside this game folder, before asking,
        // so the confirmation can say whether a restore is possible.
        int backups = WorldBackups.list(source.dir(), w.dir().getFileName().toString()).size();
        String backupLine = backups > 0
                ? Lang.t("Бекапів цього світу лишиться: ") + backups
                        + Lang.t(" — з них його можна повернути.")
                : Lang.t("Бекапів цього світу немає — повернути його буде нізвідки.");

        String msg = w.title() + "   ·   " + Theme.humanBytes(w.size()) + "\n\n" + backupLine;
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити світ?"), msg, Lang.t("Видалити"))) return;

        Thread t = new Thread(() -> {
            // Worlds.delete reports failure as false rather than throwing. The tab reloads either
            // way, so the list matches what is left on disk.
            boolean gone = Worlds.delete(w);
            log.accept(gone ? Lang.t("Світ видалено: ") + w.title()
                    : Lang.t("Світ видалити не вдалося — можливо, його тримає гра: ") + w.title());
            Ui.later(this::reload);
        }, "world-delete");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Settings for backing up a world before launch, how many backups to keep, and how much
     * space this folder's backups take.
     */
    private JComponent backupCard(Source source) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // Capping the height keeps the vertical BoxLayout of the column from stretching the card.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 176));

        JLabel t = new JLabel(Lang.t("БЕКАПИ"));
        t.setFont(Theme.SMALL_B);
        t.setForeground(Theme.TEXT_DIM);
        t.setAlignmentX(LEFT_ALIGNMENT);
        card.add(t);
        card.add(Box.createVerticalStrut(10));

        JPanel row = row();
        // The toggle starts from the stored setting, and each flip writes, saves and logs at once.
        Ui.Toggle toggle = new Ui.Toggle(settings.worldBackupOnLaunch);
        toggle.onChange(on -> {
            settings.worldBackupOnLaunch = on;
            settings.save();
            log.accept(on ? Lang.t("Бекап світу перед запуском увімкнено.")
                    : Lang.t("Бекап світу перед запуском вимкнено."));
        });
        row.add(toggle);
        row.add(Box.createHorizontalStrut(12));
        JLabel lbl = new JLabel(Lang.t("Пакувати світ перед запуском гри"));
        lbl.setFont(Theme.BODY);
        lbl.setForeground(Theme.TEXT_SOFT);
        row.add(lbl);
        row.add(Box.createHorizontalGlue());

        JLabel keepLabel = new JLabel(Lang.t("Зберігати останніх"));
        keepLabel.setFont(Theme.SMALL);
        keepLabel.setForeground(Theme.TEXT_DIM);
        row.add(keepLabel);
        row.add(Box.createHorizontalStrut(8));
        // The field is created with "5" and then overwritten with keep(), so it shows the clamped
        // stored value.
        Ui.Field keep = new Ui.Field("5", 3);
        keep.setText(String.valueOf(keep()));
        keep.setMaximumSize(new Dimension(70, 38));
        // Every document change saves, including partial input. Typing "12" stores 1 and then 12.
        // Clearing the field makes clampKeep("") fail to parse, so 5 is stored.
        keep.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { fire(); }
            @Override
            public void removeUpdate(DocumentEvent e) { fire(); }
            @Override
            public void changedUpdate(DocumentEvent e) { fire(); }
            private void fire() {
                settings.worldBackupKeep = clampKeep(keep.getText());
                settings.save();
            }
        });
        row.add(keep);
        card.add(row);
        card.add(Box.createVerticalStrut(10));

        JPanel foot = row();
        // The total backup size is read once when the card is built and only changes on the next
        // reload.
        long size = WorldBackups.totalSize(source.dir());
        JLabel used = new JLabel(size == 0 ? Lang.t("Бекапів у цій теці ще немає.")
                : Lang.t("Бекапи цієї теки займають ") + Theme.humanBytes(size));
        used.setFont(Theme.BODY);
        used.setForeground(size == 0 ? Theme.TEXT_DIM : Theme.ACCENT);
        foot.add(used);
        foot.add(Box.createHorizontalGlue());
        Ui.Btn archive = new Ui.Btn(Lang.t("Тека бекапів"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(WorldBackups.dir(source.dir()), log));
        archive.fixed(160, 34).font(Theme.SMALL_B);
        foot.add(archive);
        card.add(foot);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Перед запуском лаунчер пакує лише той світ, у який заходили останнім, ")
                + Lang.t("і лише якщо той змінився. Робити це під час гри марно: відкритий світ ")
                + Lang.t("дописується будь-якої миті, тож знімок вийшов би нецілісним.")));

        return card;
    }

    /**
     * The shared game folder first, then each profile's folder that is not listed yet.
     */
    private List<Source> sources() {
        List<Source> out = new ArrayList<>();
        // The shared folder is always first, which makes index 0 valid and the fallback for
        // defaultSource.
        out.add(new Source(Lang.t("Спільна тека"), settings.resolvedGameDir()));
        for (Profile p : profiles.all()) {
            Path dir = p.resolvedDir(settings);
            boolean seen = false;
            // Paths are compared by equality. A profile whose folder resolves to the shared one
            // gets no chip of its own. Three profiles with two on the shared folder give two
            // sources, so chips appear.
            for (Source s : out) if (s.dir().equals(dir)) seen = true;
            if (!seen) out.add(new Source(p.name, dir));
        }
        return out;
    }

    /** The active profile's folder if it is listed, otherwise the first one. */
    private int defaultSource(List<Source> all) {
        // With no active profile, or one whose folder is not listed, the first source is chosen.
        Profile active = profiles.active();
        if (active != null) {
            Path d = active.resolvedDir(settings);
            for (int i = 0; i < all.size(); i++) if (all.get(i).dir().equals(d)) return i;
        }
        return 0;
    }

    /** Chips for picking the shown folder, four to a row. */
    private JComponent chips(List<Source> all) {
        JPanel switcher = new JPanel();
        switcher.setOpaque(false);
        switcher.setLayout(new BoxLayout(switcher, BoxLayout.Y_AXIS));
        switcher.setAlignmentX(LEFT_ALIGNMENT);
        // Each chip row is 34 pixels tall, and (n + 3) / 4 rounds the row count up. For example, 5
        // sources give 2 rows, so 68.
        switcher.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34 * ((all.size() + 3) / 4)));

        final int PER_ROW = 4;
        JPanel line = null;
        for (int i = 0; i < all.size(); i++) {
            // A new row starts every four chips, and the previous row is added only then. The last
            // row is added after the loop with glue pushing its chips left.
            if (i % PER_ROW == 0) {
                if (line != null) switcher.add(line);
                line = row();
                line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            }
            // The copy of i is needed because the lambda can only capture an effectively final
            // value.
            final int at = i;
            Ui.Chip chip = new Ui.Chip(all.get(i).title(), i == source);
            // Clicking a chip changes the index and reloads. The new generation number makes any
            // scan still running for the old folder drop its result.
            chip.onToggle = () -> {
                source = at;
                reload();
            };
            line.add(chip);
            line.add(Box.createHorizontalStrut(8));
        }
        if (line != null) {
            line.add(Box.createHorizontalGlue());
            switcher.add(line);
        }
        return switcher;
    }

    /** How many backups to keep, taken from the settings and clamped. */
    private int keep() {
        // The stored number goes through the same parsing and clamping as typed text. A stored 0
        // becomes 1, and 80 becomes 50.
        return clampKeep(String.valueOf(settings.worldBackupKeep));
    }

    /**
     * Surrounding spaces are trimmed before parsing. Text that is not a number becomes 5, and the
     * result is clamped to 1..50. So " 7 " gives 7, "abc" gives 5 and "-3" gives 1.
     */
    private static int clampKeep(String raw) {
        int n;
        try {
            n = Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            n = 5;
        }
        return Math.max(1, Math.min(50, n));
    }

    /** When the world was last played: relative for the last week, a date before that. */
    private static String when(long ms) {
        // A timestamp of zero or less is taken to mean the world was never opened.
        if (ms <= 0) return Lang.t("ще не відкривали");
        // Integer division by the milliseconds in a day counts whole days. 30 hours ago gives 1,
        // "yesterday". A future timestamp gives 0 or less and falls into "today".
        long days = (System.currentTimeMillis() - ms) / 86_400_000L;
        if (days <= 0) return Lang.t("сьогодні");
        if (days == 1) return Lang.t("вчора");
        // Anything from 2 to 6 whole days is shown as a count of days ago.
        if (days < 7) return days + Lang.t(" дн. тому");
        // A week or more shows the local calendar date in the system time zone, in the ISO form
        // that LocalDate.toString produces.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private JPanel row() {
        JPanel r = new JPanel();
        r.setOpaque(false);
        r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
        r.setAlignmentX(LEFT_ALIGNMENT);
        // Capping rows at 40 pixels stops BoxLayout parents from stretching them vertically.
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        return r;
    }

    private JLabel caption(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL_B);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private JLabel hint(String html) {
        // Wrapping the text in HTML with a body width makes the label break the long hint over
        // several lines.
        JLabel l = new JLabel("<html><body width='560'>" + html + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** A quiet line standing in for a list that is not there (yet). */
    private JComponent empty(String text) {
        // empty() is used for both the loading placeholder in reload and the no-worlds message in
        // fill.
        Ui.Card box = new Ui.Card().bg(Theme.INPUT);
        box.setLayout(new BorderLayout());
        box.setBorder(BorderFactory.createEmptyBorder(22, 16, 22, 16));
        box.setAlignmentX(LEFT_ALIGNMENT);
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        JLabel l = new JLabel(text, JLabel.CENTER);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        box.add(l, BorderLayout.CENTER);
        return box;
    }
}
