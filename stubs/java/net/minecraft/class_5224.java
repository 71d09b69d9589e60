// Stand-in for the game client (not the game's code): a visitor of ordered text's characters.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
