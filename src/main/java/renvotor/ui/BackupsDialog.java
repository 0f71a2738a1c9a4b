/*
 * Shows a dialog that manages the world backups of one server instance. The user can list backups,
 * make one now, restore or delete the selected one, or open the backup folder. show builds the
 * list, a summary label and a note, then creates the dialog. A shared reload runnable refills the
 * list from Backups.list and updates the summary. The create and delete actions call it after
 * changing backups on disk. servers.isRunning decides whether creating needs a confirmation and
 * whether restoring is refused. open creates the folder before handing it to the desktop, and
 * reports failures only through logSink.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Files;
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

import renvotor.core.server.Backups;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/** Лаунчерні бекапи світу + відкриття довільної теки. */
final class BackupsDialog {
    /**
     * Only static entry points are used, so instances are never made.
     */
    private BackupsDialog() {
    }

    /**
     * logSink gets progress lines from Backups.create, Backups.prune and Backups.restore, plus
     * folder-open errors.
     */
    static void show(Window owner, ServerInstance inst, Servers servers, Consumer<String> logSink) {
        JList<Backups.Backup> list = new JList<>(new DefaultListModel<>());
        list.setOpaque(false);
        // Fully transparent colour (alpha 0) together with setOpaque(false) lets the card's input
        // background show through the list.
        list.setBackground(new Color(0, 0, 0, 0));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(32);
        // Each row shows the backup title on one side and its size formatted by Theme.humanBytes
        // on the other.
        list.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(b -> b.title(), b -> Theme.humanBytes(b.size())));

        // A single space keeps the label at text height until reload sets the real summary.
        JLabel info = new JLabel(" ");
        info.setFont(Theme.BODY_B);
        info.setForeground(Theme.TEXT_SOFT);

        JPanel page = new JPanel(new BorderLayout(0, 12));
        page.setOpaque(false);
        page.add(info, BorderLayout.NORTH);
        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        card.add(Ui.scroll(list), BorderLayout.CENTER);
        page.add(card, BorderLayout.CENTER);

        JLabel note = new JLabel(Lang.t("<html><body style='width:520px'>Відновлення замінює ")
                + Lang.t("поточний світ. Старий не видаляється, а відсувається в сусідню теку ")
                + Lang.t("з позначкою before-restore — якщо помилилися бекапом, воротття є. ")
                + Lang.t("Сервер під час відновлення має бути зупинений.</body></html>"));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        page.add(note, BorderLayout.SOUTH);

        // The dialog must exist before the buttons, because every action uses d as the parent of
        // its confirm and info popups.
        JDialog d = Dialogs.custom(owner, Lang.t("Бекапи світу: ") + inst.name, page, 720, 520);

        // Clears and refills the model, so deleted or pruned entries disappear. For example, three
        // backups give "3 шт. · разом " followed by their formatted total size; an empty list
        // shows the no-backups text instead.
        Runnable reload = () -> {
            ((DefaultListModel<Backups.Backup>) list.getModel()).clear();
            List<Backups.Backup> items = Backups.list(inst);
            for (Backups.Backup b : items) {
                ((DefaultListModel<Backups.Backup>) list.getModel()).addElement(b);
            }
            info.setText(items.isEmpty() ? Lang.t("Бекапів ще немає.")
                    : items.size() + Lang.t(" шт.   ·   разом ")
                            + Theme.humanBytes(Backups.totalSize(inst)));
        };
        // The first fill happens before the dialog is shown.
        reload.run();

        // ── нижні кнопки
        JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
        footer.setPreferredSize(new Dimension(600, 44));

        Ui.Btn create = new Ui.Btn(Lang.t("Зробити зараз"), Ui.Kind.PRIMARY, () -> {
            // On a running server a backup is still allowed, but only after confirmation;
            // declining returns with nothing created.
            if (servers.isRunning(inst.id)
                    && !Dialogs.confirm(d, Lang.t("Сервер працює"),
                            Lang.t("Бекап запущеного сервера збережеться станом на останнє автозбереження.\n")
                                    + Lang.t("Надійніше спершу зупинити сервер. Робимо все одно?"),
                            Lang.t("Робити"))) {
                return;
            }
            try {
                Backups.create(inst, logSink);
                // Pruning right after creation keeps at most inst.backupKeep backups, and the
                // number removed is logged only when it is positive.
                int rem = Backups.prune(inst, inst.backupKeep);
                if (rem > 0) {
                    logSink.accept(Lang.t("Прибрано старих бекапів: ") + rem);
                }
                reload.run();
            } catch (Exception ex) {
                // Some exceptions have a null message, so toString is used to still show the
                // exception type.
                Dialogs.info(d, Lang.t("Не вдалося зробити бекап"),
                        ex.getMessage() == null ? ex.toString() : ex.getMessage());
            }
        });
        create.fixed(180, 42).font(Theme.SMALL_B);

        Ui.Btn restore = new Ui.Btn(Lang.t("Відновити"), Ui.Kind.SOFT, () -> {
            // With no selection the button does nothing.
            Backups.Backup b = list.getSelectedValue();
            if (b == null) {
                return;
            }
            // Unlike creation, restore is refused outright while the server runs, with no option
            // to continue.
            if (servers.isRunning(inst.id)) {
                Dialogs.info(d, Lang.t("Спершу зупиніть сервер"),
                        Lang.t("Поки сервер працює, він тримає файли світу — замінити їх не вийде."));
                return;
            }
            if (!Dialogs.confirm(d, Lang.t("Відновити світ?"), b.title()
                    + Lang.t("\nПоточний світ буде відсунуто вбік, а не видалено."),
                    Lang.t("Відновити"))) {
                return;
            }
            try {
                Backups.restore(inst, b, logSink);
                Dialogs.info(d, Lang.t("Готово"), Lang.t("Світ відновлено."));
            } catch (Exception ex) {
                Dialogs.info(d, Lang.t("Не вдалося відновити"),
                        ex.getMessage() == null ? ex.toString() : ex.getMessage());
            }
        });
        restore.fixed(160, 42).font(Theme.SMALL_B);

        Ui.Btn delete = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, () -> {
            Backups.Backup b = list.getSelectedValue();
            if (b == null) {
                return;
            }
            if (!Dialogs.confirm(d, Lang.t("Видалити бекап?"), b.title(),
                    Lang.t("Видалити"))) {
                return;
            }
            // The list is reloaded right after deleting so the removed entry and the new total are
            // shown.
            Backups.delete(b);
            reload.run();
        });
        delete.fixed(150, 42).font(Theme.SMALL_B);

        Ui.Btn openFolder = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> open(Backups.dir(inst), logSink));
        openFolder.fixed(120, 42).font(Theme.SMALL_B);

        footer.add(create);
        footer.add(Box.createHorizontalStrut(10));
        footer.add(restore);
        footer.add(Box.createHorizontalStrut(10));
        footer.add(delete);
        footer.add(Box.createHorizontalStrut(10));
        footer.add(openFolder);
        // The glue takes the leftover width, pushing the close button to the right edge.
        footer.add(Box.createHorizontalGlue());

        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, d::dispose);
        close.fixed(140, 42);
        footer.add(close);

        d.getContentPane().add(footer, BorderLayout.SOUTH);
        // The dialog is shown only after the footer is added, so it appears complete.
        d.setVisible(true);
    }

    /** Відкрити теку в провіднику — створивши, щоб відкрилась навіть порожня. */
    static void open(Path dir, Consumer<String> logSink) {
        try {
            // Creating the directory first lets even a backup folder that was never used open; an
            // existing directory is left as is.
            Files.createDirectories(dir);
            // Any failure here, including a desktop that cannot open folders, falls into the catch
            // below.
            Desktop.getDesktop().open(dir.toFile());
        } catch (Exception ex) {
            // Errors are only logged, not shown in a popup.
            logSink.accept(Lang.t("Не вдалося відкрити теку: ") + ex.getMessage());
        }
    }
}
