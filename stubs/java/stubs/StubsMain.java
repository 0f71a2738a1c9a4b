// Runs every stand-in in its own JVM and stays up (used by stubs/run).
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs every stand-in in its own JVM and stays up (used by stubs/run). Its output is the
 * stand-ins' log. With an argument, writes the cloud cabinet's URL to that file once all are up.
 */
public final class StubsMain {

    private StubsMain() {}

    public static void main(String[] args) throws Exception {
        Stubs.start();
        if (args.length > 0) Files.writeString(Path.of(args[0]), Stubs.cloudUrl() + "\n");
        Thread.currentThread().join();
    }
}
