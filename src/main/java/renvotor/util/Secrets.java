package renvotor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрування токенів на диску: AES-256-GCM з ключем в окремому файлі теки лаунчера,
 * доступному лише власникові. Ключ не прив'язаний до машини, тож файл і ключ можна
 * перенести разом на інший ПК.
 *
 * <p>Формат: {@code PREFIX + base64(iv ‖ шифротекст ‖ тег)} — один рядок ASCII.</p>
 */
public final class Secrets {

    private Secrets() {}

    private static final String PREFIX = "renvotor-aes256gcm:";
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Guards key-file creation: several saves may ask for the key at once. */
    private static final Object KEY_LOCK = new Object();

    /** Чи має текст формат зашифрованого. */
    public static boolean isEncrypted(String text) {
        return text != null && text.strip().startsWith(PREFIX);
    }

    /** Шифрує текст; файл ключа створюється під час першого виклику. */
    public static String encrypt(String plain, Path keyFile) throws IOException {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(keyFile, true), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IOException(Lang.t("Не вдалося зашифрувати: ") + e.getMessage(), e);
        }
    }

    /** Розшифровує текст; незашифрований текст повертає без змін. */
    public static String decrypt(String text, Path keyFile) throws IOException {
        if (!isEncrypted(text)) return text;
        byte[] all;
        try {
            all = Base64.getDecoder().decode(text.strip().substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new IOException(Lang.t("Зашифровані дані пошкоджено."), e);
        }
        if (all.length < IV_BYTES + TAG_BITS / 8) throw new IOException(Lang.t("Зашифровані дані пошкоджено."));
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(keyFile, false), "AES"),
                    new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            return new String(c.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw new IOException(Lang.t("Ключ не підходить до зашифрованих даних: ") + keyFile.getFileName(), e);
        } catch (GeneralSecurityException e) {
            throw new IOException(Lang.t("Не вдалося розшифрувати: ") + e.getMessage(), e);
        }
    }

    /** Лишає доступ до файлу тільки власникові (POSIX rw-------, на Windows — ACL); без гарантій. */
    public static void restrictToOwner(Path file) {
        try {
            if (Files.getFileAttributeView(file, PosixFileAttributeView.class) != null) {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
                return;
            }
            AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (acl != null) {
                UserPrincipal owner = acl.getOwner();
                acl.setAcl(List.of(AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(owner)
                        .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                        .build()));
            }
        } catch (IOException | RuntimeException ignored) {
            // Best effort: a file system without permissions keeps its defaults.
        }
    }

    /** Reads the key; with create set, makes a new random key file when there is none. */
    private static byte[] key(Path keyFile, boolean create) throws IOException {
        synchronized (KEY_LOCK) {
            if (!Files.isRegularFile(keyFile)) {
                if (!create) throw new IOException(Lang.t("Немає файлу ключа: ") + keyFile.getFileName());
                createKey(keyFile);
            }
            byte[] key;
            try {
                key = Base64.getDecoder().decode(Files.readString(keyFile, StandardCharsets.US_ASCII).strip());
            } catch (IllegalArgumentException e) {
                key = new byte[0];
            }
            if (key.length != KEY_BYTES) throw new IOException(Lang.t("Файл ключа пошкоджено: ") + keyFile.getFileName());
            return key;
        }
    }

    private static void createKey(Path keyFile) throws IOException {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        Path dir = keyFile.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The key is written and restricted under a temporary name first, so no one ever sees a
        // half-written or world-readable key file.
        Path tmp = Files.createTempFile(dir, keyFile.getFileName().toString(), ".tmp");
        try {
            restrictToOwner(tmp);
            Files.writeString(tmp, Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
            try {
                Files.move(tmp, keyFile); // no REPLACE_EXISTING: a key made meanwhile wins
            } catch (FileAlreadyExistsException ignored) {
                // Another process created it first; that key is used.
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
