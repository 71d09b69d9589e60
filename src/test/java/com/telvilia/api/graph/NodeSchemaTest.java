/*
 * Checks that NodeType, NodeRegistry, Parameter and PortType refuse bad definitions when they are
 * built. The type helper fills every argument except id, inputs and outputs with fixed values,
 * including no parameters and an evaluator returning an empty map, so each assertion varies only
 * the part under test.
 */
package com.telvilia.api.graph;

import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NodeSchemaTest {
    /**
     * A PortType pairs an id with a Java class; the test:text type below reuses this id with
     * String to cause a clash.
     */
    private static final PortType<Double> NUMBER = new PortType<>("test:number", Double.class);

    private static NodeType type(String id, List<NodeType.Input> inputs, List<NodeType.Output> outputs) {
        return new NodeType(id, 1, "test:misc", inputs, outputs, List.of(), context -> Map.of());
    }

    @Test void definitionsAreChecked() {
        NodeType.Output value = new NodeType.Output("value", NUMBER);
        // Each of these is refused: a type with no outputs, a type with two outputs of the same
        // name, and an id with a space and capitals.
        assertThrows(IllegalArgumentException.class, () -> type("test:none", List.of(), List.of()));
        assertThrows(IllegalArgumentException.class, () -> type("test:twice", List.of(), List.of(value, value)));
        assertThrows(IllegalArgumentException.class, () -> type("Bad Id", List.of(), List.of(value)));
        NodeType one = type("test:one", List.of(new NodeType.Input("value", NUMBER, true)), List.of(value));
        assertThrows(IllegalArgumentException.class, () -> new NodeRegistry(List.of(one, one)));
        NodeType text = type("test:text", List.of(), List.of(new NodeType.Output("value", new PortType<>("test:number", String.class))));
        // Two port types that share the id test:number but carry different Java classes cannot be
        // registered together.
        assertThrows(IllegalArgumentException.class, () -> new NodeRegistry(List.of(one, text)));
        NodeRegistry registry = new NodeRegistry(List.of(type("test:zero", List.of(), List.of(value)), one));
        // test:zero is passed first, yet types() lists test:one first, so types come back sorted
        // by id.
        assertEquals(List.of("test:one", "test:zero"), registry.types().stream().map(NodeType::id).toList());
        // An unknown id gives null rather than throwing.
        assertNull(registry.get("test:missing"));
    }

    @Test void parametersAcceptTheirKindAndRange() {
        // The numbers act as default, minimum and maximum: 9 is above 8, and the number parameter
        // with default 5 outside 0..2 throws below.
        Parameter count = Parameter.integer("count", 2, 1, 8);
        // A whole-valued double such as 3.0 counts as an integer; 3.5 does not.
        assertTrue(count.accepts(new JsonPrimitive(3.0)));
        assertFalse(count.accepts(new JsonPrimitive(3.5)));
        assertFalse(count.accepts(new JsonPrimitive(9)));
        assertFalse(Parameter.number("scale", 1, 0, 2).accepts(new JsonPrimitive(Double.NaN)));
        assertTrue(Parameter.choice("mode", "a", "a", "b").accepts(new JsonPrimitive("b")));
        // Choice matching is case-sensitive, so "B" does not match "b".
        assertFalse(Parameter.choice("mode", "a", "a", "b").accepts(new JsonPrimitive("B")));
        Parameter biome = new Parameter("biome", Parameter.Kind.RESOURCE, new JsonPrimitive("minecraft:plains"), 0, 0, List.of());
        // A RESOURCE parameter needs a well-formed id, so text with spaces and capitals is
        // refused.
        assertFalse(biome.accepts(new JsonPrimitive("Not an id")));
        assertThrows(IllegalArgumentException.class, () -> Parameter.number("scale", 5, 0, 2));
        assertThrows(ClassCastException.class, () -> NUMBER.cast("text"));
    }
}
