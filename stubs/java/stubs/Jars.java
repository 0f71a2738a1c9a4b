// Builds the stand-ins' jars at run time (the game client, the server, libraries, mods), from class
// files found on the classpath, so the bytes, SHA-1 and size the stand-in metadata names are real.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the stand-ins' jars at run time (the game client, the server, libraries, mods), from class
 * files found on the classpath, so the bytes, SHA-1 and size the stand-in metadata names are real.
 * Entry times are fixed, so the same content always gives the same SHA-1.
 */
public final class Jars {

    private Jars() {}

    private static final long TIME = 1700000000000L;

    /**
     * A jar with a manifest (Main-Class when {@code mainClass} is non-null), every class file on the
     * classpath whose path starts with one of {@code classPrefixes} (e.g. "stubs/game/Client"), and
     * the extra entries given (name -> bytes).
     */
    public static byte[] build(String mainClass, List<String> classPrefixes, Map<String, byte[]> extra) {
        Map<String, byte[]> entries = new TreeMap<>();
        for (String prefix : classPrefixes) entries.putAll(classes(prefix));
        if (extra != null) entries.putAll(extra);
        StringBuilder mf = new StringBuilder("Manifest-Version: 1.0\r\n");
        if (mainClass != null) mf.append("Main-Class: ").append(mainClass).append("\r\n");
        mf.append("\r\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "META-INF/MANIFEST.MF", mf.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> e : entries.entrySet()) put(zip, e.getKey(), e.getValue());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The class-file path prefix of a class and its nested classes, e.g. "stubs/game/Client". */
    public static String prefix(Class<?> c) {
        return c.getName().replace('.', '/');
    }

    /** A jar of plain entries (no classes). */
    public static byte[] of(Map<String, byte[]> entries) {
        return build(null, List.of(), entries);
    }

    public static Map<String, byte[]> entries(Object... nameThenText) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameThenText.length; i += 2) {
            Object v = nameThenText[i + 1];
            m.put((String) nameThenText[i], v instanceof byte[] b ? b : String.valueOf(v).getBytes(StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(TIME);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    /** Class files under the stand-ins' own classpath root whose path starts with {@code prefix}. */
    static Map<String, byte[]> classes(String prefix) {
        Map<String, byte[]> out = new TreeMap<>();
        try {
            Path root = Path.of(Jars.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path f : walk.filter(Files::isRegularFile).toList()) {
                        String rel = root.relativize(f).toString().replace('\\', '/');
                        if (rel.startsWith(prefix) && rel.endsWith(".class")) out.put(rel, Files.readAllBytes(f));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (var e : java.util.Collections.list(jar.entries())) {
                        if (e.getName().startsWith(prefix) && e.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                out.put(e.getName(), in.readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the stand-ins' classes: " + e, e);
        }
        if (out.isEmpty()) throw new IllegalStateException("no classes under " + prefix + " on the classpath");
        return out;
    }

    public static String sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    public static String digest(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Names of the files a jar holds (for logs). */
    public static List<String> names(Map<String, byte[]> entries) {
        return new ArrayList<>(entries.keySet());
    }
}
