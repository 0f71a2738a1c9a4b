/*
 * Asks for a friend's profile number and returns a Friend built from it, or null when the dialog
 * closes without a successful OK. show prefills the code when editing. The OK action normalizes
 * the input, checks its format with ProfileId.valid and its uniqueness with the optional isTaken
 * predicate, then stores the result in a one-element array that is read after setVisible. row lays
 * out the single labeled field.
 */
package renvotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.ProfileId;
import renvotor.core.friends.Friend;
import renvotor.util.Lang;

/** Диалог «Додати друга» / «Змінити номер». */
final class FriendDialog {

    private FriendDialog() {}

    /**
     * Вводит номер вида #A73821K. Для нового друга имя, ник и заметка пустые,
     * при правке сохраняются прежние. Возвращает null при отмене.
     */
    static Friend show(Window parent, Friend existing,
                       Predicate<String> isTaken) {
        // The hint text shows the expected format and is not a value; an edit starts with the
        // stored code.
        Ui.Field code = new Ui.Field("#A73821K", 12);
        if (existing != null) code.setText(existing.code);
        JLabel err = new JLabel(" ");
        err.setFont(Theme.SMALL);
        err.setForeground(Theme.DANGER);
        err.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.add(row(Lang.t("Номер профілю"), code));
        form.add(Box.createVerticalStrut(10));
        form.add(err);

        form.add(Box.createVerticalStrut(6));
        // The HTML body width of 440 px makes the label wrap instead of widening the dialog.
        JLabel note = new JLabel(Lang.t("<html><body style='width:440px'>"
                + "Номер має вигляд #A73821K. ")
                + Lang.t("Друг знайде свій у вкладці «Профіль» — він з'являється після входу поштою.</body></html>"));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(note);
        form.add(Box.createVerticalStrut(14));

        // One-element arrays let the button lambdas set the result and dispose the dialog, which
        // exists only after Dialogs.custom below returns.
        Friend[] result = new Friend[1];
        JDialog[] holder = new JDialog[1];
        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        actions.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> holder[0].dispose());
        cancel.fixed(140, 38).font(Theme.SMALL_B);
        actions.add(cancel);
        actions.add(Box.createHorizontalStrut(10));
        Ui.Btn ok = new Ui.Btn(existing == null ? Lang.t("Додати") : Lang.t("Зберегти"), Ui.Kind.PRIMARY, null);
        ok.fixed(150, 38).font(Theme.SMALL_B);
        ok.setAction(() -> {
            // Input is trimmed, upper-cased with Locale.ROOT so the result does not depend on the
            // user's locale, and given a leading '#': " a73821k " becomes "#A73821K".
            String c = code.getText().trim().toUpperCase(Locale.ROOT);
            if (!c.startsWith("#")) c = "#" + c;
            if (!ProfileId.valid(c)) {
                err.setText(Lang.t("Номер має вигляд #A73821K.")); return;
            }
            // A null predicate skips the duplicate check. It receives the normalized code, so when
            // editing, the predicate decides whether the friend's own unchanged code counts as
            // taken.
            if (isTaken != null && isTaken.test(c)) {
                err.setText(Lang.t("Друг із таким номером уже є.")); return;
            }
            // Editing keeps the name, nick and note and replaces only the code; a new friend gets
            // empty strings for all three.
            result[0] = existing == null ? new Friend(c, "", "", "")
                    : new Friend(c, existing.name, existing.nick, existing.note);
            holder[0].dispose();
        });
        actions.add(ok);
        form.add(actions);

        holder[0] = Dialogs.custom(parent, existing == null ? Lang.t("Додати друга")
                : Lang.t("Змінити номер"), form, 560, 260);
        holder[0].setVisible(true);
        // Null unless the OK action passed both checks before this read.
        return result[0];
    }

    /**
     * A label fixed at 150 by 22 px, followed by the field capped at 320 by 36 px. The row's 40 px
     * maximum height and trailing glue keep it from stretching in the vertical form.
     */
    private static JComponent row(String label, Ui.Field field) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        JLabel l = new JLabel(label);
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_SOFT);
        Dimension d = new Dimension(150, 22);
        l.setPreferredSize(d); l.setMinimumSize(d); l.setMaximumSize(d);
        p.add(l);
        p.add(Box.createHorizontalStrut(10));
        field.setMaximumSize(new Dimension(320, 36));
        p.add(field);
        p.add(Box.createHorizontalGlue());
        return p;
    }
}
