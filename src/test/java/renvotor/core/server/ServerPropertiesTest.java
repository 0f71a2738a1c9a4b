/*
 * Checks that ServerProperties reads server.properties from a folder, edits it with chained set
 * calls and writes it back. After a save, comments, key order and untouched escaped values stay as
 * they were, and new values can still be read with java.util.Properties. A second case starts with
 * no file and checks three things: the defaults that get calls return, the fallback when a number
 * or boolean can't be parsed, and that fill only adds keys that are still missing.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPropertiesTest {

    @TempDir Path dir;

    @Test
    void saveKeepsUnknownKeysCommentsAndOrder() throws IOException {
        // The file is written in ISO-8859-1, the charset Properties.load(InputStream) reads. The
        // escaped colon in the password checks that a value nobody touched is written back byte
        // for byte.
        Files.writeString(dir.resolve("server.properties"),
                "#Minecraft server properties\nspawn-protection=16\nmotd=Old\nrcon.password=s\\:cret\n",
                StandardCharsets.ISO_8859_1);

        ServerProperties props = ServerProperties.read(dir);
        // The Cyrillic motd can't be stored in ISO-8859-1 as it is, so it must be written in an
        // escaped form that Properties decodes back. max-players and pvp are new keys.
        props.set("motd", "Мій сервер").set("max-players", 12).set("pvp", false);
        props.save();

        String text = Files.readString(dir.resolve("server.properties"), StandardCharsets.ISO_8859_1);
        // The motd line keeps its old place after spawn-protection, so an edited key stays where
        // it was.
        assertTrue(text.startsWith("#Minecraft server properties\nspawn-protection=16\nmotd="), text);
        assertTrue(text.contains("rcon.password=s\\:cret\n"), text);
        // java.util.Properties (what the server itself reads with) sees the same values.
        Properties loaded = new Properties();
        loaded.load(Files.newInputStream(dir.resolve("server.properties")));
        assertEquals("Мій сервер", loaded.getProperty("motd"));
        assertEquals("s:cret", loaded.getProperty("rcon.password"));
        assertEquals("12", loaded.getProperty("max-players"));
        ServerProperties again = ServerProperties.read(dir);
        assertEquals("Мій сервер", again.get("motd", ""));
        assertFalse(again.getBool("pvp", true));
        // spawn-protection was never set, so this reads the original value back through the saved
        // file.
        assertEquals(16, again.getInt("spawn-protection", 0));
    }

    @Test
    void missingFileReadsEmptyAndFillKeepsExistingValues() throws IOException {
        ServerProperties props = ServerProperties.read(dir);
        assertFalse(props.exists());
        assertEquals(25565, props.getInt("server-port", 25565));

        // Values that don't parse make getInt and getBool return the given default: 7 for the
        // port, true for online-mode.
        props.set("server-port", "not a number").set("online-mode", "maybe");
        assertEquals(7, props.getInt("server-port", 7));
        assertTrue(props.getBool("online-mode", true));

        props.set("server-port", 25570);
        // fill only adds defaults for keys that are missing: the port stays 25570, while motd gets
        // Test and level-name gets world.
        props.fill(ServerProperties.defaults("Test", 25565));
        props.save();
        ServerProperties saved = ServerProperties.read(dir);
        assertTrue(saved.exists());
        assertEquals(25570, saved.getInt("server-port", 0));
        assertEquals("Test", saved.get("motd", ""));
        assertEquals("world", saved.get("level-name", ""));
    }
}
