// Stand-in for the game client (not the game's code): the base of clickable widgets.
package net.minecraft;

public abstract class class_339 {
    private int x, y;
    protected int field_22758, field_22759;
    public boolean field_22763 = true, field_22764 = true;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused, hovered;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; field_22758 = width; field_22759 = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public int method_25368() { return field_22758; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    /** The host's side: the tooltip set, or null. */
    public class_7919 tooltip() { return tooltip; }
    public boolean method_25370() { return focused; }
    public void method_25365(boolean focused) { this.focused = focused; }
    public boolean method_49606() { return hovered; }
    public boolean method_25367() { return hovered || focused; }

    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseX < x + field_22758 && mouseY >= y && mouseY < y + field_22759;
    }

    /**
     * Narration here is the bare message; the game's widget wraps it in the gui.narrate.button
     * translation.
     */
    protected class_5250 method_25360() { return message.method_27661(); }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!field_22764) return;
        hovered = mouseX >= x && mouseX < x + field_22758 && mouseY >= y && mouseY < y + field_22759;
        method_48579(graphics, mouseX, mouseY, partialTick);
    }

    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    /** A press of the left button over the widget; true when it took the click. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound is played in this stub; the game's widget plays one before acting on the
        // press.
        if (button != 0 || !method_25405(mouseX, mouseY)) return false;
        clicked();
        return true;
    }

    void clicked() {}

    boolean keyPressed(int key) { return false; }

    void typed(char character) {}
}
