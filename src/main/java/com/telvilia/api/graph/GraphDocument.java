package com.telvilia.api.graph;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable node graph: nodes, the connections between their ports, layout groups and the node
 * whose outputs are the graph's result. Structural problems stay representable; GraphCompiler
 * judges them.
 */
public record GraphDocument(int format, String output, List<Node> nodes, List<Connection> connections,
                            List<Group> groups) {
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");
    private static final Pattern LOCAL = Pattern.compile("[a-z0-9_]+");

    public GraphDocument {
        output = localId(output);
        nodes = List.copyOf(nodes); connections = List.copyOf(connections); groups = List.copyOf(groups);
    }

    /** A namespaced id such as {@code minecraft:worldgen/biome}, or one without a namespace. */
    public static String resourceId(String id) {
        if (id == null || !RESOURCE.matcher(id).matches()) throw new IllegalArgumentException("Invalid resource id: " + id);
        return id;
    }

    /** A node, group, port or parameter name such as {@code node_3} or {@code max_height}. */
    public static String localId(String id) {
        if (id == null || !LOCAL.matcher(id).matches()) throw new IllegalArgumentException("Invalid id: " + id);
        return id;
    }

    /** Groups keep only their members among the new nodes; a group left empty is dropped. */
    public GraphDocument withContents(List<Node> nodes, List<Connection> connections) {
        Set<String> ids = new HashSet<>(nodes.stream().map(Node::id).toList());
        return new GraphDocument(format, output, nodes, connections, groups.stream()
                .map(group -> new Group(group.id(), group.name(), group.members().stream().filter(ids::contains).toList()))
                .filter(group -> !group.members().isEmpty()).toList());
    }

    public GraphDocument withOutput(String id) {
        return new GraphDocument(format, id, nodes, connections, groups);
    }

    /** The node and every node it depends on, with their connections, and the node as output. */
    public GraphDocument upstream(String node) {
        Set<String> needed = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>(List.of(node));
        while (!pending.isEmpty()) {
            String id = pending.removeFirst();
            if (needed.add(id)) connections.stream().filter(edge -> edge.target().equals(id)).forEach(edge -> pending.add(edge.source()));
        }
        return new GraphDocument(format, node, nodes.stream().filter(value -> needed.contains(value.id())).toList(),
                connections.stream().filter(edge -> needed.contains(edge.target())).toList(), List.of());
    }

    public record Node(String id, String type, int version, long salt, JsonObject parameters, Position position) {
        public Node {
            id = localId(id); type = resourceId(type);
            parameters = Objects.requireNonNull(parameters, "parameters").deepCopy(); Objects.requireNonNull(position, "position");
        }

        @Override public JsonObject parameters() { return parameters.deepCopy(); }

        public Node withPosition(double x, double y) {
            return new Node(id, type, version, salt, parameters, new Position(x, y));
        }

        /** The given values replace the stored ones of the same names; the others stay. */
        public Node withParameters(JsonObject values) {
            JsonObject merged = parameters.deepCopy();
            values.entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue().deepCopy()));
            return new Node(id, type, version, salt, merged, position);
        }
    }

    public record Position(double x, double y) {
        public Position {
            if (!Double.isFinite(x) || !Double.isFinite(y)) throw new IllegalArgumentException("Invalid node position");
        }
    }

    public record Connection(String source, String output, String target, String input) {
        public Connection { source = localId(source); output = localId(output); target = localId(target); input = localId(input); }
    }

    public record Group(String id, String name, List<String> members) {
        public Group { id = localId(id); Objects.requireNonNull(name, "name"); members = List.copyOf(members); members.forEach(GraphDocument::localId); }
    }
}
