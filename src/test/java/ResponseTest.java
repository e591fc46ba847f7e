/*
 * Calls PictureUploader directly on a started PicUp to check how it parses the service's answers.
 * handleResponse gets the answer split into rows and a number saying which request it answers. It
 * returns the status row's value, stores the fields it knows in app, and throws on rows it cannot
 * place. The last test runs the fetch methods against pausingService, a local socket that replays
 * canned HTTP answers in two pieces, so reading must cope with answers that arrive in parts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class ResponseTest extends PicUpHarness {

    @Test
    public void loginAndRefusals() throws Exception {
        PictureUploader engine = new PictureUploader(start());
        // Lines split at CRLF, and only the first "sid=" of a row is the key: the session stored
        // is "sid=ab12".
        assertArrayEquals(new String[] {"0", "uploadurl=http://u/up", "sid=sid=ab12"}, engine.splitLines("0\r\nuploadurl=http://u/up\r\nsid=sid=ab12"));
        assertEquals(0, engine.handleResponse(new String[] {"0", "uploadurl=http://u/up", "createdirurl=x", "version=1", "sid=sid=ab12"}, 0));
        assertEquals("http://u/up", app.uploadUrl);
        assertEquals("sid=ab12", app.sessionId);              // sent as "?sid=ab12"
        // An unknown key such as motd makes the login answer fail, while createdirurl and version
        // are accepted.
        expectFailure(engine, new String[] {"0", "uploadurl=http://u/up", "motd=hello"}, 0);
        assertEquals(2, engine.handleResponse(new String[] {"2", "Unknown session."}, 2));
        assertEquals("Unknown session.", app.errorText);
        // A status other than 0 is returned as it is, with or without a message row; an answer
        // with no rows at all is refused.
        assertEquals(3, engine.handleResponse(new String[] {"3"}, 1));              // a status without a message
        expectFailure(engine, new String[0], 1);
    }

    @Test
    public void albumListAndContents() throws Exception {
        PictureUploader engine = new PictureUploader(start());
        // A directory list: its did rows are kept whole, prefix included, and the trailing sid row
        // replaces the session.
        engine.handleResponse(new String[] {"0", "2", "3", "did=7", "pid=0", "dirname=me", "did=8", "pid=0", "sid=sid=cd34"}, 2);
        assertEquals("did=7", app.cacheEntry[0].did);
        assertEquals("did=8", app.cacheEntry[1].did);
        assertEquals("sid=cd34", app.sessionId);
        engine.handleResponse(new String[] {"0", "2", "did=8", "2", "id=a", "name=a.jpg", "3", "id=b", "name=b.png", "size=5"}, 3);   // the last album
        assertEquals(2, app.pictureDetails.length);
        assertEquals("id=b", app.pictureDetails[1].id);
        assertEquals("size=5", app.pictureDetails[1].size);
        // Contents must be for a directory in the list, here did=7 or did=8, and only known
        // picture fields pass.
        expectFailure(engine, new String[] {"0", "1", "did=9", "1", "id=a"}, 3);              // another album
        expectFailure(engine, new String[] {"0", "1", "did=7", "1", "colour=red"}, 3);        // an unknown picture field
    }

    @Test
    public void answersThatComeInPartsAndAlbumsOfTwoDirectories() throws Exception {
        PictureUploader engine = new PictureUploader(start());
        String url = "http://upload.photo-service.example/int/upload/";
        app.dirListUrl = url + "dirlist.php";
        app.dirContentsUrl = url + "dircontents.php";
        app.deleteItemUrl = url + "deleteitem.php";
        app.getItemUrl = url + "getitem.php";
        app.sessionId = "sid=ab";
        String contents7 = answer("0\n1\ndid=7\n|2\nid=a\nname=a.jpg\n"), contents8 = answer("0\n1\ndid=8\n|2\nid=b\nname=b.png\n");
        // The first answer has no Content-Length and a body past 100 characters, so it is read
        // until the connection closes.
        pausingService("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n0\n2\n4\n|did=7\npid=0\ndirname=holiday pictures of the summer\nsid=sid=ab\n"
                + "did=8\npid=0\ndirname=birthday pictures of the winter\nsid=sid=ab\n",          // no length, past 100 characters
                contents7, contents8, contents7, contents8, answer("|0\n"), answer("|2\nNo such picture\n"));
        assertEquals(0, engine.fetchDirectoryList());
        assertEquals("did=8", app.cacheEntry[1].did);
        assertEquals(0, engine.fetchDirectoryContents());
        // Each call fetches both directories, four answers in all, yet the second call adds no
        // duplicates: two pictures, those of did=8 first.
        assertEquals(0, engine.fetchDirectoryContents());                    // again: the same pictures, once
        assertEquals(2, app.pictureDetails.length);
        assertEquals("id=b", app.pictureDetails[0].id);
        assertEquals("id=a", app.pictureDetails[1].id);
        // Request 2 is the contents of the second directory; the stored did row is appended after
        // '&' and is followed by the space before the HTTP version.
        assertTrue(requests.get(2).contains("&did=8 "));
        assertEquals(0, engine.deleteItem());
        assertEquals(2, engine.fetchItemPreview());
        assertEquals("No such picture", app.errorText);
    }

    private final List<String> requests = new Vector<String>();

    // an answer with its length; '|' marks where the network pauses
    private static String answer(String body) {
        // Content-Length is body.length() - 1 because the '|' is never sent: "|0\n" is 3
        // characters and announces 2.
        return "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + (body.length() - 1) + "\r\nConnection: close\r\n\r\n" + body;
    }

    // a service of this machine that answers each request with the next answer, the part after '|' a moment later
    private void pausingService(final String... answers) throws Exception {
        final ServerSocket server = slowService();
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < answers.length; i++) {
                        Socket socket = server.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        requests.add(in.readLine());
                        // Skips the headers up to the blank line; only the request line is
                        // recorded.
                        while (in.readLine().length() > 0) {
                            // the headers
                        }
                        // Each answer holds exactly one '|', so parts[1] always exists; the 200 ms
                        // sleep makes the client see the first part alone.
                        String[] parts = answers[i].split("\\|");
                        socket.getOutputStream().write(parts[0].getBytes("ISO-8859-1"));
                        socket.getOutputStream().flush();
                        Thread.sleep(200);
                        socket.getOutputStream().write(parts[1].getBytes("ISO-8859-1"));
                        socket.close();
                    }
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void expectFailure(PictureUploader engine, String[] rows, int context) {
        try {
            engine.handleResponse(rows, context);
            // fail throws an AssertionError, which is not an Exception, so an accepted answer
            // escapes this catch and fails the test.
            fail("accepted " + java.util.Arrays.toString(rows));
        } catch (Exception e) {
            // refused
        }
    }
}
