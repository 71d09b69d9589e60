/*
 * Validates a graph document against a node registry in one pass that collects every problem, then
 * evaluates the graph in dependency order. compile indexes the nodes by id and checks the output,
 * the node types and the parameters. It then checks each connection's ends and ports, checks the
 * required inputs and sorts the nodes topologically, and it returns an instance only when nothing
 * was found. That instance keeps just the nodes the output depends on, ordered so that each node's
 * sources come before it. evaluate walks that order once, passing each node's outputs into later
 * nodes' inputs through a results map built per call.
 */
package com.telvilia.api.graph;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Checks a graph against a registry and evaluates the compiled result. */
public final class GraphCompiler {
    /**
     * evaluate reads connections from document and node types from registry at evaluation time; it
     * takes no copies at compile time.
     */
    private final GraphDocument document;
    private final NodeRegistry registry;
    /** The nodes the output depends on, dependencies first. */
    private final List<GraphDocument.Node> order;

    /**
     * Private, so every instance comes from compile and has passed all of its checks.
     */
    private GraphCompiler(GraphDocument document, NodeRegistry registry, List<GraphDocument.Node> order) {
        this.document = document; this.registry = registry; this.order = order;
    }

    /** Throws GraphValidationException listing every problem found. */
    public static GraphCompiler compile(GraphDocument document, NodeRegistry registry) {
        // Problems accumulate instead of throwing at the first one, so the exception lists them
        // all.
        List<GraphDiagnostic> problems = new ArrayList<>();
        // putIfAbsent keeps the first node with a repeated id, and later ones only add a
        // duplicate_node diagnostic. LinkedHashMap keeps document order for the later loops and
        // for the sort.
        Map<String, GraphDocument.Node> nodes = new LinkedHashMap<>();
        for (GraphDocument.Node node : document.nodes())
            if (nodes.putIfAbsent(node.id(), node) != null) problems.add(new GraphDiagnostic("duplicate_node", node.id(), "Duplicate node: " + node.id()));
        if (!nodes.containsKey(document.output()))
            problems.add(new GraphDiagnostic("missing_output", null, "The output names no node: " + document.output()));
        for (GraphDocument.Node node : nodes.values()) {
            NodeType type = registry.get(node.type());
            // An unknown type skips the parameter check for that node; the later steps also skip
            // its ports and required inputs instead of reporting them again.
            if (type == null) { problems.add(new GraphDiagnostic("missing_type", node.id(), "Unknown node type: " + node.type())); continue; }
            JsonObject values = node.parameters();
            // Each stored parameter must name one of the type's parameters and be accepted by it.
            // A name the type lacks fails the same way as a rejected value, such as 5000 on
            // example:constant. Parameters that are not stored are not checked here.
            for (String name : values.keySet())
                if (type.parameters().stream().noneMatch(parameter -> parameter.name().equals(name) && parameter.accepts(values.get(name))))
                    problems.add(new GraphDiagnostic("parameter", node.id(), "Invalid parameter: " + name));
        }
        // connected joins target and input with a NUL character, which the id pattern never
        // allows, so no two pairs collide. downstream and incoming feed the sort below.
        Set<String> connected = new HashSet<>();
        Map<String, List<String>> downstream = new HashMap<>();
        Map<String, Integer> incoming = new HashMap<>();
        for (GraphDocument.Connection edge : document.connections()) {
            GraphDocument.Node source = nodes.get(edge.source()), target = nodes.get(edge.target());
            // The diagnostic points at the target when the target exists, else at no node, and its
            // message names the missing end, checking the source first. For example, an edge from
            // node_9 into node_3 reports node_3 and mentions node_9. The continue skips the edge
            // entirely, so its input is never marked connected and may also yield missing_input.
            if (source == null || target == null) {
                problems.add(new GraphDiagnostic("missing_node", target == null ? null : target.id(),
                        "A connection names a missing node: " + (source == null ? edge.source() : edge.target())));
                continue;
            }
            // A second edge into the same input is reported but is still added to the graph below,
            // so the sort sees both edges.
            if (!connected.add(edge.target() + "\0" + edge.input()))
                problems.add(new GraphDiagnostic("duplicate_input", target.id(), "Two connections into input " + edge.input()));
            // Every edge, even a repeated one, adds one downstream entry and one incoming count,
            // so each decrement in the sort matches one increment.
            downstream.computeIfAbsent(source.id(), ignored -> new ArrayList<>()).add(target.id());
            incoming.merge(target.id(), 1, Integer::sum);
            NodeType from = registry.get(source.type()), to = registry.get(target.type());
            NodeType.Output output = from == null ? null : from.outputs().stream().filter(port -> port.name().equals(edge.output())).findFirst().orElse(null);
            NodeType.Input input = to == null ? null : to.inputs().stream().filter(port -> port.name().equals(edge.input())).findFirst().orElse(null);
            // This reads as (known source type and missing output) or (known target type and
            // missing input). Ports of an unknown type are not judged, since missing_type already
            // covers them, and the type comparison runs only once both ports are found.
            if (from != null && output == null || to != null && input == null)
                problems.add(new GraphDiagnostic("missing_port", target.id(), "Missing port: " + (from != null && output == null ? edge.output() : edge.input())));
            else if (output != null && input != null && !output.type().equals(input.type()))
                problems.add(new GraphDiagnostic("port_type", target.id(), "Incompatible port types: " + edge.output() + " to " + edge.input()));
        }
        // Relies on connected, so a required input counts as wired even when its edge was reported
        // above for a bad port or type.
        for (GraphDocument.Node node : nodes.values()) {
            NodeType type = registry.get(node.type());
            if (type != null) type.inputs().stream().filter(input -> input.required() && !connected.contains(node.id() + "\0" + input.name()))
                    .forEach(input -> problems.add(new GraphDiagnostic("missing_input", node.id(), "Required input not connected: " + input.name())));
        }
        // Kahn's algorithm: nodes left over sit on a cycle or behind one.
        List<GraphDocument.Node> sorted = new ArrayList<>();
        // The queue starts with the nodes that have no incoming edge. Each removed node lowers its
        // targets' counts, and a target joins the queue when its count reaches zero.
        ArrayDeque<String> ready = new ArrayDeque<>();
        nodes.keySet().stream().filter(id -> !incoming.containsKey(id)).forEach(ready::add);
        while (!ready.isEmpty()) {
            String id = ready.removeFirst(); sorted.add(nodes.get(id));
            for (String next : downstream.getOrDefault(id, List.of())) if (incoming.merge(next, -1, Integer::sum) == 0) ready.add(next);
        }
        // Any node left unsorted still has a positive count, so findFirst always finds one. The
        // first such node in document order is named, and it may sit downstream of the loop.
        if (sorted.size() < nodes.size()) {
            String node = nodes.keySet().stream().filter(id -> incoming.getOrDefault(id, 0) > 0).findFirst().orElseThrow();
            problems.add(new GraphDiagnostic("cycle", node, "The graph has a cycle through " + node));
        }
        // What follows runs only on a valid graph, so upstream here and the result lookups in
        // evaluate can assume every id exists.
        if (!problems.isEmpty()) throw new GraphValidationException(problems);
        Set<String> needed = new HashSet<>();
        // Filtering the sorted list keeps dependency order while dropping nodes the output does
        // not need; for ExampleHost.graph() all three nodes remain.
        document.upstream(document.output()).nodes().forEach(node -> needed.add(node.id()));
        return new GraphCompiler(document, registry, sorted.stream().filter(node -> needed.contains(node.id())).toList());
    }

    /** Runs each node the output depends on once and returns the output node's outputs by name. */
    public Map<String, Object> evaluate(long worldSeed) {
        // Built per call and mapping each node id to its cast outputs, so one instance can be
        // evaluated for many seeds.
        Map<String, Map<String, Object>> results = new HashMap<>();
        for (GraphDocument.Node node : order) {
            NodeType type = registry.get(node.type());
            // Type defaults go in first and the node's stored values replace them by name, so a
            // node with empty parameters evaluates with every default.
            JsonObject parameters = new JsonObject();
            type.parameters().forEach(parameter -> parameters.add(parameter.name(), parameter.defaultValue()));
            node.parameters().entrySet().forEach(entry -> parameters.add(entry.getKey(), entry.getValue()));
            Map<String, Object> inputs = new HashMap<>();
            // Sources come earlier in order and are upstream of this node, so results already
            // holds them. Optional inputs that have no edge are simply absent from the map.
            document.connections().stream().filter(edge -> edge.target().equals(node.id()))
                    .forEach(edge -> inputs.put(edge.input(), results.get(edge.source()).get(edge.output())));
            Map<String, Object> values = type.evaluator().evaluate(new NodeContext(worldSeed, node, parameters, inputs));
            Map<String, Object> produced = new HashMap<>();
            // Each declared output must be present and non-null, or evaluation stops with an
            // IllegalStateException naming the node and the output. Any extra keys the evaluator
            // returns are dropped.
            for (NodeType.Output output : type.outputs()) {
                Object value = values == null ? null : values.get(output.name());
                if (value == null) throw new IllegalStateException(node.id() + " produced no " + output.name());
                produced.put(output.name(), output.type().cast(value));
            }
            results.put(node.id(), produced);
        }
        // Returns an unmodifiable copy of the output node's values, keyed by output name.
        return Map.copyOf(results.get(document.output()));
    }
}
