package com.telvilia.api.graph;

import java.util.List;

/** Thrown by GraphCompiler when a graph has problems; the message is the first one's. */
public final class GraphValidationException extends RuntimeException {
    private final List<GraphDiagnostic> diagnostics;

    public GraphValidationException(List<GraphDiagnostic> diagnostics) {
        super(diagnostics.getFirst().message());
        this.diagnostics = List.copyOf(diagnostics);
    }

    public List<GraphDiagnostic> diagnostics() { return diagnostics; }
}
