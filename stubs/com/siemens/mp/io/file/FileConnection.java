/*
 * Stand-in for the Siemens phone API: com.siemens.mp.io.file.FileConnection, the phone's file system.
 * It is backed by a folder of this machine that the system property "siemens.fs.root" names; drive
 * "0:" is its folder "0" ("file:///0:/Pictures/a.jpg" is <root>/0/Pictures/a.jpg). Only the members
 * that PicUp calls, and those of StreamConnection. Connector.open("file:...") creates it through
 * com.sun.cdc.io.j2me.file.Protocol.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class FileConnection implements StreamConnection {

    private final File file;

    // aUrl: the URL without "file:", as "///0:/Pictures/a.jpg", or a path as "0:/Pictures/a.jpg"
    public FileConnection(String aUrl) {
        String path = aUrl;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        file = new File(System.getProperty("siemens.fs.root"), path.replaceFirst(":", ""));
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    // the names in the folder, folders with a trailing '/'
    public Enumeration list() throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("Not a folder: " + file);
        }
        Arrays.sort(files);
        Vector names = new Vector();
        for (int i = 0; i < files.length; i++) {
            names.addElement(files[i].getName() + (files[i].isDirectory() ? "/" : ""));
        }
        return names.elements();
    }

    public long fileSize() throws IOException {
        if (!file.isFile()) {
            throw new IOException("Not a file: " + file);
        }
        return file.length();
    }

    // the free space, at most what a phone of 2 GB could have
    public long availableSize() {
        return Math.min(file.getUsableSpace(), Integer.MAX_VALUE);
    }

    public void create() throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("Exists already: " + file);
        }
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("Cannot delete: " + file);
        }
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}
