/*
 * Checks that VersionIndex.refresh reads the version manifest, reports itself online, exposes the
 * latest release and snapshot, finds entries by id with their kind and download URL, and writes
 * the manifest into the cache folder so it can serve when offline.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

/** The version list refreshes from the manifest (stand-in Mojang) and keeps it as the offline cache. */
class VersionIndexTest {

    @TempDir
    static Path root;

    /**
     * The root is set once for the class, so the cached manifest lands under the temp directory.
     */
    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void refreshReadsTheManifestAndCachesIt() {
        VersionIndex index = new VersionIndex();
        index.refresh();
        assertFalse(index.offline());
        assertEquals("1.21.1", index.latestRelease());
        assertEquals("24w14a", index.latestSnapshot());
        VersionEntry release = index.find("1.21.1");
        assertNotNull(release);
        assertTrue(release.isRelease());
        assertTrue(release.url().startsWith("https://piston-meta.mojang.com/"));
        assertTrue(index.find("24w14a").isSnapshot());
        assertTrue(Files.isRegularFile(Dirs.cache().resolve("version_manifest_v2.json")));
    }
}
