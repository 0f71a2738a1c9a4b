/*
 * Drives Secrets through Accounts under a temporary root set with Dirs.setRoot, which is static
 * state. Adding an account saves the accounts file encrypted, with a key file beside it.
 * setEncrypt rewrites the file in plain or encrypted form. With a key made in another directory,
 * decrypt throws and Accounts.load gives an empty list; with the key deleted, decrypt also throws.
 */
package renvotor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Dirs;

class SecretsTest {

    /** The accounts file is saved encrypted, reads back, switches to plain on request, and a foreign key fails. */
    @Test
    void accountsFileEncryption(@TempDir Path root, @TempDir Path other) throws Exception {
        Dirs.setRoot(root);
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("Steve"));

        Path file = Dirs.accountsFile();
        Path key = root.resolve("accounts.key");
        String raw = Files.readString(file);
        assertTrue(Secrets.isEncrypted(raw));
        assertFalse(raw.contains("Steve"));
        assertFalse(raw.strip().contains("\n"));
        // This reads POSIX attributes, so on a file system without them the call throws
        // UnsupportedOperationException.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key)));
        assertEquals("Steve", Accounts.load().all().get(0).name);

        accounts.setEncrypt(false);
        String plain = Files.readString(file);
        assertFalse(Secrets.isEncrypted(plain));
        // decrypt returns text that is not encrypted unchanged, using the same key.
        assertEquals(plain, Secrets.decrypt(plain, key));
        assertEquals("Steve", Accounts.load().all().get(0).name);

        accounts.setEncrypt(true);
        String sealed = Files.readString(file);
        // Encrypting there leaves a fresh key in other, which then overwrites the right key.
        Secrets.encrypt("x", other.resolve("accounts.key"));
        Files.copy(other.resolve("accounts.key"), key, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Exception wrong = assertThrows(java.io.IOException.class, () -> Secrets.decrypt(sealed, key));
        assertNotNull(wrong.getMessage());
        assertTrue(Accounts.load().all().isEmpty());
        Files.delete(key);
        assertThrows(java.io.IOException.class, () -> Secrets.decrypt(sealed, key));
    }
}
