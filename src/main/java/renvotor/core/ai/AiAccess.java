package renvotor.core.ai;

import java.io.IOException;

/**
 * Єдине місце контролю доступу до ШІ: перед запитом викликається {@link #check(String)}.
 * За замовчуванням гейт відкритий — будь-який запит дозволено; інший гейт
 * ставиться викликом {@link #gate(Gate)}.
 */
public final class AiAccess {

    /** Чат. */
    public static final String CHAT = "chat";
    /** Аналіз крашу. */
    public static final String CRASH = "crash";
    /** Моди. */
    public static final String MODS = "mods";
    /** Генерація збірки. */
    public static final String BUILD = "build";
    /** Генерація скіна. */
    public static final String SKIN = "skin";
    /** Серверний ШІ. */
    public static final String SERVER = "server";
    /** Моди / шейдери / текстури. */
    public static final String RESOURCES = "resources";
    /** Міграція. */
    public static final String MIGRATE = "migrate";

    /**
     * volatile lets a gate set on one thread be seen by check on any other thread without locking.
     */
    private static volatile Gate gate = scope -> { /* відкрито */ };

    private AiAccess() { /* утиліта */ }

    /** Поставити гейт (або знов «відкрито», передавши {@code null}). */
    public static void gate(Gate g) { gate = g != null ? g : (scope -> { /* відкрито */ }); }

    /** Перевірити доступ. Кидає {@link IOException}, якщо зараз заборонено. */
    public static void check(String scope) throws IOException { gate.check(scope); }

    @FunctionalInterface
    public interface Gate { void check(String scope) throws IOException; }
}
