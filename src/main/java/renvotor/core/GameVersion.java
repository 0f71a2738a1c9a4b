package renvotor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import renvotor.util.Json;

/** Визначення фактичної версії гри через успадкування встановлених JSON. */
public final class GameVersion {

    private GameVersion() {
    }

    /** Проходить по `inheritsFrom` вгору й повертає кінцеву версію гри. */
    public static String of(String versionId) {
        // A null or blank id returns "" at once.
        String current = versionId == null ? "" : versionId.trim();
        // Обмеження глибини захищає від циклічних або надто глибоких профілів.
        for (int depth = 0; depth < 8 && !current.isEmpty(); depth++) {
            Path json = Dirs.version(current).resolve(current + ".json");
            // A version without its JSON is treated as the final one.
            if (!Files.isRegularFile(json)) return current;
            try {
                String parent = Json.parse(Files.readString(json, StandardCharsets.UTF_8))
                        .get("inheritsFrom").string("");
                // A blank or self-referencing parent ends the walk.
                if (parent.isBlank() || parent.equals(current)) return current;
                current = parent;
            } catch (IOException | RuntimeException e) {
                return current;
            }
        }
        return current;
    }
}
