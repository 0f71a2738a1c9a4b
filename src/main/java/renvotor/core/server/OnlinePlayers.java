package renvotor.core.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Список онлайн-гравців. Спершу надсилаємо в консоль живого сервера команду {@code list} і
 * розбираємо відповідь; якщо ніків так не отримали — беремо їх із ping-відповіді.
 */
public final class OnlinePlayers {
    private OnlinePlayers() {
    }

    /** Ніки з команди list, а якщо вона нічого не дала — з ping-а (може бути порожньо). */
    public static List<String> query(ServerProcess proc, ServerPing.Status ping) {
        // A non-empty command result wins; the ping is only a fallback.
        List<String> fromCommand = viaCommand(proc);
        if (!fromCommand.isEmpty()) {
            return fromCommand;
        }
        return ping == null ? List.of() : ping.players();
    }

    private static List<String> viaCommand(ServerProcess proc) {
        if (proc == null || !proc.alive()) {
            return List.of();
        }
        // The tap listener appends lines while this thread waits, so the list must allow
        // concurrent writes.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch got = new CountDownLatch(1);
        // The listener is attached before "list" is sent, so the reply cannot arrive unseen.
        // try-with-resources detaches it afterwards.
        try (AutoCloseable ignored = proc.tap(line -> {
            seen.add(line);
            if (line.contains("players online")) {
                got.countDown();
            }
        })) {
            proc.send("list");
            // The await result is ignored: after 2.5 s, whatever lines arrived are still parsed,
            // including unrelated console output.
            got.await(2500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception e) {
            return List.of();
        }
        for (String line : seen) {
            List<String> parsed = parse(line);
            // Перший рядок, з якого вдалося дістати ніки.
            if (!parsed.isEmpty()) {
                return parsed;
            }
        }
        return List.of();
    }

    /**
     * Витягує ніки з рядка виводу list після «players online:», розділені комами; у кожному
     * записі відкидається все після першого пробілу. Порожній хвіст → порожній список.
     */
    static List<String> parse(String line) {
        int k = line.indexOf("players online:");
        if (k < 0) {
            return List.of();
        }
        String tail = line.substring(k + "players online:".length()).trim();
        if (tail.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String tok : tail.split(",")) {
            String name = tok.trim();
            int sp = name.indexOf(' ');
            // Example: "There are 2 of a max of 20 players online: Steve, Alex (afk)" gives
            // [Steve, Alex].
            if (sp > 0) {
                name = name.substring(0, sp); // лише нік, без доповнень після пробілу.
            }
            if (!name.isEmpty()) {
                out.add(name);
            }
        }
        return out;
    }
}
