package renvotor.core.stats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import renvotor.util.Json;

/**
 * Робота з .jar у теці mods/ гри.
 */
public final class Mods {

    private Mods() {
    }

    /**
     * Хвостові слова в імені файлу, що не є частиною назви мода.
     */
    private static final Set<String> LOADER_WORDS =
            Set.of("forge", "fabric", "neoforge", "quilt", "mc", "universal", "all", "release");

    /**
     * Імена модів за файлами .jar у {@code mods}: один запис на мод, не на файл.
     * Відсортовано без врахування регістру.
     */
    public static List<String> list(Path gameDir) {
        List<String> out = new ArrayList<>();
        // A null directory, a missing mods folder and a listing failure all produce an empty list.
        if (gameDir == null) return out;
        Path mods = gameDir.resolve("mods");
        if (!Files.isDirectory(mods)) return out;

        // Різні файли можуть дати однакове ім'я (core-1.jar і core-2.jar в одному моді).
        // Блокуємо дублікати одним LinkedHashSet — уніфікуємо, зберігаючи порядок.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try (Stream<Path> entries = Files.list(mods)) {
            entries.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .map(Mods::name)
                    .forEach(names::add);
        } catch (IOException ignored) {
            // On an I/O error, names already collected are dropped and the empty list is returned.
            return out;
        }

        out.addAll(names);
        // The final order comes from this sort. The set is case-sensitive, so names differing only
        // in case stay separate entries.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Файли .jar у {@code mods}, що належать моду з такою назвою. */
    public static List<Path> filesOf(Path gameDir, String mod) {
        List<Path> out = new ArrayList<>();
        if (gameDir == null || mod == null || mod.isBlank()) return out;
        Path dir = gameDir.resolve("mods");
        if (!Files.isDirectory(dir)) return out;

        try (Stream<Path> entries = Files.list(dir)) {
            for (Path jar : entries.toList()) {
                String name = jar.getFileName().toString();
                if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                // Uses the same name() derivation as list(), ignoring case, so every name that
                // list() returns finds its files here.
                if (mod.equalsIgnoreCase(name(name))) out.add(jar);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * Зіставлення {@code modId} (lowercase) → назва мода для всіх .jar у {@code mods}.
     * Читаємо лише метадані в архіві (fabric.mod.json, quilt.mod.json, mods.toml).
     */
    public static Map<String, String> ids(Path gameDir) {
        Map<String, String> out = new LinkedHashMap<>();
        if (gameDir == null) return out;
        Path dir = gameDir.resolve("mods");
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path jar : entries.toList()) {
                String name = jar.getFileName().toString();
                if (!Files.isRegularFile(jar) || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                String nice = name(name);
                // When two jars declare the same id, the first one in listing order wins.
                // Files.list gives no fixed order.
                for (String id : idsOf(jar)) out.putIfAbsent(id, nice);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    private static List<String> idsOf(Path jar) {
        List<String> ids = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Fabric: fabric.mod.json {"id":"x"}
            String fabric = entry(zip, "fabric.mod.json");
            // A missing id falls back to the empty string, which add() then discards.
            if (fabric != null) add(ids, Json.parse(fabric).get("id").string(""));
            // Quilt: quilt.mod.json {"quilt_loader":{"id":"x"}}
            String quilt = entry(zip, "quilt.mod.json");
            if (quilt != null) add(ids, Json.parse(quilt).get("quilt_loader").get("id").string(""));
            // Forge/NeoForge: TOML [[mods]] modId="x" — регулярного виразу вистачає.
            String toml = entry(zip, "META-INF/neoforge.mods.toml");
            // When neoforge.mods.toml exists, mods.toml is not read at all.
            if (toml == null) toml = entry(zip, "META-INF/mods.toml");
            if (toml != null) {
                // Every modId in the file is taken, because one jar can declare several [[mods]]
                // entries.
                var m = MOD_ID.matcher(toml);
                while (m.find()) add(ids, m.group(1));
            }
        } catch (IOException | RuntimeException ignored) {
            // пошкоджене чи не-JAR — без ідентифікатора, зате без краху
        }
        // A parse failure partway through still returns the ids found before it, for example a
        // Fabric id read before bad Quilt JSON.
        return ids;
    }

    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private static void add(List<String> ids, String id) {
        // Ids are trimmed and lowercased so that map keys match regardless of case in the
        // metadata.
        if (id != null && !id.isBlank()) ids.add(id.trim().toLowerCase(Locale.ROOT));
    }

    private static String entry(ZipFile zip, String name) throws IOException {
        var entry = zip.getEntry(name);
        if (entry == null) return null;
        try (var in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Вимикає мод: {@code a.jar → a.jar.disabled}. Повертає к-сть вимкнених файлів. */
    public static int disable(Path gameDir, String mod) {
        int done = 0;
        for (Path jar : filesOf(gameDir, mod)) {
            try {
                // Without REPLACE_EXISTING the move fails if a.jar.disabled already exists. That
                // file is then skipped and not counted.
                Files.move(jar, jar.resolveSibling(jar.getFileName() + ".disabled"));
                done++;
            } catch (IOException ignored) {
            }
        }
        return done;
    }

    /**
     * "kotlinforforge-5.0.10-1.20.4.jar" → "kotlinforforge".
     * Працює посегментно: відкидає фрагменти, схожі на версію, і хвостові слова
     * рушія ("-fabric"), зберігаючи розділювачі між рештою.
     */
    public static String name(String filename) {
        String base = filename;
        int dot = base.toLowerCase(Locale.ROOT).lastIndexOf(".jar");
        // lastIndexOf cuts at the last ".jar" wherever it sits, so "x.jar.disabled" gives "x".
        // When dot is 0 the name is left whole.
        if (dot > 0) base = base.substring(0, dot);

        // Ділимо й запам'ятовуємо, ЧИМ розділяли: "create_fabric" — це _, а не -.
        List<String> parts = new ArrayList<>();
        List<String> seps = new ArrayList<>(); // розділювач перед кожним фрагментом
        StringBuilder cur = new StringBuilder();
        String sep = "";
        for (char c : base.toCharArray()) {
            // Example: "create_fabric-0.5.1" splits into create, fabric, 0.5.1 with separators "",
            // "_", "-".
            if (c == '-' || c == '+' || c == '_') {
                parts.add(cur.toString());
                seps.add(sep);
                sep = String.valueOf(c);
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        seps.add(sep);

        // Відкидаємо версійні фрагменти разом із розділювачем, що веде до них.
        List<String> keptParts = new ArrayList<>();
        List<String> keptSeps = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            // Blank fragments come from doubled or edge separators, such as "a--b" or "-a".
            if (parts.get(i).isBlank()) continue;
            if (looksLikeVersion(parts.get(i))) continue;
            keptParts.add(parts.get(i));
            keptSeps.add(seps.get(i));
        }

        // Останні маркери рушія теж не мають ставати назвою мода.
        while (keptParts.size() > 1 && LOADER_WORDS.contains(keptParts.get(keptParts.size() - 1).toLowerCase(Locale.ROOT))) {
            // The size > 1 guard keeps a lone loader word, so "fabric.jar" stays "fabric".
            // "create_fabric-0.5.1" ends as "create".
            keptParts.remove(keptParts.size() - 1);
            keptSeps.remove(keptSeps.size() - 1);
        }
        // When every fragment looked like a version, the stripped base is returned, so
        // "1.20.4.jar" gives "1.20.4".
        if (keptParts.isEmpty()) return base;

        StringBuilder out = new StringBuilder(keptParts.get(0));
        for (int i = 1; i < keptParts.size(); i++) {
            // The separator before the first kept fragment is never written, so a leading "-" or
            // "_" disappears.
            out.append(keptSeps.get(i)).append(keptParts.get(i));
        }
        return out.toString();
    }

    private static boolean looksLikeVersion(String s) {
        String low = s.toLowerCase(Locale.ROOT);
        // "v2.0" and "mc1.20" count as versions. A bare "v" or "mc" leaves nothing and is not one.
        // Any letter after the prefix, as in "1.0a", rules it out.
        if (low.startsWith("v") || low.startsWith("mc")) low = low.substring(low.startsWith("mc") ? 2 : 1);
        if (low.isEmpty() || !Character.isDigit(low.charAt(0))) return false;
        for (char c : low.toCharArray()) {
            if (!Character.isDigit(c) && c != '.') return false;
        }
        return true;
    }
}
