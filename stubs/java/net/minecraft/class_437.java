// Stand-in for the game client (not the game's code): a screen. It keeps its widgets, hands clicks to
// the one under the cursor and keys and typing to the focused one, and draws nothing of its own.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) { field_22785 = title; }

    /** Called by the client when the screen opens: takes the client and size, then lays out. */
    final void open(class_310 client, int width, int height) {
        field_22787 = client; field_22793 = client.field_1772; field_22789 = width; field_22790 = height;
        method_41843();
    }

    protected void method_25426() {}

    protected void method_41843() { children.clear(); focused = null; method_25426(); }

    protected <T extends class_339> T method_37063(T widget) { children.add(widget); return widget; }

    public List<class_339> method_25396() { return children; }

    public void method_25395(class_339 widget) {
        if (focused != null) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics, mouseX, mouseY, partialTick);
        for (class_339 widget : List.copyOf(children)) widget.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    public void method_25393() {}

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}

    public boolean method_25402(double x, double y, int button) {
        for (class_339 widget : List.copyOf(children)) {
            if (widget.method_25402(x, y, button)) { method_25395(widget); return true; }
        }
        return false;
    }

    public boolean method_25406(double x, double y, int button) { return false; }

    public boolean method_25403(double x, double y, int button, double offsetX, double offsetY) { return false; }

    public boolean method_25401(double x, double y, double horizontal, double vertical) { return false; }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean method_25404(int key, int scanCode, int modifiers) {
        if (key == 256) { method_25419(); return true; }
        return focused != null && focused.keyPressed(key);
    }

    final void typed(char character) { if (focused != null) focused.typed(character); }

    public static boolean method_25441() { return class_310.method_1551().control; }

    public static boolean method_25442() { return class_310.method_1551().shift; }

    public static boolean method_25443() { return class_310.method_1551().alt; }
}
