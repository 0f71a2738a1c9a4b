/*
 * Installs a two-mod Fabric plan for 1.21.1 through BuildPlanner.install and checks the result.
 * The mod with a matching build lands in the new profile's mods folder, the other is named in
 * missed, and the profile's version is a Fabric loader version. Profiles is passed in but must
 * stay empty, as install does not add the profile.
 */
package renvotor.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;

class BuildPlannerTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        stubs.Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void installKeepsTheModWithABuildAndReportsTheOneWithout() throws Exception {
        // "old-hud" has builds only for 1.20.1, so it cannot go into a 1.21.1 build.
        BuildPlanner.Plan plan = new BuildPlanner.Plan("Швидка", "1.21.1", LoaderKind.FABRIC, "", 2048, "",
                List.of(new BuildPlanner.Item("lithium", "mod", "Lithium", ""),
                        new BuildPlanner.Item("old-hud", "mod", "Old HUD", "")));
        Profiles profiles = Profiles.load();

        BuildPlanner.Result res = BuildPlanner.install(plan, profiles, new Settings(), new VersionIndex(), Progress.SILENT);

        // missed holds the item titles, not their ids.
        assertEquals(List.of("Old HUD"), res.missed());
        assertTrue(res.profile().versionId.contains("fabric-loader"), res.profile().versionId);
        // Only one jar is in mods, so nothing was written for old-hud.
        try (Stream<Path> mods = Files.list(Path.of(res.profile().gameDir, "mods"))) {
            assertEquals(List.of("lithium-1.1.0+mc1.21.1.jar"),
                    mods.map(p -> p.getFileName().toString()).toList());
        }
        // The dialog adds the profile itself.
        assertTrue(profiles.all().isEmpty());
    }
}
