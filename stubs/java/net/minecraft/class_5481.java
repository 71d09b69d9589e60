// Stand-in for the game client (not the game's code): ordered text, visited one code point at a time.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);

    static class_5481 of(String text, class_2583 style) {
        return visitor -> {
            int[] codePoints = text.codePoints().toArray();
            for (int index = 0; index < codePoints.length; index++) if (!visitor.accept(index, style, codePoints[index])) return false;
            return true;
        };
    }
}
