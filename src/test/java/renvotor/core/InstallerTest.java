package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.util.Hash;
import stubs.Stubs;

/** A vanilla version installs from the stand-in Mojang hosts, and verify repairs what was damaged. */
class InstallerTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void prepareInstallsAndVerifyRepairs() throws Exception {
        VersionIndex index = new VersionIndex();
        index.refresh();
        VersionEntry entry = index.find("1.21.1");
        Settings settings = new Settings();

        Installer.Prepared p = Installer.prepare(entry, index, settings, Progress.SILENT);
        assertEquals("stubs.game.Client", p.version().mainClass());
        try (JarFile jar = new JarFile(p.clientJar().toFile())) {
            assertNotNull(jar.getEntry("stubs/game/Client.class"));
        }
        for (Path lib : p.classpath()) assertTrue(Files.isRegularFile(lib), lib.toString());
        try (var natives = Files.walk(p.nativesDir())) {
            assertTrue(natives.anyMatch(f -> f.getFileName().toString().equals("liblwjgl.so.sha1")));
        }
        assertTrue(p.loggingArgument().startsWith("-Dlog4j.configurationFile="));
        // autoJava: the stand-in runtime (a bin/java handing over to this machine's Java)
        assertTrue(Files.isExecutable(p.javaExe()), p.javaExe().toString());
        assertTrue(p.javaExe().startsWith(Dirs.runtimes()));
        assertEquals(Runtime.version().feature(), JavaRuntimes.probeMajor(p.javaExe()));

        // damage a library (same size, other bytes) and lose an asset object
        Path lib = p.classpath().get(0);
        String sha1 = Hash.sha1(lib);
        byte[] bytes = Files.readAllBytes(lib);
        bytes[bytes.length / 2] ^= 0x5a;
        Files.write(lib, bytes);
        Path object;
        try (var walk = Files.walk(Dirs.assetObjects())) {
            object = walk.filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        Files.delete(object);

        Downloader.VerifyResult r = Installer.verify(entry, index, settings, Progress.SILENT, true);
        assertEquals(1, r.broken());
        assertEquals(1, r.missing());
        assertEquals(2, r.repaired());
        assertEquals(sha1, Hash.sha1(lib));
        assertTrue(Files.isRegularFile(object));
        assertTrue(Installer.verify(entry, index, settings, Progress.SILENT, true).healthy());
    }

    /** The game's XML log: a message of several lines keeps each of them, the last one too. */
    @Test
    void messageOfSeveralLines() {
        LogXml xml = new LogXml();
        assertNull(xml.feed("<log4j:Event logger=\"l\" timestamp=\"1\" level=\"INFO\" thread=\"main\">"));
        assertNull(xml.feed("  <log4j:Message><![CDATA[Loading 2 mods:"));
        assertNull(xml.feed("\t- java 17"));
        assertEquals("[main/INFO] Loading 2 mods:\n\t- java 17\n\t- sodium 0.6", xml.feed("\t- sodium 0.6]]></log4j:Message>"));
    }

    /** A stack trace ends with a line break: its "]]>" stands alone and adds no blank line. */
    @Test
    void throwableOfSeveralLines() {
        LogXml xml = new LogXml();
        assertNull(xml.feed("  <log4j:Throwable><![CDATA[java.lang.IllegalStateException: boom"));
        assertNull(xml.feed("\tat stubs.game.Client.main(Client.java:1)"));
        assertEquals("java.lang.IllegalStateException: boom\n\tat stubs.game.Client.main(Client.java:1)",
                xml.feed("]]></log4j:Throwable>"));
    }
}
