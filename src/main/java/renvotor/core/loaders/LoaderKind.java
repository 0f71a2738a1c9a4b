package renvotor.core.loaders;

import java.awt.Color;
import java.util.Arrays;
import java.util.Locale;

import renvotor.util.Lang;

/**
 * Чим запускається гра чи сервер: ваніла, завантажувач модів або серверне ядро.
 * Назви констант зберігаються у файлах (Profile, ServerInstance, запрошення), тож їх не
 * перейменовувати; порядок теж важливий — діалоги зіставляють індекс сегмента з ordinal().
 */
public enum LoaderKind {
    VANILLA(Lang.t("Ваніла"), "VAN", new Color(0x8FD16A)),
    FABRIC("Fabric", "FAB", new Color(0xDBB98A)),
    QUILT("Quilt", "QLT", new Color(0xB17BF0)),
    FORGE("Forge", "FRG", new Color(0x6E8FD8)),
    NEOFORGE("NeoForge", "NEO", new Color(0xE8894A)),
    // Server cores stay last: clients() must keep the client kinds in ordinal order.
    PAPER("Paper", "PPR", new Color(0x5FA8F0)),
    PURPUR("Purpur", "PUR", new Color(0xC77DDB));

    /** Назва для людей: підписи сегментів, картки, речення. */
    public final String title;
    /** Коротка мітка на плитці (близько трьох символів). */
    public final String badge;
    /** Акцентний колір; має читатися на темній темі. */
    public final Color colour;

    LoaderKind(String title, String badge, Color colour) {
        this.title = title;
        this.badge = badge;
        this.colour = colour;
    }

    /** Серверне ядро (Paper, Purpur), а не клієнтський завантажувач. */
    public boolean isCore() {
        return this == PAPER || this == PURPUR;
    }

    /** Тека доповнень у папці гри чи сервера: plugins/ для ядер, mods/ для решти. */
    public String addonFolder() {
        return isCore() ? "plugins" : "mods";
    }

    /**
     * Вгадує завантажувач за id встановленої версії (теки в versions/); VANILLA, коли нічого не
     * збіглося. Ніколи не кидає і не повертає ядро.
     */
    public static LoaderKind detect(String versionId) {
        if (versionId == null) {
            return VANILLA;
        }
        String id = versionId.toLowerCase(Locale.ROOT);
        // "neoforge" contains "forge" and Quilt profiles may mention fabric, so the longer names go first.
        if (id.contains("neoforge")) {
            return NEOFORGE;
        }
        if (id.contains("forge")) {
            return FORGE;
        }
        if (id.contains("quilt")) {
            return QUILT;
        }
        if (id.contains("fabric")) {
            return FABRIC;
        }
        return VANILLA;
    }

    /** Те, чим може запускатися клієнтська збірка, у порядку ordinal(). */
    public static LoaderKind[] clients() {
        return Arrays.stream(values()).filter(k -> !k.isCore()).toArray(LoaderKind[]::new);
    }
}
