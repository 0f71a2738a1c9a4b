/*
 * Tests InGameSkin, which puts skin images into a game folder under CustomSkinLoader and keeps the
 * CustomSkinLoader.json config pointing at them. One case puts, checks and clears a player's skin
 * file. The other case starts with a jar under mods and an existing config. It checks that
 * configure moves the LocalSkin entry to the front and keeps the other entries and settings. It
 * also checks that a second run changes nothing and that a config that can't be parsed is kept
 * aside and replaced.
 */
package renvotor.core.skins;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.util.Json;

class InGameSkinTest {

    /**
     * A fresh game folder for each test, so files from one case don't reach the other.
     */
    @TempDir Path game;

    @Test
    void putHasSkinAndClear() throws IOException {
        Path png = game.resolve("library.png");
        Files.write(png, new byte[]{1, 2, 3});

        assertFalse(InGameSkin.hasSkin(game, "Steve"));
        // The skin lands at CustomSkinLoader/LocalSkin/skins/<name>.png, the path the LocalSkin
        // loadlist entry uses with {USERNAME}.
        InGameSkin.put(game, "Steve", png, null);
        assertTrue(InGameSkin.hasSkin(game, "Steve"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(
                game.resolve("CustomSkinLoader/LocalSkin/skins/Steve.png")));

        // A name that climbs out of the skins folder is refused with IOException, and hasSkin then
        // finds nothing for it.
        assertThrows(IOException.class, () -> InGameSkin.put(game, "../evil", png, null));
        assertFalse(InGameSkin.hasSkin(game, "../evil"));

        assertTrue(InGameSkin.clear(game, "Steve"));
        assertFalse(InGameSkin.hasSkin(game, "Steve"));
        // clear reports whether a file was there, so a second call returns false.
        assertFalse(InGameSkin.clear(game, "Steve"));
    }

    @Test
    void configurePutsLocalSkinFirstAndKeepsTheRest() throws IOException {
        Files.createDirectories(game.resolve("mods"));
        Files.write(game.resolve("mods/mclskin-15.0.1.jar"), new byte[]{0});
        Path config = game.resolve("CustomSkinLoader/CustomSkinLoader.json");
        Dirs.writeString(config, """
                {"version":"14.20","enableCape":false,"loadlist":[
                  {"name":"Mojang","type":"MojangAPI"},
                  {"name":"LittleSkin","type":"CustomSkinAPI","root":"https://littleskin.cn/csl/"},
                  {"name":"LocalSkin","type":"Legacy","checkPNG":false,"skin":"LocalSkin/skins/{USERNAME}.png"}
                ]}""");
        // With LocalSkin last in loadlist, configWarning returns a non-blank message.
        assertFalse(InGameSkin.configWarning(game).isBlank());

        List<String> log = new ArrayList<>();
        InGameSkin.configure(game, log::add);

        Json json = Json.parse(Dirs.readString(config));
        List<String> names = new ArrayList<>();
        for (Json entry : json.get("loadlist")) names.add(entry.get("name").string(""));
        // Only LocalSkin moves; Mojang and LittleSkin keep their order behind it.
        assertEquals(List.of("LocalSkin", "Mojang", "LittleSkin"), names);
        assertEquals("14.20", json.get("version").string(""));
        assertFalse(json.get("enableCape").asBool(true));
        // configure logs exactly one line when it rewrites the config.
        assertEquals(1, log.size());
        assertEquals("", InGameSkin.configWarning(game));

        // a second run (every launch) changes nothing and says nothing
        String written = Dirs.readString(config);
        InGameSkin.configure(game, log::add);
        assertEquals(written, Dirs.readString(config));
        assertEquals(1, log.size());

        // a broken config is set aside and replaced, not thrown as an unchecked error
        Dirs.writeString(config, "{not json");
        // A null log callback is accepted.
        InGameSkin.configure(game, null);
        assertTrue(Files.exists(config.resolveSibling("CustomSkinLoader.json.broken")));
        assertEquals("LocalSkin", Json.parse(Dirs.readString(config))
                .get("loadlist").get(0).get("name").string(""));
    }
}
