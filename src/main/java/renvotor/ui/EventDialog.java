/*
 * Builds the form for creating or editing a calendar event and turns its inputs into a new Event.
 * show prefills the fields from the existing event, or from the given day at 20:00, and lays them
 * out through the row, two and wide helpers. It wires the OK button to validate the input, convert
 * it with parse and store the event in a one-element array, which show returns after the dialog's
 * setVisible call. The parallel REMIND and REPEAT tables map segment positions to minutes and
 * days, and indexOf maps a stored value back to its position.
 */
package renvotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.calendar.Event;
import renvotor.util.Lang;

/** Форма события. {@link #show} возвращает готовое событие или null при отмене. */
final class EventDialog {

    private EventDialog() {}

    /**
     * Reminder offsets in minutes, one per remindSeg label in the same order; 1440 is a full day.
     * The OK action reads REMIND[index], and indexOf maps a stored value back to its index.
     */
    private static final int[] REMIND = {0, 15, 60, 1440};
    /**
     * Repeat intervals in days, parallel to the repeat labels; 0 means a one-off event.
     */
    private static final int[] REPEAT = {0, 1, 7, 30};

    /** existing != null — редактирование; date — день для нового события. */
    static Event show(Window parent, Event existing, LocalDate date) {
        // A new event needs a non-null date and starts at 20:00 on that day; an edited one keeps
        // its own time.
        LocalDateTime when = existing != null ? existing.when() : date.atTime(20, 0);

        Ui.Field title   = new Ui.Field(Lang.t("напр. вайп на Sky Wars"), 24);
        Ui.Field day     = new Ui.Field("дд.мм.рррр", 10);
        Ui.Field clock   = new Ui.Field("гг:хв", 5);
        Ui.Field server  = new Ui.Field(Lang.t("назва сервера"), 20);
        Ui.Field address = new Ui.Field("play.example.com", 20);
        // Day and time are shown zero-padded, for example 05.03.2026 and 09:30, in the same shape
        // that parse accepts.
        day.setText(String.format("%02d.%02d.%d", when.getDayOfMonth(),
                when.getMonthValue(), when.getYear()));
        clock.setText(String.format("%02d:%02d", when.getHour(), when.getMinute()));
        if (existing != null) {
            title.setText(existing.title); server.setText(existing.server);
            address.setText(existing.address);
        }

        // The segment index serves as a Kind ordinal here and in the OK action, so these labels
        // must stay in the enum's declaration order; a new event selects the second label.
        Ui.Segment kind = new Ui.Segment(
                new String[]{Event.Kind.WIPE.title(), Event.Kind.EVENT.title(),
                        Event.Kind.TOURNAMENT.title(), Event.Kind.OTHER.title()},
                existing != null ? existing.kind.ordinal() : 1);
        // An edited value missing from REMIND, say 30, falls back to index 0, so saving writes 0;
        // new events default to 60.
        Ui.Segment remindSeg = new Ui.Segment(new String[]{Lang.t("не треба"),
                Lang.t("за 15 хв"), Lang.t("за годину"), Lang.t("за добу")},
                indexOf(REMIND, existing != null ? existing.remindMinutes : 60));
        Ui.Segment repeat = new Ui.Segment(new String[]{Lang.t("разова"),
                Lang.t("щодня"), Lang.t("щотижня"), Lang.t("кожні 30 дн")},
                indexOf(REPEAT, existing != null ? existing.repeatDays : 0));

        // A single space instead of empty text keeps the label's height reserved, so showing an
        // error does not shift the layout.
        JLabel err = new JLabel(" ");
        err.setFont(Theme.SMALL);
        err.setForeground(Theme.DANGER);
        err.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.add(row(Lang.t("Що саме"), title)); form.add(Box.createVerticalStrut(8));
        form.add(two(Lang.t("Коли"), day, clock)); form.add(Box.createVerticalStrut(8));
        form.add(wide(Lang.t("Тип"), kind)); form.add(Box.createVerticalStrut(8));
        form.add(row(Lang.t("Сервер"), server)); form.add(Box.createVerticalStrut(8));
        form.add(row(Lang.t("Адреса"), address)); form.add(Box.createVerticalStrut(8));
        form.add(wide(Lang.t("Нагадати"), remindSeg)); form.add(Box.createVerticalStrut(8));
        form.add(wide(Lang.t("Повтор"), repeat)); form.add(Box.createVerticalStrut(10));
        form.add(err); form.add(Box.createVerticalStrut(10));

        // One-element arrays let the button lambdas write the result and reach the dialog, which
        // is created only below from the finished form; the actions dereference holder[0] only on
        // click, after it has been assigned.
        Event[] result = new Event[1];
        JDialog[] holder = new JDialog[1];
        JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
        footer.setAlignmentX(Component.LEFT_ALIGNMENT);
        footer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        footer.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> holder[0].dispose());
        cancel.fixed(140, 38).font(Theme.SMALL_B);
        footer.add(cancel);
        footer.add(Box.createHorizontalStrut(10));
        Ui.Btn ok = new Ui.Btn(existing == null ? Lang.t("Додати") : Lang.t("Зберегти"),
                Ui.Kind.PRIMARY, null);
        ok.fixed(150, 38).font(Theme.SMALL_B);
        ok.setAction(() -> {
            // Checks run title first, then date; each failure writes to err and leaves the dialog
            // open.
            if (title.getText().trim().isEmpty()) {
                err.setText(Lang.t("Впишіть, що саме за подія.")); return;
            }
            LocalDateTime at = parse(day.getText(), clock.getText());
            if (at == null) {
                err.setText(Lang.t("Дата має вигляд 31.12.2026, час — 20:00.")); return;
            }
            // A fresh Event is filled instead of changing existing, so the caller decides whether
            // to replace the old one.
            Event e = new Event();
            e.title = title.getText().trim();
            e.kind = Event.Kind.values()[kind.getSelected()];
            e.server = server.getText().trim();
            e.address = address.getText().trim();
            // The entered wall-clock time is read in the system default zone and stored as epoch
            // milliseconds.
            e.at = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            e.remindMinutes = REMIND[remindSeg.getSelected()];
            e.repeatDays = REPEAT[repeat.getSelected()];
            result[0] = e;
            holder[0].dispose();
        });
        footer.add(ok);
        form.add(footer);

        holder[0] = Dialogs.custom(parent, existing == null ? Lang.t("Додати подію")
                : Lang.t("Змінити подію"), form, 620, 560);
        holder[0].setVisible(true);
        // Null unless the OK action stored an event before this read; cancel only disposes the
        // dialog.
        return result[0];
    }

    /**
     * Parses dd.mm.yyyy and hh:mm into a LocalDateTime, accepting '.', '-' or '/' between date
     * parts and ':' or '.' in the time, and returns null on any bad shape, non-number or
     * impossible date. Example: "5-3-26" with "9.30" gives 2026-03-05 09:30, while "31.02.2026"
     * makes LocalDateTime.of throw, which yields null.
     */
    static LocalDateTime parse(String day, String clock) {
        try {
            String[] d = day.trim().split("[.\\-/]");
            String[] t = clock.trim().split("[:.]");
            // A date must have exactly three parts; extra time parts are ignored, so 20:00:15
            // reads as 20:00.
            if (d.length != 3 || t.length < 2) return null;
            int year = Integer.parseInt(d[2].trim());
            // Two-digit years are taken as 2000 onward: 26 becomes 2026.
            if (year < 100) year += 2000;
            return LocalDateTime.of(year, Integer.parseInt(d[1].trim()),
                    Integer.parseInt(d[0].trim()),
                    Integer.parseInt(t[0].trim()), Integer.parseInt(t[1].trim()));
        } catch (RuntimeException e) { return null; }
    }

    /**
     * Returns the position of value in values, or 0 when it is absent, so an unknown stored value
     * selects the first option.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return 0;
    }

    /**
     * A labeled single-field row. The 40 px maximum height stops the vertical BoxLayout from
     * stretching it, and the trailing glue keeps the field left-aligned at up to 380 px wide.
     */
    private static JComponent row(String label, Ui.Field field) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(caption(label));
        p.add(Box.createHorizontalStrut(10));
        field.setMaximumSize(new Dimension(380, 36));
        p.add(field);
        p.add(Box.createHorizontalGlue());
        return p;
    }

    /**
     * Works like row but holds two fields side by side, here the date at 160 px and the time at
     * 110 px.
     */
    private static JComponent two(String label, Ui.Field a, Ui.Field b) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(caption(label));
        p.add(Box.createHorizontalStrut(10));
        a.setMaximumSize(new Dimension(160, 36));
        b.setMaximumSize(new Dimension(110, 36));
        p.add(a);
        p.add(Box.createHorizontalStrut(10));
        p.add(b);
        p.add(Box.createHorizontalGlue());
        return p;
    }

    /**
     * A row for a segment control, capped at 380 by 34 px.
     */
    private static JComponent wide(String label, Ui.Segment segment) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        p.add(caption(label));
        p.add(Box.createHorizontalStrut(10));
        segment.setMaximumSize(new Dimension(380, 34));
        p.add(segment);
        p.add(Box.createHorizontalGlue());
        return p;
    }

    /**
     * Fixing the preferred, minimum and maximum size at 110 by 22 px gives every caption the same
     * width, so the inputs line up in one column.
     */
    private static JLabel caption(String label) {
        JLabel c = new JLabel(label);
        c.setFont(Theme.BODY);
        c.setForeground(Theme.TEXT_SOFT);
        Dimension d = new Dimension(110, 22);
        c.setPreferredSize(d); c.setMinimumSize(d); c.setMaximumSize(d);
        return c;
    }
}
