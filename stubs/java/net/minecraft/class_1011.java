// Stand-in for the game client (not the game's code): a native image, a plain pixel array.
package net.minecraft;

public final class class_1011 {
    public enum class_1012 { field_4997 }

    private final int width;
    private final int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean zeroed) {
        this.width = width;
        pixels = new int[width * height];
    }

    public void method_4305(int x, int y, int color) {
        if (x < 0 || x >= width) throw new IllegalArgumentException("Pixel outside the image: " + x);
        pixels[y * width + x] = color;
    }
}
