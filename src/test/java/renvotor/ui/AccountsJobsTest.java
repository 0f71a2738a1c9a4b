package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Dirs;
import stubs.Stubs;

/**
 * The «Акаунти» tab: the calls AccountsPanel and MainWindow.ensureFreshAccount make,
 * in their order, against a fresh launcher folder; what is stored is read back as a restart would.
 */
class AccountsJobsTest {

    @TempDir static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @BeforeEach
    void clean() throws IOException {
        Files.deleteIfExists(Dirs.accountsFile());
    }

    /** «Додати нік» — validate, add, it is active, and the file on disk is encrypted. */
    @Test
    void addOfflineAccount() throws IOException {
        Accounts accounts = Accounts.load();
        String nick = " Steve_01 ".trim();
        assertNull(Account.validateNick(nick));
        accounts.add(Account.offline(nick));

        Accounts again = Accounts.load();
        assertEquals("Steve_01", again.active().name);
        assertEquals(Account.offlineUuid("Steve_01"), again.active().uuid);
        assertFalse(again.active().isMicrosoft());
        assertFalse(Files.readString(Dirs.accountsFile()).contains("Steve_01"));
    }

    /** The nick rules and the offline identity the row stands on. */
    @Test
    void nickRulesAndOfflineIdentity() {
        assertNotNull(Account.validateNick(null));
        assertNotNull(Account.validateNick(" ab "));
        assertNotNull(Account.validateNick("a".repeat(17)));
        assertNotNull(Account.validateNick("Стів"));
        assertNotNull(Account.validateNick("with space"));
        assertNull(Account.validateNick("abc"));
        assertNull(Account.validateNick("a".repeat(16)));
        // the uuid is name-based: stable, and case makes another player
        assertEquals(Account.offlineUuid("Alex"), Account.offline("Alex").uuid);
        assertNotEquals(Account.offlineUuid("Alex"), Account.offlineUuid("alex"));
        assertEquals("0", Account.offline("Alex").accessToken);

        // adding the same nick again (any case) replaces the row instead of doubling it
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("Alex"));
        accounts.add(Account.offline("ALEX"));
        assertEquals(1, accounts.all().size());
        assertEquals("ALEX", accounts.active().name);
    }

    /** «Увійти через Microsoft» — device code, polling, then the row is added and active. */
    @Test
    void signInWithMicrosoft() throws IOException {
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("Local"));
        MicrosoftAuth auth = new MicrosoftAuth("");
        MicrosoftAuth.DeviceCode code = auth.begin();
        Account acc = auth.complete(code, () -> false, line -> { });
        accounts.add(acc);

        Account active = Accounts.load().active();
        assertTrue(active.isMicrosoft());
        assertEquals(acc.uuid, active.uuid);
        assertEquals(acc.refreshToken, active.refreshToken);
        assertEquals("msa", active.userType());
    }

    /** Clicking an inactive row makes it active, and it stays so after a restart. */
    @Test
    void switchActiveAccount() {
        Accounts accounts = Accounts.load();
        Account first = Account.offline("First");
        accounts.add(first);
        accounts.add(Account.offline("Second"));
        assertEquals("Second", accounts.active().name);
        accounts.setActive(first);
        assertEquals("First", Accounts.load().active().name);
    }

    /** Removing the active row makes the first remaining one active; the last leaves none. */
    @Test
    void removeAccount() {
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("One"));
        Account two = Account.offline("Two");
        accounts.add(two);
        Avatars.forget(two);
        accounts.remove(two);
        Accounts again = Accounts.load();
        assertEquals(1, again.all().size());
        assertEquals("One", again.active().name);
        again.remove(again.active());
        assertNull(Accounts.load().active());
    }

    /**
     * At launch an expired Microsoft session is renewed and replaces the stored entry; a
     * failed renewal leaves the stored entry as it was.
     */
    @Test
    void renewMicrosoftSession() throws IOException {
        MicrosoftAuth auth = new MicrosoftAuth("");
        Accounts accounts = Accounts.load();
        Account acc = auth.complete(auth.begin(), () -> false, line -> { });
        acc.expiresAt = System.currentTimeMillis() + 30_000; // inside the last minute counts as expired
        accounts.add(acc);
        assertTrue(accounts.active().tokenExpired());
        assertFalse(Account.offline("Off").tokenExpired());

        // as MainWindow.ensureFreshAccount
        Account renewed = auth.refresh(accounts.active(), line -> { });
        accounts.remove(acc);
        accounts.add(renewed);
        Account stored = Accounts.load().active();
        assertEquals(acc.uuid, stored.uuid);
        assertEquals(renewed.accessToken, stored.accessToken);
        assertFalse(stored.tokenExpired());

        // the old refresh token is spent: refresh throws before anything is replaced
        assertThrows(IOException.class, () -> auth.refresh(acc, line -> { }));
        assertEquals(renewed.refreshToken, Accounts.load().active().refreshToken);
    }
}
