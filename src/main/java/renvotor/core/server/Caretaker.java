package renvotor.core.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import renvotor.util.Lang;

/**
 * Does scheduled chores for running servers: a backup on the schedule, and a restart on the schedule.
 *
 * <p>With {@code restartWhenEmpty} set, a scheduled restart waits while players are online, but for at most
 * {@link #PATIENCE_HOURS} hours past its due time.</p>
 */
public final class Caretaker {

    /** How many hours past its due time a restart may be put off while players are online. */
    private static final int PATIENCE_HOURS = 6;

    private final Servers servers;
    private final Consumer<String> log;
    /**
     * Both maps are keyed by server id. They hold the start of the current backup wait and the
     * current restart wait.
     */
    private final Map<String, Long> lastBackup = new LinkedHashMap<>();
    private final Map<String, Long> since = new LinkedHashMap<>();
    private Consumer<ServerInstance> restart;

    public Caretaker(Servers servers, Consumer<String> log) {
        this.servers = servers;
        this.log = log;
    }

    /** Sets who performs a scheduled restart. */
    public void onRestart(Consumer<ServerInstance> handler) { this.restart = handler; }

    /** Checks every server's schedules; does nothing when nothing is due. */
    public void tick() {
        long now = System.currentTimeMillis();
        for (ServerInstance spec : servers.all()) {
            if (!servers.isRunning(spec.id)) {
                since.remove(spec.id);
                lastBackup.remove(spec.id);
                continue;   // a stopped server's timers start over when it runs again
            }
            since.putIfAbsent(spec.id, now);   // first sight: the timer starts from here, not from "forever"
            lastBackup.putIfAbsent(spec.id, now);

            if (spec.backupEveryHours > 0 && now - lastBackup.get(spec.id) >= hours(spec.backupEveryHours)) {
                lastBackup.put(spec.id, now);   // before archiving, so a failed backup doesn't retry every tick
                backup(spec);
            }
            if (spec.restartEveryHours > 0 && now - since.get(spec.id) >= hours(spec.restartEveryHours)) {
                maybeRestart(spec, now);
            }
        }
    }

    /**
     * The math is done in long: in int, h * 3,600,000 overflows past 596 hours.
     */
    private static long hours(int h) { return h * 60L * 60 * 1000; }

    private void backup(ServerInstance spec) {
        ServerProcess running = servers.running(spec.id);
        if (running != null) {
            // flush first: an archive of a half-written world is not a backup
            running.send("save-all flush");
            running.send("say " + Lang.t("Робимо бекап світу…"));
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(4000);   // give the flush a moment to reach disk
                Backups.create(spec, log);
                int removed = Backups.prune(spec, spec.backupKeep);
                if (removed > 0) log.accept(Lang.t("Прибрано старих бекапів: ") + removed);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException e) {
                log.accept(Lang.t("Бекап за розкладом не вдався: ") + e.getMessage());
            }
        }, "scheduled-backup");
        // As a daemon, an unfinished backup does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private void maybeRestart(ServerInstance spec, long now) {
        int online = servers.stats().onlineNow().size();
        // Example: with a restart every 24 h and the timer started 30 h ago, overdue is 6 h. That
        // equals PATIENCE_HOURS, so the restart goes ahead even with players online.
        long overdue = now - since.get(spec.id) - hours(spec.restartEveryHours);
        if (spec.restartWhenEmpty && online > 0 && overdue < hours(PATIENCE_HOURS)) {
            return;   // wait for an empty server; don't yank players off the game
        }
        // The timer is reset before the handler runs, so a slow or failing restart is not fired
        // again on the next tick.
        since.put(spec.id, now);   // the next wait is measured from this restart
        ServerProcess running = servers.running(spec.id);
        if (running != null) {
            if (online > 0) running.send("say " + Lang.t("Сервер перезапускається — заходьте за хвилину."));
        }
        log.accept(Lang.t("Перезапуск за розкладом: ") + spec.name);
        if (restart != null) restart.accept(spec);
    }
}
