/*
 * Shows a fixed 48-pixel rounded tile for a catalogue hit. It starts with a generated avatar, then
 * uses an image already loaded this session or queues a load on a pool of four daemon threads.
 * load reads a PNG cached on disk under the SHA-1 of the URL, or downloads and decodes the image
 * (WebP or ImageIO) and writes it to that cache. The loaded image goes into a map shared by every
 * tile, then the tile swaps it in through Ui.later and repaints.
 */
package renvotor.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;

import renvotor.core.Dirs;
import renvotor.core.mods.Modrinth;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.WebP;

/**
 * Іконка мода: завантажується за iconUrl у фоні й кешується на диску та в пам'яті; поки її немає,
 * показується заглушка з {@link Avatars}. Розмір плитки фіксований. WebP читається окремим декодером.
 */
final class ModIcon extends JComponent {

    /**
     * Four threads limit how many icons download at once; as daemons they never keep the JVM
     * alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "mod-icon");
        t.setDaemon(true);
        return t;
    });
    private static final int SIZE = 48;
    /** Уже підвантажені на сесію — повторні плитки малюють без обходу диска. */
    private static final java.util.Map<String, java.awt.image.BufferedImage> LOADED =
        new java.util.concurrent.ConcurrentHashMap<>();

    private java.awt.image.BufferedImage img;

    ModIcon(Modrinth.Hit hit) {
        setOpaque(false);
        Dimension size = new Dimension(SIZE, SIZE);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        // The placeholder comes first, so tiles with no URL or a failed load still draw something.
        img = Avatars.generated(hit.title(), SIZE);
        String url = hit.iconUrl();
        if (url == null || url.isBlank()) return;
        java.awt.image.BufferedImage cached = LOADED.get(url);
        if (cached != null) {
            img = cached;
            return;
        }
        // Завантаження у фоні; коли іконка готова, плитка перемальовується.
        POOL.execute(() -> {
            java.awt.image.BufferedImage loaded = load(url);
            // A failed load caches nothing, so the next tile with the same URL tries again.
            if (loaded == null) return;
            LOADED.put(url, loaded);
            Ui.later(() -> {
                img = loaded;
                repaint();
            });
        });
    }

    private static java.awt.image.BufferedImage load(String url) {
        // The cache name always ends in .png because store always writes PNG, whatever the source
        // format was.
        java.nio.file.Path file = Dirs.iconCache().resolve(Hash.sha1(url) + ".png");
        try {
            if (java.nio.file.Files.isRegularFile(file)) {
                java.awt.image.BufferedImage cached = javax.imageio.ImageIO.read(file.toFile());
                // A cache file ImageIO cannot read falls through to a fresh download, which
                // overwrites it.
                if (cached != null) return cached;
            }
        } catch (Exception ignored) {
        }
        try {
            java.awt.image.BufferedImage decoded = decode(Http.bytes(url));
            if (decoded != null) store(file, decoded);
            return decoded;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static java.awt.image.BufferedImage decode(byte[] data) throws Exception {
        // WebP goes to a separate decoder because ImageIO.read returns null for formats with no
        // registered reader.
        if (WebP.looksLikeWebP(data)) return WebP.read(data);
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
    }

    private static void store(java.nio.file.Path file, java.awt.image.BufferedImage image) {
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            javax.imageio.ImageIO.write(image, "png", file.toFile());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Theme.smooth(g2);
        // Using the shorter side keeps the image square, anchored at the top-left, even if the
        // bounds are not square.
        int side = Math.min(getWidth(), getHeight());
        // обрізаємо до заокругленого квадрата
        g2.clip(new RoundRectangle2D.Float(0, 0, side, side, 12, 12));
        g2.drawImage(img, 0, 0, side, side, null);
        g2.dispose();
    }
}
