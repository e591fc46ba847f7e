/*
 * Works the album held by the photo service: the thumbnail grid of the remote pictures, the
 * preview that can be stepped through and saved into the phone's folder, and deleting from the
 * album. The service runs on a free port reached through the proxy properties that service sets,
 * and its album folder is filled before PicUp starts. Results are checked against
 * app.pictureDetails, app.remoteSelection and the files on either side.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class OnlineAlbumTest extends PicUpHarness {

    @Test
    public void thumbnailsInGroupsAndInfo() throws Exception {
        phone();
        service(names(25));
        openAlbum(10);
        assertEquals(25, app.pictureDetails.length);
        assertEquals(35, app.thumbnail[11].getWidth());
        assertEquals(26, app.thumbnail[11].getHeight());
        // From 0, -59 wraps to 24, the last of 25; 54 on 24 wraps forward to 0.
        int[][] moves = {{-59, 24}, {-61, 23}, {-62, 24}, {54, 0}, {-62, 1}, {50, 0}};   // key, picture after it
        for (int i = 0; i < moves.length; i++) {
            key(moves[i][0]);
            waitFor(10);
            assertEquals("move " + i, moves[i][1], app.remoteSelection);
        }
        key(-59);
        waitFor(10);
        // 25 pictures are two full groups of 12 and one picture, so only thumbnail[0] is filled.
        assertNull(app.thumbnail[1]);    // the last group holds one picture
        command("Info");
        // Online, Info shows an alert rather than a form.
        assertEquals("Name: p25.jpg\nSize: " + new File(album, "p25.jpg").length() + " bytes", alert());
    }

    @Test
    public void previewStepsAndSaves() throws Exception {
        phone();
        service(names(3));
        openAlbum(10);
        command("Show");
        waitFor(13);
        assertEquals(130, app.bigImage.getWidth());
        key(-59);
        waitFor(13);
        assertEquals(2, app.remoteSelection);
        key(-60);
        waitFor(13);
        assertEquals(0, app.remoteSelection);
        command("Save");
        waitFor(19);
        assertEquals("p01.jpg", field().getString());
        command("Save");
        waitFor(13);
        // The saved file is 130 pixels wide, the preview's size, not the 70 of the album's
        // picture.
        assertEquals(130, ImageIO.read(new File(pictures, "p01.jpg")).getWidth());    // the preview

        command("Save");
        waitFor(19);
        // p01.jpg is in the folder now, so saving under that name again is refused and the name
        // form stays.
        command("Save");                 // the name exists now
        assertEquals("A file of this name exists.", alert());
        waitFor(19);
        field().setString("");
        command("Save");
        waitFor(13);
        // Saving with an empty name returns to the preview but writes no file.
        assertArrayEquals(new String[] {"p01.jpg"}, pictures.list());
    }

    @Test
    public void deleteOnline() throws Exception {
        phone();
        service(names(3));
        openAlbum(10);
        key(-62);
        command("Delete");
        waitFor(10);
        assertFalse(new File(album, "p02.png").exists());
        assertEquals(2, app.pictureDetails.length);
        // The names keep the service's "name=" field prefix, five characters, which substring(5)
        // strips.
        assertEquals("p03.gif", app.pictureDetails[1].name.substring(5));
    }

    @Test
    public void theCentreKeyThatChoseTheAlbumOpensNoPreview() throws Exception {
        phone();
        service(names(2));
        startAtMenu();
        select("Pictures");
        waitFor(3);
        ((List) shown()).setSelectedIndex(1, true);
        display().keyPressed(-26);               // chooses "Online album" ...
        // Waits until PicUp is busy loading the album on screen 10, so the release comes mid-load.
        while (!(app.nextScreenId == 10 && shown() == app.current && app.busy)) {
            Thread.sleep(10);
        }
        display().keyReleased(-26);              // ... and is let go while the album loads
        waitFor(10);
        Thread.sleep(300);
        assertEquals(10, app.nextScreenId);
    }

    private TextField field() {
        return (TextField) ((Form) shown()).get(0);
    }
}
