/*
 * Runs a Conversation against an AI server with a fixed system prompt and one echo tool. The first
 * send streams plain text to a Listener and returns the joined chunks. The second sends a call
 * echo message, so the conversation runs the tool, feeds its result back and returns a reply
 * containing it.
 */
package renvotor.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.util.Json;
import stubs.Stubs;

/** A streamed answer from the AI server, and a tool call whose result is put into words. */
class ConversationTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void up() {
        Stubs.start();
        Dirs.setRoot(root);
    }

    @Test
    void streamedAnswerAndToolCall() throws Exception {
        List<String> ran = new ArrayList<>();
        // The tool's function records each text argument so the test can prove it ran exactly
        // once.
        Conversation.Tool echo = new Conversation.Tool("echo", "Repeats the text",
                Conversation.schema(new String[][]{{"text", "what to repeat"}}, "text"),
                args -> {
                    ran.add(args.get("text").string(""));
                    return "echo: " + args.get("text").string("");
                });
        Conversation chat = new Conversation(() -> "You are a test.", List.of(echo));

        List<String> chunks = new ArrayList<>();
        Conversation.Listener listener = new Conversation.Listener() {
            @Override public void text(String chunk) { chunks.add(chunk); }
        };
        // The cancel check always answers false, so the stream runs to its end.
        String answer = chat.send(Json.array().add(TclAi.text("привіт, як справи")), listener, () -> false);
        // More than three chunks shows the answer arrived streamed, not in one piece.
        assertTrue(chunks.size() > 3, chunks.toString());
        // The returned answer equals the chunks joined in order.
        assertEquals(answer, String.join("", chunks));
        assertTrue(answer.contains("привіт, як справи"), answer);

        String after = chat.send(Json.array().add(TclAi.text("call echo {\"text\":\"abc\"}")), null, () -> false);
        assertEquals(List.of("abc"), ran);
        assertTrue(after.contains("echo: abc"), after);
        // user, assistant, user, assistant with the call, tool, assistant
        assertEquals(6, chat.history().size());
    }
}
