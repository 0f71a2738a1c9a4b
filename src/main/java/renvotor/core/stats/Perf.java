/*
 * Holds one session's performance summary and converts it to and from JSON. The nested Recorder is
 * fed marked game-output lines one at a time and turns them into a Perf once enough frame-rate
 * samples exist. Both its methods synchronize on the recorder, so feeding and reading the result
 * can happen on different threads. agent() copies the bundled agent jar into the tools directory
 * and rewrites it only when the bytes differ.
 */
package renvotor.core.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renvotor.core.Dirs;
import renvotor.util.Json;

/**
 * Вимірювання швидкості однієї сесії.
 */
public record Perf(int avgFps, int lowFps, int maxFps, int avgHeapMb, int peakHeapMb,
                   int heapMaxMb, double avgCpu, long gcMs, int samples) {

    /**
     * Only lines beginning with this prefix are treated as statistics by Recorder.feed.
     */
    public static final String MARK = "[QUARIZA]";

    private static final String RESOURCE = "/renvotor/mods/tcl-perf.jar";

    /**
     * CPU is rounded to two decimals: 12.345 becomes Math.round(1234.5) = 1235, which is then
     * divided back to 12.35.
     */
    public Json toJson() {
        return Json.object()
                .put("fps", avgFps)
                .put("low", lowFps)
                .put("max", maxFps)
                .put("heap", avgHeapMb)
                .put("peak", peakHeapMb)
                .put("heapMax", heapMaxMb)
                .put("cpu", Math.round(avgCpu * 100.0) / 100.0)
                .put("gc", gcMs)
                .put("n", samples);
    }

    /**
     * Missing keys default to 0, but cpu defaults to -1, the same value result() uses when no CPU
     * samples arrived. Anything that is not an object yields null.
     */
    public static Perf fromJson(Json j) {
        if (j == null || !j.isObject()) return null;
        return new Perf(
                j.get("fps").asInt(0),
                j.get("low").asInt(0),
                j.get("max").asInt(0),
                j.get("heap").asInt(0),
                j.get("peak").asInt(0),
                j.get("heapMax").asInt(0),
                j.get("cpu").asDouble(-1),
                j.get("gc").asLong(0),
                j.get("n").asInt(0)
        );
    }

    /** Збирає рядки з міткою {@link #MARK} і рахує підсумок. */
    public static final class Recorder {

        /**
         * Captures key=value pairs with an optional minus sign. Values like 1.2.3 still match
         * here, but parseDouble rejects them and the catch below skips that token.
         */
        private static final java.util.regex.Pattern FIELD =
                java.util.regex.Pattern.compile("(\\w+)=(-?[0-9.]+)");

        /** Скільки перших рядків після старту пропускаємо. */
        private static final int WARMUP = 5;

        private final List<Integer> fps = new ArrayList<>();
        private final List<Integer> heap = new ArrayList<>();
        private double cpuSum;
        private int cpuCount;
        private long gc;
        private int heapMax;
        private int seen;

        /** Розбирає один рядок виводу гри. @return {@code true}, якщо рядок — статистика */
        public synchronized boolean feed(String line) {
            if (line == null || !line.startsWith(MARK)) return false;
            // The first WARMUP marked lines are counted and reported as statistics, but their
            // values are discarded.
            if (++seen <= WARMUP) return true;

            // -1 marks a field that is absent from this line. Frame rate is kept only when
            // positive, while heap and CPU accept 0.
            int f = -1;
            int h = -1;
            double c = -1;
            var m = FIELD.matcher(line);
            while (m.find()) {
                try {
                    switch (m.group(1)) {
                        case "fps" -> f = (int) Double.parseDouble(m.group(2));
                        case "heapUsed" -> h = (int) Double.parseDouble(m.group(2));
                        // heapMax keeps the largest value reported by any line, and gcMs adds up
                        // across lines.
                        case "heapMax" -> heapMax = Math.max(heapMax, (int) Double.parseDouble(m.group(2)));
                        case "cpu" -> c = Double.parseDouble(m.group(2));
                        case "gcMs" -> gc += (long) Double.parseDouble(m.group(2));
                        default -> {
                        }
                    }
                } catch (NumberFormatException ignored) {
                    // один кривий токен не повинен вбивати решту рядка
                }
            }
            if (f > 0) fps.add(f);
            if (h >= 0) heap.add(h);
            if (c >= 0) {
                cpuSum += c;
                cpuCount++;
            }
            return true;
        }

        /** Підсумок або {@code null}, якщо даних замало. */
        public synchronized Perf result() {
            // At least 3 post-warmup frame-rate samples are required; fewer gives null.
            if (fps.size() < 3) return null;
            List<Integer> sorted = new ArrayList<>(fps);
            Collections.sort(sorted);
            long sum = 0;
            for (int v : fps) sum += v;

            // Нижні 5% FPS.
            int low5 = sorted.get(Math.max(0, (int) Math.floor(sorted.size() * 0.05)));

            long hSum = 0;
            int hMax = 0;
            for (int v : heap) {
                hSum += v;
                hMax = Math.max(hMax, v);
            }

            // Average fps is rounded, average heap is truncated, and maxFps is the largest sorted
            // sample.
            return new Perf(
                    (int) Math.round((double) sum / fps.size()),
                    low5,
                    sorted.get(sorted.size() - 1),
                    heap.isEmpty() ? 0 : (int) (hSum / heap.size()),
                    hMax,
                    heapMax,
                    cpuCount == 0 ? -1 : cpuSum / cpuCount,
                    gc,
                    fps.size()
            );
        }
    }

    /**
     * Копіює вшитий агент на диск і повертає шлях до нього; файл перезаписується
     * лише тоді, коли його вміст відрізняється.
     */
    public static synchronized Path agent() {
        try (var in = Perf.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return null; // агента немає серед ресурсів
            byte[] bytes = in.readAllBytes();

            Path out = Dirs.root().resolve("tools").resolve("tcl-perf.jar");
            // The size is checked first, so a file of different length is never read in full.
            boolean fresh = Files.isRegularFile(out) && Files.size(out) == bytes.length
                    && java.util.Arrays.equals(Files.readAllBytes(out), bytes);
            if (!fresh) {
                Files.createDirectories(out.getParent());
                // Writing to a sibling temp file and then moving it means a write that fails
                // partway leaves only the temp name incomplete, not the final path.
                Path tmp = out.resolveSibling("tcl-perf.jar.tmp");
                Files.write(tmp, bytes);
                Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
            }
            return out;
        } catch (IOException e) {
            // Any I/O failure returns null, the same as when the resource is absent.
            return null;
        }
    }
}
