package renvotor.core.worlds;

import java.nio.file.Path;

import renvotor.util.Lang;

/**
 * Один світ Minecraft — локальне збереження, прочитане з його <b>level.dat</b>.
 *
 * @param dir        каталог світу
 * @param name       назва світу, або ім'я каталогу, якщо її не прочитати
 * @param version    назва версії, на якій грали востаннє
 * @param gameMode   0 = виживання, 1 = творчий, 2 = пригода, 3 = спостерігач
 * @param difficulty 0 мирна … 3 складна
 * @param hardcore   хардкор
 * @param cheats     чи дозволені команди
 * @param seed       сід генерації світу (0, якщо не вдалося прочитати)
 * @param lastPlayed коли грали востаннє, мс
 * @param size       розмір світу в байтах
 */
public record World(Path dir, String name, String version, int gameMode, int difficulty,
                    boolean hardcore, boolean cheats, long seed, long lastPlayed, long size) {

    /** Назва для показу — назва світу або, якщо вона порожня, ім'я каталогу. */
    public String title() {
        return name == null || name.isBlank() ? dir.getFileName().toString() : name;
    }

    public String gameModeText() {
        return switch (gameMode) {
            case 1 -> Lang.t("Творчий");
            case 2 -> Lang.t("Пригода");
            case 3 -> Lang.t("Спостерігач");
            // Mode 0 and any unknown value fall here. Hardcore only changes the text in this
            // branch, so a hardcore world in another mode shows that mode.
            default -> hardcore ? Lang.t("Хардкор") : Lang.t("Виживання");
        };
    }

    public String difficultyText() {
        return switch (difficulty) {
            case 0 -> Lang.t("Мирна");
            case 1 -> Lang.t("Легка");
            case 3 -> Lang.t("Складна");
            // Covers 2 and any unknown value. 2 is also what Worlds.read uses when level.dat has
            // no Difficulty.
            default -> Lang.t("Звичайна");
        };
    }
}
