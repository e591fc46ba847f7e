/*
 * Stand-in for the Siemens phone API: com.siemens.mp.lcdui.Command, a command with an icon for the
 * centre key. Only the constructor that PicUp calls; the icon is not shown here.
 */
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {

    public Command(String label, int commandType, int priority, javax.microedition.lcdui.Image icon) {
        super(label, commandType, priority);
    }
}
