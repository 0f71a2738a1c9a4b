/*
 * Shows a file's text in a read-only dialog with a find bar and buttons to copy the text, open the
 * file's folder in BackupsDialog, and close. show gets the text from read, which loads files up to
 * FULL_LIMIT whole and otherwise only their tail, behind a localized notice. If reading fails,
 * show reports the error through Dialogs.info and opens nothing. The find field drives search,
 * which highlights the next case-insensitive match and writes its outcome to a status label; size
 * supplies the human-readable size shown in the header.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import renvotor.util.Lang;
import renvotor.util.OS;

public final class TextViewDialog {
    /**
     * 2 MiB (2,097,152 bytes) does two jobs: files at or below it are read whole, and for larger
     * files it is the exact number of trailing bytes kept.
     */
    private static final long FULL_LIMIT = 2L * 1024 * 1024;

    private TextViewDialog() {}

    public static void show(Window parent, Path file, Consumer<String> toast) {
        String text;
        try {
            text = read(file);
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's toString is shown instead of
            // "null".
            Dialogs.info(parent, Lang.t("Не вдалося прочитати файл"), file + "\n" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return;
        }

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        JLabel path = new JLabel(file.toString() + "   ·   " + size(file));
        path.setFont(Theme.SMALL);
        path.setForeground(Theme.TEXT_DIM);
        body.add(path, BorderLayout.NORTH);

        JTextArea area = new JTextArea(text);
        area.setFont(Theme.MONO);
        area.setEditable(false);
        area.setBackground(Theme.INPUT);
        area.setForeground(Theme.TEXT);
        area.setCaretColor(Theme.ACCENT);
        area.setSelectionColor(Theme.alpha(Theme.ACCENT, 90));
        area.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        area.setLineWrap(true);
        area.setWrapStyleWord(false);
        area.setCaretPosition(0);

        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.add(Ui.scroll(area), BorderLayout.CENTER);
        body.add(card, BorderLayout.CENTER);

        JDialog dialog = Dialogs.custom(parent, file.getFileName().toString(), body, 900, 680);

        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        bar.setPreferredSize(new Dimension(700, 44));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Ui.Field find = new Ui.Field(Lang.t("знайти в тексті…"), 18);
        find.setMaximumSize(new Dimension(260, 38));
        find.setPreferredSize(new Dimension(260, 38));
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        // Each action event from the field runs search again from the current selection, so
        // repeating it steps through successive matches.
        find.addActionListener(e -> search(area, find.getText(), status));
        bar.add(find);
        bar.add(Box.createHorizontalStrut(10));
        bar.add(status);
        bar.add(Box.createHorizontalGlue());
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.GHOST, () -> {
            OS.copyToClipboard(area.getText());
            toast.accept(Lang.t("Текст скопійовано: ") + file.getFileName());
        });
        copy.fixed(140, 42).font(Theme.SMALL_B);
        bar.add(copy);
        bar.add(Box.createHorizontalStrut(8));
        Ui.Btn history = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST, () -> BackupsDialog.open(file.getParent(), toast));
        history.fixed(120, 42).font(Theme.SMALL_B);
        bar.add(history);
        bar.add(Box.createHorizontalStrut(8));
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, dialog::dispose);
        close.fixed(120, 42);
        bar.add(close);
        dialog.getContentPane().add(bar, BorderLayout.SOUTH);

        Ui.later(() -> area.setCaretPosition(0));
        dialog.setVisible(true);
    }

    private static void search(JTextArea area, String query, JLabel status) {
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) {
            status.setText(" ");
            return;
        }
        // Both sides are lowercased with Locale.ROOT so the match ignores case the same way
        // whatever the default locale is.
        String hay = area.getText().toLowerCase(Locale.ROOT);
        String needle = q.toLowerCase(Locale.ROOT);
        // Starting at the selection end skips the match already selected: after selecting 3
        // characters at index 10, the next search starts at 13.
        int from = Math.max(area.getSelectionEnd(), area.getCaretPosition());
        int idx = hay.indexOf(needle, from);
        boolean wrapped = false;
        // With no match after the start point, the search wraps to index 0 once. If the only match
        // is the one already selected, it is found again and the status says the search restarted
        // from the beginning.
        if (idx < 0) {
            idx = hay.indexOf(needle);
            wrapped = true;
        }
        if (idx < 0) {
            status.setForeground(Theme.TEXT_DIM);
            status.setText(Lang.t("не знайдено"));
            return;
        }
        area.requestFocusInWindow();
        area.setCaretPosition(idx);
        area.select(idx, idx + q.length());
        status.setForeground(Theme.ACCENT);
        status.setText(wrapped ? Lang.t("з початку файлу") : " ");
    }

    private static String read(Path file) throws IOException {
        long size = Files.size(file);
        if (size <= FULL_LIMIT) return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Large files: only the last FULL_LIMIT bytes, starting after the first (likely partial) line
        byte[] buf = new byte[(int) FULL_LIMIT];
        try (SeekableByteChannel ch = Files.newByteChannel(file)) {
            // For a 5 MiB file, reading starts at 5 MiB − 2 MiB = 3 MiB from the start, so the
            // buffer ends exactly at end of file.
            ch.position(size - buf.length);
            ByteBuffer bb = ByteBuffer.wrap(buf);
            // A single read may fill only part of the buffer, so reads repeat until the buffer is
            // full or a read returns 0 or -1.
            while (bb.hasRemaining() && ch.read(bb) > 0) {
            }
        }
        // The offset can fall inside a multi-byte UTF-8 character. Any malformed bytes there
        // decode as replacement characters, which are dropped with the partial first line on the
        // next lines.
        String tail = new String(buf, StandardCharsets.UTF_8);
        int nl = tail.indexOf('\n');
        if (nl >= 0) tail = tail.substring(nl + 1);
        // The notice reports buf.length, which is always FULL_LIMIT, against the full file size.
        return Lang.t("… файл завеликий: показано його кінець (") + Theme.humanBytes(buf.length) + Lang.t(" із ")
                + Theme.humanBytes(size) + Lang.t("). Повністю — кнопкою «Тека».") + "\n\n" + tail;
    }

    /**
     * An unreadable size yields an empty string, so the header still shows the path.
     */
    private static String size(Path p) {
        try {
            return Theme.humanBytes(Files.size(p));
        } catch (IOException e) {
            return "";
        }
    }
}
