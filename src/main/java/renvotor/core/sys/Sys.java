package renvotor.core.sys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import renvotor.util.OS;

/**
 * A snapshot of the machine at one moment: how loaded the processor is, how much memory is in use, and how much room is left on the drive the work will land on.
 * <p>
 * Any of the numbers may come back unknown (-1 or 0) on a machine that withholds the answer.
 */
public final class Sys {

    /** One look at the machine. Every field may be -1 (processor load) or 0 (the rest) when the platform won't say. */
    public record Snapshot(
            double cpu,
            int totalRamMb,
            int freeRamMb,
            int cores,
            long diskFreeMb,
            long diskTotalMb) {

        public int usedRamMb() {
            // A free-memory value of 0 means unknown, so used memory is reported as 0 rather than
            // the whole total.
            return totalRamMb > 0 && freeRamMb > 0 ? totalRamMb - freeRamMb : 0;
        }

        /** 0..1 of total memory in use, or -1 without both numbers. */
        public double ramLoad() {
            return totalRamMb > 0 && freeRamMb > 0 ? (double) usedRamMb() / totalRamMb : -1;
        }

        /** 0..1 of the drive used, or -1 when its unknown. */
        public double diskLoad() {
            // For example, 200000 MB free out of 500000 MB gives 0.6.
            return diskTotalMb <= 0 ? -1 : 1.0 - (double) diskFreeMb / diskTotalMb;
        }
    }

    private Sys() {}

    /** Everything but the processor load, which needs a real sample. */
    public static Snapshot quick(Path instance) {
        // Processor load stays -1 here, so this snapshot can be taken without waiting for a
        // sample.
        return new Snapshot(-1, OS.totalRamMb(), freeRamMb(),
                Runtime.getRuntime().availableProcessors(),
                diskFreeMb(instance), diskTotalMb(instance));
    }

    /** The whole snapshot, processor load included. */

    public static Snapshot sample(Path instance) {
        return new Snapshot(cpuLoad(), OS.totalRamMb(), freeRamMb(),
                Runtime.getRuntime().availableProcessors(),
                diskFreeMb(instance), diskTotalMb(instance));
    }

    // Some machines never answer the processor question.
    private static int cpuFailures;
    private static volatile boolean cpuUsable = true;

    /** Whether the processor load can still be measured here; false once the machine has declined it three times in a row. */
    public static boolean cpuMeasurable() {
        return cpuUsable;
    }

    public static double cpuLoad() {
        if (!cpuUsable) return -1;
        double load = OS.osNumber("getCpuLoad", "getSystemCpuLoad");
        // An out-of-range answer is treated the same as a refusal.
        if (load < 0 || load > 1) {
            // one refusal may be a one-off, three in a row means the number is never coming
            if (++cpuFailures >= 3) cpuUsable = false;
            return -1;
        }
        // Any good answer resets the count, so only three failures in a row switch measuring off
        // for good.
        cpuFailures = 0;
        return load;
    }

    public static int freeRamMb() {
        double free = OS.osNumber("getFreeMemorySize", "getFreePhysicalMemorySize");
        // The value is converted from bytes to whole MB. A negative answer means unknown and
        // becomes 0.
        return free < 0 ? 0 : (int) (free / 1048576.0);
    }

    public static long diskFreeMb(Path around) {
        try {
            File disk = existing(around);
            // This is usable space, meaning what this process may write, not the raw free space.
            return disk == null ? 0 : disk.getUsableSpace() / 1048576L;
        } catch (RuntimeException e) {
            return 0; // a drive refusing the question reads as unknown
        }
    }

    public static long diskTotalMb(Path around) {
        try {
            File disk = existing(around);
            return disk == null ? 0 : disk.getTotalSpace() / 1048576L;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static File existing(Path around) {
        // The drive the path sits on: answer the question from the nearest directory that is really there
        Path dir = around != null ? around.toAbsolutePath() : Path.of(".");
        while (dir != null && !Files.exists(dir)) dir = dir.getParent();
        return dir == null ? null : dir.toFile();
    }
}
