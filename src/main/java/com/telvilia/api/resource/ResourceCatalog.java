/*
 * Indexes resource descriptors by key in key order and builds a reverse map from each dependency
 * to the resources that name it. Lookups and filtered selection read the index; usedBy walks the
 * reverse map transitively, and missingDependencies reports dependency keys that no descriptor
 * provides.
 */
package com.telvilia.api.resource;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Immutable index of validated descriptors with dependant and registry queries. */
public final class ResourceCatalog {
    private final Map<ResourceKey, ResourceDescriptor> entries;
    private final Map<ResourceKey, Set<ResourceKey>> dependants;

    public ResourceCatalog(Collection<ResourceDescriptor> descriptors) {
        Map<ResourceKey, ResourceDescriptor> indexed = new TreeMap<>();
        Map<ResourceKey, Set<ResourceKey>> reverse = new TreeMap<>();
        for (ResourceDescriptor descriptor : descriptors) {
            if (indexed.putIfAbsent(descriptor.key(), descriptor) != null)
                throw new IllegalArgumentException("Duplicate resource: " + descriptor.key());
            for (ResourceKey dependency : descriptor.dependencies())
                reverse.computeIfAbsent(dependency, ignored -> new TreeSet<>()).add(descriptor.key());
        }
        reverse.replaceAll((key, values) -> Collections.unmodifiableSet(values));
        entries = Collections.unmodifiableMap(indexed); dependants = Collections.unmodifiableMap(reverse);
    }

    public Optional<ResourceDescriptor> find(ResourceKey key) { return Optional.ofNullable(entries.get(key)); }
    public Collection<ResourceDescriptor> entries() { return entries.values(); }
    /**
     * A null argument disables that filter; results follow key order.
     */
    public List<ResourceDescriptor> select(String registry, String category, String namespace, String tag) {
        return entries.values().stream().filter(entry -> registry == null || entry.key().registry().equals(registry))
                .filter(entry -> category == null || entry.category().equals(category))
                .filter(entry -> namespace == null || entry.key().namespace().equals(namespace))
                .filter(entry -> tag == null || entry.tags().contains(tag)).toList();
    }
    /** Resources in the requested registry that transitively depend on {@code key}. */
    public Set<ResourceKey> usedBy(ResourceKey key, String registry) {
        Set<ResourceKey> found = new TreeSet<>(); Set<ResourceKey> visited = new HashSet<>();
        ArrayDeque<ResourceKey> pending = new ArrayDeque<>(); pending.add(key);
        while (!pending.isEmpty()) {
            // The visited set stops cycles from looping; a key reached twice is expanded once.
            ResourceKey current = pending.removeFirst(); if (!visited.add(current)) continue;
            for (ResourceKey dependant : dependants.getOrDefault(current, Set.of())) {
                // Every dependant is traversed but only those in the requested registry are
                // collected: with A used by B in registry r2 and B used by C in r1, usedBy(A,
                // "r1") returns C. A null registry collects nothing.
                if (dependant.registry().equals(registry)) found.add(dependant); pending.add(dependant); }
        }
        // A cycle can lead back to the start key, so it is removed from the result.
        found.remove(key); return Collections.unmodifiableSet(found);
    }
    /** Dependency keys that have no entry in this catalogue. */
    public Set<ResourceKey> missingDependencies() {
        Set<ResourceKey> missing = new TreeSet<>();
        for (ResourceDescriptor entry : entries.values())
            entry.dependencies().stream().filter(key -> !entries.containsKey(key)).forEach(missing::add);
        return Collections.unmodifiableSet(missing);
    }
}
