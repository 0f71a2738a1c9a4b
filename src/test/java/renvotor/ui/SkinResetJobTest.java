/*
 * Signs a Microsoft account in through MicrosoftAuth, stores it, and uploads a new skin for it. It
 * then builds SkinsPanel on the event thread, clicks the button, and closes the dialog that
 * follows. The stored skin choice is checked before and after.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;
import renvotor.util.Lang;
import stubs.Stubs;

/** «Прибрати з гри» on a Microsoft account puts its skin back to the default one. */
class SkinResetJobTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void removeFromGameResetsTheMicrosoftSkin() throws Exception {
        MicrosoftAuth auth = new MicrosoftAuth("");
        // Both lambdas answer false and drop every line they get.
        Account ms = auth.complete(auth.begin(), () -> false, line -> { });
        Accounts accounts = Accounts.load();
        accounts.add(ms);
        Skins skins = Skins.load();
        Skin skin = skins.add(Skins.byNick("Alex"), "Alex", "nick", Skin.Model.SLIM);
        skins.upload(ms, skin);
        // This checks a freshly loaded Skins, so the upload must have been saved and not only kept
        // in the object at hand.
        assertNotNull(Skins.load().chosenFor(ms));

        SkinsPanel panel = WindowDriver.edt(() -> new SkinsPanel(skins, accounts, Profiles.load(), new Settings(), line -> { }));
        WindowDriver.edt(() -> {
            panel.reload();
            UiProbe.click(panel, "Прибрати з гри");
        });
        // The receiver WindowDriver.dialog(...) is evaluated on the test thread, waiting up to 20
        // seconds for the titled dialog; only dispose runs on the event thread.
        WindowDriver.edt(WindowDriver.dialog(Lang.t("Скін скинуто"))::dispose);
        assertNull(Skins.load().chosenFor(ms));
    }
}
