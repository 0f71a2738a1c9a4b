/*
 * Collects screenshot images from the shared game directory and every build directory, and makes
 * scaled thumbnails through a two-level cache. scan builds the list of source directories with
 * duplicates removed, gathers png, jpg and jpeg files with their times and sizes, and sorts them
 * newest first. thumbnail keys each entry by absolute path, modification time, size and target
 * box. It checks an in-memory LRU map, then a PNG on disk named from a hash of that key, and only
 * then decodes and shrinks the original. The first thumbnail stored starts a single background
 * prune of the disk cache. delete drops the file's memory entries before removing the file.
 */
package renvotor.core.screens;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.util.Hash;
import renvotor.util.Lang;

/** Скріншоти зі спільної теки гри та тек збірок, з кешем мініатюр
 *  у пам'яті й на диску. */
public final class Screenshots {

    /** Скріншот і збірка, з якої він узятий. */
    public record Shot(Path file, String buildName, String buildId, long modified, long size) { }

    /** Тека гри з назвою та id збірки. */
    private record Source(Path dir, String name, String id) { }

    /** Скільки мініатюр тримати в пам'яті. */
    private static final int MEMORY_ENTRIES = 300;
    /** Межа кешу мініатюр на диску. */
    private static final long DISK_LIMIT = 256L * 1024 * 1024;

    /**
     * The third argument true makes the map access-ordered, so each get moves an entry to the end
     * and removeEldestEntry drops the least recently used one once there are more than 300. The
     * map is not synchronized itself, so every access locks on it.
     */
    private static final Map<String, BufferedImage> MEMORY = new LinkedHashMap<>(600, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > MEMORY_ENTRIES;
        }
    };

    /**
     * Set by the first pruneOnce, so the disk prune runs at most once while the class is loaded.
     */
    private static final AtomicBoolean PRUNED = new AtomicBoolean();

    private Screenshots() { }

    /** Усі скріншоти, від найновіших. */
    public static List<Shot> scan(Profiles profiles, Settings settings) {
        List<Source> sources = sources(profiles, settings);
        List<Shot> result = new ArrayList<>();
        for (Source source : sources) {
            collect(source, result);
        }
        // Equal modification times fall back to reverse file-name order, so "b.png" comes before
        // "a.png".
        result.sort(Comparator.comparingLong(Shot::modified).reversed()
                .thenComparing(shot -> shot.file().getFileName().toString(), Comparator.reverseOrder()));
        return result;
    }

    private static List<Source> sources(Profiles profiles, Settings settings) {
        // The shared directory is added first with an empty id, so a build whose directory is the
        // same one is skipped and its shots are labelled as shared.
        Path common = normal(settings.resolvedGameDir());
        List<Source> out = new ArrayList<>();
        out.add(new Source(common, Lang.t("Спільна тека"), ""));
        for (Profile profile : profiles.sorted()) {
            Path dir = normal(profile.resolvedDir(settings));
            // Normalized paths are compared, and when several profiles resolve to one directory,
            // the first one in sorted order gives its name.
            boolean seen = false;
            for (Source s : out) {
                if (s.dir().equals(dir)) { seen = true; break; }
            }
            if (!seen) out.add(new Source(dir, profile.name, profile.id));
        }
        return out;
    }

    private static Path normal(Path path) {
        try {
            return path.toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            // If making the path absolute or normalizing it throws, the path is used as given.
            return path;
        }
    }

    /** Додає зображення з теки screenshots джерела; нечитані файли пропускає. */
    private static void collect(Source source, List<Shot> result) {
        Path dir = source.dir().resolve("screenshots");
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path file : stream) {
                // The extension is checked before any file attributes are read.
                if (!isImage(file)) continue;
                try {
                    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                    // Directories whose names end in an image extension are skipped here.
                    if (!attrs.isRegularFile()) continue;
                    result.add(new Shot(file, source.name(), source.id(),
                            attrs.lastModifiedTime().toMillis(), attrs.size()));
                } catch (IOException ignore) {
                }
            }
        } catch (IOException ignore) {
        }
    }

    private static boolean isImage(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    /** Тека screenshots усередині заданої теки. */
    public static Path folderOf(Path shot) {
        return shot.resolve("screenshots");
    }

    /** Мініатюра, вписана в задані розміри: з пам'яті, з диска або
     *  щойно створена; null, якщо файл не прочитати. */
    public static BufferedImage thumbnail(Path file, int maxWidth, int maxHeight) {
        long modified;
        long size;
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            modified = attrs.lastModifiedTime().toMillis();
            size = attrs.size();
        } catch (IOException e) {
            return null;
        }

        // Example key: "/g/screenshots/a.png|1000|52311|200x120". A changed time, size or box
        // gives a new key, so an edited file never reuses an old thumbnail.
        String key = file.toAbsolutePath() + "|" + modified + "|" + size + "|" + maxWidth + "x" + maxHeight;
        BufferedImage hit;
        // The lock covers only the lookup, and decoding and scaling run outside it, so two threads
        // can build the same thumbnail at once.
        synchronized (MEMORY) {
            hit = MEMORY.get(key);
        }
        if (hit != null) return hit;

        // The disk name comes from a hash of the key, so the same key finds the same file in later
        // runs.
        Path thumb = thumbDir().resolve(Hash.sha1(key) + ".png");
        BufferedImage image = readDisk(thumb);
        if (image == null) {
            BufferedImage full = read(file);
            // When the source can't be decoded, null is returned and nothing is cached.
            if (full == null) return null;
            image = fit(full, maxWidth, maxHeight);
            writeDisk(thumb, image);
        }

        synchronized (MEMORY) {
            MEMORY.put(key, image);
        }
        pruneOnce();
        return image;
    }

    /** Прочитати зображення; null, якщо не вдалося. */
    public static BufferedImage read(Path file) {
        try {
            // ImageIO.read returns null when no reader accepts the file, and that null is passed
            // on.
            return ImageIO.read(file.toFile());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Зменшити зі збереженням пропорцій, щоб вписати в задані розміри; не збільшує. */
    public static BufferedImage fit(BufferedImage source, int maxWidth, int maxHeight) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Capping scale at 1 prevents enlarging. For a 1920x1080 image in a 200x200 box, scale =
        // min(0.1042, 0.1852), giving 200x113 after rounding 112.5.
        double scale = Math.min(1.0, Math.min((double) maxWidth / w, (double) maxHeight / h));
        // The Math.max(1, …) keeps a very thin image at least one pixel wide or high.
        return scaleSteps(source, Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)));
    }

    /** Масштабування кроками не більше ніж удвічі за раз — так якість вища. */
    public static BufferedImage scaleSteps(BufferedImage source, int targetWidth, int targetHeight) {
        int type = (source.getTransparency() == Transparency.OPAQUE)
                ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage result = source;
        int width = source.getWidth();
        int height = source.getHeight();
        if (source.getType() != type) {
            // The source is first redrawn at full size into the target type, so every later step
            // works on RGB or ARGB.
            result = draw(source, width, height, type);
        }
        // Each pass at most halves a side and stops at the target, e.g. a width of 1920 toward 200
        // goes 960, 480, 240, 200. A side already at or below its target jumps to it in one pass,
        // and the loop always draws at least once.
        do {
            if (width > targetWidth) {
                width = Math.max(targetWidth, width / 2);
            } else {
                width = targetWidth;
            }
            if (height > targetHeight) {
                height = Math.max(targetHeight, height / 2);
            } else {
                height = targetHeight;
            }
            result = draw(result, width, height, type);
        } while (width != targetWidth || height != targetHeight);
        return result;
    }

    /**
     * Each call makes one bicubic, quality-hinted redraw into a new image of the given size and
     * type.
     */
    private static BufferedImage draw(BufferedImage source, int width, int height, int type) {
        BufferedImage out = new BufferedImage(width, height, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    private static Path thumbDir() {
        return Dirs.cache().resolve("thumbs");
    }

    /** Мініатюра з дискового кешу або null. */
    private static BufferedImage readDisk(Path thumb) {
        if (!Files.isRegularFile(thumb)) return null;
        try {
            BufferedImage image = ImageIO.read(thumb.toFile());
            if (image != null) {
                // Час зміни слугує часом останнього використання для очищення кешу.
                Files.setLastModifiedTime(thumb, FileTime.fromMillis(System.currentTimeMillis()));
            }
            return image;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Записати мініатюру через тимчасовий файл; помилки ігноруються. */
    private static void writeDisk(Path thumb, BufferedImage image) {
        try {
            Files.createDirectories(thumb.getParent());
            // The thread id in the temp name keeps two threads writing the same thumbnail from
            // sharing a temp file. If the write fails, the final name is left untouched.
            Path tmp = thumb.resolveSibling(thumb.getFileName() + "." + Thread.currentThread().getId() + ".tmp");
            ImageIO.write(image, "png", tmp.toFile());
            Files.move(tmp, thumb, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignore) {
        }
    }

    private static void pruneOnce() {
        // Only the caller that flips the flag from false to true starts the thread.
        if (!PRUNED.compareAndSet(false, true)) return;
        Thread t = new Thread(Screenshots::prune, "thumbs-prune");
        // As a daemon thread, the prune does not keep the JVM running, and it runs at the lowest
        // priority.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Якщо кеш на диску більший за межу, видаляє найдавніше використані
     *  мініатюри, доки не лишиться три чверті межі. */
    private static void prune() {
        Path dir = thumbDir();
        if (!Files.isDirectory(dir)) return;

        record Entry(Path file, long used, long size) { }
        List<Entry> entries = new ArrayList<>();
        long total = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path file : stream) {
                try {
                    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                    if (!attrs.isRegularFile()) continue;
                    entries.add(new Entry(file, attrs.lastModifiedTime().toMillis(), attrs.size()));
                    total += attrs.size();
                } catch (IOException ignore) {
                }
            }
        } catch (IOException e) {
            return;
        }
        // Nothing is deleted up to 256 MiB; above that, files are deleted until at most 192 MiB
        // remain.
        if (total <= DISK_LIMIT) return;

        // Oldest "used" first: the modification time, which readDisk refreshes on each disk hit.
        entries.sort(Comparator.comparingLong(Entry::used));
        long target = DISK_LIMIT * 3 / 4;
        for (Entry entry : entries) {
            if (total <= target) break;
            try {
                Files.deleteIfExists(entry.file());
                // The total drops only when the delete call does not throw.
                total -= entry.size();
            } catch (IOException ignore) {
            }
        }
    }

    /** Мініатюра лише з пам'яті, без читання диска; null, якщо її там немає. */
    public static BufferedImage cached(Shot shot, int maxWidth, int maxHeight) {
        // Builds the same key format as thumbnail, but from the time and size recorded at scan, so
        // a file changed since then misses.
        String key = shot.file().toAbsolutePath() + "|" + shot.modified() + "|" + shot.size()
                + "|" + maxWidth + "x" + maxHeight;
        synchronized (MEMORY) {
            return MEMORY.get(key);
        }
    }

    /** Прибрати з пам'яті всі мініатюри файлу. */
    private static void forget(Path file) {
        // The trailing "|" keeps "/x/a.png" from also clearing the keys of "/x/a.png2".
        String prefix = file.toAbsolutePath() + "|";
        synchronized (MEMORY) {
            MEMORY.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    /** Перемістити файл у кошик, а якщо не вийшло — видалити. */
    public static void delete(Path file) throws IOException {
        forget(file);
        try {
            // When the trash is unsupported, moveToTrash returns false, or a runtime exception
            // occurs, the file is deleted directly instead.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                    && Desktop.getDesktop().moveToTrash(file.toFile())) {
                return;
            }
        } catch (RuntimeException ignore) {
            // кошик недоступний — видаляємо напряму
        }
        Files.deleteIfExists(file);
        // A file that still exists after the delete is reported as held by another program.
        if (Files.exists(file)) {
            throw new IOException(Lang.t("Файл тримає інша програма: ") + file.getFileName());
        }
    }

    /** Скопіювати зображення в буфер обміну; прозорість замінюється білим тлом. */
    public static void copyImageToClipboard(BufferedImage image) {
        BufferedImage rgb = image;
        // Any type other than TYPE_INT_RGB is redrawn over a white fill, so transparent pixels
        // come out white.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(rgb), null);
    }

    /**
     * Offers the image under imageFlavor only, and any other flavor is refused with
     * UnsupportedFlavorException.
     */
    private record ImageSelection(BufferedImage image) implements Transferable {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
