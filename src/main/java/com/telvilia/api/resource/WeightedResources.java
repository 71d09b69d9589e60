/*
 * Holds normalised selection weights for 1 to 4096 resources of one registry, kept in key order.
 * select maps a unit sample onto cumulative weights in that order, and mix blends two groups into
 * a new group that is normalised again.
 */
package com.telvilia.api.resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Deterministic weighted selection among resources in one registry. */
public final class WeightedResources {
    private final Map<ResourceKey, Double> weights;
    public WeightedResources(Map<ResourceKey, Double> weights) {
        if (weights.isEmpty() || weights.size() > 4096) throw new IllegalArgumentException("A weighted group needs 1..4096 resources");
        TreeMap<ResourceKey, Double> normalized = new TreeMap<>(); double sum = 0;
        // The first key's registry is the one every other key must match.
        String registry = weights.keySet().iterator().next().registry();
        for (Map.Entry<ResourceKey, Double> entry : weights.entrySet()) {
            double weight = entry.getValue();
            if (!entry.getKey().registry().equals(registry) || !Double.isFinite(weight) || weight < 0)
                throw new IllegalArgumentException("Weights must be finite, non-negative and share a registry");
            // Zero weights are dropped, so those keys can never be selected.
            if (weight > 0) { normalized.put(entry.getKey(), weight); sum += weight; }
        }
        // Finite weights can still sum to infinity, which this check rejects.
        if (!Double.isFinite(sum) || sum <= 0) throw new IllegalArgumentException("A weighted group needs a finite positive total");
        // Weights 1 and 3 sum to 4 and become 0.25 and 0.75.
        double total = sum; normalized.replaceAll((key, weight) -> weight / total); this.weights = Collections.unmodifiableMap(normalized);
    }
    public static WeightedResources uniform(Collection<ResourceKey> resources) {
        Map<ResourceKey, Double> weights = new TreeMap<>(); resources.forEach(key -> weights.put(key, 1.0)); return new WeightedResources(weights); }
    public WeightedResources mix(WeightedResources other, double percentThis) {
        if (!Double.isFinite(percentThis) || percentThis < 0 || percentThis > 100)
            throw new IllegalArgumentException("Mix percentage must be 0..100");
        TreeMap<ResourceKey, Double> merged = new TreeMap<>(); double alpha = percentThis / 100;
        weights.forEach((key, value) -> merged.merge(key, value * alpha, Double::sum));
        // At 25 percent, groups {a} and {b} give a 0.25 and b 0.75; at 100 percent the other
        // group's weights become zero and are dropped; groups from different registries throw in
        // the constructor.
        other.weights.forEach((key, value) -> merged.merge(key, value * (1.0 - alpha), Double::sum));
        return new WeightedResources(merged);
    }
    public Map<ResourceKey, Double> weights() { return weights; }
    /** Selects from a caller-supplied sample in the half-open unit interval. */
    public ResourceKey select(double unitSample) {
        if (!Double.isFinite(unitSample) || unitSample < 0 || unitSample >= 1)
            throw new IllegalArgumentException("Selection sample must be in [0,1)");
        double cumulative = 0; ResourceKey last = null;
        for (Map.Entry<ResourceKey, Double> entry : weights.entrySet()) {
            last = entry.getKey(); cumulative += entry.getValue();
            // With weights 0.25 and 0.75, sample 0.3 passes 0.25 and returns the second key.
            if (unitSample < cumulative) return last; }
        // Rounding can leave the final cumulative sum just below 1, so a sample above it falls to
        // the last key.
        return last;
    }
}
