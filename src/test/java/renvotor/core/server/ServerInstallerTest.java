/*
 * Installs a vanilla server and a Paper server into folders under one temporary root, and checks
 * the launch target ServerInstaller returns. After each install, ensureInstalled runs with a
 * Progress that fails on any report, so it must return the same Launch without doing work again.
 * For Paper, a changed build makes it fetch only a new jar. The stubs, the version index and the
 * settings are shared by both tests.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.Cores;
import renvotor.core.loaders.LoaderKind;
import stubs.Stubs;

class ServerInstallerTest {

    @TempDir static Path root;
    static VersionIndex index;
    static Settings settings;

    /** Fails on any report: ensureInstalled of an installed server must not start any work. */
    static final Progress IDLE = new Progress() {
        // Each callback fails the test with what was reported.
        @Override public void status(String text) { fail("unexpected work: " + text); }
        @Override public void bytes(long done, long total) { fail("unexpected download"); }
        @Override public void log(String line) { fail("unexpected work: " + line); }
    };

    @BeforeAll
    static void stubs() {
        Stubs.start();
        Dirs.setRoot(root);
        index = new VersionIndex();
        index.refresh();
        settings = new Settings();
    }

    @Test
    void vanillaServerJarFromTheVersionJson() throws IOException {
        ServerInstance server = server("Vanilla", LoaderKind.VANILLA);
        ServerInstaller.Launch launch = ServerInstaller.install(server, index, settings, Progress.SILENT);

        // The Launch holds the server jar's absolute path and false.
        assertEquals(new ServerInstaller.Launch(server.jar().toAbsolutePath().toString(), false), launch);
        try (JarFile jar = new JarFile(launch.path())) {
            // The downloaded jar must name a Main-Class in its manifest.
            assertNotNull(jar.getManifest().getMainAttributes().getValue("Main-Class"));
        }
        assertEquals(launch, ServerInstaller.ensureInstalled(server, index, settings, IDLE));
    }

    @Test
    void paperBuildAndItsUpdate() throws IOException {
        ServerInstance server = server("Paper", LoaderKind.PAPER);
        ServerInstaller.Launch launch = ServerInstaller.install(server, index, settings, Progress.SILENT);

        // install wrote the chosen build into loaderVersion; with nothing set beforehand, it is
        // the build an empty wanted build resolves to.
        String latest = server.loaderVersion;
        assertEquals(Cores.resolveBuild(LoaderKind.PAPER, server.versionId, ""), latest);
        assertEquals(new ServerInstaller.Launch(server.jar().toAbsolutePath().toString(), false), launch);
        assertEquals(launch, ServerInstaller.ensureInstalled(server, index, settings, IDLE));

        // Another build recorded (as "update build" does): only the jar is fetched again.
        String older = Cores.list(LoaderKind.PAPER, server.versionId).get(1).id();
        byte[] before = Files.readAllBytes(server.jar());
        server.loaderVersion = older;
        // The Launch is unchanged and the recorded build stays as set, but the jar bytes differ
        // from before.
        assertEquals(launch, ServerInstaller.ensureInstalled(server, index, settings, Progress.SILENT));
        assertEquals(older, server.loaderVersion);
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(server.jar())));
    }

    /**
     * Builds an instance of the given loader for the index's latest release, in a folder under the
     * root named after the server.
     */
    private static ServerInstance server(String name, LoaderKind kind) {
        ServerInstance server = new ServerInstance();
        server.name = name;
        server.loader = kind.name();
        server.versionId = index.latestRelease();
        server.dir = root.resolve(name).toString();
        return server;
    }
}
