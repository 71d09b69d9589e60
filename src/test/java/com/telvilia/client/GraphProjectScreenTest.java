/*
 * Exercises the editor's Project screen against a temporary workspace. It exports the graph into
 * the library and confirms an overwrite. It then switches files, imports, reports a failed import,
 * saves and inserts a subgraph, and groups nodes. Each press of Project opens that screen again
 * from the editor, and Back returns to it.
 */
package com.telvilia.client;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.example.ExampleHost;
import net.minecraft.class_410;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GraphProjectScreenTest extends ScreenDriver {
    @Test void exportsImportsAndInsertsGraphs(@TempDir Path workspace) throws Exception {
        GraphDocument graph = ExampleHost.graph();
        GraphEditorScreen editor = open(editor(graph).workspace(workspace));
        press("Project");
        // The first Export saves under the default name, which the later read shows to be "world".
        press("Export");
        assertEquals("Saved", status(client.screen()));
        press("Back");
        drag(editor, "node_3", 40, 0);
        GraphDocument moved = editor.document();
        press("Project");
        // Exporting to a name that already exists opens class_410, and Yes overwrites the file
        // with the moved graph.
        press("Export");
        assertInstanceOf(class_410.class, client.screen());
        press("Yes");
        assertEquals(moved, editor.library().read("world"));
        replace(field(0), "cave");
        press("Export");
        press("Next file");
        // Both files hold the moved graph, listed by name. So whichever file the two Previous file
        // steps land on, importing it restores moved.
        assertEquals(List.of("cave", "world"), editor.library().entries());
        press("Previous file");
        press("Previous file");
        press("Import");
        // Yes confirms replacing the current document and returns to the editor.
        press("Yes");
        assertSame(editor, client.screen());
        assertEquals(moved, editor.document());

        press("Project");
        replace(field(0), "missing");
        press("Import");
        // Importing a name with no file leaves a status naming missing.json.
        assertTrue(status(client.screen()).contains("missing.json"), status(client.screen()));
        replace(field(0), "piece");
        press("Save subgraph");
        // Inserting the saved subgraph adds one node, renumbered node_4, and puts it alone in a
        // new first group.
        press("Insert subgraph");
        assertEquals(4, editor.document().nodes().size());
        assertEquals(List.of("node_4"), editor.document().groups().getFirst().members());
        press("Project");
        // Select all followed by Group selection puts all four nodes into the first group.
        press("Select all");
        press("Project");
        press("Group selection");
        assertEquals(List.of("node_1", "node_2", "node_3", "node_4"), editor.document().groups().getFirst().members());
        double x = editor.session().node("node_1").position().x();
        // With the third hold flag set, dragging node_4 carries its group mate node_1 along.
        client.hold(false, false, true);
        drag(editor, "node_4", 20, 0);
        assertTrue(editor.session().node("node_1").position().x() > x);
        // Back queues the last draft write; the temp dir must outlive it.
        press("Back");
        untilDraftSaved(editor);
    }
}
