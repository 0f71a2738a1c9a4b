package renvotor.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import stubs.Stubs;

/** The «Оновлення» tab against the GitHub releases stand-in. */
class UpdatesJobsTest {

    static final String FEED = "https://api.github.com/repos/renvotor/renvotor/releases";

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    private static final Progress QUIET = new Progress() {
        @Override public void status(String line) { }
        @Override public void bytes(long done, long total) { }
        @Override public void log(String line) { }
        @Override public boolean cancelled() { return false; }
    };

    private static Release newest() throws IOException {
        // what UpdatesPanel.check does
        return Changelog.newest(Changelog.merged(Changelog.bundled(), Changelog.remote(FEED)), Updater.currentVersion());
    }

    /** A feed with a newer release offers it; a blank address asks nothing; a wrong one fails. */
    @Test
    void checkOffersTheNewerRelease() throws Exception {
        Release next = newest();
        assertEquals("1.3.0", next.version());
        assertTrue(next.url().startsWith("https://github.com/"), next.url());
        assertTrue(next.notes().contains("Faster start"), next.notes().toString());
        assertEquals(List.of(), Changelog.remote(" "));
        assertNull(Changelog.newest(Changelog.bundled(), Updater.currentVersion()));
        assertThrows(IOException.class, () -> Changelog.remote("https://api.github.com/repos/renvotor"));
    }

    /** The download is verified, recorded as pending, and the helper swaps the jar and relaunches. */
    @Test
    void downloadThenApply() throws Exception {
        Release next = newest();
        Updater.Pending pending = Updater.download(next, QUIET);
        assertEquals("1.3.0", Updater.pending().version());
        try (JarFile jar = new JarFile(pending.jar().toFile())) {
            assertTrue(jar.getEntry("renvotor/core/update/Updater.class") != null);
        }
        Path current = Files.write(root.resolve("RenvoTor.jar"), new byte[]{1});
        String script = Files.readString(Updater.writeHelper(pending, current));
        assertTrue(script.contains("while kill -0 " + ProcessHandle.current().pid()), script);
        assertTrue(script.contains("cp -f '" + pending.jar() + "' '" + current + "'"), script);
        assertTrue(script.contains(" -jar '" + current + "' &"), script);
        // run from classes here, so there is nothing to swap
        IOException e = assertThrows(IOException.class, Updater::applyAndRestart);
        assertTrue(e.getMessage().contains("jar"), e.getMessage());

        // «Відкласти» drops the download
        Updater.forget();
        assertNull(Updater.pending());
    }

    /** The download is refused when its hash is wrong or it has no file; an old pending entry is dropped. */
    @Test
    void badDownloadsAreRefused() throws Exception {
        Release next = newest();
        Release forged = new Release(next.version(), next.date(), next.title(), next.notes(), next.url(), "00".repeat(32), next.size());
        assertThrows(IOException.class, () -> Updater.download(forged, QUIET));
        assertFalse(Files.exists(Updater.dir().resolve("RenvoTor-1.3.0.jar")));
        assertNull(Updater.pending());
        Release bare = new Release("9.9.9", "", "", List.of(), "", "", 0);
        assertThrows(IOException.class, () -> Updater.download(bare, QUIET));

        Path old = Files.write(Updater.dir().resolve("old.jar"), new byte[]{1});
        Files.writeString(Updater.dir().resolve("pending.json"),
                "{\"version\":\"1.1.0\",\"file\":\"" + old + "\"}");
        assertNull(Updater.pending());
        assertFalse(Files.exists(Updater.dir().resolve("pending.json")));
    }

    /** The history shipped in the jar, merged with the feed newest first. */
    @Test
    void versionHistory() throws Exception {
        List<Release> ours = Changelog.bundled();
        assertEquals(Updater.currentVersion(), ours.get(0).version());
        List<Release> all = Changelog.merged(ours, Changelog.remote(FEED));
        assertEquals(List.of("1.3.0", "1.2.0"), all.stream().map(Release::version).toList());
        // the feed's entry for 1.2.0 replaces ours
        assertEquals("RenvoTor 1.2.0", all.get(1).title());
        assertTrue(Release.newer("1.2.10", "1.2.9"));
        assertTrue(Release.newer("v2", "1.9.9"));
    }
}
