package renvotor.core.cloud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.Secrets;

/**
 * The credentials that tie this launcher to one account in the personal cabinet,
 * plus the sync bookkeeping that goes with them.
 *
 * The state is stored encrypted in cloud.json under the launcher's root directory,
 * and the file is restricted to its owner.
 */
public final class CloudLink {

    /** The id the cabinet issued for this computer. */
    public String deviceId = "";
    /** The device secret, sent together with the id. */
    public String secret = "";
    /** The short device code the cabinet names it by. */
    public String code = "";

    /** When the device was linked. */
    public long linkedAt;
    /** When the last sync ran. */
    public long lastSync;

    /** How far finished-game sessions have already been sent. */
    public long sessionsUpTo;
    /** The display name last pushed to the cabinet. */
    public String profileSent = "";
    /** When the game statistics were last sent. */
    public long gameStatsAt;
    /** Last known premium expiry. */
    public long premiumUntil;
    /** The site address the cabinet named. */
    public String siteUrl = "";

    /** Keys marked as having no cabinet, each with a timestamp; stored with the link. */
    public final Map<String, Long> noCabinet = new LinkedHashMap<>();

    /** True when this computer is signed in to an account. */
    public boolean linked() {
        // Both the id and the secret are required; the code alone does not make a link.
        return !deviceId.isBlank() && !secret.isBlank();
    }

    /** The header value that makes the cabinet see this device. */
    String authorization() {
        // The header value is "Device " followed by id and secret joined by a colon, so id "d1"
        // with secret "s" gives "Device d1:s".
        return "Device " + deviceId + ":" + secret;
    }

    /** Forget the device and the sync state bound to it. */
    public void forget() {
        deviceId = "";
        secret = "";
        code = "";
        linkedAt = 0;
        lastSync = 0;
        sessionsUpTo = 0;
        profileSent = "";
        gameStatsAt = 0;
        premiumUntil = 0;
        // The noCabinet marks are cleared with the device, while siteUrl is left as it was.
        noCabinet.clear();
    }

    private static Path file() {
        return Dirs.root().resolve("cloud.json");
    }

    private static Path keyFile() {
        return Dirs.root().resolve("accounts.key");
    }

    /** Read the link, or return an unlinked one if nothing has been saved yet. */
    public static CloudLink load() {
        CloudLink link = new CloudLink();
        Path file = file();
        // With no saved file this returns a fresh link that is not linked.
        if (!Files.isRegularFile(file)) return link;
        try {
            // The file is decrypted with the key held in accounts.key in the same root directory.
            Json json = Json.parse(Secrets.decrypt(Dirs.readString(file), keyFile()));
            link.deviceId = json.get("device").string("");
            link.secret = json.get("secret").string("");
            link.code = json.get("code").string("");
            link.linkedAt = json.get("linkedAt").asLong(0);
            link.lastSync = json.get("lastSync").asLong(0);
            link.sessionsUpTo = json.get("sessionsUpTo").asLong(0);
            link.profileSent = json.get("profileSent").string("");
            link.gameStatsAt = json.get("gameStatsAt").asLong(0);
            link.premiumUntil = json.get("premiumUntil").asLong(0);
            link.siteUrl = json.get("siteUrl").string("");
            Json noCabinet = json.get("noCabinet");
            for (String version : noCabinet.keys()) {
                link.noCabinet.put(version, noCabinet.get(version).asLong(0));
            }
        } catch (IOException | RuntimeException e) {
            // A broken link file is reported; whatever was read so far is kept.
            System.err.println(Lang.t("Не вдалося прочитати під'єднання до кабінету: ") + e.getMessage());
        }
        return link;
    }

    /** Save, replacing the previous contents, restricted to the current user. */
    public synchronized void save() {
        Json noCabinet = Json.object();
        // The map is copied in insertion order, since it is a LinkedHashMap.
        for (Map.Entry<String, Long> entry : this.noCabinet.entrySet()) {
            noCabinet.put(entry.getKey(), entry.getValue());
        }
        Json json = Json.object()
                .put("device", deviceId)
                .put("secret", secret)
                .put("code", code)
                .put("linkedAt", linkedAt)
                .put("lastSync", lastSync)
                .put("sessionsUpTo", sessionsUpTo)
                .put("profileSent", profileSent)
                .put("gameStatsAt", gameStatsAt)
                .put("premiumUntil", premiumUntil)
                .put("siteUrl", siteUrl)
                .put("noCabinet", noCabinet);
        try {
            Path file = file();
            Dirs.writeString(file, Secrets.encrypt(json.pretty(), keyFile()));
            // Access is narrowed after the encrypted contents have been written.
            Secrets.restrictToOwner(file);
        } catch (IOException | RuntimeException e) {
            // A failed save is only printed, so the caller is not told and the in-memory state
            // stays as it is.
            System.err.println(Lang.t("Не вдалося зберегти під'єднання до кабінету: ") + e.getMessage());
        }
    }
}
