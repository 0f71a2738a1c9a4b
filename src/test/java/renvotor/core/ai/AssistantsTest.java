/*
 * Drives the mods assistant through one scripted message that calls install_mod for lithium, first
 * with the user refusing, then agreeing, each time on a fresh Fabric profile. The confirm callback
 * records each question and returns that pass's answer; only the agreeing pass may leave a jar
 * among the profile's installed mods.
 */
package renvotor.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.util.Json;

class AssistantsTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        stubs.Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void modsAssistantInstallsOnlyWhenTheUserAgrees() throws Exception {
        for (boolean agree : new boolean[]{false, true}) {
            Profile profile = new Profile();
            profile.versionId = "fabric-loader-0.16.5-1.21.1";
            profile.loader = LoaderKind.FABRIC.name();
            // Each pass gets its own temp game folder, so the refusing pass cannot see a jar from
            // the agreeing one.
            profile.gameDir = Files.createTempDirectory(root, "build").toString();
            List<String> asked = new ArrayList<>();
            Conversation conv = Assistants.mods(profile, new Settings(), (title, message) -> {
                asked.add(message);
                return agree;
            }, () -> { });

            conv.send(Json.array().add(TclAi.text("call install_mod {\"project\":\"lithium\",\"title\":\"Lithium\"}")),
                    null, null);

            // The user is asked exactly once, whatever the answer.
            assertEquals(1, asked.size());
            List<String> mods = InstalledMods.list(Path.of(profile.gameDir)).stream().map(ModFile::fileName).toList();
            // The failure message names the pass.
            assertEquals(agree ? List.of("lithium-1.1.0+mc1.21.1.jar") : List.of(), mods, "agree=" + agree);
        }
    }
}
