/*
 * Switches the JVM default locale and calls I18N.init after each switch, then checks the strings
 * FR.get and ES.get return for I18N keys, day names and OK; a key with no translation comes back
 * as the key itself.
 */
package com.evdarix.api.locale;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class I18NTest {

    /**
     * Captured when the test instance is built, before any setDefault, so restore can put it back.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void keysAreTranslatedForTheDefaultLocale() {
        Locale.setDefault(Locale.FRANCE);
        I18N.init();
        assertEquals("Sommaire", FR.get(I18N.SUMMARY));
        assertEquals("lundi", FR.get("Monday"));

        Locale.setDefault(new Locale("es", "ES"));
        I18N.init();
        assertEquals("Indice", ES.get(I18N.SUMMARY));
        assertEquals("a key with no translation", ES.get("a key with no translation"));
    }

    @Test
    public void okIsTranslatedAndInitAcceptsALanguageWithoutAThreeLetterCode() {
        // "xx" has no three-letter code; init leaves both tables alone.
        Locale.setDefault(new Locale("xx"));
        I18N.init();

        Locale.setDefault(Locale.FRANCE);
        I18N.init();
        assertEquals("OK", FR.get(I18N.OK));

        Locale.setDefault(new Locale("es", "ES"));
        I18N.init();
        assertEquals("Aceptar", ES.get(I18N.OK));
    }
}
