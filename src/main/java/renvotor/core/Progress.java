package renvotor.core;

/**
 * Звіт про хід завантажень і встановлення, з можливістю скасування.
 */
public interface Progress {
    void status(String text);
    void bytes(long done, long total);
    void log(String line);

    /** Користувач натиснув «Скасувати». */
    default boolean cancelled() { return false; }

    /**
     * SILENT drops all reports and is never cancelled.
     */
    Progress SILENT = new Progress() {
        @Override public void status(String text) {}
        @Override public void bytes(long done, long total) {}
        @Override public void log(String line) {}
    };

    /** Виняток, що позначає скасування користувачем. */
    class Cancelled extends RuntimeException {
        public Cancelled() { super(renvotor.util.Lang.t("Скасовано користувачем")); }
    }

    /** Кидає Cancelled, якщо операцію скасовано. */
    default void checkCancelled() {
        if (cancelled()) throw new Cancelled();
    }
}
