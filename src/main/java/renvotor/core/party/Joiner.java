package renvotor.core.party;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.InstalledMods;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Приймає запрошення: створює (або оновлює) профіль з тією самою версією й
 * модами, що у хоста.
 */
public final class Joiner {

    private Joiner() {
    }

    /**
     * Готує профіль до гри у кімнаті: назва, версія, лоадер і мод-склад — точно
     * від хоста. Якщо профіль із такою назвою вже є — оновлює його (моди докачує
     * {@link #downloadMods}, наявні пропускає).
     */
    public static Profile prepare(Invite invite, Profiles profiles, Settings settings, VersionIndex index,
                                  Progress progress) throws IOException {
        Profile profile = find(profiles, invite);
        if (profile == null) {
            profile = new Profile();
            profile.name = uniqueName(profiles, invite.name());
            profiles.add(profile);
        }
        profile.versionId = invite.versionId();
        profile.loader = invite.loader();
        profile.loaderVersion = invite.loaderVersion();
        // Лоадер хоста, якого тут ще нема, ставимо так само, як при створенні збірки.
        if (profile.loaderKind() != LoaderKind.VANILLA
                && !Files.isRegularFile(Dirs.version(profile.versionId).resolve(profile.versionId + ".json"))) {
            profile.versionId = Loaders.install(profile.loaderKind(), InstalledMods.gameVersion(profile),
                    profile.loaderVersion, index, settings, progress);
        }
        // Адреса з коду — «хост:порт» (Rooms.openWorld): хост і порт ідуть у різні поля.
        int colon = invite.address().lastIndexOf(':');
        profile.serverAddress = colon < 0 ? invite.address() : invite.address().substring(0, colon);
        profile.serverPort = colon < 0 ? "" : invite.address().substring(colon + 1);
        if (profile.gameDir == null || profile.gameDir.isBlank()) {
            profile.gameDir = Dirs.root().resolve("profiles").resolve(folderName(profile.name)).toString();
        }
        Files.createDirectories(Path.of(profile.gameDir));
        profiles.save();

        if (!invite.modsUrl().isBlank()) downloadMods(invite, profile, settings, progress);
        return profile;
    }

    private static Profile find(Profiles profiles, Invite invite) {
        for (Profile p : profiles.all()) {
            if (invite.name().equals(p.name)) return p;
        }
        return null;
    }

    /** Назва зайнята — додаємо номер, щоб не перезатерти чужий профіль. */
    private static String uniqueName(Profiles profiles, String wanted) {
        String base = wanted == null || wanted.isBlank() ? Lang.t("Паті") : wanted;
        String out = base;
        for (int i = 2; taken(profiles, out); i++) out = base + " " + i;
        return out;
    }

    private static boolean taken(Profiles profiles, String name) {
        for (Profile p : profiles.all()) {
            if (name.equals(p.name)) return true;
        }
        return false;
    }

    private static String folderName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') sb.append(c);
        }
        return sb.isEmpty() ? "party" : sb.toString();
    }

    /** Тягне з сервера модів хоста все, чого в профілі ще нема. */
    static void downloadMods(Invite invite, Profile profile, Settings settings, Progress progress) throws IOException {
        Path modsDir = Path.of(profile.gameDir).resolve("mods");
        Files.createDirectories(modsDir);
        Json manifest;
        try {
            manifest = Http.getJson(invite.modsUrl());
        } catch (IOException e) {
            throw new IOException(Lang.t("Господар паті не роздає моди — можливо, він уже вимкнув паті. ")
                    + Lang.t("Версію встановлено, але моди доведеться взяти в нього самому."));
        }
        List<Json> files = new ArrayList<>();
        for (Json f : manifest.get("mods")) files.add(f);

        int done = 0;
        for (Json f : files) {
            String name = f.get("name").string("");
            long size = f.get("size").asLong(0);
            // Ім'я з мережі не має бути шляхом: таке не ставимо (path traversal).
            if (name.isBlank() || !name.toLowerCase(Locale.ROOT).endsWith(".jar")
                    || name.contains("/") || name.contains("\\") || name.contains("..")) continue;
            Path target = modsDir.resolve(name).normalize();
            if (!modsDir.normalize().equals(target.getParent())) continue;
            if (Files.isRegularFile(target) && size > 0 && Files.size(target) == size) {
                done++;
                continue;   // вже є — гостю не качати те саме
            }
            progress.status(Lang.t("Качаємо мод ") + name);
            Http.download(invite.modsUrl() + "/" + URLEncoder
                    .encode(name, StandardCharsets.UTF_8).replace("+", "%20"),
                    target, null, null);
            done += 1;
            progress.bytes(done, files.size());
        }
        progress.bytes(0L, 0L);
        progress.log(Lang.t("Модів у паті: ") + done);
    }

    /** Чи відомий лаунчеру завантажувач із запрошення. */
    public static boolean supported(Invite invite) {
        try {
            LoaderKind.valueOf(invite.loader());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
