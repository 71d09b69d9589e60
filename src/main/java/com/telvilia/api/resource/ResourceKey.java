/*
 * Addresses a resource by registry and id, ordered by registry then id.
 */
package com.telvilia.api.resource;

import com.telvilia.api.graph.GraphDocument;

/** A typed resource address comprising registry and resource id. */
public record ResourceKey(String registry, String id) implements Comparable<ResourceKey> {
    public ResourceKey { registry = GraphDocument.resourceId(registry); id = GraphDocument.resourceId(id); }
    /**
     * Returns the text before the first colon; an id without one makes substring throw.
     */
    public String namespace() { return id.substring(0, id.indexOf(':')); }
    @Override public int compareTo(ResourceKey other) {
        int registryOrder = registry.compareTo(other.registry);
        return registryOrder == 0 ? id.compareTo(other.id) : registryOrder; }
}
