// A stand-in for the Nokia phone's direct graphics (com.nokia.mid.ui.DirectUtils), so the game runs
// in MicroEmulator, which has no Nokia UI API. The game ignores the result, so this hands back the
// Graphics it was given.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /**
     * Returns g itself, where Nokia's gives a DirectGraphics.
     */
    public static Object getDirectGraphics(Graphics g) {
        return g;
    }
}
