package renvotor.core.worlds;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import renvotor.util.Lang;

/**
 * Резервні копії світів у каталозі <b>backups/</b> каталогу гри.
 *
 * <p>Знімок — один <b>&lt;world&gt;-&lt;stamp&gt;.zip</b> з усією текою світу; ім'я світу відновлюється з
 * назви файла. Файл <b>session.lock</b> в архів не потрапляє.</p>
 */
public final class WorldBackups {

    /**
     * Одна копія.
     *
     * @param file  .zip у backups/
     * @param world каталог світу, з якого знято копію
     * @param when  час зміни файла копії, мс
     * @param size  розмір файла в байтах
     */
    public record Backup(Path file, String world, long when, long size) {
        /** Дата й час копії для показу. */
        public String title() {
            // Shown in this machine's system time zone.
            return Instant.ofEpochMilli(when).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm"));
        }
    }

    /** Мітка часу в імені файла; лексичний порядок збігається з часовим. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /** {@value #STAMP_LEN}-символьна мітка часу в кінці назви. */
    private static final Pattern STAMP_SHAPE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}");
    /**
     * Length of the text that STAMP produces. It must stay in step with STAMP and STAMP_SHAPE.
     */
    private static final int STAMP_LEN = 19;

    private WorldBackups() {}

    /** Каталог backups/ каталогу гри. */
    public static Path dir(Path gameDir) {
        return gameDir.resolve("backups");
    }

    // ① Огляд

    /**
     * Усі .zip-копії, найновіші зверху. Інші файли пропускаються; відсутній каталог дає порожній список.
     *
     * @param gameDir каталог гри; {@code null} дає порожній список
     */
    public static List<Backup> list(Path gameDir) {
        List<Backup> out = new ArrayList<>();
        if (gameDir == null) return out;
        Path dir = dir(gameDir);
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString();
                if (!Files.isRegularFile(p) || !n.endsWith(".zip")) continue;
                // when is the file's modification time, not the stamp in its name. Copying or
                // touching the file changes its place in the order.
                try {
                    out.add(new Backup(p, worldOf(n), Files.getLastModifiedTime(p).toMillis(), Files.size(p)));
                } catch (IOException skipped) {
                    // файл зник або не читається — пропускаємо лише його
                }
            }
        } catch (IOException ignored) {
            return out;
        }
        // при однаковому часі — за іменем файла у зворотному порядку, тобто новіша мітка вище.
        out.sort(Comparator.comparingLong(Backup::when).reversed()
                .thenComparing(b -> b.file().getFileName().toString(), Comparator.reverseOrder()));
        return out;
    }

    /** Копії одного світу {@code world}, найновіші зверху. */
    public static List<Backup> list(Path gameDir, String world) {
        List<Backup> out = new ArrayList<>();
        for (Backup b : list(gameDir)) if (b.world().equals(world)) out.add(b);
        return out;
    }

    /** Найновіша копія світу або {@code null}, якщо копій нема. */
    public static Backup newest(Path gameDir, String world) {
        List<Backup> all = list(gameDir, world);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Сумарний розмір усіх копій. */
    public static long totalSize(Path gameDir) {
        long sum = 0;
        for (Backup b : list(gameDir)) sum += b.size();
        return sum;
    }

    /**
     * Ім'я світу з назви файла: якщо вона закінчується на «-» і {@value #STAMP_LEN}-символьну мітку часу,
     * мітку відрізаємо, інакше беремо назву без .zip.
     */
    static String worldOf(String name) {
        // Callers only pass names ending in ".zip", so this cut never goes below zero. A file
        // named just ".zip" gives an empty base.
        String base = name.substring(0, name.length() - ".zip".length());
        // The last STAMP_LEN + 1 characters are cut whatever the character before the stamp is.
        // For example, a 25-character base ending in a stamp yields a 5-character world name. A
        // dash inside the world name is kept. A base of exactly 20 characters yields an empty
        // name, which restore() rejects.
        return endsWithStamp(base) ? base.substring(0, base.length() - STAMP_LEN - 1) : base;
    }

    /** Чи закінчується назва міткою часу, перед якою є ще принаймні один символ. */
    private static boolean endsWithStamp(String base) {
        return base.length() >= STAMP_LEN + 1
                && STAMP_SHAPE.matcher(base.substring(base.length() - STAMP_LEN)).matches();
    }

    // ② Створення

    /**
     * Пакує світ {@code worldDir} у backups/ і повертає {@link Backup} для нього. Якщо пакування
     * провалилося, недописаний архів видаляється.
     *
     * @param worldDir каталог світу
     * @throws java.io.IOException якщо теки світу нема або запис не вдався
     */
    public static Backup create(Path gameDir, Path worldDir, Consumer<String> log) throws java.io.IOException {
        if (worldDir == null || !Files.isDirectory(worldDir)) {
            throw new java.io.IOException(Lang.t("Теки світу вже немає."));
        }
        Path sink = dir(gameDir);
        Files.createDirectories(sink);
        // The archive is named after the world directory, so worldOf() on it returns that
        // directory name. list(gameDir, world) and newest() match against that name.
        Path target = free(sink, worldDir.getFileName().toString());
        if (log != null) log.accept(Lang.t("Пакуємо світ у бекап: ") + worldDir.getFileName());
        try (OutputStream fos = Files.newOutputStream(target);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            Files.walkFileTree(worldDir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // session.lock тримає запущений Minecraft — в архів його не беремо.
                    if (file.getFileName().toString().equals("session.lock")) return FileVisitResult.CONTINUE;
                    // Entry names always use '/', whatever the platform separator is. Only files
                    // get entries, so empty folders are not kept.
                    zos.putNextEntry(new ZipEntry(worldDir.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zos);
                    zos.closeEntry();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // An unreadable file is left out, and the archive still completes.
                    return FileVisitResult.CONTINUE; // недоступний файл пропускаємо
                }
            });
        } catch (IOException e) {
            // Only an IOException removes the partial archive.
            Files.deleteIfExists(target); // недописаний архів не лишаємо
            throw e;
        }
        Backup made = new Backup(target, worldDir.getFileName().toString(),
                Files.getLastModifiedTime(target).toMillis(), Files.size(target));
        if (log != null) log.accept(Lang.t("Бекап готовий: ") + target.getFileName());
        return made;
    }

    /** Вільне ім'я файла з міткою часу; якщо зайняте, пробує наступні секунди до двох хвилин уперед. */
    private static Path free(Path dir, String world) {
        LocalDateTime now = LocalDateTime.now();
        for (int i = 0; i < 120; i++) {
            // Tries the seconds 0 to 119 from now, in order.
            Path p = dir.resolve(world + "-" + STAMP.format(now.plusSeconds(i)) + ".zip");
            if (!Files.exists(p)) return p;
        }
        // This name is returned without checking whether it exists.
        return dir.resolve(world + "-" + STAMP.format(now.plusMinutes(2)) + ".zip");
    }

    // ③ Відновлення

    /**
     * Розпаковує {@code backup} у <b>saves/</b>. Наявний світ з тим самим ім'ям спершу переноситься
     * вбік з суфіксом «-before-restore-&lt;stamp&gt;».
     *
     * @throws java.io.IOException якщо світ копії невідомий або перенос чи розпакування не вдалися
     */
    public static void restore(Path gameDir, Backup backup, Consumer<String> log) throws java.io.IOException {
        String world = backup.world();
        // A blank name would make the target saves/ itself, and the whole saves directory would
        // then be moved aside.
        if (world.isBlank()) {
            throw new java.io.IOException(Lang.t("Не зрозуміло, чий це світ."));
        }
        Path target = gameDir.resolve("saves").resolve(world);
        if (Files.exists(target)) {
            Path aside = target.resolveSibling(target.getFileName() + "-before-restore-"
                    + STAMP.format(LocalDateTime.now()));
            // Files.move without REPLACE_EXISTING throws if the aside name already exists, for
            // example after two restores in the same second. In that case nothing is extracted.
            Files.move(target, aside);
            if (log != null) log.accept(Lang.t("Старий світ відсунуто в ") + aside.getFileName());
        }
        // From here on, a failed extraction leaves a partial world in place and the old world
        // under its aside name.
        Files.createDirectories(target);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(backup.file()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) continue; // записи поза текою світу (zip-slip) пропускаємо
                if (entry.isDirectory()) Files.createDirectories(out);
                else {
                    Files.createDirectories(out.getParent());
                    // A later entry with the same name overwrites an earlier one.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                in.closeEntry();
            }
        }
        if (log != null) log.accept(Lang.t("Світ відновлено з ") + backup.file().getFileName());
    }

    // ④ Прибирання

    /**
     * Лишає {@code keep} найновіших копій світу, решту видаляє.
     *
     * @param keep скільки копій тримати; 0 і менше — нічого не видаляти
     * @return скільки копій видалено
     */
    public static int prune(Path gameDir, String world, int keep) {
        if (keep <= 0) return 0;
        List<Backup> all = list(gameDir, world); // найновіші зверху
        int removed = 0;
        // The list is newest first, so the first keep entries survive. A copy that fails to delete
        // is not counted and stays.
        for (int i = keep; i < all.size(); i++) if (delete(all.get(i))) removed++;
        return removed;
    }

    // ⑤ Видалення

    /** Видаляє файл копії; {@code true}, якщо його видалено, {@code false} — якщо не було чи не вдалося. */
    public static boolean delete(Backup backup) {
        try {
            return Files.deleteIfExists(backup.file());
        } catch (IOException e) {
            return false;
        }
    }

    // ⑥ Перед запуском

    /**
     * Копія останнього світу, в який грали, перед запуском гри. Якщо з часу останньої копії світ
     * не змінювався, нова не робиться.
     *
     * @param keep скільки копій світу тримати
     * @return нова копія, або {@code null}: світів нема, світ не змінювався чи копія не вдалася
     */
    public static Backup beforeLaunch(Path gameDir, int keep, Consumer<String> log) {
        List<World> worlds = Worlds.list(gameDir);
        if (worlds.isEmpty()) return null;
        // Worlds.list() sorts by lastPlayed, newest first, so this is the last world played.
        World w = worlds.get(0);
        // Copies are keyed by directory name, not by the LevelName title.
        String name = w.dir().getFileName().toString();
        Backup last = newest(gameDir, name);
        // If the newest copy's file time is at least as late as the world's last change, nothing
        // is packed.
        if (last != null && last.when() >= changedAt(w)) {
            if (log != null) log.accept(Lang.t("Світ «") + w.title()
                    + Lang.t("» від минулого бекапу не змінювався — пакувати нічого."));
            return null;
        }
        try {
            Backup made = create(gameDir, w.dir(), log);
            // Pruning runs after the new copy exists, so the new copy counts toward keep. A keep
            // of 0 or less prunes nothing.
            int gone = prune(gameDir, name, keep);
            if (gone > 0 && log != null) log.accept(Lang.t("Прибрано старих бекапів: ") + gone);
            return made;
        } catch (IOException | RuntimeException e) {
            if (log != null) log.accept(Lang.t("Бекап перед запуском не вдався: ") + e.getMessage());
            return null; // невдала копія не заважає запуску
        }
    }

    /** Коли світ змінювався востаннє — пізніше з lastPlayed і часу зміни <b>level.dat</b>. */
    private static long changedAt(World w) {
        long at = w.lastPlayed();
        try {
            // Both values are milliseconds since the epoch, so max compares like with like.
            at = Math.max(at, Files.getLastModifiedTime(w.dir().resolve("level.dat")).toMillis());
        } catch (IOException ignored) {
            // level.dat не прочитати — лишається lastPlayed.
        }
        return at;
    }
}
