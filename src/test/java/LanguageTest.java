import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class LanguageTest extends PicUpHarness {

    @Test
    public void stringsOfAnUnknownLocaleComeFromTheEnglishTable() throws Exception {
        Locale.setDefault(Locale.GERMAN);    // there is no lang/de.lng
        start();
        // With no table for German, the locale falls back to en.
        assertEquals("en", app.locale);
        assertEquals("About", PicUp.ReadString(0));                  // the first entry
        assertEquals("Pictures", PicUp.ReadString(58));              // the last entry
        assertEquals("", PicUp.ReadString(12));                      // an unused entry
        assertEquals("", PicUp.ReadString(3));                       // Back: on canvas screens only
        // decodeString(3, true) still gives the text that ReadString(3) leaves empty.
        assertEquals("Back", PicUp.decodeString(3, true));
        assertEquals("Settings", PicUp.ReadString(38));
        // Entry 16 holds more than one line.
        assertTrue(PicUp.ReadString(16).indexOf('\n') > 0);
    }
}
