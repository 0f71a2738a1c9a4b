/*
 * Builds the updates screen: a card with the installed version, a status line, a progress bar and
 * a row of action buttons, then a card for the update address and a start-up toggle, then a list
 * of release cards. The update check and the download each run on a daemon thread and post their
 * results back through Ui.later. The busy flag keeps a check and a download from overlapping.
 * refreshState rebuilds the action row from two inputs: Updater.pending(), which takes precedence,
 * and the available field that a successful check fills. The flow runs check, then download, then
 * restart.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.update.Changelog;
import renvotor.core.update.Release;
import renvotor.core.update.Updater;
import renvotor.util.Lang;

/** Updates: what's installed, newest available, every known version with what it changed, and an update
 *  source with buttons to fetch and apply. The downloaded update is applied only on an explicit "Restart". */
public final class UpdatesPanel extends JComponent {
    /**
     * Shared settings object: the address and the start-up flag are read from it and written back
     * with save() as soon as the user changes them.
     */
    private final Settings s;
    private final Consumer<String> log;

    /**
     * One status label reused by every state: refreshState, check, download progress and error
     * messages each overwrite its text and colour.
     */
    private final JLabel state    = new JLabel(" ");
    private final Ui.Bar bar      = new Ui.Bar();
    /**
     * Rebuilt from scratch by each refreshState call, so its buttons always match the current
     * state.
     */
    private final JPanel actions  = new JPanel();
    /**
     * Emptied and refilled by fillHistory; it starts with the bundled changelog and is replaced by
     * the merged list after a successful check.
     */
    private final JPanel history  = new JPanel();

    /** Called after the downloaded update has been applied and a restart is under way. */
    public Runnable onRestart;

    /**
     * Set before a worker thread starts and cleared inside the Ui.later callback, so a second
     * check or download is refused until the first one has reported back.
     */
    private volatile boolean busy;
    /**
     * Cleared when the address is saved and after a successful download, so an offer from an old
     * address or an already-fetched release is not shown again.
     */
    private Release available;          // newest version offered for download, if any

    public UpdatesPanel(Settings settings, Consumer<String> log) {
        this.s = settings; this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        JLabel title = new JLabel(Lang.t("Оновлення"));
        title.setFont(Theme.H2); title.setForeground(Theme.TEXT);
        add(title, BorderLayout.NORTH);

        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.add(currentCard());
        col.add(Box.createVerticalStrut(12));
        col.add(sourceCard());
        col.add(Box.createVerticalStrut(12));
        history.setOpaque(false);
        history.setLayout(new BoxLayout(history, BoxLayout.Y_AXIS));
        history.setAlignmentX(LEFT_ALIGNMENT);
        col.add(history);
        col.add(Box.createVerticalStrut(20));

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(col, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);

        // The history is drawn from the bundled changelog first, so the list is filled even when
        // no address is set or the check fails.
        fillHistory(Changelog.bundled());
        refreshState();
        // This is the only call with startup=true, which makes a failed start-up check restore the
        // normal state instead of showing a red error.
        if (s.updateOnStart && !s.updateUrl.isBlank()) check(true);
    }

    // ── "This version" card ──────────────────────────────────────────────

    private JComponent currentCard() {
        Ui.Card card = card(Lang.t("Ця версія"));

        JLabel ver = new JLabel("RenvoTor " + Updater.currentVersion());
        ver.setFont(Theme.H1);
        ver.setForeground(Theme.ACCENT);
        ver.setAlignmentX(LEFT_ALIGNMENT);
        card.add(ver);
        card.add(Box.createVerticalStrut(6));

        state.setFont(Theme.SMALL_B);
        state.setForeground(Theme.TEXT_SOFT);
        state.setAlignmentX(LEFT_ALIGNMENT);
        card.add(state);
        card.add(Box.createVerticalStrut(10));

        bar.setAlignmentX(LEFT_ALIGNMENT);
        // The height is capped at 6 so that BoxLayout does not stretch the bar to fill the card's
        // spare height; the same idea applies to the other maximum sizes below.
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.idle();
        card.add(bar);
        card.add(Box.createVerticalStrut(10));

        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        card.add(actions);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 220));
        return card;
    }

    /** Rebuild the action row to match what is pending / what is available. */
    private void refreshState() {
        // Old buttons are removed first; without this, each rebuild would append a second copy of
        // the row.
        actions.removeAll();
        // A downloaded but unapplied update wins over a merely available one, so the user is
        // offered Restart rather than a second download.
        Updater.Pending pending = Updater.pending();
        if (pending != null) {
            state.setForeground(Theme.ACCENT);
            state.setText(Lang.t("Завантажено версію ") + pending.version() +
                    Lang.t(" — вона стане на місце після перезапуску."));
            actions.add(button(Lang.t("Перезапустити й оновити"), Ui.Kind.PRIMARY, 240, this::restart));
            actions.add(Box.createHorizontalStrut(8));
            // Postpone drops the pending download; available is already null by then, so the
            // rebuild falls through to the blank-address or "check" branch.
            actions.add(button(Lang.t("Відкласти"), Ui.Kind.GHOST, 150, () -> {
                Updater.forget();
                log.accept(Lang.t("Завантажене оновлення прибрано."));
                refreshState();
            }));
        } else if (available != null) {
            state.setForeground(Theme.ACCENT);
            state.setText(Lang.t("Є новіша версія: ") + available.version());
            actions.add(button(Lang.t("Завантажити й оновити"), Ui.Kind.PRIMARY, 240, this::download));
            actions.add(Box.createHorizontalStrut(8));
            actions.add(button(Lang.t("Перевірити ще раз"), Ui.Kind.SOFT, 180, () -> check(false)));
        } else if (s.updateUrl.isBlank()) {
            state.setForeground(Theme.TEXT_DIM);
            state.setText(Lang.t("Адреси оновлень немає — лаунчер нікуди не ходить. ") +
                    Lang.t("Нижче видно історію версій цієї збірки."));
        } else {
            state.setForeground(Theme.TEXT_SOFT);
            state.setText(Lang.t("Остання версія. Востаннє перевіряли щойно."));
            actions.add(button(Lang.t("Перевірити оновлення"), Ui.Kind.SOFT, 220, () -> check(false)));
        }
        actions.add(Box.createHorizontalGlue());
        // Children were added and removed, so the row must be laid out and painted again for the
        // change to appear.
        actions.revalidate();
        actions.repaint();
    }

    /**
     * Every action button gets a fixed size with the given width and a height of 40, which fits
     * inside the row's 44-pixel maximum height.
     */
    private Ui.Btn button(String text, Ui.Kind kind, int width, Runnable action) {
        Ui.Btn b = new Ui.Btn(text, kind, action);
        b.fixed(width, 40).font(Theme.SMALL_B);
        return b;
    }

    // ── Source card ──────────────────────────────────────────────────────

    private JComponent sourceCard() {
        Ui.Card card = card(Lang.t("Джерело оновлень"));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        // The text passed here is a placeholder example; the real value comes from the settings on
        // the next line.
        Ui.Field url = new Ui.Field("https://api.github.com/repos/…/releases", 34);
        url.setText(s.updateUrl);
        url.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        row.add(url);
        row.add(Box.createHorizontalStrut(8));
        row.add(button(Lang.t("Зберегти"), Ui.Kind.SOFT, 150, () -> {
            // Trimming means an address of only spaces is stored as blank, which later counts as
            // "do not check".
            s.updateUrl = url.getText().trim();
            s.save();
            // Any offer found at the previous address is discarded before the state is redrawn.
            available = null;
            log.accept(s.updateUrl.isBlank() ? Lang.t("Адресу оновлень прибрано.")
                    : Lang.t("Адреса оновлень: ") + s.updateUrl);
            refreshState();
            if (!s.updateUrl.isBlank()) check(false);
        }));
        card.add(row);
        card.add(Box.createVerticalStrut(10));

        JPanel toggle = new JPanel();
        toggle.setOpaque(false);
        toggle.setLayout(new BoxLayout(toggle, BoxLayout.X_AXIS));
        toggle.setAlignmentX(LEFT_ALIGNMENT);
        toggle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        Ui.Toggle onStart = new Ui.Toggle(s.updateOnStart);
        // The setting is saved immediately, but it is read only in the constructor, so it affects
        // the next launch and not the current one.
        onStart.onChange(on -> { s.updateOnStart = on; s.save(); });
        toggle.add(onStart);
        toggle.add(Box.createHorizontalStrut(12));
        JLabel lab = new JLabel(Lang.t("Перевіряти оновлення при запуску"));
        lab.setFont(Theme.BODY);
        lab.setForeground(Theme.TEXT_SOFT);
        toggle.add(lab);
        toggle.add(Box.createHorizontalGlue());
        card.add(toggle);

        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Підходять релізи GitHub (api.github.com/repos/власник/репозиторій/releases) ") +
                Lang.t("або свій файл виду {\"versions\": [{\"version\", \"date\", \"notes\", \"url\", \"sha256\"}]}. ") +
                Lang.t("Порожнє поле означає «не перевіряти»: лаунчер тоді взагалі нікуди не звертається.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
        return card;
    }

    // ── Check ────────────────────────────────────────────────────────────

    private void check(boolean startup) {
        // Returns without doing anything while another check or download is running, or when there
        // is no address.
        if (busy || s.updateUrl.isBlank()) return;
        busy = true;
        // The address is captured so the callback can tell whether the user saved a different one
        // while this request was in flight.
        String url = s.updateUrl;
        // -1 is the same value the download progress uses when the total size is unknown.
        bar.setValue(-1f);
        state.setForeground(Theme.TEXT_SOFT);
        state.setText(Lang.t("Питаємо про оновлення…"));

        Thread t = new Thread(() -> {
            try {
                // Remote releases are merged with the bundled ones; an IOException or
                // RuntimeException from the remote fetch lands in the catch below.
                List<Release> all = Changelog.merged(Changelog.bundled(), Changelog.remote(url));
                // next is null when nothing in the list is newer than the running version, and
                // refreshState then shows the "latest version" branch.
                Release next = Changelog.newest(all, Updater.currentVersion());
                Ui.later(() -> {
                    busy = false;
                    bar.idle();
                    // The address changed while this check ran, so its result is dropped and
                    // the current address is checked instead.
                    if (!url.equals(s.updateUrl)) { refreshState(); check(false); return; }
                    available = next;
                    fillHistory(all);
                    refreshState();
                    if (next != null) {
                        log.accept(Lang.t("Є новіша версія лаунчера: ") + next.version());
                    }
                });
            } catch (IOException | RuntimeException ex) {
                // Some exceptions carry no message, so toString() is used instead, which at least
                // gives the exception's class name.
                String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                // log is called here on the worker thread, outside Ui.later.
                log.accept(Lang.t("Оновлення не перевірили: ") + msg);
                Ui.later(() -> {
                    busy = false;
                    bar.idle();
                    if (!url.equals(s.updateUrl)) { refreshState(); check(false); return; }
                    // A manual check shows the shortened error in red, while a start-up check
                    // stays quiet and simply redraws the normal state.
                    if (!startup) {
                        state.setForeground(Theme.DANGER);
                        state.setText(Lang.t("Не вдалося перевірити: ") + shorten(msg));
                    } else {
                        refreshState();
                    }
                });
            }
        }, "update-check");
        // As a daemon thread it does not keep the JVM running if the window closes mid-request.
        t.setDaemon(true);
        t.start();
    }

    private void download() {
        if (busy || available == null) return;
        // The thread works on this captured release rather than reading the field, which the UI
        // side may set to null.
        Release target = available;
        busy = true;
        bar.setValue(-1f);
        state.setForeground(Theme.ACCENT);
        state.setText(Lang.t("Завантажуємо ") + target.version() + "…");

        // The adapter feeds download progress into the panel: status text and byte counts go
        // through Ui.later, log lines go straight to the log consumer, and cancelled() returning
        // false means the download is never stopped from here.
        Progress p = new Progress() {
            @Override public void status(String line) { Ui.later(() -> state.setText(line)); }
            @Override public void bytes(long done, long total) {
                // For example, done=512 and total=2048 give 0.25, while total=0 (size unknown)
                // gives -1 and the bar shows the unknown-size state.
                Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1f));
            }
            @Override public void log(String line) { UpdatesPanel.this.log.accept(line); }
            @Override public boolean cancelled() { return false; }
        };
        Thread t = new Thread(() -> {
            try {
                Updater.download(target, p);
                // On success the offer is cleared and refreshState shows the Restart row if
                // Updater.pending() now reports the downloaded version.
                Ui.later(() -> { busy = false; bar.idle(); available = null; refreshState(); });
            } catch (IOException | RuntimeException ex) {
                String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                log.accept(Lang.t("Оновлення не завантажилося: ") + msg);
                Ui.later(() -> {
                    busy = false; bar.idle();
                    state.setForeground(Theme.DANGER);
                    state.setText(shorten(msg));
                });
            }
        }, "update-download");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on the thread that handles the button click; if applying fails, a dialog and a log line
     * report it and onRestart is not called.
     */
    private void restart() {
        try {
            Updater.applyAndRestart();
        } catch (IOException | RuntimeException ex) {
            String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Оновити не вийшло"), msg);
            log.accept(Lang.t("Оновлення не застосувалося: ") + msg);
            return;
        }
        log.accept(Lang.t("Перезапускаємося з новою версією…"));
        if (onRestart != null) onRestart.run();
    }

    // ── History ──────────────────────────────────────────────────────────

    private void fillHistory(List<Release> releases) {
        history.removeAll();
        JLabel head = new JLabel(Lang.t("Історія версій"));
        head.setFont(Theme.H3);
        head.setForeground(Theme.TEXT);
        head.setAlignmentX(LEFT_ALIGNMENT);
        history.add(head);
        history.add(Box.createVerticalStrut(10));

        // On an empty list the header stays and a hint replaces the cards.
        if (releases.isEmpty()) {
            history.add(hint(Lang.t("Історії версій немає — файл changelog.json не потрапив у збірку.")));
        }
        for (Release r : releases) {
            history.add(releaseCard(r));
            history.add(Box.createVerticalStrut(10));
        }
        history.revalidate();
        history.repaint();
    }

    private JComponent releaseCard(Release r) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // The installed release is found by exact string match with the running version; it gets
        // the accent colour and an extra label.
        boolean current = r.version().equals(Updater.currentVersion());

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        JLabel v = new JLabel(r.version());
        v.setFont(Theme.H3);
        v.setForeground(current ? Theme.ACCENT : Theme.TEXT);
        top.add(v);
        top.add(Box.createHorizontalStrut(10));
        // A release without a date shows an empty label, which keeps the top row's layout the
        // same.
        JLabel date = new JLabel(r.date() == null ? "" : r.date());
        date.setFont(Theme.SMALL);
        date.setForeground(Theme.TEXT_DIM);
        top.add(date);
        if (current) {
            top.add(Box.createHorizontalStrut(10));
            JLabel now = new JLabel(Lang.t("встановлена"));
            now.setFont(Theme.SMALL_B);
            now.setForeground(Theme.ACCENT);
            top.add(now);
        }
        top.add(Box.createHorizontalGlue());
        card.add(top);

        if (!r.title().isBlank()) {
            card.add(Box.createVerticalStrut(6));
            // The fixed body width makes the HTML label wrap long titles instead of growing the
            // card sideways.
            JLabel t = new JLabel("<html><body style='width:640px'>" + escape(r.title()) + "</body></html>");
            t.setFont(Theme.BODY_B);
            t.setForeground(Theme.TEXT_SOFT);
            t.setAlignmentX(LEFT_ALIGNMENT);
            card.add(t);
        }
        for (String note : r.notes()) {
            card.add(Box.createVerticalStrut(6));
            // Each note goes through hint, so it is escaped and wrapped the same way as the other
            // hint text.
            card.add(hint("•  " + note));
        }
        return card;
    }

    // ── Shared bits ──────────────────────────────────────────────────────

    private Ui.Card card(String title) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        JLabel h = new JLabel(title);
        h.setFont(Theme.H3);
        h.setForeground(Theme.TEXT);
        h.setAlignmentX(LEFT_ALIGNMENT);
        card.add(h);
        card.add(Box.createVerticalStrut(10));
        return card;
    }

    /**
     * Text is escaped before it goes into the HTML wrapper, and the 640-pixel width makes long
     * hints wrap inside the card.
     */
    private JLabel hint(String text) {
        JLabel l = new JLabel("<html><body style='width:640px'>" + escape(text) + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Remote titles and notes are placed inside <html> labels, so markup characters are escaped.
     * "&" must be replaced first, or the "&" in "&lt;" and "&gt;" would be escaped again. null
     * gives an empty string.
     */
    private static String escape(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Keeps error text short enough for the status line: a 150-character message becomes its first
     * 110 characters plus "…", while one of 110 characters or fewer is returned unchanged.
     */
    private static String shorten(String v) {
        return v.length() > 110 ? v.substring(0, 110) + "…" : v;
    }
}
