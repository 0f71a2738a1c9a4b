/*
 * Produces square account avatars with rounded corners and caches them by account id and pixel
 * size. get tries the cache, then a face from the local skin library, then draws an initial on a
 * name-based gradient; when the account has a skin URL it also starts a background thread that
 * loads the skin from disk or network, crops the face and passes it to the callback on the UI
 * thread. forget drops every cached size of one account.
 */
package renvotor.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import renvotor.auth.Account;
import renvotor.core.Dirs;
import renvotor.core.skins.Skins;
import renvotor.util.Http;

/**
 * Аватари акаунтів: обличчя скіна (8x8 обличчя + шар шолома 40..48) або
 * згенерований ініціал. Результати кешуються за акаунтом і розміром.
 */
public final class Avatars {

    /**
     * Keys are account id, an at sign and the size, e.g. id abc at 32 px is abc@32; the map is
     * concurrent because the loader thread writes to it.
     */
    private static final Map<String, BufferedImage> CACHE = new ConcurrentHashMap<>();

    private Avatars() {}

    /** Бібліотека скінів, з якої беруться локальні обличчя. */
    private static Skins library;

    /**
     * Until this is set, get skips local faces and goes straight to the generated avatar and
     * download path.
     */
    public static void library(Skins s) { library = s; }

    /**
     * Обличчя для [a] розміром [size]. Спершу — локальний скін із бібліотеки.
     * Інакше — згенерований аватар, а скін за посиланням довантажується у фоні
     * й передається в [onLoaded].
     */
    public static BufferedImage get(Account a, int size, Consumer<BufferedImage> onLoaded) {
        String key = a.id + "@" + size;
        BufferedImage hit = CACHE.get(key);
        if (hit != null) return hit;

        if (library != null) {
            BufferedImage local = SkinsPanel.faceOf(library, a, size);
            if (local != null) {
                BufferedImage out = round(local, size);
                CACHE.put(key, out);
                return out;
            }
        }

        BufferedImage fallback = generated(a.name, size);
        // Without a skin URL the generated avatar is final and cached; with one it is returned
        // uncached, so calls before the download finishes take this path again.
        if (a.skinUrl == null || a.skinUrl.isBlank()) { CACHE.put(key, fallback); return fallback; }

        // Caches the cropped face and hands it to onLoaded through Ui.later; a null decode or any
        // exception leaves the generated avatar in use.
        Thread t = new Thread(() -> {
            try {
                BufferedImage skin = loadSkin(a);
                if (skin == null) return;
                BufferedImage face = head(skin, size);
                CACHE.put(key, face);
                if (onLoaded != null) Ui.later(() -> onLoaded.accept(face));
            } catch (Exception ignored) { /* лишаємо згенерований аватар */ }
        }, "skin-load");
        // Daemon, so an unfinished download does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return fallback;
    }

    private static BufferedImage loadSkin(Account a) throws Exception {
        // Disk cache named by the UUID without dashes; a file there that fails to decode falls
        // through to a fresh download.
        Path cached = Dirs.skinCache().resolve(a.uuid.replace("-", "") + ".png");
        if (Files.isRegularFile(cached)) {
            BufferedImage c = ImageIO.read(cached.toFile());
            if (c != null) return c;
        }
        byte[] bytes = Http.bytes(a.skinUrl);
        // ImageIO.read gives null for data it cannot decode; that null is returned and nothing is
        // written to disk.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img != null) {
            // A failed cache write does not discard the downloaded skin.
            try {
                Files.createDirectories(cached.getParent());
                ImageIO.write(img, "png", cached.toFile());
            } catch (IOException ignored) {}
        }
        return img;
    }

    /** Вирізає обличчя з текстури скіна: основний шар + шар шолома. */
    private static BufferedImage head(BufferedImage skin, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Піксельна текстура — найближчий сусід.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Corner arc is 28% of size, e.g. 11.2 px at 40 px, the same shape used by round and
        // generated.
        g.setClip(new RoundRectangle2D.Float(0, 0, size, size, size * 0.28f, size * 0.28f));
        // Source rectangle 8..16 by 8..16 is the 8x8 face, stretched to size by size.
        g.drawImage(skin, 0, 0, size, size, 8, 8, 16, 16, null);
        // The helmet layer at 40..48 is drawn over the face only on textures at least 64 pixels
        // wide.
        if (skin.getWidth() >= 64) g.drawImage(skin, 0, 0, size, size, 40, 8, 48, 16, null);
        g.dispose();
        return out;
    }

    /** Масштабує зображення до розміру із заокругленими кутами. */
    private static BufferedImage round(BufferedImage src, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setClip(new RoundRectangle2D.Float(0, 0, size, size, size * 0.28f, size * 0.28f));
        g.drawImage(src, 0, 0, size, size, null);
        g.dispose();
        return out;
    }

    /** Згенерований аватар з ініціалом на градієнті від імені (без мережі). */
    public static BufferedImage generated(String name, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        Theme.smooth(g);
        // Hue comes from the name's hash, so the same name always gets the same colours.
        int h = Math.abs((name == null ? "?" : name).hashCode());
        Color c1 = Color.getHSBColor((h % 360) / 360f, 0.55f, 0.62f);
        // Second hue is 35 degrees further on, wrapping past 360: a base of 340 gives 15.
        Color c2 = Color.getHSBColor(((h % 360) + 35) % 360 / 360f, 0.6f, 0.44f);
        g.setPaint(new GradientPaint(0, 0, c1, size, size, c2));
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.28f, size * 0.28f));
        // A null or empty name shows a question mark.
        String letter = (name == null || name.isEmpty() ? "?" : name.substring(0, 1)).toUpperCase();
        g.setColor(new Color(255, 255, 255, 225));
        g.setFont(Theme.H2.deriveFont(size * 0.5f));
        FontMetrics fm = g.getFontMetrics();
        // Centres the letter: equal side margins, and the baseline sits at the box top plus
        // ascent, e.g. size 40, height 24, ascent 19 gives y 27.
        g.drawString(letter, (size - fm.stringWidth(letter)) / 2f,
                (size - fm.getHeight()) / 2f + fm.getAscent());
        g.dispose();
        return out;
    }

    /** Скидає кеш аватара акаунта. */
    public static void forget(Account a) {
        // Removes every size cached for the account by key prefix, so the next get rebuilds it.
        CACHE.keySet().removeIf(k -> k.startsWith(a.id + "@"));
    }
}
