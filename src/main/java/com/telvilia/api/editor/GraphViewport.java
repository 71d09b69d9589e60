/*
 * Converts between graph coordinates and screen coordinates using one zoom factor and a screen
 * offset, so that screen = graph × zoom + offset and graph = (screen − offset) ÷ zoom. Zooming and
 * panning change only these three values, and every input must be finite.
 */
package com.telvilia.api.editor;

/** Pure graph/screen transform. */
public final class GraphViewport {
    public static final double MIN_ZOOM = 0.35;

    public static final double MAX_ZOOM = 2.0;

    private double x;
    private double y;
    /**
     * Kept within MIN_ZOOM and MAX_ZOOM by zoomAt, so it is never zero.
     */
    private double zoom = 1;

    public double zoom() {
        return zoom;
    }

    public double screenX(double graphX) {
        return graphX * zoom + x;
    }

    public double screenY(double graphY) {
        return graphY * zoom + y;
    }

    public double graphX(double screenX) {
        return (screenX - x) / zoom;
    }

    public double graphY(double screenY) {
        return (screenY - y) / zoom;
    }

    public void pan(double dx, double dy) {
        finite(dx, dy);
        // Panning keeps each offset within ±10,000,000; center sets the offset without this limit.
        x = Math.clamp(x + dx, -10_000_000, 10_000_000);
        y = Math.clamp(y + dy, -10_000_000, 10_000_000);
    }

    public void zoomAt(double factor, double anchorX, double anchorY) {
        finite(factor, anchorX);
        finite(anchorY, factor);
        if (factor <= 0) {
            throw new IllegalArgumentException("Zoom factor must be positive");
        }
        // Keeps the graph point under the anchor fixed on screen. For example, with zoom 1 and
        // offset 0, anchor 100 gives gx 100; a factor of 2 makes zoom 2 and x −100, so graph 100
        // still maps to screen 100.
        double gx = graphX(anchorX);
        double gy = graphY(anchorY);
        // The factor is applied and then clamped, so at MAX_ZOOM a further zoom-in leaves the
        // scale unchanged.
        zoom = Math.clamp(zoom * factor, MIN_ZOOM, MAX_ZOOM);
        x = anchorX - gx * zoom;
        y = anchorY - gy * zoom;
    }

    /** Centers one graph point around the supplied screen point, preserving the current zoom. */
    public void center(double graphX, double graphY, double screenX, double screenY) {
        finite(graphX, graphY);
        finite(screenX, screenY);
        x = screenX - graphX * zoom;
        y = screenY - graphY * zoom;
    }

    private static void finite(double first, double second) {
        if (!Double.isFinite(first) || !Double.isFinite(second)) {
            throw new IllegalArgumentException("Invalid canvas coordinate");
        }
    }
}
