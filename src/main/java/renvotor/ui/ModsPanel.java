/*
 * Swing tab that manages the mods folder of one chosen profile and searches the Modrinth catalogue
 * for things to add to it. Every state change ends in rebuild(), which empties the content column
 * and redraws it from the panel's fields: first the profile chips and the mode switch, then either
 * the installed list or the catalogue results. Slow work runs on daemon threads and hands its
 * results back through Ui.later. That work covers listing and scanning the folder, searching,
 * installing, updating and fetching a modpack. Generation counters drop folder and search results
 * that arrive after a newer request. The busy string keeps install and update actions from
 * overlapping, and each of them ends with readFolder(true) so the list and scan match the new
 * files.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.Assistants;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.util.Http;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Вкладка «Моди».
 *
 * <ul>
 *   <li><b>У збірці</b> — файли з теки mods обраної збірки: вмикати, вимикати,
 *       видаляти, оновлювати.</li>
 *   <li><b>Каталог</b> — пошук у Modrinth, звужений під версію гри й
 *       завантажувач обраної збірки.</li>
 * </ul>
 *
 * Встановлення ({@link ModInstall#installAll}) ставить мод разом із залежностями.
 */
public final class ModsPanel extends JComponent {
    /**
     * Collaborators from the constructor; index is only passed on to the modpack import dialog,
     * and log receives every status and error line the panel reports.
     */
    private final Profiles profiles;
    private final Settings settings;
    private final VersionIndex index;
    private final Consumer<String> log;

    /** Викликається з профілем, щойно створеним із модпака. */
    public Consumer<Profile> onProfileCreated;

    /**
     * Content area that rebuild() empties and refills on every change; the header row sits outside
     * it and is built only once.
     */
    private final JPanel column = new JPanel();
    /**
     * Shared header label; fillInstalled and fillCatalogue overwrite its text on each redraw, and
     * empty states clear it.
     */
    private final JLabel counter = new JLabel();
    /**
     * A single field instance is re-added to the column on every rebuild, so the typed query
     * survives redraws and is read again by runSearch.
     */
    private final Ui.Field search =
            new Ui.Field(Lang.t("Назва мода — або порожньо, щоб побачити найпопулярніші"), 24);

    /** Обрана збірка (індекс у {@link Profiles#sorted}). */
    private int chosen = -1;

    /**
     * 0 shows the profile's files and 1 the catalogue; set by the segment in modeSwitch and reset
     * to 0 after a modpack has become a profile.
     */
    private int mode;
    /**
     * Catalogue project type sent with each search; typeChips offers four values, and the value
     * also decides whether game-version and loader filters apply.
     */
    private String type = "mod";

    /** Покоління перечитування теки: новіше скасовує результат попереднього. */
    private int folderGeneration;

    /** Покоління пошуку в каталозі — та сама справа. */
    private int searchGeneration;

    /** Файли з теки збірки. */
    private List<ModFile> mods = new ArrayList<>();

    /** Результат перевірки теки в каталозі: відомі версії й оновлення. */
    private ModScan scan = ModScan.empty();

    /** Modrinth id того, що вже стоїть у збірці. */
    private final Set<String> installed = new LinkedHashSet<>();

    /**
     * Last catalogue result list; only the newest search replaces it, and it is cleared when the
     * chosen profile changes or a modpack creates a profile.
     */
    private List<Modrinth.Hit> hits = new ArrayList<>();

    /** Тека ще читається або перевіряється в каталозі. */
    private boolean reading;

    /** Чи йде пошук у каталозі. */
    private boolean searching;

    /**
     * True once a search has started for the current profile; it stops the automatic search on
     * switching to the catalogue and picks the "nothing found" text over the initial prompt.
     */
    private boolean searched;

    /** Помилка останнього пошуку: каталог не відповів — це не «нічого не знайшли». */
    private String searchError = "";

    /** Що зараз встановлюємо/оновлюємо — поки не порожньо, нові дії не починаються. */
    private String busy = "";

    /**
     * Збірка, для якої перевірку в каталозі вдалося завершити — щоб повернення
     * на вкладку не запускало її вдруге. Порожньо — такої перевірки ще не було.
     */
    private String scannedProfile = "";

    /** Сигнатура теки, для якої {@link #scannedProfile} робив перебір. */
    private String scannedSignature = "";

    /**
     * Builds the header and the scrollable column once, wires Enter in the search field to
     * runSearch, then calls reload so the first folder read starts straight away.
     */
    public ModsPanel(Profiles profiles, Settings settings, VersionIndex index, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.index = index;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        final JPanel hold = new Ui.Column();
        hold.add(column, BorderLayout.NORTH);
        add(Ui.scroll(hold), BorderLayout.CENTER);

        search.addActionListener(e -> runSearch());

        reload();
    }

    /**
     * Top bar with the title, the shared counter label, the AI helper button and a refresh button.
     */
    private JComponent header() {
        final JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        final JLabel title = new JLabel(Lang.t("Моди"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));

        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        final Ui.Btn ai = new Ui.Btn(Lang.t("ШІ-помічник"), Ui.Kind.SOFT, this::askAi);
        ai.fixed(170, 40).font(Theme.SMALL_B);
        row.add(ai);
        row.add(Box.createHorizontalStrut(10));

        // Forced read: the catalogue check runs even when the profile and folder signature match
        // the last successful scan.
        final Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, () -> readFolder(true));
        refresh.fixed(140, 40).font(Theme.SMALL_B);
        row.add(refresh);
        return row;
    }

    /** Діалог із ШІ-помічником для модів обраної збірки. */
    private void askAi() {
        // Without a profile there is no mods folder to work in, so a hint dialog is shown instead
        // of the assistant.
        final Profile active = current();
        if (active == null) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Немає збірки"),
                    Lang.t("Спершу створіть збірку у вкладці «Збірки» — моди ставляться саме в неї."));
            return;
        }
        // The callback given to Assistants.mods schedules a forced folder reread through Ui.later,
        // so changes the assistant makes show up in the list.
        AiDialog.show(SwingUtilities.getWindowAncestor(this),
                Lang.t("Помічник по модах · ") + active.name,
                Assistants.mods(active, settings, AiChat.confirmer(this),
                        () -> Ui.later(() -> readFolder(true))),
                List.of(Lang.t("Порадь моди для кращої продуктивності"),
                        Lang.t("Чи немає в мене конфліктів або дублікатів?"),
                        Lang.t("Знайди мод на мінікарту й постав його")),
                Lang.t("Моди для «") + active.name + "»",
                Lang.t("Помічник бачить теку модів цієї збірки й каталог Modrinth: "
                        + "підбере сумісне, пояснить конфлікти й поставить потрібне — що"
                        + "разу спитавши вас."),
                null);
    }

    /** Перечитати теку обраної збірки. */
    public void reload() {
        // Public entry, also used by the constructor; not forced, so it reuses the last scan when
        // the same profile's folder is unchanged.
        readFolder(false);
    }

    /**
     * Перечитати теку. Список файлів береться у фоні; перевірка в каталозі
     * Modrinth іде лише для непорожньої теки — коли {@code force}, коли змінилась
     * збірка або вміст теки.
     */
    private void readFolder(boolean force) {
        // No profile: the list and scan are cleared and the empty state is drawn.
        final Profile active = current();
        if (active == null) {
            mods = new ArrayList<>();
            scan = ModScan.empty();
            rebuild();
            return;
        }
        // reading is set before this redraw so the state line and the loading card appear while
        // the thread runs.
        reading = true;
        rebuild();

        // Each call takes a new generation and both callbacks below compare against it, so an
        // earlier, slower read cannot overwrite a newer one; e.g. calls 4 and 5 overlap, 4
        // finishes last and its results are dropped.
        final int generation = ++folderGeneration;
        // Profile-derived inputs are captured here, before the thread starts, so the worker reads
        // no panel fields.
        final Path dir = active.resolvedDir(settings);
        final String gameVersion = InstalledMods.gameVersion(active);
        final List<String> loaders = Modrinth.loaders(active.loaderKind());

        final Thread reader = new Thread(() -> {
            final List<ModFile> files = InstalledMods.list(dir);
            final String sig = signature(files);
            // A catalogue scan is needed only for a non-empty folder, and only when forced, when
            // another profile was scanned last, or when the folder signature changed since that
            // scan.
            final boolean recount = !files.isEmpty()
                    && (force || !active.id.equals(scannedProfile) || !sig.equals(scannedSignature));
            // The first callback publishes the file list at once so cards appear before the slow
            // catalogue scan; when a scan follows, the old scan and installed ids are cleared and
            // reading stays true.
            Ui.later(() -> {
                if (generation != folderGeneration) return;
                mods = files;
                if (recount) {
                    scan = ModScan.empty();
                    installed.clear();
                } else {
                    reading = false;
                    if (files.isEmpty()) {
                        scan = ModScan.empty();
                        installed.clear();
                    }
                }
                rebuild();
            });
            // Without a recount the worker is done; otherwise it runs the catalogue lookup on this
            // same thread after posting the file list.
            if (!recount) return;
            final ModScan result = ModScan.of(files, gameVersion, loaders);
            Ui.later(() -> {
                // A second generation check is needed because a newer readFolder may have started
                // while ModScan.of was waiting on the catalogue.
                if (generation != folderGeneration) return;
                scan = result;
                installed.clear();
                installed.addAll(result.projects());
                // Only a result from a catalogue that answered is remembered for this profile and
                // signature, so an offline scan is tried again on the next unforced read.
                if (result.online()) {
                    scannedProfile = active.id;
                    scannedSignature = sig;
                }
                reading = false;
                if (!result.online()) {
                    log.accept(Lang.t("Каталог модів не відповів: ") + result.error());
                }
                rebuild();
            });
        }, "mods-scan");
        // Daemon threads do not keep the JVM running after the window closes.
        reader.setDaemon(true);
        reader.start();
    }

    /** Відбиток вмісту теки: відсортовані SHA-1 файлів. */
    private static String signature(List<ModFile> files) {
        // Sorting makes the result independent of listing order: hashes listed as c, a, b give
        // "a,b,c" either way, so only added, removed or changed files alter it.
        final List<String> parts = new ArrayList<>(files.size());
        for (final ModFile f : files) parts.add(f.sha1());
        Collections.sort(parts);
        return String.join(",", parts);
    }

    /**
     * Шукати в каталозі Modrinth у фоні. Для модпаків пошук не звужується під
     * версію гри й завантажувач збірки.
     */
    private void runSearch() {
        final Profile active = current();
        if (active == null) return;

        // searched is set before results arrive, so switching modes while the request runs does
        // not start a second automatic search.
        searching = true;
        searched = true;
        searchError = "";
        rebuild();

        // Same generation scheme as readFolder: only the newest search may write hits and
        // searchError.
        final int generation = ++searchGeneration;
        final String query = search.getText().trim();
        // The type is copied now; a chip click during the request changes the field and starts its
        // own, newer search.
        final String projectType = type;
        // Modpacks get an empty game version and no loaders, so the search is not narrowed to the
        // chosen profile.
        final String gameVersion = "modpack".equals(projectType)
                ? "" : InstalledMods.gameVersion(active);
        final List<String> loaders = "modpack".equals(projectType)
                ? List.of() : Modrinth.loaders(active.loaderKind());

        final Thread finder = new Thread(() -> {
            // At most 30 results; on an exception the list stays empty and the message becomes the
            // error, with toString used when the exception has no message.
            List<Modrinth.Hit> found = new ArrayList<>();
            String error = "";
            try {
                found = Modrinth.search(query, projectType, gameVersion, loaders, 30);
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }

            final List<Modrinth.Hit> result = found;
            final String message = error;
            Ui.later(() -> {
                // A late, older search is discarded here and leaves searching to the newer call
                // that is still running.
                if (generation != searchGeneration) return;
                hits = result;
                searchError = message;
                searching = false;
                if (!message.isEmpty()) {
                    log.accept(Lang.t("Пошук у каталозі не вдався: ") + message);
                }
                rebuild();
            });
        }, "mods-search");
        finder.setDaemon(true);
        finder.start();
    }

    private void rebuild() {
        // removeAll also takes the shared search field out of the hierarchy, so its focus is
        // recorded first and requested again at the end; otherwise each redraw during a search
        // would take focus from it.
        final boolean wasFocused = search.isFocusOwner();
        column.removeAll();

        final List<Profile> all = profiles.sorted();
        // With no profiles only the hint is shown; this early return lets fillInstalled and
        // fillCatalogue call current() without a null check.
        if (all.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("Моди живуть у збірці. Створіть її у вкладці «Збірки» — ")
                    + Lang.t("і сюди можна буде ставити що завгодно.")));
            column.revalidate();
            column.repaint();
            return;
        }

        column.add(profileChips(all));
        column.add(Box.createVerticalStrut(12));
        column.add(modeSwitch());
        column.add(Box.createVerticalStrut(14));

        if (mode == 0) fillInstalled();
        else fillCatalogue();

        column.add(Box.createVerticalStrut(24));
        column.revalidate();
        column.repaint();

        if (wasFocused) search.requestFocusInWindow();
    }

    private JComponent modeSwitch() {
        final JPanel row = row();
        // The local segment shadows the field; this.mode is the stored selection.
        final Ui.Segment mode = new Ui.Segment(new String[]{
                Lang.t("У збірці"), Lang.t("Каталог")}, this.mode);
        mode.setPreferredSize(new Dimension(260, 34));
        mode.setMaximumSize(new Dimension(260, 34));
        mode.onChange(i -> {
            this.mode = i;
            rebuild();
            // The first visit to the catalogue for a profile runs a search at once, so an empty
            // query lists popular projects without a click.
            if (i == 1 && !searched) runSearch();
        });
        row.add(mode);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    // ---- Режим «У збірці» ----------------------------------------------

    private void fillInstalled() {
        final Profile active = current();

        column.add(aboutCard(active));
        column.add(Box.createVerticalStrut(14));

        // Vanilla profiles still get their file list; only a note is added above it.
        if (active.loaderKind() == LoaderKind.VANILLA) {
            column.add(note(Lang.t("Це ванільна збірка — вона не вміє вантажити моди. ")
                    + Lang.t("Заведіть збірку з Fabric, Quilt, Forge або NeoForge у вкладці «Збірки», ")
                    + Lang.t("і моди для неї ставитимуться звідси.")));
            column.add(Box.createVerticalStrut(12));
        }

        // The loading card shows only while no files are known yet; once the list is published,
        // files are shown even while the catalogue check continues.
        if (reading && mods.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("Читаємо теку mods…")));
            return;
        }
        if (mods.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("У теці mods порожньо. Знайдіть щось у каталозі — вкладка поруч.")));
            return;
        }

        // Mod ids found more than once by InstalledMods.duplicates; each card whose modId is in
        // the set gets a duplicate badge.
        final Set<String> duplicates = InstalledMods.duplicates(mods);

        int disabled = 0;
        for (final ModFile f : mods) if (!f.enabled) disabled++;
        // Counter example: 12 files, 2 disabled and 3 updates read "12 шт.   ·   вимкнено 2   ·
        // оновлень 3"; parts that would show zero are left out.
        counter.setText(mods.size() + Lang.t(" шт.")
                + (disabled > 0 ? Lang.t("   ·   вимкнено ") + disabled : "")
                + (scan.updates() > 0 ? Lang.t("   ·   оновлень ") + scan.updates() : ""));

        column.add(caption(Lang.t("МОДИ")));
        column.add(Box.createVerticalStrut(8));
        // Computed once and passed to every card for its version-mismatch check.
        final String gameVersion = InstalledMods.gameVersion(active);
        for (final ModFile m : mods) {
            column.add(modCard(m, duplicates.contains(m.modId), gameVersion));
            column.add(Box.createVerticalStrut(8));
        }
    }

    /** Картка збірки: версія, тека mods, стан перевірки й кнопки. */
    private JComponent aboutCard(Profile active) {
        final Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));

        // The minimum size keeps the text stack from collapsing when the buttons claim the card's
        // width.
        final JPanel left = column(150, 62);

        final LoaderKind loader = active.loaderKind();
        final String gameVersion = InstalledMods.gameVersion(active);
        final JLabel name = new JLabel(active.name + "   ·   " + gameVersion
                + (loader == LoaderKind.VANILLA ? "" : "   ·   " + loader.title));
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        name.setAlignmentX(LEFT_ALIGNMENT);
        left.add(name);
        left.add(Box.createVerticalStrut(4));

        final JLabel path = new JLabel(shortPath(InstalledMods.dir(active.resolvedDir(settings))));
        path.setFont(Theme.SMALL);
        path.setForeground(Theme.TEXT_DIM);
        path.setAlignmentX(LEFT_ALIGNMENT);
        left.add(path);
        left.add(Box.createVerticalStrut(3));

        final JLabel state = new JLabel(installedState());
        state.setFont(Theme.SMALL);
        // Colour follows the same inputs as installedState: soft while reading, accent when the
        // catalogue answered, amber when it was unreachable.
        state.setForeground(reading ? Theme.TEXT_SOFT : scan.online() ? Theme.ACCENT : Theme.AMBER);
        state.setAlignmentX(LEFT_ALIGNMENT);
        left.add(state);

        card.add(left);
        card.add(Box.createHorizontalGlue());

        // «Оновити всі» — лише коли є що оновлювати.
        if (scan.updates() > 0) {
            // The button only appears when the scan counts updates, so updateEverything is
            // normally reached with at least one outdated file.
            final Ui.Btn all = new Ui.Btn(Lang.t("Оновити всі"), Ui.Kind.PRIMARY, this::updateEverything);
            all.fixed(140, 34).font(Theme.SMALL_B);
            card.add(all);
            card.add(Box.createHorizontalStrut(6));
        }

        final Ui.Btn refresh = new Ui.Btn(Lang.t("Перевірити"), Ui.Kind.SOFT, () -> readFolder(true));
        refresh.fixed(126, 34).font(Theme.SMALL_B);
        card.add(refresh);
        card.add(Box.createHorizontalStrut(6));

        // Діалог резервних копій теки модів.
        final Ui.Btn backups = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(InstalledMods.dir(active.resolvedDir(settings)), log));
        backups.fixed(84, 34).font(Theme.SMALL_B);
        card.add(backups);
        return card;
    }

    /** Рядок стану під назвою збірки. */
    private String installedState() {
        // Checks run in priority order: a running action's text wins over reading, then the empty
        // folder, the unreachable catalogue, pending updates, and finally the all-current message.
        if (!busy.isEmpty()) return busy;
        if (reading) return Lang.t("Питаємо каталог, що це за моди…");
        if (mods.isEmpty()) return Lang.t("Тека порожня.");
        if (!scan.online()) {
            return Lang.t("Каталог не відповів — список теки показано без оновлень.");
        }
        if (scan.updates() > 0) return Lang.t("Є новіші збірки: ") + scan.updates();
        return Lang.t("Усе найновіше з того, що каталог знає.");
    }

    private JComponent modCard(ModFile mod, boolean duplicate, String gameVersion) {
        final Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));

        // Both lookups come from the last scan and are null when the scan does not know the file
        // or has no newer version; during a rescan the scan is empty, so cards show no update or
        // version badges.
        final Modrinth.Version update = scan.updateFor(mod);
        final Modrinth.Version installed = scan.knownFor(mod);

        final JPanel left = column(150, 56);

        final JPanel nameLine = new JPanel();
        nameLine.setOpaque(false);
        nameLine.setLayout(new BoxLayout(nameLine, BoxLayout.X_AXIS));
        nameLine.setAlignmentX(LEFT_ALIGNMENT);
        nameLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        final JLabel name = new JLabel(mod.title);
        name.setFont(Theme.BODY_B);
        name.setForeground(mod.enabled ? Theme.TEXT : Theme.TEXT_DIM);
        nameLine.add(name);

        if (!mod.version.isBlank()) {
            nameLine.add(Box.createHorizontalStrut(8));
            final JLabel ver = new JLabel(mod.version);
            ver.setFont(Theme.SMALL);
            ver.setForeground(Theme.TEXT_DIM);
            nameLine.add(ver);
        }
        if (!mod.enabled) nameLine.add(badge(Lang.t("вимкнено"), Theme.TEXT_DIM));
        if (duplicate) nameLine.add(badge(Lang.t("дублікат"), Theme.DANGER));

        if (update != null) nameLine.add(badge(Lang.t("є оновлення"), Theme.ACCENT));
        // Відома каталогу версія файла не позначена для версії гри цієї збірки.
        if (installed != null && !gameVersion.isBlank()
                && !installed.gameVersions().contains(gameVersion)) {
            nameLine.add(badge(Lang.t("не для цієї версії"), Theme.AMBER));
        }
        nameLine.add(Box.createHorizontalGlue());
        left.add(nameLine);
        left.add(Box.createVerticalStrut(4));

        // The file line lists the file name, then the size only when positive, then the modId only
        // when not blank.
        final StringBuilder meta = new StringBuilder(mod.fileName());
        if (mod.size > 0) meta.append("   ·   ").append(Theme.humanBytes(mod.size));
        if (!mod.modId.isBlank()) meta.append("   ·   ").append(mod.modId);
        final JLabel file = new JLabel(meta.toString());
        file.setFont(Theme.SMALL);
        file.setForeground(Theme.TEXT_DIM);
        file.setAlignmentX(LEFT_ALIGNMENT);
        left.add(file);

        // An available update takes the third line, so the description is shown only when there is
        // no newer version.
        if (update != null) {
            left.add(Box.createVerticalStrut(3));
            final JLabel newer = new JLabel(Lang.t("у каталозі вже ") + update.number());
            newer.setFont(Theme.SMALL);
            newer.setForeground(Theme.ACCENT);
            newer.setAlignmentX(LEFT_ALIGNMENT);
            left.add(newer);
        } else if (!mod.description.isBlank()) {
            left.add(Box.createVerticalStrut(3));
            final JLabel desc = new JLabel(cut(mod.description, 120));
            desc.setFont(Theme.SMALL);
            desc.setForeground(Theme.TEXT_SOFT);
            desc.setAlignmentX(LEFT_ALIGNMENT);
            left.add(desc);
        }

        card.add(left);
        card.add(Box.createHorizontalGlue());

        // The update button appears only with a known update and is bound to that exact catalogue
        // version.
        if (update != null) {
            final Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.PRIMARY,
                    () -> updateOne(mod, update));
            refresh.fixed(112, 34).font(Theme.SMALL_B);
            card.add(refresh);
            card.add(Box.createHorizontalStrut(6));
        }

        // The label shows the action that will happen, based on the file's current enabled state.
        final Ui.Btn toggle = new Ui.Btn(mod.enabled ? Lang.t("Вимкнути") : Lang.t("Увімкнути"),
                Ui.Kind.SOFT, () -> toggle(mod));
        toggle.fixed(112, 34).font(Theme.SMALL_B);
        card.add(toggle);
        card.add(Box.createHorizontalStrut(6));

        final Ui.Btn remove = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER, () -> delete(mod));
        remove.fixed(110, 34).font(Theme.SMALL_B);
        card.add(remove);
        return card;
    }

    // ---- Режим «Каталог» -----------------------------------------------

    private void fillCatalogue() {
        // The search row and type chips are drawn even while a search runs, so the query and type
        // can be changed at any time.
        column.add(searchRow());
        column.add(Box.createVerticalStrut(10));
        column.add(typeChips());
        column.add(Box.createVerticalStrut(14));

        final Profile active = current();
        final String gameVersion = InstalledMods.gameVersion(active);
        final LoaderKind loader = active.loaderKind();
        final boolean pack = "modpack".equals(type);

        if (pack) {
            // Модпак несе свою версію гри й завантажувач, тож фільтр збірки тут не діє.
            column.add(note(Lang.t("Модпак стає окремою збіркою: він приносить свою версію гри, ")
                    + Lang.t("свій завантажувач і свої моди. Тому пошук тут не звужений під ту збірку, ")
                    + Lang.t("що обрана вгорі.")));
            column.add(Box.createVerticalStrut(12));
        } else if ("mod".equals(type) && loader == LoaderKind.VANILLA) {
            column.add(note(Lang.t("Ванільна збірка модів не вантажить, тому шукаємо без ")
                    + Lang.t("огляду на завантажувач. Ресурспаки й шейдери їй підійдуть.")));
            column.add(Box.createVerticalStrut(12));
        }

        // Empty states are checked in order: running search, failed search, then no hits, so a
        // catalogue failure is never shown as "nothing found".
        if (searching) {
            counter.setText("");
            column.add(empty(Lang.t("Шукаємо в каталозі…")));
            return;
        }
        if (!searchError.isEmpty()) {
            column.add(empty(Lang.t("Каталог не відповів: ") + searchError));
            return;
        }
        if (hits.isEmpty()) {
            // The no-results text names the query for modpacks and the filter otherwise, as "<game
            // version> / <loader title>", with the loader part dropped for vanilla.
            column.add(empty(searched
                    ? Lang.t("Нічого не знайшлося для ")
                      + (pack ? search.getText().trim()
                            : gameVersion + (loader == LoaderKind.VANILLA ? "" : " / " + loader.title))
                    : Lang.t("Введіть назву або просто натисніть «Знайти».")));
            return;
        }

        // Counter example: 25 mod hits on a non-vanilla profile read "25 знайдено   ·   <game
        // version>   ·   <loader title>"; modpacks show only the count.
        counter.setText(pack
                ? hits.size() + Lang.t(" знайдено")
                : hits.size() + Lang.t(" знайдено   ·   ") + gameVersion
                        + ("mod".equals(type) && loader != LoaderKind.VANILLA
                                ? "   ·   " + loader.title : ""));

        column.add(caption(Lang.t("MODRINTH")));
        column.add(Box.createVerticalStrut(8));
        for (final Modrinth.Hit hit : hits) {
            column.add(hitCard(hit));
            column.add(Box.createVerticalStrut(8));
        }
    }

    private JComponent searchRow() {
        final JPanel row = row();
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));

        // The unbounded width lets the field take the space the fixed-size buttons leave.
        search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        row.add(search);
        row.add(Box.createHorizontalStrut(8));

        final Ui.Btn go = new Ui.Btn(Lang.t("Знайти"), Ui.Kind.PRIMARY, this::runSearch);
        go.fixed(130, 40).font(Theme.SMALL_B);
        row.add(go);

        // The import-from-file button is offered only while the modpack type is selected.
        if ("modpack".equals(type)) {
            row.add(Box.createHorizontalStrut(8));
            // Модпак із файлу на диску.
            final Ui.Btn fromFile = new Ui.Btn(Lang.t("Із файлу…"), Ui.Kind.SOFT, this::importPack);
            fromFile.fixed(140, 40).font(Theme.SMALL_B);
            row.add(fromFile);
        }
        return row;
    }

    private JComponent typeChips() {
        final JPanel row = row();
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        addType(row, "mod", Lang.t("Моди"));
        addType(row, "modpack", Lang.t("Модпаки"));
        addType(row, "resourcepack", Lang.t("Ресурспаки"));
        addType(row, "shader", Lang.t("Шейдери"));
        row.add(Box.createHorizontalGlue());
        return row;
    }

    private void addType(JPanel row, String value, String label) {
        // The chip is drawn selected for the current type; a click stores the new type and
        // searches at once, even when the same chip is clicked again.
        final Ui.Chip chip = new Ui.Chip(label, type.equals(value));
        chip.onToggle = () -> {
            type = value;
            runSearch();
        };
        row.add(chip);
        row.add(Box.createHorizontalStrut(8));
    }

    private JComponent hitCard(Modrinth.Hit hit) {
        final Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));

        card.add(new ModIcon(hit));
        card.add(Box.createHorizontalStrut(12));

        final JPanel left = column(150, 60);

        final JPanel nameLine = new JPanel();
        nameLine.setOpaque(false);
        nameLine.setLayout(new BoxLayout(nameLine, BoxLayout.X_AXIS));
        nameLine.setAlignmentX(LEFT_ALIGNMENT);
        nameLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        final JLabel name = new JLabel(hit.title());
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        nameLine.add(name);
        // installed holds project ids from the last scan plus ids added by install, so a fresh
        // install is badged before the rescan finishes.
        if (installed.contains(hit.projectId())) {
            nameLine.add(badge(Lang.t("уже у збірці"), Theme.ACCENT));
        }
        nameLine.add(Box.createHorizontalGlue());
        left.add(nameLine);
        left.add(Box.createVerticalStrut(4));

        final JLabel desc = new JLabel(cut(hit.description(), 120));
        desc.setFont(Theme.SMALL);
        desc.setForeground(Theme.TEXT_SOFT);
        desc.setAlignmentX(LEFT_ALIGNMENT);
        left.add(desc);
        left.add(Box.createVerticalStrut(3));

        // Example meta line: "author   ·   1.5K завантажень"; the author part is dropped when
        // blank.
        final String meta = (hit.author().isBlank() ? "" : hit.author() + "   ·   ")
                + downloads(hit.downloads()) + Lang.t(" завантажень");
        final JLabel info = new JLabel(meta);
        info.setFont(Theme.SMALL);
        info.setForeground(Theme.TEXT_DIM);
        info.setAlignmentX(LEFT_ALIGNMENT);
        left.add(info);

        card.add(left);
        card.add(Box.createHorizontalGlue());

        final Ui.Btn web = new Ui.Btn(Lang.t("Сторінка"), Ui.Kind.GHOST,
                () -> OS.openBrowser(Modrinth.pageUrl(hit.projectType(), hit.slug())));
        web.fixed(112, 34).font(Theme.SMALL_B);
        card.add(web);
        card.add(Box.createHorizontalStrut(6));

        // The button is created without an action and bound afterwards, because the action needs a
        // reference to this same button to disable it and change its text.
        final Ui.Btn install = new Ui.Btn(Lang.t("Встановити"), Ui.Kind.PRIMARY, null);
        install.fixed(126, 34).font(Theme.SMALL_B);
        install.setAction(() -> install(hit, install));
        card.add(install);
        return card;
    }

    private void install(Modrinth.Hit hit, Ui.Btn button) {
        // Modpacks take their own path, which needs no chosen profile because the pack becomes a
        // new profile.
        if ("modpack".equals(hit.projectType())) {
            installPack(hit, button);
            return;
        }

        final Profile active = current();
        // While busy is set, a second install or update click is ignored without any message.
        if (active == null || !busy.isEmpty()) return;

        button.setOn(false);
        button.setText(Lang.t("Ставимо…"));
        busy = Lang.t("Встановлюємо «") + hit.title() + "»…";

        final Path dir = active.resolvedDir(settings);
        final String gameVersion = InstalledMods.gameVersion(active);
        final List<String> loaders = Modrinth.loaders(active.loaderKind());
        final String projectType = hit.projectType();
        // A copy of the installed ids is handed to installAll as its skip set, so the worker holds
        // its own set while the panel's set keeps changing.
        final Set<String> skip = new LinkedHashSet<>(installed);

        final Thread worker = new Thread(() -> {
            ModInstall.Result result = null;
            String error = "";
            try {
                // Only the mod type is filtered by loader; other types are matched by game version
                // alone. A null version means the catalogue has no suitable file and is reported
                // as an error.
                final Modrinth.Version version = Modrinth.best(hit.projectId(), gameVersion,
                        "mod".equals(projectType) ? loaders : List.of());
                if (version == null) {
                    error = Lang.t("немає збірки під ") + gameVersion;
                } else {
                    result = ModInstall.installAll(dir, version, projectType,
                            gameVersion, loaders, skip, log);
                }
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }

            final String message = error;
            final ModInstall.Result done = result;
            // busy and the button are restored before anything else, so a failure leaves the panel
            // ready for the next action.
            Ui.later(() -> {
                busy = "";
                button.setOn(true);
                button.setText(Lang.t("Встановити"));
                if (!message.isEmpty()) {
                    log.accept(Lang.t("Не вдалося встановити «") + hit.title() + "»: " + message);
                    Dialogs.info(SwingUtilities.getWindowAncestor(this),
                            Lang.t("Не вдалося встановити"),
                            hit.title() + "\n\n" + message);
                    return;
                }

                // The project id is added at once so catalogue cards show the installed badge
                // before the forced reread rebuilds the set.
                installed.add(hit.projectId());
                log.accept(Lang.t("Встановлено у «") + active.name + "»: "
                        + String.join(", ", done.added()));
                if (!done.missed().isEmpty()) {
                    log.accept(Lang.t("Не знайшлося залежностей: ") + String.join(", ", done.missed()));
                }
                // Non-mod files go to the folder InstalledMods.folderFor gives for their type, and
                // the log tells the user to pick them in the game.
                if (!"mod".equals(projectType)) {
                    log.accept(Lang.t("Файл ліг у теку ") + InstalledMods.folderFor(projectType)
                            + Lang.t(" — вибрати його треба в самій грі."));
                }
                readFolder(true);
            });
        }, "mod-install");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Модпак — окрема збірка зі своєю версією гри, завантажувачем і модами:
     * завантажуємо архів у кеш і відкриваємо імпорт.
     */
    private void installPack(Modrinth.Hit hit, Ui.Btn button) {
        // Shares the busy guard with installs and updates so only one download or file change runs
        // at a time.
        if (!busy.isEmpty()) return;
        busy = Lang.t("Качаємо модпак «") + hit.title() + "»…";
        button.setOn(false);
        button.setText(Lang.t("Качаємо…"));

        final Thread worker = new Thread(() -> {
            Path archive = null;
            String error = "";
            try {
                // No version or loader filter: any available file of the pack is accepted.
                final Modrinth.Version version = Modrinth.best(hit.projectId(), "", List.of());
                if (version == null) {
                    error = Lang.t("у пака немає жодної готової збірки");
                } else {
                    final Path dir = Dirs.ensure(Dirs.cache().resolve("modpacks"));
                    // safeFileName keeps only the last path segment of the catalogue's file name,
                    // so the archive is written directly into the cache's modpacks folder.
                    archive = dir.resolve(safeFileName(version.file().name()));
                    // The SHA-1 the catalogue lists for the file is passed to Http.download
                    // together with the URL and target path.
                    Http.download(version.file().url(), archive, version.file().sha1(), null);
                }
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }

            final String message = error;
            final Path done = archive;
            Ui.later(() -> {
                busy = "";
                button.setOn(true);
                button.setText(Lang.t("Встановити"));
                if (!message.isEmpty()) {
                    log.accept(Lang.t("Не вдалося взяти модпак «") + hit.title() + "»: " + message);
                    Dialogs.info(SwingUtilities.getWindowAncestor(this),
                            Lang.t("Не вдалося взяти модпак"),
                            hit.title() + "\n\n" + message);
                    return;
                }
                // Only a successful download opens the import dialog; errors end with a message
                // box and a log line.
                openPack(done);
            });
        }, "modpack-fetch");
        worker.setDaemon(true);
        worker.start();
    }

    /** Імпорт модпака з файлу на диску. */
    private void importPack() {
        // FilePicker returns null on cancel, which ends the import without any change.
        final Path archive = FilePicker.open(this,
                Lang.t("Виберіть файл модпака (.mrpack)"), "mrpack", "zip");
        if (archive == null) return;
        openPack(archive);
    }

    /**
     * Показати {@link ModpackDialog} для файла; після створення збірки —
     * повернутись до режиму «У збірці» й перечитати теку.
     */
    private void openPack(Path archive) {
        // ModpackDialog returns the created profile, or null when nothing was created, in which
        // case the panel keeps its state.
        final Profile created = ModpackDialog.show(SwingUtilities.getWindowAncestor(this),
                archive, profiles, settings, index, log);
        if (created == null) return;

        chosen = -1;   // current() знову візьме збірку за замовчанням
        // View state is reset for the new profile: installed mode, no stored search results, and a
        // fresh search on the next catalogue visit.
        mode = 0;
        searched = false;
        hits = new ArrayList<>();
        // onProfileCreated is optional and is notified before the forced reread of the folder.
        if (onProfileCreated != null) onProfileCreated.accept(created);
        readFolder(true);
    }

    /** Ім'я файла без шляху; якщо порожнє — «pack.mrpack». */
    private static String safeFileName(String name) {
        // Backslashes count as separators too. Example: "packs\My Pack.mrpack" gives "My
        // Pack.mrpack", while "folder/" leaves a blank base and falls back to the default name.
        final String slash = name.replace('\\', '/');
        final int cut = slash.lastIndexOf('/');
        final String base = cut < 0 ? slash : slash.substring(cut + 1);
        return base.isBlank() ? "pack.mrpack" : base;
    }

    private void updateOne(ModFile mod, Modrinth.Version version) {
        final Profile active = current();
        if (active == null || !busy.isEmpty()) return;
        busy = Lang.t("Оновлюємо «") + mod.title + "»…";
        // The redraw right after setting busy makes the state line show the update text while the
        // worker runs.
        rebuild();

        final Path dir = active.resolvedDir(settings);
        final Thread worker = new Thread(() -> {
            String error = "";
            try {
                ModInstall.update(dir, mod, version);
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String message = error;
            Ui.later(() -> {
                busy = "";
                if (message.isEmpty()) {
                    log.accept(Lang.t("Оновлено: ") + mod.title + " → " + version.number());
                } else {
                    log.accept(Lang.t("Не вдалося оновити ") + mod.title + ": " + message);
                }
                // Both success and failure end in a forced reread, since the file may already have
                // been replaced or removed.
                readFolder(true);
            });
        }, "mod-update");
        worker.setDaemon(true);
        worker.start();
    }

    /** Оновити після підтвердження всі моди, для яких каталог знає новішу версію. */
    private void updateEverything() {
        final Profile active = current();
        if (active == null || !busy.isEmpty()) return;

        final List<ModFile> outdated = new ArrayList<>();
        // Outdated files are collected from a local copy of the scan; its size is the count the
        // confirmation dialog shows.
        final ModScan known = scan;
        for (final ModFile m : mods) if (known.updateFor(m) != null) outdated.add(m);
        // With nothing outdated the method returns without asking.
        if (outdated.isEmpty()) return;

        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Оновити моди?"),
                Lang.t("Оновимо модів: ") + outdated.size()
                        + Lang.t(". Старі файли будуть замінені новими; ")
                        + Lang.t("вимкнені лишаться вимкненими."),
                Lang.t("Оновити"))) {
            return;
        }

        busy = Lang.t("Оновлюємо моди…");
        rebuild();
        final Path dir = active.resolvedDir(settings);
        final Thread worker = new Thread(() -> {
            int done = 0;
            final List<String> failed = new ArrayList<>();
            // Files are updated one by one; a failure is recorded by title and the loop goes on.
            // Example: 5 outdated files with 1 failing log "Оновлено модів: 4; не вдалося:
            // <title>".
            for (final ModFile m : outdated) {
                final Modrinth.Version v = known.updateFor(m);
                // The worker uses the scan the list was built from; mods without an update are
                // skipped.
                if (v == null) continue;
                try {
                    ModInstall.update(dir, m, v);
                    done++;
                } catch (Exception e) {
                    failed.add(m.title);
                }
            }
            final int finished = done;
            Ui.later(() -> {
                busy = "";
                log.accept(Lang.t("Оновлено модів: ") + finished
                        + (failed.isEmpty() ? "" : Lang.t("; не вдалося: ") + String.join(", ", failed)));
                readFolder(true);
            });
        }, "mods-update-all");
        worker.setDaemon(true);
        worker.start();
    }

    private void toggle(ModFile mod) {
        // setEnabled returns null when the rename fails. The message treats mod.enabled as the
        // state before the switch, so an enabled mod is logged as switched off.
        if (InstalledMods.setEnabled(mod, !mod.enabled) == null) {
            log.accept(Lang.t("Не вдалося перейменувати файл — можливо, його тримає гра: ")
                    + mod.fileName());
        } else {
            log.accept(mod.enabled
                    ? Lang.t("Вимкнено мод: ") + mod.title
                    : Lang.t("Увімкнено мод: ") + mod.title);
        }
        // Unforced reread: the catalogue is asked again only if the profile changed or the folder
        // signature no longer matches the last successful scan.
        readFolder(false);
    }

    private void delete(ModFile mod) {
        // Cancelling the confirmation leaves the file untouched and skips the reread.
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити мод?"),
                mod.title + "\n" + mod.fileName() + "\n\n"
                        + Lang.t("Якщо потрібно лише перевірити, чи справа в ньому, — краще вимкнути: ")
                        + Lang.t("файл лишиться на місці."),
                Lang.t("Видалити"))) {
            return;
        }
        if (InstalledMods.delete(mod)) {
            log.accept(Lang.t("Видалено мод: ") + mod.fileName());
        } else {
            log.accept(Lang.t("Не вдалося видалити мод — можливо, його тримає гра: ")
                    + mod.fileName());
        }
        // The reread is forced whether or not deletion worked, so the list always reflects what is
        // on disk.
        readFolder(true);
    }

    // ---- Допоміжне ------------------------------------------------------

    /** Обрана в чіпах збірка. Актуалізуємо вибір, якщо його не стало. */
    private Profile current() {
        // A stale index is replaced when no profile was chosen yet (-1) or profiles were removed;
        // e.g. chosen 4 with 3 profiles falls back to defaultProfile.
        final List<Profile> all = profiles.sorted();
        if (all.isEmpty()) return null;
        if (chosen < 0 || chosen >= all.size()) chosen = defaultProfile(all);
        return all.get(chosen);
    }

    /** Індекс активної збірки, інакше перша. */
    private int defaultProfile(List<Profile> all) {
        // The active profile is matched by id within the sorted list; without an active profile,
        // or when it is not in the list, index 0 is used.
        final Profile active = profiles.active();
        if (active != null) {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id.equals(active.id)) return i;
            }
        }
        return 0;
    }

    private JComponent profileChips(List<Profile> all) {
        final JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setAlignmentX(LEFT_ALIGNMENT);
        // The height cap allows 34 pixels per row of four chips, rounded up: 5 profiles give
        // (5+3)/4 = 2 rows, so 68 pixels.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34 * ((all.size() + 3) / 4)));

        JPanel row = null;
        for (int i = 0; i < all.size(); i++) {
            // A new row starts at every fourth chip and the previous full row is added then; the
            // last, possibly partial row is added after the loop.
            if (i % 4 == 0) {
                if (row != null) wrap.add(row);
                row = row();
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            }
            // The index is copied to a final local so the click handler keeps the value for its
            // own chip.
            final int mine = i;
            final Ui.Chip chip = new Ui.Chip(all.get(i).name, i == chosen);
            chip.onToggle = () -> {
                // Clicking the already chosen chip keeps the search results and only rereads the
                // folder without forcing.
                if (mine != chosen) {
                    // Результати пошуку для іншої збірки скидаємо.
                    chosen = mine;
                    searched = false;
                    hits = new ArrayList<>();
                }
                readFolder(false);
            };
            row.add(chip);
            row.add(Box.createHorizontalStrut(8));
        }
        if (row != null) {
            row.add(Box.createHorizontalGlue());
            wrap.add(row);
        }
        return wrap;
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        // Newlines become spaces so the label stays on one line; null gives an empty string, and a
        // 130-character text becomes its first 120 characters, trimmed, plus an ellipsis.
        final String flat = s.replace('\n', ' ').trim();
        return flat.length() > max ? flat.substring(0, max).trim() + "…" : flat;
    }

    /** Короткий шлях: відносно кореня лаунчера або останні три частини. */
    private static String shortPath(Path p) {
        final String sep = File.separator;
        final Path root = Dirs.root();
        // Inside the launcher root the path is shown from the root folder's own name, e.g. root
        // /x/launcher and /x/launcher/profiles/a/mods give "…/launcher/profiles/a/mods" where the
        // separator is "/".
        if (p.startsWith(root)) return "…" + sep + root.getFileName() + sep + root.relativize(p);
        final int count = p.getNameCount();
        // Elsewhere a path of up to three parts is shown whole, and a longer one keeps its last
        // three: /a/b/c/d/mods becomes "…/c/d/mods".
        return count <= 3 ? p.toString() : "…" + sep + p.subpath(count - 3, count);
    }

    /** 1500 → «1.5K», щоб число не розносило рядок каталогу. */
    private static String downloads(long n) {
        // Examples: 999 gives "999", 1500 gives "1.5K", 2340000 gives "2.3M"; Locale.ROOT keeps a
        // dot as the decimal separator whatever the user's locale.
        if (n < 1000) return String.valueOf(n);
        if (n < 1_000_000) return String.format(Locale.ROOT, "%.1fK", n / 1000.0);
        return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
    }

    // ---- Розкладка ------------------------------------------------------

    private JLabel badge(String text, Color color) {
        // The leading spaces act as the gap between the badge and the text before it in the name
        // line.
        final JLabel label = new JLabel("   " + text);
        label.setFont(Theme.SMALL_B);
        label.setForeground(color);
        return label;
    }

    /**
     * Vertical text stack used on cards; its minimum size keeps it from being squeezed by the
     * buttons beside it.
     */
    private JPanel column(int minWidth, int minHeight) {
        final JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setMinimumSize(new Dimension(minWidth, minHeight));
        return p;
    }

    private JPanel row() {
        final JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(LEFT_ALIGNMENT);
        // Default height cap of 40 pixels stops BoxLayout from stretching the row vertically;
        // several callers set their own cap afterwards.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        return p;
    }

    private JLabel caption(String text) {
        final JLabel label = new JLabel(text);
        label.setFont(Theme.SMALL_B);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(LEFT_ALIGNMENT);
        return label;
    }

    /** Підказка на картці; HTML переносить рядки сам. */
    private JComponent note(String text) {
        final Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
        // The body width of 620 makes the label wrap into several lines instead of growing into
        // one long line.
        final JLabel label = new JLabel("<html><body width='620'>" + text + "</body></html>");
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_SOFT);
        card.add(label, BorderLayout.CENTER);
        return card;
    }

    private JComponent empty(String text) {
        // Centred, dim text on an input-coloured card, used for the loading, empty, no-result and
        // error states.
        final Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(22, 16, 22, 16));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        final JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_DIM);
        card.add(label, BorderLayout.CENTER);
        return card;
    }
}
