/*
 * Checks that zooming keeps the graph point under the anchor fixed, that zoom stops at MAX_ZOOM,
 * that center maps a graph point onto a screen point, and that a zero factor or a NaN pan is
 * rejected.
 */
package com.telvilia.api.editor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GraphViewportTest {
    @Test void zoomKeepsTheAnchorAndStaysInRange() {
        GraphViewport view = new GraphViewport();
        view.pan(30, -10);
        double graphX = view.graphX(100), graphY = view.graphY(60);
        view.zoomAt(1.5, 100, 60);
        assertEquals(100, view.screenX(graphX), 1e-9);
        assertEquals(60, view.screenY(graphY), 1e-9);
        view.zoomAt(100, 0, 0);
        assertEquals(GraphViewport.MAX_ZOOM, view.zoom());
        view.center(10, 20, 300, 200);
        assertEquals(300, view.screenX(10), 1e-9);
        assertEquals(200, view.screenY(20), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> view.zoomAt(0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> view.pan(Double.NaN, 0));
    }
}
