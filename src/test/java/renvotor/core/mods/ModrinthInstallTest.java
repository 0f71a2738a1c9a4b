/*
 * Searches the stub Modrinth for a Fabric mod, picks its best version for a game version, and
 * installs it with ModInstall into a temporary instance. It checks that a required dependency
 * arrives too, and that the main jar's SHA-1 matches the one the version lists.
 */
package renvotor.core.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.loaders.LoaderKind;
import renvotor.util.Hash;
import stubs.Stubs;

/** A Modrinth search finds a mod; installing it brings its required dependency along. */
class ModrinthInstallTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void searchAndInstallWithDependency() throws Exception {
        // Modrinth.loaders gives the loader names that fit a Fabric instance; the same list
        // filters the search, the version choice and the install.
        List<String> loaders = Modrinth.loaders(LoaderKind.FABRIC);
        List<Modrinth.Hit> hits = Modrinth.search("mod menu", Modrinth.MOD, "1.21.1", loaders, 20);
        // The stub must return exactly one hit for this query.
        assertEquals(1, hits.size());
        Modrinth.Hit menu = hits.get(0);
        assertEquals("modmenu", menu.slug());

        Modrinth.Version version = Modrinth.best(menu.projectId(), "1.21.1", loaders);
        assertTrue(version.fits("1.21.1", loaders));
        Path instance = root.resolve("instance");
        List<String> log = new ArrayList<>();
        ModInstall.Result result = ModInstall.installAll(instance, version, Modrinth.MOD, "1.21.1", loaders, Set.of(), log::add);
        // Two files are added and none is missed: the mod itself and the dependency whose jar name
        // starts with fabric-api-.
        assertEquals(2, result.added().size(), result.toString());
        assertTrue(result.missed().isEmpty());
        try (var mods = Files.list(instance.resolve("mods"))) {
            List<Path> jars = mods.toList();
            assertEquals(2, jars.size());
            assertTrue(jars.stream().anyMatch(j -> j.getFileName().toString().startsWith("fabric-api-")), jars.toString());
        }
        Path main = instance.resolve("mods").resolve(version.file().name());
        // Hash.sha1 of the saved jar must equal the checksum in the version's file entry.
        assertEquals(version.file().sha1(), Hash.sha1(main));
    }
}
