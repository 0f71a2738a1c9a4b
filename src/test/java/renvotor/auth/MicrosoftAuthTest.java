/*
 * Drives MicrosoftAuth against the services started by Stubs.start, once for the whole class.
 * begin yields a device code, and complete turns it into a Microsoft account with a name, a UUID
 * and a skin URL. refresh then issues new tokens for the same account. The calls must run in this
 * order, because each one consumes the previous one's result.
 */
package renvotor.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Stubs;

/** Microsoft sign-in by device code through Xbox to the Minecraft profile, then a refresh. */
class MicrosoftAuthTest {

    @BeforeAll
    static void up() {
        Stubs.start();
    }

    @Test
    void beginCompleteRefresh() throws Exception {
        MicrosoftAuth auth = new MicrosoftAuth("");
        MicrosoftAuth.DeviceCode code = auth.begin();
        assertFalse(code.userCode().isBlank());
        assertEquals("https://www.microsoft.com/link", code.verificationUri());

        // The cancel check always answers false, so complete never aborts, and progress lines are
        // discarded.
        Account acc = auth.complete(code, () -> false, line -> { });
        assertTrue(acc.isMicrosoft());
        assertEquals("Steve", acc.name);
        // 36 characters is a UUID written with its four hyphens (32 hex digits).
        assertEquals(36, acc.uuid.length());
        assertTrue(acc.skinUrl.startsWith("https://textures.minecraft.net/texture/"));
        assertFalse(acc.tokenExpired());

        Account next = auth.refresh(acc, line -> { });
        assertEquals(acc.id, next.id);
        assertEquals(acc.uuid, next.uuid);
        assertNotEquals(acc.accessToken, next.accessToken);
        assertNotEquals(acc.refreshToken, next.refreshToken);
        // a refresh token works once
        assertThrows(IOException.class, () -> auth.refresh(acc, line -> { }));
    }
}
