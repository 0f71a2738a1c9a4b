package renvotor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers and file integrity checks.
 */
public final class Hash {

    private Hash() {}

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex with two characters per byte, high nibble first. For example, {0x0F, 0xAB}
     * gives "0fab", and an empty array gives "".
     */
    public static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a negative byte into 0..255 so the nibble indexes stay within HEX.
            // For example, (byte) -1 becomes 255, which gives "ff".
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    /** SHA-1 of a string, hex. */
    public static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen and is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** SHA-1 of a file, hex. */
    public static String sha1(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[1 << 16];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm is reported as an IOException, so callers only need to handle
            // one exception type.
            throw new IOException(e);
        }
    }

    /** Hex digest of a file with the given algorithm. */
    public static String digest(Path file, String algorithm) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[1 << 16];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns false for a blank expected value, a missing file, a read error or an unknown
     * algorithm. The hex comparison ignores case.
     */
    public static boolean matches(Path file, String algorithm, String expected) {
        if (expected == null || expected.isBlank()) return false;
        try {
            return Files.isRegularFile(file) && expected.equalsIgnoreCase(digest(file, algorithm));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A file counts as intact iff it exists and (when given) its size
     * matches and its SHA-1 matches. A missing size or hash means nothing
     * to verify against, so presence alone suffices.
     */
    public static boolean valid(Path jar, String sha1, long size) {
        try {
            if (!Files.isRegularFile(jar)) return false;
            // A size of zero or less skips the size check. The cheap size test runs before the
            // file is hashed.
            if (size > 0 && Files.size(jar) != size) return false;
            if (sha1 == null || sha1.isBlank()) return true;
            return sha1.equalsIgnoreCase(sha1(jar));
        } catch (IOException e) {
            return false;
        }
    }
}
