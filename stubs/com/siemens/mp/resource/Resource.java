/*
 * Stand-in for the Siemens phone API: com.siemens.mp.resource.Resource, the phone's built-in icons.
 * Only the member that PicUp calls; the icon is a blank placeholder image.
 */
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {

    public static Image getCenterKeyIcon(int type) {
        return Image.createImage(16, 16);
    }
}
