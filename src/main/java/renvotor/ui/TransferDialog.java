/*
 * Builds the two Swing flows that move launcher data through a zip archive. Export opens a dialog
 * with three toggles and a size estimate that is recomputed on every switch, asks for a
 * destination, then runs Transfer.export on a daemon thread. Restore first asks for a file and
 * inspects it with Transfer.peek. It lists what the archive holds in a confirmation, then runs
 * Transfer.restore on a daemon thread. Both threads send failures to the log consumer and to a
 * dialog passed through Ui.later; the remaining helpers only build layout pieces.
 */
package renvotor.ui;

import static renvotor.util.Lang.t;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Transfer;

/** Диалоги «Зберегти все в архів» (экспорт) и «Відновити з архіву» (импорт). */
final class TransferDialog {

    /**
     * The private constructor keeps the class a holder of static methods.
     */
    private TransferDialog() {}

    /** Экспорт. */
    static void export(Window owner, Consumer<String> log) {
        JPanel c = new JPanel();
        c.setOpaque(false);
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

        c.add(text(t("Архів забирає все, чого більше ніде немає: налаштування, збірки, ")
                + t("акаунти, друзів, сповіщення, статистику. Версії гри, бібліотеки та Java ")
                + t("не пакуються — на новому комп'ютері лаунчер завантажить їх сам.")));
        c.add(Box.createVerticalStrut(14));

        Ui.Toggle tWorlds  = new Ui.Toggle(true);
        Ui.Toggle tContent = new Ui.Toggle(true);
        Ui.Toggle tServers = new Ui.Toggle(true);

        JLabel estimate = new JLabel(" ");
        estimate.setFont(Theme.BODY_B);
        estimate.setForeground(Theme.ACCENT);
        estimate.setAlignmentX(Component.LEFT_ALIGNMENT);

        /* оценка пересчитывается при каждом переключении */
        Runnable recalc = () -> {
            // The estimate rereads all three toggles, the same values the export action reads
            // later, so the shown total matches the selection.
            long bytes = Transfer.estimate(new Transfer.What(
                    tWorlds.get(), tContent.get(), tServers.get()));
            estimate.setText(t("Разом: ") + Theme.humanBytes(bytes) + t("   (в архіві буде менше)"));
        };
        // The new value passed to each listener is ignored, because recalc rereads every toggle
        // itself.
        tWorlds.onChange(v -> recalc.run());
        tContent.onChange(v -> recalc.run());
        tServers.onChange(v -> recalc.run());

        c.add(toggleRow(tWorlds,  t("Світи одиночної гри")));
        c.add(toggleRow(tContent, t("Моди, ресурспаки й налаштування гри")));
        c.add(toggleRow(tServers, t("Власні сервери разом зі світами")));
        c.add(Box.createVerticalStrut(12));
        c.add(estimate);

        c.add(Box.createVerticalStrut(10));
        c.add(dim(t("В архіві лежать і токени ваших акаунтів Minecraft — ")
                + t("тримайте його при собі й не викладайте на людей.")));

        JDialog d = Dialogs.custom(owner, t("Зберегти все в архів"), c, 640, 430);
        // Runs once after the dialog exists so the label shows a figure instead of the blank
        // placeholder; all toggles start on, so the first total covers every group.
        recalc.run();

        JPanel btns = row();
        Ui.Btn cancel = new Ui.Btn(t("Скасувати"), Ui.Kind.GHOST, d::dispose);
        cancel.fixed(150, 42).font(Theme.SMALL_B);
        Ui.Btn go = new Ui.Btn(t("Зберегти архів"), Ui.Kind.PRIMARY, () -> {
            // A null path means no destination was picked, so the dialog stays open and nothing
            // starts.
            Path out = choose(d, true, Transfer.suggestedName());
            if (out == null) return;
            d.dispose();
            // The What is built inside the thread, after dispose, from the captured toggles, which
            // still hold the last selection.
            Thread t = new Thread(() -> {
                try {
                    Transfer.export(out,
                            new Transfer.What(tWorlds.get(), tContent.get(), tServers.get()),
                            log);
                    Ui.later(() -> Dialogs.info(owner,
                            t("Архів готовий"),
                            out.toString() + "\n\n"
                            + t("Перенесіть його на інший комп'ютер і відновіть там ")
                            + t("однією кнопкою в «Налаштуваннях».")));
                } catch (Exception e) {
                    // Falls back to toString when the exception has no message, so the user still
                    // sees something.
                    String m = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(t("Не вдалося зберегти архів: ") + m);
                    Ui.later(() ->
                            Dialogs.info(owner, t("Не вдалося зберегти архів"), m));
                }
            }, "transfer-export");
            // Daemon, so an unfinished transfer does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        });
        go.fixed(200, 42);

        btns.add(cancel);
        btns.add(Box.createHorizontalStrut(10));
        btns.add(go);
        d.getContentPane().add(btns, BorderLayout.SOUTH);

        d.setVisible(true);
    }

    /** Импорт. */
    static void restore(Window owner, Consumer<String> log, Runnable onDone) {
        // Restore has no dialog of its own; it opens the file picker directly.
        Path in = choose(owner, false, null);
        if (in == null) return;

        Transfer.Peek p;
        try {
            p = Transfer.peek(in);
        } catch (Exception e) {
            Dialogs.info(owner, t("Не схоже на наш архів"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        // An archive with zero files stops here with a notice and never reaches the confirmation.
        if (p.files() == 0) {
            Dialogs.info(owner, t("Архів порожній"), in.toString());
            return;
        }

        StringBuilder inside = new StringBuilder();
        if (p.settings()) inside.append(t("налаштування, "));
        if (p.profiles()) inside.append(t("збірки, "));
        if (p.friends())   inside.append(t("друзі, "));
        if (p.worlds())   inside.append(t("світи, "));
        if (p.servers())  inside.append(t("сервери, "));
        // Each appended part ends in two characters meant as a comma and space, and they are cut
        // off. For example, with settings and worlds set, "A, B, " becomes "A, B". When nothing
        // was appended the length is 0, so the fallback text is used.
        String what = inside.length() > 2 ? inside.substring(0, inside.length() - 2) : t("невідомо що");

        // Declining returns before any thread is created, so nothing is written.
        if (!Dialogs.confirm(owner, t("Відновити з архіву?"),
                t("Усередині: ") + what + "\n"
                + t("Файлів: ") + p.files() + "   ·   " + Theme.humanBytes(p.bytes()) + "\n\n"
                + t("Наявні файли з такими самими іменами буде замінено. ")
                + t("Після відновлення лаунчер треба перезапустити."),
                t("Відновити"))) return;

        Thread t = new Thread(() -> {
            try {
                int n = Transfer.restore(in, log);
                Ui.later(() -> {
                    Dialogs.info(owner, t("Готово"),
                            t("Відновлено файлів: ") + n + "\n\n"
                            + t("Закрийте лаунчер і відкрийте знову, щоб він прочитав нові дані."));
                    // onDone runs only after a successful restore, right after the notice, and may
                    // be null.
                    if (onDone != null) onDone.run();
                });
            } catch (Exception e) {
                String m = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(t("Не вдалося відновити: ") + m);
                Ui.later(() ->
                        Dialogs.info(owner, t("Не вдалося відновити"), m));
            }
        }, "transfer-restore");
        t.setDaemon(true);
        t.start();
    }

    /* ───── системный диалог выбора файла ───── */

    private static Path choose(Window owner, boolean save, String preset) {
        Path chosen = save
                ? FilePicker.save(owner, t("Куди зберегти архів"), preset)
                : FilePicker.open(owner, t("Який архів відновити"), "zip");
        // A null from the picker makes choose return null, which both callers treat as cancel.
        if (chosen == null) return null;
        if (save) {
            /* добавляем расширение .zip, если пользователь его не указал */
            String n = chosen.toString().toLowerCase(Locale.ROOT);
            // The check is case-insensitive via Locale.ROOT, so "Backup.ZIP" is kept while
            // "backup" becomes "backup.zip" in the same folder; paths for opening are never
            // changed.
            if (!n.endsWith(".zip")) chosen = chosen.resolveSibling(chosen.getFileName() + ".zip");
        }
        return chosen;
    }

    /* ───── мелкая вёрстка ───── */

    private static JPanel row() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        // The fixed 44-pixel height and the leading glue push the buttons to the right edge.
        p.setPreferredSize(new Dimension(600, 44));
        p.add(Box.createHorizontalGlue());
        return p;
    }

    private static JPanel toggleRow(Ui.Toggle tg, String label) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The 34-pixel maximum height stops BoxLayout from stretching rows vertically, while width
        // stays unbounded.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        p.add(tg);
        p.add(Box.createHorizontalStrut(12));
        JLabel l = new JLabel(label);
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_SOFT);
        p.add(l);
        p.add(Box.createHorizontalGlue());
        return p;
    }

    private static JLabel text(String s) {
        // The fixed body width in the HTML makes the label wrap at 560 pixels instead of growing
        // to one long line.
        JLabel l = new JLabel("<html><body style='width:560px'>" + s + "</body></html>");
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel dim(String s) {
        // Reuses text for wrapping and alignment, then overrides only the font and colour.
        JLabel l = text(s);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        return l;
    }
}
