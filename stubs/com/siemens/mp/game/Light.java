/*
 * Stand-in for the Siemens phone API: com.siemens.mp.game.Light, the phone's backlight (a device,
 * which a desktop does not have). Only the members that PicUp calls; they do nothing here.
 */
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
