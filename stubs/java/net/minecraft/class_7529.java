// Stand-in for the game client (not the game's code): a multi-line text box. Typing appends at the
// end, Enter starts a line and Backspace removes the last character.
package net.minecraft;

import java.util.function.Consumer;

public class class_7529 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;
    private Consumer<String> listener;

    /**
     * The placeholder argument is ignored and never stored in this stub, so an empty box shows no
     * placeholder text, unlike the game's own widget, which draws it while the box is empty.
     */
    public class_7529(class_327 font, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_44400(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (listener != null) listener.accept(text);
    }

    public String method_44405() { return text; }

    public void method_44401(Consumer<String> listener) { this.listener = listener; }

    public void method_44402(int maxLength) { this.maxLength = maxLength; }

    @Override protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_52233(graphics, method_46426(), method_46427(), field_22758, field_22759);
        method_44384(graphics);
    }

    protected void method_52233(class_332 graphics, int x, int y, int width, int height) {}

    protected void method_44384(class_332 graphics) {}

    protected boolean method_44392() { return method_44391() > field_22759; }

    protected int method_44391() { return font.method_1728(class_2561.method_43470(text), field_22758 - 8).size() * font.field_2000; }

    protected int method_44390() { return Math.max(0, method_44391() + 4 - field_22759); }

    protected double method_44387() { return 0; }

    @Override boolean keyPressed(int key) {
        if (key == 257) typed('\n');
        else if (key == 259 && !text.isEmpty()) method_44400(text.substring(0, text.length() - 1));
        return key == 257 || key == 259;
    }

    @Override void typed(char character) { if (text.length() < maxLength) method_44400(text + character); }
}
