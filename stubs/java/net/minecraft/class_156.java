// Stand-in for the game client (not the game's code): utilities. There is no desktop to open a
// folder in, so opening one does nothing.
package net.minecraft;

import java.nio.file.Path;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {}

    public static long method_658() { return System.nanoTime() / 1_000_000L; }

    public static class_158 method_668() { return OPERATING_SYSTEM; }

    public static final class class_158 {
        public void method_60932(Path folder) {}
    }
}
