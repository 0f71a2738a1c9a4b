package renvotor.core.skins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import renvotor.core.Dirs;
import renvotor.core.mods.MclSkin;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Скін офлайн-ніка в самій грі — через мод MCL Skin (або CustomSkinLoader),
 * який {@link MclSkin} кладе у збірку. Обидва моди читають одну й ту саму
 * теку {@code CustomSkinLoader/} у робочій теці гри: конфіг
 * {@code CustomSkinLoader.json} зі списком джерел ({@code loadlist}) і
 * локальні скіни {@code LocalSkin/skins/<нік>.png}.
 */
public final class InGameSkin {

    private InGameSkin() {
    }

    private static final String FOLDER = "CustomSkinLoader";
    private static final String CONFIG = "CustomSkinLoader.json";
    private static final String LOCAL = "LocalSkin";
    /** The mod resolves this against its folder and puts the in-game name for {USERNAME}. */
    private static final String SKIN_PATH = "LocalSkin/skins/{USERNAME}.png";

    /** Кладе PNG скіна туди, де мод шукає локальний скін цього ніка. */
    public static void put(Path gameDir, String nick, Path png, Consumer<String> log)
            throws IOException {
        if (!safe(nick)) {
            throw new IOException(Lang.t("Нік не годиться для скіна в грі: ") + nick);
        }
        if (!Files.isRegularFile(png)) {
            throw new IOException(Lang.t("Файл скіна не знайдено: ") + png);
        }
        Path target = skinFile(gameDir, nick);
        Files.createDirectories(target.getParent());
        Files.copy(png, target, StandardCopyOption.REPLACE_EXISTING);
        if (log != null) {
            log.accept(Lang.t("Скін покладено у гру: ") + target);
        }
    }

    /**
     * Налаштовує конфіг мода так, щоб локальні скіни читалися першими;
     * решту джерел і ключів лишає як є. Пише файл лише тоді, коли щось змінилося.
     */
    public static void configure(Path gameDir, Consumer<String> log) throws IOException {
        Path folder = gameDir.resolve(FOLDER);
        Path file = folder.resolve(CONFIG);
        Files.createDirectories(folder.resolve(LOCAL).resolve("skins"));

        Json config = null;
        if (Files.isRegularFile(file)) {
            try {
                config = Json.parse(Dirs.readString(file));
            } catch (RuntimeException e) {
                config = null;
            }
            if (config == null || !config.isObject()) {
                // The mod itself treats an unreadable config the same way: it is set aside as
                // .broken and a fresh one takes its place.
                Files.move(file, file.resolveSibling(CONFIG + ".broken"),
                        StandardCopyOption.REPLACE_EXISTING);
                if (log != null) {
                    log.accept(Lang.t("Конфіг мода скінів пошкоджений, відкладено як ")
                            + CONFIG + ".broken");
                }
                config = null;
            }
        }

        Json old = config == null ? Json.array() : config.get("loadlist");
        if (config != null && old.isArray() && old.size() > 0 && isReady(old.get(0))) {
            return;
        }

        Json list = Json.array();
        Json local = null;
        for (Json entry : old) {
            if (local == null && isLocal(entry)) {
                local = entry;
            }
        }
        if (local == null) {
            local = Json.object()
                    .put("name", LOCAL).put("type", "Legacy").put("checkPNG", false)
                    .put("skin", SKIN_PATH).put("model", "auto")
                    .put("cape", "LocalSkin/capes/{USERNAME}.png")
                    .put("elytra", "LocalSkin/elytras/{USERNAME}.png");
        } else {
            local.put("type", "Legacy").put("skin", SKIN_PATH);
        }
        list.add(local);
        for (Json entry : old) {
            if (entry != local) {
                list.add(entry);
            }
        }
        if (config == null || !old.isArray() || old.size() == 0) {
            // A new config: local skins first, then Mojang, so players with a licence still show
            // their own skins.
            config = config == null ? Json.object() : config;
            list.add(Json.object().put("name", "Mojang").put("type", "MojangAPI"));
        }
        config.put("loadlist", list);
        Dirs.writeString(file, config.pretty());
        if (log != null) {
            log.accept(Lang.t("Мод скінів налаштовано: локальні скіни читаються першими"));
        }
    }

    /** Чи лежить у збірці PNG для цього ніка. */
    public static boolean hasSkin(Path gameDir, String nick) {
        return safe(nick) && Files.isRegularFile(skinFile(gameDir, nick));
    }

    /** Видаляє лише PNG ніка; мод і конфіг лишаються. True — якщо файл був. */
    public static boolean clear(Path gameDir, String nick) {
        if (!safe(nick)) {
            return false;
        }
        try {
            return Files.deleteIfExists(skinFile(gameDir, nick));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Чому скін у грі може все ж не показатися — одним реченням; "" —
     * коли нічого не заважає.
     */
    public static String configWarning(Path gameDir) {
        if (MclSkin.modFile(gameDir) == null) {
            return Lang.t("Мода скінів у цій збірці не видно (немає або вимкнено) — без нього гра скіна не покаже.");
        }
        Path file = gameDir.resolve(FOLDER).resolve(CONFIG);
        Json config;
        try {
            config = Json.parse(Dirs.readString(file));
        } catch (IOException | RuntimeException e) {
            return Lang.t("Конфіг мода скінів не прочитано — мод може шукати скін не там, куди його покладено.");
        }
        Json first = config.get("loadlist").get(0);
        if (!isReady(first)) {
            String name = first.get("name").string("");
            return Lang.t("У конфігу мода скінів першим стоїть інше джерело")
                    + (name.isBlank() ? "" : " «" + name + "»")
                    + Lang.t(": якщо там є гравець із таким ніком, гра покаже його скін.");
        }
        return "";
    }

    private static Path skinFile(Path gameDir, String nick) {
        return gameDir.resolve(FOLDER).resolve(LOCAL).resolve("skins").resolve(nick + ".png");
    }

    private static boolean isLocal(Json entry) {
        return LOCAL.equalsIgnoreCase(entry.get("name").string(""));
    }

    /** The local-skin entry, reading the PNG from the place put() writes it. */
    private static boolean isReady(Json entry) {
        return isLocal(entry)
                && "Legacy".equalsIgnoreCase(entry.get("type").string(""))
                && SKIN_PATH.equals(entry.get("skin").string(""));
    }

    /** Only in-game names made of letters, digits and "_" become file names. */
    private static boolean safe(String nick) {
        return nick != null && nick.matches("[A-Za-z0-9_]{1,16}");
    }
}
