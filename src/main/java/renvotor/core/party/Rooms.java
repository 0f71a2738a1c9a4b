package renvotor.core.party;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.server.PortMapper;
import renvotor.util.Lang;

/** Стан кімнати: чи я в ній, чи я господар, хто в кімнаті, чи відкрито світ. */
public final class Rooms {

    /** Учасник; owner — господар кімнати. */
    public record Member(String nick, boolean owner) { }

    /** Поточна кімната. */
    private Invite room;
    private boolean owner;
    /** Чи відкрито світ для входу. */
    private boolean open;
    /** Прокинутий порт або 0. */
    private int forwarded;
    private final List<Member> members = new ArrayList<>();
    /** Відомі кімнати друзів за їхнім id. */
    private final Map<String, Invite> friendsRooms = new LinkedHashMap<>();

    public Invite room() { return room; }

    public boolean inRoom() { return room != null; }

    public boolean owner() { return owner; }

    public boolean open() { return open; }

    public List<Member> members() { return new ArrayList<>(members); }

    public int count() { return members.size(); }

    /** Чи в кімнаті вже немає вільних місць. */
    public boolean full() { return room != null && members.size() >= room.max(); }

    /** Відомі кімнати друзів. */
    public List<Invite> friendsRooms() { return new ArrayList<>(friendsRooms.values()); }

    /** Запам'ятати кімнату друга; запрошення без id ігнорується. */
    public void noteFriendRoom(Invite invite) {
        if (invite == null || invite.roomId() == null) return;
        friendsRooms.put(invite.roomId(), invite);
    }

    /** Забути всі кімнати друзів. */
    public void forgetFriendRooms() { friendsRooms.clear(); }

    /** Створити кімнату самому. */
    public Invite create(Invite invite, String host) {
        room = invite;
        owner = true;
        open = false;
        members.clear();
        // A blank host falls back to the localized "you". The creator is the only member and is
        // the owner.
        members.add(new Member(host == null || host.isBlank() ? Lang.t("ви") : host, true));
        return room;
    }

    /** Увійти в кімнату за запрошенням. */
    public void join(Invite invite, String self) {
        room = invite;
        owner = false;
        // The world counts as open only when the invite has a port above 0 and a non-blank
        // address.
        open = invite.lanPort() > 0 && !invite.address().isBlank();
        members.clear();
        // Members are rebuilt as exactly two entries, the host as owner first and then self.
        members.add(new Member(invite.host() == null || invite.host().isBlank()
                ? Lang.t("господар") : invite.host(), true));
        members.add(new Member(self == null || self.isBlank() ? Lang.t("ви") : self, false));
    }

    /** Відкрити світ на порті, прокинути порт і повернути адресу для запрошень;
     *  порожній рядок, якщо адреса невідома або я не господар. */
    public String openWorld(int lanPort, String address, Consumer<String> out) {
        if (room == null || !owner) return "";
        // Any earlier forward is released first, so at most one port is forwarded at a time.
        closeForward(out);
        // forwarded is set before the address check, so closeWorld or leave still release it when
        // this returns an empty string. If mapping fails it stays 0.
        if (PortMapper.open(lanPort, "RenvoTor room", out) != null) forwarded = lanPort;
        String hostAddress = address == null || address.isBlank() ? PortMapper.externalIp() : address;
        if (hostAddress == null || hostAddress.isBlank()) return "";
        String serverAddress = hostAddress + ":" + lanPort;
        // Only the address and LAN port change. For example, host "h" and port 25565 give
        // "h:25565".
        room = new Invite(room.name(), room.versionId(), room.loader(), room.loaderVersion(),
                serverAddress, room.modsUrl(), room.mods(), room.host(), room.roomId(), lanPort, room.max());
        open = true;
        return serverAddress;
    }

    /** Закрити світ і прибрати прокинутий порт. */
    public void closeWorld(Consumer<String> out) {
        closeForward(out);
        open = false;
    }

    private void closeForward(Consumer<String> out) {
        if (forwarded > 0) {
            PortMapper.close(forwarded, out);
            forwarded = 0;
        }
    }

    /** Покинути кімнату. */
    public void leave(Consumer<String> out) {
        closeForward(out);
        room = null;
        owner = false;
        open = false;
        members.clear();
    }

    /** Повідомлення гри про вхід і вихід гравця. */
    private static final Pattern JOINED = Pattern.compile("^([A-Za-z0-9_.]{1,16}) joined the game$");
    /**
     * Nicks are 1 to 16 letters, digits, underscores or dots. "Steve joined the game" adds Steve,
     * while longer nicks or other characters never match.
     */
    private static final Pattern LEFT = Pattern.compile("^([A-Za-z0-9_.]{1,16}) left the game$");

    /** Бере рядок з лога гри і додає/прибирає учасника кімнати. Повертає
     *  true лише коли склад кімнати змінився. */
    public boolean noteGameLine(String line) {
        // Game lines are ignored outside a room.
        if (room == null || line == null) return false;
        String text = tail(line);
        if (text.isEmpty()) return false;
        Matcher m = JOINED.matcher(text);
        if (m.matches()) return add(m.group(1));
        m = LEFT.matcher(text);
        if (m.matches()) return remove(m.group(1));
        return false;
    }

    /** Текст повідомлення після префікса лога; порожній рядок для інших
     *  рядків, що починаються з "[". */
    private static String tail(String line) {
        String text = line;
        // "[CHAT] " is checked first, so a chat line that also contains "]: " is cut at the chat
        // marker. Otherwise the text after the first "]: " is used, and for a line as LogXml
        // formats it, "[thread/LEVEL] text", the text after the first "] ".
        int idx = text.indexOf("[CHAT] ");
        if (idx >= 0) {
            text = text.substring(idx + "[CHAT] ".length());
        } else if ((idx = text.indexOf("]: ")) >= 0) {
            text = text.substring(idx + "]: ".length());
        } else if (text.startsWith("[")) {
            // Any other line starting with "[" without a "] " is dropped whole, so it can never
            // match a join or leave pattern.
            if ((idx = text.indexOf("] ")) < 0) return "";
            text = text.substring(idx + "] ".length());
        }
        return text.trim();
    }

    /** Додати учасника. */
    public boolean add(String nick) {
        // Duplicates are found ignoring case, so "steve" is not added after "Steve".
        if (nick == null || nick.isBlank() || has(nick)) return false;
        members.add(new Member(nick, false));
        return true;
    }

    /** Прибрати учасника; господаря не чіпаємо. */
    public boolean remove(String nick) {
        // Only the first non-owner match, compared ignoring case, is removed. The host stays even
        // on a matching "left" line.
        for (Member member : new ArrayList<>(members)) {
            if (!member.owner() && member.nick().equalsIgnoreCase(nick)) {
                members.remove(member);
                return true;
            }
        }
        return false;
    }

    public boolean has(String nick) {
        for (Member member : members) {
            if (member.nick().equalsIgnoreCase(nick)) return true;
        }
        return false;
    }
}
