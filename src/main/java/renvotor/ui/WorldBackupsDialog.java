/*
 * Builds and shows a dialog that manages the backups of one world, keyed by the last segment of
 * the world's directory path, with buttons to create, restore or delete a backup and to open the
 * backup folder. One shared refresh closure reloads the list model and the status line from
 * WorldBackups.list. Create and delete call refresh afterwards so the list follows what is on
 * disk. Restore does not refresh; it runs the optional afterRestore callback instead. Failures in
 * create and restore are shown in an info box rather than thrown out of the dialog.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.util.Lang;

/** Manager for the backups of one world. */
final class WorldBackupsDialog {

    private WorldBackupsDialog() {}

    /**
     * keep is the count handed to WorldBackups.prune after each new backup, log receives progress
     * text, and afterRestore may be null.
     */
    static void show(Window owner, Path backupRoot, World world, int keep,
                     Consumer<String> log, Runnable afterRestore) {
        // This directory name, not world.title(), is the key passed to list and prune.
        String worldName = world.dir().getFileName().toString();
        var model = new DefaultListModel<WorldBackups.Backup>();
        JList<WorldBackups.Backup> list = new JList<>(model);
        list.setOpaque(false);
        // A fully transparent background together with setOpaque(false) lets the card's
        // Theme.INPUT fill show behind the rows.
        list.setBackground(new Color(0, 0, 0, 0));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With a fixed height, Swing does not ask the renderer to size every cell.
        list.setFixedCellHeight(32);
        list.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(
                WorldBackups.Backup::title,
                backup -> Theme.humanBytes(backup.size())));

        // A single space gives the label one line of height before refresh sets the real text.
        JLabel status = new JLabel(" ");
        status.setFont(Theme.BODY_B);
        status.setForeground(Theme.TEXT_SOFT);
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setOpaque(false);
        panel.add(status, BorderLayout.NORTH);
        Ui.Card listCard = new Ui.Card().bg(Theme.INPUT);
        listCard.setLayout(new BorderLayout());
        listCard.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        listCard.add(Ui.scroll(list), BorderLayout.CENTER);
        panel.add(listCard, BorderLayout.CENTER);
        JLabel warning = new JLabel(Lang.t("<html><body style='width:520px'>Відновлення замінює ")
                + Lang.t("цей світ. Старий не видаляється, а відсувається в сусідню теку ")
                + Lang.t("з позначкою before-restore — якщо помилилися бекапом, вороття є. ")
                + Lang.t("Гру під час відновлення тримайте закритою.</body></html>"));
        warning.setFont(Theme.SMALL);
        warning.setForeground(Theme.TEXT_DIM);
        panel.add(warning, BorderLayout.SOUTH);

        JDialog dialog = Dialogs.custom(owner, Lang.t("Бекапи світу: ") + world.title(),
                panel, 820, 520);
        // Refills the model and sums the sizes. For example, backups of 1 MiB and 3 MiB give a
        // status of two items and a total of 4 MiB as formatted by Theme.humanBytes. An empty
        // result shows the no-backups text instead.
        Runnable refresh = () -> {
            model.clear();
            List<WorldBackups.Backup> backups = WorldBackups.list(backupRoot, worldName);
            long total = 0;
            for (var backup : backups) {
                model.addElement(backup);
                total += backup.size();
            }
            status.setText(backups.isEmpty() ? Lang.t("Бекапів цього світу ще немає.")
                    : backups.size() + Lang.t(" шт.   ·   разом ") + Theme.humanBytes(total));
        };
        // Runs once before the buttons exist and before the dialog is shown, so it opens with
        // current data.
        refresh.run();

        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setPreferredSize(new Dimension(600, 44));
        Ui.Btn create = new Ui.Btn(Lang.t("Зробити зараз"), Ui.Kind.PRIMARY, () -> {
            try {
                WorldBackups.create(backupRoot, world.dir(), log);
                // Prune runs only after create succeeds; if create throws, nothing is pruned and
                // the list is left as it was.
                int pruned = WorldBackups.prune(backupRoot, worldName, keep);
                if (pruned > 0) log.accept(Lang.t("Прибрано старих бекапів: ") + pruned);
                refresh.run();
            } catch (Exception e) {
                // The exception's toString stands in when it has no message, so the box is never
                // blank.
                Dialogs.info(dialog, Lang.t("Не вдалося зробити бекап"),
                        e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
        create.fixed(180, 42).font(Theme.SMALL_B);
        Ui.Btn restore = new Ui.Btn(Lang.t("Відновити"), Ui.Kind.SOFT, () -> {
            WorldBackups.Backup backup = list.getSelectedValue();
            // With no selection the click does nothing, which covers an empty list.
            if (backup == null) return;
            if (Dialogs.confirm(dialog, Lang.t("Відновити світ?"), backup.title() +
                    Lang.t("\nПоточний світ буде відсунуто вбік, а не видалено."),
                    Lang.t("Відновити"))) {
                try {
                    WorldBackups.restore(backupRoot, backup, log);
                    // A null afterRestore is skipped. The list itself is not reloaded here.
                    if (afterRestore != null) afterRestore.run();
                    Dialogs.info(dialog, Lang.t("Готово"), Lang.t("Світ відновлено."));
                } catch (Exception e) {
                    Dialogs.info(dialog, Lang.t("Не вдалося відновити"),
                            e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        });
        restore.fixed(160, 42).font(Theme.SMALL_B);
        Ui.Btn delete = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, () -> {
            WorldBackups.Backup backup = list.getSelectedValue();
            if (backup == null) return;
            if (Dialogs.confirm(dialog, Lang.t("Видалити бекап?"), backup.title(),
                    Lang.t("Видалити"))) {
                WorldBackups.delete(backup);
                // Reloads from disk so the row and the total drop the deleted backup.
                refresh.run();
            }
        });
        delete.fixed(150, 42).font(Theme.SMALL_B);
        Ui.Btn folder = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(WorldBackups.dir(backupRoot), log));
        folder.fixed(120, 42).font(Theme.SMALL_B);
        bar.add(create);
        bar.add(Box.createHorizontalStrut(10));
        bar.add(restore);
        bar.add(Box.createHorizontalStrut(10));
        bar.add(delete);
        bar.add(Box.createHorizontalStrut(10));
        bar.add(folder);
        // The glue takes the spare width, so the close button sits at the right edge.
        bar.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, dialog::dispose);
        close.fixed(140, 42);
        bar.add(close);
        dialog.getContentPane().add(bar, BorderLayout.SOUTH);
        // The bar is added before the dialog is made visible, so it is part of the first layout.
        dialog.setVisible(true);
    }
}
