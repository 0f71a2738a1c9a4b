/*
 * Runs the "skin from photo" dialog. The user loads a photo by clicking or dropping a file. A
 * background thread asks SkinFromPhoto.describe for a Json description, and SkinPainter turns that
 * description into a skin texture, which ModelView spins as a 3D preview. State shared by the
 * dialog's lambdas lives in single-element arrays. The Json in skin[0] is the one source of truth:
 * arm choice, palette picks, HEX input and eyedropper samples all write into it and then rerun the
 * same apply step. The add button hands the last painted texture to Skins and closes the dialog.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

import renvotor.core.ai.SkinFromPhoto;
import renvotor.core.skins.Skin;
import renvotor.core.skins.SkinPainter;
import renvotor.core.skins.SkinRender;
import renvotor.core.skins.Skins;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Діалог «Скін із фото»: помічник описує фото, а SkinPainter малює
 * за цим описом скін, який обертається в прев'ю.
 */
final class SkinAiDialog {

    /**
     * Not instantiable; everything goes through the static show method.
     */
    private SkinAiDialog() {}

    /**
     * Builds the whole dialog and makes it visible. onAdded may be null and receives the new
     * library entry. toast receives success and failure messages, including from the worker thread
     * when generation fails.
     */
    static void show(Window owner, Skins skins, Consumer<Skin> onAdded, Consumer<String> toast) {
        // Граф стану грає роль замикань через масиви-комірки: лямбдам
        // нижче треба мутувати те саме, що й зворотні виклики.
        BufferedImage[] photo = {null};
        // result holds the last texture painted from skin, and add uses it. skin is the current
        // description. busy blocks a second generation, a new pick or a drop while the worker
        // runs. cancel is read by the worker and its follow-up. ordinal counts generation attempts
        // for the current photo.
        BufferedImage[] result = {null};
        Json[] skin = {null};
        boolean[] busy = {false};
        boolean[] cancel = {false};
        int[] ordinal = {0};

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        // The fixed body width makes the HTML label wrap instead of widening the dialog.
        JLabel intro = new JLabel("<html><body width='760'>"
                + Lang.t("Виберіть фото людини на повний зріст — видно обличчя, одяг і взуття, без сильних тіней. ")
                + Lang.t("Помічник Claude роздивиться його й опише зовнішність, а лаунчер намалює за цим описом скін 64×64.")
                + "</body></html>");
        intro.setFont(Theme.SMALL);
        intro.setForeground(Theme.TEXT_DIM);
        body.add(intro, BorderLayout.NORTH);

        PhotoView source = new PhotoView();
        ModelView model = new ModelView();
        JPanel halves = new JPanel(new GridLayout(1, 2, 14, 0));
        halves.setOpaque(false);
        halves.add(framed(Lang.t("ФОТО"), source));
        halves.add(framed(Lang.t("СКІН"), model));
        body.add(halves, BorderLayout.CENTER);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        // A single space rather than empty text keeps the label one line tall, so the layout does
        // not jump when notes arrive.
        JLabel notes = new JLabel(" ");
        notes.setFont(Theme.SMALL);
        notes.setForeground(Theme.TEXT_SOFT);
        notes.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        bottom.add(notes);
        bottom.add(Box.createVerticalStrut(8));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Capping the height stops the vertical BoxLayout from stretching this row when the dialog
        // has spare room.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        Ui.Field nameField = new Ui.Field(Lang.t("назва скіна"), 20);
        nameField.setMaximumSize(new Dimension(320, 38));
        row.add(nameField);
        row.add(Box.createHorizontalStrut(10));
        Ui.Segment arms = new Ui.Segment(new String[]{Lang.t("Звичайні руки"), Lang.t("Тонкі руки")}, 0);
        arms.setMaximumSize(new Dimension(300, 34));
        arms.setPreferredSize(new Dimension(300, 34));
        row.add(arms);
        row.add(Box.createHorizontalGlue());
        bottom.add(row);
        bottom.add(Box.createVerticalStrut(10));

        // Ряд кольорів скіна: кожен можна змінити з палітри, через HEX
        // або взяти піпеткою просто з фотографії.
        ColourRow colours = new ColourRow();
        // Left alignment must match the other children of the Y-axis box, or BoxLayout offsets
        // them against each other.
        colours.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        bottom.add(colours);
        bottom.add(Box.createVerticalStrut(10));

        Ui.Bar loader = new Ui.Bar();
        loader.idle();
        loader.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        bottom.add(loader);
        bottom.add(Box.createVerticalStrut(6));

        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        bottom.add(status);
        bottom.add(Box.createVerticalStrut(10));

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        bottom.add(actions);
        body.add(bottom, BorderLayout.SOUTH);

        // Created before the buttons because the close button's action captures the dialog to
        // dispose it.
        JDialog dialog = Dialogs.custom(owner, Lang.t("Скін із фото"), body, 900, 790);

        Ui.Btn pick = new Ui.Btn(Lang.t("Вибрати фото"), Ui.Kind.SOFT, null);
        pick.fixed(170, 42).font(Theme.SMALL_B);
        Ui.Btn generate = new Ui.Btn(Lang.t("Створити скін"), Ui.Kind.PRIMARY, null);
        generate.fixed(180, 42).font(Theme.SMALL_B);
        // Stays disabled until load accepts a picture.
        generate.setOn(false);
        Ui.Btn add = new Ui.Btn(Lang.t("Додати в бібліотеку"), Ui.Kind.PRIMARY, null);
        add.fixed(210, 42).font(Theme.SMALL_B);
        // Stays disabled until a generation produces a texture.
        add.setOn(false);
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> {
            // Raising cancel before disposing lets a worker that is still running drop its result
            // instead of touching a closed dialog.
            cancel[0] = true;
            dialog.dispose();
        });
        close.fixed(120, 42);
        actions.add(pick);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(generate);
        actions.add(Box.createHorizontalGlue());
        actions.add(add);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(close);

        // Central refresh. It copies the arm choice into the description first, so both the
        // painted texture and the preview model use the current choice. It then repaints the
        // texture, the 3D preview and the colour dots. It does nothing before the first
        // description exists.
        Runnable apply = () -> {
            if (skin[0] == null) return;
            skin[0].put("slim_arms", arms.getSelected() == 1);
            result[0] = SkinPainter.paint(skin[0]);
            model.show(result[0], SkinPainter.model(skin[0]));
            colours.show(skin[0]);
        };
        // Switching arm thickness only re-renders the existing description; it does not ask for a
        // new one.
        arms.onChange(index -> apply.run());

        // Holds the colour key being sampled while the eyedropper is armed, and null otherwise.
        String[] sampling = {null};
        // Palette swatches, HEX input and eyedropper samples all end here. Each stores a "#RRGGBB"
        // string under the colour key and re-renders.
        colours.onPick = (key, hex) -> {
            if (skin[0] == null) return;
            skin[0].put(key, hex);
            apply.run();
        };
        // Arms the eyedropper only once a photo exists. The next click on the photo is then read
        // as a colour sample rather than a request to browse.
        colours.onSample = key -> {
            if (photo[0] == null) return;
            sampling[0] = key;
            source.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
            status.setForeground(Theme.ACCENT);
            status.setText(Lang.t("Клацніть на фото там, звідки взяти колір: ")
                    + ColourRow.title(key));
        };

        // Shared by the file chooser and drag-and-drop. A new photo resets the attempt counter to
        // 0 and the generate label. It leaves the current skin and the preview in place until the
        // next generation replaces them.
        Consumer<java.io.File> load = file -> {
            try {
                BufferedImage picture = ImageIO.read(file);
                // ImageIO.read returns null for formats it has no reader for. Throwing here sends
                // that case through the same status-line error path as an I/O failure.
                if (picture == null) throw new java.io.IOException(
                        Lang.t("Файл не вдалося прочитати як картинку: ") + file.getName());
                photo[0] = picture;
                ordinal[0] = 0;
                source.show(picture);
                // Enabled only when no generation is running, so a photo loaded mid-run cannot
                // start a second worker.
                generate.setOn(!busy[0]);
                generate.setText(Lang.t("Створити скін"));
                status.setForeground(Theme.TEXT_DIM);
                status.setText(file.getName() + "   ·   " + picture.getWidth() + "×" + picture.getHeight());
            } catch (Exception e) {
                status.setForeground(Theme.DANGER);
                status.setText(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        };
        // Ignored while busy; the pick button is also disabled during a run.
        Runnable browse = () -> {
            if (busy[0]) return;
            Path chosen = FilePicker.open(dialog,
                    Lang.t("Фото людини на повний зріст"),
                    "png", "jpg", "jpeg", "bmp", "gif");
            if (chosen != null) load.accept(chosen.toFile());
        };
        pick.setAction(browse);

        // Клік на фото: у режимі піпетки бере колір під курсором, інакше
        // відкриває вибір файлу. Так сама область і ініціює вибір, і стає піпеткою.
        source.addMouseListener(new java.awt.event.MouseAdapter() {
            // Leaving sampling mode happens before the colour is applied. A click outside the
            // drawn image (colourAt returns null) still disarms the eyedropper, just without
            // changing any colour.
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                if (sampling[0] != null) {
                    java.awt.Color picked = source.colourAt(e.getPoint());
                    String key = sampling[0];
                    sampling[0] = null;
                    source.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                    status.setForeground(Theme.TEXT_DIM);
                    status.setText(" ");
                    // Goes through onPick rather than writing directly, so a sample is handled
                    // exactly like a palette choice.
                    if (picked != null) colours.onPick.accept(key, Markdown.hex(picked));
                    return;
                }
                browse.run();
            }
        });
        source.setTransferHandler(new TransferHandler() {
            // Accepts only file lists, so dragged text or images from other sources are refused.
            @Override public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @Override public boolean importData(TransferSupport support) {
                try {
                    List<?> files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    // Only the first dropped file is used. Drops are refused while a generation is
                    // running.
                    if (files.isEmpty() || busy[0]) return false;
                    load.accept((java.io.File) files.get(0));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });

        // Runs the description request off the calling thread and locks the pick, generate and add
        // buttons until it finishes.
        generate.setAction(() -> {
            if (busy[0] || photo[0] == null) return;
            busy[0] = true;
            cancel[0] = false;
            generate.setOn(false);
            pick.setOn(false);
            add.setOn(false);
            loader.setValue(-1.0f);
            status.setForeground(Theme.TEXT_SOFT);
            status.setText(Lang.t("Помічник роздивляється фото…"));
            // The photo and the attempt number are copied into locals, so the worker uses the
            // values current at the press. ordinal then advances: the first press on a photo
            // passes 0, the next passes 1, and so on.
            BufferedImage snapshot = photo[0];
            int attempt = ordinal[0]++;
            Thread worker = new Thread(() -> {
                try {
                    // The cancel supplier lets describe poll whether the dialog was closed.
                    Json description = SkinFromPhoto.describe(snapshot, attempt, () -> cancel[0]);
                    // A null description ends the worker without touching the dialog.
                    if (description == null) return;
                    Ui.later(() -> {
                        // Checked again here because the dialog may have closed between the
                        // request finishing and this update running.
                        if (cancel[0]) return;
                        busy[0] = false;
                        loader.idle();
                        skin[0] = description;
                        // The proposed arm style updates the segment. The following apply.run then
                        // stores that same choice back into the description and renders it.
                        arms.setSelected(description.get("slim_arms").asBool(false) ? 1 : 0, false);
                        apply.run();
                        String proposedName = description.get("name").string("").trim();
                        // A blank proposed name leaves whatever the user already typed.
                        if (!proposedName.isEmpty()) nameField.setText(proposedName);
                        // The notes go into an HTML label with the same fixed width as the intro,
                        // after passing through Markdown.escape.
                        notes.setText("<html><body width='760'>"
                                + Markdown.escape(description.get("notes").string(""))
                                + "</body></html>");
                        status.setForeground(Theme.TEXT_DIM);
                        status.setText(Lang.t("Готово. Не схоже — натисніть «Ще варіант»."));
                        // Later presses ask again with a higher attempt number.
                        generate.setText(Lang.t("Ще варіант"));
                        generate.setOn(true);
                        pick.setOn(true);
                        add.setOn(true);
                    });
                } catch (Exception e) {
                    // Some exceptions carry no message, so toString() is used as a fallback to
                    // always show something.
                    String text = e.getMessage() == null ? e.toString() : e.getMessage();
                    toast.accept(Lang.t("Скін із фото не вдався: ") + text);
                    Ui.later(() -> {
                        busy[0] = false;
                        loader.idle();
                        status.setForeground(Theme.DANGER);
                        status.setText(text);
                        generate.setOn(true);
                        pick.setOn(true);
                        // A failed retry keeps an earlier skin addable. A first attempt that fails
                        // leaves add disabled.
                        add.setOn(result[0] != null);
                    });
                }
            }, "skin-from-photo");
            // As a daemon, the worker will not keep the JVM alive if the application exits
            // mid-request.
            worker.setDaemon(true);
            worker.start();
        });

        // Saves the painted texture under the typed name, or under a default name when the field
        // is blank. The library model comes from the arms segment, not from the description.
        add.setAction(() -> {
            if (result[0] == null || skin[0] == null) return;
            try {
                String typed = nameField.getText().trim();
                Skin added = skins.add(result[0],
                        typed.isEmpty() ? Lang.t("Скін із фото") : typed,
                        Lang.t("ШІ · з фото"),
                        arms.getSelected() == 1 ? Skin.Model.SLIM : Skin.Model.CLASSIC);
                toast.accept(Lang.t("Скін додано: ") + added.name);
                if (onAdded != null) onAdded.accept(added);
                dialog.dispose();
            } catch (Exception e) {
                status.setForeground(Theme.DANGER);
                status.setText(Lang.t("Скін не додано: ") + e.getMessage());
            }
        });

        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent e) {
                // Also covers closing through the window frame, which does not run the close
                // button's action.
                cancel[0] = true;
                // Stopping the timers prevents them from ticking after the dialog is disposed.
                model.stop();
                loader.idle();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Wraps a view in an INPUT-coloured card with a small bold caption above it.
     */
    private static JComponent framed(String caption, JComponent content) {
        Ui.Card frame = new Ui.Card().bg(Theme.INPUT);
        frame.setLayout(new BorderLayout(0, 6));
        frame.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 12, 12, 12));
        JLabel title = new JLabel(caption);
        title.setFont(Theme.SMALL_B);
        title.setForeground(Theme.TEXT_DIM);
        frame.add(title, BorderLayout.NORTH);
        frame.add(content, BorderLayout.CENTER);
        return frame;
    }

    /** Фото на повний зріст із пунктирною рамкою-підказкою. */
    private static final class PhotoView extends JComponent {
        /**
         * Null until a photo is loaded; paintComponent and colourAt both switch on it.
         */
        private BufferedImage image;

        /**
         * The hand cursor marks the whole area as clickable. The eyedropper swaps it for a
         * crosshair and then restores it.
         */
        PhotoView() {
            setOpaque(false);
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(380, 380));
        }

        void show(BufferedImage image) {
            this.image = image;
            repaint();
        }

        /** Колір фото під курсором (усереднено по маленькому вікну). */
        java.awt.Color colourAt(java.awt.Point point) {
            if (image == null) return null;
            int side = getWidth(), height = getHeight();
            double scale = Math.min(side / (double) image.getWidth(), height / (double) image.getHeight());
            int drawW = (int) (image.getWidth() * scale), drawH = (int) (image.getHeight() * scale);
            int px = (int) ((point.x - (side - drawW) / 2) / scale);
            int py = (int) ((point.y - (height - drawH) / 2) / scale);
            if (px < 0 || py < 0 || px >= image.getWidth() || py >= image.getHeight()) return null;
            long r = 0, g = 0, b = 0;
            int count = 0;
            // Averages a 7×7 window around the pixel to smooth out single-pixel noise. Neighbours
            // past the image edge are skipped, so corner samples average fewer than 49 pixels.
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    int x = px + dx, y = py + dy;
                    if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) continue;
                    // Alpha is ignored; only the red, green and blue channels are averaged.
                    int argb = image.getRGB(x, y);
                    r += (argb >> 16) & 0xff;
                    g += (argb >> 8) & 0xff;
                    b += argb & 0xff;
                    count++;
                }
            }
            return count == 0 ? null : new java.awt.Color((int) (r / count), (int) (g / count), (int) (b / count));
        }

        /**
         * Works on a copy of the Graphics so rendering hints and strokes do not leak to other
         * painting.
         */
        @Override protected void paintComponent(Graphics raw) {
            Graphics2D g = (Graphics2D) raw.create();
            Theme.smooth(g);
            int width = getWidth(), height = getHeight();
            // The empty state is a dashed rounded frame with two centred hint lines, telling the
            // user they can click or drop a file here.
            if (image == null) {
                g.setColor(Theme.LINE);
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        1f, new float[]{6, 6}, 0));
                g.draw(new RoundRectangle2D.Float(4, 4, width - 8, height - 8, 14, 14));
                g.setFont(Theme.BODY_B);
                g.setColor(Theme.TEXT_SOFT);
                String hint = Lang.t("Натисніть або перетягніть фото");
                g.drawString(hint, (width - g.getFontMetrics().stringWidth(hint)) / 2f, height / 2f);
                g.setFont(Theme.SMALL);
                g.setColor(Theme.TEXT_DIM);
                String sub = Lang.t("людина на повний зріст, JPG або PNG");
                g.drawString(sub, (width - g.getFontMetrics().stringWidth(sub)) / 2f, height / 2f + 22);
            } else {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Scales to fit while keeping the aspect ratio, then centres the image. Any
                // leftover space becomes margins that colourAt treats as outside the image.
                double scale = Math.min(width / (double) image.getWidth(), height / (double) image.getHeight());
                int drawW = (int) (image.getWidth() * scale), drawH = (int) (image.getHeight() * scale);
                g.drawImage(image, (width - drawW) / 2, (height - drawH) / 2, drawW, drawH, null);
            }
            g.dispose();
        }
    }

    /**
     * Ряд вибраних кольорів скіна: крапка = колір, клік = картка з
     * палітрою, полем HEX і «Взяти з фото» (піпетка).
     */
    private static final class ColourRow extends JComponent {
        /**
         * The eight description fields that get a dot. Each value is a colour string in the skin
         * Json and is edited through the popup card.
         */
        private static final String[] KEYS = {"skin_tone", "hair_color", "eye_color", "top_color",
                "top_secondary_color", "bottom_color", "shoes_color", "headwear_color"};
        /** Готові кольори палітри (RGB). */
        private static final int[] PRESETS = {15845544, 14263166, 11895642, 9263675, 6044193, 2824976, 15918003,
                13214812, 9067051, 3877406, 1710618, 10132122, 16777215, 14277081, 7237230, 2829104, 986898, 8003102,
                12597547, 15105570, 15844367, 2600544, 1752220, 2719929, 3099516, 2042436, 9323693, 15221651, 7162945,
                5597999};
        /**
         * The current skin description, or null before the first generation. While it is null the
         * dots are empty and clicks do nothing.
         */
        private Json look;
        /**
         * Both callbacks are assigned by show after construction. onPick is called without a null
         * check, so it must be set before any popup can open.
         */
        BiConsumer<String, String> onPick;
        Consumer<String> onSample;

        ColourRow() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            rebuild();
        }

        /**
         * Any key outside the first seven cases, including headwear_color, gets the last label.
         */
        static String title(String key) {
            switch (key) {
                case "skin_tone":           return Lang.t("Шкіра");
                case "hair_color":          return Lang.t("Волосся");
                case "eye_color":           return Lang.t("Очі");
                case "top_color":           return Lang.t("Верх");
                case "top_secondary_color": return Lang.t("Акцент");
                case "bottom_color":        return Lang.t("Низ");
                case "shoes_color":         return Lang.t("Взуття");
                default:                    return Lang.t("Шапка");
            }
        }

        void show(Json look) {
            this.look = look;
            rebuild();
        }

        /**
         * Rebuilds every child on each update rather than recolouring the existing dots, because
         * Dot keeps its colour in a final field.
         */
        private void rebuild() {
            removeAll();
            JLabel caption = new JLabel(Lang.t("Кольори"));
            caption.setFont(Theme.SMALL_B);
            caption.setForeground(Theme.TEXT_DIM);
            add(caption);
            add(Box.createHorizontalStrut(12));
            for (String key : KEYS) {
                // A missing or unparseable value, when colourOf yields null, draws the dot with
                // the empty INPUT fill.
                Color colour = look == null ? null : SkinPainter.colourOf(look.get(key).string(""));
                add(new Dot(key, colour));
                add(Box.createHorizontalStrut(4));
                JLabel name = new JLabel(title(key));
                name.setFont(Theme.SMALL);
                name.setForeground(look == null ? Theme.TEXT_DIM : Theme.TEXT_SOFT);
                add(name);
                add(Box.createHorizontalStrut(12));
            }
            add(Box.createHorizontalGlue());
            revalidate();
            repaint();
        }

        /**
         * Builds a new popup on every click. The 30 presets exactly fill the 5×6 grid. Every
         * choice closes the menu before reporting the colour.
         */
        private void popup(Dot dot) {
            if (look == null) return;
            JPopupMenu menu = new JPopupMenu();
            menu.setBorder(BorderFactory.createLineBorder(Theme.LINE));
            JPanel card = new JPanel(new BorderLayout(0, 8));
            card.setBackground(Theme.CARD);
            card.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JPanel palette = new JPanel(new GridLayout(5, 6, 5, 5));
            palette.setOpaque(false);
            for (int rgb : PRESETS) {
                Color preset = new Color(rgb);
                Dot swatch = new Dot(null, preset);
                swatch.action = () -> {
                    menu.setVisible(false);
                    onPick.accept(dot.key, Markdown.hex(preset));
                };
                palette.add(swatch);
            }
            card.add(palette, BorderLayout.CENTER);
            JPanel controls = new JPanel();
            controls.setOpaque(false);
            controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
            Ui.Field hexField = new Ui.Field("#RRGGBB", 7);
            hexField.setText(dot.colour == null ? "" : Markdown.hex(dot.colour));
            hexField.setMaximumSize(new Dimension(100, 34));
            hexField.setPreferredSize(new Dimension(100, 34));
            // Enter with text that colourOf cannot parse is ignored and the card stays open for
            // correction.
            hexField.addActionListener(e -> {
                Color typed = SkinPainter.colourOf(hexField.getText());
                if (typed == null) return;
                menu.setVisible(false);
                onPick.accept(dot.key, Markdown.hex(typed));
            });
            controls.add(hexField);
            controls.add(Box.createHorizontalStrut(6));
            Ui.Btn sample = new Ui.Btn(Lang.t("Взяти з фото"), Ui.Kind.SOFT, () -> {
                menu.setVisible(false);
                if (onSample != null) onSample.accept(dot.key);
            });
            sample.fixed(130, 34).font(Theme.SMALL_B);
            controls.add(sample);
            card.add(controls, BorderLayout.SOUTH);
            menu.add(card);
            // Anchored just below the clicked dot, with a 4 px gap.
            menu.show(dot, 0, dot.getHeight() + 4);
        }

        /** Кругла крапка кольору; крапки ряду відкривають картку вибору. */
        private final class Dot extends JComponent {
            /**
             * key is null for palette swatches. For those the caller sets action itself instead of
             * having it open another popup.
             */
            final String key;
            final Color colour;
            Runnable action;
            private boolean hovered;

            Dot(String key, Color colour) {
                this.key = key;
                this.colour = colour;
                Dimension size = new Dimension(24, 24);
                setPreferredSize(size);
                setMinimumSize(size);
                setMaximumSize(size);
                setOpaque(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if (key != null) action = () -> ColourRow.this.popup(this);
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseEntered(MouseEvent e) {
                        hovered = true;
                        repaint();
                    }
                    @Override public void mouseExited(MouseEvent e) {
                        hovered = false;
                        repaint();
                    }
                    @Override public void mouseClicked(MouseEvent e) {
                        if (action != null) action.run();
                    }
                });
            }

            /**
             * The 1 px inset and the side of min(width, height) − 2 keep the outline inside the
             * bounds. A 24×24 dot draws a 22 px circle at (1, 1).
             */
            @Override protected void paintComponent(Graphics raw) {
                Graphics2D g = (Graphics2D) raw.create();
                Theme.smooth(g);
                int side = Math.min(getWidth(), getHeight()) - 2;
                g.setColor(colour == null ? Theme.INPUT : colour);
                g.fillOval(1, 1, side, side);
                g.setColor(hovered ? Theme.ACCENT : Theme.LINE);
                g.setStroke(new BasicStroke(hovered ? 2f : 1f));
                g.drawOval(1, 1, side, side);
                g.dispose();
            }
        }
    }

    /** Обертовий 3D-глядач скіна (сам повільно крутиться). */
    private static final class ModelView extends JComponent {
        private BufferedImage texture;
        /**
         * The default model is used only until show supplies one.
         */
        private Skin.Model kind = Skin.Model.CLASSIC;
        /**
         * yaw is the rotation angle in degrees passed to SkinRender. It starts off-axis so the
         * first frame is not a flat front view.
         */
        private double yaw = 25;
        /** Крутить модель, лише поки є текстура й компонент показаний. */
        private final javax.swing.Timer spin = new javax.swing.Timer(60, e -> {
            if (texture == null || !isShowing()) return;
            yaw = (yaw + 1.5) % 360;
            repaint();
        });

        ModelView() {
            setOpaque(false);
            setPreferredSize(new Dimension(380, 380));
        }

        /**
         * Starts the timer on the first texture and leaves it running for later updates. Only
         * stop, called when the window closes, halts it.
         */
        void show(BufferedImage texture, Skin.Model kind) {
            this.texture = texture;
            this.kind = kind;
            if (!spin.isRunning()) spin.start();
            repaint();
        }

        void stop() {
            spin.stop();
        }

        @Override protected void paintComponent(Graphics raw) {
            Graphics2D g = (Graphics2D) raw.create();
            Theme.smooth(g);
            int width = getWidth(), height = getHeight();
            // Before any texture exists, only a centred hint is drawn.
            if (texture == null) {
                g.setFont(Theme.SMALL);
                g.setColor(Theme.TEXT_DIM);
                String hint = Lang.t("Тут з'явиться скін");
                g.drawString(hint, (width - g.getFontMetrics().stringWidth(hint)) / 2f, height / 2f);
                g.dispose();
                return;
            }
            // Модель займає поле прев'ю.
            int drawH = Math.max(60, Math.min(height - 10, (int) ((width - 20) / 0.86)));
            int drawW = Math.max(40, (int) (drawH * 0.86));
            java.awt.image.BufferedImage body = SkinRender.body(texture, kind, drawW, drawH, yaw, -8);
            g.drawImage(body, (width - drawW) / 2, (height - drawH) / 2, null);
            // кутова мініатюра текстури
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(texture, width - 100, height - 100, 96, 96, null);
            g.dispose();
        }
    }
}
