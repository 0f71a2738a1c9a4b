/*
 * Builds and runs a form dialog that collects what a new game server needs and then creates it on
 * a background thread. The game version list is filtered from the version index by the type chips
 * and the search text. Selecting a version or a loader type starts a background fetch that fills
 * the loader list. Stale fetch results are dropped when the selection has changed in the meantime.
 * Submitting checks the inputs in order, fills a ServerInstance, initialises and installs it, and
 * registers it with Servers only on success; run then returns that instance, or null.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.server.DynamicDns;
import renvotor.core.server.ServerInstaller;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Новий сервер: назва, порт, завантажувач і його версія, пам’ять, UPnP, EULA. */
public final class NewServerDialog {

    /**
     * Opened in the browser by the Read button next to the EULA toggle.
     */
    private static final String EULA_URL = "https://aka.ms/MinecraftEULA";

    private final VersionIndex index;
    private final Servers servers;
    private final Settings settings;
    private final Consumer<String> log;

    /**
     * The first argument is the hint text; the starting port value comes from the constructor
     * argument here and is set again in run.
     */
    private final Ui.Field nameField = new Ui.Field(Lang.t("Наприклад: Сервер для друзів"), 20);
    private final Ui.Field portField = new Ui.Field("25565", 6);
    private final Ui.Field versionSearch = new Ui.Field(Lang.t("пошук версії…"), 12);
    private final DefaultListModel<VersionEntry> versionModel = new DefaultListModel<>();
    private final JList<VersionEntry> versionList = new JList<>(versionModel);

    private final DefaultListModel<LoaderVersion> loaderModel = new DefaultListModel<>();
    private final JList<LoaderVersion> loaderList = new JList<>(loaderModel);
    private final JLabel loaderStatus = new JLabel(" ");
    private final JLabel loaderTitle = new JLabel(Lang.t("Версія завантажувача"));

    private final Ui.Chip chipRelease = new Ui.Chip(Lang.t("Релізи"), true);
    private final Ui.Chip chipSnapshot = new Ui.Chip(Lang.t("Снапшоти"), false);

    private final Ui.Toggle upnp = new Ui.Toggle(true);
    private final Ui.Toggle eula = new Ui.Toggle(false);

    private final Ui.Bar bar = new Ui.Bar();
    private final JLabel status = new JLabel(" ");
    private final JLabel ramLabel = new JLabel();

    /**
     * The selected loader type, changed only by the segment control; background callbacks compare
     * it with the kind they were started for.
     */
    private LoaderKind kind = LoaderKind.VANILLA;
    private int ramMb = 2048;
    /**
     * Set only by the success branch of the creation worker, just before the dialog is disposed;
     * otherwise run returns null.
     */
    private ServerInstance created;

    /**
     * The worker thread reads cancelled through the Progress adapter while the cancel button
     * writes it, so both flags are volatile.
     */
    private volatile boolean busy, cancelled;
    /**
     * Set when the latest loader fetch failed, so submit can tell a network failure apart from an
     * empty list.
     */
    private boolean loaderError;
    /**
     * The most recent loader fetch thread, kept so that starting a new fetch can interrupt the old
     * one.
     */
    private Thread loaderLoad;

    private NewServerDialog(VersionIndex index, Servers servers, Settings settings, Consumer<String> log) {
        this.index = index;
        this.servers = servers;
        this.settings = settings;
        this.log = log;
    }

    /**
     * Entry point: creates a fresh dialog state for every call and returns the created server, or
     * null if the user closed or cancelled first.
     */
    public static ServerInstance show(Window owner, VersionIndex index, Servers servers,
                                      Settings settings, Consumer<String> log) {
        return new NewServerDialog(index, servers, settings, log).run(owner);
    }

    /**
     * Builds the whole form top to bottom in one vertical box, fills and preselects the version
     * list, then shows the dialog and returns created once setVisible returns.
     */
    private ServerInstance run(Window owner) {
        JPanel c = new JPanel();
        c.setOpaque(false);
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

        JPanel top = new JPanel(); top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setAlignmentX(Component.LEFT_ALIGNMENT);
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        nameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        top.add(label(Lang.t("Назва"))); top.add(Box.createHorizontalStrut(10));
        top.add(nameField); top.add(Box.createHorizontalStrut(16));
        top.add(label(Lang.t("Порт"))); top.add(Box.createHorizontalStrut(10));
        portField.setText("25565");
        portField.setMaximumSize(new Dimension(110, 38)); top.add(portField);
        c.add(top);

        c.add(Box.createVerticalStrut(12));
        // Titles are built in LoaderKind.values() order, so the segment index i in onChange maps
        // back to the same constant.
        String[] kinds = new String[LoaderKind.values().length];
        for (int i = 0; i < kinds.length; i++) kinds[i] = LoaderKind.values()[i].title;
        Ui.Segment loaders = new Ui.Segment(kinds, 0);
        loaders.setPreferredSize(new Dimension(740, 36));
        loaders.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        loaders.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Changing the loader type clears and refetches the right-hand list for the currently
        // selected game version.
        loaders.onChange(i -> { kind = LoaderKind.values()[i]; reloadLoaderVersions(); });
        c.add(loaders);
        c.add(Box.createVerticalStrut(12));

        JPanel lists = new JPanel(new GridLayout(1, 2, 14, 0));
        lists.setOpaque(false);
        lists.setAlignmentX(Component.LEFT_ALIGNMENT);
        lists.setPreferredSize(new Dimension(740, 240));
        lists.setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));
        lists.setMinimumSize(new Dimension(400, 240));
        lists.add(versionColumn());
        lists.add(loaderColumn());
        c.add(lists);

        c.add(Box.createVerticalStrut(8));
        JLabel hint = new JLabel("<html><body style='width:720px'>"
                + Lang.t("Серверний jar Mojang публікує для версій від 1.2.5. ")
                + Lang.t("Forge, NeoForge, Fabric і Quilt ставляться офіційним інсталятором. ")
                + Lang.t("Paper і Purpur — готові ядра: замість модів у них плагіни в теці plugins.") + "</body></html>");
        hint.setFont(Theme.SMALL); hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT); hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        c.add(hint);

        c.add(Box.createVerticalStrut(12));
        // Clamps the saved setting to the 1024–4096 MB range. For example, 6000 becomes 4096 and
        // 512 becomes 1024.
        ramMb = Math.max(1024, Math.min(4096, settings.ramMb));
        ramLabel.setFont(Theme.BODY_B); ramLabel.setForeground(Theme.ACCENT);
        updateRamLabel();
        JPanel ramRow = new JPanel();
        ramRow.setOpaque(false); ramRow.setLayout(new BoxLayout(ramRow, BoxLayout.X_AXIS));
        ramRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        ramRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        ramRow.add(label(Lang.t("Пам'ять сервера"))); ramRow.add(Box.createHorizontalStrut(12));
        // Leaves 1 GB for the system and rounds down to a 512 MB step, with 2048 as the floor. For
        // example, 16384 MB total gives 15360, and 2500 gives 1024, which is raised to 2048. If
        // the total is unknown (0 or less), 8192 is used.
        int maxRam = OS.totalRamMb() > 0
                ? Math.max(2048, (OS.totalRamMb() - 1024) / 512 * 512)
                : 8192;
        Ui.Slider ram = new Ui.Slider(1024, maxRam, 512, ramMb);
        ram.setMaximumSize(new Dimension(300, 30)); ram.setPreferredSize(new Dimension(300, 30));
        ram.onChange(v -> { ramMb = v; updateRamLabel(); });
        ramRow.add(ram); ramRow.add(Box.createHorizontalStrut(12)); ramRow.add(ramLabel);
        ramRow.add(Box.createHorizontalGlue());
        c.add(ramRow);

        c.add(Box.createVerticalStrut(10));
        c.add(toggleRow(upnp,
                Lang.t("Відкрити порт на роутері автоматично (UPnP) — ")
                        + Lang.t("щоб друзі могли зайти через інтернет"), null));

        c.add(Box.createVerticalStrut(6));
        Ui.Btn eulaBtn = new Ui.Btn(Lang.t("Прочитати"), Ui.Kind.GHOST, () -> OS.openBrowser(EULA_URL));
        c.add(toggleRow(eula,
                Lang.t("Я приймаю ліцензійну угоду Minecraft (EULA) — ")
                        + Lang.t("без цього сервер не запуститься"), eulaBtn));

        // The dialog must exist before the bottom panel is built, because the cancel and create
        // actions capture it in order to dispose it.
        JDialog dialog = Dialogs.custom(owner, Lang.t("Новий сервер"), c, 840, 760);

        // Нижній блок: смуга прогресу, статус і кнопки.
        JPanel bottom = new JPanel(); bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT); bottom.add(bar);
        bottom.add(Box.createVerticalStrut(8));
        status.setFont(Theme.BODY_B); status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Фіксуємо всі три розміри статусу малими сталими значеннями.
        status.setMinimumSize(new Dimension(200, 22));
        status.setPreferredSize(new Dimension(600, 22));
        status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        bottom.add(status);
        bottom.add(Box.createVerticalStrut(10));
        JPanel actions = new JPanel(); actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.add(Box.createHorizontalGlue());
        // While creation is running, cancel only raises the flag; the worker notices it through
        // progress.cancelled() and the dialog stays open. When idle, cancel closes the dialog at
        // once.
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> {
            cancelled = true; if (!busy) dialog.dispose(); });
        cancel.fixed(150, 42);
        Ui.Btn go = new Ui.Btn(Lang.t("Створити"), Ui.Kind.PRIMARY, null);
        go.fixed(200, 42);
        go.setAction(() -> submit(dialog, go));
        actions.add(cancel); actions.add(Box.createHorizontalStrut(10)); actions.add(go);
        actions.setPreferredSize(new Dimension(600, 44));
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        bottom.add(actions);
        c.add(Box.createVerticalStrut(10));
        c.add(bottom);

        // Filling first and then selecting the default fires the list selection listener, which
        // loads the loader list for the preselected version.
        fillVersions();
        selectDefault();
        Ui.later(nameField::requestFocusInWindow);

        dialog.setVisible(true);
        return created;
    }

    private void updateRamLabel() {
        // Locale.ROOT keeps a dot as the decimal separator. For example, 2560 MB is shown as "2.5"
        // followed by the translated GB unit.
        ramLabel.setText(String.format(Locale.ROOT, "%.1f " + Lang.t("ГБ"), ramMb / 1024.0));
    }

    /**
     * Shared styling for the field captions; the loader column title copies the same font and
     * colour by hand.
     */
    private JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.H3); l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Lays out a toggle, a wrapped description and an optional fixed-size button pushed to the
     * right edge by glue; pass null to leave out the button.
     */
    private JComponent toggleRow(Ui.Toggle toggle, String text, Ui.Btn action) {
        JPanel row = new JPanel();
        row.setOpaque(false); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        row.add(toggle); row.add(Box.createHorizontalStrut(12));
        // HTML з фіксованою шириною, щоб довгий текст переносився.
        JLabel textLabel = new JLabel("<html><body style='width:440px'>" + text + "</body></html>");
        textLabel.setFont(Theme.SMALL); textLabel.setForeground(Theme.TEXT_DIM);
        row.add(textLabel);
        row.add(Box.createHorizontalGlue());
        if (action != null) { action.fixed(130, 34).font(Theme.SMALL_B); row.add(action); }
        return row;
    }

    private JComponent versionColumn() {
        JPanel col = new JPanel(new BorderLayout(0, 8));
        col.setOpaque(false);
        JPanel head = new JPanel(new BorderLayout(8, 0)); head.setOpaque(false);
        head.add(label(Lang.t("Версія сервера")), BorderLayout.WEST);
        head.add(versionSearch, BorderLayout.CENTER);
        JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        chips.setOpaque(false);
        // Toggling either chip rebuilds the version list with the new type filter.
        for (Ui.Chip c : List.of(chipRelease, chipSnapshot)) { c.onToggle = this::fillVersions; chips.add(c); }
        head.add(chips, BorderLayout.EAST);
        col.add(head, BorderLayout.NORTH);
        versionList.setOpaque(false);
        versionList.setBackground(new Color(0, 0, 0, 0));
        versionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        versionList.setFixedCellHeight(28);
        versionList.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(VersionEntry::id, VersionEntry::prettyType));
        // Adjusting events are ignored so that one click triggers one loader fetch rather than
        // several.
        versionList.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) reloadLoaderVersions(); });
        // Every insert, removal or attribute change in the search text rebuilds the filtered list
        // immediately.
        versionSearch.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { fillVersions(); }
            public void removeUpdate(DocumentEvent e) { fillVersions(); }
            public void changedUpdate(DocumentEvent e) { fillVersions(); }
        });
        Ui.Card frame = new Ui.Card().bg(Theme.INPUT);
        frame.setLayout(new BorderLayout());
        frame.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        frame.add(Ui.scroll(versionList), BorderLayout.CENTER);
        col.add(frame, BorderLayout.CENTER);
        return col;
    }

    private JComponent loaderColumn() {
        JPanel col = new JPanel(new BorderLayout(0, 8));
        col.setOpaque(false);
        JPanel head = new JPanel(new BorderLayout(8, 0)); head.setOpaque(false);
        loaderTitle.setFont(Theme.H3); loaderTitle.setForeground(Theme.TEXT_SOFT);
        head.add(loaderTitle, BorderLayout.WEST);
        loaderStatus.setFont(Theme.SMALL); loaderStatus.setForeground(Theme.TEXT_DIM);
        loaderStatus.setHorizontalAlignment(SwingConstants.RIGHT);
        head.add(loaderStatus, BorderLayout.CENTER);
        col.add(head, BorderLayout.NORTH);
        loaderList.setOpaque(false);
        loaderList.setBackground(new Color(0, 0, 0, 0));
        loaderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        loaderList.setFixedCellHeight(28);
        // The second column labels recommended builds with one tag and unstable ones with another;
        // stable builds that are not recommended get no tag.
        loaderList.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(LoaderVersion::display,
                v -> v.recommended()
                        ? Lang.t("рекомендована") : (v.stable() ? "" : Lang.t("нестабільна"))));
        Ui.Card frame = new Ui.Card().bg(Theme.INPUT);
        frame.setLayout(new BorderLayout());
        frame.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        frame.add(Ui.scroll(loaderList), BorderLayout.CENTER);
        col.add(frame, BorderLayout.CENTER);
        return col;
    }

    /**
     * Rebuilds the model from the full index. Custom entries are never shown, releases need the
     * release chip, snapshots need the snapshot chip, and entries of any other type are dropped.
     * The search is a case-insensitive substring match on the id. The previous selection is
     * restored only if it survived the filter.
     */
    private void fillVersions() {
        String query = versionSearch.getText().trim().toLowerCase(Locale.ROOT);
        VersionEntry keep = versionList.getSelectedValue();
        versionModel.clear();
        for (VersionEntry entry : index.all()) {
            if (entry.isCustom()) continue;
            boolean ok = entry.isRelease() ? chipRelease.selected
                       : entry.isSnapshot() && chipSnapshot.selected;
            if (!ok) continue;
            if (!query.isEmpty() && !entry.id().toLowerCase(Locale.ROOT).contains(query)) continue;
            versionModel.addElement(entry);
        }
        // Reselecting fires the selection listener, so the loader list is refetched even though
        // the version did not change.
        if (keep != null) versionList.setSelectedValue(keep, true);
    }

    /**
     * Prefers the index's latest release id and scrolls to it. If that id was filtered out, the
     * first row is selected; an empty list leaves nothing selected.
     */
    private void selectDefault() {
        String target = index.latestRelease();
        for (int i = 0; i < versionModel.size(); i++) {
            if (versionModel.get(i).id().equals(target)) {
                versionList.setSelectedIndex(i); versionList.ensureIndexIsVisible(i); return;
            }
        }
        if (!versionModel.isEmpty()) versionList.setSelectedIndex(0);
    }

    /**
     * Returns an empty string when nothing is selected, so the stale-result checks below never
     * match and the result is discarded.
     */
    private String currentMc() {
        VersionEntry entry = versionList.getSelectedValue();
        return entry == null ? "" : entry.id();
    }

    /**
     * Clears the list synchronously, then fetches off the UI thread. Vanilla needs no fetch and
     * only updates the status text.
     */
    private void reloadLoaderVersions() {
        loaderModel.clear();
        loaderTitle.setText(kind.isCore() ? Lang.t("Збірка ядра") : Lang.t("Версія завантажувача"));
        VersionEntry target = versionList.getSelectedValue();
        if (kind == LoaderKind.VANILLA) {
            loaderStatus.setText(Lang.t("не потрібна")); return;
        }
        if (target == null) { loaderStatus.setText(Lang.t("виберіть версію гри")); return; }
        // Reset before each fetch, so that a fetch which later succeeds clears an earlier network
        // error.
        loaderError = false;
        loaderStatus.setText(Lang.t("завантажуємо…"));
        // Copies kind and the version id into locals, so that the callbacks can compare what was
        // requested against the current selection.
        LoaderKind wanted = kind; String mc = target.id();
        // The guard in the callbacks still drops a result from the interrupted thread if that
        // thread finishes anyway.
        if (loaderLoad != null) loaderLoad.interrupt();
        loaderLoad = new Thread(() -> {
            try {
                List<LoaderVersion> versions = Loaders.list(wanted, mc);
                Ui.later(() -> {
                    // Discards the result if the user has switched the loader type or the game
                    // version since this fetch started.
                    if (wanted != kind || !mc.equals(currentMc())) return;
                    loaderModel.clear();
                    for (LoaderVersion v : versions) loaderModel.addElement(v);
                    if (versions.isEmpty()) {
                        loaderStatus.setText(wanted.title + Lang.t(" не підтримує ") + mc); return;
                    }
                    loaderStatus.setText(versions.size() + Lang.t(" версій"));
                    int pick = 0;
                    // Preselects the first recommended build. For example, with three builds where
                    // only the second is recommended, index 1 is picked; with none recommended,
                    // index 0 is picked.
                    for (int i = 0; i < versions.size(); i++) if (versions.get(i).recommended()) { pick = i; break; }
                    loaderList.setSelectedIndex(pick); loaderList.ensureIndexIsVisible(pick);
                });
            } catch (IOException | RuntimeException e) {
                Ui.later(() -> {
                    if (wanted != kind || !mc.equals(currentMc())) return;
                    loaderError = true;
                    loaderStatus.setText(Lang.t("немає зв'язку"));
                });
                // The log line is written even when the error belongs to a stale fetch whose UI
                // update was skipped.
                log.accept(Lang.t("Список версій ") + wanted.title + ": " + e.getMessage());
            }
        }, "server-loader-list");
        // Daemon threads do not keep the JVM alive if the application exits during a fetch.
        loaderLoad.setDaemon(true); loaderLoad.start();
    }

    /**
     * Shows the problem in red in the status line and also in a dialog whose owner is the window
     * that contains the status label.
     */
    private void fail(String message) {
        status.setForeground(Theme.DANGER); status.setText(message);
        // Дублюємо повідомлення модальним вікном.
        Dialogs.info(SwingUtilities.getWindowAncestor(status),
                Lang.t("Не вистачає даних"), message);
    }

    /**
     * Ignored while a creation is already running. Inputs are read on the UI thread and copied
     * into finals before the worker starts, so later edits do not affect the server being created.
     */
    private void submit(JDialog dialog, Ui.Btn go) {
        if (busy) return;
        String name = nameField.getText().trim();
        VersionEntry version = versionList.getSelectedValue();
        int port = parsePort(portField.getText());
        LoaderVersion loader = loaderList.getSelectedValue();
        // With no explicit choice, the first listed build is used, so a loaded but unclicked list
        // still counts as a choice.
        if (loader == null && !loaderModel.isEmpty()) loader = loaderModel.get(0);
        LoaderVersion keepLoader = loader;

        if (name.isEmpty()) { fail(Lang.t("Введіть назву сервера")); return; }
        if (version == null) { fail(Lang.t("Виберіть версію сервера")); return; }
        // parsePort returns -1 for text that is not a number, so both malformed input and values
        // such as 70000 are caught by this range check.
        if (port <= 0 || port > 65535) { fail(Lang.t("Порт має бути числом від 1 до 65535")); return; }
        // This case happens with an empty list, either because the fetch failed, the loader has no
        // builds for the version, or the list is still loading; the message is chosen in that
        // order.
        if (kind != LoaderKind.VANILLA && keepLoader == null) {
            if (loaderError) {
                fail(Lang.t("Не вдалося отримати список версій ") + kind.title
                        + Lang.t(" — перевірте інтернет і натисніть на версію гри ще раз."));
            } else if (loaderModel.isEmpty()) {
                fail(kind.title + Lang.t(" не підтримує ") + version.id()
                        + Lang.t(". Виберіть іншу версію гри або інший завантажувач."));
            } else {
                fail(Lang.t("Виберіть версію ") + kind.title + Lang.t(" у правому списку"));
            }
            return;
        }
        if (!eula.get()) { fail(Lang.t("Щоб запустити сервер, потрібно прийняти EULA Minecraft.")); return; }

        // cancelled is reset here, so a cancel click from an earlier idle state does not abort the
        // new run.
        busy = true; cancelled = false;
        go.setOn(false); go.setText(Lang.t("Створюємо…"));
        bar.setValue(-1); status.setForeground(Theme.ACCENT); status.setText(Lang.t("Починаємо…"));

        final LoaderKind fKind = kind;
        Progress progress = new Progress() {
            @Override public void status(String s) { Ui.later(() -> status.setText(s)); }
            @Override public void bytes(long done, long total) {
                // When the total size is unknown (0 or less), -1 is passed, the same value the bar
                // gets when work starts.
                Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1)); }
            @Override public void log(String s) { NewServerDialog.this.log.accept(s); }
            @Override public boolean cancelled() { return NewServerDialog.this.cancelled; }
        };
        Thread worker = new Thread(() -> {
            try {
                ServerInstance instance = new ServerInstance();
                instance.name = name;
                instance.versionId = version.id();
                instance.loader = fKind.name();
                instance.loaderVersion = keepLoader == null ? "" : keepLoader.id();
                instance.ramMb = ramMb;
                instance.eulaAccepted = true;
                instance.upnp = upnp.get();
                instance.dnsProvider = DynamicDns.Provider.AUTO.name();
                // The DNS host is derived from the name; if cleaning leaves nothing, a "server"
                // prefix plus up to four digits from the name's hash is used instead.
                instance.dnsHost = DynamicDns.cleanName(name);
                if (instance.dnsHost.isEmpty()) instance.dnsHost = "server" + Math.abs(name.hashCode()) % 10000;
                instance.hue = Math.abs(name.hashCode()) % 360;
                // The directory is assigned before initialise and install receive the instance.
                instance.dir = servers.freeDirFor(instance).toAbsolutePath().toString();

                ServerRunner.initialise(instance, port);
                ServerInstaller.install(instance, index, settings, progress);
                // The server is added to the list only after a successful install, so a cancelled
                // or failed run leaves Servers unchanged.
                Ui.later(() -> {
                    servers.add(instance);
                    created = instance;
                    NewServerDialog.this.log.accept(Lang.t("Створено сервер «") + name + Lang.t("» на версії ") + instance.versionText());
                    dialog.dispose();
                });
            } catch (Progress.Cancelled cancelledError) {
                Ui.later(() -> { busy = false; bar.idle(); go.setOn(true); go.setText(Lang.t("Створити"));
                    status.setText(Lang.t("Скасовано")); });
            } catch (Exception error) {
                // Falls back to toString when the exception has no message, so the status line and
                // the log never show "null".
                String message = error.getMessage() == null ? error.toString() : error.getMessage();
                NewServerDialog.this.log.accept(Lang.t("Помилка створення сервера: ") + message);
                Ui.later(() -> {
                    busy = false; bar.idle(); go.setOn(true); go.setText(Lang.t("Створити"));
                    status.setForeground(Theme.DANGER);
                    // Long errors are cut to fit the fixed-height status line. For example, a
                    // 150-character message becomes its first 110 characters followed by an
                    // ellipsis; the log keeps the full text.
                    status.setText(message.length() > 110 ? message.substring(0, 110) + "…" : message);
                });
            }
        }, "server-create");
        worker.setDaemon(true); worker.start();
    }

    /**
     * Surrounding spaces are tolerated, so " 25565 " parses to 25565. Any text that is not a
     * number gives -1.
     */
    private static int parsePort(String value) {
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return -1; }
    }
}
