/*
 * Builds world folders with NbtOut under a fresh temporary folder per test, since game is an
 * instance field. It then calls Worlds and WorldBackups directly: listing and reading worlds,
 * making, pruning, restoring and deleting zip backups, copying and deleting worlds, and the backup
 * taken before a launch. Only backupBeforeLaunch points Dirs at the folder, because Settings.load
 * and save go through it.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;
import stubs.game.NbtOut;

/** The Worlds tab, taking the steps WorldsPanel and WorldBackupsDialog take. */
class WorldsJobsTest {

    @TempDir
    Path game;

    /** A world folder as the stand-in game saves it (level.dat in gzip NBT, a region file, session.lock). */
    private World world(Path gameDir, String folder, String name, int mode, boolean hardcore, long lastPlayed)
            throws IOException {
        // Each world lives in saves/<folder> under the given game folder.
        Path dir = gameDir.resolve("saves").resolve(folder);
        // These are the fields browseWorlds reads back: name, version, seed 42, game mode,
        // difficulty 3, the hardcore and cheats flags, and LastPlayed, which orders the list.
        NbtOut.write(dir.resolve("level.dat"), NbtOut.c("Data", NbtOut.c("LevelName", name,
                "Version", NbtOut.c("Name", "1.21.1"), "WorldGenSettings", NbtOut.c("seed", 42L),
                "GameType", mode, "Difficulty", (byte) 3, "hardcore", (byte) (hardcore ? 1 : 0),
                "allowCommands", (byte) 1, "LastPlayed", lastPlayed)));
        Files.createDirectories(dir.resolve("region"));
        // A 4096-byte region file plus level.dat and session.lock makes the world size strictly
        // larger than 4096.
        Files.write(dir.resolve("region/r.0.0.mca"), new byte[4096]);
        // The lock file lets copy and restore be checked for leaving it out.
        Files.writeString(dir.resolve("session.lock"), "☃");
        // The World is returned as Worlds.list parsed it, matched by folder; orElseThrow fails if
        // the list skipped it.
        return Worlds.list(gameDir).stream().filter(w -> w.dir().equals(dir)).findFirst().orElseThrow();
    }

    /** The saves folder read into cards, newest first; folders without a readable level.dat skipped. */
    @Test
    void browseWorlds() throws Exception {
        world(game, "old", "Старий", 1, false, 1_000L);
        // LastPlayed 2000 beats 1000, so this world comes first. Its hardcore flag wins over
        // GameType 0 in gameModeText.
        world(game, "new", "Новий", 0, true, 2_000L);
        // One folder has no level.dat and one has text that is not NBT; neither may appear in the
        // list.
        Files.createDirectories(game.resolve("saves/empty"));
        Files.createDirectories(game.resolve("saves/broken"));
        Files.writeString(game.resolve("saves/broken/level.dat"), "not nbt");

        List<World> worlds = Worlds.list(game);
        assertEquals(List.of("Новий", "Старий"), worlds.stream().map(World::title).toList());
        World w = worlds.get(0);
        assertEquals("1.21.1", w.version());
        assertEquals(42L, w.seed());
        assertTrue(w.cheats());
        assertTrue(w.size() > 4096);
        assertEquals(Lang.t("Хардкор"), w.gameModeText());
        assertEquals(Lang.t("Складна"), w.difficultyText());
        // GameType 1 reads as this mode.
        assertEquals(Lang.t("Творчий"), worlds.get(1).gameModeText());
        // A game folder with no saves gives an empty list rather than an error.
        assertTrue(Worlds.list(game.resolve("nothing")).isEmpty());
    }

    /** «Зробити зараз» adds a zip (pruned to keep), «Відновити» puts it back, «Видалити» removes it. */
    @Test
    void backUpRestoreDelete() throws Exception {
        World w = world(game, "home", "Дім", 0, false, 1_000L);
        WorldBackups.Backup first = WorldBackups.create(game, w.dir(), null);
        WorldBackups.create(game, w.dir(), null);
        // With two backups, a keep of 2 removes none and a keep of 1 removes one.
        assertEquals(0, WorldBackups.prune(game, "home", 2));
        assertEquals(1, WorldBackups.prune(game, "home", 1));
        List<WorldBackups.Backup> kept = WorldBackups.list(game, "home");
        assertEquals(1, kept.size());
        assertEquals("home", kept.get(0).world());
        // The kept backup is the second one made, so pruning drops the older one.
        assertNotEquals(first.file(), kept.get(0).file());

        // Breaking level.dat shows that the restore really rewrites the folder.
        Files.writeString(w.dir().resolve("level.dat"), "ruined");
        List<String> log = new ArrayList<>();
        WorldBackups.restore(game, kept.get(0), log::add);
        assertEquals("Дім", Worlds.list(game).stream().filter(x -> x.dir().equals(w.dir())).findFirst().orElseThrow().title());
        // session.lock was in the world before the backup and is absent after the restore.
        assertFalse(Files.exists(w.dir().resolve("session.lock")));
        try (var saves = Files.list(game.resolve("saves"))) {
            // The world as it stood before the restore is moved aside as a home-before-restore-…
            // folder in saves.
            assertTrue(saves.anyMatch(p -> p.getFileName().toString().startsWith("home-before-restore-")));
        }

        assertTrue(WorldBackups.delete(kept.get(0)));
        assertTrue(WorldBackups.list(game, "home").isEmpty());
        // A second delete of the same backup reports false.
        assertFalse(WorldBackups.delete(kept.get(0)));
    }

    /** Backup names give the world; other files are not backups; a vanished or nameless world fails. */
    @Test
    void backupRules() throws Exception {
        World w = world(game, "my-world", "X", 0, false, 1_000L);
        WorldBackups.Backup b = WorldBackups.create(game, w.dir(), null);
        assertEquals(b.file(), WorldBackups.newest(game, "my-world").file());
        // A text file in the backups folder is not listed. A copied zip counts, with its world
        // taken from the file name.
        Files.writeString(WorldBackups.dir(game).resolve("notes.txt"), "x");
        Files.copy(b.file(), WorldBackups.dir(game).resolve("loose.zip"));
        assertEquals(java.util.Set.of("my-world", "loose"),
                java.util.Set.copyOf(WorldBackups.list(game).stream().map(WorldBackups.Backup::world).toList()));
        // Backing up a folder that does not exist throws.
        assertThrows(IOException.class, () -> WorldBackups.create(game, game.resolve("saves/gone"), null));
        WorldBackups.Backup nameless = new WorldBackups.Backup(b.file(), "", 0, 0);
        // A backup with no world name cannot be restored, and the existing world folder stays.
        assertThrows(IOException.class, () -> WorldBackups.restore(game, nameless, null));
        assertTrue(Files.isDirectory(game.resolve("saves/my-world")));
        // A keep of 0 removes nothing even though a backup exists.
        assertEquals(0, WorldBackups.prune(game, "my-world", 0));
    }

    /** «Копіювати» puts the world into another folder's saves under a free name, without session.lock. */
    @Test
    void copyWorldToAnotherFolder() throws Exception {
        World w = world(game, "home", "Дім", 0, false, 1_000L);
        Path other = game.resolve("profiles/other");
        Path copy = Worlds.copy(w, other);
        // The first copy keeps the folder name under the other folder's saves.
        assertEquals(other.resolve("saves/home"), copy);
        assertFalse(Files.exists(copy.resolve("session.lock")));
        assertEquals(List.of("Дім"), Worlds.list(other).stream().map(World::title).toList());
        Path second = Worlds.copy(w, other);
        // A second copy into the same place gets another path, and both are listed.
        assertNotEquals(copy, second);
        assertEquals(2, Worlds.list(other).size());
    }

    /** «Видалити» removes the world folder, backups stay. */
    @Test
    void deleteWorld() throws Exception {
        World w = world(game, "home", "Дім", 0, false, 1_000L);
        WorldBackups.create(game, w.dir(), null);
        assertTrue(Worlds.delete(w));
        assertTrue(Worlds.list(game).isEmpty());
        // The world's backup outlives the world.
        assertEquals(1, WorldBackups.list(game, "home").size());
    }

    /** «Тека бекапів» opens the backups folder, made first if there are none yet. */
    @Test
    void openBackupsFolder() {
        Path backups = WorldBackups.dir(game);
        List<String> log = new ArrayList<>();
        // The backups folder does not exist yet; opening it creates it.
        BackupsDialog.open(backups, log::add);
        assertTrue(Files.isDirectory(backups));
    }

    /** The toggle and «Зберігати останніх» are saved; beforeLaunch packs the last world only when it changed. */
    @Test
    void backupBeforeLaunch() throws Exception {
        Dirs.setRoot(game);
        Settings settings = Settings.load();
        settings.worldBackupOnLaunch = true;
        settings.worldBackupKeep = 2;
        settings.save();
        // Reading settings again proves both values were written.
        Settings again = Settings.load();
        assertTrue(again.worldBackupOnLaunch);
        assertEquals(2, again.worldBackupKeep);

        world(game, "older", "Old", 0, false, 1_000L);
        // The newer LastPlayed makes this the last-played world, the one beforeLaunch packs.
        World w = world(game, "last", "Last", 0, false, 2_000L);
        assertEquals("last", WorldBackups.beforeLaunch(game, again.worldBackupKeep, null).world());
        // With level.dat unchanged since the last backup, no backup is made.
        assertNull(WorldBackups.beforeLaunch(game, again.worldBackupKeep, null));    // unchanged since
        for (int i = 1; i <= 2; i++) {
            // Moving level.dat's modified time i minutes ahead makes each pass look like a change.
            Files.setLastModifiedTime(w.dir().resolve("level.dat"), FileTime.fromMillis(System.currentTimeMillis() + i * 60_000L));
            assertNotNull(WorldBackups.beforeLaunch(game, again.worldBackupKeep, null));
        }
        // Three backups were made, and the keep of 2 leaves two.
        assertEquals(2, WorldBackups.list(game, "last").size());
        assertTrue(WorldBackups.list(game, "older").isEmpty());
        assertTrue(WorldBackups.totalSize(game) > 0);
    }
}
