/*
 * Builds and shows the crash dialog for a diagnosis: a column of wrapped HTML labels with the
 * title, advice, suspect mods, cause and source file name, plus a row of action buttons placed at
 * the south of a dialog made by Dialogs.custom. The buttons can disable the first or all suspects
 * through Mods.disable, open the file or the list of all reports, start an AI conversation about
 * the file, copy a plain-text summary, or close. The dialog is fully built before setVisible is
 * called.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.ai.Assistants;
import renvotor.core.ai.Conversation;
import renvotor.core.crash.CrashReport;
import renvotor.core.stats.Mods;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Діалог розбору падіння гри: опис, підозрювані моди й дії з ними. */
final class CrashDialog {
    private CrashDialog(){}

    /**
     * The suspect and cause sections appear only when non-empty; d.fromReport() selects the report
     * or launch-log wording both for the file label and for the open button.
     */
    static void show(Window parent, CrashReport.Diagnosis d, Path gameDir, Consumer<String> log) {
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.add(line(d.title(), Theme.BODY_B, Theme.TEXT));
        body.add(Box.createVerticalStrut(10));
        body.add(line(d.advice(), Theme.BODY, Theme.ACCENT));
        body.add(Box.createVerticalStrut(10));
        if (!d.suspects().isEmpty()) {
            body.add(line(Lang.t("Підозрювані моди: ") + String.join(", ", d.suspects()), Theme.BODY, Theme.AMBER));
            body.add(Box.createVerticalStrut(10));
        }
        if (!d.cause().isBlank()) {
            body.add(line(d.cause(), Theme.SMALL, Theme.TEXT_SOFT));
            body.add(Box.createVerticalStrut(10));
        }
        body.add(line((d.fromReport() ? Lang.t("Повний звіт: ") : Lang.t("Лог запуску: ")) + d.file().getFileName(), Theme.SMALL, Theme.TEXT_DIM));

        // The dialog is created before the buttons because their actions capture dlg, to dispose
        // it or to parent further windows.
        JDialog dlg = Dialogs.custom(parent, Lang.t("Гра завершилася з помилкою"), body, 1080, 420);

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setPreferredSize(new Dimension(1040, 44));

        if (!d.suspects().isEmpty()) {
            // The first suspect is offered alone; a second button for disabling all of them
            // appears only when there are at least two.
            String main = d.suspects().get(0);
            Ui.Btn disable = new Ui.Btn(Lang.t("Вимкнути ") + main, Ui.Kind.PRIMARY, () -> disable(dlg, gameDir, List.of(main), log));
            disable.fixed(200, 42).font(Theme.SMALL_B);
            actions.add(disable);
            actions.add(Box.createHorizontalStrut(8));
            if (d.suspects().size() > 1) {
                Ui.Btn all = new Ui.Btn(Lang.t("Вимкнути всі ") + d.suspects().size(), Ui.Kind.SOFT, () -> disable(dlg, gameDir, d.suspects(), log));
                all.fixed(140, 42).font(Theme.SMALL_B);
                actions.add(all);
                actions.add(Box.createHorizontalStrut(8));
            }
        }
        Ui.Btn openLog = new Ui.Btn(d.fromReport() ? Lang.t("Відкрити звіт") : Lang.t("Відкрити лог"), Ui.Kind.SOFT, () -> TextViewDialog.show(dlg, d.file(), log));
        openLog.fixed(140, 42).font(Theme.SMALL_B);
        actions.add(openLog);
        actions.add(Box.createHorizontalStrut(8));
        // Звітів більше одного — даємо кнопку зі списком усіх.
        if (CrashReport.reports(gameDir).size() > 1) {
            Ui.Btn allReports = new Ui.Btn(Lang.t("Усі звіти"), Ui.Kind.GHOST, () -> CrashReportsDialog.show(dlg, gameDir, log));
            allReports.fixed(130, 42).font(Theme.SMALL_B);
            actions.add(allReports);
            actions.add(Box.createHorizontalStrut(8));
        }
        Ui.Btn ask = new Ui.Btn(Lang.t("Розібрати з ШІ"), Ui.Kind.PRIMARY, () -> askAi(dlg, d.file(), gameDir, log));
        ask.fixed(170, 42).font(Theme.SMALL_B);
        actions.add(ask);
        actions.add(Box.createHorizontalStrut(8));
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.GHOST, () -> { OS.copyToClipboard(summary(d)); log.accept(Lang.t("Опис падіння скопійовано.")); });
        copy.fixed(120, 42).font(Theme.SMALL_B);
        actions.add(copy);
        actions.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, dlg::dispose);
        close.fixed(120, 42);
        actions.add(close);

        dlg.getContentPane().add(actions, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /** Відкрити розмову з помічником ШІ про цей лог чи звіт падіння. */
    static void askAi(Window parent, Path logFile, Path gameDir, Consumer<String> log) {
        // Assistants.crash reads the file and may throw IOException; the error dialog then shows
        // the path and the exception message, or its toString when the message is null, and no
        // conversation opens.
        Conversation conv;
        try {
            conv = Assistants.crash(logFile, gameDir,
                    AiChat.confirmer(parent), () -> {});
        } catch (IOException e) {
            // Файл не вдалося прочитати.
            Dialogs.info(parent, Lang.t("Не вдалося прочитати файл"),
                    logFile + "\n" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return;
        }
        // Opens the assistant window with two suggested follow-up questions and a first request
        // asking what happened, who is at fault and how to fix it.
        AiDialog.show(parent, Lang.t("Помічник: чому впала гра"), conv,
                List.of(Lang.t("Як це виправити покроково?"), Lang.t("Який мод винен?")),
                Lang.t("Розбір падіння"), "",
                Lang.t("Гра впала. Розбери цей звіт: що сталося, хто винен і як це виправити."));
    }

    private static void disable(JDialog parent, Path gameDir, List<String> jars, Consumer<String> log) {
        // Зважаємо лише на ті моди, що справді вимкнулися; якщо жоден — так і кажемо.
        List<String> done = new ArrayList<>();
        // Mods.disable returns a count; only names with a positive count are kept, in the order
        // given.
        for (String jar : jars) if (Mods.disable(gameDir, jar) > 0) done.add(jar);
        // When nothing was disabled the crash dialog stays open; otherwise the result is logged,
        // shown, and the crash dialog is closed.
        if (done.isEmpty()) {
            Dialogs.info(parent, Lang.t("Не вдалося вимкнути"),
                    Lang.t("Файлів цих модів немає в теці збірки — можливо, вони з іншої."));
            return;
        }
        String joined = String.join(", ", done);
        log.accept(Lang.t("Мод вимкнено: ") + joined);
        Dialogs.info(parent, Lang.t("Мод вимкнено"),
                joined + Lang.t(" більше не завантажиться. Файл нікуди не зник — ")
                        + Lang.t("він лежить поруч із позначкою .disabled."));
        parent.dispose();
    }

    private static String summary(CrashReport.Diagnosis d) {
        // Lines are: title, optional cause, optional suspects, advice, then the file path, with no
        // newline after the last.
        StringBuilder s = new StringBuilder(d.title()).append('\n');
        if (!d.cause().isBlank()) s.append(d.cause()).append('\n');
        if (!d.suspects().isEmpty()) s.append(Lang.t("Підозрювані моди: ")).append(String.join(", ", d.suspects())).append('\n');
        s.append(d.advice()).append('\n').append(d.file());
        return s.toString();
    }

    private static JLabel line(String text, Font font, Color color) {
        // The body width makes the label wrap long text; escaping first lets text containing < or
        // & show literally instead of as markup.
        JLabel l = new JLabel("<html><body width='880'>" + escape(text) + "</body></html>");
        l.setFont(font);
        l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }
    /**
     * & is replaced first so the &lt; and &gt; added afterwards are not escaped twice; null
     * becomes an empty string.
     */
    private static String escape(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

}
