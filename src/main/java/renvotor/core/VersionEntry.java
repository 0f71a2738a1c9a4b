package renvotor.core;

import java.nio.file.Files;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Lang;

/** Один запис зі списку версій (з маніфесту або локальний). */
public record VersionEntry(String id, String type, String url, String sha1, String releaseTime, boolean local) {

    /**
     * Only the exact string "release" counts. A null type makes every one of these checks false.
     */
    public boolean isRelease()  { return "release".equals(type); }
    public boolean isSnapshot() { return "snapshot".equals(type); }
    public boolean isOld()      { return type != null && type.startsWith("old_"); }
    public boolean isCustom()   { return "custom".equals(type); }

    /** Встановлено вже (є jar або локальний json). */
    public boolean installed() {
        // A jar alone marks any entry as installed. A json alone counts only for local entries,
        // because manifest versions still need their jar downloaded.
        return Files.isRegularFile(Dirs.version(id).resolve(id + ".jar"))
                || (local && Files.isRegularFile(Dirs.version(id).resolve(id + ".json")));
    }

    /** читабельний тип для UI */
    public String prettyType() {
        if (type == null) return "";
        return switch (type) {
            case "release" -> Lang.t("Реліз");
            case "snapshot" -> Lang.t("Снапшот");
            case "old_beta" -> "Beta";
            case "old_alpha" -> "Alpha";
            case "custom" -> {
                // для локальних — визначаємо завантажувач за id
                LoaderKind lk = LoaderKind.detect(id);
                // Custom entries take their label from the loader detected in the id. When no
                // loader is detected, the generic "own version" label is shown.
                yield lk == LoaderKind.VANILLA ? Lang.t("Своя версія") : lk.title;
            }
            default -> type;
        };
    }

    /** дата релізу у вигляді yyyy-MM-dd */
    public String shortDate() {
        // Takes the first 10 characters of an ISO timestamp. A null or shorter value gives "".
        if (releaseTime == null || releaseTime.length() < 10) return "";
        return releaseTime.substring(0, 10);
    }
}
