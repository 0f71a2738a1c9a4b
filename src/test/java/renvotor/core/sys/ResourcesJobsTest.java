package renvotor.core.sys;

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
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.Assistants;
import renvotor.core.ai.Conversation;
import renvotor.core.ai.TclAi;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.util.Json;
import stubs.Stubs;

/** The resources tab — reports, «Дати N ГБ», and the AI advisor. */
class ResourcesJobsTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    private static Profile fabricBuild(String name, int mods) throws Exception {
        Profile p = new Profile();
        p.name = name;
        p.versionId = "fabric-loader-0.16.5-1.21.1";
        p.loader = LoaderKind.FABRIC.name();
        p.gameDir = Files.createDirectories(root.resolve(name)).toString();
        Path modsDir = Files.createDirectories(root.resolve(name).resolve("mods"));
        for (int i = 0; i < mods; i++) Files.write(modsDir.resolve("m" + i + ".jar"), new byte[]{'P', 'K', 3, 4});
        return p;
    }

    /** A report per build and server; giving the advice saves it to disk. */
    @Test
    void reportsAndGivingTheAdvisedMemory() throws Exception {
        Settings settings = new Settings();
        Profiles profiles = Profiles.load();
        profiles.add(fabricBuild("Heavy", 40));
        Servers servers = Servers.load();
        ServerInstance server = new ServerInstance();
        server.name = "Srv";
        server.versionId = "1.21.1";
        server.ramMb = 1024;
        servers.add(server);

        Sys.Snapshot big = new Sys.Snapshot(0.1, 32768, 20000, 8, 200_000, 500_000);
        Requirements.Report build = Requirements.forProfile(profiles.all().get(0), settings, big);
        // 40 mods want 1536 + 40·28 = 2656 MB, advised rounded up to 3072
        assertEquals(3072, build.recommendedRamMb());
        assertTrue(build.subtitle().contains("40"), build.subtitle());
        Requirements.Report srv = Requirements.forServer(server, big);
        assertEquals(Forecast.Level.BAD, srv.level(), srv.plain());

        // «Дати N ГБ»: what ReportCard.applyAdvice does, then a fresh load as the next start sees it
        profiles.all().get(0).ramMb = build.recommendedRamMb();
        profiles.save();
        server.ramMb = srv.recommendedRamMb();
        servers.save();
        assertEquals(3072, Profiles.load().all().get(0).ramMb);
        assertEquals(srv.recommendedRamMb(), Servers.load().all().get(0).ramMb);
        assertEquals(Forecast.Level.GOOD, Requirements.forServer(Servers.load().all().get(0), big).level());
    }

    /** The verdict is the worst row: a small machine fails, too much memory for the PC is only tight. */
    @Test
    void verdictFollowsTheMachine() throws Exception {
        Settings settings = new Settings();
        Profile p = fabricBuild("Small", 0);
        Sys.Snapshot tiny = new Sys.Snapshot(-1, 2048, 500, 1, 300, 1000);
        assertEquals(Forecast.Level.BAD, Requirements.forProfile(p, settings, tiny).level());
        // too little memory stays BAD when it is also too much for the PC
        p.ramMb = 1024;
        assertEquals(Forecast.Level.BAD, Requirements.forProfile(p, settings, tiny).rows().get(0).level());
        p.ramMb = 32000;
        Sys.Snapshot big = new Sys.Snapshot(0.1, 32768, 20000, 8, 200_000, 500_000);
        Requirements.Report r = Requirements.forProfile(p, settings, big);
        assertEquals(Forecast.Level.TIGHT, r.rows().get(0).level(), r.plain());
        // advice never goes beyond total RAM minus the reserve, nor under it
        assertEquals(6144, Forecast.advise(20000, 8192));
        assertEquals(Forecast.RESERVE_MB, Forecast.advise(1000, 2048));
        assertEquals("1.21.1", Requirements.mcOf("fabric-loader-0.16.5-1.21.1"));
        // an own Java given as a JDK folder is probed through its bin/java
        settings.autoJava = false;
        settings.javaPath = System.getProperty("java.home");
        Requirements.Row java = Requirements.forProfile(p, settings, big).rows().get(4);
        assertEquals("Java " + Runtime.version().feature(), java.have());
    }

    /** «Спитати ШІ» — the advisor sees the builds and changes memory only when the user agrees. */
    @Test
    void aiAdvisorSetsMemoryOnlyWithConsent() throws Exception {
        Dirs.setRoot(Files.createDirectories(root.resolve("ai")));
        Profiles profiles = Profiles.load();
        profiles.add(fabricBuild("Pack", 2));
        Servers servers = Servers.load();
        for (boolean agree : new boolean[]{false, true}) {
            List<String> asked = new ArrayList<>();
            int[] reloads = {0};
            Conversation chat = Assistants.resources(profiles, servers, new Settings(), new VersionIndex(),
                    (title, message) -> { asked.add(message); return agree; }, () -> reloads[0]++);
            String answer = chat.send(Json.array().add(TclAi.text(
                    "call set_memory {\"kind\":\"build\",\"target\":\"Pack\",\"megabytes\":5000}")), null, () -> false);
            assertEquals(1, asked.size());
            assertEquals(agree ? 5120 : 0, Profiles.load().all().get(0).ramMb, answer);
            assertEquals(agree ? 1 : 0, reloads[0]);
        }
        Dirs.setRoot(root);
    }
}
