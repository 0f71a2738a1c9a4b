/*
 * A Swing tab that shows a skin library as a list of rows beside a turning 3D preview of the
 * selected skin, with actions to add, rename, remove, apply and clear skins. reload() is the
 * shared refresh point: the actions that change the library, the selection or the busy flag end by
 * calling it, and it rebuilds the rows, re-derives the selection and enables buttons from the
 * active account. Upload, lookup, reset and in-game copy work run on daemon threads that hand
 * results back through Ui.later to done(), which clears the busy flag, resets the apply label,
 * reloads and shows a dialog. Microsoft accounts send the skin to the online service, while
 * offline accounts pick it in the launcher and may copy it into builds that have the MCL Skin mod.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.MclSkin;
import renvotor.core.skins.InGameSkin;
import renvotor.core.skins.Skin;
import renvotor.core.skins.SkinImport;
import renvotor.core.skins.SkinRender;
import renvotor.core.skins.Skins;
import renvotor.util.Lang;

/**
 * Вкладка «Скіни»: 3D-перегляд моделі, бібліотека скінів і дії з ними.
 */
public final class SkinsPanel extends JComponent {

    private final Skins skins;
    private final Accounts accounts;
    private final Profiles profiles;
    private final Settings settings;
    private final Consumer<String> log;

    /**
     * Preview of the selected skin; reload() and the model toggle push the current skin into it
     * through show().
     */
    private final Viewer viewer = new Viewer();
    private final JPanel list = new JPanel();
    private final JLabel counter = new JLabel();
    private final JLabel target = new JLabel();
    private final JLabel note = new JLabel();
    /**
     * Its label is swapped while a job runs and restored only in done().
     */
    private final Ui.Btn apply = new Ui.Btn(Lang.t("Поставити скін"), Ui.Kind.PRIMARY, this::applySkin);
    private final Ui.Btn clearGame = new Ui.Btn(Lang.t("Прибрати з гри"), Ui.Kind.GHOST, this::clearInGame);
    /**
     * Index 0 means the classic model and 1 the slim one, matching the check in the change handler
     * and in reload().
     */
    private final Ui.Segment model = new Ui.Segment(new String[]{Lang.t("Звичайні руки"), Lang.t("Тонкі руки")}, 0);

    /**
     * May point at a skin that has since been removed; reload() checks it against the library by
     * id and replaces it when it is gone.
     */
    private Skin selected;
    /**
     * True from the start of a background apply or in-game copy until done() runs; while set,
     * applySkin and clearInGame return at once and reload() keeps both buttons off.
     */
    private boolean busy;

    public SkinsPanel(Skins skins, Accounts accounts, Profiles profiles, Settings settings,
                      Consumer<String> log) {
        this.skins = skins;
        this.accounts = accounts;
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setOpaque(false);
        body.add(left(), BorderLayout.WEST);
        body.add(right(), BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // Changing the toggle rewrites the stored model of the selected skin, so the preview and
        // the row captions must be refreshed right after.
        model.onChange(index -> {
            // With no skin selected the toggle has nothing to change, so the choice is dropped.
            if (selected == null) return;
            skins.setModel(selected, index == 1 ? Skin.Model.SLIM : Skin.Model.CLASSIC);
            viewer.show(selected);
            reload();
        });
        // Fills counter, note, target label, buttons, preview and list for the first time.
        reload();
    }

    private JComponent header() {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Caps the row height so the vertical BoxLayout does not stretch it when the header gets
        // extra space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        row.setAlignmentX(0f);

        JLabel lead = new JLabel(Lang.t("Скіни"));
        lead.setFont(Theme.H2);
        lead.setForeground(Theme.TEXT);
        row.add(lead);

        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        Ui.Btn add = new Ui.Btn(Lang.t("Додати з файлу"), Ui.Kind.PRIMARY, this::addFromFile);
        add.fixed(180, 40).font(Theme.SMALL_B);
        row.add(add);
        row.add(Box.createHorizontalStrut(10));

        Ui.Btn byNick = new Ui.Btn(Lang.t("Узяти за ніком"), Ui.Kind.SOFT, this::addFromNick);
        byNick.fixed(180, 40).font(Theme.SMALL_B);
        row.add(byNick);
        row.add(Box.createHorizontalStrut(10));

        // The dialog's callback makes the new skin the selection before reloading, so the preview
        // jumps to it.
        Ui.Btn ai = new Ui.Btn(Lang.t("Скін із фото · ШІ"), Ui.Kind.SOFT, () ->
                SkinAiDialog.show(SwingUtilities.getWindowAncestor(this), skins, skin -> {
                    selected = skin;
                    reload();
                }, log));
        ai.fixed(200, 40).font(Theme.SMALL_B);
        row.add(ai);

        wrap.add(row);

        wrap.add(Box.createVerticalStrut(8));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(0f);
        wrap.add(note);
        return wrap;
    }

    private JComponent left() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BorderLayout(0, 10));
        card.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        // As the WEST child of a BorderLayout, only the preferred width of 320 counts; the height
        // follows the body.
        card.setPreferredSize(new Dimension(320, 100));

        card.add(viewer, BorderLayout.CENTER);

        JPanel controls = new JPanel();
        controls.setOpaque(false);
        controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
        target.setFont(Theme.SMALL);
        target.setForeground(Theme.TEXT_SOFT);
        target.setAlignmentX(0f);
        controls.add(target);
        controls.add(Box.createVerticalStrut(8));

        model.setAlignmentX(0f);
        // Without the height cap the segment would grow to fill the vertical BoxLayout.
        model.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        controls.add(model);
        controls.add(Box.createVerticalStrut(8));

        apply.setAlignmentX(0f);
        apply.fixed(292, 42);
        controls.add(apply);
        controls.add(Box.createVerticalStrut(6));

        clearGame.setAlignmentX(0f);
        clearGame.fixed(292, 34).font(Theme.SMALL_B);
        controls.add(clearGame);
        controls.add(Box.createVerticalStrut(6));

        JLabel drag = new JLabel(Lang.t("Тягніть мишею, щоб покрутити"));
        drag.setFont(Theme.SMALL);
        drag.setForeground(Theme.TEXT_DIM);
        drag.setAlignmentX(0f);
        controls.add(drag);

        card.add(controls, BorderLayout.SOUTH);
        return card;
    }

    private JComponent right() {
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel holder = new Ui.Column();
        holder.add(list, BorderLayout.NORTH);
        return Ui.scroll(holder);
    }

    /** Повністю пересобрати список та прев'ю. */
    public void reload() {
        Account acc = accounts.active();
        // The note is set again on every reload, so a language switch in Lang shows up the next
        // time the tab refreshes.
        note.setText(Lang.t("<html><body width='640'>Підійде будь-яка картинка з розкроєм скіна: ")
                + Lang.t("64×64, HD 128×128, старий 64×32, PNG чи JPG — лаунчер сам зведе її до ")
                + Lang.t("потрібного розміру й угадає розкрій рук. Microsoft-акаунту скін іде у ")
                + Lang.t("службу Minecraft, офлайн-ніку — у збірку з модом MCL Skin, і в грі ви ")
                + Lang.t("теж зі своїм скіном.</body></html>"));

        // The in-game summary applies only to offline accounts. For a Microsoft account or no
        // account it stays empty.
        String planted = acc == null || acc.isMicrosoft() ? "" : inGameNames(acc);
        // Three cases: no account, Microsoft account, or offline account with the list of builds
        // that already hold its PNG appended when there is any.
        target.setText(acc == null ? Lang.t("Акаунт не вибрано")
                : acc.isMicrosoft() ? Lang.t("Для акаунта ") + acc.name + Lang.t("  ·  Microsoft")
                : Lang.t("Для акаунта ") + acc.name + Lang.t("  ·  офлайн")
                + (planted.isBlank() ? "" : Lang.t("  ·  у грі: ") + planted));
        // The button is enabled for a Microsoft account (its skin is reset to the default one), or
        // when at least one build already holds a PNG for this nick, and no background job runs.
        clearGame.setOn((acc != null && acc.isMicrosoft() || !planted.isBlank()) && !busy);

        List<Skin> all = skins.all();
        // Stays blank for an empty library; with three skins it shows "3 шт.".
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));

        // Selection falls back in order: keep the current one if the library still has its id,
        // else the skin chosen for the active account, else the first skin, else null when the
        // library is empty.
        if (selected == null || skins.find(selected.id) == null) {
            Skin chosen = skins.chosenFor(acc);
            selected = chosen != null ? chosen : (all.isEmpty() ? null : all.get(0));
        }
        // The second argument is passed as false while mirroring the selected skin's model, so
        // this sync is kept apart from a user's own click on the toggle.
        model.setSelected(selected != null && selected.model == Skin.Model.SLIM ? 1 : 0, false);
        // Applying needs a selected skin, an active account and no running job.
        apply.setOn(selected != null && acc != null && !busy);
        viewer.show(selected);

        // Rows are rebuilt from scratch on each reload, and each new Row renders its own
        // thumbnail.
        list.removeAll();
        if (all.isEmpty()) {
            list.add(empty());
        } else {
            for (Skin skin : all) {
                // A row counts as picked by identity or by equal id, so a skin object re-read by
                // the library is still highlighted; it counts as active when its id matches the
                // skin chosen for the account, with idOf covering a missing choice.
                list.add(new Row(skin, skin == selected || skin.id.equals(selected == null ? "" : selected.id),
                        skin.id.equals(idOf(skins.chosenFor(acc)))));
                list.add(Box.createVerticalStrut(8));
            }
        }
        // Needed after removeAll and add so the layout is recomputed and stale rows are erased.
        list.revalidate();
        list.repaint();
    }

    private static String idOf(Skin s) {
        return s == null ? "" : s.id;
    }

    private JComponent empty() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(0f);
        // Caps the card height so it keeps a fixed size at the top of the list instead of
        // stretching.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 116));
        JLabel t = new JLabel(Lang.t("Бібліотека порожня"));
        t.setFont(Theme.H3);
        t.setForeground(Theme.TEXT);
        t.setAlignmentX(0f);
        card.add(t);
        card.add(Box.createVerticalStrut(8));
        JLabel d = new JLabel(Lang.t("<html><body width='560'>Перетягніть сюди картинку ")
                + Lang.t("зі скіном або візьміть її кнопкою «Додати з файлу»: підійде і звичайний ")
                + Lang.t("64×64, і HD 128×128, і старий 64×32 — лаунчер зведе будь-який до потрібного ")
                + Lang.t("розміру. Скін гравця можна взяти й за його ніком.</body></html>"));
        d.setFont(Theme.BODY);
        d.setForeground(Theme.TEXT_SOFT);
        d.setAlignmentX(0f);
        card.add(d);
        return card;
    }

    // ---------------------------------------------------------------- дії

    private void addFromFile() {
        Path picked = FilePicker.open(this, Lang.t("Виберіть картинку зі скіном"),
                "png", "jpg", "jpeg", "bmp", "gif");
        // Null means the picker was cancelled.
        if (picked == null) return;
        try {
            // Reads and stores the picked file on the event thread; on failure the selection stays
            // as it was and the reason is shown in a dialog.
            Skin skin = skins.addFile(picked);
            selected = skin;
            log.accept(Lang.t("Скін додано: ") + skin.name + "   ·   " + skin.source);
            reload();
        } catch (IOException ex) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Скін не додано"), ex.getMessage());
        }
    }

    private void addFromNick() {
        String nick = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Скін за ніком"),
                Lang.t("Лаунчер візьме скін гравця з відкритого довідника Mojang. ")
                        + Lang.t("Це працює лише для ліцензійних ніків."),
                Lang.t("нік у Minecraft"), "", Account::validateNick);
        // The prompt validates with Account::validateNick; a null or blank result means nothing to
        // look up.
        if (nick == null || nick.isBlank()) return;
        log.accept(Lang.t("Шукаємо скін гравця ") + nick + "…");
        // The lookup runs off the event thread; the new skin and the selection change are applied
        // back on it through Ui.later. This path does not set busy.
        Thread t = new Thread(() -> {
            try {
                BufferedImage texture = Skins.byNick(nick.trim());
                Skin skin = skins.add(texture, nick.trim(), Lang.t("нік ") + nick.trim(), null);
                Ui.later(() -> {
                    selected = skin;
                    log.accept(Lang.t("Скін узято: ") + skin.name);
                    reload();
                });
            } catch (IOException | RuntimeException ex) {
                // Some exceptions carry no message, so toString is used to keep the dialog text
                // from being empty.
                String why = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                Ui.later(() -> Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Скін не знайдено"), why));
            }
        }, "skin-by-nick");
        t.setDaemon(true);
        t.start();
    }

    private void applySkin() {
        Account acc = accounts.active();
        // The button is already disabled in these cases, but the guard also covers a click that
        // arrives before reload runs.
        if (selected == null || acc == null || busy) return;

        // Offline branch runs on the event thread: the skin is stored as chosen, the row and
        // target label are refreshed, and only then the build picker opens.
        if (!acc.isMicrosoft()) {
            // Офлайн-нік: скін обирається в лаунчері й за бажанням кладеться у збірку з модом MCL Skin.
            skins.choose(acc, selected);
            // Called each time the account's skin changes, here and after an upload or reset.
            Avatars.forget(acc);
            log.accept(Lang.t("Скін обрано для офлайн-ніка ") + acc.name);
            reload();
            putInGame(acc, selected);
            return;
        }

        // Busy is set before the thread starts so a second click, or reload, cannot re-enable the
        // button mid-upload.
        busy = true;
        apply.setOn(false);
        apply.setText(Lang.t("Вивантажуємо…"));
        // Captured so the upload keeps the skin chosen at click time even if the selection changes
        // while it runs.
        Skin skin = selected;
        Thread t = new Thread(() -> {
            try {
                String name = skins.upload(acc, skin);
                // The account store is saved after a successful upload, before the UI is told.
                accounts.save();
                Ui.later(() -> {
                    Avatars.forget(acc);
                    // Falls back to the local skin name when the upload reports a blank name.
                    log.accept(Lang.t("Скін поставлено в Minecraft: ") + (name.isBlank() ? skin.name : name));
                    done(Lang.t("Скін поставлено"),
                            Lang.t("Готово. Скін уже на серверах Mojang — його бачать усі."));
                });
            } catch (IOException | RuntimeException ex) {
                String why = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                Ui.later(() -> {
                    done(Lang.t("Скін не поставлено"), why);
                });
            }
        }, "skin-upload");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Кладе скін офлайн-ніка у вибрану збірку, де вже стоїть мод MCL Skin,
     * і налаштовує конфіг цього мода.
     */
    private void putInGame(Account acc, Skin skin) {
        List<Dialogs.Choice> choices = new ArrayList<>();
        // Only builds that already have the mod are offered; each title is marked when a PNG for
        // this nick is already there.
        for (Where candidate : buildsWithSkinMod()) {
            String marked = InGameSkin.hasSkin(candidate.dir(), acc.name)
                    ? Lang.t("   ·   скін уже стоїть") : "";
            // The choice value is the build directory as text, turned back into a Path once
            // picked.
            choices.add(new Dialogs.Choice(candidate.dir().toString(),
                    candidate.title() + marked));
        }
        // With no suitable build the skin stays chosen only in the launcher; busy is never set on
        // this path, so there is nothing to undo.
        if (choices.isEmpty()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Скін обрано в лаунчері"),
                    Lang.t("У грі офлайн-нік показує свій скін лише через мод MCL Skin: ")
                            + Lang.t("ванільний клієнт бере чужі скіни тільки в Mojang.\n\n")
                            + Lang.t("Жодна збірка цього мода не має. Створіть її у вкладці «Збірки» ")
                            + Lang.t("з Forge, NeoForge, Fabric або Quilt на версії 1.14 чи новішій і ")
                            + Lang.t("увімкніть там «Додати мод MCL Skin» — тоді скін стане й у грі."));
            return;
        }
        String picked = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                Lang.t("У яку збірку поставити скін"),
                Lang.t("Лаунчер покладе PNG туди, де його шукає мод MCL Skin. ")
                        + Lang.t("У списку — тільки збірки, де цей мод уже стоїть."),
                choices);
        // A null or blank pick means the dialog was closed without a build.
        if (picked == null || picked.isBlank()) return;

        Path dir = Path.of(picked);
        busy = true;
        apply.setOn(false);
        apply.setText(Lang.t("Ставимо у гру…"));
        Thread t = new Thread(() -> {
            try {
                // Order matters: the PNG goes in first, then the mod config is set, and only then
                // is the config read for a warning, which is appended to the success text when it
                // is not blank.
                InGameSkin.put(dir, acc.name, skin.file(), log);
                InGameSkin.configure(dir, log);
                String caution = InGameSkin.configWarning(dir);
                Ui.later(() -> done(Lang.t("Скін у грі"),
                        Lang.t("Готово. Зайдіть у гру цією збіркою — ви будете зі своїм скіном.\n\n")
                                + Lang.t("Бачите його ви: скін лежить на вашому комп'ютері й нікуди ")
                                + Lang.t("не надсилається, тож іншим гравцям на сервері він не видно.")
                                + (caution.isBlank() ? "" : "\n\n" + caution)));
            } catch (IOException | RuntimeException ex) {
                String why = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                // Failures are both logged and shown, and done() still clears busy.
                log.accept(Lang.t("Скін у гру не поставлено: ") + why);
                Ui.later(() -> done(Lang.t("Скін у гру не поставлено"), why));
            }
        }, "skin-in-game");
        t.setDaemon(true);
        t.start();
    }

    private void clearInGame() {
        Account acc = accounts.active();
        if (acc == null || busy) return;
        // For a Microsoft account no build is involved; the reset runs on a thread and ends in
        // done(). Busy is set here without touching the apply label, which done() restores anyway.
        if (acc.isMicrosoft()) {
            // A Microsoft account's skin lives on Mojang's servers: it goes back to the default one.
            busy = true;
            clearGame.setOn(false);
            Thread t = new Thread(() -> {
                try {
                    skins.resetOnline(acc);
                    accounts.save();
                    Ui.later(() -> {
                        Avatars.forget(acc);
                        log.accept(Lang.t("Скін прибрано з гри: ") + acc.name);
                        done(Lang.t("Скін скинуто"), Lang.t("Готово. У грі знову типовий скін."));
                    });
                } catch (IOException | RuntimeException ex) {
                    String why = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    Ui.later(() -> done(Lang.t("Скін не скинуто"), why));
                }
            }, "skin-reset");
            t.setDaemon(true);
            t.start();
            return;
        }
        List<Dialogs.Choice> choices = new ArrayList<>();
        // All mod-capable builds are scanned, not only those with the mod, so a PNG left behind
        // after the mod was removed can still be deleted.
        for (Where candidate : builds()) {
            if (InGameSkin.hasSkin(candidate.dir(), acc.name)) {
                choices.add(new Dialogs.Choice(candidate.dir().toString(), candidate.title()));
            }
        }
        // Nothing to clear returns silently; reload() normally keeps the button off in this state.
        if (choices.isEmpty()) return;
        String picked = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                Lang.t("Звідки прибрати скін"),
                Lang.t("Лаунчер видалить лише сам PNG. Мод лишиться на місці — ")
                        + Lang.t("він не заважає й може знадобитися знову."),
                choices);
        if (picked == null || picked.isBlank()) return;
        // Deletion runs on the event thread; the result only picks which log line is written.
        boolean removed = InGameSkin.clear(Path.of(picked), acc.name);
        log.accept(removed ? Lang.t("Скін прибрано з гри: ") + picked
                : Lang.t("Скін у грі не знайдено: ") + picked);
        // Refreshes the in-game summary and may turn the clear button off.
        reload();
    }

    /**
     * One build directory with its display title, built as "profile name   ·   version   ·
     * loader".
     */
    private record Where(String title, Path dir) {}

    /** Збірки, де стоїть сам MCL Skin. */
    private List<Where> buildsWithSkinMod() {
        List<Where> out = new ArrayList<>();
        for (Where w : builds()) {
            // Narrows builds() to the directories where MclSkin reports the mod installed.
            if (MclSkin.installed(w.dir())) out.add(w);
        }
        return out;
    }

    /** Усі "модові" збірки, в які теоретично можна поставити скін. */
    private List<Where> builds() {
        List<Where> out = new ArrayList<>();
        for (Profile p : profiles.all()) {
            // Vanilla profiles and versions MclSkin does not support are skipped.
            if (p.loaderKind() == LoaderKind.VANILLA) continue;
            if (!MclSkin.supports(p.versionId)) continue;
            Path dir = p.resolvedDir(settings);
            // Several profiles can share a directory; each directory is listed once, under the
            // first profile that resolves to it.
            boolean seen = false;
            for (Where w : out) if (w.dir().equals(dir)) seen = true;
            if (!seen) out.add(new Where(p.name + "   ·   " + p.versionId + "   ·   "
                    + p.loaderKind().title, dir));
        }
        return out;
    }

    private String inGameNames(Account acc) {
        StringBuilder summary = new StringBuilder();
        for (Where w : builds()) {
            if (!InGameSkin.hasSkin(w.dir(), acc.name)) continue;
            if (summary.length() > 0) summary.append(", ");
            // Keeps only the part of the title before the first separator, so "Survival   ·
            // 1.20.1   ·   Fabric" gives "Survival", and two matches give "Survival, Create".
            summary.append(w.title().split("   ·   ")[0]);
        }
        return summary.toString();
    }


    /**
     * Runs on the event thread via Ui.later at the end of each background job; it is the only
     * place that clears busy.
     */
    private void done(String title, String text) {
        busy = false;
        apply.setText(Lang.t("Поставити скін"));
        // Reload runs before the dialog so the buttons already reflect the finished job when it
        // appears.
        reload();
        Dialogs.info(SwingUtilities.getWindowAncestor(this), title, text);
    }

    private void removeSkin(Skin skin) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити скін?"),
                skin.name + Lang.t("\nФайл зникне з теки лаунчера."),
                Lang.t("Видалити"))) return;
        skins.remove(skin);
        // Only an identical object is dropped here; a different object with the same id is caught
        // by the library lookup in reload().
        if (selected == skin) selected = null;
        log.accept(Lang.t("Скін видалено: ") + skin.name);
        reload();
    }

    private void renameSkin(Skin skin) {
        String fresh = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Назва скіна"), Lang.t("Як його називати у списку."),
                Lang.t("назва"), skin.name,
                candidate -> candidate == null || candidate.isBlank() ? Lang.t("Впишіть назву") : null);
        // Null means cancelled; the validator already rejects blank names, so any returned text is
        // used as the new name.
        if (fresh == null) return;
        skins.rename(skin, fresh);
        reload();
    }

    // ------------------------------------------------------------- жива модель

    private final class Viewer extends JComponent {

        /**
         * Null shows the placeholder text instead of a model.
         */
        private BufferedImage texture;
        private Skin.Model kind = Skin.Model.CLASSIC;
        /**
         * Angles are in degrees; the view starts turned 25 degrees.
         */
        private double yaw = 25;
        private double pitch = 0;
        private boolean dragging;
        private int lastX;
        private int lastY;
        /** Повільно крутить модель, поки її не тягнуть мишею. */
        private final Timer spin = new Timer(60, e -> {
            // Spinning pauses while the user drags, when there is nothing to draw, and while the
            // view is off screen.
            if (dragging || texture == null || !isShowing()) return;
            yaw = (yaw + 1.2) % 360;
            repaint();
        });

        Viewer() {
            setOpaque(false);
            setPreferredSize(new Dimension(292, 340));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    dragging = true;
                    lastX = e.getX();
                    lastY = e.getY();
                }
                @Override public void mouseReleased(MouseEvent e) {
                    dragging = false;
                }
                @Override public void mouseDragged(MouseEvent e) {
                    // Each pixel of horizontal drag turns 0.8 degrees, so 50 px gives 40; the
                    // remainder keeps yaw inside one turn but can leave it negative.
                    yaw = (yaw + (e.getX() - lastX) * 0.8) % 360;
                    // Each pixel of vertical drag tilts 0.5 degrees and the result is clamped to
                    // plus or minus 70; 20 px down from 0 gives 10.
                    pitch = Math.max(-70, Math.min(70, pitch + (e.getY() - lastY) * 0.5));
                    lastX = e.getX();
                    lastY = e.getY();
                    repaint();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * A null skin clears the texture but leaves the last model kind; a texture that fails to
         * load also falls back to the placeholder.
         */
        void show(Skin skin) {
            if (skin == null) {
                texture = null;
            } else {
                kind = skin.model;
                try {
                    texture = skins.image(skin);
                } catch (IOException ex) {
                    texture = null;
                }
            }
            repaint();
        }

        @Override public void addNotify() {
            super.addNotify();
            // The timer runs only while the view is part of a shown hierarchy and is stopped on
            // removal, so a discarded tab does not keep ticking.
            spin.start();
        }

        @Override public void removeNotify() {
            spin.stop();
            super.removeNotify();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing goes to a copy of the graphics so the smoothing settings do not leak out; it
            // is disposed on both exits.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);

            int w = getWidth();
            int h = getHeight();
            g2.setColor(Theme.INPUT);
            g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 12, 12));

            if (texture == null) {
                g2.setColor(Theme.TEXT_DIM);
                g2.setFont(Theme.SMALL);
                String none = Lang.t("скін не вибрано");
                FontMetrics fm = g2.getFontMetrics();
                // Centres the text horizontally; the y coordinate is the baseline at half height.
                g2.drawString(none, (w - fm.stringWidth(none)) / 2f, h / 2f);
                g2.dispose();
                return;
            }

            // тінь під ногами, щоб модель не висіла у повітрі
            g2.setColor(Theme.alpha(Color.BLACK, 60));
            // A 92 by 20 oval centred across the width, sitting 46 px above the bottom edge.
            g2.fillOval(w / 2 - 46, h - 46, 92, 20);

            // The model is re-rendered on every paint, so each spin tick and drag step renders it
            // anew; it fills the width minus 12 px each side and the height minus 40, leaving room
            // at the bottom for the shadow.
            BufferedImage body = SkinRender.body(texture, kind, w - 24, h - 40, yaw, pitch);
            g2.drawImage(body, 12, 12, null);
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- рядок списку

    private final class Row extends JComponent {

        private final Skin skin;
        /**
         * True for the row of the panel's selected skin.
         */
        private final boolean picked;
        /**
         * True for the skin chosen for the active account.
         */
        private final boolean active;
        private BufferedImage thumb;
        private boolean hovered;

        Row(Skin skin, boolean picked, boolean active) {
            this.skin = skin;
            this.picked = picked;
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            // Rows keep a fixed 84 px height inside the vertical list.
            setPreferredSize(new Dimension(700, 84));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // The thumbnail is rendered once per row at 44 by 64, turned 20 degrees; a read
            // failure leaves it null and the row is drawn without it.
            try {
                thumb = SkinRender.body(SkinsPanel.this.skins.image(skin), skin.model,
                        44, 64, 20, 0);
            } catch (IOException ignored) {
                thumb = null;
            }

            // Empty strut that keeps the texts clear of the thumbnail, which is painted directly
            // at x 10.
            add(Box.createHorizontalStrut(52), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);
            add(buttons(), BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e)  { hovered = false; repaint(); }
                // A press anywhere on the row selects its skin; reload then replaces every row,
                // this one included.
                @Override public void mousePressed(MouseEvent e) {
                    SkinsPanel.this.selected = skin;
                    SkinsPanel.this.reload();
                }
            });
        }

        private JComponent texts() {
            JPanel wrap = new JPanel();
            wrap.setOpaque(false);
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

            JLabel name = new JLabel(skin.name);
            name.setFont(Theme.H3);
            name.setForeground(active ? Theme.ACCENT : Theme.TEXT);
            name.setAlignmentX(0f);
            wrap.add(name);
            wrap.add(Box.createVerticalStrut(4));

            // Shows the model title, then the source when present, then the marker when this skin
            // is the account's choice.
            StringBuilder meta = new StringBuilder(skin.model.title());
            if (!skin.source.isBlank()) meta.append("   ·   ").append(skin.source);
            if (active) meta.append(Lang.t("   ·   зараз обраний"));
            JLabel line = new JLabel(meta.toString());
            line.setFont(Theme.SMALL);
            line.setForeground(Theme.TEXT_DIM);
            line.setAlignmentX(0f);
            wrap.add(line);
            return wrap;
        }

        private JComponent buttons() {
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

            Ui.Btn rename = new Ui.Btn(Lang.t("Назва"), Ui.Kind.GHOST,
                    () -> renameSkin(skin));
            rename.fixed(88, 34).font(Theme.SMALL_B);
            row.add(rename);
            row.add(Box.createHorizontalStrut(8));

            Ui.Btn remove = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, () -> removeSkin(skin));
            remove.fixed(98, 34).font(Theme.SMALL_B);
            row.add(remove);
            return row;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Picked wins over hover, so a selected row keeps its colour under the mouse.
            g2.setColor(picked ? Theme.CARD_ACTIVE : (hovered ? Theme.CARD_HOVER : Theme.CARD));
            g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g2.setColor(picked ? Theme.ACCENT : Theme.LINE);
            // The half-pixel inset keeps the one-pixel outline fully inside the bounds.
            g2.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 14, 14));

            if (thumb != null) {
                // Centred vertically; with an 84 px row and a 64 px thumbnail it starts 10 px
                // down.
                g2.drawImage(thumb, 10, (getHeight() - thumb.getHeight()) / 2, null);
            }
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- перетягування

    /** Перетягніть картинку зі скіном у вкладку — лаунчер сам її підхопить. */
    public void installDrop() {
        // Drop support is wired only when this method is called.
        setTransferHandler(new javax.swing.TransferHandler() {
            @Override public boolean canImport(TransferSupport support) {
                // Only file lists from the system drag are accepted.
                return support.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
            }

            @Override @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {
                if (!canImport(support)) return false;
                try {
                    List<File> files = (List<File>) support.getTransferable()
                            .getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
                    for (File file : files) {
                        // Files whose names don't look like images are skipped silently.
                        if (!SkinImport.looksLikeImage(file.getName())) continue;
                        // Each added file becomes the selection, so after a multi-file drop the
                        // last one added stays selected.
                        selected = skins.addFile(file.toPath());
                        log.accept(Lang.t("Скін додано: ") + selected.name + "   ·   " + selected.source);
                    }
                    reload();
                    return true;
                } catch (Exception ex) {
                    log.accept(Lang.t("Скін не додано: ") + ex.getMessage());
                    reload();
                    return false;
                }
            }
        });
    }

    /** Обличчя скіна, обраного для акаунта, або null. */
    public static BufferedImage faceOf(Skins skins, Account active, int size) {
        // Static, so it works without a panel; it reads the skin file straight from disk, and a
        // missing choice or any read or render error gives null.
        Skin skin = skins.chosenFor(active);
        if (skin == null) return null;
        try {
            return SkinRender.face(javax.imageio.ImageIO.read(skin.file().toFile()), size);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
