/*
 * Carries what a node evaluator reads: the world seed, a per-node seed built from the world seed
 * and the node's id and salt, a private copy of the parameter JSON, and an unmodifiable map of
 * inputs. Parameters are read by name and kind, and inputs are checked against a PortType when
 * read.
 */
package com.telvilia.api.graph;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/** Immutable input, parameter and seed data supplied to a node evaluator. */
public final class NodeContext {
    private final long worldSeed;
    private final long seed;
    private final JsonObject parameters;
    private final Map<String, Object> inputs;
    /**
     * Parameters are deep-copied and inputs copied, so later changes to the caller's objects do
     * not reach the evaluator; Map.copyOf also rejects null keys and values.
     */
    NodeContext(long worldSeed, GraphDocument.Node node, JsonObject parameters, Map<String, Object> inputs) {
        this.worldSeed = worldSeed;
        seed = seed(worldSeed, node.id(), node.salt());
        this.parameters = parameters.deepCopy();
        this.inputs = Map.copyOf(inputs);
    }

    public long worldSeed() { return worldSeed; }
    public long seed() { return seed; }
    public double number(String name) { return parameters.get(name).getAsDouble(); }
    public int integer(String name) { return parameters.get(name).getAsInt(); }
    public boolean bool(String name) { return parameters.get(name).getAsBoolean(); }
    public String text(String name) { return parameters.get(name).getAsString(); }
    public JsonObject parameters() { return parameters.deepCopy(); }
    public boolean hasInput(String name) { return inputs.containsKey(name); }
    /**
     * Inputs cannot hold null, so a null lookup means the input is absent and fails with a
     * NullPointerException naming it; a value of the wrong class fails in Class.cast.
     */
    public <T> T input(String name, PortType<T> type) { return type.cast(Objects.requireNonNull(inputs.get(name), "Missing input " + name)); }

    /** SplitMix64-stable stream seed from world seed, node id and node salt. */
    public static long seed(long worldSeed, String nodeId, long salt) {
        long hash = 0xcbf29ce484222325L;
        // Masking with 0xff turns a signed byte such as -61 into 195 before it is mixed in.
        for (byte value : nodeId.getBytes(StandardCharsets.UTF_8)) hash = (hash ^ (value & 0xff)) * 0x100000001b3L;
        // The salt is rotated left 23 bits first, so salt 1 contributes 1 << 23; the
        // xor-shift-multiply rounds below spread each input bit across the result.
        long result = hash ^ worldSeed ^ Long.rotateLeft(salt, 23);
        result = (result ^ (result >>> 30)) * 0xbf58476d1ce4e5b9L;
        result = (result ^ (result >>> 27)) * 0x94d049bb133111ebL;
        return result ^ (result >>> 31);
    }
}
