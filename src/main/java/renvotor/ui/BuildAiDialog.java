/*
 * Shows a dialog where an AI chat proposes a pack plan, a card on the right redraws that plan each
 * time a new one arrives, and a button installs the plan into a new profile on a background
 * thread. The chat callback, the refresh routine, the install action, the Progress object, the
 * Close button and the window listener all share the single-element arrays declared first. These
 * arrays hold the latest plan, whether an install is running, and whether cancellation was asked
 * for. Results from the chat and the installer reach the widgets through Ui.later.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.BuildPlanner;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.util.Lang;

/**
 * "Build a pack with AI" — a chat on the left, the plan as it forms on the right,
 * and a button that installs the plan into a new profile.
 */
final class BuildAiDialog {

    private BuildAiDialog() {}

    /**
     * onCreated may be null and is then skipped. log is called straight from the install thread as
     * well as from Ui.later blocks, so it must accept calls from either.
     */
    static void show(Window owner, Profiles profiles, Servers servers, Settings settings,
                     VersionIndex index, Consumer<Profile> onCreated,
                     Consumer<String> log) {
        // The latest plan the AI has pitched.
        final BuildPlanner.Plan[] plan = {null};
        // Arrays let the lambdas below read and change these flags. busy blocks a second install
        // and keeps the button off during a refresh; done is what the Progress passed to the
        // installer polls.
        final boolean[] busy = {false};   // installing to a profile
        final boolean[] done = {false};   // cancellation requested

        JPanel right = new JPanel(); right.setOpaque(false);
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));

        Ui.Bar bar = new Ui.Bar(); bar.idle();

        JLabel note = new JLabel(" ");
        note.setFont(Theme.SMALL); note.setForeground(Theme.TEXT_DIM);

        Ui.Btn install = new Ui.Btn(Lang.t("Зібрати"), Ui.Kind.PRIMARY, null);
        install.fixed(200, 44); install.setOn(false);

        // The chat callback is built before the refresh lambda exists, so it reaches it through
        // this holder. The holder is filled below, before the dialog is shown.
        Runnable[] refresh = new Runnable[1];

        // ── Chat (left) ─────────────────────────────────────────────────────
        AiChat chat = new AiChat(BuildPlanner.conversation(profiles, servers, settings, index, p -> Ui.later(() -> {
            // Each plan replaces the previous one outright; the install action uses whichever plan
            // is newest when the button is clicked.
            plan[0] = p;
            refresh[0].run();
        })), List.of(
                Lang.t("Легка збірка для слабкого ноутбука: більше FPS, мінікарта, без зайвого"),
                Lang.t("Технологічна збірка з механізмами й автоматизацією для гри з друзями"),
                Lang.t("Красива збірка з шейдерами, реалістичною водою й новими біомами"),
                Lang.t("Пригодницька збірка: підземелля, боси, нові моби й зброя")),
                Lang.t("Опишіть збірку мрії"),
                Lang.t("Напишіть, у що хочете грати: жанр, улюблені моди, чи потрібні шейдери, наскільки потужний комп'ютер. ")
                        + Lang.t("Помічник сам підбере версію гри, завантажувач і сумісні моди з каталогу Modrinth — а ви побачите план перед встановленням."));
        JPanel leftWrap = new JPanel(new BorderLayout(16, 0)); leftWrap.setOpaque(false);
        leftWrap.add(chat, BorderLayout.CENTER);

        // ── Plan (right) ────────────────────────────────────────────────────
        Ui.Card card = new Ui.Card();
        card.setLayout(new BorderLayout(0, 10));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        card.setPreferredSize(new Dimension(380, 100));

        JPanel col = new Ui.Column(); col.add(right, BorderLayout.NORTH);
        card.add(Ui.scroll(col), BorderLayout.CENTER);

        JPanel bottom = new JPanel(); bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        install.setAlignmentX(Component.LEFT_ALIGNMENT);
        bottom.add(bar); bottom.add(Box.createVerticalStrut(6)); bottom.add(note);
        bottom.add(Box.createVerticalStrut(8)); bottom.add(install);
        card.add(bottom, BorderLayout.SOUTH);

        leftWrap.add(card, BorderLayout.EAST);

        // ── Dialog ──────────────────────────────────────────────────────────
        int dw = owner == null ? 1120 : Math.min(1200, Math.max(900, owner.getWidth() - 100));
        int dh = owner == null ? 760 : Math.min(860, Math.max(600, owner.getHeight() - 60));
        JDialog dialog = Dialogs.custom(owner, Lang.t("Зібрати збірку з ШІ"), leftWrap, dw, dh);

        // Rebuilds the whole plan column on every call; removeAll drops the rows of the previous
        // plan first.
        refresh[0] = () -> {
            right.removeAll();
            BuildPlanner.Plan current = plan[0];
            boolean ready = current != null;
            if (current == null) {
                right.add(caption(Lang.t("ПЛАН ЗБІРКИ"))); right.add(Box.createVerticalStrut(10));
                JComponent empty = text(Lang.t("Тут з'явиться план, щойно помічник його складе: версія гри, завантажувач, пам'ять і кожен мод із поясненням."),
                        Theme.SMALL, Theme.TEXT_DIM, 320);
                right.add(empty);
            } else {
                right.add(caption(Lang.t("ПЛАН ЗБІРКИ"))); right.add(Box.createVerticalStrut(8));
                JLabel name = new JLabel(current.name()); name.setFont(Theme.H3); name.setForeground(Theme.TEXT);
                name.setAlignmentX(Component.LEFT_ALIGNMENT); right.add(name);

                right.add(Box.createVerticalStrut(4));
                JLabel line = new JLabel("Minecraft " + current.minecraft() + "   ·   " + current.loader().title + "   ·   " + Forecast.gb(current.ramMb()));
                line.setFont(Theme.SMALL_B); line.setForeground(Theme.ACCENT);
                line.setAlignmentX(Component.LEFT_ALIGNMENT); right.add(line);

                // A blank summary leaves out the paragraph and its spacing. The summary is escaped
                // because the label renders HTML.
                if (!current.summary().isBlank()) {
                    right.add(Box.createVerticalStrut(8));
                    right.add(text(Markdown.escape(current.summary()), Theme.SMALL, Theme.TEXT_SOFT, 320));
                }
                right.add(Box.createVerticalStrut(12));
                right.add(caption(Lang.t("СКЛАД") + "  ·  " + current.items().size())); right.add(Box.createVerticalStrut(6));
                for (BuildPlanner.Item item : current.items()) {
                    // Only these two types get a tag. Any other type yields an empty string, and
                    // no tag is added to the row.
                    String type = switch (item.type()) {
                        case "shader" -> Lang.t("шейдер");
                        case "resourcepack" -> Lang.t("ресурспак");
                        default -> "";
                    };
                    // Title and reason are escaped before going into the HTML. A blank reason
                    // drops the second line entirely.
                    JComponent row = text(
                            "<b>" + Markdown.escape(item.title()) + "</b>"
                                    + (type.isEmpty() ? "" : "  <font color='" + Markdown.hex(Theme.TEXT_DIM) + "'>" + type + "</font>")
                                    + (item.reason().isBlank() ? "" : "<br><font color='" + Markdown.hex(Theme.TEXT_DIM) + "'>" + Markdown.escape(item.reason()) + "</font>"),
                            Theme.SMALL, Theme.TEXT, 320);
                    right.add(row); right.add(Box.createVerticalStrut(7));
                }
            }
            // The button is enabled only when a plan exists and no install is running. The hint
            // text is reset only then, so progress or error text stays on screen during and after
            // an install.
            install.setOn(ready && !busy[0]);
            if (ready && !busy[0]) {
                note.setForeground(Theme.TEXT_DIM);
                note.setText(Lang.t("Окрема тека, моди з каталогу Modrinth. Можна ще попросити змін."));
            }
            right.revalidate(); right.repaint();
        };
        refresh[0].run();

        // ── Installing ──────────────────────────────────────────────────────
        Progress pr = new Progress() {
            @Override public void status(String s) { Ui.later(() -> note.setText(s)); }
            // A total of zero or less sends -1, the same value the install action sets before any
            // counts arrive. Otherwise the fraction is sent, e.g. 512 of 2048 bytes gives 0.25.
            @Override public void bytes(long d, long t) { Ui.later(() -> bar.setValue(t > 0 ? (float) d / t : -1f)); }
            @Override public void log(String m) { log.accept(m); }
            // done is set by Close during an install or when the window closes, so the installer
            // can stop at its next check.
            @Override public boolean cancelled() { return done[0]; }
        };

        // ── Actions ─────────────────────────────────────────────────────────
        install.setAction(() -> {
            // This guard ignores repeated clicks while an install runs and clicks before any plan
            // exists.
            if (busy[0] || plan[0] == null) return;
            // Clearing done keeps an earlier cancellation from stopping this new run.
            busy[0] = true; done[0] = false;
            install.setOn(false); install.setText(Lang.t("Збираємо…")); bar.setValue(-1);
            note.setForeground(Theme.TEXT_SOFT); note.setText(Lang.t("Починаємо…"));
            // The plan is captured here, so plans the chat sends during the install do not change
            // what is being installed.
            final BuildPlanner.Plan p = plan[0];
            // The thread is a daemon, so it does not keep the JVM alive on its own.
            Thread th = new Thread(() -> {
                try {
                    BuildPlanner.Result res = BuildPlanner.install(p, profiles, settings, index, pr);
                    Ui.later(() -> {
                        // The profile is registered and the dialog disposed before any report of
                        // items that failed to install. onCreated runs last, after that report has
                        // been shown.
                        profiles.add(res.profile());
                        log.accept(Lang.t("Створено збірку «") + res.profile().name + Lang.t("» за планом помічника"));
                        dialog.dispose();
                        if (!res.missed().isEmpty()) {
                            Dialogs.info(owner, Lang.t("Збірку створено"),
                                    Lang.t("Не вдалося поставити: ") + String.join(", ", res.missed()) + "\n"
                                            + Lang.t("Решта на місці — збірку можна запускати."));
                        }
                        if (onCreated != null) onCreated.accept(res.profile());
                    });
                } catch (Progress.Cancelled c) {
                    // After a cancel, the button and bar return to their idle state so the same
                    // plan can be installed again.
                    Ui.later(() -> { busy[0] = false; bar.idle(); install.setText(Lang.t("Зібрати")); install.setOn(true);
                        note.setText(Lang.t("Скасовано")); });
                } catch (Exception e) {
                    // Some exceptions carry no message; toString then supplies at least the
                    // exception type.
                    String m = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(Lang.t("Не вдалося зібрати збірку: ") + m);
                    Ui.later(() -> { busy[0] = false; bar.idle(); install.setText(Lang.t("Зібрати")); install.setOn(true);
                        note.setForeground(Theme.DANGER); note.setText(m); });
                }
            }, "ai-build-install"); th.setDaemon(true); th.start();
        });

        // ── Footer ──────────────────────────────────────────────────────────
        JPanel foot = new JPanel(); foot.setOpaque(false); foot.setLayout(new BoxLayout(foot, BoxLayout.X_AXIS));
        foot.setPreferredSize(new Dimension(700, 40));
        foot.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> {
            // During an install, Close only asks for cancellation. The dialog stays open until the
            // worker reports back, and Close clears busy through the cancel handler.
            if (busy[0]) { done[0] = true; note.setText(Lang.t("Скасовуємо…")); }
            else { chat.cancel(); dialog.dispose(); }
        });
        close.fixed(130, 38); foot.add(close);
        dialog.getContentPane().add(foot, BorderLayout.SOUTH);

        dialog.addWindowListener(new WindowAdapter() {
            // This also runs after the dispose that follows a successful install. If the window
            // closes while an install is still running, setting done lets the installer stop.
            @Override public void windowClosed(WindowEvent e) { chat.cancel(); done[0] = true; }
        });

        dialog.setVisible(true);
    }

    private static JComponent caption(String s) {
        JLabel l = new JLabel(s);
        l.setFont(Theme.SMALL_B); l.setForeground(Theme.TEXT_DIM); l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * The body width makes long text wrap at w pixels, 320 in every call here. The html argument
     * is inserted as is, so callers escape any text they did not build themselves.
     */
    private static JComponent text(String html, Font f, Color c, int w) {
        JLabel l = new JLabel("<html><body width='" + w + "'>" + html + "</body></html>");
        l.setFont(f); l.setForeground(c); l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }
}
