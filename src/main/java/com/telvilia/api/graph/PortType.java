package com.telvilia.api.graph;

import java.util.Objects;

/** Compile-time marker with a runtime representation check at execution boundaries. */
public record PortType<T>(String id, Class<T> representation) {
    public PortType { id = GraphDocument.resourceId(id); Objects.requireNonNull(representation, "representation"); }
    /**
     * Throws ClassCastException for a value of another class. Null passes through Class.cast
     * unchanged.
     */
    public T cast(Object value) { return representation.cast(value); }
}
