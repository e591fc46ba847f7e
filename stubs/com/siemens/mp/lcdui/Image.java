/*
 * Stand-in for the Siemens phone API: com.siemens.mp.lcdui.Image. Only the member that PicUp calls:
 * createImageFromFile reads a picture of the phone's file system (through the FileConnection
 * stand-in), decodes it and scales it to fit width x height.
 */
package com.siemens.mp.lcdui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.siemens.mp.io.file.FileConnection;

public class Image {

    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height) throws IOException {
        InputStream in = new FileConnection(path).openInputStream();
        BufferedImage source;
        try {
            source = ImageIO.read(in);
        } finally {
            in.close();
        }
        if (source == null) {
            throw new IOException("Not a picture: " + path);
        }
        double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
        int w = Math.max(1, (int) (source.getWidth() * scale));
        int h = Math.max(1, (int) (source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        return javax.microedition.lcdui.Image.createRGBImage(scaled.getRGB(0, 0, w, h, null, 0, w), w, h, true);
    }
}
