/*
 * A Swing panel that browses a folder tree kept inside one root, lists the current folder and runs
 * file actions on the selected entry: open, rename, delete, new folder, copy in and copy out.
 * Navigation always passes through go(), which normalizes the target and accepts it only if it
 * lies under root and is a directory, then calls refresh(). refresh() rebuilds the list model, the
 * status line and the breadcrumbs from disk. Each action reports through the log consumer or a
 * dialog, and on success calls refresh() so the list matches the disk. The running flag only adds
 * a warning label and blocks nothing.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import renvotor.util.Lang;

/**
 * Проглядач і редактор файлів сервера.
 *
 * <p>Поки сервер працює, зміни файлів світу можуть бути перезаписані при зупинці,
 * тож у такому разі показується попередження. Цей клас сам нічого
 * не зупиняє — лише показує попередження.</p>
 */
public final class ServerFilesPanel extends JPanel {

    /**
     * Lower-case extensions opened in the built-in text dialog; open() compares them with the
     * lower-cased suffix after the last dot, so "Server.PROPERTIES" matches "properties".
     */
    private static final List<String> TEXT = List.of(
            "txt", "json", "properties", "yml", "yaml", "log", "cfg", "toml",
            "conf", "md", "ini", "sh", "bat", "csv", "xml", "mcmeta");

    /**
     * Two-digit day, month and year, two spaces, then hours and minutes, shown in the system time
     * zone.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yy  HH:mm").withZone(ZoneId.systemDefault());

    private final Path root;      // корінь, вище якого не можна піднятися
    private Path current;         // поточна тека
    private final Consumer<String> log;
    /**
     * Read only in the constructor, to decide whether the warning label is added.
     */
    private final boolean running;

    /**
     * Cleared and refilled on every refresh(); the list shows whatever this model holds.
     */
    private final DefaultListModel<Entry> model = new DefaultListModel<>();
    private final JList<Entry> list = new JList<>(model);
    private final JPanel crumbs = new JPanel();
    private final JLabel status = new JLabel(" ");

    /** root — тека сервера; running — чи зараз працює сервер (тоді попередження). */
    public ServerFilesPanel(Path root, boolean running, Consumer<String> log) {
        // Root is made absolute and normalized once so that the startsWith checks in go() and
        // drawCrumbs() compare paths of the same form; a relative path or one containing ".."
        // would otherwise fail the prefix test.
        this.root = root.toAbsolutePath().normalize();
        this.current = this.root;
        this.running = running;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 10));

        add(header(), BorderLayout.NORTH);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setOpaque(false);
        list.setFixedCellHeight(30);
        list.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(Entry::title, Entry::side));
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A double click on empty space can leave no selection, so open() receives null
                // and returns without doing anything.
                if (e.getClickCount() == 2) open(list.getSelectedValue());
            }
        });
        add(Ui.scroll(list), BorderLayout.CENTER);

        // низ: статус + дії + (за потреби) попередження
        JPanel south = new JPanel();
        south.setOpaque(false);
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        status.setFont(Theme.SMALL_B);
        status.setForeground(Theme.TEXT_SOFT);
        status.setAlignmentX(LEFT_ALIGNMENT);
        south.add(status);
        south.add(Box.createVerticalStrut(6));
        south.add(actions());
        if (running) {
            south.add(Box.createVerticalStrut(6));
            JLabel warn = new JLabel(Lang.t("<html><body style='width:620px'>Сервер зараз працює. ")
                    + Lang.t("Файли світу він тримає у себе в пам'яті й перепише їх при зупинці, ")
                    + Lang.t("а конфіги більшість модів читає лише на старті — тож правити варто ")
                    + Lang.t("на зупиненому.</body></html>"));
            warn.setFont(Theme.SMALL);
            warn.setForeground(Theme.DANGER);
            warn.setAlignmentX(LEFT_ALIGNMENT);
            south.add(warn);
        }
        add(south, BorderLayout.SOUTH);

        // The first fill must come last, because refresh() writes into status and crumbs, which
        // must already be set up.
        refresh();
    }

    // ===== Заголовок: крихти + навігація =====
    private JComponent header() {
        JPanel host = new JPanel();
        host.setOpaque(false);
        host.setLayout(new BoxLayout(host, BoxLayout.Y_AXIS));

        JPanel nav = row();
        Ui.Btn up = new Ui.Btn(Lang.t("Вгору"), Ui.Kind.SOFT, () -> {
            // Up does nothing at the root; otherwise go() checks again that the parent lies under
            // root.
            if (!current.equals(root)) go(current.getParent()); });
        up.fixed(120, 34).font(Theme.SMALL_B); nav.add(up);
        nav.add(Box.createHorizontalStrut(8));
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.SOFT, this::refresh);
        refresh.fixed(120, 34).font(Theme.SMALL_B); nav.add(refresh);
        nav.add(Box.createHorizontalStrut(8));
        Ui.Btn desktop = new Ui.Btn(Lang.t("У провіднику"), Ui.Kind.GHOST, () -> {
            // getDesktop() or open() may throw UnsupportedOperationException where desktop support
            // is missing, which is why RuntimeException is caught alongside IOException.
            try { Desktop.getDesktop().open(current.toFile()); }
            catch (IOException | RuntimeException e) {
                log.accept(Lang.t("Не вдалося відкрити теку: ") + e.getMessage());
            } });
        desktop.fixed(160, 34).font(Theme.SMALL_B); nav.add(desktop);
        nav.add(Box.createHorizontalGlue());
        host.add(nav);

        host.add(Box.createVerticalStrut(8));
        crumbs.setOpaque(false);
        crumbs.setLayout(new BoxLayout(crumbs, BoxLayout.X_AXIS));
        crumbs.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the height so the vertical BoxLayout does not stretch the breadcrumb row when the
        // panel grows.
        crumbs.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        host.add(crumbs);
        return host;
    }

    /** Кнопки дій з фіксованими розмірами. */
    private JComponent actions() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        // At 700 px, FlowLayout fits three 170 px buttons per row (8+170+8+170+8+170+8 = 542; a
        // fourth would need 720). The six buttons therefore wrap into two rows: 6+34+6+34+6 = 86
        // px, inside the 90 px height.
        p.setPreferredSize(new Dimension(700, 90));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        p.add(btn(Lang.t("Відкрити"), Ui.Kind.SOFT, () -> open(list.getSelectedValue())));
        p.add(btn(Lang.t("Перейменувати"), Ui.Kind.GHOST, this::rename));
        p.add(btn(Lang.t("Видалити"), Ui.Kind.GHOST, this::delete));
        p.add(btn(Lang.t("Нова тека"), Ui.Kind.GHOST, this::newFolder));
        p.add(btn(Lang.t("Додати файли…"), Ui.Kind.GHOST, this::upload));
        p.add(btn(Lang.t("Зберегти на диск…"), Ui.Kind.GHOST, this::download));
        return p;
    }

    private Ui.Btn btn(String text, Ui.Kind kind, Runnable onClick) {
        Ui.Btn b = new Ui.Btn(text, kind, onClick);
        b.fixed(170, 34).font(Theme.SMALL_B); return b;
    }

    private JPanel row() {
        JPanel r = new JPanel();
        r.setOpaque(false);
        r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
        r.setAlignmentX(LEFT_ALIGNMENT);
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return r;
    }

    // ===== Список =====
    private record Entry(Path path, boolean dir, long size, long modified) {
        String title() { return dir ? path.getFileName() + "/" : path.getFileName().toString(); }
        String side() {
            // A time of 0 means the metadata read failed in refresh(), so the time part is left
            // empty.
            String when = modified <= 0 ? "" : WHEN.format(Instant.ofEpochMilli(modified));
            return dir ? Lang.t("тека") + "   ·   " + when
                       : Theme.humanBytes(size) + "   ·   " + when;
        }
    }

    private void refresh() {
        // The selection is captured before clear() wipes it.
        Entry keepSel = list.getSelectedValue();
        model.clear();
        List<Entry> items = new ArrayList<>();
        // The stream from Files.list holds an open directory handle, so try-with-resources closes
        // it.
        try (Stream<Path> s = Files.list(current)) {
            for (Path p : s.toList()) {
                boolean dir = Files.isDirectory(p);
                long size = 0, mod = 0;
                // A metadata error on one entry is swallowed, leaving size and time at 0, so a
                // single unreadable file does not hide the whole folder. If size() throws, the
                // time read is skipped as well.
                try { if (!dir) size = Files.size(p);
                      mod = Files.getLastModifiedTime(p).toMillis(); }
                catch (IOException ignored) { }
                items.add(new Entry(p, dir, size, mod));
            }
        } catch (IOException e) {
            // The model is already cleared at this point, so the list stays empty and only the
            // status line explains why.
            status.setForeground(Theme.DANGER);
            status.setText(Lang.t("Не вдалося прочитати теку: ") + e.getMessage());
            return;
        }
        // спершу теки, далі файли, в алфавітному порядку без урахування регістру
        items.sort(Comparator.comparing((Entry en) -> !en.dir())
                .thenComparing(en -> en.path().getFileName().toString().toLowerCase(Locale.ROOT)));
        for (Entry it : items) model.addElement(it);

        // Only files directly in this folder are summed; folders count as 0 because their contents
        // are not walked.
        long total = items.stream().filter(e -> !e.dir()).mapToLong(Entry::size).sum();
        status.setForeground(Theme.TEXT_SOFT);
        status.setText(items.size() + Lang.t(" елементів   ·   ")
                + Theme.humanBytes(total) + Lang.t(" у цій теці"));
        if (keepSel != null) {
            // Restores the selection only if an entry equal in all four fields is still present; a
            // file whose size or time changed loses its selection.
            list.setSelectedValue(keepSel, true);
        }
        drawCrumbs();
    }

    private void drawCrumbs() {
        crumbs.removeAll();
        List<Path> parts = new ArrayList<>();
        Path p = current;
        // Climbs from current up to root, inserting at the front so the list runs root first. For
        // example, root/world/region gives [root, root/world, root/world/region]. The startsWith
        // guard stops the climb if current were ever outside root.
        while (p != null && p.startsWith(root)) {
            parts.add(0, p);
            if (p.equals(root)) break;
            p = p.getParent();
        }
        for (int i = 0; i < parts.size(); i++) {
            Path part = parts.get(i);
            String name = part.equals(root) ? Lang.t("сервер")
                    : part.getFileName().toString();
            // The last crumb is the current folder and is shown as SOFT; the ancestors are GHOST.
            Ui.Btn b = new Ui.Btn(name, i == parts.size() - 1 ? Ui.Kind.SOFT : Ui.Kind.GHOST,
                    () -> go(part));
            // Width is 40 px plus 9 per character, capped at 220. "config" gives 40+6*9 = 94;
            // names of 20 or more characters hit the cap.
            b.fixed(Math.min(220, 40 + name.length() * 9), 28).font(Theme.SMALL_B);
            crumbs.add(b);
            if (i < parts.size() - 1) {
                JLabel sep = new JLabel("  ›  ");
                sep.setFont(Theme.SMALL_B);
                sep.setForeground(Theme.TEXT_DIM);
                crumbs.add(sep);
            }
        }
        crumbs.add(Box.createHorizontalGlue());
        // After removeAll() and add(), the row must be laid out and painted again, or the old
        // crumbs stay on screen.
        crumbs.revalidate();
        crumbs.repaint();
    }

    private void go(Path dir) {
        if (dir == null) return;
        Path n = dir.toAbsolutePath().normalize();
        // Targets outside root, or that are not directories, are ignored silently; current and the
        // list stay as they were.
        if (!n.startsWith(root) || !Files.isDirectory(n)) return;
        current = n;
        refresh();
    }

    // ===== Дії =====
    private void open(Entry e) {
        if (e == null) return;
        if (e.dir()) { go(e.path()); return; }
        String name = e.path().getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        // Names without a dot also go to the text dialog, as do the listed extensions. For
        // example, "eula" opens as text, while "level.dat" is passed to the system program.
        if (!TEXT.contains(ext) && dot >= 0) {
            // не текст — віддаємо системній програмі
            try { Desktop.getDesktop().open(e.path().toFile()); }
            catch (IOException | RuntimeException ex) {
                log.accept(Lang.t("Не вдалося відкрити файл: ") + ex.getMessage());
            }
            return;
        }
        TextFileDialog.show(SwingUtilities.getWindowAncestor(this), e.path(), log);
    }

    private void rename() {
        Entry e = list.getSelectedValue();
        if (e == null) return;
        String old = e.path().getFileName().toString();
        String nn = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Нова назва"),
                Lang.t("Як назвати «") + old + "»?", old, old, v -> {
                    String t = v == null ? "" : v.trim();
                    if (t.isEmpty()) return Lang.t("Назва не може бути порожньою");
                    if (t.contains("/") || t.contains("\\")) return Lang.t("У назві не може бути скісних рисок");
                    if (!t.equals(old) && Files.exists(current.resolve(t))) return Lang.t("Таке ім'я вже зайняте");
                    return null;
                });
        // Cancel returns null; an unchanged name needs no move.
        if (nn == null || nn.trim().equals(old)) return;
        try {
            // Without options, Files.move fails if the target already exists, for example if it
            // was created after validation. That failure ends in the IOException dialog below.
            Files.move(e.path(), current.resolve(nn.trim()));
            log.accept(Lang.t("Перейменовано: ") + old + " → " + nn.trim());
            refresh();
        } catch (IOException ex) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Не вдалося перейменувати"), ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    private void delete() {
        Entry e = list.getSelectedValue();
        if (e == null) return;
        String name = e.path().getFileName().toString();
        String body = e.dir()
                ? Lang.t("Тека «") + name + Lang.t("» зникне разом з усім, що в ній.")
                : Lang.t("Файл «") + name + Lang.t("» зникне.");
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити назавжди?"), body + Lang.t(" Кошика тут немає — повернути не вийде."),
                Lang.t("Видалити"))) return;
        try {
            deleteTree(e.path());
            log.accept(Lang.t("Видалено: ") + name);
            refresh();
        } catch (IOException ex) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Не вдалося видалити"), ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    private static void deleteTree(Path start) throws IOException {
        // A plain file, or a path that no longer exists, is removed directly without walking.
        if (!Files.isDirectory(start)) { Files.deleteIfExists(start); return; }
        try (Stream<Path> s = Files.walk(start)) {
            // Reverse path order puts each child before its parent, because a parent's path is a
            // prefix of its children's. Each folder is therefore empty by the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList())
                Files.deleteIfExists(p);
        }
    }

    private void newFolder() {
        String name = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Нова тека"), Lang.t("Назва теки"), Lang.t("наприклад: config"), "", v -> {
                    String t = v == null ? "" : v.trim();
                    if (t.isEmpty()) return Lang.t("Назва не може бути порожньою");
                    if (t.contains("/") || t.contains("\\")) return Lang.t("У назві не може бути скісних рисок");
                    // Unlike rename, every name that already exists is rejected, since there is no
                    // old name to keep.
                    if (Files.exists(current.resolve(t))) return Lang.t("Таке ім'я вже зайняте");
                    return null;
                });
        if (name == null || name.isBlank()) return;
        try {
            // The validator has already refused slashes, so this creates a single folder inside
            // current.
            Files.createDirectories(current.resolve(name.trim()));
            refresh();
        } catch (IOException ex) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Не вдалося створити теку"), ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    private void upload() {
        List<Path> files = FilePicker.openMany(this, Lang.t("Що покласти в ") + current.getFileName());
        // An empty selection ends here without refreshing.
        if (files.isEmpty()) return;
        int copied = 0;
        for (Path src : files) {
            File f = src.toFile();
            Path dest = current.resolve(f.getName());
            // Each clashing name gets its own confirmation; declining skips only that file, and
            // the loop continues.
            if (Files.exists(dest)) {
                if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Замінити файл?"),
                        Lang.t("«") + f.getName() + Lang.t("» тут уже є. Замінити його новим?"),
                        Lang.t("Замінити"))) continue;
            }
            try {
                // REPLACE_EXISTING is needed because a clash has either been confirmed or did not
                // exist; without it, a confirmed replacement would throw.
                Files.copy(f.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            } catch (IOException ex) {
                log.accept(Lang.t("Не вдалося покласти файл ") + f.getName() + ": " + ex.getMessage());
            }
        }
        if (copied > 0) log.accept(Lang.t("Додано файлів: ") + copied);
        // The list is refreshed even when nothing was copied, so skipped or failed files leave it
        // in step with the disk.
        refresh();
    }

    private void download() {
        Entry e = list.getSelectedValue();
        // Only a single file can be saved; a missing selection or a folder gets an explanatory
        // dialog instead.
        if (e == null || e.dir()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Виберіть файл"),
                    Lang.t("Зберегти можна окремий файл. Для цілої теки скористайтеся бекапом ")
                    + Lang.t("або відкрийте її у провіднику."));
            return;
        }
        Path dest = FilePicker.save(this, e.path().getFileName().toString(), e.path().getFileName().toString());
        if (dest == null) return;
        try {
            // The chosen destination is overwritten if it already exists.
            Files.copy(e.path(), dest, StandardCopyOption.REPLACE_EXISTING);
            log.accept(Lang.t("Збережено: ") + dest);
        } catch (IOException ex) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Не вдалося зберегти"), ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }
}
