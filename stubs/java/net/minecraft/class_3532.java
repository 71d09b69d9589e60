// Stand-in for the game client (not the game's code): math helpers.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    public static float method_15363(float value, float min, float max) { return Math.clamp(value, min, max); }

    public static double method_15350(double value, double min, double max) { return Math.clamp(value, min, max); }

    public static int method_15340(int value, int min, int max) { return Math.clamp(value, min, max); }

    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
}
