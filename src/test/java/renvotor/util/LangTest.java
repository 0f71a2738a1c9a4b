/*
 * Checks that Lang.use picks the translation table, that current() reports it, and that t returns
 * the English entry or, if no entry exists, the Ukrainian text it was given. A blank or null
 * choice follows the default locale when that language has a table, otherwise it stays uk. The
 * default locale and Lang's choice are shared state, so both are reset after each test.
 */
package renvotor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LangTest {

    private final Locale saved = Locale.getDefault();

    @AfterEach
    void restore() {
        Locale.setDefault(saved);
        Lang.use("uk");
    }

    @Test
    void translatesIntoChosenLanguage() {
        Lang.use("en");
        assertEquals("en", Lang.current());
        assertEquals("Play", Lang.t("Грати"));
        assertEquals("Текст, якого немає в таблиці", Lang.t("Текст, якого немає в таблиці"));
        Lang.use("uk");
        assertEquals("uk", Lang.current());
        assertEquals("Грати", Lang.t("Грати"));
    }

    @Test
    void blankChoiceFollowsSystemLanguageWhenOffered() {
        Locale.setDefault(Locale.ENGLISH);
        Lang.use("");
        assertEquals("en", Lang.current());
        assertEquals("Play", Lang.t("Грати"));
        Locale.setDefault(Locale.FRENCH);
        Lang.use(null);
        assertEquals("uk", Lang.current());
    }
}
