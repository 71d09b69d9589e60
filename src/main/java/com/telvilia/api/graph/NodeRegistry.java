/*
 * Builds an id-sorted lookup of node types from their definitions, rejecting a repeated type id
 * and any port id that two definitions give different PortType values.
 */
package com.telvilia.api.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Immutable catalogue of node definitions and their port representations. */
public final class NodeRegistry {
    private final Map<String, NodeType> types;
    public NodeRegistry(Collection<NodeType> definitions) {
        TreeMap<String, NodeType> registered = new TreeMap<>();
        TreeMap<String, PortType<?>> ports = new TreeMap<>();
        for (NodeType type : definitions) {
            if (registered.putIfAbsent(type.id(), type) != null) throw new IllegalArgumentException("Duplicate node type: " + type.id());
            type.inputs().forEach(input -> checkPort(ports, input.type()));
            type.outputs().forEach(output -> checkPort(ports, output.type()));
        }
        types = Collections.unmodifiableMap(registered);
    }
    private static void checkPort(Map<String, PortType<?>> ports, PortType<?> type) {
        // Port ids are shared by all node types, so two ports with the same id must be equal
        // records, with the same id and representation class, or construction fails.
        PortType<?> previous = ports.putIfAbsent(type.id(), type);
        if (previous != null && !previous.equals(type)) throw new IllegalArgumentException("Conflicting port representation: " + type.id());
    }
    public NodeType get(String id) { return types.get(id); }
    public Collection<NodeType> types() { return types.values(); }
}
