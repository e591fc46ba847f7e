/*
 * Drives PicUp through failed transfers and checks what the user sees. A refused request comes
 * from the real photo service, whose album loses a picture without PicUp knowing. An unreachable,
 * a cancelled and an overlong transfer use slowService, a bare socket that the test answers or
 * closes by hand. After each failure the test waits for the screen that holds the error text, or
 * reads the label PicUp shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ErrorTest extends PicUpHarness {

    @Test
    public void aRefusedRequestShowsItsErrorAndTheServiceMessage() throws Exception {
        phone();
        service(names(2));
        openAlbum(10);
        // Removing the file straight from the album leaves PicUp's list stale, so the service
        // refuses the delete; Info then shows the service's own message.
        new File(album, "p01.jpg").delete();     // gone meanwhile
        command("Delete");
        waitFor(14);
        assertEquals("The online picture could not be deleted.", StartTest.text((Form) shown()));
        command("Info");
        assertEquals("No such picture: p01.jpg", alert());
    }

    @Test
    public void anUnreachableServiceShowsTheConnectionFailed() throws Exception {
        phone();
        ServerSocket closed = slowService();
        // Closing the socket keeps the proxy port set to a port nobody listens on, so the album's
        // first request cannot connect.
        closed.close();
        openAlbum(14);
        assertEquals("The connection failed.", StartTest.text((Form) shown()));
    }

    @Test
    public void theRedKeyCancelsTheRunningTransfer() throws Exception {
        phone();
        ServerSocket slow = slowService();
        startAtMenu();
        onlineAlbum();
        Socket login = slow.accept();            // the login runs
        readLogin(login);
        // The key comes while the login is still unanswered; the answer written afterwards must
        // not let the transfer go on.
        key(-12);
        login.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n0\n".getBytes("ISO-8859-1"));
        login.close();
        waitFor(10);
        assertEquals("Cancelled.", app.displayLabel);
        // A 1-second wait instead of slowService's 10 seconds: if no further request arrives in
        // that time, the cancel held.
        slow.setSoTimeout(1000);
        try {
            slow.accept();
            fail("a request after the cancel");
        } catch (SocketTimeoutException e) {
            // none
        }
        slow.close();
    }

    @Test
    public void aTransferBusyPastTheLimitTimesOut() throws Exception {
        phone();
        ServerSocket slow = slowService();
        startAtMenu();
        onlineAlbum();
        Socket login = slow.accept();            // the login runs, and gets no answer
        // Sets the count past the limit directly, so the timeout fires without the test waiting
        // that long in real time.
        app.busySeconds = 320;                   // TickThread's count of busy seconds: 320 have passed
        waitFor(14);
        assertEquals("The connection timed out.", StartTest.text((Form) shown()));
        login.close();
        slow.close();
    }

    // reads the login request up to its closing boundary
    private static void readLogin(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Reads one byte at a time until the multipart closing boundary, so the whole request is
        // consumed before the test answers it.
        while (!request.toString("ISO-8859-1").endsWith("--AaB03x--")) {
            request.write(in.read());
        }
    }
}
