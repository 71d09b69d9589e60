// Stand-in for the game client (not the game's code): a texture backed by a native image.
package net.minecraft;

public class class_1043 {
    private final class_1011 image;

    public class_1043(class_1011 image) { this.image = image; }

    public class_1011 method_4525() { return image; }

    /** Uploading to the GPU has nothing to do here: the image is the texture. */
    public void method_4524() {}
}
