/*
 * Shows a modal list of mod updates and returns the ones the player accepted. show asks the
 * ModScan for an update for each mod and builds a Row only for mods that have one. It lays the
 * rows out in a scrolling column with bulk-switch, cancel and apply buttons, then reads the result
 * right after setVisible, so it relies on the dialog being modal. After it closes, each row's
 * switch and its current chosen version make up the returned Choice list. A Row can swap its
 * suggested version for another build fetched from Modrinth, and picking one switches that row
 * back on.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.util.Lang;

/**
 * Modal list of available mod updates. Each row shows the installed version,
 * the suggested one and a switch; non-release builds start switched off.
 */
public final class ModUpdateDialog {

    /**
     * Pairs a mod with the version to install; that version is the scan's suggestion unless the
     * player picked another build in the row.
     */
    public record Choice(ModFile mod, Modrinth.Version version) {}

    private ModUpdateDialog() {}

    /**
     * @param mods   the mods to check; only those with an update get a row
     * @param scan   source of each mod's known version and available update
     * @return the updates the player accepted; empty when they closed the dialog
     */
    public static List<Choice> show(Window owner, List<ModFile> mods, ModScan scan,
                                    String gameVersion, List<String> loaders) {
        // A null update means no row for that mod; knownFor may also be null, and Row then falls
        // back to the mod's own version string.
        List<Row> rows = new ArrayList<>();
        for (ModFile mod : mods) {
            Modrinth.Version update = scan.updateFor(mod);
            if (update == null) continue;
            rows.add(new Row(owner, mod, scan.knownFor(mod), update, gameVersion, loaders));
        }
        // With no updates no dialog opens, and the caller gets the same empty list as for a
        // dismissed dialog.
        if (rows.isEmpty()) return List.of();

        Ui.Column list = new Ui.Column();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setOpaque(false);
        for (Row row : rows) {
            list.add(row);
            list.add(Box.createVerticalStrut(8));
        }

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BorderLayout(0, 14));
        JLabel hint = new JLabel(rows.size() == 1
                ? Lang.t("Для одного мода вийшла новіша збірка.")
                : Lang.t("Новіші збірки вийшли для модів: ") + rows.size() + ".");
        hint.setFont(Theme.BODY);
        hint.setForeground(Theme.TEXT_SOFT);
        body.add(hint, BorderLayout.NORTH);
        body.add(Ui.scroll(list), BorderLayout.CENTER);

        // One-element arrays let the button lambdas write state, because lambdas may capture only
        // effectively final locals; holder stays empty until the dialog exists.
        boolean[] accepted = {false};
        JDialog[] holder = new JDialog[1];

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        // Sets every row, including non-release rows that started switched off.
        java.util.function.Consumer<Boolean> all = state -> {
            for (Row row : rows) row.setChecked(state);
        };
        Ui.Btn offAll = new Ui.Btn(Lang.t("Зняти всі"), Ui.Kind.GHOST, () -> all.accept(false));
        Ui.Btn onAll = new Ui.Btn(Lang.t("Обрати всі"), Ui.Kind.GHOST, () -> all.accept(true));
        // Only disposes, so accepted stays false and the result is empty whatever the switches
        // show.
        Ui.Btn cancel = new Ui.Btn(Lang.t("Грати без оновлення"), Ui.Kind.GHOST,
                () -> holder[0].dispose());
        Ui.Btn apply = new Ui.Btn(Lang.t("Оновити обрані"), Ui.Kind.PRIMARY, () -> {
            accepted[0] = true;
            holder[0].dispose();
        });
        actions.add(onAll);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(offAll);
        actions.add(Box.createHorizontalGlue());
        actions.add(cancel);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(apply);
        body.add(actions, BorderLayout.SOUTH);

        // Height grows 66 per row from 220 and is capped at 560: 2 rows give 352, and 6 rows give
        // 616, which is capped to 560, so the scroll pane takes over.
        JDialog dialog = Dialogs.custom(owner, Lang.t("Оновлення модів"), body, 620,
                Math.min(560, 220 + rows.size() * 66));
        // Must be filled before setVisible, since the buttons dispose through holder while the
        // dialog is shown.
        holder[0] = dialog;
        dialog.setVisible(true);

        // Only the apply button sets accepted, so closing the window any other way also returns an
        // empty list.
        if (!accepted[0]) return List.of();
        List<Choice> chosen = new ArrayList<>();
        for (Row row : rows) {
            // row.chosen holds the latest pick from the row's picker, not necessarily the scan's
            // suggestion.
            if (row.checked()) chosen.add(new Choice(row.mod, row.chosen));
        }
        return chosen;
    }

    /** One mod row: a switch, the version change and a picker for other builds. */
    private static final class Row extends Ui.Card {
        private final Window owner;
        private final ModFile mod;
        /**
         * The installed version as the scan knows it; may be null.
         */
        private final Modrinth.Version have;
        private final String gameVersion;
        private final List<String> loaders;
        /**
         * Starts as the scan's update and is replaced only when the picker returns a build from
         * the fetched list.
         */
        private Modrinth.Version chosen;

        /**
         * Starts on, but refresh in the constructor turns it off for non-release builds.
         */
        private final Ui.Toggle toggle = new Ui.Toggle(true);
        private final JLabel change = new JLabel();

        Row(Window owner, ModFile mod, Modrinth.Version have, Modrinth.Version update,
            String gameVersion, List<String> loaders) {
            this.owner = owner;
            this.mod = mod;
            this.have = have;
            this.chosen = update;
            this.gameVersion = gameVersion;
            this.loaders = loaders;

            bg(Theme.INPUT).border(Theme.LINE).radius(12);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            // The fixed maximum height stops the vertical BoxLayout from stretching rows to fill
            // the scroll viewport.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));

            add(toggle);
            add(Box.createHorizontalStrut(12));

            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            text.setAlignmentY(Component.CENTER_ALIGNMENT);
            JLabel name = new JLabel(mod.title);
            name.setFont(Theme.BODY_B);
            name.setForeground(Theme.TEXT);
            name.setAlignmentX(Component.LEFT_ALIGNMENT);
            change.setFont(Theme.SMALL);
            change.setForeground(Theme.TEXT_SOFT);
            change.setAlignmentX(Component.LEFT_ALIGNMENT);
            text.add(name);
            text.add(Box.createVerticalStrut(3));
            text.add(change);
            add(text);
            add(Box.createHorizontalGlue());

            add(new Ui.Btn(Lang.t("інша збірка"), Ui.Kind.GHOST, this::pickVersion));
            // Fills the version label and applies the non-release rule to the initial switch
            // state.
            refresh();
        }

        boolean checked() { return toggle.get(); }

        void setChecked(boolean state) { toggle.set(state, false); }

        /**
         * The "from" text is the scan's known version, else the mod's version field, else a
         * localized unknown label. For example, a chosen build "1.3" on channel "beta" gives "1.2
         * →  1.3   beta" in amber and switches the row off. This method can turn the switch off
         * but never on.
         */
        private void refresh() {
            String from = have != null ? have.number() : mod.version;
            if (from == null || from.isBlank()) from = Lang.t("невідома");
            boolean stable = "release".equals(chosen.channel());
            change.setText(from + "  →  " + chosen.number()
                    + (stable ? "" : "   " + chosen.channel()));
            change.setForeground(stable ? Theme.TEXT_SOFT : Theme.AMBER);
            if (!stable) toggle.set(false, false);
        }

        private void pickVersion() {
            List<Modrinth.Version> versions;
            try {
                // Lists builds of the same project for this game version and loaders; any failure
                // shows a message and leaves the row unchanged.
                versions = Modrinth.versions(chosen.projectId(), gameVersion, loaders);
            } catch (IOException | RuntimeException e) {
                Dialogs.info(owner, Lang.t("Каталог не відповів"),
                        Lang.t("Список збірок не завантажився: ")
                                + (e.getMessage() == null ? e.toString() : e.getMessage()));
                return;
            }
            if (versions.isEmpty()) {
                Dialogs.info(owner, Lang.t("Немає з чого вибирати"),
                        Lang.t("Для цієї версії гри інших збірок мода немає."));
                return;
            }
            List<Dialogs.Choice> choices = new ArrayList<>(versions.size());
            for (Modrinth.Version version : versions) {
                // Marks the build currently chosen so the player sees which one is active.
                String mark = version.id().equals(chosen.id()) ? "  •" : "";
                choices.add(new Dialogs.Choice(version.id(),
                        version.number() + "   " + version.channel() + mark));
            }
            String id = Dialogs.choose(owner, mod.title,
                    Lang.t("Яку збірку поставити:"), choices);
            // A null id counts as no choice and keeps the current build.
            if (id == null) return;
            for (Modrinth.Version version : versions) {
                if (version.id().equals(id)) {
                    chosen = version;
                    refresh();
                    // Runs after refresh so that a pre-release the player picked on purpose ends
                    // up switched on, even though refresh just turned it off.
                    toggle.set(true, false);
                    return;
                }
            }
        }
    }
}
