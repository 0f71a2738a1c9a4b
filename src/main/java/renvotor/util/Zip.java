package renvotor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Витягування нативних бібліотек із jar-архівів. */
public final class Zip {

    private Zip() { }

    /** Витягує нативні бібліотеки з {@code archive} у {@code target} (плоско, з перезаписом). */
    public static void extract(Path archive, Path target, List<String> skipPrefixes) throws IOException {
        Files.createDirectories(target);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (isExcluded(name, skipPrefixes)) {
                    continue;
                }
                // Zip entry names always use '/' as separator.
                String leaf = name.substring(name.lastIndexOf('/') + 1);
                if (leaf.isBlank() || !isNative(leaf)) {
                    continue;
                }
                Path out = target.resolve(leaf).normalize();
                if (!out.startsWith(target)) {
                    continue; // захист від записів із «../»
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Prefixes are matched case-sensitively against the full entry path. A null list skips only
     * META-INF/.
     */
    private static boolean isExcluded(String name, List<String> skipPrefixes) {
        if (name.startsWith("META-INF/")) {
            return true;
        }
        if (skipPrefixes == null) {
            return false;
        }
        for (String prefix : skipPrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNative(String leaf) {
        // Locale.ROOT keeps lowercasing independent of the system locale.
        String l = leaf.toLowerCase(Locale.ROOT);
        return l.endsWith(".dll")
                || l.endsWith(".so")
                || l.endsWith(".dylib")
                || l.endsWith(".jnilib")
                || l.contains(".so."); // libfoo.so.1
    }
}
