// Stand-in for the game client (not the game's code): the client. It holds the open screen, hands it
// input and frames as the game would, and keeps work handed in from other threads until runTasks().
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public final class_327 field_1772 = new class_327();
    private final class_1060 textures = new class_1060();
    private final class_1041 window = new class_1041();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_437 screen;
    private double mouseX, mouseY;
    boolean control, shift, alt;

    public static class_310 method_1551() { return INSTANCE; }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out. */
    public void method_1507(class_437 next) {
        if (screen != null) screen.method_25432();
        screen = next;
        if (next != null) next.open(this, window.width, window.height);
    }

    public void execute(Runnable task) { tasks.add(task); }

    public class_1060 method_1531() { return textures; }

    public class_1041 method_22683() { return window; }

    // The host's side: what the game loop and the input devices would do.

    public class_437 screen() { return screen; }

    /** Runs the work queued by other threads, on the calling (client) thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void render() { screen.method_25394(new class_332(), (int) mouseX, (int) mouseY, 0); }

    public void tick() { screen.method_25393(); }

    public void hold(boolean control, boolean shift, boolean alt) { this.control = control; this.shift = shift; this.alt = alt; }

    public void move(double x, double y) { mouseX = x; mouseY = y; }

    public boolean press(double x, double y, int button) { move(x, y); return screen.method_25402(x, y, button); }

    public boolean drag(double x, double y, int button) {
        double dx = x - mouseX, dy = y - mouseY;
        move(x, y);
        return screen.method_25403(x, y, button, dx, dy);
    }

    public boolean release(double x, double y, int button) { move(x, y); return screen.method_25406(x, y, button); }

    /** A press and release of the button at one point. */
    public void click(double x, double y, int button) { press(x, y, button); if (screen != null) release(x, y, button); }

    public boolean scroll(double x, double y, double vertical) { move(x, y); return screen.method_25401(x, y, 0, vertical); }

    public boolean key(int key) { return screen.method_25404(key, 0, 0); }

    /** Types each character into the focused widget. */
    public void type(String text) { text.chars().forEach(character -> screen.typed((char) character)); }
}
