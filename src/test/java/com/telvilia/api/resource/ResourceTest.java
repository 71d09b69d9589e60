/*
 * Checks ResourceCatalog lookups, filtering and dependency tracking, and checks how
 * WeightedResources normalizes, mixes and selects weights. ResourceBrowserScreenTest reuses the
 * public BIOME and FEATURE constants and the resource helper. The helper fixes every descriptor
 * field except the key, the tags and the dependencies.
 */
package com.telvilia.api.resource;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class ResourceTest {
    public static final String BIOME = "minecraft:worldgen/biome", FEATURE = "minecraft:worldgen/placed_feature";

    public static ResourceDescriptor resource(String registry, String id, Set<String> tags, ResourceKey... dependencies) {
        // The dependencies varargs become the descriptor's dependency list; the other fields are
        // the same for every entry.
        return new ResourceDescriptor(new ResourceKey(registry, id), "minecraft:worldgen", tags, List.of(dependencies), new JsonObject(), true, null);
    }

    @Test void catalogFindsSelectsAndFollowsDependencies() {
        ResourceKey ore = new ResourceKey(FEATURE, "minecraft:ore_iron"), tree = new ResourceKey(FEATURE, "example:tree");
        // configured is listed as a dependency of ore_iron but is never added to the catalog, so
        // it is the only missing dependency.
        ResourceKey configured = new ResourceKey("minecraft:worldgen/configured_feature", "minecraft:ore_iron");
        ResourceCatalog catalog = new ResourceCatalog(List.of(
                resource(FEATURE, "minecraft:ore_iron", Set.of("minecraft:ores"), configured),
                resource(FEATURE, "example:tree", Set.of()),
                resource(BIOME, "minecraft:plains", Set.of("minecraft:is_overworld"), ore, tree),
                resource(BIOME, "example:grove", Set.of(), tree)));
        assertTrue(catalog.find(ore).isPresent());
        // Filtering BIOME entries by "example" keeps example:grove only; a null argument leaves
        // that criterion unused.
        assertEquals(List.of(new ResourceKey(BIOME, "example:grove")),
                catalog.select(BIOME, null, "example", null).stream().map(ResourceDescriptor::key).toList());
        // Every entry shares "minecraft:worldgen", so the minecraft:ores tag narrows the result to
        // ore_iron.
        assertEquals(1, catalog.select(null, "minecraft:worldgen", null, "minecraft:ores").size());
        // usedBy follows dependencies through the chain: plains needs ore_iron, which needs
        // configured, so plains counts as using configured. Only BIOME keys are returned.
        assertEquals(Set.of(new ResourceKey(BIOME, "minecraft:plains")), catalog.usedBy(configured, BIOME));
        // Both biomes list the tree directly.
        assertEquals(2, catalog.usedBy(tree, BIOME).size());
        assertEquals(Set.of(configured), catalog.missingDependencies());
        // Two descriptors with the same key are refused.
        assertThrows(IllegalArgumentException.class, () -> new ResourceCatalog(List.of(resource(BIOME, "example:grove", Set.of()),
                resource(BIOME, "example:grove", Set.of()))));
    }

    @Test void weightsAreNormalizedMixedAndSelected() {
        ResourceKey a = new ResourceKey(BIOME, "example:a"), b = new ResourceKey(BIOME, "example:b");
        WeightedResources uniform = WeightedResources.uniform(List.of(a, b));
        assertEquals(Map.of(a, 0.5, b, 0.5), uniform.weights());
        // b's single weight of 3.0 normalizes to 1.0, and a mix of 50 takes half from each side: a
        // = 0.5·0.5 + 0·0.5 = 0.25 and b = 0.5·0.5 + 1·0.5 = 0.75.
        WeightedResources mixed = uniform.mix(new WeightedResources(Map.of(b, 3.0)), 50);
        assertEquals(0.25, mixed.weights().get(a), 1e-12);
        // With a covering values below 0.25, 0.2 picks a and 0.3 falls into b's range.
        assertEquals(a, mixed.select(0.2));
        assertEquals(b, mixed.select(0.3));
        // Selection values must stay below 1.
        assertThrows(IllegalArgumentException.class, () -> mixed.select(1));
        // Keys from different registries cannot share one weight map.
        assertThrows(IllegalArgumentException.class, () -> new WeightedResources(Map.of(a, 1.0, new ResourceKey(FEATURE, "example:c"), 1.0)));
        // A map whose only weight is 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> new WeightedResources(Map.of(a, 0.0)));
    }
}
