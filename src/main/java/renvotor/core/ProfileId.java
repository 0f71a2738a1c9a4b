package renvotor.core;

/**
 * Номер профілю гравця з налаштувань.
 */
public final class ProfileId {
    private ProfileId() {}

    /** Формат: #, літера A, B або C, п'ять цифр, літера K, L або Y. */
    public static boolean valid(String s) {
        // matches() needs the whole string to fit, for example "#A12345K".
        return s != null && s.matches("#[ABC]\\d{5}[KLY]");
    }

    /** Наш номер, якщо він у налаштуваннях, інакше порожньо. */
    public static String current(Settings s) {
        return s == null ? "" : (valid(s.profileId) ? s.profileId : "");
    }

    /** Чи рахувати статистику: є номер профілю або хмара не налаштована. */
    public static boolean tracksStats(Settings s) {
        // This is false only when the cloud is configured and there is no valid profile number.
        return !current(s).isBlank() || !renvotor.core.cloud.CloudConfig.configured();
    }
}
