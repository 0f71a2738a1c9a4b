/*
 * Walks through the collections tab from start to finish over a shared temporary launcher folder.
 * It covers creating a Fabric collection with shader and skin mods, importing exported files and
 * .mrpack packs, pressing card icons on a real ProfilesPanel, and launching the game. It also
 * covers merging per-collection settings, managing mods, exporting, moving to a newer game
 * version, deleting, and recovering a cut-off profiles.json. The index, settings and profiles are
 * created once in up(), and several tests add to the same profiles object, so active marks and
 * taken folder names carry over between tests. The helpers at the end write zip entries and small
 * jars and find cards and icons by class name.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.core.Dirs;
import renvotor.core.GameRunner;
import renvotor.core.Installer;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.BuildMigration;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.MclShader;
import renvotor.core.mods.MclSkin;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modpack;
import renvotor.core.mods.ModpackExport;
import renvotor.core.mods.ModpackInstall;
import renvotor.core.mods.Modrinth;
import renvotor.util.Hash;
import renvotor.util.Json;
import renvotor.util.Lang;
import stubs.Stubs;

/**
 * The «Збірки» tab: the calls NewProfileDialog, ModpackDialog, ProfilesPanel,
 * ProfileSettingsDialog, ProfileModsPanel and MigrateDialog make, in their order, against the
 * stand-ins. Card buttons are pressed on a real ProfilesPanel. Building with AI is BuildPlannerTest.
 */
class CollectionsJobsTest {

    /**
     * Static, so the one folder is shared by every test and the static state built in up().
     */
    @TempDir static Path root;
    static VersionIndex index;
    static Settings settings;
    static Profiles profiles;
    /**
     * Collects install messages. A CopyOnWriteArrayList accepts additions from threads other than
     * the test's.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
        index = new VersionIndex();
        // Loads the version list once before any test asks for versions or installs a loader.
        index.refresh();
        settings = new Settings();
        profiles = Profiles.load();
    }

    /** Fabric + «Iris + MCL Shader» + MCL Skin in its own folder, as «Створити» does. */
    @Test
    void createWithWizard() throws IOException {
        String mc = "1.20.1";
        List<LoaderVersion> builds = Loaders.list(LoaderKind.FABRIC, mc);
        // Prefers the build flagged as recommended and falls back to the first listed one.
        LoaderVersion lv = builds.stream().filter(LoaderVersion::recommended).findFirst().orElse(builds.get(0));
        // Returns the id of the installed version, which is stored as the collection's versionId.
        String installed = Loaders.install(LoaderKind.FABRIC, mc, lv.id(), index, settings, Progress.SILENT);
        Profile p = new Profile();
        p.name = "Shady";
        p.versionId = installed;
        p.loader = LoaderKind.FABRIC.name();
        p.loaderVersion = lv.id();
        // Picks profiles/<folderName> under the root, or a suffixed name when that folder is taken
        // (see wizardRules). The mods folder is created here, before anything is installed into
        // it.
        Path iso = profiles.isolatedDirFor(p);
        Files.createDirectories(iso.resolve("mods"));
        p.gameDir = iso.toAbsolutePath().toString();
        // missed lists anything that could not be installed and is expected to be empty.
        MclShader.Result shard = MclShader.install(p.resolvedDir(settings), mc, LoaderKind.FABRIC, p.loaderVersion, true, log::add);
        MclSkin.install(p.resolvedDir(settings), log::add);
        // add saves the list and makes the new collection active, which the reload confirms.
        profiles.add(p);

        assertEquals(List.of(), shard.missed());
        assertEquals(p.id, Profiles.load().active().id);
        assertEquals(root.resolve("profiles/Shady"), iso);
        // names returns a sorted set, so the mods folder must hold exactly these three files and
        // nothing else.
        assertEquals(Set.of("iris-1.1.0+mc1.20.1.jar", "sodium-1.0.0+mc1.20.1.jar", MclSkin.FILE), names(iso.resolve("mods")));
        assertTrue(Files.isRegularFile(iso.resolve("shaderpacks").resolve(MclShader.PACK_FILE)));
        assertTrue(Files.readString(iso.resolve("config/iris.properties")).contains("shaderPack=" + MclShader.PACK_FILE));
    }

    /** The wizard's rules: folder names, a taken folder, which loaders take shaders, too old a loader. */
    @Test
    void wizardRules() throws IOException {
        Profile a = new Profile();
        a.name = "  My  World! ";
        // Outer spaces are trimmed, each inner space becomes '-', and '!' is dropped, so the two
        // inner spaces give two dashes. A name with no usable characters falls back to "profile".
        assertEquals("My--World", a.folderName());
        a.name = "!!!";
        assertEquals("profile", a.folderName());
        // a folder that exists and belongs to another collection is not shared
        Profile owner = new Profile();
        owner.name = "Taken";
        // This folder exists and is the gameDir of another collection, so a new collection with
        // the same name must not reuse it and is given "-2".
        owner.gameDir = Files.createDirectories(root.resolve("profiles/Taken")).toString();
        Profiles local = new Profiles();
        local.all().add(owner);
        Profile next = new Profile();
        next.name = "Taken";
        assertEquals(root.resolve("profiles/Taken-2"), local.isolatedDirFor(next));

        assertFalse(MclShader.supports(LoaderKind.FORGE));
        assertFalse(MclShader.supports(LoaderKind.VANILLA));
        assertTrue(MclShader.supports(LoaderKind.FABRIC));
        // Quilt 0.29.0 is below the version the shader mods accept.
        assertFalse(MclShader.loaderOk(LoaderKind.QUILT, "0.29.0"));
        // "Збірку створено, але без шейдерів": the install refuses before any download
        assertThrows(IOException.class, () -> MclShader.install(root.resolve("q"), "1.20.1", LoaderKind.QUILT, "0.29.0", false, log::add));
    }

    /** «Імпорт…» of an exported file, of a broken file, and of a Modrinth pack. */
    @Test
    void importFileOrModpack() throws IOException {
        Profile src = new Profile();
        src.name = "Trip";
        src.versionId = "1.21.1";
        src.ramMb = 3072;
        src.gameDir = Files.createDirectories(root.resolve("profiles/Trip")).toString();
        profiles.add(src);
        Path file = root.resolve("Trip.tcprofile.json");
        // Writes the collection's parameters as JSON. looksLikePack must not mistake this file for
        // a modpack.
        profiles.export(src, file);
        assertFalse(Modpack.looksLikePack(file));
        // An import gets a new id, a localized "(імпорт)" suffix, a folder of its own under
        // profiles, and the saved memory setting, and it becomes the active collection.
        Profile imported = profiles.importFrom(file);
        assertNotEquals(src.id, imported.id);
        assertEquals("Trip" + Lang.t(" (імпорт)"), imported.name);
        assertEquals(root.resolve("profiles"), Path.of(imported.gameDir).getParent());   // a folder of its own
        assertNotEquals(src.gameDir, imported.gameDir);
        assertEquals(3072, imported.ramMb);
        assertSame(imported, profiles.active());
        // Importing the same file again yields yet another folder.
        assertNotEquals(imported.gameDir, profiles.importFrom(file).gameDir);   // a second import too
        Path broken = Files.writeString(root.resolve("broken.json"), "http://not json");
        assertThrows(Exception.class, () -> profiles.importFrom(broken));

        // a pack: one catalogue file, one path that climbs out (dropped), overrides with a client layer on top
        Modrinth.Version lithium = Modrinth.best("lithium", "1.21.1", Modrinth.loaders(LoaderKind.FABRIC));
        String fabric = Loaders.list(LoaderKind.FABRIC, "1.21.1").get(0).id();
        // A well-formed manifest entry with the catalogue file's path, SHA-1, download URL and
        // size.
        Json entry = Json.object().put("path", "mods/" + lithium.file().name())
                .put("hashes", Json.object().put("sha1", lithium.file().sha1()))
                .put("downloads", Json.array().add(lithium.file().url())).put("fileSize", lithium.file().size());
        // "../evil.jar" would land outside the collection folder. The assertion on read.files
        // shows the entry is dropped when the pack is read.
        Json evil = Json.object().put("path", "../evil.jar").put("downloads", Json.array().add(lithium.file().url()));
        Json manifest = Json.object().put("formatVersion", 1).put("name", "Speedy").put("versionId", "2.0")
                .put("dependencies", Json.object().put("minecraft", "1.21.1").put("fabric-loader", fabric))
                .put("files", Json.array().add(entry).add(evil));
        Path pack = root.resolve("speedy.mrpack");
        // The same config file is placed under overrides and under client-overrides, to show that
        // the client layer is written last and wins.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack))) {
            put(zip, "modrinth.index.json", manifest.pretty());
            put(zip, "overrides/config/speedy.txt", "common");
            put(zip, "client-overrides/config/speedy.txt", "client");
        }
        assertTrue(Modpack.looksLikePack(pack));
        Modpack read = Modpack.read(pack);
        assertEquals(LoaderKind.FABRIC, read.loader);
        assertEquals(1, read.files.size());
        // Returns a collection that is not yet listed, so it is added next, the same way the
        // dialog does.
        Profile made = ModpackInstall.install(read, "", profiles, settings, index, Progress.SILENT);
        profiles.add(made); // as ModpackDialog does
        assertEquals("Speedy", made.name);
        assertEquals("2.0", made.note);
        Path dir = Path.of(made.gameDir);
        // The downloaded mod's hash must equal the catalogue's SHA-1.
        assertEquals(lithium.file().sha1(), Hash.sha1(dir.resolve("mods").resolve(lithium.file().name())));
        assertEquals("client", Files.readString(dir.resolve("config/speedy.txt")));
        // resolveSibling points next to the collection folder, where "../evil.jar" would have been
        // written.
        assertFalse(Files.exists(dir.resolveSibling("evil.jar")));
        assertEquals(made.id, Profiles.load().active().id);
    }

    /** Pressing a card, its copy icon, its folder and "+" icons on ProfilesPanel. */
    @Test
    void selectDuplicateAndOpenFolders() throws Exception {
        // A separate Profiles object, so the cards list only these two collections. With no pins
        // or play times they are ordered by name: Base is card 0 and Shared is card 1.
        Profiles own = new Profiles();
        Profile base = new Profile();
        base.name = "Base";
        base.versionId = "1.21.1";
        base.gameDir = root.resolve("profiles/Base").toString();
        base.playSeconds = 600;
        own.add(base);
        Profile shared = new Profile();
        shared.name = "Shared";
        shared.versionId = "gone-1.0";
        own.add(shared);
        List<Profile> picked = new ArrayList<>();
        List<String> said = new ArrayList<>();
        // The panel and every click are run on the event thread because they touch Swing
        // components.
        SwingUtilities.invokeAndWait(() -> {
            ProfilesPanel panel = new ProfilesPanel(own, index, settings, picked::add, p -> { }, said::add);
            // «Base» is pressed
            press(card(panel, 0));
            assertSame(base, own.active());
            assertSame(base, picked.get(0));
            // the folder icon and the "+" (mods) icon make what they open
            clickIcon(panel, 0, 1);
            clickIcon(panel, 0, 2);
            clickIcon(panel, 1, 1);
            // the copy icon, twice
            clickIcon(panel, 0, 4);
            clickIcon(panel, 0, 4);
        });
        assertTrue(Files.isDirectory(root.resolve("profiles/Base/mods")));
        assertTrue(Files.isDirectory(settings.resolvedGameDir()));
        Profile copy = own.active();
        assertSame(copy, picked.get(picked.size() - 1));
        assertEquals("Base" + Lang.t(" (копія)"), copy.name);
        assertNotEquals(base.id, copy.id);
        // A copy starts with zero play time but keeps the version of its source.
        assertEquals(0, copy.playSeconds);
        assertEquals(base.versionId, copy.versionId);
        // each copy gets a folder of its own
        assertEquals(root.resolve("profiles").resolve(copy.folderName() + "-2").toString(), copy.gameDir);
        assertTrue(Files.isDirectory(root.resolve("profiles").resolve(copy.folderName())));
        assertTrue(said.contains(Lang.t("Створено копію збірки «") + "Base»"), said.toString());

        // the copy from the card's settings: the copy is listed, and the panel picks again
        Profiles one = new Profiles();
        Profile solo = new Profile();
        solo.name = "Solo";
        one.add(solo);
        List<Profile> chosen = new ArrayList<>();
        ProfilesPanel panel = WindowDriver.edt(() -> new ProfilesPanel(one, index, settings, chosen::add, p -> { }, said::add));
        // Posted with invokeLater so that the test thread stays free to find and drive the
        // settings dialog that the gear icon opens.
        SwingUtilities.invokeLater(() -> clickIcon(panel, 0, 0));
        JDialog dialog = WindowDriver.dialog(Lang.t("Збірка: ") + "Solo");
        WindowDriver.click(WindowDriver.button(dialog.getContentPane(), Lang.t("Дублювати збірку")));
        WindowDriver.click(WindowDriver.button(WindowDriver.dialog(Lang.t("Копію створено")).getContentPane(), Lang.t("Зрозуміло")));
        WindowDriver.click(WindowDriver.button(dialog.getContentPane(), Lang.t("Закрити")));
        // Waits up to 5 s for the count label to read 2, which shows the copy was listed. The pick
        // callback has received only Solo.
        WindowDriver.waitFor(() -> UiProbe.shows(panel, "2" + Lang.t(" шт.")), 5000, "the copy listed");
        assertEquals(List.of(solo), chosen);

        // MainWindow.pickProfile finds the pinned version after a local rescan, or treats it as custom
        index.rescanLocal();
        assertNotNull(index.find(base.versionId));
        assertNull(index.find(shared.versionId));
    }

    /** «Грати» on a card: the collection's folder, memory, window and arguments reach the game. */
    @Test
    void playCollection() throws Exception {
        Profile p = new Profile();
        p.name = "Player";
        p.versionId = "1.21.1";
        p.gameDir = root.resolve("profiles/Player").toString();
        p.ramMb = 1024;
        p.windowWidth = 800;
        p.windowHeight = 600;
        p.jvmArgs = "-Dj2.mark=1";
        // merge returns the effective settings: the collection's memory, window, JVM arguments and
        // folder over the launcher defaults.
        Settings effective = p.merge(settings);
        Installer.Prepared prepared = Installer.prepare(index.find(p.versionId), index, effective, Progress.SILENT);
        Account acc = Account.offline("Tester");
        // The command must carry -Xmx from ramMb, the extra JVM argument, the collection folder,
        // and the width after --width.
        List<String> cmd = GameRunner.buildCommand(prepared, acc, effective);
        assertTrue(cmd.contains("-Xmx1024M") && cmd.contains("-Dj2.mark=1") && cmd.contains(p.gameDir), cmd.toString());
        assertEquals("800", cmd.get(cmd.indexOf("--width") + 1));
        CompletableFuture<GameRunner.Exit> exit = new CompletableFuture<>();
        // launch returns at once and reports the exit through the callback. The test waits up to
        // 90 s for a clean exit, then checks that the game wrote its log into the collection
        // folder.
        GameRunner.launch(prepared, acc, effective, Progress.SILENT, exit::complete);
        assertTrue(exit.get(90, TimeUnit.SECONDS).clean());
        assertTrue(Files.isRegularFile(Path.of(p.gameDir, "logs/latest.log")));
    }

    /** Profile.merge: what a collection overrides and what it leaves to the launcher settings. */
    @Test
    void mergeRules() {
        Settings global = new Settings();
        global.ramMb = 4096;
        global.windowWidth = 1280;
        global.windowHeight = 720;
        global.fullscreen = true;
        Profile p = new Profile();
        // Only the width is set here. With no height, merge keeps the settings' 1280×720.
        p.windowWidth = 800; // without a height the window stays as in settings
        p.serverAddress = "play.example";
        // Values the collection leaves unset (memory, fullscreen) fall back to global, while its
        // server address overrides. The port stays empty.
        Settings s = p.merge(global);
        assertEquals(4096, s.ramMb);
        assertEquals(1280, s.windowWidth);
        assertTrue(s.fullscreen);
        assertEquals("play.example", s.serverAddress);
        assertEquals("", s.serverPort);
        p.fullscreen = false;
        p.ramMb = 2048;
        assertFalse(p.merge(global).fullscreen);
        assertEquals(2048, p.merge(global).ramMb);
        // merge must not change the settings it is given.
        assertEquals(4096, global.ramMb);
    }

    /** «Зберегти» in «Збірка: …» keeps every field; the list orders pinned, then recent, then by name. */
    @Test
    void editSettings() throws IOException {
        Profiles own = new Profiles();
        Profile a = new Profile();
        a.name = "beta";
        Profile b = new Profile();
        b.name = "Alpha";
        Profile c = new Profile();
        c.name = "zed";
        own.add(a);
        own.add(b);
        own.add(c);
        a.lastPlayed = 1000;
        c.favorite = true;
        b.note = "for friends";
        b.hue = 20;
        b.fullscreen = false;
        b.serverAddress = "mc.example";
        b.serverPort = "25570";
        b.jvmArgs = "-XX:+UseG1GC";
        // Saved and read back through a new load, so every field must survive the file.
        own.save();
        Profiles again = Profiles.load();
        Profile back = again.find(b.id);
        assertEquals("for friends", back.note);
        assertEquals(20, back.hue);
        assertEquals(Boolean.FALSE, back.fullscreen);
        // fullscreen is a Boolean. Left unset, it comes back null, meaning "use the launcher
        // setting", rather than false.
        assertNull(again.find(a.id).fullscreen);
        assertEquals("25570", back.serverPort);
        assertEquals("-XX:+UseG1GC", back.jvmArgs);
        // Ordered with the favourite first (zed), then the most recently played (beta, lastPlayed
        // 1000), then the rest by name (Alpha).
        assertEquals(List.of("zed", "beta", "Alpha"), again.sorted().stream().map(p -> p.name).toList());
    }

    /** The «Моди» / «Ресурспаки» / «Шейдери» pages: find, install, switch off and on, delete. */
    @Test
    void manageModsPacksShaders() throws IOException {
        Path dir = root.resolve("profiles/Modded");
        List<String> loaders = Modrinth.loaders(LoaderKind.FABRIC);
        // The first search hit for each kind is installed into the same folder. Resource packs and
        // shaders go to their own subfolders, one file each.
        Modrinth.Hit hit = Modrinth.search("lithium", "mod", "1.21.1", loaders, 20).get(0);
        ModInstall.installAll(dir, Modrinth.best(hit.projectId(), "1.21.1", loaders), "mod", "1.21.1", loaders, Set.of(), log::add);
        Modrinth.Hit pack = Modrinth.search("faithful", "resourcepack", "1.21.1", List.of(), 20).get(0);
        ModInstall.installAll(dir, Modrinth.best(pack.projectId(), "1.21.1", List.of()), "resourcepack", "1.21.1", loaders, Set.of(), log::add);
        Modrinth.Hit shader = Modrinth.search("complementary", "shader", "1.21.1", List.of(), 20).get(0);
        ModInstall.installAll(dir, Modrinth.best(shader.projectId(), "1.21.1", List.of()), "shader", "1.21.1", loaders, Set.of(), log::add);
        assertEquals(1, names(dir.resolve("resourcepacks")).size());
        assertEquals(1, names(dir.resolve("shaderpacks")).size());

        ModFile mod = InstalledMods.list(dir).get(0);
        assertTrue(mod.enabled);
        // Disabling renames the file to end in ".jar.disabled". Enabling it again returns the
        // original path.
        Path off = InstalledMods.setEnabled(mod, false);
        assertTrue(off.getFileName().toString().endsWith(".jar.disabled"));
        ModFile disabled = InstalledMods.list(dir).get(0);
        assertFalse(disabled.enabled);
        assertEquals(mod.file, InstalledMods.setEnabled(disabled, true));
        // delete returns true, and afterwards the listing is empty.
        assertTrue(InstalledMods.delete(InstalledMods.list(dir).get(0)));
        assertEquals(List.of(), InstalledMods.list(dir));
        // pageUrl joins the kind and the slug into the catalogue's page address.
        assertEquals("https://modrinth.com/mod/" + hit.slug(), Modrinth.pageUrl("mod", hit.slug()));
    }

    /** «Експорт…» writes the parameters only; «У .mrpack…» links catalogue mods and packs the rest. */
    @Test
    void exportCollection() throws IOException {
        String fabric = Loaders.list(LoaderKind.FABRIC, "1.21.1").get(0).id();
        Profile p = new Profile();
        p.name = "Sharey";
        p.versionId = "fabric-loader-" + fabric + "-1.21.1";
        p.loader = LoaderKind.FABRIC.name();
        p.loaderVersion = fabric;
        p.gameDir = root.resolve("profiles/Sharey").toString();
        Path dir = Path.of(p.gameDir);
        List<String> loaders = Modrinth.loaders(LoaderKind.FABRIC);
        ModInstall.installAll(dir, Modrinth.best("lithium", "1.21.1", loaders), "mod", "1.21.1", loaders, Set.of(), log::add);
        // homemade.jar is not in the catalogue. off.jar.disabled is a disabled mod.
        jar(dir.resolve("mods/homemade.jar"));
        jar(dir.resolve("mods/off.jar.disabled"));
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/hud.txt"), "left");

        Path json = root.resolve("Sharey.tcprofile.json");
        profiles.export(p, json);
        Json exported = Json.parse(Files.readString(json));
        // The JSON export holds only parameters, tagged with renvotorProfile = 1, and the
        // versionId unchanged.
        assertEquals(1, exported.get("renvotorProfile").asInt(0));
        assertEquals(p.versionId, exported.get("versionId").string(""));

        Path target = root.resolve("out/Sharey.mrpack");
        // lithium is linked as a catalogue download, homemade.jar is packed into overrides, and
        // the disabled file is left out, which gives 1 linked and 1 embedded. size is the written
        // file's length.
        ModpackExport.Result r = ModpackExport.export(p, settings, target, Progress.SILENT);
        assertEquals(1, r.linked());
        assertEquals(1, r.embedded());
        assertEquals(Files.size(target), r.size());
        try (ZipFile zip = new ZipFile(target.toFile())) {
            assertNotNull(zip.getEntry("overrides/mods/homemade.jar"));
            assertNotNull(zip.getEntry("overrides/config/hud.txt"));
            assertNull(zip.getEntry("overrides/mods/off.jar.disabled"));
        }
        // Reading the exported pack back yields the same game version, loader and loader version,
        // and one file whose download points at Modrinth's CDN.
        Modpack back = Modpack.read(target);
        assertEquals("1.21.1", back.minecraft);
        assertEquals(LoaderKind.FABRIC, back.loader);
        assertEquals(fabric, back.loaderVersion);
        assertEquals(1, back.files.size());
        assertTrue(back.files.get(0).downloads().get(0).startsWith("https://cdn.modrinth.com/"));
    }

    /**
     * «Створити збірку» on 1.21.1 from a 1.20.1 build: catalogue mods move once each (a
     * dependency that moves on its own entry is not doubled), a disabled mod stays disabled, worlds
     * are copied, and what cannot move is listed.
     */
    @Test
    void moveToNewerVersion() throws IOException {
        String fabric = Loaders.list(LoaderKind.FABRIC, "1.20.1").get(0).id();
        Profile src = new Profile();
        src.name = "Old";
        src.versionId = Loaders.install(LoaderKind.FABRIC, "1.20.1", fabric, index, settings, Progress.SILENT);
        src.loader = LoaderKind.FABRIC.name();
        src.loaderVersion = fabric;
        src.gameDir = root.resolve("profiles/Old").toString();
        profiles.add(src);
        Path dir = Path.of(src.gameDir);
        List<String> loaders = Modrinth.loaders(LoaderKind.FABRIC);
        ModInstall.installAll(dir, Modrinth.best("iris", "1.20.1", loaders), "mod", "1.20.1", loaders, Set.of(), log::add);
        ModInstall.installAll(dir, Modrinth.best("lithium", "1.20.1", loaders), "mod", "1.20.1", loaders, Set.of(), log::add);
        // lithium is disabled in the old collection so the move can be shown to keep it disabled.
        for (ModFile m : InstalledMods.list(dir)) if (m.fileName().startsWith("lithium")) InstalledMods.setEnabled(m, false);
        jar(dir.resolve("mods/homemade.jar"));
        Files.createDirectories(dir.resolve("saves/World1"));
        Files.writeString(dir.resolve("saves/World1/level.dat"), "w");

        // The only newer release known to the index is 1.21.1, out of at most 5 asked for.
        assertEquals(List.of("1.21.1"), BuildMigration.newerReleases(src, index, 5));
        BuildMigration.Check check = BuildMigration.check(src, settings, "1.21.1");
        assertTrue(check.loaderReady());
        // Three catalogue mods can move, and homemade.jar cannot, so it ends up in missed.
        assertEquals(3, check.readyCount());
        BuildMigration.Result res = BuildMigration.migrate(check, true, profiles, settings, index, Progress.SILENT);
        profiles.add(res.profile()); // as MigrateDialog does

        Path moved = Path.of(res.profile().gameDir);
        Set<String> mods = names(moved.resolve("mods"));
        // sodium must appear exactly once, even though it can arrive both as a dependency and
        // under its own entry.
        assertEquals(1, mods.stream().filter(n -> n.startsWith("sodium")).count(), mods.toString());
        assertTrue(mods.stream().anyMatch(n -> n.startsWith("iris") && n.endsWith("mc1.21.1.jar")), mods.toString());
        assertTrue(mods.stream().anyMatch(n -> n.startsWith("lithium") && n.endsWith(".jar.disabled")), mods.toString());
        assertEquals(List.of("homemade"), res.missed().stream().map(s -> s.replace(".jar", "")).toList());
        assertTrue(Files.isRegularFile(moved.resolve("saves/World1/level.dat")));
        assertTrue(res.profile().versionId.endsWith("1.21.1"));
        // The new collection is named after the old one plus the target version, and its saves are
        // copied across.
        assertEquals("Old 1.21.1", res.profile().name);
    }

    /** «Видалити» removes the card; the folder stays, and the active mark is cleared. */
    @Test
    void deleteCollection() throws IOException {
        Profile p = new Profile();
        p.name = "Doomed";
        // createDirectories returns the saves path. Its parent is the collection folder, so a
        // world exists inside it.
        p.gameDir = Files.createDirectories(root.resolve("profiles/Doomed/saves")).getParent().toString();
        profiles.add(p);
        profiles.remove(p);
        Profiles again = Profiles.load();
        assertNull(again.find(p.id));
        assertNull(again.active());
        // Removing the collection leaves its folder and the world inside it on disk.
        assertTrue(Files.isDirectory(Path.of(p.gameDir, "saves")));
    }

    /** A profiles.json cut short is kept in a copy, so the next save does not erase the collections it held. */
    @Test
    void brokenFileKeptBeforeSave() throws IOException {
        Path dir = root.resolve("broken");
        // profiles.json cut off in the middle of an object, so it cannot be parsed.
        String cut = "{\"active\":\"\",\"profiles\":[{\"name\":\"Kept\",\"versionId\":\"1.21.1\"";
        Dirs.writeString(dir.resolve("profiles.json"), cut);
        // The root is switched only for this load and save. finally restores it so the other tests
        // keep the shared folder.
        Dirs.setRoot(dir);
        try {
            // Saving after a failed load first copies the unreadable file to a name starting
            // "profiles.json.broken-". The copy must hold the exact original text.
            Profiles.load().add(new Profile());
        } finally {
            Dirs.setRoot(root);
        }
        String copy = names(dir).stream().filter(n -> n.startsWith("profiles.json.broken-")).findFirst().orElseThrow();
        assertEquals(cut, Files.readString(dir.resolve(copy)));
    }

    // ---- helpers for the test's own set-up ----

    private static Set<String> names(Path dir) throws IOException {
        // File names in dir as a sorted set. Files.list throws if dir does not exist.
        try (Stream<Path> s = Files.list(dir)) {
            return new java.util.TreeSet<>(s.map(f -> f.getFileName().toString()).toList());
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Writes a valid one-entry zip so the file can be handled as a jar. Parent folders are created
     * first.
     */
    private static void jar(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "readme.txt", file.getFileName().toString());
        }
    }

    /**
     * The n-th component whose simple class name is "Card", in the order the search returns them.
     */
    private static Component card(ProfilesPanel panel, int n) {
        return VersionsJobsTest.find(panel, javax.swing.JComponent.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("Card")).toList().get(n);
    }

    /** Icon {@code icon} of card {@code n} (gear, folder, "+", ⟳, copy, bin). */
    private static void clickIcon(ProfilesPanel panel, int n, int icon) {
        // The icons are indexed in the order given above, so index 4 is the copy icon.
        Component c = VersionsJobsTest.find((java.awt.Container) card(panel, n), Ui.IconBtn.class).get(icon);
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Sends only a press, with no release or click, which is enough for a card to be picked.
     */
    private static void press(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }
}
