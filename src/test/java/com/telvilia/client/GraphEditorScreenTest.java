/*
 * Drives GraphEditorScreen through ScreenDriver's simulated client with keys, clicks, drags,
 * scrolling and button presses. After each step it checks the document, the session, the selection
 * or the status text. The tests cover canvas editing with undo and redo, validation before Apply,
 * and draft autosave into a temporary workspace. GraphParametersScreenTest reuses SINGLE.
 */
package com.telvilia.client;

import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;
import net.minecraft.class_410;
import net.minecraft.class_8030;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class GraphEditorScreenTest extends ScreenDriver {
    static GraphDocument.Node node(String id, String type, double x) {
        // Builds a node with empty parameters at canvas position (x, 0).
        return new GraphDocument.Node(id, type, 1, 0, new JsonObject(), new GraphDocument.Position(x, 0));
    }

    static final GraphDocument SINGLE = new GraphDocument(1, "node_1", List.of(node("node_1", "example:constant", 0)), List.of(), List.of());
    /**
     * The connection the canvas test expects: node_1's value output feeding node_2's input a.
     */
    static final GraphDocument.Connection EDGE = new GraphDocument.Connection("node_1", "value", "node_2", "a");

    @Test void canvasAddsConnectsMovesAndDeletesNodes() {
        GraphEditorScreen editor = open(editor(SINGLE));
        // With the first hold flag set, key 70 opens the palette. Typing "combine" filters it, and
        // render lays out the entries so the first one can be clicked; the new node gets the id
        // node_2.
        client.hold(true, false, false);
        client.key(70);
        client.hold(false, false, false);
        client.type("combine");
        client.render();
        click(editor.paletteEntryBounds(0));
        assertEquals("example:combine", editor.session().node("node_2").type());

        class_8030 from = editor.nodeBounds("node_1"), to = editor.nodeBounds("node_2");
        // A node's comp_1196 is 170 at zoom 1, so dividing by 170 gives the zoom factor that turns
        // canvas offsets into screen offsets.
        double zoom = to.comp_1196() / 170.0;
        // A click at offset (170·zoom, 32·zoom) from node_1's bounds, followed by one at node_2's
        // origin with the same 32·zoom offset, creates the connection.
        client.click(from.method_49620() + 170 * zoom, from.method_49618() + 32 * zoom, 0);
        client.click(to.method_49620(), to.method_49618() + 32 * zoom, 0);
        assertEquals(List.of(EDGE), editor.document().connections());
        // Button 1 on the same spot removes the connection.
        client.click(to.method_49620(), to.method_49618() + 32 * zoom, 1);
        assertEquals(List.of(), editor.document().connections());
        // With the first flag held, key 90 undoes twice: first the removal, bringing EDGE back,
        // then the connection, leaving none. With the first two flags held, key 90 redoes back to
        // EDGE. The Undo button then clears it again, and key 89 with the first flag redoes it.
        client.hold(true, false, false);
        client.key(90);
        assertEquals(List.of(EDGE), editor.document().connections());
        client.key(90);
        client.hold(true, true, false);
        client.key(90);
        client.hold(false, false, false);
        press("Undo");
        assertEquals(List.of(), editor.document().connections());
        client.hold(true, false, false);
        client.key(89);
        assertEquals(List.of(EDGE), editor.document().connections());

        client.hold(false, false, false);
        GraphDocument.Position before = editor.session().node("node_2").position();
        drag(editor, "node_2", 30, 15);
        // Drag distances are in screen units, so the canvas position moves by 30 / zoom.
        assertEquals(before.x() + 30 / zoom, editor.session().node("node_2").position().x(), 1e-9);
        client.hold(true, false, false);
        // This click with the first flag held adds node_1 to the node_2 selection left by the
        // drag.
        client.click(from.method_49620() + 130 * zoom, from.method_49618() + 10, 0);
        client.hold(false, false, false);
        assertEquals(Set.of("node_1", "node_2"), editor.selection());
        // Key 261 refuses the whole deletion because the selection holds the output node, and the
        // × widget's field_22763 stays false.
        client.key(261);
        assertEquals("Cannot delete the graph output", editor.statusText());
        client.render();
        assertFalse(widget("×").field_22763);

        // Scrolling down at (300, 300) zooms out, so node_2's comp_1196 shrinks.
        client.scroll(300, 300, -3);
        assertTrue(editor.nodeBounds("node_2").comp_1196() < to.comp_1196());
        int left = editor.nodeBounds("node_2").method_49620();
        // A button 2 drag of 40 units pans the canvas, shifting node_2 by exactly 40 on screen.
        client.press(300, 420, 2);
        client.drag(340, 420, 2);
        client.release(340, 420, 2);
        assertEquals(left + 40, editor.nodeBounds("node_2").method_49620());
        // Center places node_1's middle at 380, within 1.
        press("Center");
        class_8030 centered = editor.nodeBounds("node_1");
        assertEquals(380, centered.method_49620() + centered.comp_1196() / 2.0, 1);
        // A zero-length drag selects node_2 alone, so key 261 deletes it together with its
        // connection.
        drag(editor, "node_2", 0, 0);
        client.key(261);
        assertEquals(List.of("node_1"), editor.document().nodes().stream().map(GraphDocument.Node::id).toList());
        assertEquals(List.of(), editor.document().connections());
        assertFalse(widget("×").field_22763);
    }

    @Test void inspectorChecksAndAppliesTheGraph() throws ReflectiveOperationException {
        GraphDocument graph = new GraphDocument(1, "node_1", List.of(node("node_1", "example:constant", 0), node("node_2", "example:combine", 300)),
                List.of(), List.of());
        GraphEditorScreen editor = open(editor(graph));
        // node_2 sits at x 300, and a click at (620, 200) selects it. Validate then reports its
        // unconnected required input a, and Apply keeps the editor open without calling the
        // callback.
        client.click(620, 200, 0);
        assertEquals(Set.of("node_2"), editor.selection());
        press("Validate");
        assertEquals("Required input not connected: a", editor.statusText());
        press("Apply");
        assertSame(editor, client.screen());
        assertNull(applied);

        // Key 261 deletes node_2. The first Back opens a class_410 screen, and Back there returns
        // to the same editor instance.
        client.key(261);
        press("Back");
        assertInstanceOf(class_410.class, client.screen());
        press("Back");
        assertSame(editor, client.screen());
        press("Validate");
        // With only the constant output left the graph validates, and Apply hands the document to
        // the callback and closes the screen.
        assertEquals("The graph is valid", editor.statusText());
        press("Apply");
        assertEquals(editor.document(), applied);
        assertNull(client.screen());
    }

    @Test void draftsAreSavedOnTickAndOnClose(@TempDir Path workspace) throws Exception {
        GraphEditorScreen editor = open(editor(SINGLE).workspace(workspace));
        // Drafts are written to drafts/<draftId>.json under the workspace.
        Path draft = workspace.resolve("drafts/" + editor.draftId() + ".json");
        drag(editor, "node_1", 10, 0);
        client.tick();
        // The write finishes after the tick, so the test polls the status before reading the file.
        until(() -> editor.statusText().equals("Draft autosaved"));
        assertEquals(editor.document(), GraphJson.read(Files.readString(draft)));
        drag(editor, "node_1", 10, 0);
        client.tick();
        client.runTasks();
        // After a second edit, one tick plus runTasks leaves the file out of step with the current
        // document.
        assertNotEquals(editor.document(), GraphJson.read(Files.readString(draft)));
        press("Back");
        // Back queues a final draft write, and the test waits for it so the temporary directory
        // outlives the write.
        untilDraftSaved(editor);
    }
}
