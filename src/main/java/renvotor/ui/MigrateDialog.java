/*
 * Lets the user move a profile to a newer Minecraft release, picked from the list returned by
 * BuildMigration.newerReleases, and creates the new profile next to the old one. show keeps its
 * shared state in one-element arrays: the current check, the migrating and cancel flags, and a
 * generation counter. The version chips, the check consumer, the advice and create buttons, the
 * Progress adapter and the Close button all read and change that state. Checks and the migration
 * each run on their own daemon thread and hand results back through Ui.later. Advice and create do
 * nothing until a finished check is stored in current; fill and line turn that check into rows.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.Assistants;
import renvotor.core.mods.BuildMigration;
import renvotor.core.mods.ModFile;
import renvotor.util.Lang;

/**
 * «Перенести на нову версію»: звіряє моди збірки з каталогом Modrinth для вибраної новішої версії
 * Minecraft і створює поруч нову збірку. Для модів, яких ще немає, можна спитати ШІ про заміни.
 */
final class MigrateDialog {

    /**
     * A private constructor keeps the class a holder for the static show method.
     */
    private MigrateDialog() {
    }

    static void show(Window window, Profile profile, Profiles profiles, Settings settings,
                     VersionIndex versions, Consumer<Profile> onCreate, Consumer<String> log) {
        // An empty list means there is no newer release or the version list has not loaded yet,
        // and the dialog is never built.
        List<String> targets = BuildMigration.newerReleases(profile, versions, 8);
        if (targets.isEmpty()) {
            Dialogs.info(window, Lang.t("Нова версія"),
                Lang.t("Для цієї збірки новішої версії Minecraft поки немає — або список версій ще не завантажився."));
            return;
        }

        // Стан: поточна перевірка і її «покоління» (новий клік інвалідує старий результат).
        final BuildMigration.Check[] current = {null};
        // Set when Create starts; only the cancel and failure handlers reset it, because success
        // disposes the dialog.
        final boolean[] migrating = {false};
        // Progress.cancelled reports this flag; Close sets it during a migration and each Create
        // click clears it.
        final boolean[] cancel = {false};
        // Each check takes the next number and keeps it, so only the newest check may publish its
        // result.
        final int[] generation = {0};

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setOpaque(false);

        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        // The html body width makes the long note wrap instead of widening the dialog.
        JLabel note = new JLabel("<html><body width='700'>"
            + Lang.t("Стара збірка лишиться як є — поруч з'явиться нова. Моди звіряються з каталогом Modrinth: "
            + "зелені перейдуть одразу, для червоних збірки під нову версію ще немає.")
            + "</body></html>");
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        head.add(note);
        head.add(Box.createVerticalStrut(10));
        JPanel versionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        versionRow.setOpaque(false);
        versionRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel forLabel = new JLabel(Lang.t("Нова версія"));
        forLabel.setFont(Theme.SMALL_B);
        forLabel.setForeground(Theme.TEXT_DIM);
        versionRow.add(forLabel);
        head.add(versionRow);
        root.add(head, BorderLayout.NORTH);

        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel column = new Ui.Column();
        column.add(list, BorderLayout.NORTH);
        Ui.Card panel = new Ui.Card().bg(Theme.INPUT);
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 8));
        panel.add(Ui.scroll(column), BorderLayout.CENTER);
        root.add(panel, BorderLayout.CENTER);

        JPanel foot = new JPanel();
        foot.setOpaque(false);
        foot.setLayout(new BoxLayout(foot, BoxLayout.Y_AXIS));
        JPanel worldRow = new JPanel();
        worldRow.setOpaque(false);
        worldRow.setLayout(new BoxLayout(worldRow, BoxLayout.X_AXIS));
        worldRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts switched on; its value is read once, when Create is clicked.
        Ui.Toggle copyWorlds = new Ui.Toggle(true);
        worldRow.add(copyWorlds);
        worldRow.add(Box.createHorizontalStrut(10));
        JLabel worldLbl = new JLabel(Lang.t("Скопіювати світи (оригінали в старій збірці не зміняться)"));
        worldLbl.setFont(Theme.BODY);
        worldLbl.setForeground(Theme.TEXT_SOFT);
        worldRow.add(worldLbl);
        worldRow.add(Box.createHorizontalGlue());
        foot.add(worldRow);
        foot.add(Box.createVerticalStrut(10));
        Ui.Bar bar = new Ui.Bar();
        bar.idle();
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        foot.add(bar);
        foot.add(Box.createVerticalStrut(6));
        // A single space gives the label a line of height before any status arrives, so the layout
        // does not jump.
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        foot.add(status);
        root.add(foot, BorderLayout.SOUTH);

        // The dialog is created before the footer because the Close lambda captures it.
        JDialog dialog = Dialogs.custom(window,
            Lang.t("Перенести «") + profile.name + Lang.t("» на нову версію"), root, 820, 660);

        JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
        footer.setPreferredSize(new Dimension(760, 44));
        Ui.Btn advice = new Ui.Btn(Lang.t("Спитати ШІ про заміни"), Ui.Kind.SOFT, null);
        advice.fixed(220, 42).font(Theme.SMALL_B);
        // Advice and Create stay off until a check result enables them.
        advice.setOn(false);
        footer.add(advice);
        footer.add(Box.createHorizontalGlue());
        Ui.Btn go = new Ui.Btn(Lang.t("Створити збірку"), Ui.Kind.PRIMARY, null);
        go.fixed(230, 42).font(Theme.SMALL_B);
        go.setOn(false);
        footer.add(go);
        footer.add(Box.createHorizontalStrut(8));
        // During a migration Close only raises the cancel flag; the migration stops when the core
        // polls Progress.cancelled and throws Progress.Cancelled, which is handled below.
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> {
            if (migrating[0]) {
                cancel[0] = true;   // під час переносу лише скасовує, діалог лишається відкритим
                status.setText(Lang.t("Скасовуємо…"));
            } else {
                dialog.dispose();
            }
        });
        close.fixed(120, 42);
        footer.add(close);
        dialog.getContentPane().add(footer, BorderLayout.SOUTH);

        // Перевірка вибраної версії — у фоні, результат показуємо лише якщо вона й далі вибрана.
        Consumer<String> check = (target -> {
            // If chip A's check holds 1 and the user then clicks chip B, B's check holds 2, so A's
            // late result sees 1 != 2 and is dropped.
            int mine = ++generation[0];
            // Clearing the old check and turning both buttons off stops Advice or Create from
            // acting on the previously selected version while this check runs.
            current[0] = null;
            go.setOn(false);
            advice.setOn(false);
            list.removeAll();
            list.add(line(Lang.t("Звіряємо моди з каталогом…"), Theme.TEXT_DIM, null));
            list.revalidate();
            list.repaint();
            bar.setValue(-1);
            // A daemon thread, so a pending catalogue request does not keep the JVM alive after
            // the window closes.
            Thread t = new Thread(() -> {
                try {
                    BuildMigration.Check c = BuildMigration.check(profile, settings, target);
                    Ui.later(() -> {
                        if (mine != generation[0]) return;
                        current[0] = c;
                        bar.idle();
                        fill(list, c);
                        boolean loaderOk = c.loaderReady();
                        go.setText(Lang.t("Створити збірку на ") + c.to());
                        // Create is enabled only when the loader has builds for the target
                        // version.
                        go.setOn(loaderOk && !migrating[0]);
                        advice.setOn(true);
                        status.setForeground(loaderOk ? Theme.TEXT_DIM : Theme.DANGER);
                        // For example, with 12 of 15 mods ready and 2 files unknown to the
                        // catalogue, this reads "12 / 15 · 2 unknown"; unknown files are a
                        // separate list from mods, just as fill draws them.
                        status.setText(loaderOk
                            ? Lang.t("Переїде модів: ") + c.readyCount() + " / " + c.mods().size()
                                + (c.unknown().isEmpty() ? "" : Lang.t("   ·   невідомих каталогу: ") + c.unknown().size())
                            : c.loader().title + Lang.t(" не має збірок для Minecraft ") + c.to());
                    });
                } catch (Exception e) {
                    // Exceptions without a message fall back to toString, so the row never shows
                    // "null".
                    String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                    Ui.later(() -> {
                        // On failure current stays null and both buttons stay off; clicking a chip
                        // again, even the same one, starts a new check.
                        if (mine != generation[0]) return;
                        bar.idle();
                        list.removeAll();
                        list.add(line(Lang.t("Каталог модів не відповів: ") + reason, Theme.DANGER, null));
                        list.revalidate();
                        list.repaint();
                    });
                }
            }, "migrate-check");
            t.setDaemon(true);
            t.start();
        });

        // Чипи версій — вибір чипа перезапускає перевірку (поки не йде перенос).
        List<Ui.Chip> chips = new ArrayList<>();
        // The first chip starts selected to match the initial check of targets.get(0).
        for (int i = 0; i < targets.size(); i++) {
            String version = targets.get(i);
            Ui.Chip chip = new Ui.Chip(version, i == 0);
            // Selection is exclusive across all chips; during a migration the click still moves
            // the highlight but starts no check, so current keeps the check being migrated.
            chip.onToggle = () -> {
                for (Ui.Chip other : chips) {
                    other.selected = other == chip;
                    other.repaint();
                }
                if (!migrating[0]) check.accept(version);
            };
            chips.add(chip);
            versionRow.add(chip);
        }

        // Advice works only from a stored check; before one arrives, or after a failure, the click
        // is ignored.
        advice.setAction(() -> {
            BuildMigration.Check c = current[0];
            if (c == null) return;
            AiDialog.show(dialog, Lang.t("Помічник: перенос збірки"), Assistants.migration(c),
                List.of(Lang.t("Чим замінити моди, яких немає?"), Lang.t("Може, краще іншу версію?")),
                Lang.t("Перенос збірки"), "",
                Lang.t("Розбери, що не переїде на нову версію, і порадь заміни."));
        });

        // Прогрес ядра: статус і смуга оновлюються в потоці інтерфейсу.
        Progress progress = new Progress() {
            @Override
            public void status(String text) {
                Ui.later(() -> status.setText(text));
            }

            @Override
            public void bytes(long done, long total) {
                // With done 300 and total 1200 the bar gets 0.25; a total of zero or less sends
                // -1, the same value used while waiting.
                Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1));
            }

            @Override
            public void log(String line) {
                log.accept(line);
            }

            @Override
            public boolean cancelled() {
                return cancel[0];
            }
        };

        go.setAction(() -> {
            BuildMigration.Check c = current[0];
            // The guard blocks a second start and a start before any check has finished.
            if (migrating[0] || c == null) return;
            migrating[0] = true;
            cancel[0] = false;
            go.setOn(false);
            bar.setValue(-1);
            status.setForeground(Theme.TEXT_SOFT);
            status.setText(Lang.t("Починаємо…"));
            // The toggle is read once, so switching it during the migration has no effect.
            boolean withWorlds = copyWorlds.get();
            Thread t = new Thread(() -> {
                try {
                    BuildMigration.Result result = BuildMigration.migrate(
                        c, withWorlds, profiles, settings, versions, progress);
                    Ui.later(() -> {
                        // The new profile is registered only after migrate returns, and through
                        // Ui.later.
                        profiles.add(result.profile());
                        log.accept(Lang.t("Створено збірку «") + result.profile().name + "»");
                        // The dialog closes first, so the warning about skipped mods opens over
                        // the parent window.
                        dialog.dispose();
                        if (!result.missed().isEmpty()) {
                            Dialogs.info(window, Lang.t("Збірку створено"),
                                Lang.t("Не вдалося поставити: ") + String.join(", ", result.missed()) + "\n"
                                + Lang.t("Решта на місці — збірку можна запускати."));
                        }
                        // onCreate is optional; a null value skips the callback.
                        if (onCreate != null) onCreate.accept(result.profile());
                    });
                } catch (Progress.Cancelled stopped) {
                    // After a cancel the dialog returns to its ready state with the same check, so
                    // Create can be clicked again.
                    Ui.later(() -> {
                        migrating[0] = false;
                        bar.idle();
                        go.setOn(true);
                        status.setText(Lang.t("Скасовано"));
                    });
                } catch (Exception e) {
                    // The failure goes to the log from the worker thread and is shown in the
                    // status line in the danger colour.
                    String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(Lang.t("Не вдалося перенести збірку: ") + reason);
                    Ui.later(() -> {
                        migrating[0] = false;
                        bar.idle();
                        go.setOn(true);
                        status.setForeground(Theme.DANGER);
                        status.setText(reason);
                    });
                }
            }, "migrate");
            t.setDaemon(true);
            t.start();
        });

        // The first check starts before the dialog is shown, so the list already shows the
        // checking placeholder.
        check.accept(targets.get(0));
        dialog.setVisible(true);
    }

    /**
     * Rebuilds the list from a check: ready mods get an accent dot and the target version number,
     * mods with no build get a danger dot, and files unknown to the catalogue get an amber dot.
     */
    private static void fill(JPanel list, BuildMigration.Check c) {
        list.removeAll();
        // The empty-build message appears only when both lists are empty.
        if (c.mods().isEmpty() && c.unknown().isEmpty()) {
            list.add(line(Lang.t("Модів у збірці немає — перенесуться лише налаштування, ресурспаки й світи."),
                Theme.TEXT_SOFT, null));
        }
        for (BuildMigration.Mod m : c.mods()) {
            String state = m.ready()
                ? m.target().number()
                : (Lang.t("ще немає для ") + c.to());
            // Disabled mod files keep their row but get a marker after the title.
            list.add(line(m.title() + (m.file().enabled ? "" : Lang.t("  (вимкнений)")),
                m.ready() ? Theme.TEXT : Theme.TEXT_SOFT,
                new Object[]{m.ready() ? Theme.ACCENT : Theme.DANGER, state}));
        }
        for (ModFile f : c.unknown()) {
            // Falls back to the file name when the title is null or blank.
            list.add(line(f.title != null && !f.title.isBlank() ? f.title : f.fileName(),
                Theme.TEXT_SOFT,
                new Object[]{Theme.AMBER, Lang.t("немає в каталозі — перевірте вручну")}));
        }
        list.revalidate();
        list.repaint();
    }

    /** Рядок списку: крапка стану, назва ліворуч, статус/версія праворуч. */
    private static JComponent line(String title, Color titleColor, Object[] dot) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum height stops the vertical BoxLayout from stretching rows to fill the panel.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        row.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 10));
        JLabel left = new JLabel(title);
        left.setFont(Theme.BODY);
        left.setForeground(titleColor);
        if (dot != null) {
            Color color = (Color) dot[0];
            left.setIcon(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    Theme.smooth(g2);
                    g2.setColor(color);
                    // The icon is 14 pixels tall and the dot is 8, so an offset of 3 ((14 - 8) /
                    // 2) centres it vertically.
                    g2.fillOval(x, y + 3, 8, 8);
                    g2.dispose();
                }

                @Override
                public int getIconWidth() {
                    return 10;
                }

                @Override
                public int getIconHeight() {
                    return 14;
                }
            });
            left.setIconTextGap(8);
            JLabel right = new JLabel((String) dot[1]);
            right.setFont(Theme.SMALL);
            // Rows with the accent dot get a dim right-hand label; other rows colour the label
            // like their dot.
            right.setForeground(color == Theme.ACCENT ? Theme.TEXT_DIM : color);
            row.add(right, BorderLayout.EAST);
        }
        row.add(left, BorderLayout.CENTER);
        return row;
    }
}
