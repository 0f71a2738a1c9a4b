package renvotor.core.skins;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import renvotor.util.Lang;

/**
 * Імпорт скіна: будь-яка картинка з розкроєм скіна (64×64, HD 128×128 і
 * більше, старий 64×32) зводиться до текстури 64×64 ARGB, а розкрій рук
 * угадується за самою текстурою.
 */
public final class SkinImport {

    private SkinImport() {
    }

    /** Розширення, які пропонує вибір файла на вкладці скінів. */
    private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".bmp", ".gif"};

    /**
     * Готова текстура 64×64, угадана модель рук і примітка для людини
     * ("" — коли казати нічого).
     */
    public record Prepared(BufferedImage texture, Skin.Model model, String note) {
    }

    /** Читає картинку з файла й готує з неї скін. */
    public static Prepared read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IOException(Lang.t("Файл не знайдено: ") + file);
        }
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) {
            throw new IOException(Lang.t("Це не картинка або її формат не підтримується: ")
                    + file.getFileName());
        }
        return prepare(image);
    }

    /** Зводить картинку до текстури 64×64 і вгадує модель рук. */
    public static Prepared prepare(BufferedImage image) throws IOException {
        if (image == null) {
            throw new IOException(Lang.t("Картинки немає"));
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // A skin layout is square (64×64 and its HD multiples) or 2:1 (the old 64×32), and its
        // width is a multiple of 64.
        if (w < 64 || w % 64 != 0 || (h != w && h * 2 != w)) {
            throw new IOException(Lang.t("Картинка ") + w + "×" + h
                    + Lang.t(" не схожа на скін: потрібен розкрій 64×64 або 64×32 (чи HD, кратний їм)"));
        }
        List<String> notes = new ArrayList<>();
        boolean opaque = !image.getColorModel().hasAlpha();

        BufferedImage source = image;
        if (w > 64) {
            source = scaleDown(image, 64, h * 64 / w);
            notes.add(Lang.t("HD-скін ") + w + "×" + h + Lang.t(" зменшено до 64×") + source.getHeight());
        }
        if (source.getHeight() == 32) {
            notes.add(Lang.t("старий розкрій 64×32 доповнено до 64×64"));
        }

        BufferedImage texture = SkinRender.normalise(source);
        // normalise returns its input as it is when it is already 64×64 ARGB; the caller's image
        // is not ours to change or keep.
        if (texture == image) {
            texture = copy(image);
        }
        if (opaque) {
            // normalise cleared the fake-black overlay only when it saw the opaque source itself;
            // the scaled copy is ARGB, so it is cleared here.
            if (source != image) {
                SkinRender.clearBlack(texture);
            }
            notes.add(Lang.t("картинка без прозорості: чорне тло другого шару прибрано"));
        }
        return new Prepared(texture, guessModel(texture), String.join("; ", notes));
    }

    /**
     * A slim skin leaves the fourth column of the right arm empty: x 54..55, rows 20..31 are
     * fully transparent. Anything else counts as classic.
     */
    private static Skin.Model guessModel(BufferedImage texture) {
        for (int y = 20; y < 32; y++) {
            for (int x = 54; x < 56; x++) {
                if ((texture.getRGB(x, y) >>> 24) != 0) {
                    return Skin.Model.CLASSIC;
                }
            }
        }
        return Skin.Model.SLIM;
    }

    /** Зменшення без згладжування: кожен піксель розгортки лишається чітким. */
    private static BufferedImage scaleDown(BufferedImage image, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Записує текстуру в PNG атомарно: спершу сусідній .tmp, тоді
     * перейменування — збій посередині не лишає пошкодженого файла.
     */
    public static void write(BufferedImage texture, Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            if (!ImageIO.write(texture, "png", tmp.toFile())) {
                throw new IOException(Lang.t("Не вдалося записати PNG: ") + file);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Чи схоже ім'я файла на картинку — для перетягування мишею. */
    public static boolean looksLikeImage(String fileName) {
        if (fileName == null) {
            return false;
        }
        String name = fileName.toLowerCase(Locale.ROOT);
        for (String extension : EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
