/*
 * Checks what the Mods tab does by calling the core classes directly. This covers reading
 * installed jars, scanning them against the Modrinth catalogue for updates, updating, enabling,
 * disabling and deleting, and turning modpacks into collections. Stubs and Dirs are set up once
 * for a static temp root, and each test works in its own subfolder so that installs do not meet.
 * Mod files come from put, which installs a chosen catalogue build. Zip archives come from mrpack,
 * and entry writes file records for modrinth.index.json.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modpack;
import renvotor.core.mods.ModpackInstall;
import renvotor.core.mods.Modrinth;
import renvotor.util.Http;
import stubs.Stubs;

/**
 * The Mods tab, taking the steps ModsPanel takes (installing from the catalogue is
 * ModrinthInstallTest, the assistant AssistantsTest), against the Modrinth stand-in.
 */
class ModsJobsTest {

    @TempDir
    static Path root;
    /**
     * Loader names for Fabric, passed to every version query and scan below.
     */
    static final List<String> FABRIC = Modrinth.loaders(LoaderKind.FABRIC);

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    /** A Fabric 1.21.1 collection with its own folder. */
    private static Path collection(String name) throws IOException {
        // Returns the created path and does not fail if the folder already exists.
        return Files.createDirectories(root.resolve(name));
    }

    /** Puts a given catalogue build of a project into the folder, as an older install would. */
    private static ModFile put(Path dir, String slug, String number, String mc) throws IOException {
        // Takes the first catalogue version for that game version whose number starts with the
        // prefix, so "1.1.0" matches "1.1.0+mc1.21.1".
        for (Modrinth.Version v : Modrinth.versions(slug, mc, FABRIC)) {
            if (v.number().startsWith(number)) return ModFile.read(ModInstall.install(dir, "mod", v));
        }
        // No matching build means the catalogue lacks the version the test relies on, so the test
        // fails here.
        throw new AssertionError(slug + " " + number);
    }

    /**
     * Matches by file-name prefix; callers pass "lithium-1" or "lithium-1.1" to tell the two
     * lithium jars apart, and orElseThrow fails when nothing matches.
     */
    private static ModFile find(Path dir, String slug) {
        return InstalledMods.list(dir).stream().filter(m -> m.fileName().startsWith(slug)).findFirst().orElseThrow();
    }

    /** readFolder → InstalledMods.list → ModScan.of gives the badges and the counter. */
    @Test
    void installedModsWithBadgesAndUpdates() throws Exception {
        Path dir = collection("j39");
        put(dir, "lithium", "1.0.0", "1.21.1");                       // older build: update
        put(dir, "lithium", "1.1.0", "1.21.1");                       // the same mod twice
        put(dir, "modmenu", "1.1.0", "1.20.1");                       // built for 1.20.1
        // setEnabled renames the jar, so sodium is listed with enabled false.
        InstalledMods.setEnabled(put(dir, "sodium", "1.1.0", "1.21.1"), false);

        List<ModFile> files = InstalledMods.list(dir);
        ModScan scan = ModScan.of(files, "1.21.1", FABRIC);
        // Checking online first, with the scan's error as the message, tells a failed catalogue
        // query apart from wrong results.
        assertTrue(scan.online(), scan.error());
        assertEquals(4, files.size());
        // Both lithium builds belong to one project, so it is the only duplicate.
        assertEquals(Set.of("lithium"), InstalledMods.duplicates(files));
        ModFile lithium = find(dir, "lithium-1"), menu = find(dir, "modmenu"), sodium = find(dir, "sodium");
        assertFalse(sodium.enabled);
        // Lithium 1.0.0 is offered 1.1.0+mc1.21.1, while the 1.1.0 copy gets null because it
        // already is that build.
        assertEquals("1.1.0+mc1.21.1", scan.updateFor(lithium).number());
        assertFalse(scan.knownFor(menu).gameVersions().contains("1.21.1"));   // «не для цієї версії»
        // Modmenu, built for 1.20.1, is still offered the 1.21.1 build.
        assertEquals("1.1.0+mc1.21.1", scan.updateFor(menu).number());
        assertNull(scan.updateFor(find(dir, "lithium-1.1")));
        // Two updates, for lithium 1.0.0 and modmenu, and none for sodium; three projects:
        // lithium, modmenu and sodium.
        assertEquals(2, scan.updates());
        assertEquals(3, scan.projects().size());
    }

    /** A mods.toml value that holds the other quote character is read whole, for the card's title and text. */
    @Test
    void forgeValuesWithQuotes() throws Exception {
        Path jar = collection("quotes").resolve("tidy.jar");
        // displayName holds a single quote inside double quotes, and description the reverse; a
        // null index gives a zip with only META-INF/mods.toml.
        mrpack(jar, null, "META-INF/mods.toml", "[[mods]]\nmodId=\"tidy\"\ndisplayName=\"Tidy's Things\"\ndescription='Says \"hi\"'\n");
        ModFile mod = ModFile.read(jar);
        assertEquals("Tidy's Things", mod.title);
        assertEquals("Says \"hi\"", mod.description);
    }

    /** A catalogue modpack is fetched into cache/modpacks and becomes a new collection. */
    @Test
    void catalogueModpackBecomesCollection() throws Exception {
        // Empty query, modpack type, no game version and no loaders; the catalogue returns exactly
        // one pack.
        List<Modrinth.Hit> hits = Modrinth.search("", Modrinth.MODPACK, "", List.of(), 30);
        assertEquals(List.of("cozy-pack"), hits.stream().map(Modrinth.Hit::slug).toList());
        Modrinth.Version version = Modrinth.best(hits.get(0).projectId(), "", List.of());
        // Dirs.ensure creates cache/modpacks if needed, and the archive keeps the catalogue's file
        // name.
        Path archive = Dirs.ensure(Dirs.cache().resolve("modpacks")).resolve(version.file().name());
        Http.download(version.file().url(), archive, version.file().sha1(), null);

        Profiles profiles = Profiles.load();
        VersionIndex index = new VersionIndex();
        index.refresh();
        // An empty name argument leaves the pack's own name, "Cozy Pack", as the collection's
        // name.
        Profile made = ModpackInstall.install(Modpack.read(archive), "", profiles, new Settings(), index, Progress.SILENT);
        // After add, a fresh Profiles.load() reports this collection as active, as the last assert
        // checks.
        profiles.add(made);

        assertEquals("Cozy Pack", made.name);
        assertEquals(LoaderKind.FABRIC, made.loaderKind());
        assertEquals("1.21.1", InstalledMods.gameVersion(made));
        Path dir = made.resolvedDir(new Settings());
        assertEquals(List.of("cozy-hud-1.0.0.jar"), InstalledMods.list(dir).stream().map(ModFile::fileName).toList());
        // The pack's config override lands inside the collection folder.
        assertTrue(Files.readString(dir.resolve("config/cozy-hud.properties")).contains("position=top-left"));
        assertEquals(made.id, Profiles.load().active().id);
    }

    /** A new-scheme NeoForge collection whose version is not installed reads its game version from the loader. */
    @Test
    void gameVersionOfNeoForgeNotInstalled() {
        Profile neo = new Profile();
        // The id uses the neoforge- scheme and no such version is installed, so 1.21.1 has to come
        // from loaderVersion 21.1.77.
        neo.versionId = "neoforge-21.1.77";
        neo.loader = LoaderKind.NEOFORGE.name();
        neo.loaderVersion = "21.1.77";
        assertEquals("1.21.1", InstalledMods.gameVersion(neo));
    }

    /** A modpack file on disk; client-unsupported and escaping entries are left out. */
    @Test
    void importModpackFromFile() throws Exception {
        Modrinth.Version pack = Modrinth.best("faithful-32x", "1.21.1", List.of());
        Path file = root.resolve("home.mrpack");
        // The index lists three files: a required resource pack, a jar the client does not
        // support, and a path that climbs out with "../../". Only the first is kept, as the size
        // check below shows.
        mrpack(file, "{\"formatVersion\":1,\"name\":\"Home\",\"versionId\":\"2\",\"dependencies\":{\"minecraft\":\"1.21.1\","
                + "\"fabric-loader\":\"0.16.5\"},\"files\":[" + entry("resourcepacks/f.zip", pack, "required")
                + "," + entry("mods/server-only.jar", pack, "unsupported") + "," + entry("../../evil.zip", pack, "required")
                + "]}", "overrides/options.txt", "lang:uk_ua\n");
        Modpack read = Modpack.read(file);
        assertEquals(1, read.files.size());

        Profiles profiles = Profiles.load();
        VersionIndex index = new VersionIndex();
        index.refresh();
        // The name argument is trimmed, and the index's versionId "2" becomes the collection's
        // note.
        Profile made = ModpackInstall.install(read, "  Дім ", profiles, new Settings(), index, Progress.SILENT);
        assertEquals("Дім", made.name);
        assertEquals("2", made.note);
        // gameDir is a path string; the installed pack must hash to the catalogue file's sha1.
        Path dir = Path.of(made.gameDir);
        assertEquals(pack.file().sha1(), renvotor.util.Hash.sha1(dir.resolve("resourcepacks/f.zip")));
        // The overrides/ prefix is dropped, so overrides/options.txt lands as options.txt in the
        // collection folder.
        assertEquals("lang:uk_ua\n", Files.readString(dir.resolve("options.txt")));
        assertFalse(Files.exists(dir.resolve("mods/server-only.jar")));
        // The escaping entry was not written, not even at the temp root.
        assertFalse(Files.exists(root.resolve("evil.zip")));
    }

    /** What a pack file must hold, and a failed download leaves no half-made collection. */
    @Test
    void modpackRefusalsAndCleanup() throws Exception {
        // Three refusals follow: a zip with no index, an index with no minecraft dependency, and
        // formatVersion 2.
        Path notPack = root.resolve("plain.zip");
        mrpack(notPack, null, "readme.txt", "hi");
        Path noGame = root.resolve("nogame.mrpack");
        mrpack(noGame, "{\"formatVersion\":1,\"name\":\"X\",\"dependencies\":{}}", "overrides/a.txt", "a");
        Path future = root.resolve("future.mrpack");
        mrpack(future, "{\"formatVersion\":2,\"dependencies\":{\"minecraft\":\"1.21.1\"}}", "overrides/a.txt", "a");
        for (Path bad : List.of(notPack, noGame, future)) {
            assertThrows(IOException.class, () -> Modpack.read(bad), bad.toString());
        }

        Modrinth.Version real = Modrinth.best("faithful-32x", "1.21.1", List.of());
        Path broken = root.resolve("broken.mrpack");
        // The real sha1 is swapped for a value that cannot match the file, so install is expected
        // to throw.
        String wrong = entry("resourcepacks/f.zip", real, "required").replace(real.file().sha1(), "0".repeat(40));
        mrpack(broken, "{\"name\":\"Broken\",\"dependencies\":{\"minecraft\":\"1.21.1\"},\"files\":[" + wrong + "]}",
                "overrides/a.txt", "a");
        Profiles profiles = Profiles.load();
        // A profile carrying only the pack's name lets isolatedDirFor give the folder that install
        // would have made, which must not be left behind.
        Profile probe = new Profile();
        probe.name = "Broken";
        VersionIndex index = new VersionIndex();
        index.refresh();
        assertThrows(IOException.class, () -> ModpackInstall.install(Modpack.read(broken), "", profiles,
                new Settings(), index, Progress.SILENT));
        assertFalse(Files.exists(profiles.isolatedDirFor(probe)));
    }

    /** «Оновити» on a card swaps the file for the newer build, the old one kept aside. */
    @Test
    void updateOneMod() throws Exception {
        Path dir = collection("j43");
        ModFile old = put(dir, "lithium", "1.0.0", "1.21.1");
        ModScan scan = ModScan.of(InstalledMods.list(dir), "1.21.1", FABRIC);
        Path fresh = ModInstall.update(dir, old, scan.updateFor(old));
        assertEquals("lithium-1.1.0+mc1.21.1.jar", fresh.getFileName().toString());
        assertEquals(List.of(fresh), InstalledMods.list(dir).stream().map(m -> m.file).toList());
        // The old jar is kept under BACKUP_DIR inside the same folder, yet the list holds only the
        // new file, so the backup folder is not read as mods.
        assertTrue(Files.exists(dir.resolve(ModInstall.BACKUP_DIR).resolve(old.fileName())));
        assertEquals(0, ModScan.of(InstalledMods.list(dir), "1.21.1", FABRIC).updates());
    }

    /** «Оновити всі» updates each outdated mod; a disabled one stays disabled. */
    @Test
    void updateAllMods() throws Exception {
        Path dir = collection("j44");
        put(dir, "lithium", "1.0.0", "1.21.1");
        InstalledMods.setEnabled(put(dir, "modmenu", "1.0.0", "1.21.1"), false);
        List<ModFile> mods = InstalledMods.list(dir);
        ModScan scan = ModScan.of(mods, "1.21.1", FABRIC);
        // Counts the mods that had an update; both lithium and the disabled modmenu do.
        int done = 0;
        for (ModFile m : mods) {
            if (scan.updateFor(m) != null) {
                ModInstall.update(dir, m, scan.updateFor(m));
                done++;
            }
        }
        assertEquals(2, done);
        // The disabled modmenu's new file keeps the .disabled suffix.
        assertEquals(List.of("lithium-1.1.0+mc1.21.1.jar", "modmenu-1.1.0+mc1.21.1.jar.disabled"),
                InstalledMods.list(dir).stream().map(ModFile::fileName).toList());
    }

    /** A beta newer than the installed release is not offered while the project has releases. */
    @Test
    void updateRules() throws Exception {
        Path dir = collection("rules");
        // Sodium 1.0.0 is offered nothing even though put finds a 1.1.0 build for 1.21.1 in the
        // first test, yet it still counts as one project.
        put(dir, "sodium", "1.0.0", "1.21.1");
        ModScan scan = ModScan.of(InstalledMods.list(dir), "1.21.1", FABRIC);
        assertEquals(0, scan.updates());
        assertEquals(1, scan.projects().size());
        // A scan of an empty list still reports online.
        assertTrue(ModScan.of(List.of(), "1.21.1", FABRIC).online());
    }

    /** «Вимкнути / Увімкнути» renames .jar ↔ .jar.disabled; a taken name fails. */
    @Test
    void turnModOffAndOn() throws Exception {
        Path dir = collection("j45");
        ModFile on = put(dir, "lithium", "1.1.0", "1.21.1");
        // Disabling appends ".disabled" and returns the new path.
        Path off = InstalledMods.setEnabled(on, false);
        assertEquals(on.fileName() + ".disabled", off.getFileName().toString());
        ModFile listed = InstalledMods.list(dir).get(0);
        assertFalse(listed.enabled);
        // The same file listed twice yields no duplicates.
        assertTrue(InstalledMods.duplicates(List.of(listed, listed)).isEmpty());
        // A new file at the original name blocks re-enabling: setEnabled returns null and the file
        // stays.
        Files.writeString(on.file, "someone else's file");
        assertNull(InstalledMods.setEnabled(listed, true));
        Files.delete(on.file);
        // With the name free again, setEnabled returns the restored .jar path.
        assertEquals(on.file, InstalledMods.setEnabled(listed, true));
        assertTrue(InstalledMods.list(dir).get(0).enabled);
    }

    /** «Видалити» removes the file; a second try reports failure. */
    @Test
    void deleteMod() throws Exception {
        Path dir = collection("j46");
        ModFile mod = put(dir, "lithium", "1.1.0", "1.21.1");
        assertTrue(InstalledMods.delete(mod));
        assertTrue(InstalledMods.list(dir).isEmpty());
        // The file is already gone, so delete returns false instead of throwing.
        assertFalse(InstalledMods.delete(mod));
    }

    /** «Тека» opens (making first) the mods folder; «Сторінка» opens the hit's Modrinth page. */
    @Test
    void openFolderAndPage() throws Exception {
        Path mods = InstalledMods.dir(root.resolve("j47"));
        List<String> log = new ArrayList<>();
        // BackupsDialog.open creates the folder if needed, so it is a directory afterward.
        BackupsDialog.open(mods, log::add);
        assertTrue(Files.isDirectory(mods));
        Modrinth.Hit hit = Modrinth.search("iris", Modrinth.MOD, "1.21.1", FABRIC, 5).get(0);
        // pageUrl joins the project type and slug into the modrinth.com page address.
        assertEquals("https://modrinth.com/mod/iris", Modrinth.pageUrl(hit.projectType(), hit.slug()));
    }

    /**
     * Builds one modrinth.index.json file record from a catalogue version's sha1, URL and size,
     * with the given client value.
     */
    private static String entry(String path, Modrinth.Version v, String client) {
        return "{\"path\":\"" + path + "\",\"hashes\":{\"sha1\":\"" + v.file().sha1() + "\"},\"env\":{\"client\":\""
                + client + "\"},\"downloads\":[\"" + v.file().url() + "\"],\"fileSize\":" + v.file().size() + "}";
    }

    /** A zip with the given index (null = none) and one more entry. */
    private static void mrpack(Path file, String index, String name, String text) throws IOException {
        // try-with-resources closes the zip stream, which finishes the archive, and then the file
        // stream.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // A null index leaves modrinth.index.json out, giving a zip that Modpack.read rejects
            // and ModFile.read can still read as a jar.
            if (index != null) {
                zip.putNextEntry(new ZipEntry("modrinth.index.json"));
                zip.write(index.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            // The index entry is never closed by hand; putNextEntry closes it before starting the
            // next entry.
            zip.closeEntry();
        }
    }
}
