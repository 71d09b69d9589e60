/*
 * Declares what a host must provide for graph previews: flat images chosen by mode and output,
 * plus optional interactive scenes viewed through an orbit camera. Both kinds of request carry a
 * BooleanSupplier for cancellation. release() does nothing unless a host overrides it.
 */
package com.telvilia.client;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.NodeType;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;

public interface GraphPreview {
    List<String> modes();

    default String cardMode() {
        // getFirst throws on an empty list, so modes() needs at least one entry for this default
        // to work.
        return this.modes().getFirst();
    }

    List<String> outputs(NodeType type);

    default boolean supports(NodeType type) {
        // A node type counts as supported when it has at least one preview output.
        return !this.outputs(type).isEmpty();
    }

    Image render(Request request) throws Exception;

    /** Scene names this host can render interactively; empty means no 3D support. */
    default List<String> sceneSources() {
        return List.of();
    }

    /** True when the given scene renders the whole graph instead of the selected output. */
    default boolean wholeGraph(String source) {
        return false;
    }

    default Scene scene(SceneRequest request) throws Exception {
        // A host that lists scene sources must also override this, since the default always
        // throws.
        throw new UnsupportedOperationException("This host has no 3D preview");
    }

    default void release() {
    }

    /** Orbital view state with wrapped yaw and clamped pitch, zoom and pan. */
    record Camera(double yaw, double pitch, double zoom, double panX, double panY) {
        /**
         * Starting view: yaw 225, pitch 36, zoom 1, no pan.
         */
        public static final Camera DEFAULT = new Camera(225.0, 36.0, 1.0, 0.0, 0.0);

        public Camera {
            // Wraps yaw into [0, 360): -30 becomes (-30 + 360) % 360 = 330, and 370 becomes 10.
            yaw = (yaw % 360.0 + 360.0) % 360.0;
            pitch = Math.clamp(pitch, 8.0, 89.0);
            zoom = Math.clamp(zoom, 0.5, 12.0);
            panX = Math.clamp(panX, -2.0, 2.0);
            panY = Math.clamp(panY, -2.0, 2.0);
        }

        public Camera orbit(double deltaYaw, double deltaPitch) {
            // Each step builds a new Camera, so the constructor wraps and clamps again. For
            // example, pitch 80 plus 20 stops at 89.
            return new Camera(this.yaw + deltaYaw, this.pitch + deltaPitch, this.zoom, this.panX, this.panY);
        }

        public Camera zoomed(double factor) {
            return new Camera(this.yaw, this.pitch, this.zoom * factor, this.panX, this.panY);
        }

        public Camera panned(double deltaX, double deltaY) {
            return new Camera(this.yaw, this.pitch, this.zoom, this.panX + deltaX, this.panY + deltaY);
        }
    }

    interface Scene {
        int[] render(Camera camera, int width, int height, int samples, BooleanSupplier cancelled);

        class_2561 caption();
    }

    record SceneRequest(GraphDocument graph, String node, String output, String source, long seed, double extent,
                        BooleanSupplier cancelled) {
    }

    record Request(GraphDocument graph, String node, String output, String mode, long seed, int width, int height,
                   double extent, BooleanSupplier cancelled) {
    }

    record Image(int width, int height, int[] argb, class_2561 caption) {
        public Image {
            // Rejects empty sizes and any buffer that is not exactly width * height pixels; a 4 by
            // 3 image needs 12 ints.
            if (width < 1 || height < 1 || argb.length != width * height) {
                throw new IllegalArgumentException("Preview size mismatch");
            }
            // Copies on construction and on every access, so outside code cannot change the stored
            // pixels.
            argb = argb.clone();
        }

        @Override
        public int[] argb() {
            return this.argb.clone();
        }
    }
}
