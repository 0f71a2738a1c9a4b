/*
 * Shows the crash report files that CrashReport.reports finds for a game directory in a Swing
 * dialog, one row per file. show fills a list model through a reload runnable, then ties a
 * double-click and the action buttons to the selected entry. Deleting reruns reload, so the list
 * and the count label keep up with the folder. Opening goes to TextViewDialog, analysis to
 * CrashDialog.askAi, and the folder button to BackupsDialog.open; any lets callers check for
 * reports without building the dialog.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import renvotor.core.crash.CrashReport;
import renvotor.util.Lang;

/**
 * Lists the reports in the crash-reports folder with their time and summary,
 * and lets the user open, analyse with AI or delete them.
 */
final class CrashReportsDialog {
  private CrashReportsDialog() {
  }

  /**
   * Uses the system time zone because an Instant carries no zone and cannot be formatted into day
   * and hour fields without one; the output is a two-digit day, month and year, two spaces, then
   * 24-hour time.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("dd.MM.yy  HH:mm").withZone(ZoneId.systemDefault());

  /**
   * One list row; when is an empty string if the file's modification time could not be read.
   */
  private record Entry(Path file, String when, String summary) {
    String title() {
      return when + "   \u00b7   " + file.getFileName();
    }

    String side() {
      // A summary longer than 70 characters is cut to its first 70 plus an ellipsis, so a
      // 100-character summary shows 70 characters and the ellipsis; 70 or fewer are shown whole.
      return summary.length() > 70 ? summary.substring(0, 70) + "\u2026" : summary;
    }
  }

  static void show(Window owner, Path mcDir, Consumer<String> log) {
    DefaultListModel<Entry> model = new DefaultListModel<>();
    JLabel summary = new JLabel(" ");
    summary.setFont(Theme.SMALL_B);
    summary.setForeground(Theme.TEXT_SOFT);

    // Rebuilds the model from disk and refreshes the header text; it runs once here and again
    // after each delete attempt, so files changed outside the dialog also show up then.
    Runnable reload = () -> {
      model.clear();
      for (Path p : CrashReport.reports(mcDir))
        model.addElement(entry(p));
      summary.setText(
          model.isEmpty()
              ? Lang.t("Звітів про падіння немає — і це найкращий стан цієї теки.")
              : model.size() + Lang.t(" шт.   ·   ") + mcDir.resolve("crash-reports"));
    };
    reload.run();

    JList<Entry> list = new JList<>(model);
    list.setOpaque(false);
    list.setFixedCellHeight(32);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(Entry::title, Entry::side));
    // Preselects the first row so the buttons act without a click first; on an empty list nothing
    // is selected and getSelectedValue returns null.
    if (!model.isEmpty()) list.setSelectedIndex(0);

    JPanel content = new JPanel(new BorderLayout(0, 10));
    content.setOpaque(false);
    content.add(summary, BorderLayout.NORTH);
    Ui.Card frame = new Ui.Card().bg(Theme.INPUT);
    frame.setLayout(new BorderLayout());
    frame.add(Ui.scroll(list), BorderLayout.CENTER);
    content.add(frame, BorderLayout.CENTER);

    JDialog dialog =
        Dialogs.custom(owner, Lang.t("Звіти про падіння"), content, 880, 600);
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a double click opens the report; a single click just changes the selection.
        if (e.getClickCount() == 2)
          open(dialog, list.getSelectedValue(), log);
      }
    });

    JPanel actions = new JPanel();
    actions.setOpaque(false);
    actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
    actions.setAlignmentX(Component.LEFT_ALIGNMENT);
    actions.setPreferredSize(new Dimension(700, 44));
    actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

    Ui.Btn openBtn =
        new Ui.Btn(Lang.t("Відкрити"), Ui.Kind.PRIMARY, () -> open(dialog, list.getSelectedValue(), log));
    openBtn.fixed(160, 42).font(Theme.SMALL_B);
    actions.add(openBtn);
    actions.add(Box.createHorizontalStrut(8));

    Ui.Btn ask = new Ui.Btn(Lang.t("Розібрати з ШІ"), Ui.Kind.SOFT, () -> {
      Entry e = list.getSelectedValue();
      if (e != null)
        CrashDialog.askAi(dialog, e.file(), mcDir, log);
    });
    ask.fixed(170, 42).font(Theme.SMALL_B);
    actions.add(ask);
    actions.add(Box.createHorizontalStrut(8));

    Ui.Btn delete = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, () -> {
      Entry e = list.getSelectedValue();
      if (e == null)
        return;
      // Returns without deleting unless the user confirms.
      if (!Dialogs.confirm(dialog, Lang.t("Видалити звіт?"), e.file().getFileName()
              + Lang.t("\n\nНазад його не буде."), Lang.t("Видалити")))
        return;
      try {
        Files.deleteIfExists(e.file());
        log.accept(Lang.t("Звіт видалено: ") + e.file().getFileName());
      } catch (IOException ex) {
        // Falls back to toString when the exception has no message, so the dialog does not show a
        // blank text.
        Dialogs.info(dialog, Lang.t("Не вдалося видалити"),
            ex.getMessage() == null ? ex.toString() : ex.getMessage());
      }
      // Reloads even after a failed delete, so the list matches whatever the folder now holds.
      reload.run();
    });
    delete.fixed(140, 42).font(Theme.SMALL_B);
    actions.add(delete);
    actions.add(Box.createHorizontalStrut(8));

    Ui.Btn snaps = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
        () -> BackupsDialog.open(mcDir.resolve("crash-reports"), log));
    snaps.fixed(120, 42).font(Theme.SMALL_B);
    actions.add(snaps);

    // The glue takes up the spare width and pushes the close button to the right edge.
    actions.add(Box.createHorizontalGlue());
    Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, dialog::dispose);
    close.fixed(120, 42);
    actions.add(close);

    dialog.getContentPane().add(actions, BorderLayout.SOUTH);
    dialog.setVisible(true);
  }

  /**
   * Does nothing for a null entry, which is what the list gives when no row is selected.
   */
  private static void open(Window owner, Entry e, Consumer<String> log) {
    if (e != null)
      TextViewDialog.show(owner, e.file(), log);
  }

  /**
   * An unreadable timestamp leaves when empty instead of throwing, so one bad file does not stop
   * the list from loading.
   */
  private static Entry entry(Path p) {
    String when = "";
    try {
      when = WHEN.format(Files.getLastModifiedTime(p).toInstant());
    } catch (IOException ignore) {
    }
    return new Entry(p, when, CrashReport.summary(p));
  }

  /**
   * Scans the folder again on each call; nothing is cached.
   */
  static boolean any(Path mcDir) {
    return !CrashReport.reports(mcDir).isEmpty();
  }
}
