/*
 * Stand-in for the outside base MIDlet com.ea.sdk.SDKMIDlet, which is not available. Written from
 * its callers in this project only: the app properties, an immediate repaint, exit, the running
 * MIDlet with its time base and its shown/hidden flag.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
    /** The running MIDlet. */
    public static SDKMIDlet a_13;
    /** Time base in ms that the game's clock counts from. */
    public long a_4;
    /** True while the MIDlet is hidden: nothing is painted then. */
    public boolean a_3;

    protected SDKMIDlet() {
        a_13 = this;
        a_4 = System.currentTimeMillis();
    }

    /** The MIDlet's app property, or null. */
    public static String a(String key) {
        return a_13.getAppProperty(key);
    }

    /** Asks the current canvas for a repaint. */
    public static void c() {
        Displayable current = Display.getDisplay(a_13).getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }

    /** Ends the MIDlet. */
    public static void d() {
        try {
            a_13.destroyApp(true);
        } catch (MIDletStateChangeException e) {}
        a_13.notifyDestroyed();
    }

    /** Shown. */
    public void a() {
        a_3 = false;
    }

    /** Hidden. */
    public void b() {
        a_3 = true;
    }
}
