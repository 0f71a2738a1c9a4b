/*
 * Opens a file in a modal-style editor dialog and writes it back on Save. The file is read once
 * before the dialog is built; a missing or non-regular file opens as empty text. charsetFor picks
 * the encoding from the file name, and the same choice is used for reading and writing so the
 * bytes round-trip. show returns true only if a save succeeded.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import renvotor.util.Lang;

/**
 * Просмотр и правка текстового файла.
 *
 * Файлы .properties читаем и пишем в ISO‑8859‑1, остальные — в UTF‑8.
 */
public final class TextFileDialog {

    private TextFileDialog() { }

    /**
     * Case-sensitive suffix check on the name alone: "server.properties" gives ISO-8859-1, while
     * "a.PROPERTIES" or "a.txt" gives UTF-8.
     */
    private static Charset charsetFor(Path file) {
        return file.getFileName().toString().endsWith(".properties")
                ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
    }

    /** false — человек закрыл окно, ничего не сохранив. */
    public static boolean show(Window owner, Path file, Consumer<String> toast) {
        String initial;
        try {
            // A path that is not a regular file, such as a missing file, gives an empty editor
            // instead of an error; saving then creates the file.
            initial = Files.isRegularFile(file)
                    ? new String(Files.readAllBytes(file), charsetFor(file)) : "";
        } catch (IOException e) {
            // getMessage can be null, so the exception's toString is shown instead; on a read
            // failure no editor opens and the result is false.
            Dialogs.info(owner, Lang.t("Не вдалося прочитати файл"),
                    file + "\n" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return false;
        }

        // Set only by a successful save, so Cancel, closing the window or a failed save all return
        // false.
        boolean[] saved = { false };
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BorderLayout(0, 10));

        JTextArea area = new JTextArea(initial);
        area.setFont(Theme.MONO);
        area.setBackground(Theme.INPUT);
        area.setForeground(Theme.TEXT);
        area.setCaretColor(Theme.ACCENT);
        area.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
        area.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        // Line wrapping is off so each file line stays on one row and the layout of config text is
        // kept.
        area.setLineWrap(false);
        Ui.Card box = new Ui.Card().bg(Theme.INPUT);
        box.setLayout(new BorderLayout());
        box.add(Ui.scroll(area), BorderLayout.CENTER);
        body.add(box, BorderLayout.CENTER);

        JLabel where = new JLabel(file.toString());
        where.setFont(Theme.SMALL);
        where.setForeground(Theme.TEXT_DIM);
        body.add(where, BorderLayout.NORTH);

        JDialog dialog = Dialogs.custom(owner, file.getFileName().toString(), body, 760, 620);

        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        bar.setPreferredSize(new Dimension(600, 44));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        bar.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, dialog::dispose);
        cancel.fixed(150, 42);
        Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, null);
        save.fixed(200, 42);
        save.setAction(() -> {
            try {
                // Missing parent folders are created first so saving a new file into a nonexistent
                // directory works.
                Files.createDirectories(file.getParent());
                // Overwrites the whole file; with ISO-8859-1, getBytes replaces characters outside
                // that charset with '?'.
                Files.write(file, area.getText().getBytes(charsetFor(file)));
                saved[0] = true;
                toast.accept(Lang.t("Збережено файл ") + file.getFileName());
                // The dialog closes only after a successful write; on IOException it stays open
                // with the edited text so the user can retry.
                dialog.dispose();
            } catch (IOException e) {
                Dialogs.info(dialog, Lang.t("Не вдалося зберегти"),
                        e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
        bar.add(cancel);
        bar.add(Box.createHorizontalStrut(10));
        bar.add(save);
        dialog.getContentPane().add(bar, BorderLayout.SOUTH);
        dialog.setVisible(true);
        return saved[0];
    }
}
