/*
 * Works the local picture folder through both ways of choosing pictures. One is a thumbnail grid
 * paged in groups of 12, where keys move the cursor and commands act on the picture under it. The
 * other is a List of names, reached through openList after the Settings flag is set, where
 * commands act on the checked entries. Each test lays out named pictures with phone and drives
 * screens by keys and command labels. It then checks the cursor index, the files left on disk or
 * the text of the info form.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MyPicturesTest extends PicUpHarness {

    @Test
    public void thumbnailsOfThePicturesOnlyInGroupsOf12() throws Exception {
        // A text file and a folder whose name ends in .jpg are added; app.pictures still equals
        // the 14 pictures, so only picture files are listed.
        phone(names(14));
        new FileWriter(new File(pictures, "notes.txt")).close();
        new File(pictures, "Album.jpg").mkdir();
        startAtMenu();
        myPictures();
        waitFor(9);
        assertArrayEquals(names(14), app.pictures);
        for (int i = 0; i < 12; i++) {
            // The 70 x 52 pictures written by the harness come back as 35 x 26 thumbnails.
            assertEquals(35, app.thumbnail[i].getWidth());
            assertEquals(26, app.thumbnail[i].getHeight());
        }
        // Each pair is a key and the index after it, starting at 0: for example -59 from 0 gives
        // 13 and -62 from 13 gives 0, so the cursor wraps at both ends of all 14 pictures, not of
        // one group.
        int[][] moves = {{-62, 1}, {-60, 2}, {54, 3}, {56, 4}, {-61, 3}, {-59, 2}, {52, 1}, {50, 0},
            {-59, 13}, {-61, 12}, {50, 11}, {54, 12}, {56, 13}, {-62, 0}};   // key, picture after it
        for (int i = 0; i < moves.length; i++) {
            key(moves[i][0]);
            assertEquals("move " + i, moves[i][1], app.lastPictureIndex);
        }
        // From 0 this goes to 13, in the second group; thumbnail is indexed within the group, and
        // 14 = 12 + 2 leaves only entries 0 and 1 filled.
        key(-59);
        assertNotNull(app.thumbnail[1]);   // the last group holds two pictures
        assertNull(app.thumbnail[2]);
    }

    @Test
    public void theCentreKeysReleaseIsNotAKeyOfTheScreenItsPressOpened() throws Exception {
        phone(names(3));
        startAtMenu();
        select("Pictures");
        waitFor(3);
        // Only the press is sent here; the release follows once screen 9 is up, and nextScreenId
        // staying 9 shows the release is not handled as a key of that screen.
        display().keyPressed(-26);        // My pictures, selected on the key's press
        waitFor(9);
        release(-26);
        assertEquals(9, app.nextScreenId);
    }

    @Test
    public void anEmptyFolderShowsAMessageAndReturnsToPictures() throws Exception {
        phone();
        startAtMenu();
        myPictures();
        // With no pictures the alert comes and the Pictures menu, screen 3, is shown again.
        assertEquals("There are no pictures.", alert());
        assertEquals(3, app.nextScreenId);
    }

    @Test
    public void showStepsThroughAllPicturesAcrossGroups() throws Exception {
        phone(names(14));
        startAtMenu();
        myPictures();
        waitFor(9);
        // Three -61 presses from 0 go to 13, 12 and 11, which is p12.
        key(-61);
        key(-61);
        key(-61);
        key(-26);                         // Show the picture under the cursor: p12
        waitFor(12);
        assertEquals(11, app.lastPictureIndex);
        assertEquals(130, app.bigImage.getWidth());
        // Keys on the big picture step across group borders too: from 11, two -60 steps reach 13,
        // 56 wraps to 0, and -59, 52 and -61 each go one back.
        int[][] steps = {{-60, 12}, {-60, 13}, {56, 0}, {-59, 13}, {52, 12}, {-61, 11}};
        for (int i = 0; i < steps.length; i++) {
            key(steps[i][0]);
            waitFor(12);
            assertEquals("step " + i, steps[i][1], app.lastPictureIndex);
        }
    }

    @Test
    public void infoGivesNameAndSize() throws Exception {
        phone(names(3));
        startAtMenu();
        myPictures();
        waitFor(9);
        key(-62);
        command("Info");
        // Info from the thumbnails opens screen 20, from the big picture screen 21; the size is
        // the file's length in bytes.
        waitFor(20);
        assertEquals("Name: p02.png\nSize: " + new File(pictures, "p02.png").length() + " bytes", text());
        // The command with an empty label leaves the info form for the screen it came from.
        command("");
        waitFor(9);
        command("Show");
        waitFor(12);
        key(-60);
        waitFor(12);
        command("Info");
        waitFor(21);
        assertEquals("Name: p03.gif\nSize: " + new File(pictures, "p03.gif").length() + " bytes", text());
    }

    @Test
    public void deleteRemovesThePictureUnderTheCursor() throws Exception {
        phone(names(3));
        startAtMenu();
        myPictures();
        waitFor(9);
        key(-62);
        command("Delete");
        waitFor(9);
        assertFalse(new File(pictures, "p02.png").exists());
        assertArrayEquals(new String[] {"p01.jpg", "p03.gif"}, app.pictures);
        // p02.png was at index 1; after the delete the list has two entries and the cursor is at
        // 0.
        assertEquals(0, app.lastPictureIndex);
    }

    @Test
    public void listSelectAllInvertInfoAndDelete() throws Exception {
        phone(names(4));
        openList();
        List list = (List) shown();
        assertEquals(4, list.size());
        command("Select all");
        assertArrayEquals(new boolean[] {true, true, true, true}, SettingsTest.flags(list));
        list.setSelectedIndex(1, false);
        // After Select all and unchecking entry 1, inverting leaves only entry 1 checked.
        command("Invert selection");
        assertArrayEquals(new boolean[] {false, true, false, false}, SettingsTest.flags(list));
        list.setSelectedIndex(3, true);
        command("Info");
        waitFor(17);
        long size = new File(pictures, "p02.png").length() + new File(pictures, "p04.bmp").length();
        // Several selected pictures give their names one per line, a blank line, then the sum of
        // their sizes.
        assertEquals("Name: p02.png\np04.bmp\n\nSize: " + size + " bytes", text());
        command("");
        waitFor(16);
        command("Delete");
        waitFor(16);
        assertArrayEquals(new String[] {"p01.jpg", "p03.gif"}, sorted(pictures.list()));
        assertEquals(2, ((List) shown()).size());
    }

    @Test
    public void listShowOpensTheFirstSelectedAndStepsOnFromIt() throws Exception {
        phone(names(14));
        openList();
        ((List) shown()).setSelectedIndex(5, true);
        command("Show");
        waitFor(12);
        assertEquals(5, app.lastPictureIndex);
        key(-60);
        waitFor(12);
        assertEquals(6, app.lastPictureIndex);
        command("Info");
        waitFor(21);
        assertTrue(text().startsWith("Name: p07.gif\n"));
    }

    @Test
    public void listDeleteOnTheBigPictureDeletesThePictureShown() throws Exception {
        phone(names(3));
        openList();
        ((List) shown()).setSelectedIndex(0, true);
        command("Show");
        waitFor(12);
        key(-60);
        waitFor(12);
        // Delete acts on the picture on screen, p02.png reached by the step, not on the entry
        // checked in the list.
        command("Delete");
        waitFor(16);
        assertArrayEquals(new String[] {"p01.jpg", "p03.gif"}, sorted(pictures.list()));
    }

    private String text() {
        return StartTest.text((Form) shown());
    }
}
