/*
 * Base MIDlet that publishes its instance and Display in statics, which the screenshot thread and
 * settings form read. On construction it also applies the backlight level when the device-control
 * API is present.
 */
package screenshot.microedition.lcdui;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

abstract public class MIDhalk extends MIDlet {
    public static MIDhalk m;
    public static Display d;
    public static String deviceControlClassName = "com.nokia.mid.ui.DeviceControl";

    public MIDhalk() {
        m = this;
        d = Display.getDisplay(this);

        try {
            // only touch DeviceControl when the Nokia API is present
            Class.forName(deviceControlClassName);
            DeviceControl.setLights(0, SettingsForm.lightLevel);
        } catch (Throwable t) {
        }
    }
}
