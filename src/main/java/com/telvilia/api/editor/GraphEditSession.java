/*
 * Keeps an editable graph document together with bounded undo and redo stacks, and checks each
 * edit against the node registry before it becomes the new current revision. Every mutating method
 * builds a complete new document and passes it to commit, which ignores unchanged documents,
 * pushes the previous revision onto the undo stack, clears redo and trims the history. Node and
 * group ids share one counter, nextId, which only grows. Undo and redo move revisions between the
 * two stacks, and both stacks are trimmed by entry count and by serialized size. Import paths
 * tolerate compile diagnostics except the structural codes listed in validateImport.
 */
package com.telvilia.api.editor;

import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphCompiler;
import com.telvilia.api.graph.GraphDiagnostic;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;
import com.telvilia.api.graph.GraphValidationException;
import com.telvilia.api.graph.NodeRegistry;
import com.telvilia.api.graph.NodeType;
import com.telvilia.api.graph.Parameter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Editing session over a graph document with bounded undo and redo history. */
public final class GraphEditSession {
    /**
     * A history entry holds the document and the length of its JSON text, so size limits can be
     * summed without serializing again.
     */
    private record Revision(GraphDocument document, int characters) {
    }

    /**
     * Limits the combined undo and redo entry count; the current revision is not counted.
     */
    public static final int MAX_HISTORY = 64;

    /**
     * Limits the summed JSON lengths of the undo and redo entries, in characters, excluding the
     * current revision.
     */
    public static final int MAX_HISTORY_CHARACTERS = 8 * 1024 * 1024;

    private final NodeRegistry registry;
    private final GraphDocument initial;
    private final ArrayDeque<Revision> undo = new ArrayDeque<>();
    private final ArrayDeque<Revision> redo = new ArrayDeque<>();
    private Revision current;
    /**
     * Shared by add, group and insert, so a number used for a node id is never reused for a group
     * id, even after undo.
     */
    private long nextId;

    public GraphEditSession(GraphDocument document, NodeRegistry registry) {
        this.registry = Objects.requireNonNull(registry);
        initial = document;
        // Duplicate ids are rejected here because every lookup below matches nodes by id and uses
        // the first match.
        Set<String> ids = new HashSet<>();
        for (GraphDocument.Node node : document.nodes()) {
            if (!ids.add(node.id())) {
                throw new IllegalArgumentException("Duplicate node: " + node.id());
            }
        }
        current = revision(document);
    }

    public GraphDocument document() {
        return current.document;
    }

    public NodeRegistry registry() {
        return registry;
    }

    /**
     * Compares with the constructor's document rather than with history, so undoing back to the
     * starting state makes the session clean again.
     */
    public boolean dirty() {
        return !document().equals(initial);
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public GraphDocument.Node node(String id) {
        return document().nodes().stream()
                .filter(node -> node.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing node: " + id));
    }

    /**
     * Returns an empty list when compilation succeeds; otherwise it returns the compiler's
     * diagnostics instead of throwing.
     */
    public List<GraphDiagnostic> diagnostics() {
        try {
            GraphCompiler.compile(document(), registry);
            return List.of();
        } catch (GraphValidationException error) {
            return error.diagnostics();
        }
    }

    public String add(String typeId, double x, double y) {
        NodeType type = type(typeId);
        String id;
        // Probes upward until an id is free. For example, with nextId at 0 and node_1 already
        // present, node_1 is skipped and node_2 is used.
        do {
            id = "node_" + ++nextId;
        } while (contains(id));
        JsonObject parameters = new JsonObject();
        // New nodes start with every declared parameter set to its default, version taken from the
        // type, and salt 0.
        type.parameters().forEach(parameter -> parameters.add(parameter.name(), parameter.defaultValue()));
        List<GraphDocument.Node> nodes = new ArrayList<>(document().nodes());
        nodes.add(new GraphDocument.Node(
                id,
                type.id(),
                type.version(),
                0L,
                parameters,
                new GraphDocument.Position(x, y)));
        commit(document().withContents(nodes, document().connections()));
        return id;
    }

    public void move(String id, double x, double y) {
        replace(node(id).withPosition(x, y));
    }

    public void parameters(String id, JsonObject values) {
        GraphDocument.Node node = node(id);
        NodeType type = type(node.type());
        // Every key is checked before anything changes, so a single unknown or rejected value
        // aborts the whole update.
        for (String name : values.keySet()) {
            Parameter parameter = type.parameters().stream()
                    .filter(value -> value.name().equals(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown parameter: " + name));
            if (!parameter.accepts(values.get(name))) {
                throw new IllegalArgumentException("Invalid parameter: " + name);
            }
        }
        replace(node.withParameters(values));
    }

    public void remove(String id) {
        // Called only to throw when the id is missing.
        node(id);
        // The output node must stay in the document.
        if (document().output().equals(id)) {
            throw new IllegalArgumentException("Cannot delete the graph output");
        }
        commit(document().withContents(
                document().nodes().stream().filter(node -> !node.id().equals(id)).toList(),
                document().connections().stream()
                        .filter(edge -> !edge.source().equals(id) && !edge.target().equals(id))
                        .toList()));
    }

    public void connect(String source, String output, String target, String input) {
        NodeType sourceType = type(node(source).type());
        NodeType targetType = type(node(target).type());
        NodeType.Output from = sourceType.outputs().stream()
                .filter(port -> port.name().equals(output))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing output: " + output));
        NodeType.Input to = targetType.inputs().stream()
                .filter(port -> port.name().equals(input))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing input: " + input));
        if (!from.type().equals(to.type())) {
            throw new IllegalArgumentException("Incompatible port types");
        }
        List<GraphDocument.Connection> edges = new ArrayList<>(document().connections());
        // An input accepts one connection, so any existing edge into the same target input is
        // replaced; removing it first keeps it out of the cycle search.
        edges.removeIf(edge -> edge.target().equals(target) && edge.input().equals(input));
        ArrayDeque<String> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        // Breadth-first walk along outgoing edges from the target; reaching the source means the
        // new edge would close a loop. For example, with A→B present, connecting B to A starts at
        // A, reaches B and throws. Connecting a node to itself throws at once.
        pending.add(target);
        while (!pending.isEmpty()) {
            String id = pending.removeFirst();
            if (id.equals(source)) {
                throw new IllegalArgumentException("Connection would create a cycle");
            }
            if (visited.add(id)) {
                edges.stream().filter(edge -> edge.source().equals(id))
                        .forEach(edge -> pending.add(edge.target()));
            }
        }
        edges.add(new GraphDocument.Connection(source, output, target, input));
        // Compared as sets so that re-adding an identical edge, which only moves it to the end of
        // the list, records no history entry.
        if (new HashSet<>(edges).equals(new HashSet<>(document().connections()))) {
            return;
        }
        commit(document().withContents(document().nodes(), edges));
    }

    public void disconnect(String target, String input) {
        node(target);
        commit(document().withContents(
                document().nodes(),
                document().connections().stream()
                        .filter(edge -> !edge.target().equals(target) || !edge.input().equals(input))
                        .toList()));
    }

    public void undo() {
        if (!undo.isEmpty()) {
            // The current revision goes to the redo stack and the most recent undo entry becomes
            // current. The trim runs because the counted entries change.
            redo.addLast(current);
            current = undo.removeLast();
            trimHistory();
        }
    }

    public void redo() {
        if (!redo.isEmpty()) {
            undo.addLast(current);
            current = redo.removeLast();
            trimHistory();
        }
    }

    private boolean contains(String id) {
        return document().nodes().stream().anyMatch(node -> node.id().equals(id));
    }

    private NodeType type(String id) {
        NodeType type = registry.get(id);
        if (type == null) {
            throw new IllegalArgumentException("Missing node provider: " + id);
        }
        return type;
    }

    private void replace(GraphDocument.Node replacement) {
        commit(document().withContents(
                document().nodes().stream()
                        .map(value -> value.id().equals(replacement.id()) ? replacement : value)
                        .toList(),
                document().connections()));
    }

    private void commit(GraphDocument graph) {
        if (graph.equals(document())) {
            return;
        }
        // The revision is built before either stack is touched, so an exception while serializing
        // leaves the history unchanged.
        Revision next = revision(graph);
        undo.addLast(current);
        // A new edit discards the redo branch.
        redo.clear();
        current = next;
        trimHistory();
    }

    /** Replaces the in-memory graph without writing it to any target. */
    public void load(GraphDocument graph) {
        validateImport(graph);
        commit(graph);
    }

    private void validateImport(GraphDocument graph) {
        try {
            GraphCompiler.compile(graph, registry);
        } catch (GraphValidationException error) {
            Set<String> structural = Set.of(
                    "duplicate_node",
                    "missing_output",
                    "missing_node",
                    "missing_port",
                    "port_type",
                    "duplicate_input",
                    "cycle",
                    "parameter");
            // Only the structural codes listed above abort the import. Documents that fail
            // compilation for any other reason are still accepted.
            if (error.diagnostics().stream().anyMatch(diagnostic -> structural.contains(diagnostic.code()))) {
                throw error;
            }
        }
    }

    public void group(Collection<String> members, String name) {
        // The sorted set removes duplicates and gives the new group a member order that is
        // independent of the caller's.
        TreeSet<String> selected = new TreeSet<>(members);
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("Select nodes before grouping");
        }
        selected.forEach(this::node);
        List<GraphDocument.Group> groups = new ArrayList<>();
        // A node belongs to at most one group after this step. Selected ids are removed from older
        // groups, and groups left empty are dropped. For example, g1 [a, b] with selection {b, c}
        // becomes g1 [a] plus a new group [b, c].
        for (GraphDocument.Group group : document().groups()) {
            List<String> retained = group.members().stream()
                    .filter(id -> !selected.contains(id))
                    .toList();
            if (!retained.isEmpty()) {
                groups.add(new GraphDocument.Group(group.id(), group.name(), retained));
            }
        }
        String id;
        do {
            id = "group_" + ++nextId;
        } while (containsGroup(id));
        groups.add(new GraphDocument.Group(id, name, List.copyOf(selected)));
        commit(new GraphDocument(document().format(), document().output(), document().nodes(),
                document().connections(), groups));
    }

    private boolean containsGroup(String id) {
        return document().groups().stream().anyMatch(group -> group.id().equals(id));
    }

    public void ungroup(String member) {
        // Removes every group containing the member and leaves the nodes in place. If no group
        // contains it, the document is unchanged and nothing is recorded.
        commit(new GraphDocument(document().format(), document().output(), document().nodes(),
                document().connections(), document().groups().stream()
                        .filter(group -> !group.members().contains(member)).toList()));
    }

    public void moveGroup(String member, double dx, double dy) {
        // Uses the first group that contains the member and throws NoSuchElementException when
        // there is none.
        GraphDocument.Group group = document().groups().stream()
                .filter(value -> value.members().contains(member))
                .findFirst()
                .orElseThrow();
        commit(document().withContents(document().nodes().stream()
                .map(node -> group.members().contains(node.id())
                        ? node.withPosition(node.position().x() + dx, node.position().y() + dy)
                        : node)
                .toList(), document().connections()));
    }

    /** Builds a subgraph containing only edges fully inside the selection. */
    public GraphDocument fragment(Collection<String> members) {
        // Builds the subgraph without committing anything; the session document is not changed.
        Set<String> selected = new HashSet<>(members);
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("Select nodes to save a subgraph");
        }
        selected.forEach(this::node);
        // Keeps the graph output when it is selected; otherwise the alphabetically first selected
        // id becomes the fragment's output.
        String output = selected.contains(document().output())
                ? document().output()
                : selected.stream().sorted().findFirst().orElseThrow();
        return document().withContents(
                document().nodes().stream().filter(node -> selected.contains(node.id())).toList(),
                document().connections().stream()
                        .filter(edge -> selected.contains(edge.source()) && selected.contains(edge.target()))
                        .toList()).withOutput(output);
    }

    /** Inserts a compatible subgraph with fresh IDs and its top-left corner at the supplied graph point. */
    public List<String> insert(GraphDocument fragment, double x, double y) {
        validateImport(fragment);
        Map<String, String> ids = new LinkedHashMap<>();
        List<GraphDocument.Node> nodes = new ArrayList<>(document().nodes());
        // The minimum x and minimum y across the fragment's nodes form the top-left corner, which
        // may not be the position of any single node. An empty fragment uses 0.
        double left = fragment.nodes().stream().mapToDouble(node -> node.position().x()).min().orElse(0);
        double top = fragment.nodes().stream().mapToDouble(node -> node.position().y()).min().orElse(0);
        for (GraphDocument.Node node : fragment.nodes()) {
            String id;
            do {
                id = "node_" + ++nextId;
            } while (contains(id) || ids.containsValue(id));
            if (ids.put(node.id(), id) != null) {
                throw new IllegalArgumentException("Duplicate fragment node");
            }
            nodes.add(new GraphDocument.Node(id, node.type(), node.version(), node.salt(),
                    node.parameters(), new GraphDocument.Position(
                            x + node.position().x() - left, y + node.position().y() - top)));
        }
        List<GraphDocument.Connection> edges = new ArrayList<>(document().connections());
        for (GraphDocument.Connection edge : fragment.connections()) {
            // Endpoints are rewritten through the id map. Output and input port names are kept as
            // they are.
            edges.add(new GraphDocument.Connection(ids.get(edge.source()), edge.output(),
                    ids.get(edge.target()), edge.input()));
        }
        List<GraphDocument.Group> groups = new ArrayList<>(document().groups());
        String id;
        do {
            id = "group_" + ++nextId;
        } while (containsGroup(id));
        // Wraps the inserted nodes in a new group; the linked map keeps them in fragment order.
        groups.add(new GraphDocument.Group(id, "Subgraph", List.copyOf(ids.values())));
        // The document's own output is kept, and the fragment's output is not used.
        commit(new GraphDocument(document().format(), document().output(), nodes, edges, groups));
        return List.copyOf(ids.values());
    }

    int historyCharacters() {
        return undo.stream().mapToInt(Revision::characters).sum()
                + redo.stream().mapToInt(Revision::characters).sum();
    }

    private void trimHistory() {
        int retained = historyCharacters();
        // Drops the oldest undo entries first and takes from the front of redo only when undo is
        // empty. For example, 40 undo plus 25 redo entries gives 65, so the oldest undo entry is
        // removed.
        while (undo.size() + redo.size() > MAX_HISTORY || retained > MAX_HISTORY_CHARACTERS) {
            retained -= (!undo.isEmpty() ? undo.removeFirst() : redo.removeFirst()).characters();
        }
    }

    private static Revision revision(GraphDocument document) {
        // The JSON is read back and the result discarded; only the length of the written text is
        // kept as the revision's size.
        String json = GraphJson.write(document);
        GraphJson.read(json);
        return new Revision(document, json.length());
    }
}
