package renvotor.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.Secrets;

/**
 * Список облікових записів із відміткою активного. Зберігається у
 * {@code Dirs.accountsFile()} — щоб вхід пережив перезапуск лаунчера.
 */
public final class Accounts {

    private final List<Account> list = new ArrayList<>();
    private String activeId = "";

    public List<Account> all() { return list; }

    public Account active() {
        for (Account a : list) if (a.id.equals(activeId)) return a;
        // An empty or unmatched activeId falls back to the first entry. The result is null only
        // when the list is empty.
        return list.isEmpty() ? null : list.get(0);
    }

    public void setActive(Account a) {
        this.activeId = a == null ? "" : a.id;
        save();
    }

    /** Додає запис (або замінює такий самий), роблячи його активним. */
    public void add(Account acc) {
        // той самий вхід замінює старий запис
        list.removeIf(a -> a.type.equals(acc.type)
                && (a.uuid.equalsIgnoreCase(acc.uuid) || a.name.equalsIgnoreCase(acc.name)));
        // The removeIf above drops entries of the same type whose uuid or name matches ignoring
        // case. Re-adding a login therefore replaces it instead of duplicating it.
        list.add(acc);
        activeId = acc.id;
        save();
    }

    public void remove(Account acc) {
        list.remove(acc);
        // Removing the active entry makes the first remaining one active.
        if (acc.id.equals(activeId)) activeId = list.isEmpty() ? "" : list.get(0).id;
        save();
    }

    // ---- Збереження ----

    private boolean encrypt = true;

    /** Чи тримати токени на диску зашифрованими; при зміні файл одразу перезаписується. */
    public void setEncrypt(boolean encrypt) { if (this.encrypt != encrypt) { this.encrypt = encrypt; save(); } }

    private static java.nio.file.Path keyFile() { return Dirs.root().resolve("accounts.key"); }

    public static Accounts load() {
        Accounts a = new Accounts();
        Path f = Dirs.accountsFile();
        if (!Files.isRegularFile(f)) return a;
        try {
            String raw = Dirs.readString(f);
            // A plain-text file stays plain until setEncrypt asks otherwise. With no file, encrypt
            // stays true.
            a.encrypt = Secrets.isEncrypted(raw); // формат зберігаємо той, у якому файл уже лежить
            Json j = Json.parse(Secrets.decrypt(raw, keyFile()));
            a.activeId = j.get("active").string("");
            for (Json entry : j.get("accounts")) a.list.add(Account.fromJson(entry));
        } catch (IOException | RuntimeException e) {
            // Entries parsed before a failure stay in the list, and the next save writes only
            // those; the file as it was is kept in a copy.
            System.err.println(Lang.t("Не вдалося прочитати акаунти: ") + e.getMessage());
            Dirs.keepCopy(f);
        }
        return a;
    }

    /**
     * Every change calls this, and it rewrites the whole file.
     */
    public void save() {
        Json arr = Json.array();
        for (Account a : list) arr.add(a.toJson());
        Json root = Json.object().put("active", activeId).put("accounts", arr);
        try {
            Path f = Dirs.accountsFile();
            String text = root.pretty();
            Dirs.writeString(f, encrypt ? Secrets.encrypt(text, keyFile()) : text);
            // файл із токенами — лише для власника
            Secrets.restrictToOwner(f);
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти акаунти: ") + e.getMessage());
        }
    }
}
