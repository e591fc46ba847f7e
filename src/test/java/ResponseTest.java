import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResponseTest extends PicUpHarness {

    @Test
    public void loginAndRefusals() throws Exception {
        PictureUploader engine = new PictureUploader(start());
        assertArrayEquals(new String[] {"0", "uploadurl=http://u/up", "sid=sid=ab12"}, engine.splitLines("0\r\nuploadurl=http://u/up\r\nsid=sid=ab12"));
        assertEquals(0, engine.handleResponse(new String[] {"0", "uploadurl=http://u/up", "createdirurl=x", "version=1", "sid=sid=ab12"}, 0));
        assertEquals("http://u/up", app.statusText);
        assertEquals("sid=ab12", app.infoText);               // sent as "?sid=ab12"
        expectFailure(engine, new String[] {"0", "uploadurl=http://u/up", "motd=hello"}, 0);
        assertEquals(2, engine.handleResponse(new String[] {"2", "Unknown session."}, 2));
        assertEquals("Unknown session.", app.errorText);
        expectFailure(engine, new String[0], 1);
    }

    @Test
    public void albumListAndContents() throws Exception {
        PictureUploader engine = new PictureUploader(start());
        engine.handleResponse(new String[] {"0", "1", "4", "did=7", "pid=0", "dirname=me", "sid=sid=cd34"}, 2);
        assertEquals("did=7", app.cacheEntry[0].did);
        assertEquals("sid=cd34", app.infoText);
        engine.handleResponse(new String[] {"0", "2", "did=7", "2", "id=a", "name=a.jpg", "3", "id=b", "name=b.png", "size=5"}, 3);
        assertEquals(2, app.pictureDetails.length);
        assertEquals("id=b", app.pictureDetails[1].id);
        assertEquals("size=5", app.pictureDetails[1].size);
        expectFailure(engine, new String[] {"0", "1", "did=8", "1", "id=a"}, 3);              // another album
        expectFailure(engine, new String[] {"0", "1", "did=7", "1", "colour=red"}, 3);        // an unknown picture field
    }

    private static void expectFailure(PictureUploader engine, String[] rows, int context) {
        try {
            engine.handleResponse(rows, context);
            fail("accepted " + java.util.Arrays.toString(rows));
        } catch (Exception e) {
            // refused
        }
    }
}
