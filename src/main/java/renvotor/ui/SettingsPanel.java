/*
 * Builds the scrollable settings page as a vertical stack of cards for memory, Java, folders, the
 * game window, appearance, disk space, cloud backup, network, the assistant and security. Almost
 * every control writes straight into the shared Settings object and calls save at once; the proxy
 * fields and the model server address wait for a button, Enter or focus loss. Slow work such as
 * measuring disk usage, planning cleanups, looking up a city or probing the model server runs on
 * daemon threads, and label updates go back through Ui.later. Static fields keep the scroll
 * position and the disk measurements, so a panel rebuilt after a theme or language change reuses
 * them. Public callback fields let the owner react to backups, quiet mode, appearance, encryption
 * and relayout; each use is null-checked, so leaving one unset only skips that reaction.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Dirs;
import renvotor.core.Disk;
import renvotor.core.Installer;
import renvotor.core.Settings;
import renvotor.core.ai.AiConfig;
import renvotor.core.ai.TclAi;
import renvotor.core.cloud.CloudSync;
import renvotor.core.look.Mood;
import renvotor.core.look.Weather;
import renvotor.util.Http;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * «Налаштування»: пам'ять, Java, теки, вікно гри, вигляд, диск, хмара, мережа, ШІ та безпека.
 */
public final class SettingsPanel extends JComponent {

    /**
     * Shared mutable settings: handlers write a field and then call save, so the stored copy
     * follows each change rather than being flushed when the panel closes.
     */
    private final Settings settings;
    /**
     * Message sink for status lines; the cleanup flow calls it from its "disk-clean" worker thread
     * as well as from UI callbacks.
     */
    private final Consumer<String> log;

    /**
     * One label reused for the whole panel's life, so updateRamLabel can change its text on every
     * slider step without rebuilding the card.
     */
    private final JLabel ramLabel = new JLabel();
    /**
     * Filled by updateDisk either at once from the static cache or later by a worker; it stays
     * empty until the first measurement is available.
     */
    private final JLabel diskLabel = new JLabel();

    /** Куди прокручена сторінка налаштувань — пам'ятаємо між перебудовами панелі. */
    private static int scrollMemory;

    /**
     * Builds all the cards in a fixed order, then wraps them in a scroll pane. updateDisk runs
     * last, after foldersCard has styled and placed diskLabel.
     */
    public SettingsPanel(Settings settings, Consumer<String> log) {
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        JLabel title = new JLabel(Lang.t("Налаштування"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        add(title, BorderLayout.NORTH);

        // Vertical box of cards with 12 px gaps between them and a 20 px gap at the end; each card
        // caps its own maximum height so the box does not stretch it.
        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.add(memoryCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(javaCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(foldersCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(windowCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(minecraftCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(appearanceCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(diskCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(cloudCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(networkCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(aiCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(securityCard());
        stack.add(Box.createVerticalStrut(12));
        stack.add(advancedCard());
        stack.add(Box.createVerticalStrut(20));
        JPanel north = new Ui.Column();
        north.setOpaque(false);
        north.add(stack, BorderLayout.NORTH);

        // keepScroll is handed this pane only after the content is inside it, so the restore sees
        // real scrollbar limits once layout has run.
        JScrollPane sc = Ui.scroll(north);
        add(sc, BorderLayout.CENTER);
        keepScroll(sc);

        updateDisk();
    }

    /** Повернути збережену прокрутку, коли макет буде готовий, і далі її запам'ятовувати. */
    private void keepScroll(JScrollPane scroll) {
        // The vertical bar is the only axis remembered; horizontal scrolling is not tracked.
        JScrollBar bar = scroll.getVerticalScrollBar();
        // One-element array that captures the remembered value at construction time. Later
        // scrolling changes scrollMemory but not this target, so a retry still aims at the old
        // position.
        final int[] want = {scrollMemory};
        // The restore is deferred through Ui.later because right after construction the bar's
        // maximum does not yet reflect the content height.
        Ui.later(new Runnable() {
            // Retry counter owned by this Runnable instance, so every new panel gets its own eight
            // attempts.
            private int tries;
            @Override
            public void run() {
                // Largest value the bar can take: the total range minus the visible part. It is
                // zero or less while the content still fits the viewport.
                int max = bar.getMaximum() - bar.getVisibleAmount();
                // Re-queues only when there is something to restore and the range is still too
                // short. tries++ < 8 allows eight re-posts. Example: want 900 while max stays 300
                // through all eight retries, so the ninth run falls through and scrolls to 300.
                if (want[0] > 0 && max < want[0] && tries++ < 8) {
                    Ui.later(this); // макет ще не докотився
                    return;
                }
                // Clamps to [0, max]. With want 0 it always lands at the top, and if max has not
                // grown the bar goes as far as it can.
                bar.setValue(Math.max(0, Math.min(want[0], max)));
                // The listener is attached only after the restore. Adjustment events from the
                // first layout passes therefore cannot overwrite the remembered position with 0.
                bar.addAdjustmentListener(e -> scrollMemory = bar.getValue());
            }
        });
    }

    // ── картки ──────────────────────────────────────────────────────────────

    private Ui.Card card(String header) {
        // Card shell: a vertical box with 16/18 px padding, a header in the H3 font and a 10 px
        // gap. Callers append rows and set their own maximum height.
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        JLabel h = new JLabel(header);
        h.setFont(Theme.H3);
        h.setForeground(Theme.TEXT);
        h.setAlignmentX(LEFT_ALIGNMENT);
        card.add(h);
        card.add(Box.createVerticalStrut(10));
        return card;
    }

    private JLabel hint(String text) {
        // Wrapping the text in HTML with a fixed 600 px body width makes the label wrap long
        // hints. The text is concatenated unescaped, so any markup inside it is rendered.
        JLabel l = new JLabel("<html><body style='width:600px'>" + text + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Horizontal row with unlimited width and a height cap of 44 px, so the card's vertical
     * BoxLayout does not stretch rows into the spare space.
     */
    private JPanel row() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        return p;
    }

    /**
     * Body-font label in the soft text colour, used for captions to the left of the controls.
     */
    private JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_SOFT);
        return l;
    }

    /** Текстове поле з автозбереженням: кожна правка одразу в налаштування і на диск. */
    private void onEdit(Ui.Field f, Consumer<String> apply) {
        // Callers set the field's initial text before registering this listener, so filling a
        // field from settings does not trigger a save.
        f.getDocument().addDocumentListener(new DocumentListener() {
            // Passes the field's full text, not the change, and saves on every event. setText on a
            // text component removes and then inserts, so the setting briefly gets an empty string
            // and is saved twice before it holds the final text.
            private void fire() { apply.accept(f.getText()); settings.save(); }
            @Override public void insertUpdate(DocumentEvent e) { fire(); }
            @Override public void removeUpdate(DocumentEvent e) { fire(); }
            @Override public void changedUpdate(DocumentEvent e) { fire(); }
        });
    }

    // ── пам'ять ─────────────────────────────────────────────────────────────

    private JComponent memoryCard() {
        Ui.Card card = card(Lang.t("Оперативна пам'ять"));
        // A result of zero or less is treated as unknown and the slider ceiling becomes 16384 MB.
        // Otherwise the ceiling is total minus 1024, rounded down to a multiple of 512, with a
        // floor of 2048. Example: 16384 gives 15360, 8192 gives 7168, and 2048 gives 1024, which
        // is raised to 2048.
        int totalMb = OS.totalRamMb();
        // Скільки реально можна віддати грі: лишаємо системі щонайменше 1 ГБ.
        int max = totalMb > 0 ? Math.max(2048, ((totalMb - 1024) / 512) * 512) : 16384;

        ramLabel.setFont(Theme.H2);
        ramLabel.setForeground(Theme.ACCENT);
        ramLabel.setAlignmentX(LEFT_ALIGNMENT);
        updateRamLabel();
        card.add(ramLabel);
        card.add(Box.createVerticalStrut(6));

        // Range 1024 to max in 512 MB steps. The starting value is clamped to max, so 12288 saved
        // on a bigger machine shows as 7168 here, while settings.ramMb keeps 12288 until the
        // slider moves.
        Ui.Slider slider = new Ui.Slider(1024, max, 512, Math.min(settings.ramMb, max));
        slider.setAlignmentX(LEFT_ALIGNMENT);
        slider.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        // The order matters: store, relabel from the stored value, then save.
        slider.onChange(v -> {
            settings.ramMb = v;
            updateRamLabel();
            settings.save();
        });
        card.add(slider);
        card.add(Box.createVerticalStrut(8));
        // The system total is appended only when known. The cast to long comes before the
        // multiplication, because 16384 MB * 1024 * 1024 is 2^34 and would overflow int.
        card.add(hint(Lang.t("Скільки пам'яті віддати грі. Для ванільної 1.20 вистачає 2–4 ГБ, для збірок із модами — 6–8 ГБ.")
                + (totalMb > 0 ? Lang.t(" У системі: ") + Theme.humanBytes((long) totalMb * 1024 * 1024) + "." : "")));
        // Height cap so the box holding the cards gives the card only its own rows.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        return card;
    }

    private void updateRamLabel() {
        // Converts MB to GB with one decimal; 6144 becomes 6.0 and 3584 becomes 3.5. The format
        // pattern itself comes from Lang.t.
        ramLabel.setText(String.format(Lang.t("%.1f ГБ"), settings.ramMb / 1024.0));
    }

    // ── Java ────────────────────────────────────────────────────────────────

    private JComponent javaCard() {
        Ui.Card card = card("Java");

        JPanel p = row();
        // Reflects the stored flag; flipping it saves at once through the onChange at the next
        // lines.
        Ui.Toggle auto = new Ui.Toggle(settings.autoJava);
        Ui.Field path = new Ui.Field(Lang.t("Шлях до java.exe або теки JDK (не обов'язково)"), 30);
        // Filled before onEdit is attached, so loading the saved path does not write it back.
        path.setText(settings.javaPath);
        path.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));

        auto.onChange(on -> { settings.autoJava = on; settings.save(); });
        p.add(auto);
        p.add(Box.createHorizontalStrut(12));
        p.add(label(Lang.t("Завантажувати потрібну версію Java автоматично")));
        p.add(Box.createHorizontalGlue());
        card.add(p);
        card.add(Box.createVerticalStrut(10));

        JPanel pathRow = row();
        pathRow.add(path);
        pathRow.add(Box.createHorizontalStrut(8));
        // If the picker returns null the field is left alone. A picked path is set as absolute
        // text, which goes through the onEdit listener and so is saved.
        Ui.Btn browse = new Ui.Btn(Lang.t("Огляд"), Ui.Kind.SOFT, () -> {
            Path picked = FilePicker.folder(this, Lang.t("Виберіть java.exe або теку JDK"), true);
            if (picked != null) path.setText(picked.toAbsolutePath().toString());
        });
        browse.size(38, 18);
        pathRow.add(browse);
        card.add(pathRow);
        // Saved trimmed, so stray spaces around a pasted path are not kept.
        onEdit(path, s -> settings.javaPath = s.trim());
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Автоматичний режим бере офіційні збірки Mojang: Java 8 для старих версій, Java 17/21 — для нових. ")
                + Lang.t("Ручний шлях перекриває автоматичний.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 210));
        return card;
    }

    // ── теки ────────────────────────────────────────────────────────────────

    private JComponent foldersCard() {
        Ui.Card card = card(Lang.t("Теки"));

        JPanel row = row();
        // The placeholder shows Dirs.root(), the folder used when the field is empty, as the hint
        // below explains.
        Ui.Field dir = new Ui.Field(Dirs.root().toString(), 30);
        dir.setText(settings.gameDir);
        dir.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // Trimmed like the other path fields; an empty value means the default root.
        onEdit(dir, s -> settings.gameDir = s.trim());
        row.add(dir);
        row.add(Box.createHorizontalStrut(8));
        Ui.Btn browse = new Ui.Btn(Lang.t("Огляд"), Ui.Kind.SOFT, () -> {
            Path picked = FilePicker.folder(this, Lang.t("Тека гри (saves, mods, resourcepacks)"), false);
            if (picked != null) dir.setText(picked.toAbsolutePath().toString());
        });
        browse.size(38, 18);
        row.add(browse);
        row.add(Box.createHorizontalStrut(8));
        // Opens the folder that settings.resolvedGameDir() returns, not the raw field text.
        Ui.Btn open = new Ui.Btn(Lang.t("Відкрити"), Ui.Kind.GHOST, this::openDir);
        open.size(38, 18);
        row.add(open);
        card.add(row);
        card.add(Box.createVerticalStrut(10));

        diskLabel.setFont(Theme.SMALL);
        diskLabel.setForeground(Theme.TEXT_DIM);
        diskLabel.setAlignmentX(LEFT_ALIGNMENT);
        card.add(diskLabel);
        card.add(Box.createVerticalStrut(6));
        // Dirs.root() is concatenated into the hint, so the hint names the actual default folder.
        card.add(hint(Lang.t("Порожньо — використовується ") + Dirs.root() + ". "
                + Lang.t("Тут лежать світи, моди й ресурспаки; клієнти та бібліотеки завжди в теці лаунчера.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        return card;
    }

    /** Підпис до вибраної сцени погоди на фоні. */
    private static String chosenText(String key, String title) {
        // "off" and "auto" are matched without regard to case, the same way the chips are, so a
        // stored "AUTO" still gets the real-weather caption.
        if ("off".equalsIgnoreCase(key)) return Lang.t("нічого не малюється");
        if ("auto".equalsIgnoreCase(key)) return Lang.t("за справжньою погодою");
        // Any other key uses the scene title, lowercased after a fixed prefix. A blank title, as
        // when the stored key matches no chip, gives an empty caption.
        return title.isBlank() ? "" : Lang.t("завжди ") + title.toLowerCase(Locale.ROOT);
    }

    private void openDir() {
        try {
            // The path is resolved from settings at click time, so an edit made a moment earlier
            // is already used.
            Path p = settings.resolvedGameDir();
            // Creates the folder first, because the desktop open call fails on a path that does
            // not exist yet.
            Files.createDirectories(p);
            Desktop.getDesktop().open(p.toFile());
        } catch (IOException | RuntimeException e) {
            log.accept(Lang.t("Не вдалося відкрити теку: ") + e.getMessage());
        }
    }

    /**
     * -1 marks "never measured". Being static, the measurement outlives the panel and is reused
     * when the settings page is rebuilt.
     */
    private static volatile long diskBytes = -1;
    private static volatile long diskAt;
    /**
     * Cached breakdown for the disk card, kept apart from diskBytes and with its own timestamp.
     */
    private static volatile Disk.Usage diskUsage;
    private static volatile long usageAt;
    /**
     * One minute, shared by both caches. A reading younger than this is shown without measuring
     * again.
     */
    private static final long DISK_TTL_MS = 60_000;
    /**
     * Read only by offerPremium. A null value is treated the same as a cloud that is not
     * configured.
     */
    public CloudSync cloud;

    /**
     * A fresh cache sets the label at once. Otherwise a worker measures and the label keeps its
     * old text until then. Example: opened again 30 s after a measurement it uses the cache; after
     * 61 s it measures again.
     */
    private void updateDisk() {
        long now = System.currentTimeMillis();
        // Both conditions are needed: the -1 sentinel rules out using a timestamp of 0 before any
        // measurement exists.
        if (diskBytes >= 0 && now - diskAt < DISK_TTL_MS) {
            diskLabel.setText(Lang.t("Займає на диску: ") + Theme.humanBytes(diskBytes));
            return;
        }
        // No check for a measurement already running, so opening the page twice quickly can start
        // two workers.
        Thread t = new Thread(() -> {
            long bytes = Installer.diskUsage();
            // The value is written before its timestamp, so a reader that sees the new time also
            // sees the bytes.
            diskBytes = bytes;
            diskAt = System.currentTimeMillis();
            // Shows the local bytes rather than re-reading the static field, so the label matches
            // this worker's own result.
            Ui.later(() -> diskLabel.setText(Lang.t("Займає на диску: ") + Theme.humanBytes(bytes)));
        }, "disk-usage");
        // Daemon, so a measurement still running does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    // ── вікно й запуск ──────────────────────────────────────────────────────

    private JComponent windowCard() {
        Ui.Card card = card(Lang.t("Вікно гри та запуск"));

        // Розмір вікна.
        JPanel sizeRow = row();
        // The placeholders name the dimension. A stored 0 or less is shown as empty, matching what
        // parseInt writes back for blank or invalid input.
        Ui.Field w = new Ui.Field(Lang.t("ширина"), 6);
        Ui.Field h = new Ui.Field(Lang.t("висота"), 6);
        w.setText(settings.windowWidth > 0 ? String.valueOf(settings.windowWidth) : "");
        h.setText(settings.windowHeight > 0 ? String.valueOf(settings.windowHeight) : "");
        w.setMaximumSize(new Dimension(110, 38));
        h.setMaximumSize(new Dimension(110, 38));
        // Each keystroke stores the parsed number; "12a" becomes 0 until the text parses again.
        onEdit(w, s -> settings.windowWidth = parseInt(s));
        onEdit(h, s -> settings.windowHeight = parseInt(s));
        sizeRow.add(label(Lang.t("Розмір вікна  ")));
        sizeRow.add(w);
        sizeRow.add(Box.createHorizontalStrut(8));
        sizeRow.add(h);
        sizeRow.add(Box.createHorizontalStrut(18));
        Ui.Toggle fullscreen = new Ui.Toggle(settings.fullscreen);
        fullscreen.onChange(on -> { settings.fullscreen = on; settings.save(); });
        sizeRow.add(fullscreen);
        sizeRow.add(Box.createHorizontalStrut(10));
        sizeRow.add(label(Lang.t("На весь екран")));
        sizeRow.add(Box.createHorizontalGlue());
        card.add(sizeRow);
        card.add(Box.createVerticalStrut(10));

        // Після старту гри.
        JPanel hideRow = row();
        // Hide and close are independent toggles and both can be on; this card does not decide
        // which wins.
        Ui.Toggle hide = new Ui.Toggle(settings.hideOnLaunch);
        hide.onChange(on -> { settings.hideOnLaunch = on; settings.save(); });
        hideRow.add(hide);
        hideRow.add(Box.createHorizontalStrut(10));
        hideRow.add(label(Lang.t("Ховати лаунчер після старту гри")));
        Ui.Toggle close = new Ui.Toggle(settings.closeOnLaunch);
        close.onChange(on -> { settings.closeOnLaunch = on; settings.save(); });
        hideRow.add(Box.createHorizontalStrut(24));
        hideRow.add(close);
        hideRow.add(Box.createHorizontalStrut(10));
        hideRow.add(label(Lang.t("Закривати лаунчер повністю")));
        hideRow.add(Box.createHorizontalGlue());
        card.add(hideRow);
        card.add(Box.createVerticalStrut(10));

        // Авто-підключення.
        JPanel srv = row();
        // Address and port are stored as trimmed strings. The port is not checked to be numeric
        // here, unlike the window size.
        Ui.Field address = new Ui.Field(Lang.t("адреса сервера (не обов'язково)"), 20);
        // The placeholder shows 25565 only when the field is empty; nothing writes that value into
        // settings.
        Ui.Field port = new Ui.Field("25565", 6);
        address.setText(settings.serverAddress);
        port.setText(settings.serverPort);
        address.setMaximumSize(new Dimension(300, 38));
        port.setMaximumSize(new Dimension(110, 38));
        onEdit(address, s -> settings.serverAddress = s.trim());
        onEdit(port, s -> settings.serverPort = s.trim());
        srv.add(label(Lang.t("Одразу на сервер  ")));
        srv.add(address);
        srv.add(Box.createHorizontalStrut(8));
        srv.add(port);
        srv.add(Box.createHorizontalGlue());
        card.add(srv);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));
        return card;
    }

    /** Налаштування самої гри, що записуються в її options.txt: диктор і мова. */
    private JComponent minecraftCard() {
        Ui.Card card = card(Lang.t("Запуск Minecraft"));
        JPanel n = row();
        n.add(label(Lang.t("Диктор у грі")));
        n.add(Box.createHorizontalStrut(12));
        // Maps the stored narrator value to a segment: "on" gives 1, "off" gives 2, and anything
        // else, including null or "keep", gives 0.
        Ui.Segment s = new Ui.Segment(new String[]{Lang.t("Не змінювати"), Lang.t("Увімкнути"), Lang.t("Вимкнути")},
                "on".equals(settings.narrator) ? 1 : "off".equals(settings.narrator) ? 2 : 0);
        s.setPreferredSize(new Dimension(330, 34));
        s.setMaximumSize(new Dimension(330, 34));
        s.onChange(v -> {
            // Writes "keep" for segment 0, so choosing "do not change" stores an explicit value
            // rather than clearing the field.
            settings.narrator = v == 1 ? "on" : v == 2 ? "off" : "keep";
            settings.save();
        });
        n.add(s);
        n.add(Box.createHorizontalGlue());
        card.add(n);
        card.add(Box.createVerticalStrut(10));
        JPanel lang = row();
        Ui.Toggle gameLang = new Ui.Toggle(settings.gameLanguage);
        gameLang.onChange(on -> { settings.gameLanguage = on; settings.save(); });
        lang.add(gameLang);
        lang.add(Box.createHorizontalStrut(12));
        lang.add(label(Lang.t("Використовувати мову лаунчера у грі")));
        lang.add(Box.createHorizontalGlue());
        card.add(lang);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Значення записуються в options.txt у теці гри перед кожним запуском. ")
                + Lang.t("«Не змінювати» лишає диктора таким, яким ви виставили його в самій грі.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        return card;
    }

    /**
     * Trims, parses and floors at 0. Examples: " 800 " gives 800, "-5" gives 0, and "" or "abc"
     * gives 0 through the caught NumberFormatException.
     */
    private static int parseInt(String s) {
        try { return Math.max(0, Integer.parseInt(s.trim())); } catch (NumberFormatException e) { return 0; }
    }

    // ── вигляд ──────────────────────────────────────────────────────────────

    /** Тема, акцентний колір, мова інтерфейсу й оформлення за погодою. */
    private JComponent appearanceCard() {
        Ui.Card card = card(Lang.t("Вигляд і мова"));

        // 1) Поточна тема — прямо у заголовку.
        JPanel head = row();
        head.add(label(Lang.t("Тема")));
        head.add(Box.createHorizontalStrut(12));
        // The caption shows the skin returned by Theme.usable for the stored id, which need not be
        // the raw stored id.
        Theme.Skin current = Theme.usable(settings.theme);
        JLabel currentLabel = new JLabel(Theme.skinTitle(current.id())
                + (current.dark() ? Lang.t("   ·   темна") : Lang.t("   ·   світла")));
        currentLabel.setFont(Theme.SMALL_B);
        currentLabel.setForeground(Theme.ACCENT);
        head.add(currentLabel);
        head.add(Box.createHorizontalGlue());
        card.add(head);
        card.add(Box.createVerticalStrut(8));

        // 2) Теми двома рядами: зверху темні, знизу світлі, далі — преміум.
        card.add(skinRow(true));
        card.add(Box.createVerticalStrut(6));
        card.add(skinRow(false));
        card.add(Box.createVerticalStrut(6));
        card.add(premiumSkinRow());
        card.add(Box.createVerticalStrut(12));

        // 3) Акцентні кольори одним рядком.
        JPanel accent = row();
        accent.add(label(Lang.t("Акцентний колір")));
        accent.add(Box.createHorizontalStrut(12));
        // One swatch per entry of Theme.ACCENTS. A swatch starts active only when its name matches
        // settings.accent exactly.
        for (String name : Theme.ACCENTS) {
            Swatch sw = new Swatch(name, name.equals(settings.accent));
            sw.onPick = () -> {
                // Picking the swatch that is already active changes nothing and does not relayout.
                if (name.equals(settings.accent)) return;
                settings.accent = name;
                // Any manual pick sets accentChosen, even when the picked name equals a default.
                settings.accentChosen = true;
                settings.save();
                Theme.applyAccent(name);
                // Goes through the row's children and flips the active flag on Swatch instances
                // only, so captions and struts are skipped and exactly one swatch stays active.
                for (Component c : accent.getComponents()) {
                    if (c instanceof Swatch other) other.active = other.name.equals(name);
                }
                // Runs after the accent is applied and saved, so a rebuilt layout reads the new
                // values.
                if (onRelayout != null) onRelayout.run();
            };
            accent.add(sw);
            accent.add(Box.createHorizontalStrut(6));
        }
        accent.add(Box.createHorizontalGlue());
        card.add(accent);
        card.add(Box.createVerticalStrut(10));

        // 4) Мова інтерфейсу.
        JLabel langTitle = label(Lang.t("Мова інтерфейсу"));
        langTitle.setAlignmentX(LEFT_ALIGNMENT);
        card.add(langTitle);
        card.add(Box.createVerticalStrut(8));
        JPanel langs = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        langs.setOpaque(false);
        langs.setName("language");
        langs.setAlignmentX(LEFT_ALIGNMENT);
        langs.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));
        // A blank or null stored language falls back to Lang.current() only to decide which chip
        // starts highlighted.
        String active = (settings.language == null || settings.language.isBlank())
                ? Lang.current() : settings.language;
        for (String code : Lang.CODES) {
            Ui.Chip chip = new Ui.Chip(Lang.name(code), code.equals(active));
            // Each chip gets a name made of "language:" and its code, and the container is named
            // "language", so the parts can be found by name.
            chip.setName("language:" + code);
            chip.onToggle = () -> {
                // Only a code equal to the stored one is ignored; such a click re-marks the chip
                // selected and repaints it. While the stored language is blank, clicking the
                // highlighted current-language chip still runs the full path and stores the code.
                if (code.equals(settings.language)) { chip.selected = true; chip.repaint(); return; }
                settings.language = code;
                settings.save();
                // The order is switch language, reapply fonts, then relayout, so the rebuilt panel
                // is made with the new strings and fonts.
                Lang.use(code);
                Theme.applyFonts();
                if (onRelayout != null) onRelayout.run();
            };
            langs.add(chip);
        }
        card.add(langs);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Тема, колір і мова застосовуються одразу — вікно перемальовується. ")
                + Lang.t("Двадцять темних і двадцять світлих: у ряду вгорі темні, нижче — світлі.")));

        // 5) Оформлення за погодою й часом.
        card.add(Box.createVerticalStrut(16));
        JSeparator split = new JSeparator();
        split.setForeground(Theme.LINE);
        split.setBackground(Theme.LINE);
        split.setAlignmentX(LEFT_ALIGNMENT);
        split.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        card.add(split);
        card.add(Box.createVerticalStrut(14));
        JLabel look = new JLabel(Lang.t("Оформлення за погодою й часом"));
        look.setFont(Theme.BODY_B);
        look.setForeground(Theme.TEXT);
        look.setAlignmentX(LEFT_ALIGNMENT);
        card.add(look);
        card.add(Box.createVerticalStrut(10));
        // The weather controls are appended to this same card, which is why its height cap of 760
        // is larger than the others.
        look(card);

        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 760));
        return card;
    }

    /** Ряд плиток тем — темних або світлих. */
    private JComponent skinRow(boolean dark) {
        // FlowLayout with 6 px gaps wraps the tiles; the 104 px height cap leaves room for about
        // two lines of 32 px tiles.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        p.setOpaque(false);
        p.setName(dark ? "skins:dark" : "skins:light");
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));

        // Theme.skins(dark) supplies the tiles for one row; the same method builds the dark row
        // and the light row.
        for (Theme.Skin skin : Theme.skins(dark)) {
            // Active only on an exact id match, so a stored id that Theme.usable replaces in the
            // caption highlights no tile.
            SkinSwatch sw = new SkinSwatch(skin, skin.id().equals(settings.theme));
            sw.onPick = () -> pickSkin(skin);
            p.add(sw);
        }
        return p;
    }

    /**
     * Ignores the current theme. Otherwise it saves, applies, logs the title, and then asks for a
     * relayout, since the tiles' active flags are fixed at construction.
     */
    private void pickSkin(Theme.Skin skin) {
        if (skin.id().equals(settings.theme)) return;
        settings.theme = skin.id();
        settings.save();
        Theme.applyTheme(skin.id());
        log.accept(Lang.t("Тема: ") + Theme.skinTitle(skin.id()));
        if (onRelayout != null) onRelayout.run();
    }

    /** Третій ряд: преміум-теми. Відкриті для підписників, на замку — для решти. */
    private JComponent premiumSkinRow() {
        // Same wrapping layout as skinRow, with a "Premium" tag in front and a lower 60 px cap.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        p.setOpaque(false);
        p.setName("skins:premium");
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        JLabel tag = new JLabel(Lang.t("Преміум"));
        tag.setFont(Theme.SMALL_B);
        tag.setForeground(Theme.ACCENT);
        p.add(tag);
        for (Theme.Skin skin : Theme.PREMIUM_SKINS) {
            // Theme.PREMIUM is read once per tile while the row is built, so a change in premium
            // status shows only after the panel is rebuilt.
            boolean locked = !Theme.PREMIUM;
            // A locked tile is never drawn as active, even if settings.theme names a premium skin.
            SkinSwatch sw = new SkinSwatch(skin, !locked && skin.id().equals(settings.theme));
            sw.locked = locked;
            // На замку — замість теми пояснюємо, як відкрити преміум.
            sw.onPick = () -> { if (locked) offerPremium(); else pickSkin(skin); };
            p.add(sw);
        }
        return p;
    }

    /** Пояснити, як відкрити преміум-теми, і за змоги запропонувати сайт лаунчера. */
    private void offerPremium() {
        // The window ancestor is null if the panel is not shown in a window; it is passed to
        // Dialogs as it is.
        Window w = SwingUtilities.getWindowAncestor(this);
        String title = Lang.t("Преміум-тема");
        // First branch: with no cloud object, or one reporting it is not configured, there is
        // nothing to sign in to, so only an explanation is shown.
        if (cloud == null || !cloud.configured()) {
            Dialogs.info(w, title, Lang.t("Преміум-теми відкриваються підпискою на сайті лаунчера, ")
                    + Lang.t("а в цій збірці кабінет не підключено."));
            return;
        }
        // Second branch: configured but not signed in, so the user is sent to the profile tab
        // first.
        if (!cloud.signedIn()) {
            Dialogs.info(w, title,
                    Lang.t("Преміум прив'язується до профілю. Спершу увійдіть поштою ")
                            + Lang.t("у вкладці «Профіль», а тоді оформіть підписку на сайті з тієї самої пошти."));
            return;
        }
        String body = Lang.t("Преміум-теми відкриваються підпискою на сайті лаунчера. ")
                + Lang.t("Платіть з тієї самої пошти, що й у профілі, — теми відкриються самі за кілька хвилин.");
        // Third branch: signed in. Whether a browser link is offered depends only on the site
        // address being non-blank.
        String site = cloud.siteUrl();
        // With a blank address only the message is shown. Otherwise the confirm dialog's accept
        // button opens the site with "/index.html#support" appended.
        if (site.isBlank()) {
            Dialogs.info(w, title, body);
        } else if (Dialogs.confirm(w, title, body, Lang.t("Відкрити сайт"))) {
            OS.openBrowser(site + "/index.html#support");
        }
    }

    /** Плитка теми: фон, смужка-картка внизу й крапка акценту; на замку — затемнена з замком. */
    private static final class SkinSwatch extends JComponent {
        /**
         * The skin whose colours the tile paints.
         */
        private final Theme.Skin skin;
        /**
         * Fixed at construction; an active tile changes only when the row is rebuilt after
         * onRelayout.
         */
        private final boolean active;
        Runnable onPick;
        /**
         * Set by premiumSkinRow after construction; it changes both painting and what onPick does
         * there.
         */
        boolean locked;
        /**
         * Hover state set by the mouse listener; it only changes the border colour.
         */
        private boolean hot;

        /**
         * Fixed 46x32 size (preferred, minimum and maximum) so FlowLayout lays out a regular grid;
         * the tooltip carries the skin title.
         */
        SkinSwatch(Theme.Skin skin, boolean active) {
            this.skin = skin;
            this.active = active;
            setOpaque(false);
            Dimension px = new Dimension(46, 32);
            setPreferredSize(px);
            setMaximumSize(px);
            setMinimumSize(px);
            setName("skin:" + skin.id());
            setToolTipText(Theme.skinTitle(skin.id()));
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { hot = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) { hot = false; repaint(); }
                // Fires on mouse press, not on click, so the pick happens before the button is
                // released.
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    if (onPick != null) onPick.run();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy of the Graphics, so stroke and colour changes do not leak to other
            // painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // One pixel of margin on each side. At 46x32 that gives cw 44 and ch 30, so the
            // background is a 44x30 rounded rectangle at (1,1).
            int cw = getWidth() - 2, ch = getHeight() - 2;
            g2.setColor(skin.bg());
            g2.fill(new RoundRectangle2D.Float(1, 1, cw, ch, 9, 9));
            // Картка — короткий рядок у нижній третині плитки.
            g2.setColor(skin.dark() ? Theme.mix(skin.bg(), skin.text(), 0.10f)
                    : Theme.mix(skin.bg(), Color.WHITE, 0.65f));
            // Strip 8 px tall from y = ch - 11, which is 19 to 27 on a 30 px tile, inset 5 px on
            // the left. Dark skins mix 10% text into it; light skins mix 65% white.
            g2.fill(new RoundRectangle2D.Float(5, ch - 11, cw - 8, 8, 4, 4));
            g2.setColor(skin.accent());
            // Accent dot 8 px across in the top-right corner: x = cw - 13, which is 31, and y = 5.
            g2.fillOval(cw - 13, 5, 8, 8);

            // A locked tile draws its overlay and lock on top of the preview, so the theme's
            // colours stay faintly visible.
            if (locked) {
                // Затемнення й замок посередині.
                g2.setColor(new Color(0, 0, 0, 90));
                // Black at alpha 90 out of 255 over the same rounded shape dims the preview.
                g2.fill(new RoundRectangle2D.Float(1, 1, cw, ch, 9, 9));
                // Centre of the tile: (23, 16) for 44x30. The shackle arc spans x 19 to 27 above
                // it, and the body is a 12x9 rounded block from y 15.
                int cx2 = cw / 2 + 1, cy2 = ch / 2 + 1;
                g2.setColor(skin.text());
                g2.setStroke(new BasicStroke(1.6f));
                g2.draw(new java.awt.geom.Arc2D.Float(cx2 - 4, cy2 - 8, 8, 9, 0, 180, java.awt.geom.Arc2D.OPEN));
                g2.drawLine(cx2 - 4, cy2 - 3, cx2 - 4, cy2 - 1);
                g2.drawLine(cx2 + 4, cy2 - 3, cx2 + 4, cy2 - 1);
                g2.fill(new RoundRectangle2D.Float(cx2 - 6, cy2 - 1, 12, 9, 3, 3));
            }
            // Рамка: активна — акцентом, під курсором — тьмяним текстом, інакше — лінією.
            g2.setStroke(new BasicStroke(active ? 2f : 1f));
            // Active wins over hover: a 2 px accent border, otherwise a 1 px border in dim text
            // under the mouse or in the line colour.
            g2.setColor(active ? Theme.ACCENT : (hot ? Theme.TEXT_DIM : Theme.LINE));
            g2.draw(new RoundRectangle2D.Float(1, 1, cw, ch, 9, 9));
            g2.dispose();
        }
    }

    // ── погода й час ────────────────────────────────────────────────────────

    private final JLabel lookState = new JLabel();

    /** Зробити бекап у хмару просто зараз. */
    public Runnable onCloudBackupNow;

    /** Тихий режим увімкнули чи вимкнули. */
    public Consumer<Boolean> onQuietChanged;

    /** Змінилися налаштування оформлення за погодою й часом. */
    public Runnable onLookChanged;

    /** Шифрування акаунтів увімкнули чи вимкнули. */
    public Consumer<Boolean> onEncryptionChanged;

    /** Перебудувати інтерфейс після зміни теми, кольору чи мови. */
    public Runnable onRelayout;

    /** Оформлення за погодою й часом доби: перемикач, сцена погоди, режим і місто. */
    private void look(Ui.Card card) {
        // Dynamic colouring toggle. onLookChanged runs after the save, so listeners read the
        // stored flag.
        JPanel j = row();
        Ui.Toggle jo = new Ui.Toggle(settings.dynamicTheme);
        jo.setName("dynamic");
        jo.onChange(on -> { settings.dynamicTheme = on; settings.save(); if (onLookChanged != null) onLookChanged.run(); });
        j.add(jo);
        j.add(Box.createHorizontalStrut(12));
        j.add(label(Lang.t("Міняти колір лаунчера самостійно")));
        j.add(Box.createHorizontalGlue());
        card.add(j);
        card.add(Box.createVerticalStrut(10));

        JPanel w = row();
        w.add(label(Lang.t("Погода на фоні")));
        w.add(Box.createHorizontalStrut(12));
        JLabel chosen = new JLabel();
        chosen.setFont(Theme.SMALL);
        chosen.setForeground(Theme.ACCENT);
        w.add(chosen);
        w.add(Box.createHorizontalGlue());
        card.add(w);
        card.add(Box.createVerticalStrut(6));

        // Separate wrapping row, 80 px high at most, because the scene count comes from
        // Mood.Scene.switchable().
        JPanel weatherRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        weatherRow.setOpaque(false);
        weatherRow.setAlignmentX(LEFT_ALIGNMENT);
        weatherRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        // Parallel lists: index i of keys and names describe the same chip. "off" and "auto"
        // always sit at 0 and 1, and the scenes follow.
        List<String> keys = new ArrayList<>();
        List<String> names = new ArrayList<>();
        keys.add("off"); names.add(Lang.t("Вимкнено"));
        keys.add("auto"); names.add(Lang.t("Як надворі"));
        for (Mood.Scene s : Mood.Scene.switchable()) {
            keys.add(s.key());
            names.add(s.title());
        }
        // Ключі порівнюємо без регістру, щоб збережений вибір не лишився без позначки.
        List<Ui.Chip> chips = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i), title = names.get(i);
            // The initial selection compares without regard to case, so a stored "Auto" still
            // marks the second chip.
            Ui.Chip chip = new Ui.Chip(title, key.equalsIgnoreCase(settings.weatherScene));
            // The handler refers to the chips list, which is filled after this lambda is made; by
            // the time a click happens it holds every chip.
            chip.onToggle = () -> {
                // Single choice: each chip is selected only if it is the one clicked, and each one
                // is repainted.
                for (Ui.Chip c : chips) { c.selected = c == chip; c.repaint(); }
                settings.weatherScene = key;
                settings.save();
                chosen.setText(chosenText(key, title));
                if (onLookChanged != null) onLookChanged.run();
            };
            chips.add(chip);
            weatherRow.add(chip);
        }
        // Looks up the lowercased stored key. A null key becomes "" and gives -1, and then
        // chosenText gets a blank title.
        int idx = keys.indexOf(settings.weatherScene == null ? "" : settings.weatherScene.toLowerCase(Locale.ROOT));
        // Example: stored "auto" gives idx 1 and the real-weather caption. A stored scene key that
        // matches no chip gives an empty caption.
        chosen.setText(chosenText(settings.weatherScene, idx >= 0 ? names.get(idx) : ""));
        card.add(weatherRow);
        card.add(Box.createVerticalStrut(4));
        card.add(hint(Lang.t("Вибрати можна лише одне. «Як надворі» бере справжню погоду вашого ")
                + Lang.t("міста — для цього потрібні перемикач вище й режим «За погодою». ")
                + Lang.t("Будь-яка інша працює завжди, хоч удень, хоч із звичайним кольором теми.")));
        card.add(Box.createVerticalStrut(10));

        // Чим керується оформлення: часом доби чи погодою.
        JPanel m = row();
        m.add(label(Lang.t("За чим")));
        m.add(Box.createHorizontalStrut(12));
        // Only an exact "weather" selects the second segment; any other stored value, or null,
        // shows "by time of day".
        Ui.Segment mode = new Ui.Segment(
                new String[]{Lang.t("За часом доби"), Lang.t("За погодою")},
                "weather".equals(settings.dynamicMode) ? 1 : 0);
        mode.setName("dynamicMode");
        mode.setPreferredSize(new Dimension(440, 34));
        mode.setMaximumSize(new Dimension(440, 34));
        mode.onChange(v -> {
            // Writes "time" for segment 0, so an unknown stored mode is replaced once the user
            // clicks.
            settings.dynamicMode = v == 1 ? "weather" : "time";
            settings.save();
            if (onLookChanged != null) onLookChanged.run();
        });
        m.add(mode);
        m.add(Box.createHorizontalGlue());
        card.add(m);
        card.add(Box.createVerticalStrut(10));

        // Місто для погоди — шукається кнопкою.
        JPanel c = row();
        Ui.Field city = new Ui.Field(Lang.t("місто, напр. Київ"), 20);
        city.setText(settings.weatherCity);
        city.setMaximumSize(new Dimension(280, 36));
        c.add(label(Lang.t("Місто")));
        c.add(Box.createHorizontalStrut(12));
        c.add(city);
        c.add(Box.createHorizontalStrut(10));
        // Typing in the city field saves nothing. The raw text is used only when Find is pressed,
        // and the city is stored only after a successful lookup.
        Ui.Btn find = new Ui.Btn(Lang.t("Знайти"), Ui.Kind.SOFT, () -> findCity(city.getText()));
        find.fixed(140, 36).font(Theme.SMALL_B);
        c.add(find);
        c.add(Box.createHorizontalGlue());
        card.add(c);
        card.add(Box.createVerticalStrut(10));
        lookState.setFont(Theme.SMALL);
        lookState.setForeground(Theme.TEXT_SOFT);
        lookState.setAlignmentX(LEFT_ALIGNMENT);
        // Sets the initial status from the saved place. Later updates come straight from findCity.
        refreshLookState();
        card.add(lookState);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Погоду запитуємо в open-meteo.com — без ключа й без реєстрації. ")
                + Lang.t("Назовні йдуть тільки координати міста. Немає мережі — оформлення ")
                + Lang.t("просто піде за годинником.")));
    }

    /**
     * Looks up a city and its current weather off the UI thread, and stores the city, place title
     * and coordinates only when both requests succeed.
     */
    private void findCity(String typed) {
        // Blank input is rejected before any thread starts, with a message shown in the danger
        // colour.
        if (typed == null || typed.isBlank()) {
            lookState.setForeground(Theme.DANGER);
            lookState.setText(Lang.t("Впишіть місто."));
            return;
        }
        lookState.setForeground(Theme.TEXT_SOFT);
        lookState.setText(Lang.t("Шукаємо…"));
        Thread t = new Thread(() -> {
            try {
                // A null place means no match. The saved city is left unchanged and no weather is
                // requested.
                Weather.Place place = Weather.find(typed);
                if (place == null) {
                    Ui.later(() -> {
                        lookState.setForeground(Theme.DANGER);
                        lookState.setText(Lang.t("Такого міста не знайшлося."));
                    });
                    return;
                }
                // Second request, for the current weather at the found coordinates. If it throws,
                // the catch below runs and the found place is not saved either.
                Weather.Now now = Weather.at(place.lat(), place.lon());
                // Settings are changed only inside the Ui.later callback, never on the worker
                // thread.
                Ui.later(() -> {
                    // Keeps the typed text trimmed, next to the place title and coordinates that
                    // the lookup resolved.
                    settings.weatherCity = typed.trim();
                    settings.weatherPlace = place.title();
                    settings.weatherLat = place.lat();
                    settings.weatherLon = place.lon();
                    settings.save();
                    lookState.setForeground(Theme.ACCENT);
                    lookState.setText(place.title() + "   ·   " + now.title());
                    log.accept(Lang.t("Місто для оформлення: ") + place.title() + "   ·   " + now.title());
                    if (onLookChanged != null) onLookChanged.run();
                });
            } catch (IOException | RuntimeException e) {
                // Some exceptions have a null message, so toString() is used to still show
                // something.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                Ui.later(() -> {
                    lookState.setForeground(Theme.DANGER);
                    lookState.setText(Lang.t("Погоду не отримано: ") + msg);
                });
            }
        }, "find-city");
        t.setDaemon(true);
        t.start();
    }

    private void refreshLookState() {
        // Shows the place title when one is saved, otherwise a hint that the look will follow the
        // clock.
        if (settings.weatherPlace.isBlank()) {
            lookState.setForeground(Theme.TEXT_DIM);
            lookState.setText(Lang.t("Місто не вибрано — оформлення йтиме за годинником."));
        } else {
            lookState.setForeground(Theme.TEXT_SOFT);
            lookState.setText(settings.weatherPlace);
        }
    }

    /** Кружок акцентного кольору; для автоматичного акценту — дві половинки. */
    private static final class Swatch extends JComponent {
        /**
         * Accent name; the appearance card compares it when moving the active flag.
         */
        final String name;
        /**
         * Unlike SkinSwatch's flag this one can change, because the accent handler flips it in
         * place across the row.
         */
        boolean active;
        Runnable onPick;
        private boolean hot;

        /**
         * Fixed 30x30, with the tooltip taken from Theme.accentTitle(name).
         */
        Swatch(String name, boolean active) {
            this.name = name;
            this.active = active;
            setOpaque(false);
            Dimension px = new Dimension(30, 30);
            setPreferredSize(px);
            setMaximumSize(px);
            setMinimumSize(px);
            setToolTipText(Theme.accentTitle(name));
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { hot = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) { hot = false; repaint(); }
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    if (onPick != null) onPick.run();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Uses the smaller side, so the circle stays round if the layout ever gives a
            // non-square size. At 30 px the fill is 24 px across at (3,3).
            int d = Math.min(getWidth(), getHeight());
            // Automatic accents are drawn as two halves. An arc from 90° sweeping 180°
            // counter-clockwise covers the left half, and the arc from 270° covers the right half.
            if (Theme.autoAccent(name)) {
                g2.setColor(Theme.accentColour(name));
                g2.fillArc(3, 3, d - 6, d - 6, 90, 180);
                g2.setColor(Theme.accentColour2(name));
                g2.fillArc(3, 3, d - 6, d - 6, 270, 180);
            } else {
                g2.setColor(Theme.accentColour(name));
                g2.fillOval(3, 3, d - 6, d - 6);
            }
            // No ring unless the swatch is active or hovered. Active draws a 2 px ring in text
            // colour, hover a 1 px ring in dim text.
            if (active || hot) {
                g2.setStroke(new BasicStroke(active ? 2f : 1f));
                g2.setColor(active ? Theme.TEXT : Theme.TEXT_DIM);
                // The ring at (1,1) with diameter d - 3, which is 27, sits just outside the 24 px
                // fill.
                g2.drawOval(1, 1, d - 3, d - 3);
            }
            g2.dispose();
        }
    }

    // ── диск ────────────────────────────────────────────────────────────────

    private JComponent diskCard() {
        Ui.Card card = card(Lang.t("Місце на диску"));

        // Placeholder until refreshBreakdown fills the label, either at once from the cache or
        // from a worker.
        JLabel total = new JLabel(Lang.t("рахуємо…"));
        total.setFont(Theme.SMALL);
        total.setForeground(Theme.TEXT_SOFT);
        total.setAlignmentX(LEFT_ALIGNMENT);
        card.add(total);
        card.add(Box.createVerticalStrut(12));

        JPanel row = row();
        // Each button gets its own plan supplier from Disk. All four share the total label, so any
        // cleanup refreshes the same breakdown.
        row.add(cleanupButton(Lang.t("Кеш і логи"), Disk::planCache, total));
        row.add(Box.createHorizontalStrut(8));
        row.add(cleanupButton(Lang.t("Зайві Java"), Disk::planRuntimes, total));
        row.add(Box.createHorizontalStrut(8));
        row.add(cleanupButton(Lang.t("Проміжні файли"), Disk::planIntermediates, total));
        row.add(Box.createHorizontalStrut(8));
        row.add(cleanupButton(Lang.t("Зайві ресурси"), Disk::planAssets, total));
        row.add(Box.createHorizontalGlue());
        card.add(row);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Перед видаленням лаунчер порахує, скільки саме звільнить, і перепитає. ")
                + Lang.t("Усе видалене за потреби завантажиться знову.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 210));
        // Called while the card is built, so a fresh cached breakdown replaces the placeholder
        // before the card is shown.
        refreshBreakdown(total);
        return card;
    }

    /** З чого складається зайняте місце; результат кешується на хвилину. */
    private void refreshBreakdown(JLabel total) {
        long now = System.currentTimeMillis();
        // Same one-minute rule as updateDisk, but with its own timestamp, so the two caches can
        // expire apart.
        if (diskUsage != null && now - usageAt < DISK_TTL_MS) {
            total.setText(breakdownText(diskUsage));
            return;
        }
        Thread t = new Thread(() -> {
            // Measures on the worker thread. The result is stored before its timestamp, then shown
            // through Ui.later.
            Disk.Usage u = Disk.usage();
            diskUsage = u;
            usageAt = System.currentTimeMillis();
            Ui.later(() -> total.setText(breakdownText(u)));
        }, "disk-usage");
        t.setDaemon(true);
        t.start();
    }

    /**
     * HTML line of sizes. Cache and logs are added into one figure, so the label shows seven
     * values for eight fields.
     */
    private static String breakdownText(Disk.Usage u) {
        return Lang.t("<html>Усього: <b>") + Theme.humanBytes(u.total()) + "</b>"
                + Lang.t(" &nbsp;·&nbsp; ресурси ") + Theme.humanBytes(u.assets())
                + Lang.t(" &nbsp;·&nbsp; бібліотеки ") + Theme.humanBytes(u.libraries())
                + Lang.t(" &nbsp;·&nbsp; версії ") + Theme.humanBytes(u.versions())
                + " &nbsp;·&nbsp; Java " + Theme.humanBytes(u.runtime())
                + Lang.t(" &nbsp;·&nbsp; кеш ") + Theme.humanBytes(u.cache() + u.logs())
                + Lang.t(" &nbsp;·&nbsp; збірки ") + Theme.humanBytes(u.profiles()) + "</html>";
    }

    private Ui.Btn cleanupButton(String title, Supplier<Disk.Cleanup> planner, JLabel total) {
        // Built with a null action and given one on the next lines, because the action refers to
        // the button itself.
        Ui.Btn b = new Ui.Btn(title, Ui.Kind.SOFT, null);
        b.fixed(150, 34).font(Theme.SMALL_B);
        b.setAction(() -> {
            // While planning, the button is set off and shows "counting…". Both are restored first
            // in the UI callback, before the result is checked.
            b.setOn(false);
            b.setText(Lang.t("рахуємо…"));
            Thread t = new Thread(() -> {
                // The plan is computed off the UI thread. It lists the paths and bytes to remove
                // and has a title for the dialogs.
                Disk.Cleanup plan = planner.get();
                Ui.later(() -> {
                    b.setOn(true);
                    b.setText(title);
                    // An empty plan gets an information dialog and no confirmation.
                    if (plan.isEmpty()) {
                        Dialogs.info(SwingUtilities.getWindowAncestor(this), plan.title(),
                                Lang.t("Тут нічого прибирати — усе на місці використовується."));
                        return;
                    }
                    // Example message: a plan with 12 paths and 300 MB reads "Will delete 12
                    // objects and free about 300 MB", followed by a note that the files can be
                    // downloaded again.
                    String msg = Lang.t("Буде видалено ") + plan.paths().size()
                            + Lang.t(" об'єктів і звільнено близько ") + Theme.humanBytes(plan.bytes()) + ".\n"
                            + Lang.t("Ці файли за потреби завантажаться знову.");
                    // Declining returns without touching the disk. Only confirmation starts the
                    // deleting thread.
                    if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), plan.title(), msg, Lang.t("Видалити"))) return;
                    Thread t2 = new Thread(() -> {
                        // Disk.apply returns the bytes it freed, which may differ from the plan's
                        // estimate.
                        long freed = Disk.apply(plan);
                        log.accept(Lang.t("Звільнено ") + Theme.humanBytes(freed) + " (" + plan.title() + ")");
                        // Setting both timestamps to 0 forces a new measurement, since now minus 0
                        // is always larger than the 60-second limit.
                        usageAt = 0; diskAt = 0;
                        // Refreshes both the breakdown and the folder card's total, because one
                        // cleanup changes both numbers.
                        Ui.later(() -> { refreshBreakdown(total); updateDisk(); });
                    }, "disk-clean");
                    t2.setDaemon(true);
                    t2.start();
                });
            }, "disk-plan");
            t.setDaemon(true);
            t.start();
        });
        return b;
    }

    // ── мережа ──────────────────────────────────────────────────────────────

    private JComponent networkCard() {
        Ui.Card card = card(Lang.t("Мережа"));

        // Тип проксі, адреса й порт.
        JPanel h = row();
        // Maps the stored type to a segment: "http" gives 1, "socks" gives 2, and anything else
        // gives 0, meaning no proxy.
        Ui.Segment type = new Ui.Segment(
                new String[]{Lang.t("Без проксі"), "HTTP", "SOCKS"},
                "http".equals(settings.proxyType) ? 1 : "socks".equals(settings.proxyType) ? 2 : 0);
        type.setPreferredSize(new Dimension(330, 34));
        type.setMaximumSize(new Dimension(330, 34));
        Ui.Field host = new Ui.Field(Lang.t("адреса проксі"), 18);
        Ui.Field port = new Ui.Field(Lang.t("порт"), 6);
        host.setText(settings.proxyHost);
        // A stored port of 0 or less is shown as empty.
        port.setText(settings.proxyPort > 0 ? String.valueOf(settings.proxyPort) : "");
        host.setMaximumSize(new Dimension(240, 38));
        port.setMaximumSize(new Dimension(100, 38));
        h.add(type);
        h.add(Box.createHorizontalStrut(12));
        h.add(host);
        h.add(Box.createHorizontalStrut(8));
        h.add(port);
        h.add(Box.createHorizontalGlue());
        card.add(h);
        card.add(Box.createVerticalStrut(10));

        // Логін і пароль.
        JPanel c = row();
        Ui.Field user = new Ui.Field(Lang.t("користувач (не обов'язково)"), 14);
        Ui.Field pass = new Ui.Field(Lang.t("пароль (не обов'язково)"), 14);
        user.setText(settings.proxyUser);
        pass.setText(settings.proxyPassword);
        user.setMaximumSize(new Dimension(240, 38));
        pass.setMaximumSize(new Dimension(240, 38));
        c.add(user);
        c.add(Box.createHorizontalStrut(8));
        c.add(pass);
        c.add(Box.createHorizontalStrut(12));
        // Проксі застосовується лише кнопкою, а не з кожною правкою.
        Runnable apply = () -> {
            // Reads every field at the moment of the click, so edits have no effect until Apply.
            // Segment 0, and any unexpected index, stores "none".
            settings.proxyType = switch (type.getSelected()) {
                case 1 -> "http";
                case 2 -> "socks";
                default -> "none";
            };
            settings.proxyHost = host.getText().trim();
            settings.proxyPort = parseInt(port.getText());
            settings.proxyUser = user.getText().trim();
            // The password is stored as typed, while host and user are trimmed.
            settings.proxyPassword = pass.getText();
            settings.save();
            // Runs after save with the values just stored, so the live proxy matches what was
            // saved.
            Http.configureProxy(settings.proxyType, settings.proxyHost, settings.proxyPort,
                    settings.proxyUser, settings.proxyPassword);
            // The log line names the type, host and port, or says the proxy is off.
            log.accept("none".equals(settings.proxyType)
                    ? Lang.t("Проксі вимкнено.")
                    : Lang.t("Проксі увімкнено: ") + settings.proxyType + " " + settings.proxyHost + ":" + settings.proxyPort);
        };
        Ui.Btn save = new Ui.Btn(Lang.t("Застосувати"), Ui.Kind.PRIMARY, apply);
        save.fixed(150, 38);
        c.add(save);
        c.add(Box.createHorizontalGlue());
        card.add(c);
        card.add(Box.createVerticalStrut(8));

        card.add(hint(Lang.t("Проксі використовується для завантаження версій і входу в Microsoft. ")
                + Lang.t("SOCKS вмикається через системні властивості Java, тож діє на весь застосунок.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        return card;
    }

    // ── хмара ───────────────────────────────────────────────────────────────

    private JComponent cloudCard() {
        Ui.Card card = card(Lang.t("Бекап у хмару"));

        JPanel row = row();
        // Saved on every edit like the other path fields, trimmed.
        Ui.Field cloudDir = new Ui.Field(Lang.t("тека Google Drive, OneDrive або Dropbox на цьому комп'ютері"), 30);
        cloudDir.setText(settings.cloudDir);
        cloudDir.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        onEdit(cloudDir, s -> settings.cloudDir = s.trim());
        row.add(cloudDir);

        row.add(Box.createHorizontalStrut(8));
        Ui.Btn browse = new Ui.Btn(Lang.t("Огляд"), Ui.Kind.SOFT, () -> {
            Path picked = FilePicker.folder(this, Lang.t("Тека хмари (Google Drive, OneDrive, Dropbox)"), false);
            if (picked != null) cloudDir.setText(picked.toAbsolutePath().toString());
        });
        browse.size(38, 18);
        row.add(browse);
        row.add(Box.createHorizontalStrut(8));
        // Created before the buttons but styled and filled further down. The backup-now button
        // does not refresh it, so it shows the time read when the card was built.
        JLabel last = new JLabel();
        // Delegates to onCloudBackupNow; with no callback set the button does nothing.
        Ui.Btn go = new Ui.Btn(Lang.t("Зробити зараз"), Ui.Kind.PRIMARY, () -> {
            if (onCloudBackupNow != null) onCloudBackupNow.run();
        });
        go.size(38, 18);
        row.add(go);
        card.add(row);
        card.add(Box.createVerticalStrut(10));

        // Коли робити бекап і скільки архівів тримати.
        JPanel sched = row();
        sched.add(label(Lang.t("Коли")));
        sched.add(Box.createHorizontalStrut(12));
        // Derives the segment from two settings, with after-game winning. Examples: after-game on
        // gives 1; otherwise 24 or more hours gives 3, 12 gives 2, and 0 gives 0.
        int when = settings.cloudAfterGame ? 1
                : settings.cloudEveryHours >= 24 ? 3
                : settings.cloudEveryHours > 0 ? 2 : 0;
        Ui.Segment plan = new Ui.Segment(
                new String[]{Lang.t("Вручну"), Lang.t("Після гри"), Lang.t("Кожні 6 год"), Lang.t("Щодня")}, when);
        plan.setPreferredSize(new Dimension(520, 34));
        plan.setMaximumSize(new Dimension(520, 34));
        // Both fields are written from one index, so choosing "every 6 h" also clears after-game.
        // A stored 12 becomes 6 once that segment is clicked.
        plan.onChange(v -> {
            settings.cloudAfterGame = v == 1;
            settings.cloudEveryHours = v == 2 ? 6 : v == 3 ? 24 : 0;
            settings.save();
        });
        sched.add(plan);
        sched.add(Box.createHorizontalStrut(20));
        sched.add(label(Lang.t("Тримати")));
        sched.add(Box.createHorizontalStrut(10));
        // Lookup from segment index to archive count.
        int[] keepMark = {3, 5, 10};
        // Rounds the stored count to a segment: 3 or less gives 0, 4 or 5 gives 1, and above 5
        // gives 2. So a stored 4 shows as "5" but stays 4 until clicked.
        int kept = settings.cloudKeep <= 3 ? 0 : settings.cloudKeep <= 5 ? 1 : 2;
        Ui.Segment keep = new Ui.Segment(new String[]{"3", "5", "10"}, kept);
        keep.setPreferredSize(new Dimension(160, 34));
        keep.setMaximumSize(new Dimension(160, 34));
        keep.onChange(v -> {
            settings.cloudKeep = keepMark[v];
            settings.save();
        });
        sched.add(keep);
        sched.add(Box.createHorizontalGlue());
        card.add(sched);
        card.add(Box.createVerticalStrut(10));

        JPanel servers = row();
        Ui.Toggle with = new Ui.Toggle(settings.cloudServers);
        with.onChange(on -> { settings.cloudServers = on; settings.save(); });
        servers.add(with);
        servers.add(Box.createHorizontalStrut(12));
        servers.add(label(Lang.t("Разом зі світами серверів (лише зупинених)")));
        servers.add(Box.createHorizontalGlue());
        card.add(servers);
        card.add(Box.createVerticalStrut(8));

        last.setFont(Theme.SMALL_B);
        last.setForeground(Theme.ACCENT);
        last.setAlignmentX(LEFT_ALIGNMENT);
        // A single space when there is no backup keeps the label's height. Otherwise the time is
        // formatted as day.month.year hours:minutes in the system zone.
        last.setText(settings.cloudLast <= 0 ? " "
                : Lang.t("Останній бекап: ")
                + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(
                        Instant.ofEpochMilli(settings.cloudLast).atZone(ZoneId.systemDefault())));
        card.add(last);
        card.add(Box.createVerticalStrut(6));

        card.add(hint(Lang.t("Лаунчер кладе архіви світів у теку RenvoTor усередині вказаної, а в хмару їх відвозить програма Google Drive, OneDrive чи Dropbox. ")
                + Lang.t("Світи, що не змінювалися з останнього бекапу, вдруге не пакуються.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 260));
        return card;
    }

    // ── ШІ ──────────────────────────────────────────────────────────────────

    private JComponent aiCard() {
        Ui.Card card = card(Lang.t("ШІ-помічник"));

        JPanel row = row();
        row.add(label(Lang.t("Модель")));
        row.add(Box.createHorizontalStrut(12));
        // Each row pairs a model id at [0] with its display name at [1]. The segment shows names
        // and the handler stores ids.
        String[][] models = AiConfig.MODELS;
        String[] names = new String[models.length];
        // Stays 0 when AiConfig.model() matches no row, so the first model is highlighted without
        // being applied.
        int chosen = 0;
        for (int i = 0; i < models.length; i++) {
            names[i] = models[i][1];
            if (models[i][0].equals(AiConfig.model())) chosen = i;
        }
        Ui.Segment seg = new Ui.Segment(names, chosen);
        seg.setPreferredSize(new Dimension(420, 34));
        seg.setMaximumSize(new Dimension(420, 34));
        // Goes straight to AiConfig.setModel; this handler does not call settings.save.
        seg.onChange(v -> {
            AiConfig.setModel(models[v][0]);
            log.accept(Lang.t("Модель помічника: ") + models[v][1]);
        });
        row.add(seg);
        row.add(Box.createHorizontalGlue());
        card.add(row);
        card.add(Box.createVerticalStrut(8));

        JPanel srv = row();
        srv.add(label(Lang.t("Сервер моделі")));
        srv.add(Box.createHorizontalStrut(12));
        Ui.Field url = new Ui.Field("http://127.0.0.1:11434/v1", 26);
        url.setText(AiConfig.url());
        url.setMaximumSize(new Dimension(360, 38));
        // Зберегти адресу й показати її такою, як її записано.
        Runnable save = () -> { AiConfig.setUrl(url.getText()); url.setText(AiConfig.url()); };
        // The address is committed on Enter, on focus loss, and at the start of a check. The field
        // then shows AiConfig.url() as it was stored.
        url.addActionListener(e -> save.run());
        url.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) { save.run(); }
        });
        srv.add(url);
        srv.add(Box.createHorizontalStrut(8));
        JLabel state = new JLabel(" ");
        state.setFont(Theme.SMALL);
        state.setForeground(Theme.TEXT_DIM);
        Ui.Btn check = new Ui.Btn(Lang.t("Перевірити"), Ui.Kind.SOFT, null);
        check.setAction(() -> {
            // The field is committed first, so the probe targets what the user sees.
            save.run();
            state.setForeground(Theme.TEXT_DIM);
            state.setText(Lang.t("Перевіряємо…"));
            Thread t = new Thread(() -> {
                String text;
                Color color;
                try {
                    // TclAi.models() returns the model names on the server; an IOException from it
                    // becomes the status text in the danger colour.
                    List<String> serverModels = TclAi.models();
                    String model = AiConfig.model();
                    // A name matches either exactly or with ":latest" appended, so "tclai" on the
                    // client matches "tclai:latest" on the server.
                    boolean hasModel = serverModels.contains(model)
                            || serverModels.contains(model + ":latest");
                    text = hasModel ? Lang.t("Помічник готовий")
                            : Lang.t("Сервер відповідає, але моделі немає: ") + AiConfig.model();
                    color = hasModel ? Theme.ACCENT : Theme.DANGER;
                } catch (IOException e) {
                    text = e.getMessage() == null ? e.toString() : e.getMessage();
                    color = Theme.DANGER;
                }
                // Final copies are needed because the Ui.later lambda cannot capture the
                // reassigned locals.
                final String t2 = text;
                final Color c2 = color;
                Ui.later(() -> {
                    state.setText(t2);
                    state.setForeground(c2);
                });
            }, "ai-check");
            t.setDaemon(true);
            t.start();
        });
        check.fixed(140, 38).font(Theme.SMALL_B);
        srv.add(check);
        srv.add(Box.createHorizontalGlue());
        card.add(srv);
        card.add(Box.createVerticalStrut(6));
        state.setAlignmentX(LEFT_ALIGNMENT);
        card.add(state);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("TCL AI працює на вашому комп'ютері через Ollama: чат, розбір падінь, підбір модів, ")
                + Lang.t("збірка за описом і скін із фото. Якщо Ollama ще немає, візьміть її на ollama.com, ")
                + Lang.t("а тоді виконайте «ollama create tclai». ")
                + Lang.t("Помічник прив'язаний до профілю: без преміуму доступні чат і розбір падінь, десять запитів на день.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 260));
        return card;
    }

    // ── безпека й логи ──────────────────────────────────────────────────────

    private JComponent securityCard() {
        Ui.Card card = card(Lang.t("Безпека та логи"));

        JPanel encrypt = row();
        Ui.Toggle enc = new Ui.Toggle(settings.encryptAccounts);
        // Order: store, save, notify the owner, then log, so onEncryptionChanged sees the saved
        // flag.
        enc.onChange(on -> {
            settings.encryptAccounts = on;
            settings.save();
            if (onEncryptionChanged != null) onEncryptionChanged.accept(on);
            log.accept(on ? Lang.t("Файл акаунтів зашифровано.") : Lang.t("Шифрування акаунтів вимкнено."));
        });
        encrypt.add(enc);
        encrypt.add(Box.createHorizontalStrut(12));
        encrypt.add(label(Lang.t("Шифрувати збережені токени Microsoft")));
        encrypt.add(Box.createHorizontalGlue());
        card.add(encrypt);
        card.add(Box.createVerticalStrut(10));

        JPanel logs = row();
        Ui.Toggle keep = new Ui.Toggle(settings.saveGameLogs);
        keep.onChange(on -> { settings.saveGameLogs = on; settings.save(); });
        logs.add(keep);
        logs.add(Box.createHorizontalStrut(12));
        logs.add(label(Lang.t("Зберігати логи гри у файл")));
        logs.add(Box.createHorizontalStrut(18));
        Ui.Btn open = new Ui.Btn(Lang.t("Відкрити теку логів"), Ui.Kind.GHOST, () -> {
            try {
                // Тека логів може ще не існувати.
                Path dir = Dirs.root().resolve("logs");
                // The logs folder is under Dirs.root(), not the game folder chosen above, and is
                // created first because the open call needs an existing path.
                Files.createDirectories(dir);
                Desktop.getDesktop().open(dir.toFile());
            } catch (IOException | RuntimeException e) {
                log.accept(Lang.t("Не вдалося відкрити теку логів: ") + e.getMessage());
            }
        });
        open.fixed(190, 34).font(Theme.SMALL_B);
        logs.add(open);
        logs.add(Box.createHorizontalGlue());
        card.add(logs);
        card.add(Box.createVerticalStrut(10));

        JPanel perfRow = row();
        Ui.Toggle perfToggle = new Ui.Toggle(settings.measurePerformance);
        perfToggle.onChange(on -> { settings.measurePerformance = on; settings.save(); });
        perfRow.add(perfToggle);
        perfRow.add(Box.createHorizontalStrut(12));
        perfRow.add(label(Lang.t("Заміряти FPS, пам'ять і процесор у грі (для «Статистики»)")));
        perfRow.add(Box.createHorizontalGlue());
        card.add(perfRow);
        card.add(Box.createVerticalStrut(10));

        JPanel autoRow = row();
        Ui.Toggle autoToggle = new Ui.Toggle(settings.autoLaunch);
        autoToggle.onChange(on -> { settings.autoLaunch = on; settings.save(); });
        autoRow.add(autoToggle);
        autoRow.add(Box.createHorizontalStrut(12));
        autoRow.add(label(Lang.t("Одразу запускати активну збірку при старті лаунчера")));
        autoRow.add(Box.createHorizontalGlue());
        card.add(autoRow);
        card.add(Box.createVerticalStrut(10));

        JPanel multiRow = row();
        Ui.Toggle multiToggle = new Ui.Toggle(settings.multipleGames);
        multiToggle.onChange(on -> { settings.multipleGames = on; settings.save(); });
        multiRow.add(multiToggle);
        multiRow.add(Box.createHorizontalStrut(12));
        multiRow.add(label(Lang.t("Дозволяти кілька копій гри одночасно")));
        multiRow.add(Box.createHorizontalGlue());
        card.add(multiRow);
        card.add(Box.createVerticalStrut(10));

        JPanel modRow = row();
        Ui.Toggle modToggle = new Ui.Toggle(settings.checkModUpdates);
        modToggle.onChange(on -> { settings.checkModUpdates = on; settings.save(); });
        modRow.add(modToggle);
        modRow.add(Box.createHorizontalStrut(12));
        modRow.add(label(Lang.t("Перед запуском питати про оновлення модів")));
        modRow.add(Box.createHorizontalGlue());
        card.add(modRow);
        card.add(Box.createVerticalStrut(10));

        JPanel tip = row();
        Ui.Toggle tipToggle = new Ui.Toggle(settings.trayNotices);
        tipToggle.onChange(on -> { settings.trayNotices = on; settings.save(); });
        tip.add(tipToggle);
        tip.add(Box.createHorizontalStrut(12));
        tip.add(label(Lang.t("Спливні повідомлення біля годинника (заявки, сервер, падіння)")));
        tip.add(Box.createHorizontalGlue());
        card.add(tip);
        card.add(Box.createVerticalStrut(10));
        JPanel quietRow = row();
        Ui.Toggle quietToggle = new Ui.Toggle(settings.quietMode);
        quietToggle.setName("quiet");
        // Besides saving, quiet mode is reported to onQuietChanged, which lets the owner sync its
        // other controls.
        quietToggle.onChange(on -> {
            settings.quietMode = on;
            settings.save();
            if (onQuietChanged != null) onQuietChanged.accept(on);
        });
        quietRow.add(quietToggle);
        quietRow.add(Box.createHorizontalStrut(12));
        quietRow.add(label(Lang.t("Тихий режим — жодних спливних вікон і звуків")));
        quietRow.add(Box.createHorizontalGlue());
        card.add(quietRow);
        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("У тихому режимі сповіщення нікуди не зникають — вони так само ")
                + Lang.t("лягають у вкладку «Сповіщення», просто мовчки. Його ж вмикає ")
                + Lang.t("дзвіночок у заголовку вікна.")));

        card.add(Box.createVerticalStrut(14));
        JPanel archive = row();
        Ui.Btn export = new Ui.Btn(Lang.t("Зберегти все в архів"), Ui.Kind.SOFT,
                () -> TransferDialog.export(SwingUtilities.getWindowAncestor(this), log));
        export.fixed(220, 38).font(Theme.SMALL_B);
        // Restore gets the window, the log and null as its third argument; export gets only the
        // window and the log.
        Ui.Btn restore = new Ui.Btn(Lang.t("Відновити з архіву"), Ui.Kind.SOFT,
                () -> TransferDialog.restore(SwingUtilities.getWindowAncestor(this), log, null));
        restore.fixed(220, 38).font(Theme.SMALL_B);
        archive.add(export);
        archive.add(Box.createHorizontalStrut(10));
        archive.add(restore);
        archive.add(Box.createHorizontalGlue());
        card.add(archive);
        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("Один архів з усім своїм: збірки, друзі, статистика, світи й сервери. ")
                + Lang.t("Версії гри та Java в нього не йдуть — вони качаються самі.")));
        card.add(Box.createVerticalStrut(8));

        card.add(hint(Lang.t("Шифрування прив'язане до ключа у теці лаунчера, доступного лише вашому ")
                + Lang.t("обліковому запису: інший користувач комп'ютера токенів не прочитає. ")
                + Lang.t("Від програм, запущених від вашого імені, це не захищає.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 575));
        return card;
    }

    // ── додатково ───────────────────────────────────────────────────────────

    private JComponent advancedCard() {
        Ui.Card card = card(Lang.t("Для досвідчених"));

        card.add(label(Lang.t("Аргументи JVM")));
        card.add(Box.createVerticalStrut(6));
        Ui.Field jvm = new Ui.Field(Lang.t("аргументи JVM"), 40);
        jvm.setText(settings.jvmArgs);
        jvm.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        jvm.setAlignmentX(LEFT_ALIGNMENT);
        // JVM arguments are stored as typed, unlike the trimmed fields elsewhere on this page.
        onEdit(jvm, s -> settings.jvmArgs = s);
        card.add(jvm);
        card.add(Box.createVerticalStrut(12));

        JPanel msRow = row();
        Ui.Field clientId = new Ui.Field(Lang.t("власний Azure client_id (не обов'язково)"), 30);
        clientId.setText(settings.msClientId);
        clientId.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // A trimmed client id. The hint says an empty one means the default public identifier.
        onEdit(clientId, s -> settings.msClientId = s.trim());
        msRow.add(clientId);

        // Скільки файлів качати разом — від 1 (по одному) до 32.
        msRow.add(Box.createHorizontalStrut(8));
        // Range 1 to 32 in steps of 1, starting from the stored value, for the number of
        // simultaneous downloads.
        Ui.Slider threads = new Ui.Slider(1, 32, 1, settings.downloadThreads);
        threads.setMaximumSize(new Dimension(160, 30));
        threads.setPreferredSize(new Dimension(160, 30));
        JLabel threadsLabel = label(Lang.t("потоків: ") + settings.downloadThreads);
        // Store, update the caption, save; the caption always shows the value just stored.
        threads.onChange(v -> {
            settings.downloadThreads = v;
            threadsLabel.setText(Lang.t("потоків: ") + v);
            settings.save();
        });
        msRow.add(threads);
        msRow.add(Box.createHorizontalStrut(8));
        msRow.add(threadsLabel);

        card.add(msRow);
        card.add(Box.createVerticalStrut(10));
        card.add(hint(Lang.t("Порожній client_id — використовується публічний ідентифікатор офіційного лаунчера. ")
                + Lang.t("Якщо реєструєте власний застосунок в Azure, увімкніть у ньому «Allow public client flows» ")
                + Lang.t("і додайте дозвіл XboxLive.signin.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
        return card;
    }
}
