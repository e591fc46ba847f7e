/*
 * Stand-in for the Siemens phone's "file:" protocol: MicroEmulator's Connector looks up this class
 * for Connector.open("file:..."). It creates the stand-in com.siemens.mp.io.file.FileConnection
 * through the running MIDlet's class loader, so that the MIDlet sees it as its own FileConnection.
 */
package com.sun.cdc.io.j2me.file;

import com.sun.cdc.io.ConnectionBaseInterface;

import javax.microedition.io.Connection;

import org.microemu.MIDletBridge;

public class Protocol implements ConnectionBaseInterface {

    public Connection openPrim(String name, int mode, boolean timeouts) {
        try {
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            return (Connection) loader.loadClass("com.siemens.mp.io.file.FileConnection")
                    .getConstructor(new Class[] {String.class}).newInstance(new Object[] {name});
        } catch (Exception e) {
            throw new RuntimeException("file: " + e);
        }
    }
}
