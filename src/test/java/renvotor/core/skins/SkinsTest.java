/*
 * Tests skin import. addFile turns an old 64×32 file into a 64×64 skin named after the file and
 * keeps it across reloads. SkinImport.prepare scales high-resolution skins down, guesses slim arms
 * from a transparent arm column, clears black overlay areas of images without alpha, and rejects
 * sizes that aren't skin layouts. Each test gets its own temp folder.
 */
package renvotor.core.skins;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class SkinsTest {

    @TempDir Path tmp;

    @Test
    void legacyFileBecomes64x64SkinAndSurvivesReload() throws IOException {
        // The root is a subfolder, so the source png written beside it is outside the library.
        Dirs.setRoot(tmp.resolve("root"));
        BufferedImage legacy = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        legacy.setRGB(4, 20, 0xFF112233);    // front of the right leg
        legacy.setRGB(44, 20, 0xFF445566);   // front of the right arm, fourth column filled
        legacy.setRGB(54, 20, 0xFF445566);
        Path file = tmp.resolve("steve.png");
        ImageIO.write(legacy, "png", file.toFile());

        Skin added = Skins.load().addFile(file);

        Skins reloaded = Skins.load();
        // Exactly one skin after reload shows addFile wrote the library entry once.
        assertEquals(1, reloaded.all().size());
        Skin skin = reloaded.find(added.id);
        assertNotNull(skin);
        assertEquals("steve", skin.name);
        assertEquals(Skin.Model.CLASSIC, skin.model);
        // The source text records the original size.
        assertTrue(skin.source.contains("64×32"), skin.source);
        BufferedImage texture = reloaded.image(skin);
        assertEquals(64, texture.getWidth());
        assertEquals(64, texture.getHeight());
        // the left leg is the mirrored right leg: column 4 of the 4-wide front lands at column 23
        assertEquals(0xFF112233, texture.getRGB(23, 52));
    }

    @Test
    void prepareScalesDownGuessesArmsClearsBlackAndRejectsOddSizes() throws IOException {
        // HD 128×128 slim: the fourth arm column (x 54..55 at 64 px) is left transparent
        BufferedImage hd = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        // The block covers x 80..107 and y 40..63 at 128 px, which halves to x 40..53 and y 20..31
        // and stops just before the fourth arm column at 54.
        for (int y = 40; y < 64; y++) {
            for (int x = 80; x < 108; x++) hd.setRGB(x, y, 0xFF8899AA);
        }
        SkinImport.Prepared slim = SkinImport.prepare(hd);
        assertEquals(64, slim.texture().getWidth());
        assertEquals(64, slim.texture().getHeight());
        assertEquals(Skin.Model.SLIM, slim.model());
        // The pixel keeps its exact colour after scaling because the 2×2 block it comes from is
        // all one colour.
        assertEquals(0xFF8899AA, slim.texture().getRGB(40, 20));
        // A scaled or guessed import carries a note, while a plain 64×64 one gets an empty note.
        assertFalse(slim.note().isBlank());

        // no alpha (as from a JPG): black overlay pixels become transparent, the base stays
        BufferedImage opaque = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        SkinImport.Prepared flat = SkinImport.prepare(opaque);
        // On an all-black image with no alpha, each of these overlay points must come out with
        // alpha zero.
        for (int[] overlay : new int[][]{{40, 0}, {4, 36}, {20, 36}, {44, 36}, {4, 52}, {52, 52}}) {
            assertEquals(0, flat.texture().getRGB(overlay[0], overlay[1]) >>> 24);
        }
        for (int[] base : new int[][]{{8, 8}, {4, 20}, {20, 52}, {36, 52}}) {   // head, legs, left arm
            assertEquals(0xFF, flat.texture().getRGB(base[0], base[1]) >>> 24);
        }
        assertEquals(Skin.Model.CLASSIC, flat.model());

        BufferedImage plain = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        assertEquals("", SkinImport.prepare(plain).note());
        // prepare returns a new image even when nothing changes, so the caller's input is never
        // the result.
        assertNotSame(plain, SkinImport.prepare(plain).texture());

        // Sizes that aren't a skin layout throw IOException, even 100×50, which has the same 2:1
        // shape as 64×32.
        assertThrows(IOException.class, () -> SkinImport.prepare(new BufferedImage(100, 50,
                BufferedImage.TYPE_INT_ARGB)));
        assertThrows(IOException.class, () -> SkinImport.prepare(new BufferedImage(64, 48,
                BufferedImage.TYPE_INT_ARGB)));
        assertThrows(IOException.class, () -> SkinImport.read(tmp.resolve("missing.png")));

        // The extension check ignores case.
        assertTrue(SkinImport.looksLikeImage("Steve.PNG"));
        assertFalse(SkinImport.looksLikeImage("notes.txt"));
    }
}
