package renvotor.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Гарантує, що лаунчер відкрито лише один раз. Блокування файлу тримає процес,
 * доки живе; другий запуск бачить блокування і через локальний сокет надсилає
 * першому «renvotor-show».
 */
public final class SingleInstance {

    private static final int PORT = 25585;
    private static final String HELLO = "renvotor-show";

    /**
     * Kept in static fields so the channel is never closed. Closing it would release the lock
     * while the launcher still runs.
     */
    private static FileChannel channel;
    private static FileLock lock;

    private SingleInstance() {}

    /** Чи ми єдиний запущений екземпляр. true також тоді, коли блокування не вдалося перевірити. */
    public static boolean claim() {
        // Repeated calls in the same process succeed without reopening the file.
        if (lock != null) return true;
        try {
            Path file = Dirs.root().resolve("launcher.lock");
            Files.createDirectories(file.getParent());
            channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            lock = channel.tryLock();
            if (lock == null) {
                // The lock is held by another process, so this launch is the second one.
                channel.close();
                return false;
            }
            // The lock file holds the current pid as text, replacing any earlier contents.
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(
                    String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8)));
            channel.force(true);
            return true;
        } catch (OverlappingFileLockException e) {
            return false;     // блокування вже тримає ця сама JVM
        } catch (IOException | RuntimeException e) {
            // Any other failure lets this launch proceed as if it were the only instance.
            return true;          // помилка блокування не заважає запуску
        }
    }

    /** Попросити процес, що вже працює, показати своє вікно. */
    public static void wakeExisting() {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            s.setSoTimeout(2000);
            OutputStream out = s.getOutputStream();
            out.write(HELLO.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
            // перший екземпляр не відповів — нічого не робимо
        }
    }

    /** Слухати інші запуски у фоновому потоці. */
    public static void listen(Runnable onWake) {
        Thread thread = new Thread(() -> {
            // Binds to loopback only, with a backlog of 4. A second listen() call in the same
            // process fails to bind and its thread just ends.
            try (ServerSocket server = new ServerSocket(PORT, 4, InetAddress.getLoopbackAddress())) {
                while (!Thread.currentThread().isInterrupted()) {
                    try (Socket s = server.accept()) {
                        s.setSoTimeout(2000);
                        byte[] buf = new byte[HELLO.length()];
                        // Only one read is compared. onWake runs only when that read returns the
                        // whole greeting, and it runs on this listener thread.
                        int n = s.getInputStream().read(buf);
                        String hello = n <= 0 ? "" : new String(buf, 0, n, StandardCharsets.UTF_8);
                        if (HELLO.equals(hello)) onWake.run();
                    } catch (IOException ignored) {
                        // зламане з'єднання пропускаємо
                    }
                }
            } catch (IOException ignored) {
                // порт зайнятий — лаунчер працює далі без прослуховування
            }
        }, "single-instance");
        // A daemon thread, so the listener never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
