/*
 * Tests skin jobs on the library on disk: fetching a skin by player name, building one from a
 * photo through SkinFromPhoto and SkinPainter, uploading one for a signed-in Microsoft account,
 * and renaming, changing the arm model of and removing a saved skin. The cases reload with
 * Skins.load() to check that changes reached disk. All of them share one root folder, set before
 * any test runs.
 */
package renvotor.core.skins;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Dirs;
import renvotor.core.ai.SkinFromPhoto;
import renvotor.util.Json;
import stubs.Stubs;

/**
 * Skins by nick, from a photo with AI, applied on a Microsoft account, and the library managed.
 * Resetting the Microsoft skin from «Прибрати з гри» is SkinResetJobTest; adding one from a file,
 * applying it offline and removing it from the game keep SkinsTest and InGameSkinTest.
 */
class SkinJobsTest {

    /**
     * Shared by all cases, so skins from earlier tests stay in the library; checks look skins up
     * by id instead of counting them.
     */
    @TempDir static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void takeSkinByNick() throws IOException {
        BufferedImage notch = Skins.byNick("Notch");
        assertEquals(64, notch.getWidth());
        assertEquals(64, notch.getHeight());
        Skins skins = Skins.load();
        Skin added = skins.add(notch, "Notch", "nick Notch", null);
        assertNotNull(Skins.load().find(added.id));
        // A name that can't be fetched makes byNick throw IOException.
        assertThrows(IOException.class, () -> Skins.byNick("no such!"));
    }

    @Test
    void skinFromPhotoTakesItsColours() throws IOException {
        // The photo has a light top half and a dark blue bottom half, so the bottom colour that
        // describe returns should be that blue.
        BufferedImage photo = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(new Color(0xF0D0B0));
        g.fillRect(0, 0, 200, 150);
        g.setColor(new Color(0x203080));
        g.fillRect(0, 150, 200, 150);
        g.dispose();

        Json look = SkinFromPhoto.describe(photo, 0, () -> false);
        Color bottom = SkinPainter.colourOf(look.get("bottom_color").string(""));
        assertTrue(near(bottom.getRGB(), 0x203080, 6), bottom.toString());   // JPEG on the way: nearly exact
        BufferedImage painted = SkinPainter.paint(look);
        assertEquals(64, painted.getWidth());
        Skin skin = Skins.load().add(painted, look.get("name").string("Photo"), "AI", SkinPainter.model(look));
        assertTrue(Files.isRegularFile(skin.file()));
        // the front of the leg is painted in the trousers' colour
        int leg = Skins.load().image(skin).getRGB(5, 25);
        // The painted leg is allowed 40 per channel, while the described colour itself was held to
        // within 6.
        assertTrue(near(leg, 0x203080, 40), Integer.toHexString(leg));
    }

    /**
     * Compares blue, green and red one byte at a time and ignores alpha. For example, 0x203080
     * against 0x25307A differs by 5, 0 and 6, which passes a tolerance of 6.
     */
    private static boolean near(int a, int b, int tolerance) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > tolerance) return false;
        }
        return true;
    }

    @Test
    void applyOnMicrosoftAccount() throws Exception {
        MicrosoftAuth auth = new MicrosoftAuth("");
        // Sign-in completes with no prompt: the cancel check always answers false and progress
        // lines are dropped.
        Account ms = auth.complete(auth.begin(), () -> false, line -> { });
        Skins skins = Skins.load();
        Skin skin = skins.add(Skins.byNick("Alex"), "Alex", "nick", Skin.Model.SLIM);

        String url = skins.upload(ms, skin);
        assertTrue(url.startsWith("https://textures.minecraft.net/texture/"), url);
        assertEquals(url, ms.skinUrl);
        // upload also stores the texture URL on the account and records the skin as the one chosen
        // for it.
        assertEquals(skin.id, Skins.load().chosenFor(ms).id);
        // the uploaded skin is now what Mojang hands out for this player
        BufferedImage served = Skins.byUuid(ms.uuid);
        // One face pixel matching shows the texture served for the uuid is the uploaded one.
        assertEquals(skins.image(skin).getRGB(8, 8), served.getRGB(8, 8));

        Account offline = new Account();
        // An Account that never signed in can't upload.
        assertThrows(IOException.class, () -> skins.upload(offline, skin));
    }

    @Test
    void renameSlimArmsAndDeleteAreKept() throws IOException {
        Skins skins = Skins.load();
        Skin skin = skins.add(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "steve", "file", null);
        Account me = new Account();
        skins.choose(me, skin);
        // rename trims surrounding spaces, giving Blue guy.
        skins.rename(skin, "  Blue guy ");
        skins.setModel(skin, Skin.Model.SLIM);
        Skin reloaded = Skins.load().find(skin.id);
        assertEquals("Blue guy", reloaded.name);
        assertEquals(Skin.Model.SLIM, reloaded.model);

        // Removing deletes the file and also drops the account's choice of that skin.
        skins.remove(skin);
        assertNull(Skins.load().find(skin.id));
        assertFalse(Files.exists(skin.file()));
        assertNull(Skins.load().chosenFor(me));
    }
}
