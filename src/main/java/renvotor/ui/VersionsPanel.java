/*
 * Shows the version list from the index, narrowed by type chips, an installed-only chip, a
 * recently-played chip and a live search box, with a header row of actions on the selected entry.
 * reload() rescans the local index, rebuilds the installed set from the versions folder and the
 * version-to-profile name map, then calls rebuild(), which filters index.all() into the list model
 * and swaps between the list and an explanation card when nothing matches. Selection changes go
 * out through onPick, except while rebuild() repopulates the model under the quiet flag. One
 * shared Row component paints every cell, refilled by the renderer from the installed set, profile
 * map and settings.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.util.Json;
import renvotor.util.Lang;

/** The “Версії” screen: search, type filter, install status, list. */
public final class VersionsPanel extends JComponent {

    /**
     * Supplies the full entry list, the offline flag and the local rescan and manifest refresh
     * that reload() and refreshAsync() trigger.
     */
    private final VersionIndex index;
    private final Settings settings;
    /**
     * Receives each user-driven selection change; it is not called while rebuild() repopulates the
     * model because quiet is set then.
     */
    private final Consumer<VersionEntry> onPick;
    private final Runnable onPlay;
    private final Consumer<String> log;

    /**
     * Holds only the entries that passed the current filters; index.all() stays the full set that
     * the counter compares against.
     */
    private final DefaultListModel<VersionEntry> model = new DefaultListModel<>();
    private final JList<VersionEntry> list = new JList<>(model);

    private final Ui.Field search = new Ui.Field(Lang.t("Пошук версії…  напр. 1.20.1"), 20);
    private final JLabel counter = new JLabel();

    /**
     * Ids whose version folder holds a client jar or an inheriting JSON, plus ids added by
     * markInstalled(); read by the installed-only filter, the renderer and deleteSelected().
     */
    private final java.util.Set<String> installed = new java.util.HashSet<>();

    /**
     * Release and modified start on; the snapshot, beta and alpha defaults here are replaced from
     * settings in the constructor.
     */
    private final Ui.Chip chipRelease    = new Ui.Chip(Lang.t("Релізи"),   true);
    private final Ui.Chip chipSnapshot   = new Ui.Chip(Lang.t("Снапшоти"), false);
    private final Ui.Chip chipBeta       = new Ui.Chip("Beta",             false);
    private final Ui.Chip chipAlpha      = new Ui.Chip("Alpha",            false);
    private final Ui.Chip chipCustom     = new Ui.Chip(Lang.t("Модифіковані"),  true);
    /**
     * These two chips are not written to settings; they only narrow whatever the type chips
     * already allow.
     */
    private final Ui.Chip chipInstalled  = new Ui.Chip(Lang.t("Лише встановлені"), false);
    private final Ui.Chip chipRecent     = new Ui.Chip(Lang.t("Нещодавно грали"), false);
    /** Ім'я профілю для кожної версії (version id → profile name).
     *  Заповнюється у reload(). */
    private final java.util.Map<String, String> profileNames = new java.util.HashMap<>();

    public Runnable onLoaded;                 // after a manifest refresh lands
    public Runnable onInstallLoader;          // opens the loader installer
    /** Викликається кнопкою «Перевірити файли» у header. */
    public Consumer<VersionEntry> onVerify;
    /**
     * True only inside rebuild()'s model update, so the selection events fired by clear() and
     * setSelectedValue() are ignored by the list listener.
     */
    private boolean quiet;

    /** Перемикає праву частину між списком і поясненням, чому список порожній. */
    private final CardLayout bodyCards = new CardLayout();
    /**
     * Holds two cards named "list" and "empty"; rebuild() shows one of them depending on whether
     * any entry passed the filters.
     */
    private final JPanel body = new JPanel(bodyCards);
    private final JLabel empty = new JLabel();

    /**
     * The model stays empty after construction; entries appear only once reload() or
     * refreshAsync() runs.
     */
    public VersionsPanel(VersionIndex index, Settings settings, Profiles profiles,
                         Consumer<VersionEntry> onPick, Runnable onPlay,
                         Consumer<String> log) {
        this.index = index;
        this.profiles = profiles;
        this.settings = settings;
        this.onPick = onPick;
        this.onPlay = onPlay;
        this.log = log;
        // Beta and Alpha both start from the single showOld flag, so they begin on or off
        // together, and the sync lambda writes showOld back as true if either is on.
        chipSnapshot.selected = settings.showSnapshots;
        chipBeta.selected = settings.showOld;
        chipAlpha.selected = settings.showOld;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);
        add(listCard(), BorderLayout.CENTER);
    }

    /**
     * May be null; reload() then leaves the profile-name map empty.
     */
    private final Profiles profiles;

    // -------------------------------------------------------------------- header

    private JComponent header() {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        var title = new JLabel(Lang.t("Версії"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        // The counter may shrink (ending in "…"), so a long hint never pushes the buttons out.
        counter.setMinimumSize(new java.awt.Dimension(0, 0));
        row.add(counter);

        // The glue takes the spare width, pushing all buttons to the right edge while the title
        // and counter stay left.
        row.add(Box.createHorizontalGlue());
        // Buttons — actions on the LIST (install/verify/folder/
        // delete) + manifest refresh.
        var install = new Ui.Btn(Lang.t("Встановити з модами…"), Ui.Kind.SOFT,
                () -> { if (onInstallLoader != null) onInstallLoader.run(); });
        install.fixed(190, 30).font(Theme.SMALL_B);
        row.add(install);
        row.add(Box.createHorizontalStrut(6));
        // Works on the current list selection and only logs a hint when nothing is selected, so
        // onVerify never receives null from here.
        var verify = new Ui.Btn(Lang.t("Перевірити файли"), Ui.Kind.SOFT, () -> {
            VersionEntry sel = list.getSelectedValue();
            if (sel == null) { log.accept(Lang.t("Спершу виберіть версію у списку.")); return; }
            if (onVerify != null) onVerify.accept(sel);
        });
        verify.fixed(160, 30).font(Theme.SMALL_B);
        row.add(verify);
        row.add(Box.createHorizontalStrut(6));
        var openFolder = new Ui.Btn(Lang.t("Тека версії"), Ui.Kind.GHOST,
                this::openSelectedFolder);
        openFolder.fixed(120, 30).font(Theme.SMALL_B);
        row.add(openFolder);
        row.add(Box.createHorizontalStrut(6));
        var delete = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER,
                this::deleteSelected);
        delete.fixed(110, 30).font(Theme.SMALL_B);
        row.add(delete);
        row.add(Box.createHorizontalStrut(6));
        // The refresh icon fetches the manifest on a background thread; see refreshAsync().
        row.add(new Ui.IconBtn(Ui.IconBtn.Glyph.REFRESH, this::refreshAsync));
        // Caps the row height so the vertical BoxLayout does not stretch it when the panel grows
        // taller.
        row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 34));
        row.setAlignmentX(LEFT_ALIGNMENT);
        wrap.add(row);

        wrap.add(Box.createVerticalStrut(12));

        search.setAlignmentX(LEFT_ALIGNMENT);
        // Every edit reruns rebuild(), so filtering is live per keystroke; it only re-filters the
        // in-memory index and does not touch the disk.
        search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e)  { rebuild(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e)  { rebuild(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { rebuild(); }
        });
        wrap.add(search);

        wrap.add(Box.createVerticalStrut(10));

        JPanel chips = new JPanel();
        chips.setOpaque(false);
        chips.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
        chips.setAlignmentX(LEFT_ALIGNMENT);
        // Any chip toggle, including installed-only and recent, persists the type flags and calls
        // reload(), which rescans the disk, not just rebuild(). Example: Beta on and Alpha off
        // gives showOld = true.
        Runnable sync = () -> {
            settings.showSnapshots = chipSnapshot.selected;
            settings.showOld = chipBeta.selected || chipAlpha.selected;
            reload();
        };
        // These five are the type chips that typeAllowed() and noTypeChosen() read.
        for (var c : java.util.List.of(chipRelease, chipSnapshot,
                chipBeta, chipAlpha, chipCustom)) {
            c.onToggle = sync;
            chips.add(c);
        }
        var sep = new JLabel("│");
        sep.setFont(Theme.BODY);
        sep.setForeground(Theme.LINE);
        chips.add(sep);
        // After the separator come the two narrowing chips, which share the same sync action.
        for (var c : java.util.List.of(chipInstalled, chipRecent)) {
            c.onToggle = sync;
            chips.add(c);
        }
        chips.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 34));
        wrap.add(chips);
        return wrap;
    }

    // ---------------------------------------------------------------- list

    /** Картка зі списком версій і поясненням для порожнього списку. */
    private JComponent listCard() {
        // Transparent list and background let the card's translucent fill show behind the rows.
        list.setOpaque(false);
        list.setBackground(new Color(0, 0, 0, 0));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row centres its drawing on half the cell height, so it is laid out for this 52 px
        // height; a fixed height also spares JList from measuring each cell.
        list.setFixedCellHeight(52);
        list.setCellRenderer(new Renderer());
        list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Skips intermediate drag events and programmatic changes made during rebuild(), so onPick
        // fires once per settled user choice.
        list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || quiet) return;
            VersionEntry v = list.getSelectedValue();
            if (v != null && onPick != null) onPick.accept(v);
        });
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // The first click of a double-click has already selected the row and fired onPick,
                // so onPlay runs on an entry the caller has already been told about.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null
                        && onPlay != null) onPlay.run();
            }
        });
        empty.setFont(Theme.BODY);
        empty.setForeground(Theme.TEXT_DIM);
        empty.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        empty.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        body.setOpaque(false);
        // These card names must match the strings passed to bodyCards.show() in rebuild().
        body.add(Ui.scroll(list), "list");
        body.add(empty, "empty");

        var card = new Ui.Card().bg(Theme.alpha(Theme.CARD, 170));
        card.setLayout(new BorderLayout());
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /** Rebuilds the installed-set from disk and re-applies the model filter. */
    public void reload() {
        // Order matters: the index rescan comes first, then the installed set and profile map, and
        // rebuild() last because both its filter and the renderer read those fresh values.
        index.rescanLocal();
        refreshInstalled();
        // Мапа для дзеркалення версія → ім'я профайлу для відображення в рядку.
        profileNames.clear();
        // If several profiles point at the same version id, put() overwrites, so the last one
        // returned by profiles.all() is the one shown.
        if (profiles != null) {
            for (renvotor.core.Profile p : profiles.all()) {
                if (p.versionId != null && !p.versionId.isBlank())
                    profileNames.put(p.versionId, p.name);
            }
        }
        rebuild();
    }

    /** A version is “installed” if its client actually exists on disk — a
     *  folder with neither a JSON nor a jar doesn't count. A modded profile
     *  is installed when its inheriting JSON is there. */
    private void refreshInstalled() {
        // Cleared first so removed folders drop out; if the versions directory is absent the set
        // simply stays empty.
        installed.clear();
        var dir = Dirs.versions();
        if (!Files.isDirectory(dir)) return;
        try (var s = Files.list(dir)) {
            s.filter(Files::isDirectory).forEach(p -> {
                String id = p.getFileName().toString();
                // The jar must be named after its folder: versions/1.20.1/1.20.1.jar marks
                // "1.20.1" installed, while a jar with any other name there does not count.
                if (Files.isRegularFile(p.resolve(id + ".jar"))) {
                    installed.add(id);
                } else {
                    Path json = p.resolve(id + ".json");
                    // A JSON without a jar counts only when it has an inheritsFrom key; unreadable
                    // or malformed files are skipped silently and that id stays uninstalled.
                    if (Files.isRegularFile(json)) {
                        try {
                            if (Json.parse(Dirs.readString(json)).has("inheritsFrom"))
                                installed.add(id);
                        } catch (IOException | RuntimeException ignored) {
                        }
                    }
                }
            });
        } catch (IOException ignored) {
        }
    }

    /** Re-fetches the manifest off the callers thread, reports, and updates. */
    public void refreshAsync() {
        // Logs at once on the calling thread, before the fetch begins.
        log.accept(Lang.t("Оновлюємо список версій…"));
        // index.refresh() runs on a thread named "manifest"; reload, logging and onLoaded are
        // handed back through Ui.later. A daemon thread does not keep the JVM alive on exit.
        var t = new Thread(() -> {
            index.refresh();
            Ui.later(() -> {
                reload();
                // Reports either the offline fallback or the total entry count taken from
                // index.all() after the refresh.
                log.accept(index.offline()
                        ? Lang.t("Немає зв'язку з Mojang — показано збережений список.")
                        : Lang.t("Список версій оновлено: ") + index.all().size() + Lang.t(" шт."));
                if (onLoaded != null) onLoaded.run();
            });
        }, "manifest");
        t.setDaemon(true);
        t.start();
    }

    /** Re-applies the search + install filters to the visible model. */
    private void rebuild() {
        // Lower-casing with Locale.ROOT keeps the match independent of the user's locale rules;
        // the trim means surrounding spaces never block a match.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        // Captured before the model is cleared, because clearing drops the selection.
        VersionEntry keep = list.getSelectedValue();

        List<VersionEntry> shown = new ArrayList<>();
        for (var v : index.all()) {
            if (!typeAllowed(v)) continue;
            if (chipInstalled.selected && !installed.contains(v.id())) continue;
            // «Нещодавно грали» — лише версії, запущені не більше 30 днів тому.
            if (chipRecent.selected) {
                // A negative value means the version was never played; 0 to 30 days inclusive
                // pass, so a version last played 31 days ago is hidden.
                long days = settings.daysSincePlayed(v.id());
                if (days < 0 || days > 30) continue;
            }
            // Plain substring match on the id: the query "1.20" keeps both "1.20" and "1.20.1".
            if (!q.isEmpty() && !v.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(v);
        }

        quiet = true;
        try {
            model.clear();
            for (var v : shown) model.addElement(v);
            // The previous selection comes back only if it still passes the filters; otherwise the
            // list ends with no selection and, because quiet is set, onPick is not told.
            if (keep != null && shown.contains(keep))
                list.setSelectedValue(keep, true);
        } finally {
            quiet = false;
        }

        // Counts modified entries across the whole index, not just the visible ones.
        long custom = index.all().stream().filter(VersionEntry::isCustom).count();
        String hint = "";
        // The hints are exclusive and checked in order: having no type chosen outranks both
        // modified-count messages.
        if (noTypeChosen()) hint = Lang.t("  ·  тип не обрано — показано всі");
        else if (chipCustom.selected && custom == 0) hint = Lang.t("  ·  модифікованих ще немає — натисніть «Встановити з модами…»");
        else if (custom > 0) hint = Lang.t("  ·  модифікованих: ") + custom;
        // Produces text like "12 з 700", then the offline marker and the hint; the minimum size
        // set in the header lets this label shrink.
        counter.setText(shown.size() + Lang.t(" з ") + index.all().size()
                + (index.offline() ? Lang.t("  ·  офлайн-режим") : "") + hint);

        // Коли список порожній — показуємо розгорнуту причину на повну
        // ширину замість списку.
        empty.setText(shown.isEmpty()
                ? "<html><body style='width:520px;text-align:center'>"
                  + emptyReason() + "</body></html>"
                : "");
        bodyCards.show(body, shown.isEmpty() ? "empty" : "list");
    }

    /** Пояснює ЧОМУ список порожній. Повертає HTML-рядок з <b>, <br>,
     *  підтримуваний JLabel. */
    private String emptyReason() {
        // True when the modified chip is the only type chip switched on.
        boolean customOnlyActive = chipCustom.selected
                && !chipRelease.selected && !chipSnapshot.selected
                && !chipBeta.selected && !chipAlpha.selected;
        boolean noCustomsAtAll = index.all().stream().filter(VersionEntry::isCustom).count() == 0;
        // The no-modified message wins when none exist and either the view is modified-only or a
        // search runs with the modified chip on.
        if (noCustomsAtAll && (customOnlyActive || (chipCustom.selected && !q_empty())))
            return Lang.t("<b>Модифікованих версій ще немає.</b><br><br>")
                    + Lang.t("Вони з'являються тут після того, як ви створите збірку з Forge, NeoForge, ")
                    + Lang.t("Fabric або Quilt у вкладці «Збірки» — або вручну покладете профіль ")
                    + Lang.t("у теку <code>versions</code>.");
        // Checked before the installed chip, so with both on the recent explanation is the one
        // shown.
        if (chipRecent.selected) {
            // An empty playedAt map means nothing was ever launched, which gets a different
            // message than simply having no recent match.
            if (settings.playedAt.isEmpty())
                return Lang.t("<b>Ви ще жодного разу не запускали гру через лаунчер.</b><br><br>")
                        + Lang.t("Цей фільтр показує версії, у які ви грали за останні 30 днів — ")
                        + Lang.t("він наповниться після першого запуску.");
            return Lang.t("За останній місяць ви не запускали версій, що підходять під інші фільтри.");
        }
        // Distinguishes having nothing installed at all from having installed versions that other
        // filters hide.
        if (chipInstalled.selected)
            return installed.isEmpty()
                    ? Lang.t("Жодної версії ще не завантажено. Виберіть будь-яку зі списку й натисніть «ГРАТИ» — ")
                      + Lang.t("після цього вона з'явиться тут.")
                    : Lang.t("Серед встановлених немає версій, що підходять під інші фільтри. ")
                      + Lang.t("Спробуйте увімкнути «Снапшоти», «Beta» чи «Alpha».");
        if (!q_empty())
            return Lang.t("Нічого не знайдено за запитом «") + search.getText().trim() + "».";
        // Reached when no other explanation applies.
        return Lang.t("Усі фільтри вимкнено — увімкніть хоча б один тип версій.");
    }

    /**
     * Uses isBlank so a whitespace-only query counts as empty, matching rebuild(), which trims
     * before testing.
     */
    private boolean q_empty() { return search.getText().isBlank(); }

    /** True when no type filter is active, i.e. the list shows everything. */
    private boolean noTypeChosen() {
        // With every type chip off, typeAllowed() lets all entries through and rebuild() adds a
        // hint saying so.
        return !chipRelease.selected && !chipSnapshot.selected
                && !chipBeta.selected && !chipAlpha.selected
                && !chipCustom.selected;
    }

    /**
     * Custom is tested first, so a modified entry follows the modified chip even if it also
     * reports another type; entries of any other type always pass.
     */
    private boolean typeAllowed(VersionEntry v) {
        if (noTypeChosen()) return true; // empty filter == no filter
        if (v.isCustom())   return chipCustom.selected;
        if (v.isRelease())  return chipRelease.selected;
        if (v.isSnapshot()) return chipSnapshot.selected;
        if ("old_beta".equals(v.type()))  return chipBeta.selected;
        if ("old_alpha".equals(v.type())) return chipAlpha.selected;
        return true;
    }

    // --------------------------------------------------------------- control

    /** Selects a version and scrolls to it, if it is in the visible list. */
    public void select(String id) {
        // Searches only the visible model, so an id hidden by the filters leaves the selection
        // unchanged. The selection set here is not under quiet, so onPick fires.
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).id().equals(id)) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    /**
     * Null when nothing is selected.
     */
    public VersionEntry selected() { return list.getSelectedValue(); }

    /** Marks a version installed (e.g. right after a download finishes). */
    public void markInstalled(String id) { installed.add(id); list.repaint(); }

    /** Opens the selected version's folder in the OS file manager, creating it
     *  first so the click always does something useful — even on a version
     *  the user hasn't downloaded yet (handy to drop a jar in by hand). */
    private void openSelectedFolder() {
        // No selection means the click does nothing and logs nothing.
        VersionEntry v = list.getSelectedValue();
        if (v == null) return;
        try {
            // Creating the directory first means a version that was never downloaded still gets a
            // folder to open. Desktop throws UnsupportedOperationException where it is
            // unavailable, which the RuntimeException catch turns into a log line.
            Path dir = Dirs.version(v.id());
            Files.createDirectories(dir);
            java.awt.Desktop.getDesktop().open(dir.toFile());
        } catch (IOException | RuntimeException ex) {
            log.accept(Lang.t("Не вдалося відкрити теку: ") + ex.getMessage());
        }
    }

    /** Confirms, then deletes the selected installed version. */
    private void deleteSelected() {
        VersionEntry v = list.getSelectedValue();
        if (v == null) return;
        // Versions missing from the installed set are refused before any dialog appears.
        if (!installed.contains(v.id())) {
            log.accept(Lang.t("Версія ") + v.id() + Lang.t(" і так не встановлена."));
            return;
        }
        boolean sure = Dialogs.confirm(
                SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити версію?"),
                Lang.t("Буде видалено versions/") + v.id()
                        + Lang.t(" разом зі збереженим клієнтом.\n")
                        + Lang.t("Бібліотеки та ресурси спільні — вони залишаться."),
                Lang.t("Видалити"));
        if (!sure) return;
        try {
            // If deletion throws, the installed set and list are left as they were and only the
            // error is logged.
            renvotor.core.Installer.deleteVersion(v.id());
            installed.remove(v.id());
            log.accept(Lang.t("Версію ") + v.id() + Lang.t(" видалено."));
            reload();
        } catch (IOException ex) {
            log.accept(Lang.t("Не вдалося видалити: ") + ex.getMessage());
        }
    }

    // -------------------------------------------------------------- renderer

    private final class Renderer implements ListCellRenderer<VersionEntry> {
        /**
         * One Row instance serves every cell; JList paints the returned component at once, so it
         * is refilled on each call.
         */
        private final Row row = new Row();

        public Component getListCellRendererComponent(JList<? extends VersionEntry> l,
                                                      VersionEntry v, int i,
                                                      boolean sel, boolean focus) {
            // All five fields are assigned on every call, so no value from the previously painted
            // cell can leak into this one.
            row.entry = v;
            row.selected = sel;
            row.installed = installed.contains(v.id());
            row.profileName = profileNames.get(v.id());
            row.daysSincePlayed = settings.daysSincePlayed(v.id());
            return row;
        }
    }

    // One shared row component, refilled by the renderer for every cell.
    private static final class Row extends javax.swing.JComponent {
        VersionEntry entry; boolean selected; boolean installed;
        /** Назва профілю що використовує цю версію (дзеркалення). */
        String profileName;
        /** Днів від останнього запуску (-1 = ніколи). */
        long daysSincePlayed = -1;
        Row() { setOpaque(false); }

        @Override protected void paintComponent(Graphics g0) {
            // Works on a copy of the graphics so rendering hints and colours do not leak to later
            // cells; the copy is disposed at the end.
            var g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();

            // A selected row gets a rounded highlight inset 2 px top and bottom and a 3 px
            // gradient bar on its left edge.
            if (selected) {
                g.setColor(Theme.CARD_ACTIVE);
                g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 2, w, h - 4, 10, 10));
                g.setPaint(new java.awt.GradientPaint(0, 0, Theme.ACCENT, 0, h, Theme.ACCENT_2));
                g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 10, 3, h - 20, 3, 3));
            }

            // The badge tile is 30x30 at x = 14, centred vertically; its fill is the type colour
            // at alpha 70 when selected and 40 otherwise.
            Color tint = colourFor(entry);
            int ring = selected ? 70 : 40;
            g.setColor(Theme.alpha(tint, ring));
            g.fill(new java.awt.geom.RoundRectangle2D.Float(14, h / 2f - 15, 30, 30, 9, 9));
            g.setColor(tint);
            g.setFont(Theme.SMALL_B);
            String badge = badgeFor(entry);
            var fm = g.getFontMetrics();
            // x = 29 is the tile's horizontal centre (14 + 30 / 2); the baseline at half height
            // plus half the ascent centres the text vertically.
            g.drawString(badge, 29 - fm.stringWidth(badge) / 2f,
                    h / 2f + fm.getAscent() / 2f - 1);

            g.setFont(Theme.BODY_B);
            g.setColor(selected ? Theme.TEXT :
                    Theme.mix(Theme.TEXT, Theme.TEXT_SOFT, 0.30f));
            var nameFm = g.getFontMetrics();
            // Коли є прив'язаний профіль — зменшуємо місце під назву версії,
            // щоб назва версії і профіль влізли без конфлікту.
            String nm = Theme.ellipsis(g, entry.id(),
                    w - 200 - (profileName != null ? 140 : 0));
            g.drawString(nm, 56, h / 2f - 2);

            // Справа від назви версії виводимо «ім'я профілю» фіолетовим.
            if (profileName != null && !profileName.isBlank()) {
                // The profile label starts 10 px after the drawn name and keeps 130 px free on the
                // right for the installed caption; the budget is clamped at zero for narrow rows.
                int pxStart = 56 + nameFm.stringWidth(nm) + 10;
                String mirror = "«" + profileName + "»";
                g.setFont(Theme.BODY_B);
                g.setColor(Theme.VIOLET);
                g.drawString(Theme.ellipsis(g, mirror, Math.max(0, w - pxStart - 130)),
                        pxStart, h / 2f - 2);
            }

            g.setFont(Theme.SMALL);
            g.setColor(Theme.TEXT_DIM);
            // Second line: the pretty type, then the date only when it is non-empty, then when it
            // was last played.
            String sub = entry.prettyType()
                    + (entry.shortDate().isEmpty() ? "" : "  ·  " + entry.shortDate());
            // 0 gives "сьогодні", 1 gives "вчора", and 5 gives "5 дн. тому"; a negative value adds
            // nothing.
            if (daysSincePlayed >= 0) {
                sub += Lang.t("  ·  грали ")
                        + (daysSincePlayed == 0 ? Lang.t("сьогодні")
                          : daysSincePlayed == 1 ? Lang.t("вчора")
                          : daysSincePlayed + Lang.t(" дн. тому"));
            }
            g.drawString(sub, 56, h / 2f + 13);

            // The 8 px dot sits 26 px from the right edge and the caption ends 34 px from it, just
            // left of the dot.
            if (installed) {
                int dot = 8, mx = w - 26, my = h / 2 - dot / 2;
                g.setColor(Theme.ACCENT);
                g.fillOval(mx, my, dot, dot);
                // Right-aligned «встановлено» caption.
                g.setFont(Theme.SMALL);
                String inst = Lang.t("встановлено");
                g.setColor(Theme.alpha(Theme.ACCENT, 190));
                g.drawString(inst, w - 34 - g.getFontMetrics().stringWidth(inst), h / 2f + 4);
            }
            g.dispose();
        }

        /**
         * Modified entries take the colour of the loader detected from their id, falling back to
         * violet when detection gives VANILLA; other types map to fixed theme colours.
         */
        private static Color colourFor(VersionEntry v) {
            if (v.isCustom()) {
                // Custom profiles take their colour from the detected loader.
                var k = renvotor.core.loaders.LoaderKind.detect(v.id());
                return k == renvotor.core.loaders.LoaderKind.VANILLA
                        ? Theme.VIOLET : k.colour;
            }
            if (v.isSnapshot()) return Theme.AMBER;
            if (v.isOld())      return new Color(0xC07A4B);
            return Theme.ACCENT;
        }

        /**
         * Mirrors colourFor(): modified entries show the loader badge or "MOD" for VANILLA, and
         * anything not matched below falls through to "REL".
         */
        private static String badgeFor(VersionEntry v) {
            if (v.isCustom()) {
                var k = renvotor.core.loaders.LoaderKind.detect(v.id());
                return k == renvotor.core.loaders.LoaderKind.VANILLA ? "MOD" : k.badge;
            }
            if (v.isSnapshot()) return "SNP";
            if ("old_beta".equals(v.type()))  return "β";
            if ("old_alpha".equals(v.type())) return "α";
            return "REL";
        }
    }
}
