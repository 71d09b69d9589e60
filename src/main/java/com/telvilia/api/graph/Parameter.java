/*
 * Declares one node parameter: a kind, a default, an inclusive numeric range and, for choices, the
 * allowed strings. The constructor and accepts share one private check, so a default must meet the
 * same rules as later values; static factories build the common kinds.
 */
package com.telvilia.api.graph;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Objects;

/** Typed parameter schema. Every value is a JSON element. */
public record Parameter(String name, Kind kind, JsonElement defaultValue, double min, double max,
                        List<String> choices) {
    public enum Kind { NUMBER, INTEGER, BOOLEAN, TEXT, RESOURCE, CHOICE, OBJECT }
    public Parameter { name = GraphDocument.localId(name); Objects.requireNonNull(kind, "kind");
        // The default is deep-copied here and again by defaultValue(), so no caller can alter the
        // stored JSON.
        defaultValue = Objects.requireNonNull(defaultValue, "defaultValue").deepCopy(); choices = List.copyOf(choices);
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max) throw new IllegalArgumentException("Invalid parameter range");
        // The range is checked first, then the default against it; choice("mode", "fast", "slow")
        // throws because fast is not among the choices.
        if (!valid(kind, defaultValue, min, max, choices)) throw new IllegalArgumentException("Invalid parameter default: " + name); }
    public JsonElement defaultValue() { return defaultValue.deepCopy(); }
    public boolean accepts(JsonElement value) { return valid(kind, value, min, max, choices); }
    private static boolean valid(Kind kind, JsonElement value, double min, double max, List<String> choices) {
        if (value == null || value.isJsonNull()) return false;
        // Objects accept any JSON object and skip the primitive and range checks; the OBJECT arm
        // in the switch below only keeps the switch exhaustive.
        if (kind == Kind.OBJECT) return value.isJsonObject();
        if (!value.isJsonPrimitive()) return false;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return switch (kind) {
            case NUMBER, INTEGER -> {
                if (!primitive.isNumber()) yield false;
                // Bounds are inclusive and matter only for numeric kinds; for INTEGER, 3.0 passes
                // because it equals rint(3.0), while 2.5 fails.
                double number = primitive.getAsDouble(); yield Double.isFinite(number) && number >= min && number <= max
                        && (kind != Kind.INTEGER || number == Math.rint(number));
            }
            case BOOLEAN -> primitive.isBoolean();
            // The limit counts UTF-16 chars as given by String.length.
            case TEXT -> primitive.isString() && primitive.getAsString().length() <= 4096;
            case RESOURCE -> {
                if (!primitive.isString()) yield false;
                try { GraphDocument.resourceId(primitive.getAsString()); yield true; } catch (IllegalArgumentException ignored) { yield false; }
            }
            case CHOICE -> primitive.isString() && choices.contains(primitive.getAsString());
            case OBJECT -> false;
        };
    }
    public static Parameter number(String name, double value, double min, double max) {
        return new Parameter(name, Kind.NUMBER, new JsonPrimitive(value), min, max, List.of()); }
    public static Parameter integer(String name, int value, int min, int max) {
        return new Parameter(name, Kind.INTEGER, new JsonPrimitive(value), min, max, List.of()); }
    public static Parameter bool(String name, boolean value) {
        return new Parameter(name, Kind.BOOLEAN, new JsonPrimitive(value), 0.0, 1.0, List.of()); }
    public static Parameter choice(String name, String value, String... choices) {
        return new Parameter(name, Kind.CHOICE, new JsonPrimitive(value), 0.0, 0.0, List.of(choices)); }
}
