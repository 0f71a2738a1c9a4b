/*
 * Checks that LoaderKind.detect names the loader from a version id alone. A plain game version, an
 * empty string and null all count as vanilla. Fabric, Quilt and NeoForge ids carry the loader as a
 * prefix, and a Forge id carries it in the middle; each maps to its own kind.
 */
package renvotor.core.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LoaderKindTest {

    @Test
    void detectTellsTheLoaderFromAVersionId() {
        assertEquals(LoaderKind.VANILLA, LoaderKind.detect("1.21.1"));
        assertEquals(LoaderKind.VANILLA, LoaderKind.detect(""));
        assertEquals(LoaderKind.VANILLA, LoaderKind.detect(null));
        assertEquals(LoaderKind.FABRIC, LoaderKind.detect("fabric-loader-0.16.5-1.21.1"));
        assertEquals(LoaderKind.QUILT, LoaderKind.detect("quilt-loader-0.26.3-1.21.1"));
        assertEquals(LoaderKind.FORGE, LoaderKind.detect("1.20.1-forge-47.2.0"));
        assertEquals(LoaderKind.NEOFORGE, LoaderKind.detect("neoforge-21.1.42"));
    }
}
