/*
 * Builds and shows the create-profile form, in which the user picks a name, a game version
 * (filtered by type chips and a search box), a loader kind with its version, folder isolation, a
 * shader mode and the skin mod. Changing the game version or the loader kind goes through
 * reloadLoaderVersions, which refreshes the shader and skin rows, drops choices the new pair
 * cannot take, and fetches loader versions on a daemon thread. Each background result is applied
 * through Ui.later only if the kind and game version it was started for are still selected. submit
 * validates the form, sets busy, and runs the install on another daemon thread that reports
 * through a Progress adapter. On success the profile goes into Profiles, lands in created, and the
 * dialog closes; cancel and error both reset busy and re-enable the button.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.MclShader;
import renvotor.core.mods.MclSkin;
import renvotor.util.Lang;

/** Create-profile modal: game version + loader + loader version -> one task. */
public final class NewProfileDialog {

    /**
     * Supplies the game versions for the left list, finds the preselected entry, and is handed to
     * Loaders.install.
     */
    private final VersionIndex index;
    /**
     * Gives the isolated folder for a new profile and receives the profile once creation succeeds.
     */
    private final Profiles profiles;
    private final Settings settings;
    /**
     * Sink for log lines; it is called from the loader-list thread and the creation thread as well
     * as from UI handlers.
     */
    private final Consumer<String> log;

    /**
     * Its trimmed text becomes the profile name and also seeds the profile hue.
     */
    private final Ui.Field name = new Ui.Field(Lang.t("Наприклад: Пригода з друзями"), 24);
    /**
     * Every insert, remove or change in its document refills the version list.
     */
    private final Ui.Field search = new Ui.Field(Lang.t("пошук версії…"), 14);
    /**
     * Rebuilt in full by fillVersions from index.all(), so it holds only entries that pass the
     * chips and the search text.
     */
    private final DefaultListModel<VersionEntry> versionModel = new DefaultListModel<>();
    /**
     * Its single selection is the game version that the loader list, the shader row and the skin
     * row all depend on.
     */
    private final JList<VersionEntry> versionList = new JList<>(versionModel);
    /**
     * Filled only from the result of the latest background fetch; submit falls back to its first
     * entry when nothing is selected.
     */
    private final DefaultListModel<LoaderVersion> loaderModel = new DefaultListModel<>();
    private final JList<LoaderVersion> loaderList = new JList<>(loaderModel);
    /**
     * Short state text next to the loader heading: not needed, pick a game version, loading, a
     * version count, unsupported, or no connection.
     */
    private final JLabel loaderStatus = new JLabel(" ");
    /**
     * Type filters for the version list. Releases start on and the other three start off, unless
     * the preselected version's type turns one on in run.
     */
    private final Ui.Chip chipRel = new Ui.Chip(Lang.t("Релізи"), true);
    private final Ui.Chip chipSnap = new Ui.Chip(Lang.t("Снапшоти"), false);
    private final Ui.Chip chipBeta = new Ui.Chip("Beta", false);
    private final Ui.Chip chipAlpha = new Ui.Chip("Alpha", false);
    /** Each profile gets its own folder with its own mods/saves by default. */
    private final Ui.Toggle isolated = new Ui.Toggle(true);
    /**
     * Index 0 means no shaders, 1 means Iris alone, 2 means Iris plus the shader pack. submit
     * treats any index above 0 as wanting shaders and index 2 as wanting the pack.
     */
    private final Ui.Segment renderer = new Ui.Segment(
            new String[]{Lang.t("Без шейдерів"), "Iris", "Iris + MCL Shader"}, 0);
    /** Explains the current shader choice, or why shaders are unavailable. */
    private final JLabel shadersHint = new JLabel();
    /**
     * Starts off; its handler flips it back off whenever skinnable() is false.
     */
    private final Ui.Toggle skins = new Ui.Toggle(false);
    private final JLabel skinsHint = new JLabel();
    /**
     * Set to -1 when creation starts, then to fractions from Progress.bytes, and back to idle
     * after a cancel or an error.
     */
    private final Ui.Bar bar = new Ui.Bar();
    /**
     * Shared by hints, validation failures and progress texts; hint() leaves it alone while busy,
     * so progress text is not overwritten.
     */
    private final JLabel status = new JLabel(" ");

    /**
     * Loader currently chosen in the segment. The guards in background callbacks compare their
     * captured kind against it to drop stale results.
     */
    private LoaderKind kind = LoaderKind.VANILLA;
    /**
     * Latest Iris availability check; it is interrupted when a newer check starts, and its
     * callback also re-checks the selection before acting.
     */
    private Thread shardCheck;
    /**
     * Built in run because its labels come from LoaderKind.clients(); the renderer handler also
     * moves it to Fabric.
     */
    private Ui.Segment loaderSeg;
    /**
     * True from a submit that passed validation until the task ends in cancel or error. Cancel
     * does not close the dialog while it is set, and hint() stays silent.
     */
    private volatile boolean busy;
    /**
     * Set by the cancel button and read on the creation thread through Progress.cancelled();
     * submit clears it before each run.
     */
    private volatile boolean cancelled;
    /**
     * Stays null unless the success callback of the creation task sets it; run returns it.
     */
    private Profile created;
    /**
     * Set only when the latest loader fetch failed for the still-selected pair, so submit can tell
     * a network failure apart from an empty list.
     */
    private boolean loadErrored;
    /**
     * Latest loader-list fetch. A new fetch interrupts it, and its callbacks ignore results for a
     * selection that has since changed.
     */
    private Thread loadThread;

    /**
     * Only stores the collaborators; all components are wired in run.
     */
    private NewProfileDialog(VersionIndex index, Profiles profiles, Settings settings,
                             Consumer<String> log) {
        this.index = index;
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;
    }

    /** Shows the dialog; returns the created profile or null. */
    public static Profile show(Window owner, VersionIndex index, Profiles profiles,
                               Settings settings, String preselected, Consumer<String> log) {
        // Each call gets a fresh instance, so no field state carries over between dialogs.
        var d = new NewProfileDialog(index, profiles, settings, log);
        return d.run(owner, preselected);
    }

    /**
     * Kept for the notice about missing shaders, which is shown after dlg is disposed and so
     * cannot use the dialog as its parent.
     */
    private Window owner;

    /**
     * Lays the form out top to bottom, wires the handlers, seeds the version selection, then shows
     * the dialog. fillVersions must run before selectVersion so that the preselected entry is in
     * the model.
     */
    private Profile run(Window owner, String preselected) {
        this.owner = owner;
        var body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        body.add(label(Lang.t("Назва збірки")));
        body.add(Box.createVerticalStrut(6));
        name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(name);
        body.add(Box.createVerticalStrut(14));

        body.add(label(Lang.t("Завантажувач модів")));
        body.add(Box.createVerticalStrut(6));
        // Segment index i stands for kinds[i]; the change handler below relies on that mapping.
        LoaderKind[] kinds = LoaderKind.clients();
        String[] labels = new String[kinds.length];
        for (int i = 0; i < labels.length; i++) labels[i] = kinds[i].title;
        loaderSeg = new Ui.Segment(labels, 0);
        loaderSeg.setPreferredSize(new Dimension(700, 36));
        loaderSeg.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        loaderSeg.setAlignmentX(Component.LEFT_ALIGNMENT);
        // kind is set before reloadLoaderVersions so that the reload and its guards see the new
        // loader.
        loaderSeg.onChange(i -> {
            kind = kinds[i];
            // a new loader clears the previous hint in the status line
            hint("");
            reloadLoaderVersions();
        });
        body.add(loaderSeg);
        body.add(Box.createVerticalStrut(14));

        // the two pickers side by side
        var pickers = new JPanel(new GridLayout(1, 2, 14, 0));
        pickers.setOpaque(false);
        pickers.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Fixed height of 252 for both picker columns, so the two lists keep the same room
        // whatever the dialog does.
        pickers.setPreferredSize(new Dimension(700, 252));
        pickers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 252));
        pickers.setMinimumSize(new Dimension(400, 252));
        pickers.add(versionColumn());
        pickers.add(loaderColumn());
        body.add(pickers);
        body.add(Box.createVerticalStrut(14));

        var iso = new JPanel();
        iso.setOpaque(false);
        iso.setLayout(new BoxLayout(iso, BoxLayout.X_AXIS));
        iso.setAlignmentX(Component.LEFT_ALIGNMENT);
        iso.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        iso.add(isolated);
        iso.add(Box.createHorizontalStrut(12));
        var isoText = new JLabel(Lang.t("<html><body style='width:600px'>Окрема тека для цієї збірки — ")
                + Lang.t("свої моди, світи, ресурспаки й налаштування, не перемішані з іншими версіями.</body></html>"));
        isoText.setFont(Theme.SMALL);
        isoText.setForeground(Theme.TEXT_DIM);
        iso.add(isoText);
        iso.add(Box.createHorizontalGlue());
        body.add(iso);
        body.add(Box.createVerticalStrut(10));

        // shaders: renderer choice plus a note explaining it
        var shaderBox = new JPanel();
        shaderBox.setOpaque(false);
        shaderBox.setLayout(new BoxLayout(shaderBox, BoxLayout.Y_AXIS));
        shaderBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Height reserved for the shader note. It is fixed through min, preferred and max, so
        // texts of different lengths do not resize the box; the whole box is 34 + 6 + 48 = 88
        // pixels tall.
        int noteH = 48;
        renderer.setAlignmentX(Component.LEFT_ALIGNMENT);
        renderer.setPreferredSize(new Dimension(700, 34));
        renderer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        shaderBox.add(renderer);
        shaderBox.add(Box.createVerticalStrut(6));
        shadersHint.setFont(Theme.SMALL);
        shadersHint.setForeground(Theme.TEXT_DIM);
        shadersHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        shadersHint.setMinimumSize(new Dimension(200, noteH));
        shadersHint.setPreferredSize(new Dimension(660, noteH));
        shadersHint.setMaximumSize(new Dimension(Integer.MAX_VALUE, noteH));
        shaderBox.add(shadersHint);
        Dimension boxS = new Dimension(Integer.MAX_VALUE, 34 + 6 + noteH);
        shaderBox.setMinimumSize(new Dimension(200, boxS.height));
        shaderBox.setPreferredSize(new Dimension(700, boxS.height));
        shaderBox.setMaximumSize(boxS);
        // Rules run in order: choosing no shaders clears the hint, shaders under vanilla move the
        // loader to Fabric, and a loader Iris does not support puts the choice back to 0 with a
        // danger-coloured hint. Afterwards the row text is redrawn and an availability check
        // starts, which returns at once when the mode is 0.
        renderer.onChange(i -> {
            // a real choice clears whatever the previous state complained about
            if (i == 0) hint("");
            // shaders need a mod loader: pick Fabric for them
            if (i > 0 && kind == LoaderKind.VANILLA) {
                loaderSeg.setSelected(LoaderKind.FABRIC.ordinal(), true);
                hint(Lang.t("Шейдерам потрібен завантажувач модів — увімкнули Fabric."));
            }
            // Iris is not available under every loader
            if (i > 0 && !MclShader.supports(kind)) {
                renderer.setSelected(0, false);
                hint(Lang.t("Під ") + kind.title
                        + Lang.t(" шейдерів немає: Iris виходить лише під Fabric, Quilt і NeoForge."),
                        Theme.DANGER);
            }
            updateShadersRow();
            checkShaders();
        });
        // Gives the note its text before any version is selected.
        updateShadersRow();
        body.add(shaderBox);
        body.add(Box.createVerticalStrut(10));

        // player skins: optional MCL Skin mod, only with a mod loader
        var skinsBox = new JPanel();
        skinsBox.setOpaque(false);
        skinsBox.setLayout(new BoxLayout(skinsBox, BoxLayout.X_AXIS));
        skinsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        skinsBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        skinsBox.add(skins);
        skinsBox.add(Box.createHorizontalStrut(12));
        skinsHint.setFont(Theme.SMALL);
        skinsHint.setForeground(Theme.TEXT_DIM);
        skinsBox.add(skinsHint);
        skinsBox.add(Box.createHorizontalGlue());
        // Turning it on when skins cannot be added reverts it at once; the hint row is rewritten
        // in both cases.
        skins.onChange(on -> {
            if (on && !skinnable()) skins.set(false, false);
            updateSkinsRow();
        });
        updateSkinsRow();
        body.add(skinsBox);

        // The dialog gets a size of 800 by 820 around the body; the bottom stack is added to the
        // body after this call.
        var dlg = Dialogs.custom(owner, Lang.t("Нова збірка"), body, 800, 820);

        // bottom stack: progress bar -> status line -> buttons
        var bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        bottom.add(bar);
        bottom.add(Box.createVerticalStrut(8));
        status.setFont(Theme.BODY_B);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        status.setMinimumSize(new Dimension(200, 22));
        status.setPreferredSize(new Dimension(600, 22));
        status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        bottom.add(status);
        bottom.add(Box.createVerticalStrut(10));
        var actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.add(Box.createHorizontalGlue());
        // While busy it only raises the flag; the task sees it through Progress.cancelled(), and
        // the Cancelled branch re-enables the form. When idle it closes the dialog and created
        // stays null.
        var cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> {
            cancelled = true;
            if (!busy) dlg.dispose();
        });
        cancel.fixed(150, 42);
        // The action is attached after construction because submit needs the button itself to
        // disable it and change its label.
        var create = new Ui.Btn(Lang.t("Створити"), Ui.Kind.PRIMARY, null);
        create.fixed(200, 42);
        create.setAction(() -> submit(dlg, create));
        actions.add(cancel);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(create);
        actions.setMinimumSize(new Dimension(200, 44));
        actions.setPreferredSize(new Dimension(600, 44));
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        bottom.add(actions);
        bottom.setMinimumSize(new Dimension(200, 96));
        body.add(Box.createVerticalStrut(12));
        body.add(bottom);

        // seed defaults: enable the chip for the preselected version's type
        VersionEntry pre = preselected == null ? null : index.find(preselected);
        if (pre != null) {
            if (pre.isSnapshot()) chipSnap.selected = true;
            if ("old_beta".equals(pre.type())) chipBeta.selected = true;
            if ("old_alpha".equals(pre.type())) chipAlpha.selected = true;
        }
        fillVersions();
        // Picks the entry only if it passed the filters; the selection listener then starts the
        // loader fetch.
        if (preselected != null) selectVersion(preselected);
        // Deferred through Ui.later, so the focus request comes after this method has finished.
        Ui.later(name::requestFocusInWindow);

        dlg.setVisible(true);
        return created;
    }

    /**
     * Heading label shared by all sections, left-aligned so it lines up with the other children of
     * a BoxLayout.
     */
    private JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.H3);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /** Left picker column: the game versions. */
    private JComponent versionColumn() {
        // Search row and chips sit on top; the scrolling list fills the rest of the column.
        var col = new JPanel(new BorderLayout(0, 8));
        col.setOpaque(false);

        var head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        var searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.add(label(Lang.t("Версія гри")), BorderLayout.WEST);
        searchRow.add(search, BorderLayout.CENTER);
        searchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        searchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        head.add(searchRow);
        head.add(Box.createVerticalStrut(8));
        var chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        chips.setOpaque(false);
        chips.setAlignmentX(Component.LEFT_ALIGNMENT);
        chips.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        // Each chip refills the list when toggled, so the filter works through typeAllowed on the
        // chip's current selected flag.
        for (Ui.Chip c : List.of(chipRel, chipSnap, chipBeta, chipAlpha)) {
            c.onToggle = this::fillVersions;
            chips.add(c);
        }
        head.add(chips);
        col.add(head, BorderLayout.NORTH);

        versionList.setOpaque(false);
        // Fully transparent background, so the Card behind the list shows through; the rows paint
        // only the selection highlight.
        versionList.setBackground(new Color(0, 0, 0, 0));
        versionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        versionList.setFixedCellHeight(28);
        versionList.setCellRenderer(new SimpleRenderer<>(e -> e.id(), e -> e.prettyType()));
        // Events that are still adjusting are skipped, so a drag across the list starts one reload
        // instead of one per row.
        versionList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) reloadLoaderVersions();
        });
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { fillVersions(); }
            public void removeUpdate(DocumentEvent e) { fillVersions(); }
            public void changedUpdate(DocumentEvent e) { fillVersions(); }
        });
        var card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        card.add(Ui.scroll(versionList), BorderLayout.CENTER);
        col.add(card, BorderLayout.CENTER);
        return col;
    }

    /** Right picker column: the loader version for the game version on the left. */
    private JComponent loaderColumn() {
        // Same structure as the version column, but the heading carries loaderStatus on its right
        // instead of a search box.
        var col = new JPanel(new BorderLayout(0, 8));
        col.setOpaque(false);

        var head = new JPanel(new BorderLayout(8, 0));
        head.setOpaque(false);
        head.add(label(Lang.t("Версія завантажувача")), BorderLayout.WEST);
        loaderStatus.setFont(Theme.SMALL);
        loaderStatus.setForeground(Theme.TEXT_DIM);
        loaderStatus.setHorizontalAlignment(SwingConstants.RIGHT);
        head.add(loaderStatus, BorderLayout.CENTER);
        col.add(head, BorderLayout.NORTH);

        loaderList.setOpaque(false);
        loaderList.setBackground(new Color(0, 0, 0, 0));
        loaderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        loaderList.setFixedCellHeight(28);
        // The note is "recommended" for a recommended build, empty for a stable one, and
        // "unstable" otherwise; recommended wins even when stable is false.
        loaderList.setCellRenderer(new SimpleRenderer<>(LoaderVersion::display,
                v -> v.recommended() ? Lang.t("рекомендована") : v.stable() ? "" : Lang.t("нестабільна")));
        var card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        card.add(Ui.scroll(loaderList), BorderLayout.CENTER);
        col.add(card, BorderLayout.CENTER);
        return col;
    }

    /**
     * Keeps entries that are not custom, whose type chip is on, and whose id contains the search
     * text, compared case-insensitively. For example "1.20" matches "1.20.4" and "1.20". The old
     * selection is restored afterwards; if it was filtered out, nothing is selected.
     */
    private void fillVersions() {
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        VersionEntry keep = versionList.getSelectedValue();
        versionModel.clear();
        for (VersionEntry e : index.all()) {
            if (e.isCustom() || !typeAllowed(e)) continue;
            if (!q.isEmpty() && !e.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            versionModel.addElement(e);
        }
        if (keep != null) versionList.setSelectedValue(keep, true);
    }

    /**
     * Release and snapshot come from the entry's own checks, beta and alpha from the raw type
     * string. Any type outside these four passes every filter.
     */
    private boolean typeAllowed(VersionEntry e) {
        if (e.isRelease()) return chipRel.selected;
        if (e.isSnapshot()) return chipSnap.selected;
        if ("old_beta".equals(e.type())) return chipBeta.selected;
        if ("old_alpha".equals(e.type())) return chipAlpha.selected;
        return true;  // other types are always shown
    }

    /**
     * The first exact id match wins; when the id is not in the filtered model, nothing changes.
     */
    private void selectVersion(String id) {
        for (int i = 0; i < versionModel.size(); i++) {
            if (versionModel.get(i).id().equals(id)) {
                versionList.setSelectedIndex(i);
                versionList.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    /**
     * Needs both a loader that MclShader supports and a selected game version; it does not check
     * whether an Iris build exists.
     */
    private boolean shadersAvailable() {
        return MclShader.supports(kind) && versionList.getSelectedValue() != null;
    }

    /** Whether the skin mod can go into the selected loader and game version. */
    private boolean skinnable() {
        // Vanilla never qualifies, and otherwise MclSkin decides by the game version id.
        VersionEntry v = versionList.getSelectedValue();
        return kind != LoaderKind.VANILLA && v != null && MclSkin.supports(v.id());
    }

    /**
     * Picks the first case that applies, in order: vanilla, no version, unsupported version, mod
     * enabled, mod offered.
     */
    private void updateSkinsRow() {
        VersionEntry v = versionList.getSelectedValue();
        String t;
        if (kind == LoaderKind.VANILLA) t = Lang.t("Скіни MCL Skin — потрібен завантажувач модів: виберіть Fabric, Quilt, Forge або NeoForge.");
        else if (v == null) t = Lang.t("Скіни MCL Skin — спочатку виберіть версію гри.");
        else if (!MclSkin.supports(v.id())) t = Lang.t("Скіни MCL Skin не підтримують ") + v.id()
                + Lang.t(": мод працює від 1.14 і новіших.");
        else if (skins.get()) t = Lang.t("Мод стане в теку збірки. Далі у вкладці «Скіни» вибирайте скін — ")
                + Lang.t("офлайн-нік буде з ним і в самій грі.");
        else t = Lang.t("Додати мод MCL Skin — без нього офлайн-ніку скін у грі поставити не можна: ")
                + Lang.t("ванільний клієнт бере чужі скіни лише в Mojang.");
        // The html body width makes the label wrap at 600 pixels instead of widening the row.
        skinsHint.setText(Lang.t("<html><body style='width:600px'>" + t + "</body></html>"));
        // Soft colour while the mod is on and dim while it is off, so the row looks active only
        // when the mod will be installed.
        skinsHint.setForeground(skins.get() ? Theme.TEXT_SOFT : Theme.TEXT_DIM);
    }

    /**
     * Same cascade as the skin row: loader problems come first, then a missing version, and only
     * then the text for modes 2, 1 or 0.
     */
    private void updateShadersRow() {
        int m = renderer.getSelected();
        String t;
        if (kind == LoaderKind.VANILLA)
            t = Lang.t("Шейдери потребують завантажувача модів: виберіть Fabric, Quilt або NeoForge.");
        else if (!MclShader.supports(kind))
            t = Lang.t("Під ") + kind.title
                    + Lang.t(" шейдерів немає — потрібен Fabric, Quilt або NeoForge.");
        else if (versionList.getSelectedValue() == null)
            t = Lang.t("Спочатку виберіть версію гри.");
        else if (m == 2)
            t = Lang.t("Справжні тіні від дерев і будівель окремим проходом із боку сонця, ")
                    + Lang.t("жива вода з відблиском, небо з розсіюванням, туман і плівкове тонування кадру. ")
                    + Lang.t("Мод шейдерів — звичайний Iris разом із Sodium; шейдерпак MCL Shader — наш власний, ")
                    + Lang.t("і лаунчер одразу вмикає його. Змінити чи вимкнути можна прямо в грі.");
        else if (m == 1)
            t = Lang.t("Тільки мод шейдерів — звичайний Iris разом із Sodium, без жодного пака. ")
                    + Lang.t("Сам собою Iris вигляду не міняє: він лише вміє запускати шейдерпаки. ")
                    + Lang.t("Покладіть свій у теку shaderpacks і виберіть у грі — Налаштування → Відео → Шейдери.");
        else
            t = Lang.t("Ваніла як є. Iris ставить у збірку сам мод шейдерів, ")
                    + Lang.t("а Iris + MCL Shader — ще й наш шейдерпак, уже увімкнений.");
        shadersHint.setText(Lang.t("<html><body style='width:660px'>" + t + "</body></html>"));
        // Dimmed when no shader mode is chosen.
        shadersHint.setForeground(m == 0 ? Theme.TEXT_DIM : Theme.TEXT_SOFT);
    }

    /** Checks in the background whether an Iris build exists for the selected
        game version and loader, and warns up front when it does not. */
    private void checkShaders() {
        // Does nothing for mode 0, for an unsupported loader, or when no game version is selected.
        int m = renderer.getSelected();
        if (m == 0 || !shadersAvailable()) return;
        // Kind and version are captured here so the callback can tell whether its answer still
        // matches what is on screen.
        final LoaderKind k = kind;
        final String mc = currentMc();
        if (mc.isEmpty()) return;
        if (shardCheck != null) shardCheck.interrupt();
        shardCheck = new Thread(() -> {
            // Three outcomes: true, false, or null when the answer is unknown; only FALSE leads to
            // a warning.
            Boolean ok = MclShader.available(mc, k);
            Ui.later(() -> {
                // the selection changed meanwhile - ignore this result
                if (k != kind || !mc.equals(currentMc()) || renderer.getSelected() == 0) return;
                if (Boolean.FALSE.equals(ok)) {
                    hint(Lang.t("Під ") + k.title + " " + mc
                            + Lang.t(" збірки Iris ще немає: ")
                            + Lang.t("шейдери в цю збірку не стануть. Візьміть іншу версію гри ")
                            + Lang.t("або інший завантажувач — під Fabric вони виходять першими."), Theme.DANGER);
                }
                // an unknown verdict gives no hint either way
            });
        }, "iris-availability");
        shardCheck.setDaemon(true);
        shardCheck.start();
    }

    /**
     * Shader and skin rows are refreshed first, and choices the new selection cannot take are
     * reset, before the loader list itself is fetched.
     */
    private void reloadLoaderVersions() {
        updateShadersRow();
        checkShaders();
        // drop the shader and skin choices the new selection cannot take
        if (renderer.getSelected() > 0 && !MclShader.supports(kind)) {
            renderer.setSelected(0, false);
            updateShadersRow();
        }
        updateSkinsRow();
        if (skins.get() && !skinnable()) {
            skins.set(false, false);
            updateSkinsRow();
        }
        // Cleared before the early returns, so vanilla or a missing game version leave an empty
        // list, which submit then reads.
        loaderModel.clear();
        VersionEntry v = versionList.getSelectedValue();
        if (kind == LoaderKind.VANILLA) {
            loaderStatus.setText(Lang.t("не потрібна"));
            return;
        }
        if (v == null) {
            loaderStatus.setText(Lang.t("виберіть версію гри"));
            return;
        }
        // Reset for each fetch, so an old failure does not colour the message for a new game
        // version.
        loadErrored = false;
        loaderStatus.setText(Lang.t("завантажуємо…"));
        final LoaderKind k = kind;
        final String mc = v.id();
        // the user can switch fast - only the latest selection may fill the list
        if (loadThread != null) loadThread.interrupt();
        loadThread = new Thread(() -> {
            try {
                var versions = Loaders.list(k, mc);
                Ui.later(() -> {
                    // A fetch whose loader or game version is no longer selected leaves the list
                    // alone.
                    if (k != kind || !mc.equals(currentMc())) return;
                    loaderModel.clear();
                    for (LoaderVersion lv : versions) loaderModel.addElement(lv);
                    if (!versions.isEmpty()) {
                        loaderStatus.setText(versions.size() + Lang.t(" версій"));
                        // Picks the first recommended build, or index 0 if none is. For [a,
                        // b(recommended), c] it picks 1.
                        int pick = 0;
                        for (int i = 0; i < versions.size(); i++) {
                            if (versions.get(i).recommended()) { pick = i; break; }
                        }
                        loaderList.setSelectedIndex(pick);
                        loaderList.ensureIndexIsVisible(pick);
                    } else {
                        // An empty result means this loader has no build for the game version,
                        // which is different from the fetch failing.
                        loaderStatus.setText(k.title + Lang.t(" не підтримує ") + mc);
                    }
                });
            } catch (IOException | RuntimeException ex) {
                Ui.later(() -> {
                    if (k != kind || !mc.equals(currentMc())) return;
                    loadErrored = true;
                    loaderStatus.setText(Lang.t("немає зв'язку"));
                });
                // Logged outside the guard, so the failure is recorded even when the selection has
                // already moved on.
                log.accept(Lang.t("Список версій ") + k.title + ": " + ex.getMessage());
            }
        }, "loader-list");
        loadThread.setDaemon(true);
        loadThread.start();
    }

    /**
     * Empty string when nothing is selected; checkShaders returns on an empty value.
     */
    private String currentMc() {
        VersionEntry v = versionList.getSelectedValue();
        return v == null ? "" : v.id();
    }

    /** Shows a hint in the status line, unless a creation is running. */
    private void hint(String text) { hint(text, Theme.ACCENT); }

    /**
     * Null or empty text becomes a single space, so the line is cleared rather than emptied.
     */
    private void hint(String text, Color color) {
        if (busy) return;
        status.setFont(Theme.BODY_B);
        status.setForeground(color);
        status.setText(text == null || text.isEmpty() ? " " : text);
    }

    /** Shows why nothing started, writes the same text into the log and
        pops up a message with it. */
    private void fail(String message) {
        // Unlike hint() it does not check busy; submit calls it only before busy is set.
        status.setFont(Theme.BODY_B);
        status.setForeground(Theme.DANGER);
        status.setText(message);
        log.accept(Lang.t("Збірка не створена: ") + message);
        // The owner is looked up from the status label's window, so the popup sits over this
        // dialog.
        Dialogs.info(SwingUtilities.getWindowAncestor(status), Lang.t("Не вистачає даних"), message);
    }

    /**
     * Reads the whole form, adjusts the loader build for shaders, validates, then hands off to a
     * background thread; a second click while busy is ignored.
     */
    private void submit(JDialog dlg, Ui.Btn create) {
        if (busy) return;
        String n = name.getText().trim();
        VersionEntry v = versionList.getSelectedValue();
        LoaderVersion lv = loaderList.getSelectedValue();
        // With nothing selected, the top listed build is used.
        if (lv == null && !loaderModel.isEmpty()) lv = loaderModel.get(0);
        // Shaders count only if a mode is chosen and the loader and version allow it; mclShader
        // looks at the index alone, but it is used only inside the shaders branch.
        boolean shaders = renderer.getSelected() > 0 && shadersAvailable();
        final boolean mclShader = renderer.getSelected() == 2;
        // a loader build that Iris cannot run on - switch to the first one
        // that works and say so in the log
        if (shaders && lv != null && !MclShader.loaderOk(kind, lv.id())) {
            LoaderVersion ok = null;
            for (int i = 0; i < loaderModel.size(); i++) {
                if (MclShader.loaderOk(kind, loaderModel.get(i).id())) { ok = loaderModel.get(i); break; }
            }
            if (ok != null) {
                log.accept(Lang.t("Для шейдерів беремо ") + kind.title + " " + ok.id()
                        + Lang.t(" замість ") + lv.id()
                        + ": " + MclShader.loaderProblem(kind, lv.id()));
                lv = ok;
                loaderList.setSelectedValue(ok, true);
            }
        }
        // Final copies for the lambdas; the user may change the form while the task runs.
        final LoaderVersion loaderV = lv;
        final LoaderKind k = kind;
        // Checked again here because the toggle may be on for a selection that no longer supports
        // skins.
        final boolean wantSkins = skins.get() && skinnable();
        // One-element array so the creation thread can write the reason the success callback later
        // reads.
        final String[] shaderProblem = {""};
        // Logged before validation, so failed attempts also show in the log with what was chosen.
        log.accept(Lang.t("Створення збірки: назва=«") + n + Lang.t("», версія=") + (v == null ? "—" : v.id())
                + Lang.t(", завантажувач=") + kind.title + " " + (loaderV == null ? "—" : loaderV.id()));
        // Checks run in order: name, game version, then a loader build for non-vanilla kinds, each
        // stopping at the first problem.
        if (n.isEmpty()) {
            fail(Lang.t("Введіть назву збірки"));
            return;
        }
        if (v == null) {
            fail(Lang.t("Виберіть версію гри у лівому списку"));
            return;
        }
        if (kind != LoaderKind.VANILLA && loaderV == null) {
            // A failed fetch, an empty list and a missing selection each get their own message.
            if (loadErrored) fail(Lang.t("Не вдалося отримати список версій ") + kind.title
                    + Lang.t(" — перевірте інтернет і натисніть на версію гри ще раз."));
            else if (loaderModel.isEmpty()) fail(kind.title + Lang.t(" не підтримує ") + v.id()
                    + Lang.t(". Виберіть іншу версію гри або інший завантажувач."));
            else fail(Lang.t("Виберіть версію ") + kind.title + Lang.t(" у правому списку"));
            return;
        }

        // From here until the task ends, hints are suppressed and the create button is disabled.
        busy = true;
        cancelled = false;
        create.setOn(false);
        create.setText(Lang.t("Створюємо…"));
        // -1 is the same value bytes() sends when the total is unknown.
        bar.setValue(-1);
        status.setFont(Theme.BODY_B);
        status.setForeground(Theme.ACCENT);
        status.setText(Lang.t("Починаємо…"));

        // Bridges installer callbacks to the dialog. UI updates go through Ui.later, log lines go
        // straight to the sink, and cancellation is polled from the volatile flag.
        Progress prog = new Progress() {
            public void status(String text) { Ui.later(() -> NewProfileDialog.this.status.setText(text)); }
            public void bytes(long done, long total) {
                // A known total gives a fraction, for example 512 of 2048 gives 0.25; a total of 0
                // or less gives -1.
                Ui.later(() -> NewProfileDialog.this.bar.setValue(total > 0 ? (float) done / total : -1));
            }
            public void log(String line) { NewProfileDialog.this.log.accept(line); }
            public boolean cancelled() { return NewProfileDialog.this.cancelled; }
        };

        // Installs first, then builds the profile, folders and optional mods, and only then
        // registers the profile through Ui.later.
        var task = new Thread(() -> {
            try {
                // Vanilla uses the game version id as it is; for other kinds the installer returns
                // the id of the version it installed.
                String installedId = k == LoaderKind.VANILLA
                        ? v.id()
                        : Loaders.install(k, v.id(), loaderV.id(), index, settings, prog);
                Profile p = new Profile();
                p.name = n;
                p.versionId = installedId;
                p.loader = k.name();
                p.loaderVersion = loaderV == null ? "" : loaderV.id();
                // Hue from the name hash, for example a hash of -1085 gives 1085 % 360 = 5.
                p.hue = Math.abs(n.hashCode()) % 360;
                // gameDir is set here, before the shader and skin installs below ask p.resolvedDir
                // for a target.
                if (isolated.get()) {
                    Path iso = profiles.isolatedDirFor(p);
                    Files.createDirectories(iso.resolve("mods"));
                    Files.createDirectories(iso.resolve("saves"));
                    Files.createDirectories(iso.resolve("resourcepacks"));
                    p.gameDir = iso.toAbsolutePath().toString();
                }
                // shaders are optional: a failure here does not fail the whole
                // creation, the profile is made without them
                if (shaders) {
                    try {
                        prog.status(mclShader ? Lang.t("Ставимо MCL Shader") : Lang.t("Ставимо Iris"));
                        var shard = MclShader.install(p.resolvedDir(settings), v.id(), k, p.loaderVersion, mclShader, prog::log);
                        // Dependencies that could not be found are only logged; the install still
                        // counts as done.
                        if (!shard.missed().isEmpty()) {
                            log.accept(Lang.t("Не знайшлося залежностей: ")
                                    + String.join(", ", shard.missed()));
                        }
                    } catch (IOException | RuntimeException ex) {
                        // kept so the user is told why there are no shaders
                        shaderProblem[0] = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                        log.accept(Lang.t("Шейдери не встановлено: ")
                                + shaderProblem[0]);
                    }
                }
                // Only IOException is caught here, so a runtime failure of the skin install falls
                // through to the outer handler and fails the whole creation.
                if (wantSkins) {
                    try {
                        prog.status(Lang.t("Ставимо мод скінів"));
                        MclSkin.install(p.resolvedDir(settings), prog::log);
                    } catch (IOException ex) {
                        log.accept(Lang.t("Мод скінів не встановлено: ")
                                + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
                    }
                }
                // The profile is added and the dialog closed only here, after every install step
                // has finished.
                Ui.later(() -> {
                    profiles.add(p);
                    created = p;
                    log.accept(Lang.t("Створено збірку «") + n + Lang.t("» на основі ") + installedId);
                    dlg.dispose();
                    // the profile exists either way, but missing shaders are reported
                    if (!shaderProblem[0].isEmpty()) {
                        Dialogs.info(owner,
                                Lang.t("Збірку створено, але без шейдерів"),
                                shaderProblem[0] + Lang.t(" Сама збірка готова й запускається; ")
                                + Lang.t("шейдери можна додати пізніше у вкладці «Моди»."));
                    }
                });
            } catch (Progress.Cancelled c) {
                // Undoes the busy state so the form can be submitted again; the dialog stays open
                // and created stays null.
                Ui.later(() -> {
                    busy = false;
                    bar.idle();
                    create.setOn(true);
                    create.setText(Lang.t("Створити"));
                    status.setText(Lang.t("Скасовано"));
                });
            } catch (Exception ex) {
                // Falls back to toString when the exception has no message.
                String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                log.accept(Lang.t("Помилка створення збірки: ") + msg);
                Ui.later(() -> {
                    busy = false;
                    bar.idle();
                    create.setOn(true);
                    create.setText(Lang.t("Створити"));
                    status.setForeground(Theme.DANGER);
                    // Messages longer than 110 characters are cut, for example 150 characters show
                    // the first 110 plus an ellipsis.
                    status.setText(msg.length() > 110 ? msg.substring(0, 110) + "…" : msg);
                });
            }
        }, "profile-create");
        task.setDaemon(true);
        task.start();
    }

    /** List row: main text on the left, dim note on the right. */
    static final class SimpleRenderer<T> implements ListCellRenderer<T> {
        /**
         * A single Row is reused for every cell; each call only sets its fields, and the list
         * paints it straight away.
         */
        private final Function<T, String> main;
        private final Function<T, String> side;
        private final Row row = new Row();

        SimpleRenderer(Function<T, String> main,
                       Function<T, String> side) {
            this.main = main;
            this.side = side;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends T> list, T value,
                                                      int index, boolean selected,
                                                      boolean focused) {
            // Null values give empty strings, so neither text function is ever called with null.
            row.main = value == null ? "" : main.apply(value);
            row.side = value == null ? "" : side.apply(value);
            row.selected = selected;
            return row;
        }

        private static final class Row extends JComponent {
            String main = "";
            String side = "";
            boolean selected;

            Row() {
                setOpaque(false);
            }

            @Override
            protected void paintComponent(Graphics g0) {
                // Works on a copy of the graphics, so font and colour changes do not leak to the
                // list; it is disposed at the end.
                Graphics2D g = (Graphics2D) g0.create();
                Theme.smooth(g);
                int w = getWidth();
                int h = getHeight();
                if (selected) {
                    // Selected rows get a rounded accent fill inset one pixel at the top and
                    // bottom.
                    g.setColor(Theme.alpha(Theme.ACCENT, 40));
                    g.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 8, 8));
                }
                g.setFont(Theme.BODY);
                g.setColor(selected ? Theme.TEXT : Theme.TEXT_SOFT);
                FontMetrics fm = g.getFontMetrics();
                // The main text is clipped to the width minus 110, leaving room for the note. Its
                // baseline centres it vertically: with h 28, font height 16 and ascent 12 it is
                // (28 - 16) / 2 + 12 = 18.
                g.drawString(Theme.ellipsis(g, main, w - 110), 10, (h - fm.getHeight()) / 2f + fm.getAscent());
                if (side != null && !side.isEmpty()) {
                    g.setFont(Theme.SMALL);
                    g.setColor(selected ? Theme.ACCENT : Theme.TEXT_DIM);
                    FontMetrics fs = g.getFontMetrics();
                    // The note is right-aligned so that it ends 8 pixels from the row's right
                    // edge.
                    g.drawString(side, w - 8 - fs.stringWidth(side), (h - fs.getHeight()) / 2f + fs.getAscent());
                }
                g.dispose();
            }
        }
    }
}
