/*
 * Covers GraphCompiler's diagnostics and evaluation on variations of ExampleHost.graph(). codes()
 * compiles a broken document, checks that the exception message is the first diagnostic's and
 * returns the set of codes, so most assertions pin the exact set of problems found. Further tests
 * show that a session loads graphs whose problems compile rejects, that evaluation is
 * deterministic per seed and follows the combine operation, and that a missing output value stops
 * evaluation.
 */
package com.telvilia.api.graph;

import com.google.gson.JsonObject;
import com.telvilia.api.editor.GraphEditSession;
import com.telvilia.example.ExampleHost;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class GraphCompilerTest {
    private final GraphDocument graph = ExampleHost.graph();

    /**
     * A fixture node at the origin, with version 1 and salt 0.
     */
    private static GraphDocument.Node node(String id, String type, JsonObject parameters) {
        return new GraphDocument.Node(id, type, 1, 0, parameters, new GraphDocument.Position(0, 0));
    }

    private static Set<String> codes(GraphDocument document) {
        GraphValidationException error = assertThrows(GraphValidationException.class, () -> GraphCompiler.compile(document, ExampleHost.REGISTRY));
        assertEquals(error.diagnostics().getFirst().message(), error.getMessage());
        return error.diagnostics().stream().map(GraphDiagnostic::code).collect(Collectors.toSet());
    }

    @Test void structuralProblemsAreReported() {
        List<GraphDocument.Node> nodes = graph.nodes();
        List<GraphDocument.Connection> edges = graph.connections();
        // Both copies of node_1 share an id. Only duplicate_node appears, because the first copy
        // is kept and every edge still resolves.
        assertEquals(Set.of("duplicate_node"), codes(graph.withContents(List.of(nodes.get(0), nodes.get(0), nodes.get(1), nodes.get(2)), edges)));
        assertEquals(Set.of("missing_output"), codes(graph.withOutput("node_9")));
        // The edge from the missing node_9 is skipped before its input is recorded, so node_3's b
        // also reports missing_input; hence contains rather than equals.
        assertTrue(codes(graph.withContents(nodes, List.of(edges.get(0), new GraphDocument.Connection("node_9", "value", "node_3", "b")))).contains("missing_node"));
        // The extra edge into the undeclared input c is the only problem, since edges.get(1) still
        // wires b.
        assertEquals(Set.of("missing_port"), codes(graph.withContents(nodes, List.of(edges.get(0), new GraphDocument.Connection("node_2", "value", "node_3", "c"), edges.get(1)))));
        // Two edges into b give duplicate_input and nothing else.
        assertEquals(Set.of("duplicate_input"), codes(graph.withContents(nodes, List.of(edges.get(0), edges.get(1), new GraphDocument.Connection("node_1", "value", "node_3", "b")))));
        // Each combine node feeds both inputs of the other, so every required input is wired and
        // only the cycle is reported.
        GraphDocument loop = graph.withContents(List.of(nodes.get(2), node("node_4", "example:combine", new JsonObject())),
                List.of(new GraphDocument.Connection("node_3", "result", "node_4", "a"), new GraphDocument.Connection("node_4", "result", "node_3", "a"),
                        new GraphDocument.Connection("node_3", "result", "node_4", "b"), new GraphDocument.Connection("node_4", "result", "node_3", "b")));
        assertEquals(Set.of("cycle"), codes(loop));
        JsonObject outOfRange = new JsonObject();
        outOfRange.addProperty("value", 5000);
        // The value 5000 is rejected by example:constant's value parameter.
        assertEquals(Set.of("parameter"), codes(graph.withContents(List.of(node("node_1", "example:constant", outOfRange), nodes.get(1), nodes.get(2)), edges)));
        PortType<String> text = new PortType<>("test:text", String.class);
        // A registry with a text-typed port; wiring a number output into it must give port_type.
        NodeRegistry mixed = new NodeRegistry(List.of(ExampleHost.REGISTRY.get("example:constant"), new NodeType("test:label", 1, "test:misc",
                List.of(new NodeType.Input("value", text, false)), List.of(new NodeType.Output("value", text)), List.of(), context -> Map.of())));
        GraphValidationException error = assertThrows(GraphValidationException.class, () -> GraphCompiler.compile(new GraphDocument(1, "node_2",
                List.of(nodes.get(0), node("node_2", "test:label", new JsonObject())), List.of(new GraphDocument.Connection("node_1", "value", "node_2", "value")), List.of()), mixed));
        assertEquals("port_type", error.diagnostics().getFirst().code());
    }

    @Test void toleratedProblemsLoadButDoNotCompile() {
        // An extra node of a type the registry does not know.
        GraphDocument unknown = graph.withContents(List.of(graph.nodes().get(0), graph.nodes().get(1), graph.nodes().get(2),
                node("node_4", "other:node", new JsonObject())), graph.connections());
        // Dropping the edge into b leaves a required input unwired.
        GraphDocument unconnected = graph.withContents(graph.nodes(), List.of(graph.connections().get(0)));
        GraphEditSession session = new GraphEditSession(graph, ExampleHost.REGISTRY);
        // load accepts both documents even though compile rejects them, and the session's
        // diagnostics point at node_3.
        session.load(unknown);
        assertEquals(Set.of("missing_type"), codes(unknown));
        session.load(unconnected);
        assertEquals(Set.of("missing_input"), codes(unconnected));
        assertEquals("node_3", session.diagnostics().getFirst().node());
        // A missing output is not tolerated: load throws, and the session keeps the previously
        // loaded document.
        assertThrows(GraphValidationException.class, () -> session.load(graph.withOutput("node_9")));
        assertEquals(unconnected, session.document());
    }

    @Test void evaluationRunsEachNodeWithSeedParametersAndInputs() {
        // Two separate compilations with seed 1 agree, while seed 2 gives a different result.
        Map<String, Object> first = GraphCompiler.compile(graph, ExampleHost.REGISTRY).evaluate(1);
        Map<String, Object> again = GraphCompiler.compile(graph, ExampleHost.REGISTRY).evaluate(1);
        assertEquals(first, again);
        assertNotEquals(first, GraphCompiler.compile(graph, ExampleHost.REGISTRY).evaluate(2));
        // The noise node alone, evaluated with the same seed, must give the value that the full
        // graph multiplies by the constant 0.5.
        double noise = (Double) GraphCompiler.compile(graph.upstream("node_2"), ExampleHost.REGISTRY).evaluate(1).get("value");
        assertEquals(0.5 * noise, (Double) first.get("result"), 1e-12);
        JsonObject add = new JsonObject();
        add.addProperty("operation", "add");
        // Switching node_3 to add changes the result to 0.5 + noise.
        GraphDocument added = graph.withContents(List.of(graph.nodes().get(0), graph.nodes().get(1), graph.nodes().get(2).withParameters(add)), graph.connections());
        assertEquals(0.5 + noise, (Double) GraphCompiler.compile(added, ExampleHost.REGISTRY).evaluate(1).get("result"), 1e-12);
    }

    @Test void anOutputLeftOutFailsTheEvaluation() {
        // The evaluator returns an empty map despite a declared output, so compile succeeds but
        // evaluate throws IllegalStateException naming that output.
        NodeType empty = new NodeType("test:empty", 1, "test:misc", List.of(), List.of(new NodeType.Output("value", ExampleHost.NUMBER)),
                List.of(), context -> Map.of());
        GraphDocument document = new GraphDocument(1, "node_1", List.of(node("node_1", "test:empty", new JsonObject())), List.of(), List.of());
        GraphCompiler compiled = GraphCompiler.compile(document, new NodeRegistry(List.of(empty)));
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> compiled.evaluate(1));
        assertTrue(error.getMessage().contains("value"));
    }
}
