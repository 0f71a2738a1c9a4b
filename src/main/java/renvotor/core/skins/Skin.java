package renvotor.core.skins;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Один скін бібліотеки: запис у {@code skins.json} плюс текстура PNG
 * у каталозі скінів ({@code <id>.png}).
 */
public final class Skin {

    /** Розкрій рук: звичайні (4 пікселі) чи тонкі (3 пікселі). */
    public enum Model {
        CLASSIC, SLIM;

        /** Ширина руки в пікселях розгортки. */
        public int armWidth() {
            return this == SLIM ? 3 : 4;
        }

        /** Назва для людини — така сама, як на перемикачі моделі. */
        public String title() {
            return this == SLIM ? Lang.t("Тонкі руки") : Lang.t("Звичайні руки");
        }
    }

    /** A UUID, so it is also safe as a file name. */
    public String id = UUID.randomUUID().toString();
    public String name = "";
    /** Звідки скін узявся, разом із приміткою імпорту. */
    public String source = "";
    public Model model = Model.CLASSIC;
    public long added = System.currentTimeMillis();

    public Skin() { }

    /** Файл текстури; залежить лише від id. */
    public Path file() {
        return Dirs.skins().resolve(id + ".png");
    }

    public Json toJson() {
        // The model is stored under Mojang's own names, "classic" and "slim".
        return Json.object()
                .put("id", id).put("name", name).put("source", source)
                .put("model", model.name().toLowerCase(Locale.ROOT))
                .put("added", added);
    }

    public static Skin fromJson(Json j) {
        Skin s = new Skin();
        // A missing id keeps the fresh one; load() then drops the entry, since no file matches it.
        s.id     = j.get("id").string(s.id);
        s.name   = j.get("name").string("");
        s.source = j.get("source").string("");
        // Anything other than "slim" (missing or unknown) reads as classic.
        s.model  = "slim".equalsIgnoreCase(j.get("model").string("")) ? Model.SLIM : Model.CLASSIC;
        s.added  = j.get("added").asLong(0L);
        return s;
    }
}
