/*
 * Converts graph documents to and from pretty-printed JSON and digests the part that decides the
 * output's value. write and computationHash share one tree builder, and its layout flag decides
 * whether positions and groups are included. read requires every field and builds the nodes,
 * connections and groups through the record constructors, so their id and position checks run. Any
 * failure in read surfaces as IllegalArgumentException. The digest uses the same Gson settings, so
 * the hashed text has the same form that write produces, minus layout.
 */
package com.telvilia.api.graph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;

/** JSON form of graph documents, and the digest that keys rendered results. */
public final class GraphJson {
    /**
     * serializeNulls writes null values explicitly. With HTML escaping off, characters such as <
     * and = are written as themselves. Field order follows the order in which tree adds
     * properties.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();

    private GraphJson() {}

    public static String write(GraphDocument document) {
        // Layout is included, so positions and groups survive a write followed by a read.
        return GSON.toJson(tree(document, true));
    }

    public static GraphDocument read(String json) {
        try {
            // A root that is not an object throws IllegalStateException here, which the catch
            // below turns into IllegalArgumentException.
            JsonObject root = readValue(json).getAsJsonObject();
            // Nodes, connections and groups are all required even when empty, and the
            // GraphDocument constructor then checks the output id.
            return new GraphDocument(field(root, "format").getAsInt(), field(root, "output").getAsString(),
                    list(root, "nodes", value -> {
                        // Position is required too, and Position rejects non-finite coordinates.
                        JsonObject position = field(value, "position").getAsJsonObject();
                        return new GraphDocument.Node(field(value, "id").getAsString(), field(value, "type").getAsString(),
                                field(value, "version").getAsInt(), field(value, "salt").getAsLong(),
                                field(value, "parameters").getAsJsonObject(),
                                new GraphDocument.Position(field(position, "x").getAsDouble(), field(position, "y").getAsDouble()));
                    }),
                    list(root, "connections", value -> new GraphDocument.Connection(field(value, "source").getAsString(),
                            field(value, "output").getAsString(), field(value, "target").getAsString(), field(value, "input").getAsString())),
                    list(root, "groups", value -> new GraphDocument.Group(field(value, "id").getAsString(), field(value, "name").getAsString(),
                            field(value, "members").getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList())));
        } catch (RuntimeException error) {
            // Every runtime failure, including Gson type mismatches, missing fields and the
            // records' id checks, surfaces as this one exception type with the cause kept.
            throw new IllegalArgumentException("Invalid graph JSON: " + error.getMessage(), error);
        }
    }

    /** Any JSON value. */
    public static JsonElement readValue(String json) {
        // A plain parse with no graph checks; malformed text throws Gson's JsonSyntaxException.
        return JsonParser.parseString(json);
    }

    /**
     * SHA-256 over what decides the output's value: the output and the nodes and connections
     * upstream of it. Layout (positions, groups) is left out.
     */
    public static String computationHash(GraphDocument document) {
        try {
            // Only the upstream subgraph is hashed, so editing a node the output does not depend
            // on leaves the digest unchanged. Parameters go in as stored, so storing a default
            // value explicitly changes the digest, and node order follows the document.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    GSON.toJson(tree(document.upstream(document.output()), false)).getBytes(StandardCharsets.UTF_8));
            // Lowercase hex, 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this line is not expected to
            // run.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Property order is fixed here and is part of the hashed text, so reordering these lines
     * changes every digest.
     */
    private static JsonObject tree(GraphDocument document, boolean layout) {
        JsonObject root = new JsonObject();
        root.addProperty("format", document.format());
        root.addProperty("output", document.output());
        JsonArray nodes = new JsonArray();
        for (GraphDocument.Node node : document.nodes()) {
            JsonObject value = new JsonObject();
            value.addProperty("id", node.id()); value.addProperty("type", node.type());
            value.addProperty("version", node.version()); value.addProperty("salt", node.salt());
            // node.parameters() returns a deep copy, so the tree never shares JSON objects with
            // the document.
            value.add("parameters", node.parameters());
            // Without layout a node has no position, which read would reject, so hash trees cannot
            // be read back as documents.
            if (layout) {
                JsonObject position = new JsonObject();
                position.addProperty("x", node.position().x()); position.addProperty("y", node.position().y());
                value.add("position", position);
            }
            nodes.add(value);
        }
        root.add("nodes", nodes);
        JsonArray connections = new JsonArray();
        for (GraphDocument.Connection edge : document.connections()) {
            JsonObject value = new JsonObject();
            value.addProperty("source", edge.source()); value.addProperty("output", edge.output());
            value.addProperty("target", edge.target()); value.addProperty("input", edge.input());
            connections.add(value);
        }
        root.add("connections", connections);
        if (layout) {
            JsonArray groups = new JsonArray();
            for (GraphDocument.Group group : document.groups()) {
                JsonObject value = new JsonObject();
                value.addProperty("id", group.id()); value.addProperty("name", group.name());
                JsonArray members = new JsonArray();
                group.members().forEach(members::add);
                value.add("members", members);
                groups.add(value);
            }
            root.add("groups", groups);
        }
        return root;
    }

    /**
     * A JSON null counts as missing, so every required field must hold a real value.
     */
    private static JsonElement field(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    private static <T> List<T> list(JsonObject root, String name, Function<JsonObject, T> reader) {
        List<T> values = new ArrayList<>();
        // Each array element must be an object; anything else throws IllegalStateException, which
        // read wraps.
        for (JsonElement value : field(root, name).getAsJsonArray()) values.add(reader.apply(value.getAsJsonObject()));
        return values;
    }
}
