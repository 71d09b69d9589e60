/*
 * Checks that GraphDocument edits return new documents and that GraphJson round-trips and hashes
 * them, using the example graph from ExampleHost.graph(). The tests derive documents with
 * withContents, upstream, withOutput and withParameters, then compare node ids, connections and
 * groups. The JSON test writes and reads a grouped document and feeds malformed text. The hash
 * test shows which edits change computationHash. No test changes the shared graph field, so each
 * test starts from the same three nodes.
 */
package com.telvilia.api.graph;

import com.google.gson.JsonObject;
import com.telvilia.example.ExampleHost;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GraphDocumentTest {
    private final GraphDocument graph = ExampleHost.graph();

    @Test void upstreamKeepsTheNodeAndWhatItDependsOn() {
        // Adds node_4 without any connections while keeping the same connection list, so
        // upstream("node_3") has to leave it out.
        GraphDocument extended = graph.withContents(
                List.of(graph.nodes().get(0), graph.nodes().get(1), graph.nodes().get(2),
                        new GraphDocument.Node("node_4", "example:constant", 1, 0, new JsonObject(), new GraphDocument.Position(0, 300))),
                graph.connections());
        assertEquals(graph.groups(), extended.groups());
        // upstream keeps the named node and everything it depends on in their original order, and
        // makes that node the output: node_3 brings node_1 and node_2 along with every existing
        // connection.
        GraphDocument upstream = extended.upstream("node_3");
        assertEquals("node_3", upstream.output());
        assertEquals(List.of("node_1", "node_2", "node_3"), upstream.nodes().stream().map(GraphDocument.Node::id).toList());
        assertEquals(graph.connections(), upstream.connections());
        // node_1 has no inputs, so its upstream document holds only itself and no connections.
        assertEquals(List.of("node_1"), graph.upstream("node_1").nodes().stream().map(GraphDocument.Node::id).toList());
        assertTrue(graph.upstream("node_1").connections().isEmpty());
        assertEquals("node_1", graph.withOutput("node_1").output());
    }

    @Test void parametersAreCopiedInAndOut() {
        GraphDocument.Node node = graph.nodes().get(2);
        // parameters() hands out a copy, so this change never reaches the node and its operation
        // stays "multiply".
        node.parameters().addProperty("operation", "add");
        assertEquals("multiply", node.parameters().get("operation").getAsString());
        JsonObject scale = new JsonObject();
        scale.addProperty("scale", 2);
        // The second call passes an empty object, yet scale stays 2, so an empty object does not
        // clear values set earlier.
        GraphDocument.Node changed = graph.nodes().get(1).withParameters(scale).withParameters(new JsonObject());
        assertEquals(2, changed.parameters().get("scale").getAsInt());
        assertThrows(IllegalArgumentException.class, () -> node.withPosition(Double.NaN, 0));
    }

    @Test void jsonRoundTripsAndRejectsMalformedInput() {
        GraphDocument grouped = new GraphDocument(1, "node_3", graph.nodes(), graph.connections(),
                List.of(new GraphDocument.Group("group_1", "Sources", List.of("node_1", "node_2"))));
        assertEquals(grouped, GraphJson.read(GraphJson.write(grouped)));
        assertTrue(GraphJson.readValue("[1, 2]").isJsonArray());
        // A document holding only a format field is refused, and the message names the missing
        // output field.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> GraphJson.read("{\"format\": 1}"));
        assertTrue(missing.getMessage().contains("output"), missing.getMessage());
        // Only RuntimeException is required here, because the failure comes from the truncated
        // JSON text.
        assertThrows(RuntimeException.class, () -> GraphJson.read("{\"format\": "));
        // replace renames every occurrence, so connections and group members still match the new
        // id; the read fails only because "Node 1" is not an accepted id.
        assertThrows(IllegalArgumentException.class,
                () -> GraphJson.read(GraphJson.write(grouped).replace("\"node_1\"", "\"Node 1\"")));
    }

    @Test void computationHashIgnoresLayoutOnly() {
        // Moving a node and adding a group change only layout, so they leave the hash as it is;
        // changing a parameter value changes it.
        String hash = GraphJson.computationHash(graph);
        GraphDocument moved = graph.withContents(List.of(graph.nodes().get(0).withPosition(50, 50), graph.nodes().get(1),
                graph.nodes().get(2)), graph.connections());
        GraphDocument grouped = new GraphDocument(1, "node_3", graph.nodes(), graph.connections(),
                List.of(new GraphDocument.Group("group_1", "All", List.of("node_1"))));
        assertEquals(hash, GraphJson.computationHash(moved));
        assertEquals(hash, GraphJson.computationHash(grouped));
        JsonObject value = new JsonObject();
        value.addProperty("value", 0.75);
        GraphDocument changed = graph.withContents(List.of(graph.nodes().get(0).withParameters(value), graph.nodes().get(1),
                graph.nodes().get(2)), graph.connections());
        assertNotEquals(hash, GraphJson.computationHash(changed));
        // The hash covers only what the output depends on: changed differs from graph only in
        // node_1's value, and both hashes match, so node_1 is not upstream of node_2.
        assertEquals(GraphJson.computationHash(graph.upstream("node_2")), GraphJson.computationHash(changed.withOutput("node_2")));
    }
}
