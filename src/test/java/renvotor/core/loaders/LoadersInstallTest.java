/*
 * Installs Fabric and Forge into a temporary root through Loaders and checks the resulting version
 * ids and files. It then queries Paper and Purpur build lists through Cores against the stubs. The
 * stubs and the version index are set up once for the class, and both tests use that index.
 */
package renvotor.core.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.util.Json;
import stubs.Stubs;

/** Loader collections installed through Loaders.install and server-core builds, against the stand-ins. */
class LoadersInstallTest {

    @TempDir static Path root;
    static VersionIndex index;

    @BeforeAll
    static void stubs() {
        Stubs.start();
        Dirs.setRoot(root);
        index = new VersionIndex();
        // The refreshed index is shared and passed to every install in this class.
        index.refresh();
    }

    @Test
    void fabricAndForgeCollectionsInstallAndAreDetected() throws IOException {
        String mc = "1.20.1";
        // Installs the first entry of the Fabric list; the returned id is what detect must
        // recognise as Fabric.
        String fabric = Loaders.install(LoaderKind.FABRIC, mc, Loaders.list(LoaderKind.FABRIC, mc).get(0).id(),
                index, new Settings(), Progress.SILENT);
        assertEquals(LoaderKind.FABRIC, LoaderKind.detect(fabric));

        // recommended picks the build flagged recommended, or else the first one listed.
        String build = recommended(Loaders.list(LoaderKind.FORGE, mc));
        String forge = Loaders.install(LoaderKind.FORGE, mc, build, index, new Settings(), Progress.SILENT);
        assertEquals(LoaderKind.FORGE, LoaderKind.detect(forge));
        // The installer's version inherits from vanilla, and its library is in place.
        Json json = Json.parse(Dirs.readString(Dirs.version(forge).resolve(forge + ".json")));
        assertEquals(mc, json.get("inheritsFrom").string(""));
        // Forge's library folder is named after the build id, so it is looked for under
        // net/minecraftforge/forge/<build>.
        assertTrue(Files.isDirectory(Dirs.libraries().resolve("net/minecraftforge/forge/" + build)));
        // The root's launcher_profiles.json must exist after the Forge install as well.
        assertTrue(Files.isRegularFile(root.resolve("launcher_profiles.json")));
    }

    @Test
    void coreBuildsNewestAndWanted() throws IOException {
        for (LoaderKind kind : List.of(LoaderKind.PAPER, LoaderKind.PURPUR)) {
            List<LoaderVersion> builds = Cores.list(kind, "1.21.1");
            assertTrue(builds.size() > 1);
            // Build ids are numbers, and the first in the list is the highest. An empty wanted
            // build resolves to it, a listed build resolves to itself, and an unknown one fails.
            int newest = Integer.parseInt(builds.get(0).id());
            for (LoaderVersion b : builds) assertTrue(Integer.parseInt(b.id()) <= newest);
            assertEquals(builds.get(0).id(), Cores.resolveBuild(kind, "1.21.1", ""));
            String older = builds.get(builds.size() - 1).id();
            assertEquals(older, Cores.resolveBuild(kind, "1.21.1", older));
            assertThrows(IOException.class, () -> Cores.resolveBuild(kind, "1.21.1", "999999"));
            // An unknown game version gives an empty list rather than an error.
            assertFalse(Cores.list(kind, "1.0").iterator().hasNext());
        }
    }

    /**
     * Returns the id of the first recommended version, or the first id when none is recommended;
     * an empty list throws from get(0).
     */
    private static String recommended(List<LoaderVersion> versions) {
        for (LoaderVersion v : versions) if (v.recommended()) return v.id();
        return versions.get(0).id();
    }
}
