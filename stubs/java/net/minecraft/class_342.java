// Stand-in for the game client (not the game's code): a one-line text field. Typing appends at the
// end and Backspace removes the last character.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> listener;
    private boolean drawsBackground = true;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (listener != null) listener.accept(text);
    }

    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_47404(class_2561 placeholder) {}

    public void method_1868(int color) {}

    public void method_1860(int color) {}

    public boolean method_1885() { return field_22764; }

    public boolean method_1851() { return drawsBackground; }

    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }

    @Override public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    @Override boolean keyPressed(int key) {
        if (key != 259) return false;
        if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    /**
     * Characters go in here whatever the field's visibility, focus or editability; the game's
     * field accepts typing only while all three hold.
     */
    @Override void typed(char character) { if (text.length() < maxLength) method_1852(text + character); }
}
