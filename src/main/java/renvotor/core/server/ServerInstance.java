package renvotor.core.server;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;

import renvotor.core.Dirs;
import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * One server setup. Every field is plain; the DNS token is not written by {@link #toJson()}.
 */
public final class ServerInstance {
    /**
     * A fresh UUID per instance; fromJson keeps it only when the stored JSON has no "id".
     */
    public String id = UUID.randomUUID().toString();
    public String name = Lang.t("Мій сервер");
    /** Server kind ({@link LoaderKind} name): vanilla or a mod loader. */
    public String loader = LoaderKind.VANILLA.name();

    /** Version id, e.g. "1.20.4". */
    public String versionId = "";
    /** Loader version for a modded server; "" for vanilla. */
    public String loaderVersion = "";

    /** Whether to open the port on the router via UPnP. */
    public boolean upnp = true;
    public String customAddress = "";  // address typed in by the user
    public String autoAddress  = "";   // address found automatically
    public String workingLocalIp = ""; // LAN address that worked

    /** Dynamic-DNS provider ({@link DynamicDns.Provider} name); NONE = disabled. */
    public String  dnsProvider = DynamicDns.Provider.NONE.name();
    public String  dnsHost  = "";      // provider-specific host field (DuckDNS subdomain, etc.)
    public String  dnsUser  = "";      // provider username where relevant
    public String  dnsToken = "";      // provider token; not saved by toJson()

    public String dir = "";            // own folder; empty = servers/<sanitized name>
    public int    ramMb = 2048;
    public int    cpuCores = 0;        // 0 = auto, else explicit count
    public String priority = "normal";
    public String javaPath = "";       // empty = default runtime
    public String jvmArgs = "";
    public boolean eulaAccepted = false; // user accepted the EULA during creation
    public boolean backupBeforeStart = false; // snapshot the world before every start
    public int    backupKeep = 5;        // how many recent backups to keep
    public boolean autoRestart = false;   // revive the server if it crashes
    public boolean startWithLauncher = false; // start this server as soon as we open
    public boolean warnBeforeStart = true; // show "what server is this?" before starting
    public int     restartEveryHours = 0; // scheduled auto-restart interval (0 = off)
    public boolean restartWhenEmpty = true; // that restart waits for an empty server

    public int     backupEveryHours = 0; // scheduled auto-backup interval (0 = off)

    public int  hue = 210;             // card accent

    public long created = System.currentTimeMillis();
    public long lastStarted = 0;
    public long runningPid = 0;        // non-zero while the server is running

    /** This server's folder: its own {@link #dir}, falling back to the default servers/ path. */
    public Path path() {
        // A blank dir follows folderName(), so renaming the server also changes its default
        // folder.
        return dir == null || dir.isBlank() ? Dirs.root().resolve("servers").resolve(folderName()) : Path.of(dir);
    }

    public Path jar() { return path().resolve("server.jar"); }

    public LoaderKind loaderKind() {
        // An unrecognised loader name falls back to VANILLA instead of throwing.
        try { return LoaderKind.valueOf(loader); } catch (IllegalArgumentException e) { return LoaderKind.VANILLA; }
    }

    public DynamicDns.Provider dnsProviderKind() { return DynamicDns.Provider.of(dnsProvider); }

    /** The full public DNS host: the typed value plus the chosen zone when one is needed. */
    public String dnsFullHost() { return DynamicDns.fullHost(dnsProviderKind(), dnsHost); }

    /**
     * The loader line shown on the server card: the version alone for vanilla, otherwise
     * "version  ·  Loader" plus "#loaderVersion" for core loaders or the shortened build id for others.
     */
    public String versionText() {
        var k = loaderKind();
        if (k == LoaderKind.VANILLA) return versionId;
        // With no loader version the title stands alone, e.g. "1.20.4  ·  Title".
        if (loaderVersion == null || loaderVersion.isBlank()) return versionId + "  ·  " + k.title;
        // Core loaders show "#" plus the raw loader version; others drop the "<versionId>-"
        // prefix.
        String shown = k.isCore() ? "#" + loaderVersion : shortLoaderVersion();
        return versionId + "  ·  " + k.title + " " + shown;
    }

    /** The loader version without a leading "<versionId>-" prefix; others as-is. */
    private String shortLoaderVersion() {
        String prefix = versionId + "-";
        // Example: versionId "1.20.4" and loaderVersion "1.20.4-49.0.3" give "49.0.3"; "0.15.7"
        // stays "0.15.7".
        return loaderVersion.startsWith(prefix) ? loaderVersion.substring(prefix.length()) : loaderVersion;
    }

    /** Filesystem-safe folder name derived from the server name. */
    public String folderName() {
        String s = name == null ? "" : name.trim();
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // isLetterOrDigit is Unicode-aware, so non-Latin letters stay; all punctuation except
            // '-' and '_' is dropped.
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') b.append(c);
        }
        // Each inner space becomes its own hyphen: "My  Server!" gives "My--Server".
        String out = b.toString().trim().replace(' ', '-');
        if (out.isEmpty()) out = "server";
        // Capped at 40 chars, so names that differ only after that, or only in dropped characters,
        // share one folder.
        return out.length() > 40 ? out.substring(0, 40) : out;
    }

    /** "last started" label for the card. */
    public String lastStartedText() {
        if (lastStarted <= 0) return Lang.t("ще не запускався");
        // Counts whole 24-hour periods, not calendar days: started 23:00 and checked 01:00 gives
        // 0, "today". A clock set back also gives d <= 0.
        long d = (System.currentTimeMillis() - lastStarted) / 86_400_000L;
        if (d <= 0) return Lang.t("запускався сьогодні");
        if (d == 1) return Lang.t("запускався вчора");
        if (d < 7) return Lang.t("запускався ") + d + Lang.t(" дн. тому");
        // A week or more shows the local ISO date, e.g. "2024-03-05".
        return Instant.ofEpochMilli(lastStarted).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    public String memoryText() {
        // Locale.ROOT keeps a dot as decimal mark: 2048 gives "2.0", 3000 gives "2.9".
        return String.format(Locale.ROOT, "%.1f " + Lang.t("ГБ"), ramMb / 1024.0);
    }

    // ---------------- persistence ----------------

    public Json toJson() {
        // dnsToken is left out, so after a save and load it is "".
        return Json.object()
                .put("id", id).put("name", name).put("versionId", versionId)
                .put("loader", loader).put("loaderVersion", loaderVersion)
                .put("upnp", upnp)
                .put("customAddress", customAddress).put("autoAddress", autoAddress)
                .put("workingLocalIp", workingLocalIp)
                .put("dnsProvider", dnsProvider).put("dnsHost", dnsHost).put("dnsUser", dnsUser)
                .put("dir", dir)
                .put("ramMb", ramMb).put("cpuCores", cpuCores).put("priority", priority)
                .put("javaPath", javaPath).put("jvmArgs", jvmArgs)
                .put("eulaAccepted", eulaAccepted)
                .put("backupBeforeStart", backupBeforeStart).put("backupKeep", backupKeep)
                .put("autoRestart", autoRestart)
                .put("startWithLauncher", startWithLauncher)
                .put("warnBeforeStart", warnBeforeStart)
                .put("restartEveryHours", restartEveryHours)
                .put("restartWhenEmpty", restartWhenEmpty)
                .put("backupEveryHours", backupEveryHours)
                .put("hue", hue)
                .put("created", created).put("lastStarted", lastStarted)
                .put("runningPid", runningPid);
    }

    public static ServerInstance fromJson(Json j) {
        ServerInstance s = new ServerInstance();
        // Missing "id" or "created" keep the new instance's values: a fresh UUID and the load
        // time.
        s.id = j.get("id").string(s.id);
        s.name = j.get("name").string(s.name);
        s.versionId = j.get("versionId").string("");
        s.loader = j.get("loader").string(LoaderKind.VANILLA.name());
        s.loaderVersion = j.get("loaderVersion").string("");
        s.upnp = j.get("upnp").asBool(true);
        s.customAddress = j.get("customAddress").string("");
        s.autoAddress  = j.get("autoAddress").string("");
        s.workingLocalIp = j.get("workingLocalIp").string("");
        s.dnsProvider  = j.get("dnsProvider").string(DynamicDns.Provider.NONE.name());
        s.dnsHost = j.get("dnsHost").string("");
        s.dnsUser = j.get("dnsUser").string("");
        s.dir = j.get("dir").string("");
        // Loaded numbers are clamped: ramMb at least 512, cpuCores at least 0, backupKeep 1..50,
        // both hour intervals 0..168 (one week). hue is not clamped.
        s.ramMb = Math.max(512, j.get("ramMb").asInt(s.ramMb));
        s.cpuCores = Math.max(0, j.get("cpuCores").asInt(0));
        s.priority = j.get("priority").string("normal");
        s.javaPath = j.get("javaPath").string("");
        s.jvmArgs = j.get("jvmArgs").string("");
        s.eulaAccepted = j.get("eulaAccepted").asBool(false);
        s.backupBeforeStart = j.get("backupBeforeStart").asBool(false);
        s.backupKeep = Math.max(1, Math.min(50, j.get("backupKeep").asInt(5)));
        s.autoRestart = j.get("autoRestart").asBool(false);
        s.startWithLauncher = j.get("startWithLauncher").asBool(false);
        s.warnBeforeStart = j.get("warnBeforeStart").asBool(true);
        s.restartEveryHours = Math.max(0, Math.min(168, j.get("restartEveryHours").asInt(0)));
        s.restartWhenEmpty = j.get("restartWhenEmpty").asBool(true);
        s.backupEveryHours = Math.max(0, Math.min(168, j.get("backupEveryHours").asInt(0)));
        s.hue = j.get("hue").asInt(s.hue);
        s.created = j.get("created").asLong(s.created);
        s.lastStarted = j.get("lastStarted").asLong(0);
        // Restored as last saved; it is not checked against a live process here.
        s.runningPid = j.get("runningPid").asLong(0);
        return s;
    }
}
