package renvotor.core.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Конфігурація ШІ: адреса OpenAI-сумісного API, обрана модель і анонімний id клієнта.
 * Зберігається в ai.json.
 */
public final class AiConfig {

    /** Локальний сервер за замовчуванням. */
    public static final String LOCAL_URL = "http://127.0.0.1:11434/v1";

    /** Вбудована адреса сервера; порожня — використовується {@link #LOCAL_URL}. */
    private static final String SERVER_URL = "";

    /** Bearer-токен; порожній — авторизацію не шлемо. */
    private static final String TOKEN = "";

    /** Каталог моделей для списку: {@code id} → позначка. */
    public static final String[][] MODELS = {
            {"tclai",         "TCL AI"},
            {"tclai-vision",  "TCL AI · зір"},
            {"qwen3:8b",      "Qwen3 8B"},
            {"qwen2.5:7b",    "Qwen 2.5 7B"},
    };

    /** Модель із підтримкою зображень. */
    public static final String VISION_MODEL = "tclai-vision";

    /** Посилання на установник Ollama. */
    public static final String INSTALL_URL = "https://ollama.com/download";

    private static String url = SERVER_URL;
    private static String model = MODELS[0][0];
    private static String client = "";
    private static boolean loaded;

    private AiConfig() { /* утиліта */ }

    private static Path file() {
        return Dirs.root().resolve("ai.json");
    }

    /** Прочитати ai.json з диска й за потреби створити анонімний id — один раз. */
    private static synchronized void ensure() {
        if (loaded) return;
        // Set before reading so that a failed read is not retried. The defaults stay in effect for
        // the rest of the run.
        loaded = true;
        Path file = file();
        if (Files.isRegularFile(file)) {
            try {
                Json j = Json.parse(Dirs.readString(file));
                // The current default is the fallback for model. url falls back to "" and is
                // resolved below.
                model  = j.get("model").string(model);
                url    = j.get("url").string("");
                client = j.get("client").string("");
                // Старі claude-* ID замінюємо на модель за замовчуванням
                if (model.startsWith("claude")) model = MODELS[0][0];
            } catch (IOException | RuntimeException e) {
                System.err.println(Lang.t("Не вдалося прочитати налаштування ШІ: ") + e.getMessage());
                Dirs.keepCopy(file);
            }
        }
        // Resolved before the save below, so a newly created ai.json stores the concrete url
        // rather than a blank one.
        if (url.isBlank()) url = SERVER_URL.isBlank() ? LOCAL_URL : SERVER_URL.trim();
        // Any id that is not 16–64 letters, digits or hyphens is replaced and saved. A random UUID
        // string is 36 characters, so it passes on later loads.
        if (!client.matches("[A-Za-z0-9-]{16,64}")) { client = UUID.randomUUID().toString(); save(); }
    }

    /** Базовий url API без хвостового /. */
    public static synchronized String url() {
        ensure();
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** Поставити url API й зберегти. Порожнє — повертає локальний. */
    public static synchronized void setUrl(String urlIn) {
        ensure();
        // A blank input resets to LOCAL_URL and is saved that way.
        url = urlIn == null || urlIn.isBlank() ? LOCAL_URL : urlIn.trim();
        save();
    }

    /** Чи бекенд на цьому ж хості (127.0.0.1 / localhost / [::1]). */
    public static boolean local() {
        String u = url();
        // Plain substring match anywhere in the url, not a parsed host comparison.
        return u.contains("127.0.0.1") || u.contains("localhost") || u.contains("[::1]");
    }

    /** Токен авторизації. */
    public static String token() {
        return TOKEN.trim();
    }

    /** Анонімний UUID цього клієнта. */
    public static synchronized String client() { ensure(); return client; }

    /** Обрана модель ШІ. */
    public static synchronized String model() { ensure(); return model; }

    /** Обрати модель і зберегти. {@code null}/порожнє ігнорується. */
    public static synchronized void setModel(String id) {
        ensure();
        if (id != null && !id.isBlank()) model = id.trim();
        // Saves even when the id was ignored, rewriting the current values.
        save();
    }

    /** Людська назва моделі для UI; невідома — повертається сирий ID. */
    public static String modelTitle(String id) {
        // Returns the id unchanged when it is not in MODELS, including null.
        for (String[] m : MODELS) if (m[0].equals(id)) return m[1];
        return id;
    }

    private static void save() {
        try {
            Dirs.writeString(file(), Json.object()
                    .put("url", url).put("model", model).put("client", client).pretty());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти налаштування ШІ: ") + e.getMessage());
        }
    }
}
