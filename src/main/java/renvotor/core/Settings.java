package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Налаштування лаунчера. Поля — публічні, бо екрани читають і пишуть
 * їх напряму, без проміжних гетерів.
 */
public final class Settings {

    /** Корінь гри; порожньо = корінь лаунчера. */
    public String gameDir = "";

    /** Шлях до java. */
    public String javaPath = "";
    /** Чи вибирати Java автоматично. */
    public boolean autoJava = true;

    /** RAM у мегабайтах і додаткові JVM-аргументи. */
    public int ramMb = defaultRam();
    /**
     * UnlockExperimentalVMOptions must precede G1NewSizePercent, which is an experimental JVM
     * flag.
     */
    public String jvmArgs = "-XX:+UnlockExperimentalVMOptions " +
            "-XX:+UseG1GC -XX:G1NewSizePercent=20 " +
            "-XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M " +
            "-Dfile.encoding=UTF-8";

    /** Розмір вікна гри. */
    public int windowWidth = 0;
    public int windowHeight = 0;
    public boolean fullscreen = false;

    public String lastVersion = "";
    public boolean showSnapshots = false;
    public boolean showOld = false;

    /** Закривати лаунчер одразу після запуску гри. */
    public boolean closeOnLaunch = false;
    /** Ховати вікно лаунчера, поки грає гра. */
    public boolean hideOnLaunch = true;
    /** Паралельних запитів при завантаженні файлів (1–32). */
    public int downloadThreads = 12;

    /** Microsoft OAuth Client ID. */
    public String msClientId = "";

    /** Сервер, до якого зайти одразу після запуску гри. */
    public String serverAddress = "";
    public String serverPort = "";

    /** Локальний профіль гравця: назва для ніка. */
    public String profileName = "";
    /** Адреса профілю. */
    public String profileEmail = "";
    /** Коли профіль створено, у мс від епохи; 0 = профіль ще не заведено. */
    public long profileCreated;
    /** Ідентифікатор профілю. */
    public String profileId = "";
    /** Коли нік востаннє змінено, у мс від епохи. */
    public long profileNameChanged;
    /** Коди профілю, перенесені зі старого формату файлу. */
    public final List<String> legacyProfileCodes = new ArrayList<>();

    /** Мова інтерфейсу. */
    public String language = "";

    /** Кольори: акцент і тема. */
    public String accent = "auto";
    /** Користувач сам обрав колір, а не лишив автоматичний підбір. */
    public boolean accentChosen;
    public String theme = "midnight";
    /** Адреса для перевірки оновлень. */
    public String updateUrl = "";
    /** Чи шукати оновлення автоматично при кожному запуску. */
    public boolean updateOnStart = true;

    // Розмір і місце останнього вікна лаунчера
    public int launcherX = -1;
    /**
     * -1 is also the fallback load() uses when the key is absent.
     */
    public int launcherY = -1;
    public int launcherWidth;
    public int launcherHeight;
    public boolean launcherMaximized;

    /** Остання відкрита вкладка. */
    public String lastTab = "home";
    /** Скільки останніх рядків консолі пам'ятати (200–50000). */
    public int consoleLines = 4000;
    /** Зберігати журнали гри. */
    public boolean saveGameLogs = true;
    /** Вимірювати швидкодію. */
    public boolean measurePerformance = true;

    /** Шлях до папки хмари. */
    public String cloudDir = "";
    /** Авто-вивантаження раз на N годин. */
    public int cloudEveryHours;
    /** Вивантажувати в хмару після виходу з гри. */
    public boolean cloudAfterGame;
    /** Скільки останніх копій у хмарі зберігати (1–50). */
    public int cloudKeep = 5;
    /** Чи пакувати сервери. */
    public boolean cloudServers = true;
    /** Коли востаннє вивантажено в хмару, у мс від епохи; 0 = ще ніколи. */
    public long cloudLast;

    /** Запускати вибрану гру автоматично після відкриття лаунчера. */
    public boolean autoLaunch;
    /** Дозволяти запускати кілька ігор одночасно. */
    public boolean multipleGames = true;
    /** Показувати сповіщення в треї. */
    public boolean trayNotices = true;
    /** Перевіряти оновлення модів. */
    public boolean checkModUpdates = true;
    /** Робити локальну копію світів перед запуском гри. */
    public boolean worldBackupOnLaunch;
    /** Скільки останніх резервних копій світів зберігати (1–50). */
    public int worldBackupKeep = 5;
    /** Тихий режим. */
    public boolean quietMode;

    /** Жива тема: атмосфера лаунчера змінюється. */
    public boolean dynamicTheme;
    /** За чим змінюється жива тема; типово «time». */
    public String dynamicMode = "time";

    /** Погода в долині: «off» — вимкнено, «auto» — автоматично. */
    public String weatherScene = "auto";
    /**
     * Only WEATHER_OFF is assigned by this class, during the old-flag migration in load().
     */
    public static final String WEATHER_OFF = "off";
    public static final String WEATHER_AUTO = "auto";

    /** Ручне місто для погоди. */
    public String weatherCity = "";
    public double weatherLat;
    public double weatherLon;
    /** Остання визначена назва місця. */
    public String weatherPlace = "";

    /** Поведінка наратора; «keep» — не керувати ним. */
    public String narrator = "keep";

    /** Перемикати мову гри. */
    public boolean gameLanguage;

    /** Тип проксі; «none» — напряму. */
    public String proxyType = "none";
    public String proxyHost = "";
    public int proxyPort;
    public String proxyUser = "";
    public String proxyPassword = "";

    /** Зберігати облікові записи в зашифрованому вигляді. */
    public boolean encryptAccounts = true;

    /** Коли (у мс від епохи) востаннє грали; зберігається не більше 60 записів. */
    public final Map<String, Long> playedAt = new LinkedHashMap<>();

    /** Позначити, що щойно грали; найстаріші записи понад 60 відкидаються. */
    public void markPlayed(String profileId) {
        // Blank or null ids are ignored without saving. The map keeps insertion order, and the id
        // is removed before putting so it moves to the end; the least recently played entry is dropped first.
        if (profileId == null || profileId.isBlank()) return;
        playedAt.remove(profileId);
        playedAt.put(profileId, System.currentTimeMillis());
        // A loop rather than a single removal, in case more than 60 entries were loaded from the
        // file.
        while (playedAt.size() > 60) {
            var iterator = playedAt.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
        // Writes the whole settings file, so any other pending field changes are saved too.
        save();
    }

    /** Скільки днів тому грали, або -1, коли ще ніколи. */
    public long daysSincePlayed(String profileId) {
        Long at = playedAt.get(profileId);
        if (at == null || at <= 0) return -1;
        // Whole days, rounded down: 36 hours ago gives 1, 23 hours ago gives 0.
        return (System.currentTimeMillis() - at) / 86_400_000L;
    }

    /**
     * Computed once per new Settings, so load() pays for it even when the file overrides ramMb.
     */
    private static int defaultRam() {
        int totalMb = OS.totalRamMb();
        // When total RAM cannot be read (0 or less), the default is a fixed 3072 MB.
        if (totalMb <= 0) return 3072;
        // Половина системної, але не менше 2 ГіБ і не більше 8 ГіБ, кратно 512.
        int half = Math.max(2048, Math.min(8192, totalMb / 2));
        // Examples: 16384 MB total gives 8192; 6000 gives 3000, rounded down to 2560; 3000 gives
        // 1500, raised to 2048; 32768 gives 16384, capped at 8192.
        return half / 512 * 512;
    }

    /** Копія основних налаштувань запуску. */
    public Settings copy() {
        // Copies only launch-related fields. Profile, theme, cloud, weather, proxy, window
        // position and playedAt keep their constructor defaults in the copy.
        Settings s = new Settings();
        s.gameDir = gameDir;
        s.javaPath = javaPath;
        s.autoJava = autoJava;
        s.ramMb = ramMb;
        s.jvmArgs = jvmArgs;
        s.windowWidth = windowWidth;
        s.windowHeight = windowHeight;
        s.fullscreen = fullscreen;
        s.lastVersion = lastVersion;
        s.showSnapshots = showSnapshots;
        s.showOld = showOld;
        s.closeOnLaunch = closeOnLaunch;
        s.hideOnLaunch = hideOnLaunch;
        s.downloadThreads = downloadThreads;
        s.msClientId = msClientId;
        s.serverAddress = serverAddress;
        s.serverPort = serverPort;
        s.language = language;
        s.narrator = narrator;
        s.gameLanguage = gameLanguage;
        s.measurePerformance = measurePerformance;
        s.saveGameLogs = saveGameLogs;
        return s;
    }

    /** Ефективний корінь гри: явний шлях або корінь лаунчера. */
    public Path resolvedGameDir() {
        // A null or blank gameDir both mean the launcher root.
        if (gameDir != null && !gameDir.isBlank()) {
            return Path.of(gameDir);
        }
        return Dirs.root();
    }

    public static Settings load() {
        Settings s = new Settings();
        Path file = Dirs.settingsFile();
        // A missing file yields defaults and writes nothing; the file only appears after the first
        // save().
        if (!Files.isRegularFile(file)) return s;
        try {
            // Fields are filled in place. If parsing or any read throws, fields assigned before
            // the failure keep their file values and the rest keep defaults.
            Json j = Json.parse(Dirs.readString(file));
            s.gameDir = j.get("gameDir").string(s.gameDir);
            s.javaPath = j.get("javaPath").string(s.javaPath);
            s.autoJava = j.get("autoJava").asBool(s.autoJava);
            s.ramMb = j.get("ramMb").asInt(s.ramMb);
            s.jvmArgs = j.get("jvmArgs").string(s.jvmArgs);
            s.windowWidth = j.get("windowWidth").asInt(s.windowWidth);
            s.windowHeight = j.get("windowHeight").asInt(s.windowHeight);
            s.fullscreen = j.get("fullscreen").asBool(s.fullscreen);
            s.lastVersion = j.get("lastVersion").string(s.lastVersion);
            s.showSnapshots = j.get("showSnapshots").asBool(s.showSnapshots);
            s.showOld = j.get("showOld").asBool(s.showOld);
            s.closeOnLaunch = j.get("closeOnLaunch").asBool(s.closeOnLaunch);
            s.hideOnLaunch = j.get("hideOnLaunch").asBool(s.hideOnLaunch);
            // Clamped to 1–32 even when the file holds a larger or negative value.
            s.downloadThreads = Math.max(1,
                    Math.min(32, j.get("downloadThreads").asInt(s.downloadThreads)));
            s.msClientId = j.get("msClientId").string(s.msClientId);
            s.serverAddress = j.get("serverAddress").string(s.serverAddress);
            s.serverPort = j.get("serverPort").string(s.serverPort);
            s.profileName = j.get("profileName").string("");
            s.profileEmail = j.get("profileEmail").string("");
            s.profileCreated = j.get("profileCreated").asLong(0);
            s.profileId = j.get("profileId").string("");
            s.profileNameChanged = j.get("profileNameChanged").asLong(0);
            // Старий формат профілю: коди переносяться в legacyProfileCodes,
            // а ідентифікатор і адреса скидаються.
            if (j.has("profileGuestId") || j.has("profileEmailChecked")) {
                // This must run after profileId is read, so the old id is moved into
                // legacyProfileCodes before being cleared. save() writes neither these codes nor
                // the old keys, so the migration happens only once per old file.
                String guestId = j.get("profileGuestId").string("");
                if (!guestId.isBlank()) s.legacyProfileCodes.add(guestId);
                if (!s.profileId.isBlank()) s.legacyProfileCodes.add(s.profileId);
                s.profileId = "";
                s.profileEmail = "";
            }
            s.language = j.get("language").string(s.language);
            s.accent = j.get("accent").string(s.accent);
            s.accentChosen = j.get("accentChosen").asBool(false);
            s.theme = j.get("theme").string(s.theme);
            s.updateUrl = j.get("updateUrl").string("");
            s.updateOnStart = j.get("updateOnStart").asBool(true);
            // «green» без явного вибору користувача стає автоматичним
            if (!s.accentChosen && "green".equals(s.accent)) s.accent = "auto";
            s.launcherX = j.get("launcherX").asInt(-1);
            s.launcherY = j.get("launcherY").asInt(-1);
            s.launcherWidth = j.get("launcherWidth").asInt(0);
            s.launcherHeight = j.get("launcherHeight").asInt(0);
            s.launcherMaximized = j.get("launcherMaximized").asBool(false);
            s.lastTab = j.get("lastTab").string(s.lastTab);
            // Clamped to 200–50000, the range stated on the field.
            s.consoleLines = Math.max(200,
                    Math.min(50000, j.get("consoleLines").asInt(s.consoleLines)));
            s.saveGameLogs = j.get("saveGameLogs").asBool(s.saveGameLogs);
            s.measurePerformance = j.get("measurePerformance").asBool(true);
            s.cloudDir = j.get("cloudDir").string("");
            // Negative values become 0. No upper bound is applied.
            s.cloudEveryHours = Math.max(0, j.get("cloudEveryHours").asInt(0));
            s.cloudAfterGame = j.get("cloudAfterGame").asBool(false);
            // Both backup counts are clamped to 1–50.
            s.cloudKeep = Math.max(1, Math.min(50, j.get("cloudKeep").asInt(5)));
            s.cloudServers = j.get("cloudServers").asBool(true);
            s.cloudLast = j.get("cloudLast").asLong(0);
            s.autoLaunch = j.get("autoLaunch").asBool(s.autoLaunch);
            s.multipleGames = j.get("multipleGames").asBool(true);
            s.trayNotices = j.get("trayNotices").asBool(true);
            s.checkModUpdates = j.get("checkModUpdates").asBool(true);
            s.worldBackupOnLaunch = j.get("worldBackupOnLaunch").asBool(false);
            s.worldBackupKeep = Math.max(1,
                Math.min(50, j.get("worldBackupKeep").asInt(s.worldBackupKeep)));
            s.quietMode = j.get("quietMode").asBool(false);
            s.dynamicTheme = j.get("dynamicTheme").asBool(false);
            s.dynamicMode = j.get("dynamicMode").string(s.dynamicMode);
            s.weatherScene = j.get("weatherScene").string(s.weatherScene);
            // Старий прапорець weatherEffects: вимкнений переноситься у вимкнену погоду,
            // якщо weatherScene ще не записано
            if (!j.get("weatherEffects").asBool(true) && !j.get("weatherScene").exists())
                s.weatherScene = WEATHER_OFF;
            s.weatherCity = j.get("weatherCity").string("");
            s.weatherLat = j.get("weatherLat").asDouble(0);
            s.weatherLon = j.get("weatherLon").asDouble(0);
            s.weatherPlace = j.get("weatherPlace").string("");
            s.narrator = j.get("narrator").string(s.narrator);
            s.gameLanguage = j.get("gameLanguage").asBool(s.gameLanguage);
            s.proxyType = j.get("proxyType").string(s.proxyType);
            s.proxyHost = j.get("proxyHost").string(s.proxyHost);
            s.proxyPort = j.get("proxyPort").asInt(0);
            s.proxyUser = j.get("proxyUser").string(s.proxyUser);
            s.proxyPassword = j.get("proxyPassword").string(s.proxyPassword);
            s.encryptAccounts = j.get("encryptAccounts").asBool(s.encryptAccounts);
            Json played = j.get("playedAt");
            // Zero or negative timestamps are dropped. The 60-entry cap is enforced only by
            // markPlayed, not here.
            for (String key: played.keys()) {
                long at = played.get(key).asLong(0);
                if (at > 0) s.playedAt.put(key, at);
            }
        } catch (IOException | RuntimeException e) {
            // Errors are printed and the file is kept in a copy. The caller still gets a usable
            // Settings.
            System.err.println(Lang.t("Не вдалося прочитати налаштування: ") + e.getMessage());
            Dirs.keepCopy(file);
        }
        return s;
    }

    public void save() {
        Json j = Json.object()
                .put("gameDir", gameDir)
                .put("javaPath", javaPath)
                .put("autoJava", autoJava)
                .put("ramMb", ramMb)
                .put("jvmArgs", jvmArgs)
                .put("windowWidth", windowWidth)
                .put("windowHeight", windowHeight)
                .put("fullscreen", fullscreen)
                .put("lastVersion", lastVersion)
                .put("showSnapshots", showSnapshots)
                .put("showOld", showOld)
                .put("closeOnLaunch", closeOnLaunch)
                .put("hideOnLaunch", hideOnLaunch)
                .put("downloadThreads", downloadThreads)
                .put("msClientId", msClientId)
                .put("serverAddress", serverAddress)
                .put("serverPort", serverPort);
        // legacyProfileCodes is deliberately not among the saved keys.
        j.put("profileName", profileName)
                .put("profileEmail", profileEmail)
                .put("profileCreated", profileCreated)
                .put("profileId", profileId)
                .put("profileNameChanged", profileNameChanged);
        j.put("language", language)
                .put("accent", accent)
                .put("accentChosen", accentChosen)
                .put("theme", theme)
                .put("updateUrl", updateUrl)
                .put("updateOnStart", updateOnStart)
                .put("launcherX", launcherX)
                .put("launcherY", launcherY)
                .put("launcherWidth", launcherWidth)
                .put("launcherHeight", launcherHeight)
                .put("launcherMaximized", launcherMaximized)
                .put("lastTab", lastTab)
                .put("consoleLines", consoleLines)
                .put("saveGameLogs", saveGameLogs)
                .put("measurePerformance", measurePerformance)
                .put("cloudDir", cloudDir)
                .put("cloudEveryHours", cloudEveryHours)
                .put("cloudAfterGame", cloudAfterGame)
                .put("cloudKeep", cloudKeep)
                .put("cloudServers", cloudServers)
                .put("cloudLast", cloudLast)
                .put("autoLaunch", autoLaunch)
                .put("multipleGames", multipleGames)
                .put("trayNotices", trayNotices)
                .put("checkModUpdates", checkModUpdates)
                .put("worldBackupOnLaunch", worldBackupOnLaunch)
                .put("worldBackupKeep", worldBackupKeep)
                .put("quietMode", quietMode)
                .put("dynamicTheme", dynamicTheme)
                .put("dynamicMode", dynamicMode)
                .put("weatherScene", weatherScene)
                .put("weatherCity", weatherCity)
                .put("weatherLat", weatherLat)
                .put("weatherLon", weatherLon)
                .put("weatherPlace", weatherPlace)
                .put("narrator", narrator)
                .put("gameLanguage", gameLanguage)
                .put("proxyType", proxyType)
                .put("proxyHost", proxyHost)
                .put("proxyPort", proxyPort)
                .put("proxyUser", proxyUser)
                .put("proxyPassword", proxyPassword)
                .put("encryptAccounts", encryptAccounts);
        // Written as a nested object in the map's iteration order, i.e. oldest first.
        Json played = Json.object();
        for (var entry: playedAt.entrySet()) played.put(entry.getKey(), entry.getValue());
        j.put("playedAt", played);
        try {
            // A failed write is only printed. Callers such as markPlayed are not told, and the
            // in-memory values stay as they are.
            Dirs.writeString(Dirs.settingsFile(), j.pretty());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти налаштування: ") + e.getMessage());
        }
    }
}
