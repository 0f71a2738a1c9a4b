/*
 * Reads a modpack archive, shows its details and a name field, and installs the pack into a new
 * profile on a background thread while the dialog reports progress. If reading fails, the error is
 * logged and reported and show returns null without opening the window. The install button starts
 * a daemon worker that calls ModpackInstall.install with a Progress adapter. The adapter posts
 * status and bar updates through Ui.later and exposes the cancel flag. On success the UI thread
 * adds the profile, stores it and disposes the dialog; on cancellation or failure the controls are
 * restored so the player can try again.
 */
package renvotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.mods.Modpack;
import renvotor.core.mods.ModpackInstall;
import renvotor.util.Lang;

/**
 * Modal window for installing a modpack from a file. It reads the archive,
 * asks for a name, then installs the pack into a new profile with a live
 * progress bar. Returns the new profile, or null when nothing was installed.
 */
public final class ModpackDialog {

    private ModpackDialog() {}

    public static Profile show(Window owner, Path archive, Profiles profiles,
                               Settings settings, VersionIndex index,
                               Consumer<String> log) {
        Modpack pack;
        try {
            pack = Modpack.read(archive);
        } catch (IOException | RuntimeException e) {
            String why = e.getMessage() == null ? e.toString() : e.getMessage();
            log.accept(Lang.t("Не вдалося прочитати модпак: ") + why);
            Dialogs.info(owner, Lang.t("Не вдалося прочитати модпак"), why);
            return null;
        }

        // result is written on the UI thread and returned after the dialog closes. busy blocks a
        // second start and decides what cancel does. cancelled is read by the worker through
        // Progress.
        Profile[] result = {null};
        boolean[] busy = {false};
        boolean[] cancelled = {false};

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JLabel name = new JLabel();
        // With HTML disabled, a pack name starting with <html> shows as literal text instead of
        // being rendered.
        name.putClientProperty("html.disable", Boolean.TRUE);
        name.setText(pack.name);
        name.setFont(Theme.H3);
        name.setForeground(Theme.TEXT);
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(name);
        body.add(Box.createVerticalStrut(4));
        JLabel about = new JLabel();
        about.putClientProperty("html.disable", Boolean.TRUE);
        about.setText(pack.about());
        about.setFont(Theme.SMALL);
        about.setForeground(Theme.ACCENT);
        about.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(about);
        // A blank or missing summary adds neither the gap nor the hint.
        if (pack.summary != null && !pack.summary.isBlank()) {
            body.add(Box.createVerticalStrut(8));
            body.add(hint(pack.summary));
        }

        body.add(Box.createVerticalStrut(14));
        body.add(caption(Lang.t("Назва збірки")));
        body.add(Box.createVerticalStrut(6));
        Ui.Field nameField = new Ui.Field(Lang.t("як назвати збірку"), 24);
        // The field is prefilled with the pack's suggestion; its trimmed text is passed to the
        // installer, and this dialog does not reject an empty name.
        nameField.setText(pack.suggestedName());
        nameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        nameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(nameField);

        body.add(Box.createVerticalStrut(10));
        body.add(hint(Lang.t("Пак отримає власну теку: свої моди, конфіги та світи. ")
                + Lang.t("Наявні збірки він не чіпає.")));
        body.add(Box.createVerticalGlue());

        Ui.Bar bar = new Ui.Bar();
        bar.idle();
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(bar);
        body.add(Box.createVerticalStrut(8));
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(status);
        body.add(Box.createVerticalStrut(12));

        JDialog dialog = Dialogs.custom(owner, Lang.t("Модпак"), body, 560, 400);

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        row.add(Box.createHorizontalGlue());

        // While busy, this only raises the flag and keeps the dialog open until the worker sees it
        // through Progress.cancelled; when idle it closes the dialog.
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> {
            if (busy[0]) {
                cancelled[0] = true;
                status.setText(Lang.t("Скасовуємо…"));
            } else {
                dialog.dispose();
            }
        });
        cancel.fixed(150, 40);
        row.add(cancel);
        row.add(Box.createHorizontalStrut(8));

        // The action is set later because it calls methods on install itself, and a lambda cannot
        // refer to a variable inside that variable's own initializer.
        Ui.Btn install = new Ui.Btn(Lang.t("Встановити"), Ui.Kind.PRIMARY, null);
        install.fixed(170, 40);
        row.add(install);
        body.add(row);

        Progress progress = new Progress() {
            @Override public void status(String text) {
                Ui.later(() -> status.setText(text));
            }

            @Override public void bytes(long done, long total) {
                // For example, 25 of 100 bytes gives 0.25; a total of zero or below passes -1, the
                // same value the install action sets when it starts.
                Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1f));
            }

            @Override public void log(String text) {
                // Runs on the worker thread and goes straight to the caller's consumer, without
                // Ui.later.
                log.accept(text);
            }

            @Override public boolean cancelled() {
                return cancelled[0];
            }
        };

        install.setAction(() -> {
            // Ignores repeated presses. It clears cancelled so that an earlier cancel cannot stop
            // a new attempt.
            if (busy[0]) return;
            busy[0] = true;
            cancelled[0] = false;
            install.setOn(false);
            install.setText(Lang.t("Ставимо…"));
            bar.setValue(-1f);
            status.setForeground(Theme.TEXT_SOFT);
            status.setText(Lang.t("Починаємо…"));
            // The name is read on the UI thread before the worker starts.
            String chosenName = nameField.getText().trim();

            Thread worker = new Thread(() -> {
                try {
                    Profile created = ModpackInstall.install(pack, chosenName, profiles,
                            settings, index, progress);
                    // The profile is added and stored before dispose, so show returns it once the
                    // dialog closes.
                    Ui.later(() -> {
                        profiles.add(created);
                        result[0] = created;
                        log.accept(Lang.t("Створено збірку «") + created.name
                                + Lang.t("» з модпака"));
                        dialog.dispose();
                    });
                } catch (Progress.Cancelled stop) {
                    Ui.later(() -> {
                        busy[0] = false;
                        bar.idle();
                        install.setOn(true);
                        install.setText(Lang.t("Встановити"));
                        status.setText(Lang.t("Скасовано"));
                    });
                } catch (Exception e) {
                    String why = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(Lang.t("Не вдалося поставити модпак: ") + why);
                    Ui.later(() -> {
                        busy[0] = false;
                        bar.idle();
                        install.setOn(true);
                        install.setText(Lang.t("Встановити"));
                        status.setForeground(Theme.DANGER);
                        status.setText(why);
                    });
                }
            }, "modpack-install");
            // As a daemon, the worker does not keep the JVM alive if the application exits
            // mid-install.
            worker.setDaemon(true);
            worker.start();
        });

        dialog.setVisible(true);
        return result[0];
    }

    private static JLabel caption(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.SMALL_B);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Wraps long text at 480 pixels, within the 560-wide dialog.
     */
    private static JComponent hint(String text) {
        // The text is shown as plain text inside the HTML wrapper used for wrapping.
        String safe = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        JLabel label = new JLabel("<html><body width='480'>" + safe + "</body></html>");
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }
}
