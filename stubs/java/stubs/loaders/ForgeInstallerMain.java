// Stand-in for the Forge/NeoForge installer's headless mode (the main class of the stand-in
// installer jars that ForgeMaven serves on maven.minecraftforge.net and maven.neoforged.net).
package stubs.loaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Forge/NeoForge installer's headless mode (the main class of the stand-in
 * installer jars that ForgeMaven serves on maven.minecraftforge.net and maven.neoforged.net).
 * Like the real one it reads install_profile.json and version.json from its own jar and:
 * <ul>
 * <li>{@code --installClient <dir>} (or --install-client): refuses a folder without
 * launcher_profiles.json, needs versions/&lt;mc&gt;/&lt;mc&gt;.jar, copies the jar's maven/ into
 * &lt;dir&gt;/libraries and writes versions/&lt;id&gt;/&lt;id&gt;.json (inheriting from the vanilla version);</li>
 * <li>{@code --installServer <dir>} (or --install-server): copies maven/ into &lt;dir&gt;/libraries,
 * puts the vanilla server jar at serverJarPath, writes
 * libraries/&lt;group&gt;/&lt;artifact&gt;/&lt;version&gt;/unix_args.txt and win_args.txt, and
 * user_jvm_args.txt, run.sh and run.bat in &lt;dir&gt;.</li>
 * </ul>
 * Unlike the real one it downloads nothing (it runs in a child JVM that cannot reach the
 * stand-ins), so the vanilla server jar travels inside it as data/server.jar.
 * JDK only and self-contained.
 */
public final class ForgeInstallerMain {

    private ForgeInstallerMain() {}

    public static void main(String[] args) throws Exception {
        String mode = null;
        Path dir = Path.of(".");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--installClient", "--install-client" -> mode = "client";
                case "--installServer", "--install-server" -> mode = "server";
                default -> {
                    continue;
                }
            }
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) dir = Path.of(args[++i]);
        }
        if (mode == null) {
            System.out.println("Usage: java -jar installer.jar --installClient [dir] | --installServer [dir]");
            System.exit(1);
        }
        dir = dir.toAbsolutePath().normalize();
        String profile = resource("install_profile.json");
        String id = field(profile, "version");
        String mc = field(profile, "minecraft");
        System.out.println("Extracting json");
        System.out.println("Considering minecraft " + mc + ", installing " + id);
        boolean ok = mode.equals("client") ? client(dir, id, mc) : server(dir, profile, mc);
        System.exit(ok ? 0 : 1);
    }

    private static boolean client(Path dir, String id, String mc) throws Exception {
        if (!Files.isRegularFile(dir.resolve("launcher_profiles.json"))
                && !Files.isRegularFile(dir.resolve("launcher_profiles_microsoft_store.json"))) {
            System.out.println("There is no minecraft launcher profile in \"" + dir
                    + "\", you need to run the launcher first!");
            return false;
        }
        Path vanilla = dir.resolve("versions").resolve(mc).resolve(mc + ".jar");
        if (!Files.isRegularFile(vanilla)) {
            System.out.println("Minecraft " + mc + " client jar not found at " + vanilla
                    + ", run the vanilla version once first");
            return false;
        }
        extractMaven(dir.resolve("libraries"));
        Path json = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, resource("version.json"), StandardCharsets.UTF_8);
        System.out.println("Successfully installed client profile " + id + " into launcher.");
        return true;
    }

    private static boolean server(Path dir, String profile, String mc) throws Exception {
        Path libraries = dir.resolve("libraries");
        Files.createDirectories(libraries);
        extractMaven(libraries);
        String serverJar = field(profile, "serverJarPath")
                .replace("{LIBRARY_DIR}", libraries.toString())
                .replace("{MINECRAFT_VERSION}", mc);
        System.out.println("Copying minecraft server to " + serverJar);
        copy("data/server.jar", Path.of(serverJar));
        // group:artifact:version -> libraries/group/artifact/version/
        String[] gav = field(profile, "path").split(":");
        Path argsDir = libraries.resolve(gav[0].replace('.', '/')).resolve(gav[1]).resolve(gav[2]);
        copy("data/unix_args.txt", argsDir.resolve("unix_args.txt"));
        copy("data/win_args.txt", argsDir.resolve("win_args.txt"));
        copy("data/user_jvm_args.txt", dir.resolve("user_jvm_args.txt"));
        copy("data/run.sh", dir.resolve("run.sh"));
        copy("data/run.bat", dir.resolve("run.bat"));
        dir.resolve("run.sh").toFile().setExecutable(true);
        System.out.println("The server installed successfully");
        return true;
    }

    /** Copies every maven/... entry of this jar to libraries/... */
    private static void extractMaven(Path libraries) throws IOException, URISyntaxException {
        try (JarFile jar = new JarFile(self().toFile())) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.isDirectory() || !e.getName().startsWith("maven/")) continue;
                Path dest = libraries.resolve(e.getName().substring("maven/".length())).normalize();
                if (!dest.startsWith(libraries)) continue;
                System.out.println("Extracting library " + e.getName().substring("maven/".length()));
                Files.createDirectories(dest.getParent());
                try (InputStream in = jar.getInputStream(e)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void copy(String entry, Path dest) throws IOException {
        try (InputStream in = ForgeInstallerMain.class.getResourceAsStream("/" + entry)) {
            if (in == null) throw new IOException("installer jar lacks " + entry);
            Files.createDirectories(dest.toAbsolutePath().getParent());
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path self() throws URISyntaxException {
        return Path.of(ForgeInstallerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = ForgeInstallerMain.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException("installer jar lacks " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first "key":"value" of a JSON text (install_profile.json puts its own fields first). */
    private static String field(String json, String key) throws IOException {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) throw new IOException("install_profile.json lacks " + key);
        return m.group(1).replace("\\/", "/").replace("\\\\", "\\");
    }
}
