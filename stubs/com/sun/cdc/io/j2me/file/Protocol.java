/*
 * Stand-in for the Siemens phone's "file:" protocol: MicroEmulator's Connector looks up this class
 * for Connector.open("file:..."). It creates the stand-in com.siemens.mp.io.file.FileConnection
 * through the running MIDlet's class loader, so that the MIDlet sees it as its own FileConnection.
 * (A method handle, as reflection's generated accessors can't be defined in that class loader.)
 */
package com.sun.cdc.io.j2me.file;

import com.sun.cdc.io.ConnectionBaseInterface;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.io.Connection;

import org.microemu.MIDletBridge;

public class Protocol implements ConnectionBaseInterface {

    public Connection openPrim(String name, int mode, boolean timeouts) {
        try {
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            Class type = loader.loadClass("com.siemens.mp.io.file.FileConnection");
            return (Connection) MethodHandles.publicLookup()
                    .findConstructor(type, MethodType.methodType(void.class, String.class)).invokeWithArguments(name);
        } catch (Throwable e) {
            throw new RuntimeException("file: " + e);
        }
    }
}
