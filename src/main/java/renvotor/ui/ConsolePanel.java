/*
 * Shows game log lines in a read-only styled text pane and keeps them in a bounded queue from
 * which the document can be rebuilt. log hands its work to the event thread. There it either
 * appends the styled line or, when the oldest lines were dropped, rebuilds the whole document,
 * then scrolls to the end and re-runs the search. The search field calls refind on every edit,
 * which collects case-insensitive match ranges over the document text, paints highlights and jumps
 * to the first; the arrow buttons cycle through them with step. The matches list and the current
 * index are shared by clear, refind, paint and step.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Консоль гри: рядки з кольорами за змістом, пошук із підсвітками, стрибки
 * між знайденим, автопрокрутка. Тримає не більше MAX_LINES останніх рядків.
 */
public final class ConsolePanel extends JComponent {


    /**
     * Once log pushes the buffer past this count, the oldest lines are dropped and the document is
     * rebuilt from the buffer rather than trimmed in place.
     */
    private static final int MAX_LINES = 4000;

    private final JTextPane area = new JTextPane();
    /**
     * The pane's own document: append, rebuild and text all work on it, and rebuild keeps it equal
     * to the buffer's lines, each followed by a newline.
     */
    private final StyledDocument doc = area.getStyledDocument();
    /** Збережені рядки журналу, з яких перебудовується документ. */
    private final Deque<String> buffer = new ArrayDeque<>();
    private final JScrollPane scroll;
    /**
     * Changed only by the header toggle; while true, every logged line moves the caret to the end
     * so the pane follows new output.
     */
    private boolean autoScroll = true;

    private final Ui.Field search = new Ui.Field(Lang.t("пошук у консолі"), 18);
    private final JLabel found = new JLabel(" ");
    /** Місця знаходжень: початок і кінець — для підсвіток і стрибків. */
    private final List<int[]> matches = new ArrayList<>();
    /**
     * Index into matches of the match drawn with the current-match painter; -1 means none, so the
     * first step(1) lands on index 0.
     */
    private int current = -1;

    /**
     * Four styles chosen per line by styleFor; their colours are set in the constructor.
     */
    private final SimpleAttributeSet normal = new SimpleAttributeSet();
    private final SimpleAttributeSet error = new SimpleAttributeSet();
    private final SimpleAttributeSet warn = new SimpleAttributeSet();
    private final SimpleAttributeSet own = new SimpleAttributeSet();

    public ConsolePanel() {
        setLayout(new BorderLayout());
        setOpaque(false);
        StyleConstants.setForeground(normal, Theme.TEXT_SOFT);
        StyleConstants.setForeground(error, Theme.DANGER);
        StyleConstants.setForeground(warn, Theme.AMBER);
        StyleConstants.setForeground(own, Theme.ACCENT);
        // Each style also carries the monospace family and size, so styled runs render in the same
        // font as the pane itself.
        for (SimpleAttributeSet a : List.of(normal, error, warn, own)) {
            StyleConstants.setFontFamily(a, Theme.MONO.getFamily());
            StyleConstants.setFontSize(a, Theme.MONO.getSize());
        }
        area.setEditable(false);
        area.setFont(Theme.MONO);
        area.setBackground(Theme.INPUT);
        area.setForeground(Theme.TEXT_SOFT);
        area.setCaretColor(Theme.ACCENT);
        area.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
        area.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        // Kept in a field because step reads the viewport height to place a match on screen.
        scroll = Ui.scroll(area);

        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.add(scroll, BorderLayout.CENTER);

        add(header(), BorderLayout.NORTH);
        add(card, BorderLayout.CENTER);
    }

    private JComponent header() {
        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

        JLabel title = new JLabel(Lang.t("Консоль"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        bar.add(title);
        bar.add(Box.createHorizontalStrut(18));

        search.setMaximumSize(new Dimension(240, 32));
        // Any edit, including deleting all text, re-runs the search; an empty or blank query only
        // clears highlights and the counter.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refind(); }
            public void removeUpdate(DocumentEvent e) { refind(); }
            public void changedUpdate(DocumentEvent e) { refind(); }
        });
        bar.add(search);
        bar.add(Box.createHorizontalStrut(8));

        // Both arrows cycle through the matches, wrapping past either end.
        Ui.Btn prev = new Ui.Btn("◀", Ui.Kind.SOFT, () -> step(-1));
        prev.fixed(38, 32).font(Theme.SMALL_B);
        Ui.Btn next = new Ui.Btn("▶", Ui.Kind.SOFT, () -> step(1));
        next.fixed(38, 32).font(Theme.SMALL_B);
        bar.add(prev);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(next);
        bar.add(Box.createHorizontalStrut(8));
        found.setFont(Theme.SMALL);
        found.setForeground(Theme.TEXT_DIM);
        found.setPreferredSize(new Dimension(90, 20));
        bar.add(found);

        bar.add(Box.createHorizontalGlue());
        Ui.Toggle auto = new Ui.Toggle(true);
        auto.onChange(v -> autoScroll = v);
        JLabel autoLabel = new JLabel(Lang.t("Автопрокрутка  "));
        autoLabel.setFont(Theme.SMALL);
        autoLabel.setForeground(Theme.TEXT_DIM);
        bar.add(autoLabel);
        bar.add(auto);
        bar.add(Box.createHorizontalStrut(12));

        // Copies the document text, so only the lines currently held, at most MAX_LINES, are
        // copied.
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.SOFT, () -> OS.copyToClipboard(text()));
        copy.size(30, 14).font(Theme.SMALL_B);
        bar.add(copy);
        bar.add(Box.createHorizontalStrut(8));
        Ui.Btn clear = new Ui.Btn(Lang.t("Очистити"), Ui.Kind.GHOST, this::clear);
        clear.size(30, 14).font(Theme.SMALL_B);
        bar.add(clear);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        bar.setAlignmentX(LEFT_ALIGNMENT);
        return bar;
    }

    /** Новий рядок журналу з кольором за змістом: помилки, попередження, свої рядки. */
    public void log(String line) {
        // Документ змінюємо лише на EDT.
        Ui.later(() -> {
            buffer.addLast(line);
            boolean trimmed = false;
            // With 4000 lines held, the 4001st line removes the first and sets trimmed, so the
            // document is rebuilt instead of appended to.
            while (buffer.size() > MAX_LINES) {
                buffer.removeFirst();
                trimmed = true;
            }
            if (trimmed) {
                rebuild(); // найстаріші рядки відкинуто — перебудовуємо документ
            } else {
                append(line);
            }
            if (autoScroll) area.setCaretPosition(doc.getLength());
            // Match offsets go stale after a rebuild and new lines may hold new matches, so the
            // search is redone; refind resets current and jumps back to the first match.
            if (!search.getText().isBlank()) refind();
        });
    }

    private void append(String line) {
        try {
            // Each line is stored with its own newline and the style picked from its content, at
            // the current end of the document.
            doc.insertString(doc.getLength(), line + "\n", styleFor(line));
        } catch (BadLocationException ignored) {
        }
    }

    private AttributeSet styleFor(String line) {
        // Upper-casing with the root locale makes keyword checks ignore case; error words are
        // checked before warning words, so a line with both WARN and Exception is shown as an
        // error.
        String u = line.toUpperCase(Locale.ROOT);
        if (u.contains("ERROR") || u.contains("SEVERE") || u.contains("FATAL") || u.contains("EXCEPTION")
                || u.contains("ПОМИЛКА") || line.startsWith("\tat ") || u.contains("CAUSED BY")) {
            return error;
        }
        if (u.contains("WARN") || u.contains("УВАГА")) return warn;
        // Example: "[main/INFO]: Done" and tab-indented lines get the normal colour, "\tat x.Y" is
        // already caught as an error above, and a plain line such as "Launching" falls through to
        // own.
        if (line.startsWith("[") || line.startsWith("\t") || line.isBlank()) return normal;
        return own; // власні рядки лаунчера — своїм кольором
    }

    private void rebuild() {
        try {
            // The whole document is cleared and refilled line by line, so every line gets its
            // style again from styleFor.
            doc.remove(0, doc.getLength());
        } catch (BadLocationException ignored) {
        }
        for (String l : buffer) append(l);
    }

    /** Замінити вміст журналу наданим текстом (порожні рядки на початку пропускаються). */
    public void seed(String text) {
        buffer.clear();
        // The -1 limit keeps trailing empty strings: "a\nb\n" yields "a", "b", "". Empty lines are
        // skipped only while nothing has been added yet, so "\n\nx" yields just "x".
        for (String l : text.split("\n", -1)) {
            if (l.isEmpty() && buffer.isEmpty()) continue;
            buffer.addLast(l);
        }
        while (buffer.size() > MAX_LINES) buffer.removeFirst();
        rebuild();
        area.setCaretPosition(doc.getLength());
    }

    public void clear() {
        // Resets the search state but leaves the query in the field; a later logged line re-runs
        // the search against the new text.
        buffer.clear();
        rebuild();
        matches.clear();
        current = -1;
        found.setText(" ");
        area.getHighlighter().removeAllHighlights();
    }

    public String text() {
        try {
            // The document text, i.e. the buffered lines joined with a newline after each.
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * Two painters: one for every match and one for the match at current.
     */
    private final Highlighter.HighlightPainter find =
            new DefaultHighlighter.DefaultHighlightPainter(Theme.FIND);
    private final Highlighter.HighlightPainter findNow =
            new DefaultHighlighter.DefaultHighlightPainter(Theme.FIND_NOW);

    private void refind() {
        matches.clear();
        current = -1;
        area.getHighlighter().removeAllHighlights();
        // The query is trimmed and lower-cased, and the document text is lower-cased too, so
        // matching ignores case.
        String needle = search.getText().trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            found.setText(" ");
            return;
        }
        String hay = text().toLowerCase(Locale.ROOT);
        int at = hay.indexOf(needle);
        // Matches do not overlap, because the next search starts at the end of the last one: "aa"
        // in "aaaa" is found at 0 and 2. At most 5000 ranges are kept.
        while (at >= 0 && matches.size() < 5000) {
            matches.add(new int[]{at, at + needle.length()});
            at = hay.indexOf(needle, at + needle.length());
        }
        paint();
        if (matches.isEmpty()) {
            found.setText(Lang.t("немає"));
        } else {
            step(1); // одразу на перше знайдене
        }
    }

    private void paint() {
        Highlighter hl = area.getHighlighter();
        // All highlights are redrawn on every call, so moving current only needs another paint.
        hl.removeAllHighlights();
        for (int i = 0; i < matches.size(); i++) {
            int[] m = matches.get(i);
            try {
                hl.addHighlight(m[0], m[1], i == current ? findNow : find);
            } catch (BadLocationException ignored) {
            }
        }
    }

    private void step(int dir) {
        if (matches.isEmpty()) {
            found.setText(search.getText().isBlank() ? " " : Lang.t("немає"));
            return;
        }
        // Adding the size keeps the sum non-negative before the modulo: with 3 matches, stepping
        // back from 0 gives (0 - 1 + 3) % 3 = 2, and stepping forward from 2 gives 0.
        current = (current + dir + matches.size()) % matches.size();
        // The counter is 1-based, e.g. current 1 of 5 matches shows "2", the separator and "5".
        found.setText((current + 1) + Lang.t(" з ") + matches.size());
        paint();
        try {
            Rectangle r = area.modelToView2D(matches.get(current)[0]).getBounds();
            // знайдене ставимо на третину висоти від верху, щоб було видно рядки над ним
            r.y = Math.max(0, r.y - scroll.getViewport().getHeight() / 3);
            r.height = scroll.getViewport().getHeight();
            area.scrollRectToVisible(r);
        } catch (BadLocationException ignored) {
        }
    }
}
