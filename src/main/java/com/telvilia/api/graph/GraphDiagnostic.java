package com.telvilia.api.graph;

/** One problem found in a graph; node is null for the graph as a whole. */
public record GraphDiagnostic(String code, String node, String message) {
}
