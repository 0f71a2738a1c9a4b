/*
 * Builds CalendarPanel over an Events store and checks, through UiProbe, what it shows after
 * adding, copying, editing, removing and moving between months. It then checks the reminder
 * selection of Events.due. The @TempDir field and Dirs.setRoot are per instance, so every test
 * starts with an empty calendar. Events are filed under the profile number held in
 * Settings.profileId, and messages the panel reports are collected in log.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.calendar.Event;
import renvotor.core.calendar.Events;
import renvotor.util.Lang;
import renvotor.util.OS;

/** The Calendar tab as MainWindow builds it, and the reminder rules. */
class CalendarJobsTest {

    /**
     * Every event in these tests is filed under this profile number. The last test uses a
     * different number to show that calendars are kept apart.
     */
    private static final String ME = "#B63309L";

    /**
     * An instance field, so each test gets a new empty folder.
     */
    @TempDir Path root;
    private Settings settings;
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void up() {
        Dirs.setRoot(root);
        settings = new Settings();
        settings.profileId = ME;
    }

    /**
     * Every test event is a WIPE on the same server with a 60-minute reminder. The local time is
     * converted to epoch milliseconds in the system zone, the same zone LocalDateTime.now uses.
     */
    private static Event event(String title, LocalDateTime when, String address) {
        Event e = new Event();
        e.title = title;
        e.kind = Event.Kind.WIPE;
        e.server = "Sky";
        e.address = address;
        e.at = when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        e.remindMinutes = 60;
        return e;
    }

    @Test
    void addedEventShowsInTheListAndSurvivesRestart() {
        Events events = Events.load();
        events.add(ME, event("Wipe on Sky", LocalDateTime.now().plusDays(2), ""));
        // The panel is given a fresh load, so the event must have been written to disk. Two days
        // ahead counts it among the upcoming events, which gives "1 попереду".
        CalendarPanel panel = new CalendarPanel(Events.load(), settings, log::add);
        assertTrue(UiProbe.shows(panel, "Wipe on Sky"));
        assertTrue(UiProbe.shows(panel, "1" + Lang.t(" попереду")));

        // without a cloud profile number there is no calendar to add to
        CalendarPanel none = new CalendarPanel(Events.load(), new Settings(), log::add);
        assertTrue(UiProbe.shows(none, Lang.t("Спершу заповніть профіль")));
        assertFalse(UiProbe.shows(none, "Wipe on Sky"));
    }

    @Test
    void copyAddressEditAndRemove() {
        Events events = Events.load();
        Event e = event("Cup", LocalDateTime.now().plusDays(3), "play.sky.net");
        events.add(ME, e);
        CalendarPanel panel = new CalendarPanel(events, settings, log::add);
        // The click copies the address to the system clipboard and logs a localized message, so
        // this test needs a usable clipboard.
        UiProbe.click(panel, "Адреса");
        assertEquals(Lang.t("Адресу сервера скопійовано: ") + "play.sky.net", log.get(log.size() - 1));
        assertEquals("play.sky.net", OS.pasteFromClipboard());

        // The edit dialog changes the event in place, and touch then saves it. The reload confirms
        // the change reached the file.
        e.title = "Cup final";   // what the edit dialog does
        events.touch();
        assertEquals("Cup final", Events.load().find(ME, e.id).title);
        events.remove(ME, e);
        // Removing from the store does not refresh the panel by itself, so reload is called before
        // checking what the panel shows.
        panel.reload();
        assertTrue(Events.load().of(ME).isEmpty());
        assertFalse(UiProbe.shows(panel, "Cup final"));
    }

    @Test
    void moveThroughMonthsAndPickADay() {
        Events events = Events.load();
        // Day 15 exists in every month, so the date stays valid whatever today is.
        LocalDate inTwoMonths = LocalDate.now().plusMonths(2).withDayOfMonth(15);
        events.add(ME, event("Far off", inTwoMonths.atTime(20, 0), ""));
        CalendarPanel panel = new CalendarPanel(events, settings, log::add);
        String now = title(YearMonth.now());
        assertTrue(UiProbe.shows(panel, now));

        UiProbe.click(panel, "›");
        UiProbe.click(panel, "›");
        assertTrue(UiProbe.shows(panel, title(YearMonth.from(inTwoMonths))));
        // a click on day 15 lists only that day
        Component month = null;
        // Finds the month grid by its simple class name. If several match, the last one is kept.
        for (Component c : UiProbe.all(panel)) if (c.getClass().getSimpleName().equals("Month")) month = c;
        // 700 / 7 gives 100-pixel columns, and (624 − 24) / 100 gives six 100-pixel rows below the
        // header.
        month.setSize(700, 624);   // 100×100 cells under a 24 px header
        // Monday-first grid: offset is 0 for Monday up to 6 for Sunday, and cell is day 15's
        // zero-based slot. For a month starting on Wednesday, offset 2 gives cell 16, which is
        // column 2, row 2, so the click lands at (250, 274).
        int offset = YearMonth.from(inTwoMonths).atDay(1).getDayOfWeek().getValue() - 1;
        int cell = offset + 14;
        month.dispatchEvent(new MouseEvent(month, MouseEvent.MOUSE_PRESSED, 0, 0,
                (cell % 7) * 100 + 50, 24 + (cell / 7) * 100 + 50, 1, false, MouseEvent.BUTTON1));
        assertTrue(UiProbe.shows(panel, "15." + String.format("%02d", inTwoMonths.getMonthValue())));
        assertTrue(UiProbe.shows(panel, "Far off"));

        // After stepping back, Сьогодні returns to the current month and selects today. The day
        // list then shows today's date and no longer lists the far event.
        UiProbe.click(panel, "‹");
        UiProbe.click(panel, "Сьогодні");
        assertTrue(UiProbe.shows(panel, now));
        assertTrue(UiProbe.shows(panel, LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
        assertFalse(UiProbe.shows(panel, "Far off"));
    }

    /**
     * The localized standalone month name with its first letter in upper case, followed by the
     * year, as the panel's header shows it.
     */
    private static String title(YearMonth ym) {
        String m = ym.getMonth().getDisplayName(java.time.format.TextStyle.FULL_STANDALONE,
                java.util.Locale.forLanguageTag(Lang.current()));
        return Character.toUpperCase(m.charAt(0)) + m.substring(1) + " " + ym.getYear();
    }

    @Test
    void remindersComeOnceAndRepeatsRollOn() {
        Events events = Events.load();
        long now = System.currentTimeMillis();
        Event soon = event("Soon", LocalDateTime.now().plusMinutes(30), "");
        Event later = event("Later", LocalDateTime.now().plusHours(3), "");
        Event missed = event("Missed", LocalDateTime.now().minusHours(3), "");
        Event weekly = event("Weekly", LocalDateTime.now().minusDays(1), "");
        weekly.repeatDays = 7;
        Event silent = event("Silent", LocalDateTime.now().plusMinutes(5), "");
        silent.remindMinutes = 0;
        for (Event e : List.of(soon, later, missed, weekly, silent)) events.add(ME, e);

        // Only "Soon" is due: it starts in 30 minutes, inside its 60-minute window. "Later" is 3
        // hours away, "Missed" is in the past, "Weekly" rolls on to its next time, and "Silent"
        // has a reminder of 0 minutes.
        List<Event> due = events.due(ME, now);
        assertEquals(List.of(soon), due);
        // Being due records the reminder, so the same event is not returned again, even after a
        // reload from disk.
        assertTrue(events.due(ME, now + 1000).isEmpty());          // once only
        assertTrue(Events.load().due(ME, now + 2000).isEmpty());   // also after a restart
        // the weekly one moved on to its next time, six days ahead
        assertEquals(6, Math.round((weekly.at - now) / 86_400_000.0));
        // After a repeat rolls on, its reminder mark is cleared so the next occurrence can remind
        // again.
        assertEquals(0, weekly.remindedAt);
        assertTrue(events.due("#A11111K", now).isEmpty());   // each profile has its own calendar
    }
}
