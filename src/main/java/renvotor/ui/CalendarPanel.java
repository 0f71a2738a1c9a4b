/*
 * Shows one profile's events from an Events store in two parts: a painted month grid on the left
 * and a list of event rows on the right. The selected day in picked decides what the list shows:
 * null lists upcoming events, and a date lists that day's events. Grid clicks, the month arrows,
 * the Today button and the row buttons change this state, then call reload(). reload() rebuilds
 * the caption, counter and list and repaints the grid, which queries the store per day while
 * painting. Adds, edits and removals go through dialogs and then the store, and adds, removals and
 * address copies are written to the log consumer.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.calendar.Event;
import renvotor.core.calendar.Events;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Вкладка «Календар»: своя сетка месяца с цветными точками и список событий.
 *
 * <ul>
 *   <li>клик по дню — показывает события этого дня, повторный клик — ближайшие;
 *   <li>точка цветом вида события, в клетке — до трёх.
 * </ul>
 */
public final class CalendarPanel extends JComponent {

    /**
     * Store of events keyed by the owner string from owner(); every query and change made by this
     * panel passes that owner.
     */
    private final Events events;
    private final Settings settings;
    /**
     * Receives a readable line after each add, removal or address copy.
     */
    private final Consumer<String> log;

    private final Month month = new Month();
    /**
     * Vertical column that reload() empties and refills with Row components or a single hint card.
     */
    private final JPanel list = new JPanel();
    /**
     * Shows how many events lie ahead; reload() leaves it blank when the owner has no events at
     * all.
     */
    private final JLabel counter = new JLabel();
    private final JLabel listTitle = new JLabel();

    /**
     * Selected day; null means the list shows upcoming events instead of one day's events. Grid
     * clicks and the Today button set it, and a second click on the same day clears it.
     */
    private LocalDate picked;

    public CalendarPanel(Events events, Settings settings, Consumer<String> log) {
        this.events = events;
        this.settings = settings;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setOpaque(false);
        body.add(left(), BorderLayout.WEST);
        body.add(right(), BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // Nothing fills the caption, counter or list before this first reload(), so it has to run
        // after those components are built.
        reload();
    }

    /** Чей календарь: id текущего профиля. */
    private String owner() {
        // Not cached: reload(), paintComponent and each action ask again. reload() and addEvent()
        // treat a blank result as having no profile yet.
        return ProfileId.current(settings);
    }


    // ── Шапка ────────────────────────────────────────────────────────────────

    private JComponent header() {
        JPanel h = new JPanel();
        h.setOpaque(false);
        h.setLayout(new BoxLayout(h, BoxLayout.Y_AXIS));

        JPanel line = new JPanel();
        line.setOpaque(false);
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        // Caps the row height so the header's vertical BoxLayout does not stretch it.
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Календар"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        line.add(title);

        line.add(Box.createHorizontalStrut(12));

        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        line.add(counter);

        line.add(Box.createHorizontalGlue());

        // Кнопки одной высоты.
        Ui.Btn today = new Ui.Btn(Lang.t("Сьогодні"), Ui.Kind.GHOST, () -> {
            // Moves the grid to the current month and selects today, so the list switches from
            // upcoming events to today's events.
            month.goTo(YearMonth.now());
            picked = LocalDate.now();
            reload();
        });
        today.fixed(130, 40).font(Theme.SMALL_B);
        line.add(today);

        line.add(Box.createHorizontalStrut(10));

        Ui.Btn add = new Ui.Btn(Lang.t("Додати подію"), Ui.Kind.PRIMARY, this::addEvent);
        add.fixed(180, 40);
        line.add(add);

        line.setAlignmentX(0);
        h.add(line);
        h.add(Box.createVerticalStrut(8));

        // The HTML body width makes the label wrap at that width instead of growing as one long
        // line.
        JLabel hint = new JLabel(Lang.t("<html><body style='width:820px'>Вайпи, івенти й турніри ")
                + Lang.t("на серверах, куди ви ходите. Лаунчер нагадає завчасно — спливним ")
                + Lang.t("вікном і записом у «Сповіщеннях». Повторювані події самі ")
                + Lang.t("переїжджають на наступний раз.</body></html>"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(0);
        h.add(hint);

        return h;
    }


    // ── Клетка + листок подій ────────────────────────────────────────────────

    private JComponent left() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BorderLayout(0, 10));
        card.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        // Under the WEST position of BorderLayout only the width 330 is used; the height follows
        // the body.
        card.setPreferredSize(new Dimension(330, 100));

        card.add(monthBar(), BorderLayout.NORTH);
        card.add(month, BorderLayout.CENTER);
        return card;
    }

    private final JLabel monthName = new JLabel();

    private JComponent monthBar() {
        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        Ui.Btn prev = new Ui.Btn("‹", Ui.Kind.GHOST, () -> {
            // Reads shown from the inner Month directly. goTo() repaints the grid, and reload()
            // refreshes the caption and the list. YearMonth.minusMonths crosses year boundaries,
            // so January steps back to December of the previous year.
            month.goTo(month.shown.minusMonths(1));
            reload();
        });
        prev.fixed(36, 30);
        Ui.Btn next = new Ui.Btn("›", Ui.Kind.GHOST, () -> {
            month.goTo(month.shown.plusMonths(1));
            reload();
        });
        next.fixed(36, 30);

        monthName.setFont(Theme.H3);
        monthName.setForeground(Theme.TEXT);

        bar.add(prev);
        bar.add(Box.createHorizontalStrut(8));
        bar.add(monthName);
        bar.add(Box.createHorizontalGlue());
        bar.add(next);
        return bar;
    }

    private JComponent right() {
        JPanel col = new JPanel(new BorderLayout(0, 8));
        col.setOpaque(false);

        listTitle.setFont(Theme.H3);
        listTitle.setForeground(Theme.TEXT_SOFT);
        col.add(listTitle, BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        // Ui.Column follows the viewport's width, so a row's buttons stay inside the pane.
        JPanel holder = new Ui.Column();
        holder.setOpaque(false);
        holder.add(list, BorderLayout.NORTH);
        col.add(Ui.scroll(holder), BorderLayout.CENTER);
        return col;
    }


    // ── Обновление ───────────────────────────────────────────────────────────

    public void reload() {
        String owner = owner();
        // Runs before any query so that the counter, list and grid below see the result of
        // rollPast. The hint text above promises that repeating events move on to their next time.
        events.rollPast(owner, System.currentTimeMillis());

        // FULL_STANDALONE gives the month name in the UI language. Its first letter is uppercased
        // because some locales return it in lower case, and then the year is appended.
        String monthTitle = month.shown.getMonth().getDisplayName(
                java.time.format.TextStyle.FULL_STANDALONE, locale());
        monthName.setText(Character.toUpperCase(monthTitle.charAt(0))
                + monthTitle.substring(1) + " " + month.shown.getYear());
        month.repaint();

        List<Event> all = events.of(owner);
        // Taken once, so both upcoming() calls use the same instant.
        long now = System.currentTimeMillis();
        // Only its size is used, for the counter; the list makes its own query with 40.
        List<Event> upcoming = events.upcoming(owner, now, 999);
        counter.setText(all.isEmpty() ? "" : upcoming.size() + Lang.t(" попереду"));

        List<Event> shown = picked == null
                ? events.upcoming(owner, now, 40)
                : events.onDay(owner, picked);

        // A picked day with no events gets its date plus the "no events" suffix in the title. The
        // list itself stays empty, because the empty-hint branch applies only when picked is null.
        listTitle.setText(picked == null
                ? Lang.t("НАЙБЛИЖЧІ ПОДІЇ")
                : day(picked) + (shown.isEmpty()
                        ? Lang.t("   —   подій немає") : ""));

        list.removeAll();

        // A blank owner wins over every other case: the profile hint is shown whatever the queries
        // returned.
        if (owner.isBlank()) {
            list.add(hint(Lang.t("Спершу заповніть профіль"),
                    Lang.t("Календар свій у кожного профілю лаунчера. Впишіть ім'я або пошту ")
                    + Lang.t("у вкладці «Профіль» — і події буде де зберігати.")));
        } else if (shown.isEmpty() && picked == null) {
            list.add(hint(Lang.t("Подій ще немає"),
                    Lang.t("Натисніть «Додати подію» і впишіть, коли на вашому сервері вайп ")
                    + Lang.t("чи турнір. Лаунчер нагадає заздалегідь.")));
        } else {
            // Each row is followed by an 8 px strut, so the last row also has a gap below it.
            for (Event e : shown) {
                list.add(new Row(e));
                list.add(Box.createVerticalStrut(8));
            }
        }

        // revalidate() makes the scroll pane lay out the children added after removeAll(), and
        // repaint() clears the rows that were removed.
        list.revalidate();
        list.repaint();
    }

    private static Locale locale() {
        // Lang.current() is read as a language tag; month, weekday and kind names all go through
        // this locale.
        return Locale.forLanguageTag(Lang.current());
    }

    private JComponent hint(String head, String text) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(0);
        // The width is unbounded and the height is capped at 112, so the card spans the list's
        // width in the vertical BoxLayout without growing taller.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 112));
        JLabel h = new JLabel(head);
        h.setFont(Theme.H3);
        h.setForeground(Theme.TEXT);
        h.setAlignmentX(0);
        card.add(h);
        card.add(Box.createVerticalStrut(8));
        // Wraps the description at 560 px, the same way the header hint wraps.
        JLabel d = new JLabel("<html><body style='width:560px'>" + text + "</body></html>");
        d.setFont(Theme.BODY);
        d.setForeground(Theme.TEXT_SOFT);
        d.setAlignmentX(0);
        card.add(d);
        return card;
    }


    private void addEvent() {
        // Same check and message as the blank-owner hint in reload(), so this method stores
        // nothing under a blank owner.
        if (owner().isBlank()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Спершу заповніть профіль"),
                    Lang.t("Календар свій у кожного профілю лаунчера. Впишіть ім'я або пошту ")
                    + Lang.t("у вкладці «Профіль» — і події буде де зберігати."));
            return;
        }
        // The dialog gets no existing event and starts on the picked day, or on today when nothing
        // is picked; a null result means the dialog was cancelled.
        Event e = EventDialog.show(SwingUtilities.getWindowAncestor(this),
                null, picked == null ? LocalDate.now() : picked);
        if (e == null) return;
        events.add(owner(), e);
        log.accept(Lang.t("Подію додано: ") + e.title + " — " + when(e));
        // Jumps the grid to the new event's month, so its dot is visible even when the event was
        // added for another month.
        month.goTo(YearMonth.from(e.day()));
        reload();
    }

    private void editEvent(Event e) {
        // Passes the event itself to prefill the dialog; the returned object only carries the new
        // values, which are copied in below.
        Event edited = EventDialog.show(SwingUtilities.getWindowAncestor(this), e, e.day());
        if (edited == null) return;
        // Copies into the existing object instead of replacing it, so the store keeps the same
        // instance. events.touch() is then the only store call this edit makes.
        e.title = edited.title;
        e.kind = edited.kind;
        e.server = edited.server;
        e.address = edited.address;
        e.note = edited.note;
        e.at = edited.at;
        e.remindMinutes = edited.remindMinutes;
        e.repeatDays = edited.repeatDays;
        // Событие изменено — напоминание по нему ещё не звучало.
        e.remindedAt = 0;
        events.touch();
        reload();
    }

    private void removeEvent(Event e) {
        // Removes nothing unless the confirm dialog returns true.
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Прибрати подію?"),
                e.title + "\n" + when(e), Lang.t("Прибрати"))) return;
        events.remove(owner(), e);
        log.accept(Lang.t("Подію прибрано: ") + e.title);
        reload();
    }


    /**
     * Formats the event's local date-time as zero-padded day.month.year, two spaces, then
     * hours:minutes on the 24-hour clock.
     */
    static String when(Event e) {
        LocalDateTime at = e.when();
        return String.format("%02d.%02d.%d  %02d:%02d", at.getDayOfMonth(),
                at.getMonthValue(), at.getYear(), at.getHour(), at.getMinute());
    }

    /**
     * Uses the same date format as when(), followed by the full weekday name in the UI locale.
     */
    static String day(LocalDate d) {
        String weekday = d.getDayOfWeek().getDisplayName(
                java.time.format.TextStyle.FULL, locale());
        return String.format("%02d.%02d.%d", d.getDayOfMonth(), d.getMonthValue(),
                d.getYear()) + "   ·   " + weekday;
    }

    /** Человеческий отсчёт «за 3 дн 5 год» до события. */
    static String left(Event e, long now) {
        // A negative difference means the start is already past; exactly now reads as 0 minutes.
        // For example, 90 minutes ahead gives min 90 and h 1, which reads "за 1 год 30 хв". Three
        // days and five hours gives min 4620, h 77, d 3 and h % 24 = 5.
        long ms = e.at - now;
        if (ms < 0) return Lang.t("вже минуло");
        long min = ms / 60000;
        if (min < 60) return Lang.t("за ") + min + Lang.t(" хв");
        long h = min / 60;
        if (h < 24) return Lang.t("за ") + h + Lang.t(" год ") + (min % 60) + Lang.t(" хв");
        long d = h / 24;
        return Lang.t("за ") + d + Lang.t(" дн ") + (h % 24) + Lang.t(" год");
    }

    static Color colourOf(Event.Kind k) {
        // Exhaustive switch over the four kinds. The same colour marks the grid dots, the kind
        // label and each row's side stripe.
        return switch (k) {
            case WIPE -> Theme.DANGER;
            case EVENT -> Theme.ACCENT;
            case TOURNAMENT -> Theme.AMBER;
            case OTHER -> Theme.TEXT_DIM;
        };
    }

    /** Сетка месяца — плашка на сегодня, плашка на выбранный день, точки событий. */
    private final class Month extends JComponent {

        /**
         * The month on display. The panel changes it only through goTo(), then calls reload().
         */
        private YearMonth shown = YearMonth.now();

        Month() {
            setOpaque(false);
            setPreferredSize(new Dimension(300, 250));
            // The whole grid shows a hand cursor. Clicks on the weekday header or on blank cells
            // still do nothing, because dayAt returns null there.
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    LocalDate day = dayAt(e.getX(), e.getY());
                    if (day == null) return;
                    // Повторный клик снимает выбор — обратно на ближайшие события.
                    picked = day.equals(picked) ? null : day;
                    reload();
                }
            });
        }

        void goTo(YearMonth ym) {
            shown = ym;
            repaint();
        }

        private LocalDate dayAt(int px, int py) {
            // Mirrors paintComponent: 7 columns and a 24 px weekday header, with 6 rows below it.
            // At 300×250 this gives cellW 42 and cellH 37.
            int cellW = getWidth() / 7;
            int cellH = (getHeight() - 24) / 6;
            if (cellW <= 0 || cellH <= 0 || py < 24) return null;
            // Clamping puts the pixels left over by integer division at the right and bottom edges
            // into the last column and row.
            int col = Math.min(6, px / cellW);
            int row = Math.min(5, (py - 24) / cellH);
            // Monday-based offset: a month starting on Wednesday gives 3 - 1 = 2 blank cells. A
            // click at column 4, row 0 then maps to 0 + 4 - 2 + 1 = 3. Values outside
            // 1..lengthOfMonth are blank cells and return null.
            int offset = shown.atDay(1).getDayOfWeek().getValue() - 1;
            int day = row * 7 + col - offset + 1;
            return (day >= 1 && day <= shown.lengthOfMonth()) ? shown.atDay(day) : null;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy of the Graphics so the font, colour and hints set here stay local;
            // the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);

            int w = getWidth(), h = getHeight();
            int cellW = w / 7;
            int headH = 24;
            int cellH = (h - headH) / 6;

            // Заголовки дней недели — не длиннее трёх букв.
            g2.setFont(Theme.SMALL_B);
            g2.setColor(Theme.TEXT_DIM);
            // DayOfWeek.values() starts at Monday, which matches the Monday-based offset used to
            // place the day cells.
            DayOfWeek[] wd = DayOfWeek.values();
            for (int i = 0; i < 7; i++) {
                String s = wd[i].getDisplayName(TextStyle.SHORT, locale());
                if (s.length() > 3) s = s.substring(0, 3);
                float tx = i * cellW
                        + (cellW - g2.getFontMetrics().stringWidth(s)) / 2f;
                g2.drawString(s, tx, 14);
            }

            LocalDate today = LocalDate.now();
            int offset = shown.atDay(1).getDayOfWeek().getValue() - 1;
            // Today and the owner are fetched once per paint, but events.onDay is still queried
            // once per day cell.
            String owner = owner();

            for (int d = 1; d <= shown.lengthOfMonth(); d++) {
                // Position counted from the top-left cell. For a 31-day month starting on Sunday,
                // offset is 6 and day 31 gets idx 36, which is row 5, column 1, in the last row.
                int idx = offset + d - 1;
                int col = idx % 7, row = idx / 7;
                // Сетка — 6 строк; всё, что ниже, не рисуется.
                if (row > 5) break;

                int x = col * cellW, y = headH + row * cellH;
                LocalDate day = shown.atDay(d);
                List<Event> todays = events.onDay(owner, day);

                // Под сегодняшним днём и под выбранным — своя заливка, разная.
                if (day.equals(picked)) {
                    g2.setColor(Theme.alpha(Theme.ACCENT, 60));
                    g2.fill(new RoundRectangle2D.Float(x + 2, y + 2,
                            cellW - 4, cellH - 4, 10, 10));
                } else if (day.equals(today)) {
                    g2.setColor(Theme.CARD_HOVER);
                    g2.fill(new RoundRectangle2D.Float(x + 2, y + 2,
                            cellW - 4, cellH - 4, 10, 10));
                }

                g2.setFont(day.equals(today) ? Theme.BODY_B : Theme.BODY);
                // Numbers of days that have events are drawn brighter than empty days.
                g2.setColor(todays.isEmpty() ? Theme.TEXT_SOFT : Theme.TEXT);
                String num = String.valueOf(d);
                float nx = x + (cellW - g2.getFontMetrics().stringWidth(num)) / 2f;
                // The baseline sits just below the cell's vertical middle, leaving the bottom
                // strip free for the dots.
                g2.drawString(num, nx, y + cellH / 2f + 2);

                // До трёх точек видов событий — дальше не рисуем, тесно.
                int dots = Math.min(3, todays.size());
                for (int i = 0; i < dots; i++) {
                    g2.setColor(CalendarPanel.colourOf(todays.get(i).kind));
                    // Dots sit on an 8 px pitch and the group is centred using dots * 8 - 4 as its
                    // width. With three dots the group starts 10 px left of the cell centre, and
                    // the dots sit at +0, +8 and +16.
                    int dx = (int) (x + cellW / 2f - (dots * 8 - 4) / 2f + i * 8);
                    g2.fillOval(dx, y + cellH - 12, 5, 5);
                }
            }
            g2.dispose();
        }
    }


    /** Строка события в списке справа. */
    private final class Row extends JComponent {

        /**
         * The same instance the store returned. The edit and remove buttons act on this object
         * directly.
         */
        private final Event event;
        private boolean hovered;

        Row(Event event) {
            this.event = event;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 12));
            setPreferredSize(new Dimension(700, 82));
            // Fixed height 82 with an unbounded maximum width, so the list's vertical BoxLayout
            // stretches each row across the pane.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 82));

            add(texts(), BorderLayout.CENTER);
            add(buttons(), BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }
                @Override public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            });
        }

        private JComponent texts() {
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            JPanel top = new JPanel();
            top.setOpaque(false);
            top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
            top.setAlignmentX(0);
            top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
            JLabel title = new JLabel(event.title);
            title.setFont(Theme.H3);
            title.setForeground(Theme.TEXT);
            top.add(title);
            top.add(Box.createHorizontalStrut(10));
            // Uppercased with the UI locale so that locale-specific case rules apply.
            JLabel kind = new JLabel(event.kind.title().toUpperCase(locale()));
            kind.setFont(Theme.SMALL_B);
            kind.setForeground(CalendarPanel.colourOf(event.kind));
            top.add(kind);
            top.add(Box.createHorizontalGlue());
            col.add(top);

            col.add(Box.createVerticalStrut(4));
            StringBuilder info = new StringBuilder(when(event));
            // The remaining time is computed when the row is built, so it only changes when
            // reload() rebuilds the rows.
            info.append("   ·   ").append(left(event, System.currentTimeMillis()));
            if (!event.server.isBlank()) info.append("   ·   ").append(event.server);
            // 7 reads as weekly and 1 as daily; any other positive value reads as every N days.
            // Zero or less adds nothing.
            if (event.repeatDays > 0) {
                info.append(event.repeatDays == 7 ? Lang.t("   ·   щотижня")
                        : event.repeatDays == 1 ? Lang.t("   ·   щодня")
                        : Lang.t("   ·   кожні ") + event.repeatDays + Lang.t(" дн"));
            }
            JLabel sub = new JLabel(info.toString());
            sub.setFont(Theme.SMALL);
            sub.setForeground(Theme.TEXT_DIM);
            sub.setAlignmentX(0);
            col.add(sub);
            return col;
        }

        private JComponent buttons() {
            JPanel box = new JPanel();
            box.setOpaque(false);
            box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));

            // The copy button appears only when an address is set; the edit and remove buttons are
            // always added.
            if (!event.address.isBlank()) {
                // Копирует адрес сервера в буфер обмена.
                Ui.Btn copy = new Ui.Btn(Lang.t("Адреса"), Ui.Kind.SOFT, () -> {
                    OS.copyToClipboard(event.address);
                    log.accept(Lang.t("Адресу сервера скопійовано: ") + event.address);
                });
                copy.fixed(110, 34).font(Theme.SMALL_B);
                box.add(copy);
                box.add(Box.createHorizontalStrut(8));
            }
            Ui.Btn edit = new Ui.Btn(Lang.t("Змінити"), Ui.Kind.GHOST,
                    () -> editEvent(event));
            edit.fixed(110, 34).font(Theme.SMALL_B);
            Ui.Btn remove = new Ui.Btn(Lang.t("Прибрати"), Ui.Kind.GHOST,
                    () -> removeEvent(event));
            remove.fixed(120, 34).font(Theme.SMALL_B);
            box.add(edit);
            box.add(Box.createHorizontalStrut(8));
            box.add(remove);
            return box;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // The hover flag set by the constructor's mouse listener switches the card fill.
            g2.setColor(hovered ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g2.setColor(Theme.LINE);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 14, 14));
            // Полоска цвета вида события слева.
            g2.setColor(CalendarPanel.colourOf(event.kind));
            // A 5 px wide stripe on the left edge, inset 12 px from the top and bottom.
            g2.fill(new RoundRectangle2D.Float(0, 12, 5, getHeight() - 24, 5, 5));
            g2.dispose();
        }
    }
}
