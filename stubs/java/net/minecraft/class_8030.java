// Stand-in for the game client (not the game's code): a screen rectangle.
package net.minecraft;

public final class class_8030 {
    private final int x, y, width, height;

    public class_8030(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }

    public int method_49620() { return x; }
    public int method_49618() { return y; }
    public int method_49621() { return x + width; }
    public int method_49619() { return y + height; }
    public int comp_1196() { return width; }
    public int comp_1197() { return height; }
}
