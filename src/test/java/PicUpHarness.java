import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import photoservice.PhotoService;

/**
 * Starts PicUp in MicroEmulator (in-process, without a window) and works it as a user does:
 * through the commands and keys of the screen that is shown.
 */
public abstract class PicUpHarness {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected PicUp app;
    protected File pictures;    // the phone's picture folder

    // a phone whose picture folder holds these pictures
    protected void phone(String... names) throws IOException {
        File root = temp.newFolder("phone");
        pictures = new File(root, "0/Pictures");
        pictures.mkdirs();
        // The emulated file system is rooted here, so 0/Pictures below it is the phone's picture
        // folder.
        System.setProperty("siemens.fs.root", root.getPath());
        write(pictures, names);
    }

    // pictures of 70 x 52 pixels, of the type their names give
    protected static void write(File folder, String... names) throws IOException {
        for (int i = 0; i < names.length; i++) {
            // The image type is the text after the first dot; a name without a dot passes the
            // whole name.
            ImageIO.write(new BufferedImage(70, 52, BufferedImage.TYPE_INT_RGB),
                    names[i].substring(names[i].indexOf('.') + 1), new File(folder, names[i]));
        }
    }

    protected PhotoService service;
    protected File album;       // the phone's album at the photo service

    // the photo service on a free port of 127.0.0.1, reached through the proxy setting; album holds these pictures
    protected void service(String... names) throws IOException {
        // Port 0 takes a free port, which getPort reports.
        service = new PhotoService(0, temp.newFolder("albums"));
        new Thread(service).start();
        // PicUp's HTTP requests go through this proxy, so every host in its URLs reaches the local
        // service.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + service.getPort());
        album = new File(temp.getRoot(), "albums/350123456789012");    // the IMEI of the phone's device descriptor
        album.mkdirs();
        write(album, names);
    }

    // a service that answers only as the test says
    protected static ServerSocket slowService() throws Exception {
        // Loopback only, with a backlog of 5; each accept gives up after 10 seconds instead of
        // hanging the test.
        ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        slow.setSoTimeout(10000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + slow.getLocalPort());
        return slow;
    }

    @After
    public void stopService() throws IOException {
        // Null in tests that start no photo service.
        if (service != null) {
            service.close();
        }
    }

    // p01.jpg, p02.png, p03.gif, p04.bmp, p05.jpg ...
    protected static String[] names(int count) {
        String[] types = {"jpg", "png", "gif", "bmp"};
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            // Numbers below 10 get a leading zero, so the names sort in order; types repeat every
            // four, e.g. i = 4 gives p05.jpg.
            names[i] = "p" + (i < 9 ? "0" : "") + (i + 1) + "." + types[i % 4];
        }
        return names;
    }

    // starts PicUp as the host does, on the Siemens phone, with the manifest's properties; args come first
    protected PicUp start(String... args) throws Exception {
        // Six fixed arguments follow the caller's, e.g. start("--rms", "file") passes eight.
        String[] all = new String[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--usesystemclassloader", "-d", "org/microemu/device/default/siemens.xml",
                "--propertiesjad", "src/main/manifest/MANIFEST.MF", "PicUp"}, 0, all, args.length, 6);
        System.setProperty("microedition.locale", Locale.getDefault().getLanguage());   // as the host gives it
        Headless.main(all);
        app = (PicUp) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    // starts PicUp and skips the logo screens with a key, as a user may
    protected PicUp startAtMenu(String... args) throws Exception {
        start(args);
        // The key goes in once the first logo, screen 6, is up; screen 4 is the main menu.
        waitFor(6);
        key(-26);
        waitFor(4);
        return app;
    }

    protected Displayable shown() {
        return display().getCurrent();
    }

    protected DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // waits until the screen is shown and PicUp is idle on it (seen twice, as PicUp may be entering it)
    protected void waitFor(int screen) throws InterruptedException {
        Displayable seen = null;
        // 300 rounds of 50 ms: about 15 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            boolean ready = app.nextScreenId == screen && shown() == app.current && !app.busy && app.nextState == 0;
            if (ready && seen == shown() && seen != null) {
                return;
            }
            // A look that is not ready resets the check, so two ready looks in a row at the same
            // Displayable are needed.
            seen = ready ? shown() : null;
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + screen + " not shown; shown: " + app.nextScreenId + " " + shown() + " " + app.errorText);
    }

    // the text of the alert that is shown, which is then dismissed with its command
    protected String alert() throws Exception {
        // Up to 100 rounds of 50 ms, about 5 seconds; if no alert comes, the cast below fails.
        for (int i = 0; i < 100 && !(shown() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        String text = ((Alert) shown()).getString();
        // The alert's first command dismisses it.
        command(((Command) commands(shown()).elementAt(0)).getLabel());
        return text;
    }

    private static Vector commands(Displayable displayable) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(displayable);
    }

    protected void command(String label) throws Exception {
        Vector list = commands(shown());
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            if (c.getLabel().equals(label)) {
                // Only the first command with this label is run.
                display().commandAction(c, shown());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown());
    }

    protected void select(String entry) {
        List list = (List) shown();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // Setting the selection alone triggers nothing; PicUp acts on SELECT_COMMAND.
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    // presses and releases a key, and waits until PicUp has handled it
    protected void key(int code) throws InterruptedException {
        display().keyPressed(code);
        release(code);
    }

    // releases a key, and waits until PicUp has handled it
    protected void release(int code) throws InterruptedException {
        display().keyReleased(code);
        // callSerially runs after the events queued before it, so the latch opens once the release
        // has been handled; after 10 seconds the wait ends without failing.
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        handled.await(10, TimeUnit.SECONDS);
    }

    // Pictures > My pictures
    protected void myPictures() throws Exception {
        select("Pictures");
        waitFor(3);
        select("My pictures");
    }

    // Pictures > Online album
    protected void onlineAlbum() throws Exception {
        select("Pictures");
        waitFor(3);
        select("Online album");
    }

    // starts PicUp, then Pictures > Online album, until the screen given
    protected void openAlbum(int screen) throws Exception {
        startAtMenu();
        onlineAlbum();
        waitFor(screen);
    }

    // starts PicUp, then Settings: choose pictures from a list, then Pictures > My pictures
    protected void openList() throws Exception {
        startAtMenu();
        select("Settings");
        waitFor(5);
        ((List) shown()).setSelectedIndex(1, true);
        // Index 1 is "Choose pictures from a list"; leaving Settings with the empty command keeps
        // it, so My pictures opens the list, screen 16.
        command("");
        waitFor(4);
        myPictures();
        waitFor(16);
    }

    protected static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
