/*
 * Builds and shows the settings dialog for one profile, as six pages: general, resources with
 * window and server, mods, resource packs, shaders and sharing. The pages sit in a CardLayout, and
 * a column of buttons on the left switches between them. Every control is seeded from the
 * profile's fields when the dialog opens. Nothing is written back until Save copies every control
 * into the profile, creates the folder's mods subfolder if a folder is set, and calls
 * profiles.save(). Export, duplicate and .mrpack packing act at once instead; packing runs on a
 * background thread and restores its button through Ui.later.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModpackExport;
import renvotor.ui.Ui.Btn;
import renvotor.ui.Ui.Field;
import renvotor.ui.Ui.Kind;
import renvotor.ui.Ui.Segment;
import renvotor.ui.Ui.Slider;
import renvotor.ui.Ui.Toggle;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ProfileSettingsDialog {

    private ProfileSettingsDialog() { }

    /**
     * Returns the flag read once setVisible(true) returns. It is true if Save ran, or if a
     * duplicate was added to profiles, even when the dialog was then closed.
     */
    public static boolean show(Window owner, Profile profile, Profiles profiles,
                               Settings settings, Consumer<String> log) {
        // A one-element array, so the Save and Duplicate lambdas can set it; a plain local
        // captured by a lambda would have to be effectively final.
        boolean[] saved = {false};

        // ── Загальне ───────────────────────────────────────────────────
        JPanel general = section();
        // field() adds a label-and-field row to general and returns the field, which Save reads
        // later.
        Field name = field(general, Lang.t("Назва"), profile.name, Lang.t("назва збірки"));
        Field note = field(general, Lang.t("Нотатка"), profile.note, Lang.t("для чого ця збірка, які моди…"));

        JPanel row = row();
        row.add(caption(Lang.t("Колір мітки")));
        row.add(Box.createHorizontalStrut(12));
        // The preview takes the profile's name as it is when the dialog opens, so only the colour
        // follows the slider.
        HuePreview preview = new HuePreview(profile.hue, profile.name);
        // The range is 0–359 in steps of 1. Moving the slider only repaints the preview; its value
        // reaches profile.hue only on Save.
        Slider hue = new Slider(0, 359, 1, profile.hue);
        hue.setMaximumSize(new Dimension(260, 30));
        hue.setPreferredSize(new Dimension(260, 30));
        hue.onChange(preview::setHue);
        row.add(hue);
        row.add(Box.createHorizontalStrut(12));
        row.add(preview);
        row.add(Box.createHorizontalStrut(24));
        Toggle favorite = new Toggle(profile.favorite);
        row.add(favorite);
        row.add(Box.createHorizontalStrut(10));
        row.add(caption(Lang.t("Закріпити вгорі")));
        row.add(Box.createHorizontalGlue());
        general.add(row);

        // ── Тека збірки ────────────────────────────────────────────────
        general.add(Box.createVerticalStrut(14));
        general.add(header(Lang.t("Тека збірки")));
        general.add(Box.createVerticalStrut(6));

        JPanel foldRow = row();
        Field gameDirField = new Field(Lang.t("порожньо — спільна тека з іншими версіями"), 26);
        // An empty gameDir stays empty, and Save keeps it empty after trimming.
        gameDirField.setText(profile.gameDir);
        gameDirField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        foldRow.add(gameDirField);
        foldRow.add(Box.createHorizontalStrut(8));
        // A null from the picker means nothing was chosen, and the field is left as it was.
        // Otherwise it gets the absolute path.
        Btn browse = new Btn(Lang.t("Огляд"), Kind.SOFT, () -> {
            Path picked = FilePicker.folder(general, Lang.t("Тека збірки"), false);
            if (picked != null) gameDirField.setText(picked.toAbsolutePath().toString());
        });
        browse.size(38, 16);
        foldRow.add(browse);
        foldRow.add(Box.createHorizontalStrut(8));
        // This only fills the field with the path from profiles.isolatedDirFor. The folder is
        // created when Save makes its mods subfolder.
        Btn isolate = new Btn(Lang.t("Створити свою"), Kind.GHOST, () ->
                gameDirField.setText(profiles.isolatedDirFor(profile).toAbsolutePath().toString()));
        isolate.size(38, 16);
        foldRow.add(isolate);
        foldRow.add(Box.createHorizontalStrut(8));
        // Opens the folder from the profile as stored, through resolvedDir, not the text currently
        // in the field. The folder is created first so there is something to open. Both
        // IOException and runtime failures from Desktop go to log.
        Btn openFolder = new Btn(Lang.t("Відкрити"), Kind.GHOST, () -> {
            try {
                Path dir = profile.resolvedDir(settings);
                Files.createDirectories(dir);
                Desktop.getDesktop().open(dir.toFile());
            } catch (IOException | RuntimeException e) {
                log.accept(Lang.t("Не вдалося відкрити теку: ") + e.getMessage());
            }
        });
        openFolder.size(38, 16);
        foldRow.add(openFolder);
        general.add(foldRow);

        general.add(Box.createVerticalStrut(8));
        general.add(hint(Lang.t("Порожня тека означає спільну з іншими версіями: світи й моди ")
                + Lang.t("змішаються з рештою. Своя тека — це окремі saves, mods і налаштування.")));

        // Checked once at open: the crash-report section exists only if CrashReportsDialog.any
        // finds reports, and is not refreshed while the dialog is up.
        Path profileDir = profile.resolvedDir(settings);
        if (CrashReportsDialog.any(profileDir)) {
            general.add(Box.createVerticalStrut(14));
            general.add(header(Lang.t("Звіти про падіння")));
            general.add(Box.createVerticalStrut(6));

            JPanel crashRow = row();
            Btn crashes = new Btn(Lang.t("Показати звіти"), Kind.SOFT, () ->
                    CrashReportsDialog.show(owner, profileDir, log));
            crashes.fixed(220, 40);
            crashRow.add(crashes);
            crashRow.add(Box.createHorizontalGlue());
            general.add(crashRow);

            general.add(Box.createVerticalStrut(8));
            general.add(hint(Lang.t("Гра складає їх у crash-reports і сама ніколи не прибирає. ")
                    + Lang.t("Відкриваються вони тут же, у лаунчері — разом із пошуком по тексту.")));
        }

        // ── Ресурси та вікно ───────────────────────────────────────────
        JPanel java = section();

        JPanel ramRow = row();
        JLabel ramValue = caption(ramText(profile.ramMb, settings.ramMb));
        // The cap is the machine's memory minus 1024, rounded down to a multiple of 512, and never
        // below 4096. Example: 16000 MB gives 14976 / 512 = 29, times 512 = 14848. A machine with
        // 4096 MB gives 3072, which is raised to 4096. An unknown total (≤ 0) gives 16384.
        int ramMax = Math.max(4096, OS.totalRamMb() > 0 ? (OS.totalRamMb() - 1024) / 512 * 512 : 16384);
        // The range is 0 to ramMax in steps of 512; 0 means use the global setting. A stored value
        // above the cap starts at the cap, and Save then stores the cap.
        Slider ram = new Slider(0, ramMax, 512, Math.min(profile.ramMb, ramMax));
        ram.setMaximumSize(new Dimension(300, 30));
        ram.setPreferredSize(new Dimension(300, 30));
        ram.onChange(v -> ramValue.setText(ramText(v, settings.ramMb)));
        // Rewrites the label from the slider's own value, so it matches once the start value has
        // been clamped.
        ramValue.setText(ramText(ram.get(), settings.ramMb));
        ramRow.add(caption(Lang.t("Пам'ять"))); ramRow.add(Box.createHorizontalStrut(12));
        ramRow.add(ram); ramRow.add(Box.createHorizontalStrut(12));
        ramRow.add(ramValue); ramRow.add(Box.createHorizontalGlue());
        java.add(ramRow);
        java.add(Box.createVerticalStrut(10));

        // A null path or argument string shows as an empty field; field() substitutes "".
        Field javaPath = field(java, Lang.t("Своя Java"), profile.javaPath,
                Lang.t("порожньо — як у налаштуваннях"));
        Field jvmArgs = field(java, Lang.t("Свої аргументи JVM"), profile.jvmArgs,
                Lang.t("порожньо — як у налаштуваннях"));
        java.add(Box.createVerticalStrut(6));
        java.add(hint(Lang.t("Нуль пам'яті означає «як у налаштуваннях». Більше — не завжди краще: ")
                + Lang.t("грі потрібна не вся пам'ять машини, а решта потрібна системі.")));

        JPanel winRow = row();
        Field width = new Field(Lang.t("ширина"), 6);
        Field height = new Field(Lang.t("висота"), 6);
        // A zero or negative size shows as blank. On Save, integer() turns blank text back into 0.
        width.setText(profile.windowWidth > 0 ? String.valueOf(profile.windowWidth) : "");
        height.setText(profile.windowHeight > 0 ? String.valueOf(profile.windowHeight) : "");
        width.setMaximumSize(new Dimension(110, 38));
        height.setMaximumSize(new Dimension(110, 38));
        winRow.add(caption(Lang.t("Розмір вікна"))); winRow.add(Box.createHorizontalStrut(12));
        winRow.add(width); winRow.add(Box.createHorizontalStrut(8));
        winRow.add(height); winRow.add(Box.createHorizontalStrut(20));

        // The three-state Boolean maps to an index: null → 0, FALSE → 1, TRUE → 2. The switch in
        // Save reverses this mapping.
        Segment mode = new Segment(new String[]{
                Lang.t("Як у налаштуваннях"), Lang.t("Вікно"), Lang.t("Повний екран") },
                profile.fullscreen == null ? 0 : profile.fullscreen ? 2 : 1);
        mode.setPreferredSize(new Dimension(330, 34));
        mode.setMaximumSize(new Dimension(330, 34));
        winRow.add(mode);
        winRow.add(Box.createHorizontalGlue());
        java.add(Box.createVerticalStrut(14));
        java.add(header(Lang.t("Вікно та сервер")));
        java.add(Box.createVerticalStrut(6));
        java.add(winRow);
        java.add(Box.createVerticalStrut(10));

        JPanel serverRow = row();
        Field server = new Field(Lang.t("адреса сервера"), 20);
        // "25565" is only the placeholder. The port is kept as a trimmed string and is not checked
        // to be a number.
        Field port = new Field("25565", 6);
        server.setText(profile.serverAddress);
        port.setText(profile.serverPort);
        server.setMaximumSize(new Dimension(320, 38));
        port.setMaximumSize(new Dimension(110, 38));
        serverRow.add(caption(Lang.t("Одразу на сервер")));
        serverRow.add(Box.createHorizontalStrut(12));
        serverRow.add(server);
        serverRow.add(Box.createHorizontalStrut(8));
        serverRow.add(port);
        serverRow.add(Box.createHorizontalGlue());
        java.add(serverRow);
        java.add(Box.createVerticalStrut(8));
        java.add(hint(Lang.t("Вписана адреса означає, що гра піде на цей сервер одразу після ")
                + Lang.t("запуску, без головного меню.")));

        // ── Моди, паки, шейдери ────────────────────────────────────────
        Path dir = profile.resolvedDir(settings);
        String game = InstalledMods.gameVersion(profile);
        LoaderKind loader = LoaderKind.detect(profile.versionId);

        ProfileModsPanel mods = new ProfileModsPanel(dir, game, loader, "mod", log);
        ProfileModsPanel packs = new ProfileModsPanel(dir, game, loader, "resourcepack", log);
        ProfileModsPanel shaders = new ProfileModsPanel(dir, game, loader, "shader", log);

        // ── Перенесення ────────────────────────────────────────────────
        JPanel share = section();
        share.add(header(Lang.t("Поділитися збіркою")));
        share.add(Box.createVerticalStrut(8));

        JPanel shareRow = row();
        // Writes the profile as currently stored. Edits made in this dialog and not yet saved are
        // not in the file, because they reach the profile only on Save. A null from the picker
        // cancels.
        Btn export = new Btn(Lang.t("Експорт…"), Kind.SOFT, () -> {
            Path out = FilePicker.save(share, Lang.t("Експорт…"),
                    profile.folderName() + ".tcprofile.json");
            if (out == null) return;
            try {
                profiles.export(profile, out);
                log.accept(Lang.t("Збірку експортовано: ") + out);
            } catch (IOException e) {
                log.accept(Lang.t("Не вдалося експортувати: ") + e.getMessage());
            }
        });
        export.fixed(180, 40);
        shareRow.add(export);
        shareRow.add(Box.createHorizontalStrut(8));

        // Модпак пакується фоном, тому кнопку блокуємо до відповіді потоку.
        Btn pack = new Btn(Lang.t("У .mrpack…"), Kind.SOFT, null);
        pack.fixed(180, 40);
        pack.setAction(() -> exportPack(share, pack, profile, settings, log));
        shareRow.add(pack);
        shareRow.add(Box.createHorizontalStrut(8));
        // The copy is added to the list at once, regardless of whether this dialog is later saved
        // or closed, and counts as a change, so the list shows it.
        Btn duplicate = new Btn(Lang.t("Дублювати збірку"), Kind.GHOST, () -> {
            Profile copy = profile.duplicate();
            // An isolated source gives the copy a folder of its own, not a share of the source's.
            if (copy.isolated()) copy.gameDir = Dirs.ensure(profiles.isolatedDirFor(copy)).toAbsolutePath().toString();
            profiles.add(copy);
            saved[0] = true;
            log.accept(Lang.t("Створено копію збірки: ") + copy.name);
            Dialogs.info(owner, Lang.t("Копію створено"),
                    Lang.t("Збірка «") + copy.name + Lang.t("» з'явилася у списку. ")
                            + Lang.t("Тека й моди в неї свої — файли не копіювалися."));
        });
        duplicate.fixed(220, 40);
        shareRow.add(duplicate);
        shareRow.add(Box.createHorizontalGlue());
        share.add(shareRow);
        share.add(Box.createVerticalStrut(10));
        share.add(hint(Lang.t("Експорт — це один json із параметрами збірки: версія, завантажувач, ")
                + Lang.t("пам'ять. Модів у ньому немає. .mrpack — навпаки, повний модпак зі списком ")
                + Lang.t("модів, який зрозуміють і інші лаунчери. Дублікат бере лише параметри: ")
                + Lang.t("тека й моди в копії свої.")));

        // ── Оболонка: меню ліворуч, жодних табів ───────────────────────
        CardLayout cardLayout = new CardLayout();
        JPanel cards = new JPanel(cardLayout);
        cards.setOpaque(false);

        // The order of this list fixes the order of the rail and which card shows first. Each id
        // is the CardLayout key for its card.
        List<Nav> navs = List.of(
                new Nav("main", Lang.t("Загальне"), general, false),
                new Nav("resources", Lang.t("Ресурси"), java, false),
                new Nav("mods", Lang.t("Моди"), mods, true),
                new Nav("packs", Lang.t("Ресурспаки"), packs, true),
                new Nav("shaders", Lang.t("Шейдери"), shaders, true),
                new Nav("share", Lang.t("Перенести"), share, false));

        JPanel rail = new JPanel();
        rail.setOpaque(false);
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setPreferredSize(new Dimension(200, 100));
        rail.setMaximumSize(new Dimension(200, Integer.MAX_VALUE));
        List<Btn> items = new ArrayList<>();

        for (Nav nav : navs) {
            JPanel card = new JPanel(new BorderLayout());
            card.setOpaque(false);
            // Панелі, що самі заповнюють висоту, йдуть як є; решта —
            // притиснута догори у власній прокрутці.
            card.add(nav.fill() ? nav.body() : Ui.scroll(top(nav.body())), BorderLayout.CENTER);
            cards.add(card, nav.id());

            Btn item = new Btn(nav.title(), Kind.GHOST, null);
            item.fixed(190, 40).font(Theme.BODY_B);
            item.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Resets every rail button to GHOST and then marks the clicked one SOFT, so only one
            // ever looks selected.
            item.setAction(() -> {
                cardLayout.show(cards, nav.id());
                for (Btn other : items) other.setKind(Kind.GHOST);
                item.setKind(Kind.SOFT);
            });
            items.add(item);
            rail.add(item);
            rail.add(Box.createVerticalStrut(2));
        }
        // CardLayout shows the first card added, so the first rail button is highlighted to match
        // it.
        items.get(0).setKind(Kind.SOFT);
        rail.add(Box.createVerticalGlue());

        JPanel shell = new JPanel(new BorderLayout(16, 0));
        shell.setOpaque(false);
        shell.add(rail, BorderLayout.WEST);
        shell.add(cards, BorderLayout.CENTER);

        JDialog dialog = Dialogs.custom(owner, Lang.t("Збірка: ") + profile.name, shell, 1120, 740);

        JPanel footer = row();
        footer.setPreferredSize(new Dimension(600, 44));
        footer.add(Box.createHorizontalGlue());
        // Closing writes nothing to the profile. saved stays false unless Duplicate was used.
        Btn cancel = new Btn(Lang.t("Закрити"), Kind.GHOST, dialog::dispose);
        cancel.fixed(150, 42);
        Btn save = new Btn(Lang.t("Зберегти"), Kind.PRIMARY, () -> {
            // A blank name is ignored and the old name kept; any other name is stored trimmed.
            profile.name = name.getText().trim().isEmpty() ? profile.name : name.getText().trim();
            profile.note = note.getText().trim();
            profile.hue = hue.get();
            profile.favorite = favorite.get();

            profile.gameDir = gameDirField.getText().trim();

            profile.ramMb = ram.get();
            profile.javaPath = javaPath.getText().trim();
            profile.jvmArgs = jvmArgs.getText().trim();

            // Non-numeric or negative sizes become 0 through integer().
            profile.windowWidth = integer(width.getText());
            profile.windowHeight = integer(height.getText());
            profile.fullscreen = switch (mode.getSelected()) {
                case 1 -> Boolean.FALSE;
                case 2 -> Boolean.TRUE;
                default -> null;
            };

            profile.serverAddress = server.getText().trim();
            profile.serverPort = port.getText().trim();

            // Creating the mods subfolder also creates the game folder. A failure is only logged,
            // and the save still goes ahead.
            if (!profile.gameDir.isBlank()) {
                try { Files.createDirectories(Path.of(profile.gameDir).resolve("mods")); }
                catch (IOException | RuntimeException e) {
                    log.accept(Lang.t("Не вдалося створити теку збірки: ") + e.getMessage());
                }
            }

            // The profile was changed in place above, so this call persists those edits. Then the
            // flag is set and the dialog closed.
            profiles.save();
            saved[0] = true;
            dialog.dispose();
        });
        save.fixed(180, 42);
        footer.add(cancel);
        footer.add(Box.createHorizontalStrut(10));
        footer.add(save);
        dialog.getContentPane().add(footer, BorderLayout.SOUTH);
        dialog.setVisible(true);
        return saved[0];
    }

    /**
     * With fill true, the body goes into its card directly and takes the full height. With fill
     * false, it is pinned to the top by top() and wrapped in Ui.scroll.
     */
    private record Nav(String id, String title, JComponent body, boolean fill) { }

    /**
     * Пакує збірку у .mrpack фоновим потоком, не заморожуючи вікно,
     * і тримає кнопку зайнятою до відповіді.
     */
    private static void exportPack(JComponent anchor, Btn button, Profile profile,
                                   Settings settings, Consumer<String> log) {
        // The button is off while a pack is being built, so a second click during packing does
        // nothing.
        if (!button.isOn()) return;

        Path out = FilePicker.save(anchor, Lang.t("Куди зберегти модпак"),
                profile.folderName() + ".mrpack");
        if (out == null) return;

        // Turned off before the worker starts. It is turned back on inside the Ui.later callback
        // on both the failure path and the success path.
        button.setOn(false);
        button.setText(Lang.t("Пакуємо…"));
        // Resolved here, on the calling thread, so the callback can attach its dialogs to the
        // window that holds the sharing page.
        Window owner = SwingUtilities.getWindowAncestor(anchor);

        Thread worker = new Thread(() -> {
            ModpackExport.Result[] done = new ModpackExport.Result[1];
            String error = "";
            try {
                // Status and log lines both go to the caller's log; byte progress is ignored.
                done[0] = ModpackExport.export(profile, settings, out, new Progress() {
                    @Override public void status(String text) { log.accept(text); }
                    @Override public void bytes(long got, long total) { }
                    @Override public void log(String text) { log.accept(text); }
                });
            } catch (Exception e) {
                // Falls back to toString when there is no message. This keeps error non-empty on
                // failure, which the callback relies on to tell failure from success.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }

            // Copied into effectively final locals so the Ui.later lambda can capture them; error
            // itself is reassigned and cannot be captured.
            ModpackExport.Result result = done[0];
            String outcome = error;
            // The button and the dialogs are touched only inside this callback, never directly on
            // the worker thread.
            Ui.later(() -> {
                button.setOn(true);
                button.setText(Lang.t("У .mrpack…"));

                // A non-empty outcome means export threw and result is null, so the method returns
                // before reading it.
                if (!outcome.isEmpty()) {
                    log.accept(Lang.t("Не вдалося зібрати модпак: ") + outcome);
                    Dialogs.info(owner, Lang.t("Не вдалося зібрати модпак"), outcome);
                    return;
                }

                // Four lines: mods included as links, mods embedded as files, the pack size from
                // Theme.humanBytes, and then the output path after a blank line.
                String summary = Lang.t("Модів посиланням: ") + result.linked() + "\n"
                        + Lang.t("Файлами всередині: ") + result.embedded() + "\n"
                        + Theme.humanBytes(result.size())
                        + "\n\n" + out;
                log.accept(Lang.t("Модпак зібрано: ") + out);
                Dialogs.info(owner, Lang.t("Модпак зібрано"), summary);
            });
        }, "modpack-export");
        // A daemon thread, so an export still running does not keep the JVM alive after the
        // launcher exits.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A value of zero or less shows the global amount instead. Example: mb 0 with globalMb 4096
     * shows 4.0; mb 6144 shows 6.0.
     */
    private static String ramText(int mb, int globalMb) {
        if (mb <= 0) return String.format(Lang.t("як у налаштуваннях (%.1f ГБ)"), globalMb / 1024.0);
        return String.format(Lang.t("%.1f ГБ"), mb / 1024.0);
    }

    /**
     * The text is trimmed and parsed, and negatives are clamped to 0. Blank text, non-numbers and
     * values beyond int range throw NumberFormatException and give 0. Example: " 1920 " gives
     * 1920, and "-5" gives 0.
     */
    private static int integer(String text) {
        try { return Math.max(0, Integer.parseInt(text.trim())); } catch (NumberFormatException e) { return 0; }
    }

    // ── Розмітка ───────────────────────────────────────────────────────

    private static JPanel section() {
        // A transparent vertical BoxLayout; each page adds rows and struts to it from top to
        // bottom.
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Обгортає панель у BorderLayout і притискає догори, щоб вона не
     * розтягувалася по вертикалі.
     */
    private static JComponent top(JComponent content) {
        // Used for pages with fill false, before they are wrapped in a scroll pane.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(content, BorderLayout.NORTH);
        return wrap;
    }

    /**
     * Left alignment keeps rows flush inside a vertical section. The 42-pixel maximum height stops
     * BoxLayout from stretching a row vertically; the width may grow freely.
     */
    private static JPanel row() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        return row;
    }

    private static JLabel caption(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT_SOFT);
        return label;
    }

    private static JLabel header(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.H3);
        label.setForeground(Theme.ACCENT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Four pixels of top padding separate a header from the content above it.
        label.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        return label;
    }

    private static JLabel hint(String text) {
        // The fixed 620px body width makes the JLabel's HTML wrap long hints onto several lines
        // instead of one wide line.
        JLabel label = new JLabel(Lang.t("<html><body style='width:620px'>" + text + "</body></html>"));
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Підпис зліва фіксованої ширини + відступ + поле фіксованої висоти.
     */
    private static Field field(JPanel to, String label, String value, String ghost) {
        JPanel line = row();
        JLabel name = caption(label);
        name.setPreferredSize(new Dimension(150, 20));
        line.add(name);
        line.add(Box.createHorizontalStrut(12));
        Field field = new Field(ghost, 24);
        // A null value shows as an empty field rather than the text "null".
        field.setText(value == null ? "" : value);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        line.add(field);
        to.add(line);
        to.add(Box.createVerticalStrut(8));
        return field;
    }

    /** Квадратик із кольором збірки та першою літерою назви — показує колір ще до збереження. */
    private static final class HuePreview extends JComponent {
        /**
         * Changed only through setHue. The name is fixed at construction.
         */
        private int hue;
        private final String name;

        HuePreview(int hue, String name) {
            this.hue = hue;
            // Null or empty becomes "?", so the substring(0, 1) in paintComponent always has a
            // character to take.
            this.name = name == null || name.isEmpty() ? "?" : name;
            setOpaque(false);
            setPreferredSize(new Dimension(34, 34));
            setMaximumSize(new Dimension(34, 34));
        }

        void setHue(int hue) {
            this.hue = hue;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy from g.create() and disposes it at the end, so the rendering hints,
            // paint and font set here do not carry over to the caller's Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Uses the smaller side so the tile stays square. The gradient runs from the hue to
            // the hue plus 30 wrapped at 360: hue 350 ends at 20, and hue 100 ends at 130.
            int side = Math.min(getWidth(), getHeight());
            g2.setPaint(new GradientPaint(0, 0,
                    Color.getHSBColor(hue / 360.0f, 0.55f, 0.68f),
                    side, side,
                    Color.getHSBColor(((hue + 30) % 360) / 360.0f, 0.6f, 0.45f)));
            // The corner arc is 30% of the side; at the preferred 34 pixels that is 10.2.
            g2.fill(new RoundRectangle2D.Float(0, 0, side, side, side * 0.3f, side * 0.3f));
            g2.setColor(new Color(255, 255, 255, 225));
            g2.setFont(Theme.H3);
            String letter = name.substring(0, 1).toUpperCase();
            FontMetrics fm = g2.getFontMetrics();
            // Centres the letter. x is half the leftover width, and the baseline is half the
            // leftover height plus the ascent, because drawString positions text by its baseline.
            g2.drawString(letter, (side - fm.stringWidth(letter)) / 2f,
                    (side - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }
    }

}
