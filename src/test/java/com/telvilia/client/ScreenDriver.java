/*
 * Drives editor screens through the one static client: editor() builds a GraphEditorScreen whose
 * apply callback fills applied, open() shows it and renders a frame, and the helpers find visible
 * widgets by label and click, type or drag inside them. until() renders, sleeps and runs queued
 * client tasks until a condition holds or five seconds pass.
 */
package com.telvilia.client;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.example.ExampleHost;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_8030;
import org.junit.jupiter.api.AfterEach;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Uses the screens as a player would, through the stand-in client. */
abstract class ScreenDriver {
    final class_310 client = class_310.method_1551();
    GraphDocument applied;

    /**
     * The client outlives each test, so the held modifiers and the open screen are reset here;
     * closing also calls the old screen's method_25432.
     */
    @AfterEach void closeScreen() {
        client.hold(false, false, false);
        client.method_1507(null);
    }

    GraphEditorScreen editor(GraphDocument graph) {
        return new GraphEditorScreen(null, class_2561.method_43470("World"), graph, ExampleHost.REGISTRY, document -> applied = document);
    }

    GraphEditorScreen open(GraphEditorScreen editor) {
        client.method_1507(editor);
        client.render();
        return editor;
    }

    class_339 widget(String label) {
        // Only visible widgets whose message matches exactly count, and the first match wins.
        return client.screen().method_25396().stream().filter(widget -> widget.field_22764 && widget.method_25369().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("No widget " + label + " on " + client.screen()));
    }

    void press(String label) { click(widget(label)); }

    /**
     * Aims 2 pixels inside the top-left corner, so a widget at (100, 40) is clicked at (102, 42).
     */
    void click(class_339 widget) { client.click(widget.method_46426() + 2, widget.method_46427() + 2, 0); }

    void click(class_8030 area) { client.click(area.method_49620() + area.comp_1196() / 2.0, area.method_49618() + area.comp_1197() / 2.0, 0); }

    /** Focuses the field, clears it and types the text. */
    void replace(class_339 field, String text) {
        click(field);
        // Key 259 is Backspace to the field, so 200 presses clear text up to that length.
        for (int i = 0; i < 200; i++) client.key(259);
        client.type(text);
    }

    class_342 field(int index) {
        // Counts text fields in the order they were added, hidden ones included; an index past the
        // last one throws.
        return client.screen().method_25396().stream().filter(class_342.class::isInstance).map(class_342.class::cast).toList().get(index);
    }

    /** Drags a node card by the given screen offset. */
    void drag(GraphEditorScreen editor, String node, double dx, double dy) {
        class_8030 card = editor.nodeBounds(node);
        double x = card.method_49620() + card.comp_1196() / 2.0, y = card.method_49618() + 12;
        client.press(x, y, 0);
        client.drag(x + dx, y + dy, 0);
        client.release(x + dx, y + dy, 0);
    }

    /** Renders frames and runs the client's queued work until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < deadline; ) {
            client.render();
            Thread.sleep(5);
            // Runs the work other threads handed to execute, on this thread, after the frame.
            client.runTasks();
        }
        // The condition is checked again after the deadline, so one met on the last pass still
        // passes.
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    /** Waits until the editor's draft file holds its current document. */
    void untilDraftSaved(GraphEditorScreen editor) throws InterruptedException {
        until(() -> {
            // Any exception from reading the draft counts as not yet saved, so polling goes on.
            try { return editor.document().equals(editor.drafts().read(editor.draftId())); }
            catch (Exception error) { return false; }
        });
    }

    static String status(class_437 screen) throws ReflectiveOperationException {
        // getDeclaredField looks only in the screen's own class, not in its superclasses.
        var field = screen.getClass().getDeclaredField("status");
        field.setAccessible(true);
        return ((class_2561) field.get(screen)).getString();
    }
}
