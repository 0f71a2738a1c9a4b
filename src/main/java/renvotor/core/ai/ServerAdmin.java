/*
 * Builds the server-administration assistant: a Conversation with feature "server", a fixed system
 * prompt followed by TclAi.rules(), and six tools bound to one ServerInstance. The read tools
 * report status, console output, server.properties and addon jars. The two write tools send a
 * console command or change a property only after Tools.Confirm.ask returns true. Each tool
 * returns plain text for the model, and exceptions thrown inside a tool, such as I/O errors,
 * become "error:" results in Conversation; keys in SECRET are masked when read and refused when
 * written.
 */
package renvotor.core.ai;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Read-only server awareness plus two cautious write actions — sending a console command and
 * editing {@code server.properties} — both confirmed by the user before they run.
 */
public final class ServerAdmin {
    /** Properties whose values must never be read into the conversation. */
    private static final Set<String> SECRET = Set.of("rcon.password", "management-server-secret");

    /**
     * Static factory only; no instances.
     */
    private ServerAdmin() {
    }

    public static Conversation conversation(
            ServerInstance instance,
            Servers servers,
            Tools.Confirm confirm,
            Runnable onPropertiesChanged) {
        // Tools are offered to the model in this order.
        List<Conversation.Tool> tools = new ArrayList<>();
        tools.add(status(instance, servers));
        tools.add(console(instance, servers));
        tools.add(command(instance, servers, confirm));
        tools.add(readProperties(instance));
        tools.add(setProperty(instance, servers, confirm, onPropertiesChanged));
        tools.add(addons(instance));

        String system = """
                You are the server administrator assistant inside RenvoTor, a Minecraft launcher that runs the user's own server on this computer. Help the user run a healthy server: diagnose lag ("Can't keep up!", long ticks, too many entities, chunk loading), crashes and plugin/mod errors, explain who joined and what happened, tune server.properties (view-distance, simulation-distance, max-players, difficulty, whitelist, online-mode, spawn protection), and give ready-to-run console commands.

                Always look at the console with read_server_console before diagnosing. Use run_server_command and set_server_property only for actions the user asked for or agreed to; the user confirms each one. Note that server.properties changes apply after a restart. Never reveal passwords or secrets. Be concise; use short lists and `code` for commands.
                """ + TclAi.rules();
        // The supplier returns the same prompt each round; "server" is the feature that
        // AiAccess.check receives at the start of every send.
        return new Conversation(() -> system, tools).feature("server");
    }

    private static Conversation.Tool status(ServerInstance instance, Servers servers) {
        return new Conversation.Tool("server_status",
                "Basic facts about this server: name, Minecraft version, core/loader, memory, whether it is running, port.",
                empty(),
                args -> {
                    // Looked up on each call, so a start or stop between rounds shows up; the port
                    // appears only when positive and the public address only when non-null.
                    ServerProcess process = servers.running(instance.id);
                    return "Name: " + instance.name
                            + "\nVersion: " + instance.versionId
                            + "\nCore: " + instance.loaderKind().title
                            + (instance.loaderVersion.isBlank() ? "" : " " + instance.loaderVersion)
                            + "\nMemory: " + Forecast.gb(instance.ramMb)
                            + "\nRunning: " + (process != null && process.alive())
                            + (process != null && process.ready() ? " (ready for players)" : "")
                            + (process != null && process.port() > 0 ? "\nPort: " + process.port() : "")
                            + (process != null && process.externalAddress() != null
                            ? "\nPublic address: " + process.externalAddress() : "")
                            + "\nFolder: " + instance.path();
                });
    }

    private static Conversation.Tool console(ServerInstance instance, Servers servers) {
        return new Conversation.Tool("read_server_console",
                "Read the last N lines of the server console (live output if running, otherwise logs/latest.log).",
                schema("lines", "integer", "How many last lines, 50-600 (default 200)", false),
                args -> {
                    // Clamps the requested count: missing gives 200, 1000 gives 600, 10 gives 50.
                    int lines = Math.max(50, Math.min(600, args.get("lines").asInt(200)));
                    ServerProcess process = servers.running(instance.id);
                    if (process != null && process.alive()) {
                        // If the live history is shorter than the requested count, subList starts
                        // at 0 and every line is returned.
                        List<String> history = process.history();
                        return "Live console:\n" + String.join("\n",
                                history.subList(Math.max(0, history.size() - lines), history.size()));
                    }
                    // A stopped server falls back to logs/latest.log, decoded as UTF-8 and cut to
                    // the last lines by Tools.tail.
                    Path log = instance.path().resolve("logs").resolve("latest.log");
                    if (!Files.isRegularFile(log)) {
                        return "The server is not running and has no logs yet.";
                    }
                    return "Server is stopped. logs/latest.log:\n"
                            + Tools.tail(new String(Files.readAllBytes(log), StandardCharsets.UTF_8), lines);
                });
    }

    private static Conversation.Tool command(ServerInstance instance, Servers servers, Tools.Confirm confirm) {
        return new Conversation.Tool("run_server_command",
                "Run a console command on the running server (without leading slash), e.g. 'list', 'tps', 'op Steve', 'whitelist add Steve', 'save-all'. The user confirms first. Returns the console output that followed.",
                schema("command", "string", "Console command without leading slash", true),
                args -> {
                    // "/op Steve" becomes "op Steve"; the blank check comes after stripping, so a
                    // lone "/" gives "Empty command.".
                    String command = args.get("command").string("").trim();
                    if (command.startsWith("/")) {
                        command = command.substring(1);
                    }
                    if (command.isBlank()) {
                        return "Empty command.";
                    }
                    // Checked before asking, so the user is never prompted for a server that is
                    // not running.
                    ServerProcess process = servers.running(instance.id);
                    if (process == null || !process.alive()) {
                        return "The server is not running.";
                    }
                    if (!confirm.ask(Lang.t("Виконати команду на сервері?"), "«" + instance.name + "»\n" + command)) {
                        return "The user declined.";
                    }
                    // The tap callback fills captured while this thread sleeps, hence a
                    // synchronized list; try-with-resources detaches the tap after the wait, and
                    // the synchronized block guards the iteration in String.join.
                    List<String> captured = Collections.synchronizedList(new ArrayList<>());
                    try (AutoCloseable ignored = process.tap(captured::add)) {
                        process.send(command);
                        // Output printed later than 1.5 s is not captured; an interrupt here
                        // surfaces as an error result through Conversation.
                        Thread.sleep(1500);
                    }
                    synchronized (captured) {
                        return captured.isEmpty()
                                ? "Command sent; the server printed nothing within 1.5 s."
                                : "Output:\n" + String.join("\n", captured);
                    }
                });
    }

    private static Conversation.Tool readProperties(ServerInstance instance) {
        return new Conversation.Tool("read_server_properties",
                "Read server.properties (secrets are masked).",
                empty(),
                args -> {
                    Path file = instance.path().resolve("server.properties");
                    if (!Files.isRegularFile(file)) {
                        return "server.properties does not exist yet (server never started).";
                    }
                    StringBuilder out = new StringBuilder();
                    // ISO-8859-1 is the encoding java.util.Properties uses for byte streams; lines
                    // are split on any line break, and blank lines and lines starting with '#' are
                    // dropped.
                    for (String line : new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).split("\\R")) {
                        if (line.startsWith("#") || line.isBlank()) {
                            continue;
                        }
                        // The key is the text before the first '=', ':' or whitespace, as in
                        // java.util.Properties. A line without a separator is treated as a key alone.
                        String key = line.stripLeading().split("[=:\\s]", 2)[0];
                        // "rcon.password=abc" is returned as "rcon.password=********"; every other
                        // kept line passes through unchanged.
                        out.append(SECRET.contains(key) ? key + "=********" : line).append('\n');
                    }
                    return out.toString();
                });
    }

    private static Conversation.Tool setProperty(ServerInstance instance, Servers servers,
                                                 Tools.Confirm confirm, Runnable onChange) {
        // Written out by hand because both properties are required, while the local schema helper
        // describes one property only.
        Json properties = Json.object()
                .put("key", Json.object().put("type", "string").put("description", "Property name, e.g. view-distance"))
                .put("value", Json.object().put("type", "string").put("description", "New value"));
        Json schema = Json.object().put("type", "object").put("properties", properties)
                .put("required", Json.array().add("key").add("value"));
        return new Conversation.Tool("set_server_property",
                "Change one server.properties value. The user confirms first. Takes effect after a server restart.",
                schema,
                args -> {
                    String key = args.get("key").string("").trim();
                    String value = args.get("value").string("");
                    // The key must be 2 to 64 lowercase letters, digits, dots or hyphens:
                    // "view-distance" passes, "View Distance" is rejected; the value itself is not
                    // checked.
                    if (!key.matches("[a-z0-9.\\-]{2,64}")) {
                        return "Invalid property name.";
                    }
                    if (SECRET.contains(key)) {
                        return "Secrets are changed by the user in the server settings, not by the assistant.";
                    }
                    ServerProperties props = ServerProperties.read(instance.path());
                    // The current value, or an empty string if absent, appears in the confirmation
                    // as "key:  old  →  new".
                    String current = props.get(key, "");
                    if (!confirm.ask(Lang.t("Змінити налаштування сервера?"),
                            "«" + instance.name + "»\n" + key + ":  " + current + "  →  " + value)) {
                        return "The user declined.";
                    }
                    // onChange runs only after the file is saved; the reply mentions a restart
                    // only when the server is running.
                    props.set(key, value).save();
                    if (onChange != null) {
                        onChange.run();
                    }
                    return "Saved " + key + "=" + value
                            + (servers.isRunning(instance.id) ? ". Restart the server to apply it." : ".");
                });
    }

    private static Conversation.Tool addons(ServerInstance instance) {
        return new Conversation.Tool("list_server_addons",
                "List plugin or mod jars in the server folder (plugins/ for Paper/Purpur, mods/ for loaders).",
                empty(),
                args -> {
                    // The folder name comes from the loader kind's addonFolder.
                    Path folder = instance.path().resolve(instance.loaderKind().addonFolder());
                    if (!Files.isDirectory(folder)) {
                        return "No " + instance.loaderKind().addonFolder() + " folder.";
                    }
                    try (var files = Files.list(folder)) {
                        // Disabled jars are listed too, sorted by file name; the directory stream
                        // is closed by try-with-resources.
                        List<String> names = files
                                .map(p -> p.getFileName().toString())
                                .filter(name -> name.endsWith(".jar") || name.endsWith(".jar.disabled"))
                                .sorted()
                                .toList();
                        return names.isEmpty() ? "The folder is empty." : String.join("\n", names);
                    }
                });
    }

    /**
     * Schema for tools that take no arguments: an object with empty properties and no required
     * names.
     */
    private static Json empty() {
        return Json.object().put("type", "object").put("properties", Json.object()).put("required", Json.array());
    }

    /**
     * Single-property object schema; the required flag decides whether the name goes into the
     * required array.
     */
    private static Json schema(String name, String type, String description, boolean required) {
        return Json.object().put("type", "object")
                .put("properties", Json.object().put(name, Json.object().put("type", type).put("description", description)))
                .put("required", required ? Json.array().add(name) : Json.array());
    }
}
