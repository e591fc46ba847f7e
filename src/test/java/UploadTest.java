/*
 * Uploads local pictures to the photo service and compares the bytes that arrive with the source
 * files. Uploads start from the thumbnail grid, the big picture, the checked entries of the list,
 * and the list's info form. After each upload PicUp returns to the grid, screen 9, or to the list,
 * screen 16.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class UploadTest extends PicUpHarness {

    @Test
    public void uploadFromTheThumbnailsArrivesWhole() throws Exception {
        phone(names(3));
        service();
        startAtMenu();
        myPictures();
        waitFor(9);
        key(-62);
        command("Upload");
        waitFor(9);                      // back after "Transfer complete."
        // The upload is whole if the album's copy equals the phone's file byte for byte, and only
        // that picture is in the album.
        assertArrayEquals(bytes(new File(pictures, "p02.png")), bytes(new File(album, "p02.png")));
        assertArrayEquals(new String[] {"p02.png"}, album.list());
    }

    @Test
    public void uploadAndDeleteFromTheBigPicture() throws Exception {
        phone(names(3));
        service();
        startAtMenu();
        myPictures();
        waitFor(9);
        key(-61);
        command("Show");
        waitFor(12);
        // The bytes are read before the upload, as Upload and delete removes the file.
        byte[] picture = bytes(new File(pictures, "p03.gif"));
        command("Upload and delete");
        waitFor(9);
        assertArrayEquals(picture, bytes(new File(album, "p03.gif")));
        assertFalse(new File(pictures, "p03.gif").exists());
    }

    @Test
    public void uploadTheSelectionOfTheList() throws Exception {
        phone(names(4));
        service();
        openList();
        ((List) shown()).setSelectedIndex(0, true);
        ((List) shown()).setSelectedIndex(2, true);
        ((List) shown()).setSelectedIndex(3, true);
        command("Upload");
        waitFor(16);
        assertArrayEquals(new String[] {"p01.jpg", "p03.gif", "p04.bmp"}, sorted(album.list()));
        assertArrayEquals(bytes(new File(pictures, "p04.bmp")), bytes(new File(album, "p04.bmp")));
    }

    @Test
    public void uploadOnTheListsInfoUploadsThePicturesItLists() throws Exception {
        phone(names(4));
        service();
        openList();
        ((List) shown()).setSelectedIndex(1, true);
        ((List) shown()).setSelectedIndex(3, true);
        // Upload on the info form uploads the two pictures it lists and returns to the list.
        command("Info");
        waitFor(17);
        command("Upload");
        waitFor(16);
        assertArrayEquals(new String[] {"p02.png", "p04.bmp"}, sorted(album.list()));
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
