// Stand-in for the game client (not the game's code): the window, at a fixed GUI size.
package net.minecraft;

public final class class_1041 {
    final int width = 800, height = 480;

    public double method_4495() { return 2.0; }
}
