/*
 * Shows a profile's content of one project type in two modes: what is already in the type's folder
 * (mode 0) and results from a Modrinth catalogue search (mode 1). render() clears the card column
 * and rebuilds it from the current mode and the stored hits. The installed view re-reads the disk
 * on every render. Search and install run on daemon threads and hand their results back through
 * Ui.later. The search field marks the newest search, so results from older searches are dropped.
 * Every card action (toggle, delete, add from disk) changes files first and then calls render.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Мод-каталог профілю: заголовок із вкладками "У збірці / Каталог", список карток та порожні стани.
 */
public final class ProfileModsPanel extends JPanel
    {
    /**
     * Maximum number of hits requested from the catalogue per search.
     */
    private static final int LIMIT = 30;

    private final Path gameDir;
    private final String gameVersion;
    private final LoaderKind kind;
    /**
     * The value "mod" switches on InstalledMods listing with the enable/disable toggle and the
     * .jar filter; any other type gets a plain folder listing and the .zip filter.
     */
    private final String projectType;
    private final Consumer<String> log;

    private final JPanel column = new JPanel();
    private final JLabel status = new JLabel(" ");
    private final Ui.Field query = new Ui.Field(Lang.t("назва — напр. sodium"), 20);
    private final JPanel searchRow;

    /**
     * 0 means the installed tab and 1 the catalogue tab; the segment listener sets it, and
     * addFromDisk forces it back to 0.
     */
    private int mode;
    /**
     * Replaced as a whole by each finished search and kept across tab switches, so returning to
     * the catalogue shows the last results without searching again.
     */
    private java.util.List<Modrinth.Hit> hits = new ArrayList<>();
    /** Id того, що встановлено в поточному сеансі. */
    private final java.util.Set<String> installedIds = new HashSet<>();

    /**
     * Newest search thread; callbacks compare against it by identity to tell whether their results
     * are still wanted.
     */
    private Thread search;

    public ProfileModsPanel(Path gameDir, String gameVersion, LoaderKind kind, String projectType,
                            Consumer<String> log)
        {
        this.gameDir = gameDir;
        // A null version becomes empty, so it can be concatenated into status text and passed to
        // the search and install calls.
        this.gameVersion = gameVersion == null ? "" : gameVersion;
        this.kind = kind;
        this.projectType = projectType;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 10));

        column.setOpaque(false);
        column.setLayout(new javax.swing.BoxLayout(column, javax.swing.BoxLayout.Y_AXIS));

        // Must be built before header(), because header hides this row and the segment listener
        // toggles its visibility.
        searchRow = searchRow();

        add(header(), BorderLayout.NORTH);
        // top() pins the column to the north edge, so a short list stays at the top instead of
        // being spread over the scroll viewport.
        add(Ui.scroll(top(column)), BorderLayout.CENTER);

        status.setFont(Theme.SMALL_B);
        status.setForeground(Theme.TEXT_SOFT);
        status.setAlignmentX(0f);
        add(status, BorderLayout.SOUTH);

        // The panel starts in mode 0, so the first render lists installed content.
        render();
        }

    private Path folder()
        {
        // Resolved again on each call from the type's folder name under the game directory.
        return gameDir.resolve(InstalledMods.folderFor(projectType));
        }

    private boolean isMods()
        {
        return "mod".equals(projectType);
        }

    /**
     * Заголовок: перемикач вкладок, кнопки "Додати з файлів…" і "Тека", під ними рядок пошуку.
     */
    private JComponent header()
        {
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new javax.swing.BoxLayout(box, javax.swing.BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new javax.swing.BoxLayout(row, javax.swing.BoxLayout.X_AXIS));
        row.setAlignmentX(0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));

        Ui.Segment seg = new Ui.Segment(new String[] {Lang.t("У збірці"), Lang.t("Каталог")}, 0);
        seg.setPreferredSize(new Dimension(300, 34));
        seg.setMaximumSize(new Dimension(300, 34));
        // The first switch to the catalogue with no stored hits runs a search with an empty query;
        // later switches reuse the stored hits.
        seg.onChange(i -> {
            mode = i;
            searchRow.setVisible(i == 1);
            render();
            if (i == 1 && hits.isEmpty())
                find("");
        });
        row.add(seg);
        row.add(javax.swing.Box.createHorizontalStrut(12));

        Ui.Btn addBtn = new Ui.Btn(Lang.t("Додати з файлів…"), Ui.Kind.SOFT, this::addFromDisk);
        addBtn.fixed(190, 34).font(Theme.SMALL_B);
        row.add(addBtn);

        row.add(javax.swing.Box.createHorizontalStrut(8));
        Ui.Btn btn = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST, this::openFolder);
        btn.fixed(110, 34).font(Theme.SMALL_B);
        row.add(btn);
        row.add(javax.swing.Box.createHorizontalGlue());

        box.add(row);
        box.add(javax.swing.Box.createVerticalStrut(8));

        // Hidden at first because mode starts at 0; only the catalogue tab shows it.
        searchRow.setVisible(false);// панель пошуку лягає одразу під перемикач
        box.add(searchRow);
        return box;
        }

    private JPanel searchRow()
        {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new javax.swing.BoxLayout(row, javax.swing.BoxLayout.X_AXIS));
        row.setAlignmentX(0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        query.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // Enter in the field and the button share this action, and both send the trimmed text.
        Runnable go = () -> find(query.getText().trim());
        query.addActionListener(a -> go.run());

        Ui.Btn btn = new Ui.Btn(Lang.t("Знайти"), Ui.Kind.SOFT, go);
        btn.fixed(140, 38).font(Theme.SMALL_B);

        row.add(query);
        row.add(javax.swing.Box.createHorizontalStrut(8));
        row.add(btn);
        return row;
        }

    private void render()
        {
        // Each render rebuilds the column from scratch, so no card survives between renders.
        column.removeAll();
        if (mode == 0)
            renderInstalled();
        else
            {
            for (Modrinth.Hit h : hits)
                {
                column.add(hitCard(h));
                column.add(javax.swing.Box.createVerticalStrut(8));
                }
            // This note also shows while a search is still running and nothing has arrived yet.
            if (hits.isEmpty())
                column.add(note(Lang.t("Введіть назву й натисніть «Знайти».")));
            }
        column.revalidate();
        column.repaint();
        }

    private void renderInstalled()
        {
        installedIds.clear();
        if (isMods())
            {
            // Mods are listed through InstalledMods from the game directory, and disabled mods are
            // counted too. The status line notes that a disabled mod keeps its file with a
            // .disabled mark.
            java.util.List<ModFile> mods = InstalledMods.list(gameDir);
            for (ModFile m : mods)
                {
                column.add(modCard(m));
                column.add(javax.swing.Box.createVerticalStrut(8));
                }
            status.setForeground(Theme.TEXT_SOFT);
            status.setText(mods.isEmpty() ? Lang.t("Модів ще немає")
                                          : mods.size() + Lang.t(" шт.   ·   вимкнений лишається в теці з позначкою .disabled"));
            if (mods.isEmpty())
                column.add(note(Lang.t("Порожньо. Візьміть мод у каталозі або додайте файлом з диска.")));
            return;
            }

        java.util.List<Path> files = new ArrayList<>();
        // For other types, only regular files are kept, sorted case-insensitively by name in the
        // ROOT locale. If the folder is missing or unreadable, the IOException is swallowed and
        // the empty note is shown.
        try (java.util.stream.Stream<Path> s = Files.list(folder()))
            {
            s.filter(Files::isRegularFile)
             .sorted(java.util.Comparator.comparing(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT)))
             .forEach(files::add);
            }
        catch (IOException ignored) {}
        for (Path f : files)
            {
            column.add(fileCard(f));
            column.add(javax.swing.Box.createVerticalStrut(8));
            }
        status.setForeground(Theme.TEXT_SOFT);
        status.setText(files.isEmpty() ? Lang.t("Порожньо") : files.size() + Lang.t(" шт."));
        if (files.isEmpty())
            column.add(note(Lang.t("Порожньо. Візьміть у каталозі або додайте файлом з диска.")));
        }

    /** Мод, що вже стоїть: назва, стан, і дві дії — ввімкнути/вимкнути й видалити. */
    private JComponent modCard(ModFile m)
        {
        Ui.Card c = card();
        JPanel t = texts();
        JLabel name = new JLabel(m.activeName());
        name.setFont(Theme.BODY_B);
        name.setForeground(m.enabled ? Theme.TEXT : Theme.TEXT_DIM);
        name.setAlignmentX(0f);
        t.add(name);
        t.add(javax.swing.Box.createVerticalStrut(4));
        JLabel state = new JLabel(m.enabled ? Lang.t("увімкнений") : Lang.t("вимкнений"));
        state.setFont(Theme.SMALL);
        state.setForeground(m.enabled ? Theme.ACCENT : Theme.TEXT_DIM);
        state.setAlignmentX(0f);
        t.add(state);
        c.add(t);
        c.add(javax.swing.Box.createHorizontalGlue());

        // Перемикач вмикає або вимикає мод, окрема кнопка видаляє файл.
        Ui.Btn toggle = new Ui.Btn(m.enabled ? Lang.t("Вимкнути") : Lang.t("Увімкнути"), Ui.Kind.GHOST, null);
        toggle.fixed(126, 34).font(Theme.SMALL_B);
        // The log message is built from m.enabled after the setEnabled call, and render then
        // reloads the list from disk, so the card shows the new state.
        toggle.setAction(() -> {
            InstalledMods.setEnabled(m, !m.enabled);
            log.accept((m.enabled ? Lang.t("Вимкнено мод: ") : Lang.t("Увімкнено мод: ")) + m.activeName());
            render();
        });
        c.add(toggle);
        c.add(javax.swing.Box.createHorizontalStrut(6));

        // Returns false when InstalledMods.delete fails, so deleteButton skips its success log;
        // the failure is logged here with a hint that the game may hold the file.
        c.add(deleteButton(m.activeName(), () -> {
            if (InstalledMods.delete(m)) return true;
            log.accept(Lang.t("Не вдалося видалити мод — можливо, його тримає гра: ") + m.activeName());
            return false;
        }));
        return c;
        }

    private JComponent fileCard(Path f)
        {
        Ui.Card c = card();
        JPanel t = texts();
        JLabel name = new JLabel(f.getFileName().toString());
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        name.setAlignmentX(0f);
        t.add(name);
        t.add(javax.swing.Box.createVerticalStrut(4));
        // Stays 0 if the size cannot be read, so the card shows zero bytes instead of failing.
        long size = 0;
        try {size = Files.size(f);} catch (IOException ign) {}
        JLabel small = new JLabel(Theme.humanBytes(size) + Lang.t("   ·   вмикається в самій грі"));
        small.setFont(Theme.SMALL);
        small.setForeground(Theme.TEXT_DIM);
        small.setAlignmentX(0f);
        t.add(small);
        c.add(t);
        c.add(javax.swing.Box.createHorizontalGlue());
        c.add(deleteButton(f.getFileName().toString(), () -> {
            // deleteIfExists does not throw for a file that is already gone, and this lambda
            // returns true in that case as well.
            try { Files.deleteIfExists(f); return true; }
            catch (IOException e) { log.accept(Lang.t("Не вдалося видалити: ") + e.getMessage()); return false; }
        }));
        return c;
        }

    private JComponent hitCard(Modrinth.Hit h)
        {
        Ui.Card c = card();
        c.add(new ModIcon(h));
        c.add(javax.swing.Box.createHorizontalStrut(12));

        JPanel t = texts();
        JLabel name = new JLabel(h.title());
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        name.setAlignmentX(0f);
        t.add(name);

        t.add(javax.swing.Box.createVerticalStrut(4));
        JLabel desc = new JLabel(cut(h.description(), 120));
        desc.setFont(Theme.SMALL);
        desc.setForeground(Theme.TEXT_SOFT);
        desc.setAlignmentX(0f);
        t.add(desc);

        t.add(javax.swing.Box.createVerticalStrut(3));
        // The author part is left out when blank, giving for example "3 тис. завантажень" alone,
        // or "author   ·   3 тис. завантажень".
        JLabel meta = new JLabel((h.author().isBlank() ? "" : h.author() + "   ·   ") + downloads(h.downloads()));
        meta.setFont(Theme.SMALL);
        meta.setForeground(Theme.TEXT_DIM);
        meta.setAlignmentX(0f);
        t.add(meta);
        c.add(t);
        c.add(javax.swing.Box.createHorizontalGlue());

        // The project page URL is built from the hit's own project type and slug.
        Ui.Btn page = new Ui.Btn(Lang.t("Сторінка"), Ui.Kind.GHOST, () -> OS.openBrowser(Modrinth.pageUrl(h.projectType(), h.slug())));
        page.fixed(112, 34).font(Theme.SMALL_B);
        c.add(page);
        c.add(javax.swing.Box.createHorizontalStrut(6));

        Ui.Btn get = new Ui.Btn(Lang.t("Встановити"), Ui.Kind.PRIMARY, null);
        get.fixed(126, 34).font(Theme.SMALL_B);
        // The button is handed to install so the background work can disable and relabel this
        // exact card's button.
        get.setAction(() -> install(h, get));
        c.add(get);
        return c;
        }

    private Ui.Card card()
        {
        Ui.Card c = new Ui.Card();
        c.setLayout(new javax.swing.BoxLayout(c, javax.swing.BoxLayout.X_AXIS));
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 14, 12, 12));
        c.setAlignmentX(0f);
        // Unbounded width lets cards fill the column; the height cap stops BoxLayout from
        // stretching cards vertically.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));
        return c;
        }

    private JPanel texts()
        {
        JPanel t = new JPanel();
        t.setOpaque(false);
        t.setLayout(new javax.swing.BoxLayout(t, javax.swing.BoxLayout.Y_AXIS));
        t.setAlignmentX(0f);
        // The minimum size keeps the text block from collapsing when the glue and fixed buttons
        // take up the row.
        t.setMinimumSize(new Dimension(150, 60));
        return t;
        }

    private Ui.Btn deleteButton(String name, java.util.function.BooleanSupplier action)
        {
        Ui.Btn b = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, null);
        b.fixed(126, 34).font(Theme.SMALL_B);
        // Cancelling returns before any file is touched. After the action, render runs whether or
        // not deletion succeeded, so the list always reflects the disk.
        b.setAction(() -> {
            if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Видалити файл?"), Lang.t("«") + name + Lang.t("» зникне з теки збірки. Кошика тут немає."), Lang.t("Видалити")))
                return;
            if (action.getAsBoolean())
                log.accept(Lang.t("Видалено: ") + name);
            render();
        });
        return b;
        }

    private void openFolder()
        {
        try
            {
            // The folder is created first so Desktop.open has a real target. RuntimeException is
            // caught because Desktop can throw unchecked exceptions, for example where desktop
            // actions are unsupported.
            Files.createDirectories(folder());
            Desktop.getDesktop().open(folder().toFile());
            }
        catch (IOException | RuntimeException e)
            {
            log.accept(Lang.t("Не вдалося відкрити теку: ") + e.getMessage());
            }
        }

    /**
     * Копіює вибрані з диска файли в теку збірки; файли з невідповідним розширенням пропускає.
     */
    private void addFromDisk()
        {
        java.util.List<Path> picked = FilePicker.openMany(this, isMods() ? Lang.t("Які моди додати") : Lang.t("Які файли додати"));
        if (picked.isEmpty())
            return;

        int added = 0;
        for (Path p : picked)
            {
            File f = p.toFile();
            String n = f.getName().toLowerCase(java.util.Locale.ROOT);
            // Mods must end in .jar and other types in .zip; the name is lowercased first, so
            // ".JAR" also passes.
            if (isMods() ? !n.endsWith(".jar") : !n.endsWith(".zip"))
                {
                log.accept(Lang.t("Не підходить — пропускаємо: ") + f.getName());
                continue;
            }
            try
                {
                Files.createDirectories(folder());
                // A file with the same name in the folder is overwritten. A failed copy is logged,
                // and the remaining picked files are still tried.
                Files.copy(f.toPath(), folder().resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
                added++;
                }
            catch (IOException e)
                {
                log.accept(Lang.t("Не вдалося скопіювати ") + f.getName() + ": " + e.getMessage());
                }
            }

        if (added > 0)
            log.accept(Lang.t("Додано з диска: ") + added);
        // Forces the installed view so the copied files are listed.
        mode = 0;
        render();
        }

    /** Шукає в каталозі у фоновому потоці; попередній пошук перериває. */
    private void find(String text)
        {
        status.setForeground(Theme.TEXT_SOFT);
        status.setText(Lang.t("Шукаємо…"));
        // Interrupting is only a request; even if the old thread finishes, its identity check
        // discards its result.
        if (search != null)
            search.interrupt();

        search = new Thread(() -> {
            // The thread captures itself so its callbacks can compare it with the search field
            // later.
            Thread me = Thread.currentThread();
            try
                {
                // Quilt is searched with Fabric's loader list; every other kind uses its own
                // loaders.
                java.util.List<Modrinth.Hit> found = Modrinth.search(text, projectType, gameVersion, Modrinth.loaders(kind == LoaderKind.QUILT ? LoaderKind.FABRIC : kind), LIMIT);
                Ui.later(() -> {
                    // Runs on the UI thread; if a newer search has started since, this result is
                    // thrown away.
                    if (search != me)
                        return;
                    hits = found;
                    status.setForeground(Theme.TEXT_SOFT);
                    status.setText(found.isEmpty() ? Lang.t("Нічого не знайшлося під ") + gameVersion
                                                   : found.size() + Lang.t(" знайдено   ·   під ") + gameVersion + "   ·   " + kind.title);
                    // Hits are stored even while the installed tab is shown, but cards are rebuilt
                    // only on the catalogue tab.
                    if (mode == 1)
                        render();
                });
                }
            catch (IOException | RuntimeException e)
                {
                Ui.later(() -> {
                    if (search != me)
                        return;
                    status.setForeground(Theme.DANGER);
                    // Falls back to toString when the exception has no message, so the status is
                    // never "null".
                    status.setText(Lang.t("Каталог не відповів: ") + (e.getMessage() == null ? e.toString() : e.getMessage()));
                });
                }
            }, "catalogue-search");
        search.setDaemon(true);
        search.start();
        }

    /**
     * Ставить версію, що пасує до гри, разом із залежностями у фоновому потоці.
     * Поки йде встановлення, кнопка вимкнена.
     */
    private void install(Modrinth.Hit h, Ui.Btn button)
        {
        // The button is disabled for the whole install to stop a second install of the same
        // project.
        button.setOn(false);
        button.setText(Lang.t("Ставимо…"));
        status.setForeground(Theme.TEXT_SOFT);
        status.setText(Lang.t("Ставимо ") + h.title() + "…");

        Thread t = new Thread(() -> {
            try
                {
                java.util.List<String> loaders = Modrinth.loaders(kind == LoaderKind.QUILT ? LoaderKind.FABRIC : kind);
                // The loader filter is applied only to mods; other types are matched by game
                // version alone. A null result means there is no fitting version.
                Modrinth.Version v = Modrinth.best(h.projectId(), gameVersion, "mod".equals(projectType) ? loaders : java.util.List.of());

                if (v == null)
                    {
                    Ui.later(() -> {
                        button.setOn(true);
                        button.setText(Lang.t("Встановити"));
                        status.setForeground(Theme.DANGER);
                        status.setText(h.title() + Lang.t(" не має збірки під ") + gameVersion);
                        });
                    return;
                    }

                // Лоадери передаються для залежностей завжди, навіть коли версію вибрано без фільтра лоадерів.
                ModInstall.Result got = ModInstall.installAll(gameDir, v, projectType, gameVersion, loaders, java.util.Set.of(), log);

                Ui.later(() -> {
                    // On success the button stays disabled with the installed label; only the
                    // failure paths re-enable it.
                    button.setText(Lang.t("Стоїть"));
                    installedIds.add(h.projectId());
                    status.setForeground(Theme.ACCENT);
                    status.setText(h.title() + Lang.t(" встановлено")
                                        + (got.added().size() > 1 ? Lang.t("   ·   із залежностями: ") + (got.added().size() - 1) : ""));
                    if (!got.missed().isEmpty())
                        log.accept(Lang.t("Не знайшлося залежностей: ") + String.join(", ", got.missed()));
                    });
                }
            catch (IOException | RuntimeException e)
                {
                Ui.later(() -> {
                    button.setOn(true);
                    button.setText(Lang.t("Встановити"));
                    status.setForeground(Theme.DANGER);
                    status.setText(Lang.t("Не вдалося поставити: ") + (e.getMessage() == null ? e.toString() : e.getMessage()));
                });
                }
            }, "catalogue-install");
        t.setDaemon(true);
        t.start();
        }

    private static JComponent top(JComponent c)
        {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(c, BorderLayout.NORTH);
        return p;
        }

    private static JComponent note(String text)
        {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(0f);
        l.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 4, 0, 0));
        return l;
        }

    private static String cut(String text, int n)
        {
        // Null becomes an empty label.
        if (text == null)
            return "";
        String s = text.replace('\n', ' ').trim();
        // Newlines become spaces before trimming. A 130-character text with n = 120 keeps 119
        // characters plus the ellipsis, 120 in total.
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
        }

    private static String downloads(long n)
        {
        // Millions keep one decimal in the ROOT locale, so 2,345,678 gives "2.3". Thousands use
        // integer division, so 45,678 gives "45".
        if (n >= 1_000_000)
            return String.format(java.util.Locale.ROOT, "%.1f", n / 1_000_000.0) + Lang.t(" млн завантажень");
        if (n >= 1_000)
            return (n / 1_000) + Lang.t(" тис. завантажень");
        return n + Lang.t(" завантажень");
        }
    }
