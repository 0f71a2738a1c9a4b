/*
 * Shows a modal, undecorated quick-search dialog in which typing filters a fixed list of items,
 * optionally preceded by results computed from the query, and choosing a row runs that item's
 * action after the dialog closes. The show method builds the card, input field, row grid and hint,
 * then keeps the visible results and the selected index in local state shared by several lambdas.
 * A render routine rebuilds the grid from the current query, and the key bindings, mouse listeners
 * and document listener change the selection before calling it. A title matches when every query
 * word begins some word in it, and Row paints one result.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.util.Lang;

/**
 * Діалог швидкого пошуку: поле вводу і список до {@code ROWS} результатів.
 */
final class QuickSearch {

    /**
     * @param title  назва результату
     * @param kind   підпис типу, що показується справа
     * @param action дія при виборі результату
     */
    record Item(String title, String kind, Runnable action) {}

    private QuickSearch() {}

    /**
     * Caps the results kept and fixes the grid's row count, so the list area always has this many
     * slots.
     */
    private static final int ROWS = 8;

    private static final int ROW_HEIGHT = 44;

    /**
     * @param owner вікно, над яким відкривається діалог (може бути null)
     * @param items статичні результати, що фільтруються за запитом
     * @param extra додаткові результати для непорожнього запиту (може бути null)
     */
    static void show(Window owner, List<Item> items, Function<String, List<Item>> extra) {
        // Application modality makes the setVisible call at the end block until the dialog is
        // disposed.
        JDialog dialog = new JDialog(owner, Lang.t("Швидкий пошук"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setUndecorated(true);
        // A fully transparent window background, together with no decorations, lets the card's
        // rounded corners show through.
        dialog.setBackground(new Color(0, 0, 0, 0));
        Ui.Card panel = new Ui.Card().bg(Theme.CARD).border(Theme.alpha(Theme.ACCENT, 120)).radius(18);
        panel.setLayout(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 12, 14));

        Ui.Field field = new Ui.Field(Lang.t("Вкладка, збірка, сервер — або питання до ШІ…"), 30);
        field.setFont(Theme.BODY.deriveFont(15f));
        panel.add(field, BorderLayout.NORTH);

        JPanel list = new JPanel(new GridLayout(ROWS, 1, 0, 2));
        list.setOpaque(false);
        panel.add(list, BorderLayout.CENTER);

        JLabel hint = new JLabel(Lang.t("↑↓ — вибрати   ·   Enter — відкрити   ·   Esc — закрити   ·   Ctrl+Enter — грати"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        panel.add(hint, BorderLayout.SOUTH);

        // current holds the rows on screen in display order. sel and render are one-element arrays
        // because lambdas may only capture effectively final locals, and render must be able to
        // call itself from the row listeners.
        List<Item> current = new ArrayList<>();
        int[] sel = {0};
        Runnable[] render = {null};

        Runnable execute = () -> {
            if (current.isEmpty()) return;
            // Clamps the index into range, so a stale selection still picks a valid row.
            Item chosen = current.get(Math.max(0, Math.min(sel[0], current.size() - 1)));
            // The dialog is disposed before the action is queued, so the modal setVisible call can
            // return first.
            dialog.dispose();
            Ui.later(chosen.action());
        };
        render[0] = () -> {
            String query = field.getText().trim().toLowerCase(Locale.ROOT);
            current.clear();
            // Extra results receive the trimmed text in its original case and are placed ahead of
            // the static matches. Static items are matched against the lowercased query.
            if (extra != null && !query.isEmpty()) current.addAll(extra.apply(field.getText().trim()));
            List<Item> from = new ArrayList<>();
            for (Item it : items) {
                if (query.isEmpty() || matches(it.title(), query)) from.add(it);
            }
            // спершу ті, чия назва починається із запиту
            from.sort(Comparator.comparing(
                    (Item it) -> !startsWith(it.title(), query)));
            // When dynamic results exist, the best static prefix match is moved ahead of them. For
            // query "ser" with extra [Ask AI] and matches [Servers, Mod server], the result is
            // [Servers, Ask AI, Mod server].
            if (!from.isEmpty() && !current.isEmpty() && startsWith(from.get(0).title(), query)) current.add(0, from.remove(0));
            current.addAll(from);
            while (current.size() > ROWS) current.remove(current.size() - 1);
            // If the list is empty, min gives -1 and max lifts it back to 0.
            sel[0] = Math.max(0, Math.min(sel[0], current.size() - 1));
            list.removeAll();
            for (int i = 0; i < ROWS; i++) {
                if (i < current.size()) {
                    final int at = i;
                    // Rows are recreated on every render, so their listeners capture the index
                    // they were built at. Hovering re-renders to move the highlight, and clicking
                    // executes.
                    Row row = new Row(current.get(i), i == sel[0]);
                    row.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseEntered(MouseEvent e) {
                            sel[0] = at;
                            render[0].run();
                        }

                        @Override
                        public void mouseClicked(MouseEvent e) {
                            sel[0] = at;
                            execute.run();
                        }
                    });
                    list.add(row);
                } else {
                    // Transparent fillers occupy the unused grid slots, so rows keep the same
                    // height whatever the result count.
                    JPanel filler = new JPanel();
                    filler.setOpaque(false);
                    list.add(filler);
                }
            }
            list.revalidate();
            list.repaint();
        };

        field.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() {
                // Any edit to the text returns the selection to the top row.
                sel[0] = 0;
                render[0].run();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
        bind(field, "DOWN", () -> {
            // Moving down from the last row wraps to the first.
            if (!current.isEmpty()) sel[0] = (sel[0] + 1) % current.size();
            render[0].run();
        });
        bind(field, "UP", () -> {
            // Adding the size first keeps the modulo non-negative: from row 0 with 5 rows,
            // selection goes to 4.
            if (!current.isEmpty()) sel[0] = (sel[0] - 1 + current.size()) % current.size();
            render[0].run();
        });
        bind(field, "ENTER", execute);
        bind(field, "ESCAPE", dialog::dispose);

        dialog.setContentPane(panel);
        dialog.setSize(620, 478);
        if (owner != null) {
            // Centers the dialog horizontally over the owner and places its top a sixth of the
            // owner's height down, but at least 60 px. An owner 900 px tall gives 150 px.
            dialog.setLocation(owner.getX() + (owner.getWidth() - dialog.getWidth()) / 2,
                    owner.getY() + Math.max(60, owner.getHeight() / 6));
        }
        // The first render, with an empty query, lists the first ROWS static items before
        // setVisible blocks.
        render[0].run();
        dialog.setVisible(true);
    }

    private static void bind(JComponent field, String key, Runnable action) {
        String id = "quick-" + key;
        // The key names are parsed by KeyStroke.getKeyStroke, such as "DOWN", and they fire only
        // while the field has focus.
        field.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), id);
        field.getActionMap().put(id, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /**
     * Кожне слово запиту має зустрічатися в назві на початку якогось слова.
     */
    private static boolean matches(String title, String query) {
        // For title "Mod server" and query "ser", the match at index 4 follows a space and counts.
        // For "od", the only match follows the letter 'm', so the title is rejected.
        String t = title.toLowerCase(Locale.ROOT);
        for (String word : query.split("\\s+")) {
            // Skips empty pieces that split can produce from leading whitespace.
            if (word.isEmpty()) continue;
            boolean hit = false;
            // Each occurrence is checked by searching again from one past the previous hit, until
            // one starts a word.
            for (int at = t.indexOf(word); at >= 0; at = t.indexOf(word, at + 1))
                if (at == 0 || !Character.isLetterOrDigit(t.charAt(at - 1))) {
                    hit = true;
                    break;
                }
            if (!hit) return false;
        }
        return true;
    }

    private static boolean startsWith(String title, String query) {
        // An empty query never counts as a prefix, so the sort keeps the original order and no
        // item is moved ahead of the extras.
        return !query.isEmpty() && title.toLowerCase(Locale.ROOT).startsWith(query);
    }

    /**
     * Рядок результату: назва зліва, тип справа.
     */
    private static final class Row extends JComponent {
        private final Item item;
        private final boolean active;

        Row(Item item, boolean active) {
            this.item = item;
            this.active = active;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(560, ROW_HEIGHT));
        }

        @Override
        protected void paintComponent(Graphics raw) {
            // Works on a copy, so font and color changes do not leak to the caller's Graphics. The
            // copy is disposed at the end.
            Graphics2D g = (Graphics2D) raw.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            if (active) {
                g.setColor(Theme.alpha(Theme.ACCENT, 34));
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
                g.setColor(Theme.ACCENT);
                // The accent bar is 3 px wide and inset 10 px from the top and bottom.
                g.fill(new RoundRectangle2D.Float(0, 10, 3, h - 20, 3, 3));
            }
            // справа — тип результату
            g.setFont(Theme.SMALL_B);
            FontMetrics fm = g.getFontMetrics();
            int kindW = fm.stringWidth(item.kind());
            g.setColor(Theme.TEXT_DIM);
            // Subtracting the font height from the row height, halving it and adding the ascent
            // centers the text vertically on its baseline.
            g.drawString(item.kind(), w - kindW - 14, (h - fm.getHeight()) / 2f + fm.getAscent());
            // зліва — назва, обрізана за шириною
            g.setFont(active ? Theme.BODY_B : Theme.BODY);
            FontMetrics tf = g.getFontMetrics();
            g.setColor(active ? Theme.TEXT : Theme.TEXT_SOFT);
            // The title width leaves room for the kind label plus 44 px: a 16 px left inset, the
            // label's 14 px right inset and a 14 px gap.
            g.drawString(Theme.ellipsis(g, item.title(), w - kindW - 44), 16, (h - tf.getHeight()) / 2f + tf.getAscent());
            g.dispose();
        }
    }
}
