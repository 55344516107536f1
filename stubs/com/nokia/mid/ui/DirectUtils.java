package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry): only the member that
 * DrawUtil calls. Its DirectGraphics draws on MIDP's Graphics with drawRGB, which blends the alpha.
 */
public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                // Fills the points' bounding box, not the polygon itself as Nokia's DirectGraphics
                // does.
                int w = maxX - minX, h = maxY - minY;
                if (w <= 0 || h <= 0) return;
                int[] row = new int[w];
                for (int i = 0; i < w; i++) row[i] = argbColor;
                for (int r = 0; r < h; r++) g.drawRGB(row, 0, w, minX, minY + r, w, 1, true);
            }
        };
    }
}
