/*
 * Checks how `Strings.of` picks a language. Only the exact lowercase codes es, fr and ar match,
 * any other code gives English, and empty or null follows the default Locale.
 */
package com.renbelia.thegafferv3;

import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.Test;

public class StringsTest {
    @Test
    public void exactCodesChooseTheLanguageElseEnglishAndEmptyFollowsTheSystem() {
        assertSame(Strings.ES, Strings.of("es"));
        assertSame(Strings.FR, Strings.of("fr"));
        assertSame(Strings.AR, Strings.of("ar"));
        assertSame(Strings.EN, Strings.of("ES"));
        assertSame(Strings.EN, Strings.of("es-MX"));
        assertSame(Strings.EN, Strings.of("de"));
        // The default Locale is JVM-wide, so the `finally` block restores it even when an
        // assertion fails.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar"));
            assertSame(Strings.AR, Strings.of(""));
            assertSame(Strings.AR, Strings.of(null));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
