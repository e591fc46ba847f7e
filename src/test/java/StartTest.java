/*
 * Checks the start-up path: three logo screens one after another, then the main menu and its
 * entries, the Help and About forms, and Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends PicUpHarness {

    @Test
    public void logosThenMainMenu() throws Exception {
        start();
        waitFor(6);
        Thread.sleep(2500);
        waitFor(7);
        Thread.sleep(2500);
        waitFor(8);
        Thread.sleep(2500);
        waitFor(4);
        List menu = (List) shown();
        assertEquals("PicUp", menu.getTitle());
        String[] entries = {"Pictures", "Help", "About", "Settings", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void helpAndAbout() throws Exception {
        startAtMenu();
        select("Help");
        waitFor(1);
        assertTrue(text((Form) shown()).startsWith("PicUp shows the pictures"));
        command("");
        waitFor(4);
        select("About");
        waitFor(0);
        assertEquals("PicUp 0.8 (c) 2004 - 08 - 12", text((Form) shown()));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startAtMenu();
        select("Exit");
        Thread.sleep(200);
        // After Exit, MIDletBridge no longer holds this PicUp as the current MIDlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() != app);
    }

    /**
     * Reads the first item of a form, which these tests expect to be a StringItem holding the
     * whole text.
     */
    static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }
}
