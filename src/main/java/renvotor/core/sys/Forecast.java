/*
 * Estimates how much memory a game build needs and grades whether this machine can run it. `wants`
 * gives the need in MB from whether mods are loaded and how many, `advise` turns that need into a
 * recommended heap, and `of` compares the allocated heap and a `Sys.Snapshot` against thresholds.
 * Each check adds a `Reason` with its own `Level`, and the verdict's level is the worst of them,
 * merged through `Level.worse`. `gb` formats the MB figures inside the localized reason texts.
 */
package renvotor.core.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import renvotor.util.Lang;

public final class Forecast {

    public enum Level {
        GOOD, TIGHT, BAD;

        public String title() {
            return switch (this) {
                case GOOD -> Lang.t("Потягне");
                case TIGHT -> Lang.t("Впритул");
                case BAD -> Lang.t("Не потягне");
            };
        }

        /**
         * Relies on the declaration order GOOD, TIGHT, BAD: the higher ordinal wins, so reordering
         * the constants would invert the grading.
         */
        Level worse(Level other) {
            return ordinal() >= other.ordinal() ? this : other;
        }
    }

    public record Reason(Level level, String text) { }
    public record Verdict(Level level, int recommendedRamMb, int wantedRamMb, List<Reason> reasons) {
        public String title() { return level.title(); }
    }

    public static final int BASE_VANILLA_MB = 1024;
    public static final int BASE_LOADER_MB = 512;
    public static final int PER_MOD_MB = 28;
    public static final int RESERVE_MB = 2048;

    private Forecast() { }

    public static int wants(boolean modded, int modCount) {
        if (!modded) return BASE_VANILLA_MB;
        // The modded need starts at 1536 MB; for example, 40 mods give 1536 + 40 * 28 = 2656 MB,
        // and a negative count is treated as zero.
        return 1536 + Math.max(0, modCount) * PER_MOD_MB;
    }

    // Rounds the need up to 512 MB, caps it at 12 GB and at total RAM minus the system reserve.
    public static int advise(int wantedMb, int totalMb) {
        // Rounds up to a multiple of 512, so 2656 becomes 3072. With 8192 MB total the room cap is
        // 6144 and the result stays 3072; with 3000 MB total the cap of 952 is lifted to 2048,
        // which is also the floor of every result.
        int base = ((wantedMb + 511) / 512) * 512;
        // A non-positive total means memory is unknown, so only the 12 GB cap applies.
        int roomCap = totalMb > 0 ? totalMb - RESERVE_MB : base;
        return Math.max(RESERVE_MB, Math.min(Math.min(base, 12288), Math.max(RESERVE_MB, roomCap)));
    }

    public static Verdict of(boolean modded, int modCount, int allocatedMb, Sys.Snapshot snapshot) {
        int wanted = wants(modded, modCount);
        int recommended = advise(wanted, snapshot.totalRamMb());

        List<Reason> reasons = new ArrayList<>();
        Level level = Level.GOOD;

        // An allocation below the need but at least 85% of it is TIGHT: with a 2656 MB need, 2300
        // MB is TIGHT and 2200 MB is BAD.
        Level ramLevel = allocatedMb >= wanted ? Level.GOOD : allocatedMb >= wanted * 0.85 ? Level.TIGHT : Level.BAD;
        reasons.add(new Reason(ramLevel, ramLevel == Level.GOOD
            ? Lang.t("Пам'яті збірці видано з запасом: ") + gb(allocatedMb) + Lang.t(" при потребі близько ") + gb(wanted)
            : Lang.t("Збірці видано ") + gb(allocatedMb) + Lang.t(", а треба близько ") + gb(wanted) + Lang.t(" — раджу ") + gb(recommended)));
        level = level.worse(ramLevel);

        // The checks guarded by > 0 treat zero or negative snapshot values as unknown and add no
        // reason; the core check below is unguarded, so zero cores grades BAD.
        if (snapshot.totalRamMb() > 0) {
            Level total = snapshot.totalRamMb() >= allocatedMb + RESERVE_MB ? Level.GOOD
                        : snapshot.totalRamMb() >= allocatedMb + 1024 ? Level.TIGHT : Level.BAD;
            reasons.add(new Reason(total, total == Level.GOOD
                ? Lang.t("У комп'ютері ") + gb(snapshot.totalRamMb()) + Lang.t(" — системі теж лишається")
                : Lang.t("У комп'ютері всього ") + gb(snapshot.totalRamMb()) + Lang.t(": після гри системі лишиться менше ") + gb(RESERVE_MB)));
            level = level.worse(total);
        }

        if (snapshot.freeRamMb() > 0) {
            Level free = snapshot.freeRamMb() >= allocatedMb + 512 ? Level.GOOD
                        : snapshot.freeRamMb() >= allocatedMb ? Level.TIGHT : Level.BAD;
            reasons.add(new Reason(free, free == Level.GOOD
                ? Lang.t("Зараз вільно ") + gb(snapshot.freeRamMb()) + Lang.t(" — місця досить")
                : Lang.t("Зараз вільно лише ") + gb(snapshot.freeRamMb()) + Lang.t(" — закрийте зайві програми перед запуском")));
            level = level.worse(free);
        }

        Level cores = snapshot.cores() >= 4 ? Level.GOOD : snapshot.cores() >= 2 ? Level.TIGHT : Level.BAD;
        reasons.add(new Reason(cores, cores == Level.GOOD
            ? Lang.t("Ядер процесора: ") + snapshot.cores() + Lang.t(" — вистачає")
            : Lang.t("Ядер процесора лише ") + snapshot.cores() + Lang.t(" — запуск і генерація світу будуть повільними")));
        level = level.worse(cores);

        // The disk need is 2048 MB plus 20 MB per mod when modded; GOOD requires twice that amount
        // free.
        long needDiskMb = RESERVE_MB + (modded ? Math.max(0, modCount) * 20L : 0L);
        if (snapshot.diskFreeMb() > 0) {
            Level disk = snapshot.diskFreeMb() >= needDiskMb * 2 ? Level.GOOD
                        : snapshot.diskFreeMb() >= needDiskMb ? Level.TIGHT : Level.BAD;
            reasons.add(new Reason(disk, disk == Level.GOOD
                ? Lang.t("Вільно на диску: ") + gb((int) snapshot.diskFreeMb())
                : Lang.t("На диску лишилося ") + gb((int) snapshot.diskFreeMb()) + Lang.t(", а збірці треба близько ") + gb((int) needDiskMb)));
            level = level.worse(disk);
        }

        return new Verdict(level, recommended, wanted, reasons);
    }

    public static String gb(int mb) {
        if (mb < 1024) return mb + Lang.t(" МБ");
        double gb = mb / 1024.0;
        // Values within 0.05 GB of a whole number print without decimals, so 2048 gives "2", while
        // 2600 gives "2.5" with a dot because of Locale.ROOT; values below 1024 were already
        // printed in MB.
        String text = Math.abs(gb - Math.round(gb)) < 0.05 ? String.valueOf(Math.round(gb)) : String.format(Locale.ROOT, "%.1f", gb);
        return text + Lang.t(" ГБ");
    }
}
