/*
 * Builds a Swing panel that lists game profiles as rounded cards, with a header row holding
 * import, AI-assembly and new-profile buttons. The constructor lays out the header and a
 * scrollable vertical list, then calls reload. Reload rebuilds every card from profiles.sorted()
 * and highlights the card whose profile is the same instance as profiles.active(). Each action
 * that adds, removes, changes or selects a profile ends by calling both reload and onPick, so the
 * list and the caller stay in step; the settings dialog does this only when it reports a change.
 * Card handles clicks and the per-profile buttons, and Tile paints the coloured square with the
 * initial and the loader badge.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.Modpack;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/**
 * Список збірок: кожна збірка — горизонтальна картка-рядок з градієнтним «тайлом»
 * (літера + плашка завантажувача), назвою, завантажувачем і версією, часом гри, кнопкою «Грати»
 * та кнопками керування. Зверху — «Імпорт», «Зібрати з ШІ» та «Нова збірка».
 */
public final class ProfilesPanel extends JComponent {
    /**
     * The profile store. Reload reads it, and the card actions add to it, remove from it and
     * change its active profile.
     */
    private final Profiles profiles;
    private final VersionIndex index;
    private final Settings settings;
    /**
     * Receives the profile the caller should show after a selection, creation, import, copy,
     * migration, settings change or deletion.
     */
    private final Consumer<Profile> onPick;
    /**
     * Called only by a card's play button; launching is left entirely to the caller.
     */
    private final Consumer<Profile> onPlay;
    private final Consumer<String> log;

    /**
     * Holds the cards and the 10-pixel spacers after each one. Reload empties and refills it on
     * every call.
     */
    private final JPanel list = new JPanel();
    /**
     * Shows the profile count. It is left empty when the list is empty.
     */
    private final JLabel counter = new JLabel();

    /** Версія Minecraft, що підставляється в майстер нової збірки. */
    public String suggestedVersion = "";
    /** Сервери — потрібні для «Зібрати з ШІ». Задаються ззовні. */
    public Servers servers;

    public ProfilesPanel(Profiles profiles, VersionIndex index, Settings settings,
                         Consumer<Profile> onPick, Consumer<Profile> onPlay, Consumer<String> log) {
        this.profiles = profiles;
        this.index = index;
        this.settings = settings;
        this.onPick = onPick;
        this.onPlay = onPlay;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        // Putting the list at NORTH of a BorderLayout holder gives it its preferred height, so
        // spare viewport space stays below the last card.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(list, BorderLayout.NORTH);
        add(Ui.scroll(holder), BorderLayout.CENTER);

        // The panel is filled once during construction; after that, only the actions and outside
        // calls to reload refresh it.
        reload();
    }

    private JComponent header() {
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the header row at 40 pixels so the vertical BoxLayout of the header does not
        // stretch it.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JLabel title = new JLabel(Lang.t("Збірки"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        Ui.Btn importBtn = new Ui.Btn(Lang.t("Імпорт…"), Ui.Kind.GHOST, this::importProfile);
        importBtn.fixed(120, 34);
        row.add(importBtn);
        row.add(Box.createHorizontalStrut(8));
        Ui.Btn ai = new Ui.Btn(Lang.t("Зібрати з ШІ"), Ui.Kind.SOFT, this::assembleWithAi);
        ai.fixed(180, 34);
        row.add(ai);
        row.add(Box.createHorizontalStrut(8));
        Ui.Btn create = new Ui.Btn(Lang.t("Нова збірка"), Ui.Kind.PRIMARY, this::createProfile);
        create.fixed(180, 34);
        row.add(create);
        head.add(row);
        head.add(Box.createVerticalStrut(8));

        // The HTML body width of 760 pixels makes the long hint wrap onto several lines instead of
        // widening the panel.
        JLabel hint = new JLabel(Lang.t("<html><body style='width:760px'>Збірка — це власна версія: ")
                + Lang.t("своя основа й завантажувач модів, окрема тека зі світами та модами, ")
                + Lang.t("персональні пам'ять, Java і аргументи запуску.</body></html>"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        head.add(hint);
        return head;
    }

    /** Перемальовує список із поточних збірок. */
    public void reload() {
        // Old cards are thrown away rather than updated, so per-card state such as hover is lost
        // on every reload.
        list.removeAll();
        List<Profile> all = profiles.sorted();
        // With three profiles, for example, the label becomes "3" followed by the translated
        // suffix.
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));
        if (all.isEmpty()) {
            JLabel empty = new JLabel(Lang.t("Ще немає жодної збірки. Натисніть «Нова збірка» — ")
                    + Lang.t("лаунчер сам поставить Fabric, Quilt, Forge або NeoForge."));
            empty.setFont(Theme.BODY);
            empty.setForeground(Theme.TEXT_DIM);
            empty.setBorder(BorderFactory.createEmptyBorder(24, 4, 4, 4));
            empty.setAlignmentX(LEFT_ALIGNMENT);
            list.add(empty);
        } else {
            // The highlight uses reference equality, so only the exact object returned by active()
            // is marked.
            Profile active = profiles.active();
            for (Profile p : all) {
                Card card = new Card(p, p == active);
                card.setAlignmentX(LEFT_ALIGNMENT);
                list.add(card);
                list.add(Box.createVerticalStrut(10));
            }
        }
        // Both calls are needed after removeAll and add; without them the old layout and pixels
        // would stay on screen.
        list.revalidate();
        list.repaint();
    }

    /** Відкрити майстра створення збірки, за потреби з підказаною версією. */
    public void openWizard(String suggestedVersion) {
        // Only a non-blank argument replaces the stored suggestion. Null or blank keeps the
        // earlier value, which later wizard openings reuse as well.
        if (suggestedVersion != null && !suggestedVersion.isBlank()) this.suggestedVersion = suggestedVersion;
        createProfile();
    }

    private void createProfile() {
        // A blank suggestion is passed as null.
        Profile created = NewProfileDialog.show(SwingUtilities.getWindowAncestor(this), index, profiles,
                settings, suggestedVersion.isBlank() ? null : suggestedVersion, log);
        // A null result leaves the list and the selection untouched.
        if (created == null) return;
        reload();
        onPick.accept(created);
    }

    private void assembleWithAi() {
        // This method does no follow-up work itself; reload and the pick happen in the callback
        // handed to the dialog. The servers field is passed as it stands and is null until
        // assigned from outside.
        BuildAiDialog.show(SwingUtilities.getWindowAncestor(this), profiles, servers, settings, index, p -> {
            reload();
            onPick.accept(p);
        }, log);
    }

    private void importProfile() {
        Path chosen = FilePicker.open(this, Lang.t("Виберіть файл збірки або модпак (.mrpack)"));
        if (chosen == null) return;
        // Files that Modpack recognises go through the modpack dialog. Every other file is passed
        // to profiles.importFrom.
        if (Modpack.looksLikePack(chosen)) {
            Profile made = ModpackDialog.show(SwingUtilities.getWindowAncestor(this), chosen, profiles,
                    settings, index, log);
            if (made == null) return;
            reload();
            onPick.accept(made);
            return;
        }
        try {
            Profile imported = profiles.importFrom(chosen);
            log.accept(Lang.t("Імпортовано збірку «") + imported.name + "»");
            reload();
            onPick.accept(imported);
        } catch (IOException | RuntimeException ex) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вдалося імпортувати"),
                    ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    private void openDir(Profile p) {
        try {
            Path dir = p.resolvedDir(settings);
            // The folder is created first because Desktop.open fails on a path that does not
            // exist. Where Desktop is unsupported, the resulting RuntimeException is only logged.
            Files.createDirectories(dir);
            Desktop.getDesktop().open(dir.toFile());
        } catch (IOException | RuntimeException ex) {
            log.accept(Lang.t("Не вдалося відкрити теку: ") + ex.getMessage());
        }
    }

    /** Відкрити теку модів збірки. */
    private void openMods(Profile p) {
        try {
            // Works the same way as openDir, but on the "mods" subfolder of the profile's resolved
            // directory.
            Path mods = p.resolvedDir(settings).resolve("mods");
            Files.createDirectories(mods);
            Desktop.getDesktop().open(mods.toFile());
        } catch (IOException | RuntimeException ex) {
            log.accept(Lang.t("Не вдалося відкрити теку модів: ") + ex.getMessage());
        }
    }

    private void deleteProfile(Profile p) {
        // The confirmation text depends on isolated(): isolated profiles mention that their
        // gameDir stays on disk, while shared ones say that version files and worlds are
        // untouched.
        boolean ok = Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити збірку?"),
                Lang.t("Збірку «") + p.name + Lang.t("» буде прибрано зі списку.\n")
                        + (p.isolated() ? Lang.t("Її тека (") + p.gameDir
                        + Lang.t(") залишиться на диску — світи не постраждають.")
                        : Lang.t("Файли версії та світи не змінюються.")),
                Lang.t("Видалити"));
        if (!ok) return;
        profiles.remove(p);
        log.accept(Lang.t("Збірку «") + p.name + Lang.t("» видалено."));
        reload();
        // After removal, the caller is handed whatever the store now reports as active.
        onPick.accept(profiles.active());
    }

    // ---- Картка збірки 
    private final class Card extends JComponent {
        private final Profile profile;
        private final boolean active;
        /**
         * Set by the mouse listener. It only changes the background of a card that is not active.
         */
        private boolean hover;

        Card(Profile profile, boolean active) {
            this.profile = profile;
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 12));
            // The 88-pixel maximum height stops the list's vertical BoxLayout from stretching a
            // card taller than its preferred height.
            setPreferredSize(new Dimension(700, 88));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            add(new Tile(profile), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);
            add(actions(), BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // The store is updated first so that reload, which runs last, highlights this
                    // profile. Reload also replaces this card instance with a new one.
                    profiles.setActive(profile);
                    onPick.accept(profile);
                    reload();
                }
            });
        }

        private JComponent texts() {
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            // Favourite profiles get a star prefix on the name.
            JLabel name = new JLabel((profile.favorite ? "★  " : "") + profile.name);
            name.setFont(Theme.H3);
            name.setForeground(Theme.TEXT);
            name.setAlignmentX(LEFT_ALIGNMENT);
            col.add(name);
            col.add(Box.createVerticalStrut(4));

            JPanel kindLine = new JPanel();
            kindLine.setOpaque(false);
            kindLine.setLayout(new BoxLayout(kindLine, BoxLayout.X_AXIS));
            kindLine.setAlignmentX(LEFT_ALIGNMENT);
            // The loader title is drawn in the loader's own colour, followed by the version id.
            LoaderKind k = profile.loaderKind();
            JLabel kind = new JLabel(k.title);
            kind.setFont(Theme.SMALL_B);
            kind.setForeground(k.colour);
            kindLine.add(kind);
            kindLine.add(Box.createHorizontalStrut(8));
            JLabel ver = new JLabel("·  " + profile.versionId);
            ver.setFont(Theme.SMALL);
            ver.setForeground(Theme.TEXT_SOFT);
            kindLine.add(ver);
            kindLine.add(Box.createHorizontalGlue());
            col.add(kindLine);
            col.add(Box.createVerticalStrut(4));

            // Parts are joined with "  ·  ". An empty last-played text and a null or blank note
            // are skipped, so an isolated profile with a note "test" and no last-played text
            // reads: separate folder, play time, test.
            StringBuilder sub = new StringBuilder();
            sub.append(profile.isolated() ? Lang.t("окрема тека") : Lang.t("спільна тека"));
            sub.append("  ·  ").append(profile.playTimeText());
            if (!profile.lastPlayedText().isEmpty()) sub.append("  ·  ").append(profile.lastPlayedText());
            if (profile.note != null && !profile.note.isBlank()) sub.append("  ·  ").append(profile.note);
            JLabel details = new JLabel(sub.toString());
            details.setFont(Theme.SMALL);
            details.setForeground(Theme.TEXT_DIM);
            details.setAlignmentX(LEFT_ALIGNMENT);
            col.add(details);
            return col;
        }

        private JComponent actions() {
            JPanel bar = new JPanel();
            bar.setOpaque(false);
            bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));

            // Only triggers the launch callback; it does not reload the list or change the
            // selection.
            Ui.Btn play = new Ui.Btn(Lang.t("Грати"), Ui.Kind.PRIMARY, () -> onPlay.accept(profile));
            play.size(34, 18);
            bar.add(play);
            bar.add(Box.createHorizontalStrut(10));

            bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.GEAR, () -> {
                // The panel re-picks and reloads only when the dialog reports that something
                // changed. The pick comes first, so the reloaded cards highlight this profile even
                // after a duplicate made in the dialog became active.
                if (ProfileSettingsDialog.show(SwingUtilities.getWindowAncestor(ProfilesPanel.this),
                        profile, profiles, settings, log)) {
                    onPick.accept(profile);
                    reload();
                }
            }).size(28, 26));

            bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.FOLDER, () -> openDir(profile)).size(28, 26));
            bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.PLUS, () -> openMods(profile)).size(28, 26));

            // Migration hands the resulting profile to the callback, which reloads and picks it.
            renvotor.ui.Ui.IconBtn upd = new renvotor.ui.Ui.IconBtn(
                    renvotor.ui.Ui.IconBtn.Glyph.REFRESH,
                    () -> MigrateDialog.show(SwingUtilities.getWindowAncestor(ProfilesPanel.this), profile,
                            profiles, settings, index, p -> {
                                reload();
                                onPick.accept(p);
                            }, log));
            upd.size(28, 26);
            upd.setToolTipText(Lang.t("Перенести на нову версію Minecraft"));
            bar.add(upd);

            bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.COPY, () -> {
                Profile copy = profile.duplicate();
                // An isolated source gives the copy a folder of its own, not a share of the source's.
                if (copy.isolated()) copy.gameDir = Dirs.ensure(profiles.isolatedDirFor(copy)).toAbsolutePath().toString();
                // The copy is added and picked but not made active in the store, so after reload
                // the highlight stays on the previously active card.
                profiles.add(copy);
                log.accept(Lang.t("Створено копію збірки «") + profile.name + "»");
                reload();
                onPick.accept(copy);
            }).size(28, 26));

            // The delete button gets a translucent danger tint; confirmation happens in
            // deleteProfile.
            bar.add(new Ui.IconBtn(Ui.IconBtn.Glyph.TRASH, () -> deleteProfile(profile))
                    .colors(Theme.alpha(Theme.DANGER, 60), Theme.TEXT_DIM).size(28, 26));
            return bar;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The Graphics is copied so smoothing and colour changes do not leak to later
            // painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            // The active state takes precedence, so hovering over the active card changes nothing.
            g2.setColor(active ? Theme.alpha(Theme.ACCENT, 24) : (hover ? Theme.CARD_HOVER : Theme.CARD));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));
            g2.setColor(active ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            // Offsetting by half a pixel and shrinking by one keeps the one-pixel outline inside
            // the component's bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 14, 14));
            g2.dispose();
        }
    }

    /** Тайл збірки: градієнт за відтінком (hue) + велика літера назви + плашка завантажувача. */
    private static final class Tile extends JComponent {
        private final Profile profile;

        Tile(Profile profile) {
            this.profile = profile;
            setOpaque(false);
            // Inside an 88-pixel card with 12-pixel top and bottom padding, BorderLayout WEST
            // gives this tile its 56-pixel preferred width and 64 pixels of height.
            setPreferredSize(new Dimension(56, 56));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // The square's side is the smaller dimension, centred vertically only; for 56 by 64,
            // size is 56 and off is 4.
            int size = Math.min(getWidth(), getHeight());
            int off = (getHeight() - size) / 2;
            // Hue is read in degrees and scaled to 0–1. The second colour is shifted 32 degrees
            // with wraparound, so hue 340 becomes 12, and it is darker, giving a diagonal gradient
            // from top-left to bottom-right.
            Color a = Color.getHSBColor(profile.hue / 360f, 0.55f, 0.66f);
            Color b = Color.getHSBColor(((profile.hue + 32) % 360) / 360f, 0.6f, 0.42f);
            g2.setPaint(new GradientPaint(0, off, a, size, off + size, b));
            // The corner radius scales with the tile; a 56-pixel tile gets 16.8.
            g2.fill(new RoundRectangle2D.Float(0, off, size, size, size * 0.3f, size * 0.3f));

            // Shows the first character of the name in upper case, or "?" when the name is null or
            // empty.
            String letter = (profile.name == null || profile.name.isEmpty()) ? "?"
                    : profile.name.substring(0, 1).toUpperCase();
            g2.setColor(new Color(255, 255, 255, 230));
            // The letter font is 46 percent of the tile side, about 25.8 points for a 56-pixel
            // tile.
            g2.setFont(Theme.H1.deriveFont(size * 0.46f));
            FontMetrics fm = g2.getFontMetrics();
            float tx = (size - fm.stringWidth(letter)) / 2f;
            // Centres the text line box inside the square, then adds the ascent to reach the
            // baseline.
            float ty = off + (size - fm.getHeight()) / 2f + fm.getAscent();
            g2.drawString(letter, tx, ty);

            LoaderKind k = profile.loaderKind();
            // Vanilla profiles get no badge.
            if (k != LoaderKind.VANILLA) {
                g2.setFont(Theme.SMALL_B);
                FontMetrics bm = g2.getFontMetrics();
                // The badge is 10 pixels wider than its text, with 5 pixels on each side. It sits
                // 15 pixels tall in the bottom-right corner, with the baseline 4 pixels above the
                // tile's bottom edge.
                int bw = bm.stringWidth(k.badge) + 10;
                g2.setColor(Theme.alpha(Theme.INK, 220));
                g2.fill(new RoundRectangle2D.Float(size - bw, off + size - 15, bw, 15, 7, 7));
                g2.setColor(k.colour);
                g2.drawString(k.badge, size - bw + 5, off + size - 4);
            }
            g2.dispose();
        }
    }
}
