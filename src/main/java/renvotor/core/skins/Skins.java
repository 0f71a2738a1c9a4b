/*
 * Keeps a list of skins and a map from account id to skin id in memory and writes both into one
 * JSON document through save() after every change; load() rebuilds them from that document. Adding
 * a skin passes the image or file through SkinImport, writes the texture file, and only then
 * records the entry. The static lookups fetch a player's texture or arm model from the public
 * Mojang profile services. upload and resetOnline call the Minecraft services API with the
 * account's bearer token, then update the local choice through choose, which also saves.
 */
package renvotor.core.skins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import renvotor.auth.Account;
import renvotor.core.Dirs;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Бібліотека скінів: файли текстур у каталозі скінів плюс JSON зі списком
 * скінів і вибраним скіном для кожного акаунта.
 */
public final class Skins {

    /**
     * Kept in insertion order; all() hands out a separate sorted list, so sorting or editing that
     * list leaves this one untouched.
     */
    private final List<Skin> all = new ArrayList<>();

    /** accountId → skinId. */
    private final Map<String, String> chosen = new LinkedHashMap<>();

    public List<Skin> all() {
        List<Skin> list = new ArrayList<>(all);
        // Newest first, because b is compared with a: a skin added at 200 comes before one added
        // at 100.
        list.sort((a, b) -> Long.compare(b.added, a.added));
        return list;
    }

    /**
     * Linear scan by id. A null id, such as a missing key in chosen, matches nothing because
     * equals(null) is false, so the result is null.
     */
    public Skin find(String id) {
        for (Skin skin : all) {
            if (skin.id.equals(id)) {
                return skin;
            }
        }
        return null;
    }

    public Skin chosenFor(Account account) {
        if (account == null) {
            return null;
        }
        // The stored id can outlive its skin when load dropped an entry whose texture file was
        // missing; find then yields null.
        return find(chosen.get(account.id));
    }

    public void choose(Account account, Skin skin) {
        if (account == null) {
            return;
        }
        // A null skin clears the account's choice. resetOnline relies on this.
        if (skin == null) {
            chosen.remove(account.id);
        } else {
            chosen.put(account.id, skin.id);
        }
        save();
    }

    /** Додає скін із зображення. */
    public Skin add(BufferedImage image, String name, String source, Skin.Model model)
            throws IOException {
        return store(SkinImport.prepare(image), name, source, model);
    }

    /** Додає скін із файла; назва — ім'я файла без розширення. */
    public Skin addFile(Path file) throws IOException {
        SkinImport.Prepared prepared = SkinImport.read(file);
        // Strips a final extension of three or four letters: "steve.png" becomes "steve" and
        // "a.b.jpeg" becomes "a.b"; "skin.7z" is left whole.
        String name = file.getFileName().toString().replaceFirst("\\.[A-Za-z]{3,4}$", "");
        // Passing a null model makes store take the model that SkinImport worked out.
        return store(prepared, name, Lang.t("файл"), null);
    }

    private Skin store(SkinImport.Prepared prepared, String name, String source,
                       Skin.Model model) throws IOException {
        Skin skin = new Skin();
        // A null or blank name gets the localized default; any other name is trimmed.
        skin.name = name == null || name.isBlank() ? Lang.t("Скін") : name.trim();
        String notice = prepared.note();
        skin.source = source == null ? "" : source;
        if (!notice.isBlank()) {
            // A non-blank import note is joined to the source: source "файл" with note "N" gives
            // "файл  ·  N", and an empty source gives just "N".
            skin.source = skin.source.isBlank() ? notice : skin.source + "  ·  " + notice;
        }
        skin.model = model == null ? prepared.model() : model;

        // The texture is written before the entry is added, so a failed write throws with the list
        // and the JSON unchanged.
        Files.createDirectories(Dirs.skins());
        SkinImport.write(prepared.texture(), skin.file());

        all.add(skin);
        save();
        return skin;
    }

    public BufferedImage image(Skin skin) throws IOException {
        BufferedImage image = ImageIO.read(skin.file().toFile());
        if (image == null) {
            throw new IOException(Lang.t("Скін не читається: ") + skin.file());
        }
        return image;
    }

    public void remove(Skin skin) {
        all.remove(skin);
        // Removes, through the values view, every account's choice that points at this skin, not
        // only the first one.
        chosen.values().removeIf(id -> id.equals(skin.id));
        try {
            Files.deleteIfExists(skin.file());
        } catch (IOException ignored) {
            // запис однаково прибираємо, навіть якщо файл не видалився
        }
        save();
    }

    public void rename(Skin skin, String name) {
        // Unlike store, a null name here becomes an empty string rather than the default name.
        skin.name = name == null ? "" : name.trim();
        save();
    }

    public void setModel(Skin skin, Skin.Model model) {
        skin.model = model;
        save();
    }

    // ------------------------------------------------------------------
    // Онлайн: скіни гравців Mojang і вивантаження на акаунт
    // ------------------------------------------------------------------

    /** Текстура скіна гравця за ніком. */
    public static BufferedImage byNick(String nick) throws IOException {
        // The trimmed nick is URL-encoded so spaces or symbols cannot break the path.
        Json player = Http.getJson("https://api.mojang.com/users/profiles/minecraft/"
                + URLEncoder.encode(nick.trim(), StandardCharsets.UTF_8));
        // A missing or empty id field is treated as an unknown player.
        String uuid = player.get("id").string("");
        if (uuid.isBlank()) {
            throw new IOException(Lang.t("Гравця з таким ніком немає: ") + nick);
        }
        return byUuid(uuid);
    }

    /** Текстура скіна гравця за UUID. */
    public static BufferedImage byUuid(String uuid) throws IOException {
        Json profile = Http.getJson("https://sessionserver.mojang.com/session/minecraft/profile/"
                + uuid.replace("-", ""));
        // Only the first "textures" property counts. The break after it means a blank URL or an
        // unreadable image ends the loop and falls through to the exception.
        for (Json property : profile.get("properties")) {
            if (!"textures".equals(property.get("name").string(""))) {
                continue;
            }
            // value — JSON, закодований у base64
            String json = new String(Base64.getDecoder().decode(property.get("value").string("")),
                    StandardCharsets.UTF_8);
            String url = Json.parse(json).get("textures").get("SKIN").get("url").string("");
            if (!url.isBlank()) {
                // ImageIO.read returns null when no reader recognises the downloaded bytes.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(Http.bytes(url)));
                if (image != null) {
                    return image;
                }
            }
            break;
        }
        throw new IOException(Lang.t("У цього гравця немає власного скіна"));
    }

    /** Модель рук скіна гравця; за будь-якої помилки — класична. */
    public static Skin.Model modelOf(String uuid) {
        // A network error, bad JSON, bad base64, or a profile with no textures property all end in
        // CLASSIC. "SLIM" in any letter case gives SLIM.
        try {
            Json profile = Http.getJson("https://sessionserver.mojang.com/session/minecraft/profile/"
                    + uuid.replace("-", ""));
            for (Json property : profile.get("properties")) {
                if (!"textures".equals(property.get("name").string(""))) {
                    continue;
                }
                String json = new String(Base64.getDecoder().decode(property.get("value").string("")),
                        StandardCharsets.UTF_8);
                String model = Json.parse(json).get("textures").get("SKIN").get("metadata")
                        .get("model").string("");
                return "slim".equalsIgnoreCase(model) ? Skin.Model.SLIM : Skin.Model.CLASSIC;
            }
        } catch (IOException | RuntimeException ignored) {
            // лишаємо класичну модель
        }
        return Skin.Model.CLASSIC;
    }

    /**
     * Вивантажує скін на Microsoft-акаунт і робить його вибраним;
     * повертає посилання на активний скін.
     */
    public String upload(Account account, Skin skin) throws IOException {
        // Only Microsoft accounts carry a token these endpoints accept, so others are rejected
        // before any file is read.
        if (account == null || !account.isMicrosoft()) {
            throw new IOException(Lang.t("Вивантажити скін можна лише для Microsoft-акаунта"));
        }
        byte[] png = Files.readAllBytes(skin.file());
        // Multipart POST with a variant field and the PNG as part "file". Any model other than
        // SLIM, null included, is sent as "classic".
        Json response = Json.parse(Http.postFile(
                "https://api.minecraftservices.com/minecraft/profile/skins",
                Http.form("variant", skin.model == Skin.Model.SLIM ? "slim" : "classic"),
                "file", "skin.png", png, "image/png",
                "Authorization", "Bearer " + account.accessToken));

        // If the response names no active skin, account.skinUrl keeps its old value and the empty
        // string is returned. Only the skin library is saved here, not the account.
        String url = skinUrlIn(response);
        if (!url.isBlank()) {
            account.skinUrl = url;
        }
        choose(account, skin);
        return url;
    }

    /** Скидає онлайн-скін акаунта до типового. */
    public void resetOnline(Account account) throws IOException {
        if (account == null || !account.isMicrosoft()) {
            throw new IOException(Lang.t("Вивантажити скін можна лише для Microsoft-акаунта"));
        }
        Http.delete("https://api.minecraftservices.com/minecraft/profile/skins/active",
                "Authorization", "Bearer " + account.accessToken);
        // After the remote reset the local choice is cleared too, and choose saves it.
        choose(account, null);
    }

    /** Посилання на активний скін із відповіді сервісу. */
    private static String skinUrlIn(Json response) {
        // Picks the first entry whose state is ACTIVE in any letter case; an empty string means
        // none was found.
        for (Json skin : response.get("skins")) {
            if ("ACTIVE".equalsIgnoreCase(skin.get("state").string(""))) {
                return skin.get("url").string("");
            }
        }
        return "";
    }

    // ------------------------------------------------------------------
    // Збереження
    // ------------------------------------------------------------------

    public static Skins load() {
        Skins skins = new Skins();
        Path file = Dirs.skinsFile();
        // No file yet means a fresh, empty library, not an error.
        if (!Files.isRegularFile(file)) {
            return skins;
        }
        try {
            Json json = Json.parse(Dirs.readString(file));
            for (Json j : json.get("skins")) {
                Skin skin = Skin.fromJson(j);
                // Entries whose texture file is gone are skipped, but their ids can still appear
                // in chosen.
                if (Files.isRegularFile(skin.file())) {
                    skins.all.add(skin);
                }
            }
            Json given = json.get("chosen");
            for (String accountId : given.keys()) {
                skins.chosen.put(accountId, given.get(accountId).string(""));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати бібліотеку скінів: ") + e.getMessage());
            // On a failed parse, whatever was read before the error is kept and the file goes to
            // Dirs.keepCopy, so the next save does not silently replace it.
            Dirs.keepCopy(file);
        }
        return skins;
    }

    /**
     * Rebuilds the whole document from memory each time. Failures are only printed, so callers of
     * choose, rename and the others never see a save error.
     */
    public void save() {
        Json skins = Json.array();
        for (Skin skin : all) {
            skins.add(skin.toJson());
        }
        Json chosenNode = Json.object();
        for (Map.Entry<String, String> entry : chosen.entrySet()) {
            chosenNode.put(entry.getKey(), entry.getValue());
        }
        try {
            Json document = Json.object()
                    .put("skins", skins)
                    .put("chosen", chosenNode);
            Dirs.writeString(Dirs.skinsFile(), document.pretty());
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти бібліотеку скінів: ") + e.getMessage());
        }
    }
}
