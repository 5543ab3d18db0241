/*
 * Stand-in for the Siemens phone API, which no registry serves: the phone's own image writer. It
 * prints the path and format it was asked to write and encodes nothing.
 */
package com.siemens.mp.lcdui;

public class Image {
    public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int format) {
        System.out.println("Image.writeImageToFile(" + path + ", " + format + ")");
    }
}
