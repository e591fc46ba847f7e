import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PicUp in MicroEmulator (in-process, without a window) and works it as a user does:
 * through the commands and keys of the screen that is shown.
 */
public abstract class PicUpHarness {

    protected PicUp app;

    // starts PicUp as the host does, with the manifest's properties; args come before the MIDlet
    protected PicUp start(String... args) throws Exception {
        String[] all = new String[args.length + 4];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/manifest/MANIFEST.MF", "PicUp"},
                0, all, args.length, 4);
        Headless.main(all);
        app = (PicUp) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    // starts PicUp and skips the logo screens with a key, as a user may
    protected PicUp startAtMenu(String... args) throws Exception {
        start(args);
        waitFor(6);
        key(-26);
        waitFor(4);
        return app;
    }

    protected Displayable shown() {
        return display().getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // waits until the screen is shown and PicUp is idle on it
    protected void waitFor(int screen) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (app.nextScreenId == screen && shown() == app.current && !app.busy) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + screen + " not shown; shown: " + app.nextScreenId + " " + shown());
    }

    protected void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(shown());
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            if (c.getLabel().equals(label)) {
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
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    protected void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }
}
