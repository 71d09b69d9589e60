/*
 * Exercises GraphEditSession on ExampleHost.graph(): the recorded undo and redo history, edits
 * that are rejected without touching the history, and grouping, fragment copying and insertion.
 * Each test gets a fresh session over the three-node sample graph, whose highest id is node_3.
 */
package com.telvilia.api.editor;

import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.example.ExampleHost;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GraphEditSessionTest {
    private final GraphDocument graph = ExampleHost.graph();
    private final GraphEditSession session = new GraphEditSession(graph, ExampleHost.REGISTRY);

    @Test void editsAreRecordedAndUndone() {
        // The next free id after node_1 to node_3 is expected, and the new constant carries its
        // default value of 0.5.
        String added = session.add("example:constant", 10, 20);
        assertEquals("node_4", added);
        assertEquals(0.5, session.node(added).parameters().get("value").getAsDouble());
        session.move(added, 30, 40);
        JsonObject value = new JsonObject();
        value.addProperty("value", 2);
        session.parameters(added, value);
        // node_3's input a already takes node_1, so a count that stays at 2 means the new edge
        // replaces that one.
        session.connect(added, "value", "node_3", "a");
        assertTrue(session.document().connections().contains(new GraphDocument.Connection(added, "value", "node_3", "a")));
        assertEquals(2, session.document().connections().size());
        // After this and the removal, input a is unconnected, so the session still reports
        // diagnostics.
        session.disconnect("node_3", "a");
        session.remove(added);
        assertTrue(session.dirty());
        assertFalse(session.diagnostics().isEmpty());
        // Six undos reverse the six edits above, from remove back to add, which returns the
        // original graph and clears dirty.
        for (int i = 0; i < 6; i++) session.undo();
        assertEquals(graph, session.document());
        assertFalse(session.dirty());
        // Two redos replay add and move, so the node is back at (30, 40).
        session.redo();
        session.redo();
        assertEquals(new GraphDocument.Position(30, 40), session.node(added).position());
        // A new edit made after undo discards the remaining redo steps.
        session.move(added, 0, 0);
        assertFalse(session.canRedo());
    }

    @Test void invalidEditsChangeNothing() {
        JsonObject value = new JsonObject();
        value.addProperty("value", 5000);
        // Each rejected edit throws: an out-of-range value, removing the output node, a
        // self-connection and an unknown type. canUndo shows that none of them entered the
        // history.
        assertThrows(IllegalArgumentException.class, () -> session.parameters("node_1", value));
        assertThrows(IllegalArgumentException.class, () -> session.remove("node_3"));
        assertThrows(IllegalArgumentException.class, () -> session.connect("node_3", "result", "node_3", "a"));
        assertThrows(IllegalArgumentException.class, () -> session.add("example:missing", 0, 0));
        assertFalse(session.canUndo());
        // A duplicate node id fails at construction with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new GraphEditSession(
                graph.withContents(List.of(graph.nodes().get(0), graph.nodes().get(0)), List.of()), ExampleHost.REGISTRY));
    }

    @Test void groupsMoveTogetherAndFragmentsInsertAsOneGroup() {
        // Members come back in document order, not in the order given.
        session.group(List.of("node_2", "node_1"), "Sources");
        assertEquals(List.of("node_1", "node_2"), session.document().groups().getFirst().members());
        // Moving the group through one member shifts every member: node_2 goes from (0, 120) to
        // (10, 125).
        session.moveGroup("node_1", 10, 5);
        assertEquals(new GraphDocument.Position(10, 125), session.node("node_2").position());
        // Removing a member shrinks the group, and a fragment of the remaining members still
        // carries that group.
        session.remove("node_2");
        assertEquals(List.of("node_1"), session.document().groups().getFirst().members());
        assertEquals(List.of("node_1"), session.fragment(session.document().groups().getFirst().members()).groups().getFirst().members());
        session.undo();
        // Ungrouping by a member id removes that member's group.
        session.ungroup("node_2");
        assertTrue(session.document().groups().isEmpty());

        // A fragment keeps only the connections between its own nodes: node_1 into node_3's input
        // a stays, and node_2's edge into b is dropped.
        GraphDocument fragment = session.fragment(List.of("node_1", "node_3"));
        assertEquals("node_3", fragment.output());
        assertEquals(List.of(graph.connections().getFirst()), fragment.connections());
        // Insertion places the first fragment node at the given point, gives the nodes new ids,
        // rewires the kept connection to those ids and groups the inserted nodes together.
        List<String> inserted = session.insert(fragment, 500, 0);
        assertEquals(2, inserted.size());
        assertEquals(new GraphDocument.Position(500, 0), session.node(inserted.getFirst()).position());
        assertTrue(session.document().connections().contains(new GraphDocument.Connection(inserted.get(0), "value", inserted.get(1), "a")));
        assertEquals(inserted, session.document().groups().getFirst().members());
    }
}
