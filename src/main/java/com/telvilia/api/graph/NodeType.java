/*
 * Describes a node kind: its id and category, a positive version, named input, output and
 * parameter schemas, and the evaluator that maps a NodeContext to outputs by name. The compact
 * constructor passes the ids through resourceId, copies the lists and rejects bad schemas before
 * the record exists.
 */
package com.telvilia.api.graph;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A generation operation contract. */
public record NodeType(String id, int version, String category, List<Input> inputs, List<Output> outputs,
                       List<Parameter> parameters, Evaluator evaluator) {
    public NodeType {
        id = GraphDocument.resourceId(id); category = GraphDocument.resourceId(category);
        if (version < 1) throw new IllegalArgumentException("Node version must be positive");
        inputs = List.copyOf(inputs); outputs = List.copyOf(outputs); parameters = List.copyOf(parameters);
        Objects.requireNonNull(evaluator, "evaluator");
        // Each list is checked alone, so an input and an output may share a name; within one list,
        // names a, b, a give a set of size 2 against 3 and throw.
        unique(inputs.stream().map(Input::name).toList()); unique(outputs.stream().map(Output::name).toList());
        unique(parameters.stream().map(Parameter::name).toList());
        if (outputs.isEmpty()) throw new IllegalArgumentException("A node must produce an output");
    }
    private static void unique(List<String> names) { if (new HashSet<>(names).size() != names.size()) throw new IllegalArgumentException("Duplicate schema name"); }
    @FunctionalInterface public interface Evaluator { Map<String, Object> evaluate(NodeContext context); }
    public record Input(String name, PortType<?> type, boolean required) {
        public Input { name = GraphDocument.localId(name); Objects.requireNonNull(type, "type"); }
    }
    public record Output(String name, PortType<?> type) {
        public Output { name = GraphDocument.localId(name); Objects.requireNonNull(type, "type"); }
    }
}
