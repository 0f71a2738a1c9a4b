/*
 * Keeps an in-memory list of saved assistant chats and mirrors it to a JSON file under the app
 * root directory. load builds a store from the file, create and touch add chats, touch and remove
 * write through save, and all returns a newest-first copy. Chats with no messages are skipped by
 * save and by load, so a chat that was created but never used does not survive a restart.
 */
package renvotor.core.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Saved assistant conversations, persisted to {@code ai-chats.json}. */
public final class ChatStore {
    /**
     * Upper bound on kept chats; touch evicts the least recently updated ones beyond it.
     */
    private static final int LIMIT = 60;

    /**
     * One conversation record; its public fields map directly to the JSON keys that load reads and
     * save writes.
     */
    public static final class Chat {
        public String id = UUID.randomUUID().toString();
        public String title = "";
        public long updated = System.currentTimeMillis();
        /** Message history in the format used by {@link Conversation}. */
        public Json messages = Json.array();

        /**
         * The stored title wins; otherwise the first non-blank text part of the first user message
         * that has one is used, with whitespace runs collapsed to single spaces and cut at 48
         * characters plus an ellipsis, so a 60-character prompt shows its first 48 characters and
         * "…". With no such text the translated default is returned.
         */
        public String titleOrDefault() {
            if (!title.isBlank()) {
                return title;
            }
            for (Json message : messages) {
                if (!"user".equals(message.get("role").string(""))) {
                    continue;
                }
                for (Json part : message.get("content")) {
                    String text = part.get("text").string("");
                    if (!text.isBlank()) {
                        String clean = text.strip().replaceAll("\\s+", " ");
                        return clean.length() > 48 ? clean.substring(0, 48) + "…" : clean;
                    }
                }
            }
            return Lang.t("Нова розмова");
        }
    }

    private final List<Chat> chats = new ArrayList<>();

    /**
     * Sorting a copy leaves the backing list in insertion order.
     */
    public List<Chat> all() {
        List<Chat> copy = new ArrayList<>(chats);
        copy.sort((a, b) -> Long.compare(b.updated, a.updated));
        return copy;
    }

    /**
     * Only registers the chat; nothing is written until touch or remove calls save.
     */
    public Chat create() {
        Chat chat = new Chat();
        chats.add(chat);
        return chat;
    }

    public void remove(Chat chat) {
        chats.remove(chat);
        save();
    }

    /** Marks the chat as just updated, drops the oldest chats beyond the limit and writes the file. */
    public void touch(Chat chat) {
        chat.updated = System.currentTimeMillis();
        // Fixes the derived title once messages exist, so later changes to the first message do
        // not rename the chat.
        if (chat.title.isBlank() && chat.messages.size() > 0) {
            chat.title = chat.titleOrDefault();
        }
        if (!chats.contains(chat)) {
            chats.add(chat);
        }
        // all() sorts newest first and has the same size as chats, so index size-1 is the oldest
        // chat; with 61 chats one pass removes it and the loop stops at 60.
        while (chats.size() > LIMIT) {
            chats.remove(all().get(chats.size() - 1));
        }
        save();
    }

    private static Path file() {
        return Dirs.root().resolve("ai-chats.json");
    }

    public static ChatStore load() {
        ChatStore store = new ChatStore();
        Path path = file();
        if (!Files.isRegularFile(path)) {
            return store;
        }
        try {
            // Missing fields keep the fresh Chat's defaults, a new random id and the current time.
            for (Json entry : Json.parse(Dirs.readString(path)).get("chats")) {
                Chat chat = new Chat();
                chat.id = entry.get("id").string(chat.id);
                chat.title = entry.get("title").string("");
                chat.updated = entry.get("updated").asLong(chat.updated);
                Json messages = entry.get("messages");
                if (messages.isArray()) {
                    chat.messages = messages;
                }
                if (chat.messages.size() > 0) {
                    store.chats.add(chat);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати розмови з помічником: ") + e.getMessage());
            Dirs.keepCopy(path);
        }
        return store;
    }

    /**
     * Rebuilds the whole file from the current list; write failures are printed to stderr and not
     * thrown to the caller.
     */
    public synchronized void save() {
        Json chatsJson = Json.array();
        for (Chat chat : chats) {
            if (chat.messages.size() == 0) {
                continue;
            }
            chatsJson.add(Json.object()
                    .put("id", chat.id)
                    .put("title", chat.title)
                    .put("updated", chat.updated)
                    .put("messages", chat.messages));
        }
        try {
            Dirs.writeString(file(), Json.object().put("chats", chatsJson).toString());
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти розмови з помічником: ") + e.getMessage());
        }
    }
}
