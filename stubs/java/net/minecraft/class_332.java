// Stand-in for the game client (not the game's code): the draw context. It draws nothing: draw calls
// are accepted and dropped, batched drawing runs at once, and the matrix stack is kept.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.List;

import org.joml.Matrix4f;

public final class class_332 {
    private final Matrices matrices = new Matrices();
    private final Buffers buffers = new Buffers();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {}

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {}

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {}

    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    public Matrices method_51448() { return matrices; }

    public Buffers method_51450() { return buffers; }

    public void method_51741(Runnable drawing) { drawing.run(); }

    public void method_51452() {}

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void method_51447(class_327 font, List<class_5481> lines, int x, int y) {}

    public void method_51438(class_327 font, class_2561 text, int x, int y) {}

    public static final class Matrices {
        private final ArrayDeque<Matrix4f> stack = new ArrayDeque<>(List.of(new Matrix4f()));

        public void method_22903() { stack.push(new Matrix4f(stack.peek())); }

        public void method_22904(double x, double y, double z) { stack.peek().translate((float) x, (float) y, (float) z); }

        public void method_22905(float x, float y, float z) { stack.peek().scale(x, y, z); }

        /**
         * Popping the last matrix is ignored in this stub; the game's matrix stack has no such
         * guard, so an unmatched pop goes unnoticed here.
         */
        public void method_22909() { if (stack.size() > 1) stack.pop(); }

        public Pose method_23760() { return new Pose(stack.peek()); }
    }

    public record Pose(Matrix4f method_23761) {}

    public static final class Buffers {
        private final class_4588 consumer = new class_4588();

        /**
         * Every layer gets the same consumer in this stub, unlike the game, which gives a buffer
         * for the layer asked for.
         */
        public class_4588 getBuffer(class_1921 layer) { return consumer; }
    }
}
