// Stand-in for the game client (not the game's code): a vertex consumer. Vertices are dropped.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_4588 {
    public class_4588 method_22918(Matrix4f transform, float x, float y, float z) { return this; }

    public class_4588 method_39415(int color) { return this; }
}
