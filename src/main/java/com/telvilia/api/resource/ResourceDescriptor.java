/*
 * Holds one resource's key, category, tags, dependency keys and JSON payload, validating and
 * copying them on construction.
 */
package com.telvilia.api.resource;

import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphDocument;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Metadata and JSON payload for one resource. */
public record ResourceDescriptor(ResourceKey key, String category, Set<String> tags,
                                 List<ResourceKey> dependencies, JsonObject data, boolean editable,
                                 String diagnostic) {
    public ResourceDescriptor {
        Objects.requireNonNull(key, "key"); category = GraphDocument.resourceId(category);
        // Each tag goes through resourceId only so that an invalid tag throws; duplicate tags
        // collapse in Set.copyOf.
        tags = Set.copyOf(tags); tags.forEach(GraphDocument::resourceId); dependencies = List.copyOf(dependencies);
        // A null diagnostic becomes an empty string.
        data = Objects.requireNonNull(data, "data").deepCopy(); diagnostic = Objects.requireNonNullElse(diagnostic, "");
    }
    public JsonObject data() { return data.deepCopy(); }
}
