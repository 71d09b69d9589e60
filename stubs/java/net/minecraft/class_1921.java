// Stand-in for the game client (not the game's code): a render layer.
package net.minecraft;

public final class class_1921 {
    private static final class_1921 GUI = new class_1921();

    public static class_1921 method_51784() { return GUI; }
}
