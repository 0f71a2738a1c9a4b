// Stands in for the AI server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the AI server: an OpenAI-compatible API at http://127.0.0.1:11434/v1 (the
 * launcher's default, Ollama's port). GET /v1/models lists the catalogue; POST /v1/chat/completions
 * answers, streamed as SSE (or whole when stream is false), with text computed from the request: it
 * restates the last user message and what the request offered. A user message
 * {@code call <tool> <json>} makes it call that tool (when the request offers it), and after the
 * tool's result it puts the result into words. With response_format json_object (skin from a
 * photo) it answers one JSON object whose colours come from the photo sent.
 */
public final class Ai implements HttpHandler {

    /**
     * The model list is fixed, whereas a real server lists the models it actually has.
     */
    private static final List<String> MODELS = List.of("tclai", "tclai-vision", "qwen3:8b", "qwen2.5:7b");
    private static final Pattern CALL = Pattern.compile("^\\s*call\\s+([\\w.-]+)\\s*(\\{.*\\})?\\s*$", Pattern.DOTALL);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Stubs.path(ex);
        if (path.equals("/v1/models") && ex.getRequestMethod().equals("GET")) {
            List<Object> data = new ArrayList<>();
            for (String m : MODELS) data.add(Js.obj("id", m, "object", "model", "created", 1717000000L, "owned_by", "stand-in"));
            Stubs.json(ex, Js.obj("object", "list", "data", data));
            return;
        }
        if (!path.equals("/v1/chat/completions") || !ex.getRequestMethod().equals("POST")) {
            Stubs.json(ex, 404, Js.obj("error", Js.obj("message", "404 page not found", "type", "not_found")));
            return;
        }
        byte[] raw = Stubs.bytes(ex);
        if (raw.length > 8_000_000) {
            Stubs.json(ex, 413, Js.obj("error", Js.obj("message", "request too large", "type", "invalid_request_error")));
            return;
        }
        Object req;
        try {
            req = Js.parse(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            Stubs.json(ex, 400, Js.obj("error", Js.obj("message", "invalid JSON: " + e.getMessage(), "type", "invalid_request_error")));
            return;
        }
        String model = String.valueOf(Js.str(req, "model"));
        String bare = model.replaceFirst(":latest$", "");
        if (!MODELS.contains(bare) && !MODELS.contains(model)) {
            Stubs.json(ex, 404, Js.obj("error", Js.obj("message", "model \"" + model + "\" not found, try pulling it first", "type", "not_found")));
            return;
        }
        List<Object> messages = Js.list(req, "messages");
        if (messages.isEmpty()) {
            Stubs.json(ex, 400, Js.obj("error", Js.obj("message", "messages must not be empty", "type", "invalid_request_error")));
            return;
        }
        Object last = messages.get(messages.size() - 1);
        String text = null;
        Map<String, Object> toolCall = null;
        if ("tool".equals(Js.str(last, "role"))) {
            text = toolWords(messages, last);
        } else if ("json_object".equals(Js.str(req, "response_format", "type"))) {
            text = Js.write(skinJson(last));
        } else {
            String user = textOf(Js.at(last, "content"));
            Matcher m = CALL.matcher(user);
            if (m.matches()) {
                String name = m.group(1);
                List<String> offered = toolNames(req);
                if (offered.contains(name)) {
                    toolCall = Js.obj("name", name, "arguments", m.group(2) == null ? "{}" : m.group(2));
                } else {
                    text = "Інструмента «" + name + "» у цьому запиті немає. "
                            + (offered.isEmpty() ? "Інструментів не передано." : "Є: " + String.join(", ", offered) + ".");
                }
            } else {
                text = answer(req, user, last);
            }
        }
        int maxTokens = Js.at(req, "max_tokens") instanceof Number n ? n.intValue() : Integer.MAX_VALUE;
        boolean stream = Boolean.TRUE.equals(Js.at(req, "stream"));
        reply(ex, model, text, toolCall, maxTokens, stream);
    }

    private static List<String> toolNames(Object req) {
        List<String> names = new ArrayList<>();
        for (Object t : Js.list(req, "tools")) {
            String n = Js.str(t, "function", "name");
            if (n != null) names.add(n);
        }
        return names;
    }

    private static String textOf(Object content) {
        if (content instanceof String s) return s;
        StringBuilder sb = new StringBuilder();
        for (Object part : Js.list(content)) {
            if ("text".equals(Js.str(part, "type"))) sb.append(Js.str(part, "text"));
        }
        return sb.toString();
    }

    private static int images(Object content) {
        int n = 0;
        for (Object part : Js.list(content)) if ("image_url".equals(Js.str(part, "type"))) n++;
        return n;
    }

    private static String answer(Object req, String user, Object last) {
        String quoted = user.length() > 300 ? user.substring(0, 300) + "…" : user;
        int words = user.isBlank() ? 0 : user.trim().split("\\s+").length;
        List<String> tools = toolNames(req);
        int turns = 0;
        for (Object m : Js.list(req, "messages")) if ("user".equals(Js.str(m, "role"))) turns++;
        StringBuilder sb = new StringBuilder();
        sb.append("Ви написали: «").append(quoted).append("» (").append(words).append(" сл.).");
        int pics = images(Js.at(last, "content"));
        if (pics > 0) sb.append(" Зображень у повідомленні: ").append(pics).append('.');
        sb.append(" Це відповідь моделі-замінника ").append(Js.str(req, "model"))
                .append(", повідомлень користувача в розмові: ").append(turns).append('.');
        if (!tools.isEmpty()) {
            sb.append(" Доступні інструменти: ").append(String.join(", ", tools))
                    .append(". Щоб викликати один, напишіть: call <назва> {\"аргумент\": \"значення\"}.");
        }
        return sb.toString();
    }

    /** The tool's result put into words. */
    private static String toolWords(List<Object> messages, Object last) {
        String id = Js.str(last, "tool_call_id");
        String name = "інструмент";
        for (Object m : messages) {
            for (Object call : Js.list(m, "tool_calls")) {
                if (id != null && id.equals(Js.str(call, "id"))) name = Js.str(call, "function", "name");
            }
        }
        String content = textOf(Js.at(last, "content"));
        String summary;
        try {
            Object parsed = content.trim().startsWith("{") || content.trim().startsWith("[") ? Js.parse(content) : null;
            if (parsed instanceof List<?> l) summary = "список з " + l.size() + " елементів" + (l.isEmpty() ? "" : ", перший: " + brief(Js.write(l.get(0))));
            else if (parsed instanceof Map<?, ?> mm) summary = "обʼєкт з полями " + String.join(", ", mm.keySet().stream().map(String::valueOf).toList())
                    + " — " + brief(content);
            else summary = "«" + brief(content) + "»";
        } catch (RuntimeException e) {
            summary = "«" + brief(content) + "»";
        }
        return "Інструмент " + name + " відповів: " + summary + ".";
    }

    private static String brief(String s) {
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 240 ? s.substring(0, 240) + "…" : s;
    }

    /** Skin-from-photo: colours taken from the photo (mean of the upper and lower halves). */
    private static Map<String, Object> skinJson(Object last) {
        int top = 0x3a6ea5, bottom = 0x2b2b2b, face = 0xc69c6d;
        for (Object part : Js.list(Js.at(last, "content"))) {
            String url = Js.str(part, "image_url", "url");
            if (url == null || !url.startsWith("data:")) continue;
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1))));
                if (img != null) {
                    face = mean(img, 0, img.getHeight() / 3);
                    top = mean(img, img.getHeight() / 3, img.getHeight() * 2 / 3);
                    bottom = mean(img, img.getHeight() * 2 / 3, img.getHeight());
                }
            } catch (IOException | IllegalArgumentException ignored) {
                // keep the defaults
            }
        }
        List<Object> faceRows = new ArrayList<>();
        String[] rows = {"hhhhhhhh", "hhhhhhhh", "ssssssss", "sweswews", "ssssssss", "sssnnsss", "ssmmmmss", "ssssssss"};
        for (String r : rows) faceRows.add(r);
        return Js.obj("name", "Photo", "notes", "colours taken from the photo by the stand-in model",
                "skin_tone", hex(face), "hair_color", hex(darker(face)), "hair_style", "short", "eye_color", "#3b5b7a",
                "facial_hair", "none", "facial_hair_color", hex(darker(face)), "glasses", "none", "headwear", "none",
                "headwear_color", hex(top), "top_type", "tshirt", "top_color", hex(top), "top_secondary_color", hex(darker(top)),
                "top_pattern", "plain", "bottom_type", "pants", "bottom_color", hex(bottom), "belt", false,
                "belt_color", "#3b2a1a", "shoes_color", hex(darker(bottom)), "gloves_color", "none", "slim_arms", false,
                "face", faceRows);
    }

    private static int mean(BufferedImage img, int y0, int y1) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                int c = img.getRGB(x, y);
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                n++;
            }
        }
        return n == 0 ? 0x808080 : (int) ((r / n) << 16 | (g / n) << 8 | (b / n));
    }

    private static int darker(int c) {
        return ((c >> 16 & 0xff) * 7 / 10) << 16 | ((c >> 8 & 0xff) * 7 / 10) << 8 | (c & 0xff) * 7 / 10;
    }

    private static String hex(int c) {
        return String.format("#%06x", c & 0xffffff);
    }

    // ---------------------------------------------------------------- the reply

    private static void reply(HttpExchange ex, String model, String text, Map<String, Object> toolCall,
                              int maxTokens, boolean stream) throws IOException {
        String id = "chatcmpl-" + Long.toHexString(System.nanoTime());
        long created = System.currentTimeMillis() / 1000;
        // "tokens": words with their following spaces
        List<String> pieces = new ArrayList<>();
        String finish = toolCall != null ? "tool_calls" : "stop";
        if (text != null) {
            // Pieces are whitespace-delimited words, so max_tokens and completion_tokens count
            // words here rather than tokens from a real tokenizer.
            Matcher m = Pattern.compile("\\S+\\s*|\\s+").matcher(text);
            while (m.find()) pieces.add(m.group());
            if (pieces.size() > maxTokens) {
                pieces = new ArrayList<>(pieces.subList(0, Math.max(0, maxTokens)));
                finish = "length";
            }
        }
        if (!stream) {
            Map<String, Object> message = Js.obj("role", "assistant", "content", String.join("", pieces));
            if (toolCall != null) message.put("tool_calls", Js.arr(Js.obj("id", "call_" + id.substring(9), "type", "function", "function", toolCall)));
            // prompt_tokens is always 0 here, whereas a real server reports the size of the
            // prompt.
            Stubs.json(ex, Js.obj("id", id, "object", "chat.completion", "created", created, "model", model,
                    "choices", Js.arr(Js.obj("index", 0L, "message", message, "finish_reason", finish)),
                    "usage", Js.obj("prompt_tokens", 0L, "completion_tokens", (long) pieces.size())));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            boolean first = true;
            if (toolCall != null) {
                String args = (String) toolCall.get("arguments");
                String callId = "call_" + id.substring(9);
                event(out, chunk(id, created, model, Js.obj("role", "assistant", "content", "",
                        "tool_calls", Js.arr(Js.obj("index", 0L, "id", callId, "type", "function",
                                "function", Js.obj("name", toolCall.get("name"), "arguments", "")))), null));
                // the arguments arrive in pieces, as from a real model
                for (int i = 0; i < args.length(); i += 16) {
                    event(out, chunk(id, created, model, Js.obj("tool_calls", Js.arr(Js.obj("index", 0L,
                            "function", Js.obj("arguments", args.substring(i, Math.min(args.length(), i + 16)))))), null));
                }
            }
            for (String p : pieces) {
                Map<String, Object> delta = first ? Js.obj("role", "assistant", "content", p) : Js.obj("content", p);
                first = false;
                event(out, chunk(id, created, model, delta, null));
                pause();
            }
            event(out, chunk(id, created, model, Js.obj(), finish));
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static Map<String, Object> chunk(String id, long created, String model, Map<String, Object> delta, String finish) {
        return Js.obj("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
                "choices", Js.arr(Js.obj("index", 0L, "delta", delta, "finish_reason", finish)));
    }

    private static void event(OutputStream out, Object chunk) throws IOException {
        out.write(("data: " + Js.write(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
