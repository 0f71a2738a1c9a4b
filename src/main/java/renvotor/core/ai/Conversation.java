/*
 * Drives a multi-turn chat with a language model through TclAi, letting the model call registered
 * Java tools. send appends the user turn to a shared JSON history array. It then repeatedly builds
 * a request from the system prompt, the history and the tool definitions, streams the reply to a
 * Listener, runs any requested tool calls and feeds their results back. This repeats until the
 * model answers without tools, the caller cancels, or MAX_STEPS rounds pass. The history array is
 * the object the caller passed in, so a ChatStore chat holding it sees every change, and send is
 * synchronized so only one turn runs at a time per instance.
 */
package renvotor.core.ai;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * A stateful multi-turn conversation with tool use. It keeps the growing message history, runs
 * the tool loop, and feeds streamed text to a listener callback.
 */
public final class Conversation {
    /**
     * Caps model round trips per send; after 16 rounds of tool calls the text gathered so far is
     * returned even if the model asked for more tools.
     */
    private static final int MAX_STEPS = 16;

    /**
     * run receives the parsed call arguments; its returned string, or the message of any exception
     * it throws, becomes the tool message the model reads next round.
     */
    public record Tool(String name, String description, Json schema, ToolRun run) {
    }

    @FunctionalInterface
    public interface ToolRun {
        String run(Json arguments) throws Exception;
    }

    public interface Listener {
        /** A chunk of the answer text. */
        void text(String chunk);

        /** A tool call is about to run (for showing an activity line). */
        default void tool(String name, Json arguments) {
        }
    }

    /**
     * Evaluated on every request, so a prompt built from changing state is refreshed each round.
     */
    private final Supplier<String> system;
    private final List<Tool> tools;
    private final Json messages;
    private int maxTokens = 4096;
    private String feature = "chat";

    public Conversation(Supplier<String> system, List<Tool> tools) {
        this(system, tools, Json.array());
    }

    /** Wraps existing history (e.g. loaded from {@link ChatStore}); the array is mutated in place. */
    public Conversation(Supplier<String> system, List<Tool> tools, Json history) {
        this.system = system;
        this.tools = tools == null ? List.of() : tools;
        // The given array is kept as is, not copied, so send mutates the caller's history.
        this.messages = history == null ? Json.array() : history;
    }

    public Conversation maxTokens(int tokens) {
        this.maxTokens = tokens;
        return this;
    }

    /** Feature name checked by {@link AiAccess} before each send. */
    public Conversation feature(String feature) {
        this.feature = feature;
        return this;
    }

    public Json history() {
        return messages;
    }

    public boolean isEmpty() {
        return messages.size() == 0;
    }

    /**
     * Adds the user turn and runs the tool loop until the model stops calling tools. Returns the
     * accumulated answer text. Cancellation returns whatever streamed so far (the partial answer
     * is kept in the history); on error the user turn is rolled back so it can be retried.
     */
    public synchronized String send(Json content, Listener listener, BooleanSupplier cancel) throws IOException {
        AiAccess.check(feature);
        // mark is the history size before this turn; every rollback truncates back to it.
        int mark = messages.size();
        messages.add(Json.object().put("role", "user").put("content", content));
        StringBuilder answer = new StringBuilder();
        try {
            for (int step = 0; step < MAX_STEPS; step++) {
                // Each chunk is both accumulated into the return value and forwarded, so the
                // streamed view and the returned string match.
                TclAi.Reply reply = TclAi.send(request(), chunk -> {
                    answer.append(chunk);
                    if (listener != null) {
                        listener.text(chunk);
                    }
                }, cancel);

                // Checked after the reply finishes, so text that arrived before cancellation is
                // kept by keepPartial.
                if (cancel != null && cancel.getAsBoolean()) {
                    keepPartial(reply, mark);
                    return answer.toString();
                }

                List<Json> calls = reply.toolCalls();
                // An empty reply is not stored; if it also carries no tool calls, everything added
                // since mark is removed below, leaving the history as it was before send.
                if (!reply.empty()) {
                    messages.add(reply.message());
                }
                if (calls.isEmpty()) {
                    // The truncation note goes to the returned text and the listener only, not
                    // into the stored assistant message.
                    if (reply.truncated()) {
                        String note = "\n\n" + Lang.t("_(відповідь обрізано — вона задовга)_");
                        answer.append(note);
                        if (listener != null) {
                            listener.text(note);
                        }
                    }
                    if (reply.empty()) {
                        dropSince(mark);
                    }
                    return answer.toString();
                }

                // Each call produces one tool message with the matching tool_call_id even when the
                // tool is unknown, fails or is cancelled, so every call in the assistant message
                // has an answer.
                for (Json call : calls) {
                    Json function = call.get("function");
                    String name = function.get("name").string("");
                    Json input = arguments(function);
                    if (listener != null) {
                        listener.tool(name, input);
                    }
                    String result;
                    Tool tool = find(name);
                    try {
                        if (cancel != null && cancel.getAsBoolean()) {
                            throw new IllegalStateException("cancelled by user");
                        }
                        if (tool == null) {
                            throw new IllegalArgumentException("unknown tool " + name);
                        }
                        result = tool.run().run(input);
                    } catch (Exception e) {
                        // For example, a call to an unregistered tool "foo" yields the result
                        // "error: unknown tool foo".
                        result = "error: " + (e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                    messages.add(Json.object()
                            .put("role", "tool")
                            .put("tool_call_id", call.get("id").string(""))
                            .put("content", result == null ? "" : result));
                }
                // Puts a blank line between this round's text and the next round's text.
                if (answer.length() > 0 && !answer.toString().endsWith("\n")) {
                    answer.append("\n\n");
                    if (listener != null) {
                        listener.text("\n\n");
                    }
                }
                // Cancelling after tools ran returns without another request, so the history ends
                // with the tool messages.
                if (cancel != null && cancel.getAsBoolean()) {
                    return answer.toString();
                }
            }
            return answer.toString();
        } catch (IOException | RuntimeException e) {
            // Only a bare user turn is rolled back; once an assistant or tool message exists the
            // history is kept, and the exception still propagates.
            if (messages.size() == mark + 1) {
                dropSince(mark);
            }
            throw e;
        }
    }

    /**
     * The model sends arguments either as JSON text or as an object; non-blank text is parsed,
     * unparsable text becomes an empty object, and an empty value also becomes an empty object.
     */
    private static Json arguments(Json function) {
        Json args = function.get("arguments");
        String text = args.string("");
        if (!text.isBlank()) {
            try {
                return Json.parse(text);
            } catch (RuntimeException e) {
                return Json.object();
            }
        }
        return args.size() > 0 ? args : Json.object();
    }

    /** Cancelled mid-turn: keep a trailing assistant message so the history stays consistent. */
    private void keepPartial(TclAi.Reply reply, int mark) {
        String text = reply.text().strip();
        Json last = messages.get(messages.size() - 1);
        // An extra assistant message is needed only when the history ends with a user or tool
        // message; if there is no partial text and the user turn is the only addition, the turn is
        // dropped instead.
        boolean needsReply = "user".equals(last.get("role").string(""))
                || "tool".equals(last.get("role").string(""));
        if (!needsReply) {
            return;
        }
        if (text.isEmpty()) {
            if (messages.size() == mark + 1) {
                dropSince(mark);
            }
            return;
        }
        messages.add(Json.object().put("role", "assistant").put("content", text));
    }

    private void dropSince(int mark) {
        messages.truncate(mark);
    }

    private Tool find(String name) {
        for (Tool tool : tools) {
            if (tool.name().equals(name)) {
                return tool;
            }
        }
        return null;
    }

    /**
     * The system message is prepended to each request but never stored in the history; tool
     * definitions are sent in function form only when tools exist.
     */
    private Json request() {
        Json array = Json.array();
        array.add(Json.object().put("role", "system").put("content", system.get()));
        for (Json message : messages) {
            array.add(message);
        }

        Json body = Json.object().put("max_tokens", maxTokens).put("messages", array);
        if (!tools.isEmpty()) {
            Json toolDefs = Json.array();
            for (Tool tool : tools) {
                toolDefs.add(Json.object().put("type", "function").put("function", Json.object()
                        .put("name", tool.name())
                        .put("description", tool.description())
                        .put("parameters", tool.schema())));
            }
            body.put("tools", toolDefs);
        }
        return body;
    }

    /** Convenience JSON-schema builder: {@code [["name", "description", "type"]...]} → object schema. */
    public static Json schema(String[][] rows, String... required) {
        // A row with two entries defaults to type string: {"query", "Search text"} becomes
        // {"type":"string","description":"Search text"}.
        Json props = Json.object();
        for (String[] row : rows) {
            String type = row.length > 2 ? row[2] : "string";
            props.put(row[0], Json.object().put("type", type).put("description", row[1]));
        }
        Json requiredArr = Json.array();
        for (String name : required) {
            requiredArr.add(name);
        }
        return Json.object().put("type", "object").put("properties", props).put("required", requiredArr);
    }
}
