/*
 * Checks that the settings list starts from its defaults, that leaving it stores the flags in the
 * PicUp record store, and that a second start in the same JVM reads them back. --rms file keeps
 * the store on disk between the two starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends PicUpHarness {

    @Test
    public void flagsAreSavedOnLeavingAndReadBackAtTheNextStart() throws Exception {
        // Removes the emulator's folder under the home directory so no record from an earlier run
        // is found.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        startAtMenu("--rms", "file");
        select("Settings");
        waitFor(5);
        List settings = (List) shown();
        assertEquals("Backlight on", settings.getString(0));
        assertEquals("Choose pictures from a list", settings.getString(1));
        assertArrayEquals(new boolean[] {true, false}, flags(settings));   // no record yet: the defaults
        settings.setSelectedIndex(0, false);
        settings.setSelectedIndex(1, true);
        command("");
        waitFor(4);
        RecordStore store = RecordStore.openRecordStore("PicUp", false);
        // The flags false, true are stored as 1, 0.
        assertArrayEquals(new byte[] {1, 0}, store.getRecord(1));          // 0 stands for on
        store.closeRecordStore();
        // Exit ends the first MIDlet before the second start.
        select("Exit");

        startAtMenu("--rms", "file");
        select("Settings");
        waitFor(5);
        assertArrayEquals(new boolean[] {false, true}, flags((List) shown()));
    }

    static boolean[] flags(List list) {
        boolean[] flags = new boolean[list.size()];
        list.getSelectedFlags(flags);
        return flags;
    }

    static void deleteTree(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteTree(files[i]);
        }
        file.delete();
    }
}
