package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the member
 * that DrawUtil calls.
 */
public interface DirectGraphics {
    /** Fills the polygon with an ARGB colour blended onto what is already drawn. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
