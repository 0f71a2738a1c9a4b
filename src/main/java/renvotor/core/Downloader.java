/*
 * Collects download tasks and runs them on a fixed pool of daemon threads. add() queues a task,
 * and run() first drops tasks whose file already looks complete (pending()). It then downloads the
 * rest through Http.download, feeding byte totals and a file counter to Progress. verify() hashes
 * every task that has a SHA-1, sorts failures into missing and broken, and can hand them to a
 * fresh Downloader's run() for repair. The first failing required task stops further work and is
 * rethrown; optional tasks only log their failure.
 */
package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Lang;

/**
 * Паралельне завантаження з перевіркою SHA-1. Downloader пропускає вже цілі
 * файли й качає решту потоками. Прогрес (байти + кількість файлів) йде в Progress.
 */
public final class Downloader {

    /**
     * A size of 0 or less means unknown; required decides whether a failure aborts the whole run.
     */
    public record Task(String url, Path dest, String sha1, long size, boolean required) {}

    /**
     * Filled by add and read by both run and verify; nothing here clears it, so every run call
     * re-checks all tasks through pending().
     */
    private final List<Task> tasks = new ArrayList<>();

    /** Обов'язкове завдання. sha1 може бути null (тоді перевірка лише за size). */
    public void add(String url, Path dest, String sha1, long size) {
        add(url, dest, sha1, size, true);
    }

    /** required=false – допоміжні файли: помилка їх завантаження не зупиняє решту. */
    public void add(String url, Path dest, String sha1, long size, boolean required) {
        // Tasks without a usable url or dest are dropped silently, so count() reports accepted
        // tasks only.
        if (url == null || url.isBlank() || dest == null) return;
        tasks.add(new Task(url, dest, sha1, size, required));
    }

    public int count() { return tasks.size(); }

    /**
     * Результат перевірки цілісності файлів. missing – файла нема,
     * broken – є, але хеш не збігається або файл не читається.
     */
    public record VerifyResult(int checked, int missing, int broken, int repaired) {
        public boolean healthy() { return missing == 0 && broken == 0; }
    }

    /**
     * Сканує всі додані файли з відомим SHA-1 (решту пропускає): чи існує файл
     * і чи збігається хеш. Перевіряє паралельно; прогрес – по кількості
     * перевірених файлів. Якщо repair=true, відсутні й биті файли качаються
     * наново через run; repaired – скільки файлів передано на відновлення.
     */
    public VerifyResult verify(Progress progress, String title, int threads, boolean repair) throws IOException {
        // Tasks without a SHA-1 can't be checked by hash and are not counted in checked.
        List<Task> candidates = new ArrayList<>();
        for (Task task : tasks) {
            if (task.sha1() != null && !task.sha1().isBlank()) {
                candidates.add(task);
            }
        }
        int checked = candidates.size();
        if (checked == 0) return new VerifyResult(0, 0, 0, 0);

        AtomicLong done = new AtomicLong();
        // Worker threads append concurrently, hence the synchronized lists; done is the shared
        // counter that drives progress.
        List<Task> missing = Collections.synchronizedList(new ArrayList<>());
        List<Task> broken  = Collections.synchronizedList(new ArrayList<>());
        var pool = Executors.newFixedThreadPool(Math.max(1, threads), runnable -> {
            Thread thread = new Thread(runnable, "verify");
            thread.setDaemon(true);
            return thread;
        });
        try {
            for (Task task : candidates) {
                pool.submit(() -> {
                    // A task that starts after cancellation returns without counting, so done may
                    // stop short of checked.
                    if (progress.cancelled()) return;
                    try {
                        if (!java.nio.file.Files.isRegularFile(task.dest())) {
                            missing.add(task);
                        } else if (!task.sha1().equalsIgnoreCase(Hash.sha1(task.dest()))) {
                            broken.add(task);
                        }
                    } catch (IOException ignored) {
                        broken.add(task); // нечитабельний – теж на авторемонт
                    }
                    // Progress is reported every 25 files and on the last one; with 60 candidates
                    // that happens at 25, 50 and 60.
                    long n = done.incrementAndGet();
                    if (n % 25 == 0 || n == checked) {
                        progress.status(title + " — " + n + " / " + checked);
                        progress.bytes(n, checked);
                    }
                });
            }
            pool.shutdown();
            // Polls every 150 ms so a cancel request is noticed while workers are busy;
            // shutdownNow interrupts them.
            while (!pool.awaitTermination(150, TimeUnit.MILLISECONDS)) {
                if (progress.cancelled()) { pool.shutdownNow(); break; }
            }
        } catch (InterruptedException exception) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IOException(Lang.t("Перевірку перервано"), exception);
        }
        // Runs after the pool has stopped, giving Progress a chance to act on a cancel before any
        // repair downloads start.
        progress.checkCancelled();

        int repaired = 0;
        if (repair && (!missing.isEmpty() || !broken.isEmpty())) {
            // Пошкоджений файл стираємо – інакше pending() може вважати його цілим.
            for (Task bad : broken) {
                try { java.nio.file.Files.deleteIfExists(bad.dest()); }
                catch (IOException ignored) {}
            }
            // Repair runs in a separate Downloader that holds only the bad tasks, so healthy files
            // are not re-examined; repaired is the number of tasks handed over, not the number
            // that succeeded.
            Downloader self = new Downloader();
            for (Task task : missing) self.tasks.add(task);
            for (Task task : broken)  self.tasks.add(task);
            repaired = self.count();
            self.run(progress, Lang.t("Відновлення файлів"), threads);
        }
        return new VerifyResult(checked, missing.size(), broken.size(), repaired);
    }

    /** Запускає завантаження (блокуючі). Кидає IOException, якщо щось не вдалось. */
    public void run(Progress progress, String title, int threads) throws IOException {
        // pending() is recomputed on every call, so a rerun after a partial download fetches only
        // what is still incomplete.
        List<Task> pending = pending();
        if (pending.isEmpty()) return;

        long total = 0;
        // Unknown sizes count as 0, so totalBytes can be below what is actually transferred; tasks
        // of 100, -1 and 50 bytes give 150.
        for (Task task : pending) total += Math.max(task.size(), 0);
        final long totalBytes = total;
        AtomicLong transferred = new AtomicLong();
        AtomicLong doneCount = new AtomicLong();
        // Holds only the first required failure; compareAndSet stops later errors from replacing
        // it.
        AtomicReference<Throwable> failure = new AtomicReference<>();

        progress.status(title + " — " + 0 + " / " + pending.size());
        progress.bytes(0, totalBytes);

        var pool = Executors.newFixedThreadPool(Math.max(1, threads), runnable -> {
            Thread thread = new Thread(runnable, "dl");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<?>> futures = new ArrayList<>(pending.size());
        try {
            for (Task task : pending) {
                futures.add(pool.submit(() -> {
                    // Queued tasks that start after a failure or cancel return at once, so the
                    // pool drains quickly.
                    if (failure.get() != null || progress.cancelled()) return;
                    try {
                        Http.download(task.url(), task.dest(), task.sha1(),
                                n -> progress.bytes(transferred.addAndGet(n), totalBytes));
                        long n = doneCount.incrementAndGet();
                        // The status text updates every 8 finished files and on the last; optional
                        // failures also bump doneCount but don't trigger a status update.
                        if (n % 8 == 0 || n == pending.size()) {
                            progress.status(title + " — " + n + " / " + pending.size());
                        }
                    } catch (Throwable error) {
                        if (task.required()) {
                            failure.compareAndSet(null, error);
                        } else {
                            progress.log(Lang.t("Пропущено (не обов'язковий файл): ")
                                    + task.dest().getFileName() + " — " + error.getMessage());
                            doneCount.incrementAndGet();
                        }
                    }
                }));
            }
            pool.shutdown();
            while (!pool.awaitTermination(150, TimeUnit.MILLISECONDS)) {
                if (progress.cancelled() || failure.get() != null) {
                    pool.shutdownNow();
                    break;
                }
            }
        } catch (InterruptedException exception) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IOException(Lang.t("Завантаження перервано"), exception);
        }
        // If the wait loop broke early, cancelling the futures interrupts tasks still running;
        // after normal termination this does nothing.
        for (var future : futures) future.cancel(true); // дожати хвости після shutdownNow

        progress.checkCancelled();
        Throwable error = failure.get();
        if (error != null) {
            // IOException and RuntimeException are rethrown unchanged; anything else, such as an
            // Error, is wrapped in an IOException.
            if (error instanceof IOException io) throw io;
            if (error instanceof RuntimeException re) throw re;
            throw new IOException(error);
        }
        progress.status(title + Lang.t(" — готово"));
    }

    /** Відфільтровує завдання, файли яких уже є і цілі (за size або SHA-1). */
    private List<Task> pending() {
        List<Task> out = new ArrayList<>();
        for (Task task : tasks) {
            try {
                if (!java.nio.file.Files.isRegularFile(task.dest())) { out.add(task); continue; }
                // A known size decides on its own, so a corrupt file of the right length counts as
                // complete; for example, a 1024-byte dest with size 1024 is skipped whatever its
                // hash. The SHA-1 is checked only when the size is unknown, and a task with
                // neither is skipped whenever its file exists.
                if (task.size() > 0) {
                    if (java.nio.file.Files.size(task.dest()) != task.size()) out.add(task);
                } else if (task.sha1() != null && !Hash.valid(task.dest(), task.sha1(), 0)) {
                    out.add(task);
                }
            } catch (IOException exception) {
                // A file that can't be read is queued for download again.
                out.add(task);
            }
        }
        return out;
    }
}
