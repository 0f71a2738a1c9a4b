package renvotor.core.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Редактор {@code server.properties}: читає файл рядок за рядком, міняє значення на місці й
 * дописує нові ключі в кінець. Коментарі, порядок і невідомі ключі лишаються як були — файл
 * правлять і руками. Кодування — ISO-8859-1 з {@code \\uXXXX}, як у java.util.Properties.
 */
public final class ServerProperties {

    /** One physical line of the file; key is null for comments and blank lines. */
    private static final class Line {
        String raw;
        final String key;
        String value;

        Line(String raw, String key, String value) {
            this.raw = raw;
            this.key = key;
            this.value = value;
        }
    }

    private final Path file;
    private final boolean exists;
    private final List<Line> lines = new ArrayList<>();

    private ServerProperties(Path file, boolean exists) {
        this.file = file;
        this.exists = exists;
    }

    /**
     * Читає {@code <serverDir>/server.properties}. Файла немає — порожній набір, не помилка.
     *
     * @throws IOException якщо файл є, але прочитати його не вдалося
     */
    public static ServerProperties read(Path serverDir) throws IOException {
        Path file = serverDir.resolve("server.properties");
        if (!Files.isRegularFile(file)) {
            return new ServerProperties(file, false);
        }
        ServerProperties props = new ServerProperties(file, true);
        String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        String[] physical = text.split("\\r?\\n|\\r", -1);
        // A trailing newline leaves one empty element, which is not a line of its own.
        int count = physical.length;
        if (count > 0 && physical[count - 1].isEmpty()) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            String raw = physical[i];
            String logical = raw.stripLeading();
            if (logical.isEmpty() || logical.startsWith("#") || logical.startsWith("!")) {
                props.lines.add(new Line(raw, null, null));
                continue;
            }
            // A value ending in an odd number of backslashes continues on the next line.
            StringBuilder joined = new StringBuilder(raw);
            while (endsWithContinuation(logical) && i + 1 < count) {
                joined.setLength(joined.length() - 1);
                i++;
                joined.append('\n').append(physical[i]);
                logical = physical[i].stripLeading();
            }
            props.lines.add(parse(joined.toString()));
        }
        return props;
    }

    /** Чи існував файл, коли його читали. */
    public boolean exists() {
        return exists;
    }

    /** Сире значення ключа або {@code def}, якщо ключа немає. */
    public String get(String key, String def) {
        Line line = find(key);
        return line == null ? def : line.value;
    }

    /** Ціле значення; відсутнє або не число — {@code def}. */
    public int getInt(String key, int def) {
        Line line = find(key);
        if (line == null) {
            return def;
        }
        try {
            return Integer.parseInt(line.value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** «true»/«false» без огляду на регістр; інше — {@code def}. */
    public boolean getBool(String key, boolean def) {
        Line line = find(key);
        if (line == null) {
            return def;
        }
        String v = line.value.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "true" -> true;
            case "false" -> false;
            default -> def;
        };
    }

    public ServerProperties set(String key, String value) {
        String v = value == null ? "" : value;
        Line line = find(key);
        if (line == null) {
            lines.add(new Line(escape(key, true) + "=" + escape(v, false), key, v));
        } else if (!v.equals(line.value)) {
            line.value = v;
            line.raw = escape(key, true) + "=" + escape(v, false);
        }
        return this;
    }

    public ServerProperties set(String key, int value) {
        return set(key, String.valueOf(value));
    }

    public ServerProperties set(String key, boolean value) {
        return set(key, String.valueOf(value));
    }

    /** Дописує кожен ключ, якого ще немає; наявні значення не чіпає. */
    public ServerProperties fill(Map<String, String> defaults) {
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            if (find(e.getKey()) == null) {
                set(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    /** Записує файл (тека створюється, якщо її ще немає). */
    public void save() throws IOException {
        StringBuilder out = new StringBuilder();
        for (Line line : lines) {
            out.append(line.raw).append('\n');
        }
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, out.toString().getBytes(StandardCharsets.ISO_8859_1));
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Набір ключів, з яким стартує новий сервер. */
    public static Map<String, String> defaults(String motd, int port) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("motd", motd == null ? "" : motd);
        d.put("server-port", String.valueOf(port));
        d.put("max-players", "10");
        d.put("view-distance", "10");
        d.put("gamemode", "survival");
        d.put("difficulty", "easy");
        d.put("pvp", "true");
        // The launcher has offline accounts, and the accounts page tells their owners to pick
        // servers with online-mode=false; a new server lets them in.
        d.put("online-mode", "false");
        d.put("enable-command-block", "false");
        d.put("white-list", "false");
        d.put("level-name", "world");
        d.put("level-seed", "");
        return d;
    }

    private Line find(String key) {
        for (Line line : lines) {
            if (key.equals(line.key)) {
                return line;
            }
        }
        return null;
    }

    private static boolean endsWithContinuation(String s) {
        int n = 0;
        for (int i = s.length() - 1; i >= 0 && s.charAt(i) == '\\'; i--) {
            n++;
        }
        return n % 2 == 1;
    }

    /** Splits "key=value" (also ':' or whitespace as separator) and unescapes both parts. */
    private static Line parse(String raw) {
        // Continuation lines were joined with '\n'; their leading whitespace is not part of the value.
        String s = raw.replaceAll("\\n[ \\t\\f]*", "").stripLeading();
        int i = 0;
        StringBuilder key = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                key.append('\\').append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f') {
                break;
            }
            key.append(c);
            i++;
        }
        // Skip whitespace, then at most one '=' or ':', then whitespace again.
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\f')) {
            i++;
        }
        if (i < s.length() && (s.charAt(i) == '=' || s.charAt(i) == ':')) {
            i++;
        }
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\f')) {
            i++;
        }
        return new Line(raw, unescape(key.toString()), unescape(s.substring(i)));
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 't' -> out.append('\t');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        out.append('u');
                    }
                }
                default -> out.append(n);
            }
        }
        return out.toString();
    }

    /** The java.util.Properties escaping: Latin-1 only, everything else as \\uXXXX. */
    private static String escape(String s, boolean key) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\f' -> out.append("\\f");
                case '=', ':', '#', '!' -> out.append('\\').append(c);
                case ' ' -> out.append(key || i == 0 ? "\\ " : " ");
                default -> {
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }
}
