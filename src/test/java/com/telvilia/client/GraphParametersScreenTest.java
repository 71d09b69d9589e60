/*
 * Checks the parameter form that the editor's Parameters button opens, and checks that a host
 * nodeEditor replaces it. REGISTRY holds one type, test:shape, with a number parameter, a boolean
 * and an OBJECT parameter. The form refuses out-of-range or malformed values with a status message
 * and writes values into the node only when Apply succeeds. The object parameter is edited in a
 * nested screen whose own Apply checks the JSON before returning to the form.
 */
package com.telvilia.client;

import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.NodeRegistry;
import com.telvilia.api.graph.NodeType;
import com.telvilia.api.graph.Parameter;
import com.telvilia.example.ExampleHost;
import net.minecraft.class_2561;
import net.minecraft.class_410;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GraphParametersScreenTest extends ScreenDriver {
    /**
     * test:shape has no inputs and one value output computed from the height parameter, which
     * defaults to 1 and ranges over 0..100.
     */
    static final NodeRegistry REGISTRY = new NodeRegistry(List.of(new NodeType("test:shape", 1, "test:misc", List.of(),
            List.of(new NodeType.Output("value", ExampleHost.NUMBER)),
            List.of(Parameter.number("height", 1, 0, 100), Parameter.bool("smooth", false),
                    new Parameter("settings", Parameter.Kind.OBJECT, new JsonObject(), 0, 0, List.of())),
            context -> Map.of("value", context.number("height")))));

    GraphEditorScreen openShape() {
        GraphDocument graph = new GraphDocument(1, "node_1", List.of(new GraphDocument.Node("node_1", "test:shape", 1, 0,
                new JsonObject(), new GraphDocument.Position(0, 0))), List.of(), List.of());
        // The callback stores each applied document in the driver's applied field.
        GraphEditorScreen editor = new GraphEditorScreen(null, class_2561.method_43470("Shape"), graph, REGISTRY, document -> applied = document);
        client.method_1507(editor);
        // Parameters opens the form for the only node, node_1, which starts with empty parameters.
        press("Parameters");
        return editor;
    }

    @Test void formChecksAndAppliesValues() throws ReflectiveOperationException {
        GraphEditorScreen editor = openShape();
        class_437 form = client.screen();
        assertInstanceOf(GraphParametersScreen.class, form);
        // 5000 is above height's maximum of 100, so Apply stays on the form with a status message.
        replace(field(0), "5000");
        press("Apply");
        assertSame(form, client.screen());
        assertEquals("Invalid parameter: height", status(form));
        // A decimal comma is not read as a number, so "1,5" is refused too.
        replace(field(0), "1,5");
        press("Apply");
        assertEquals("Invalid parameter: height", status(form));
        replace(field(0), "42");
        // The OFF toggle turns smooth on, and "Edit object" opens a JSON text screen whose first
        // child is the text field.
        press("OFF");
        press("Edit object");
        // [1] is a JSON array, so the object editor's Apply refuses it.
        replace(client.screen().method_25396().getFirst(), "[1]");
        press("Apply");
        assertEquals("Expected a JSON object", status(client.screen()));
        // Back from the object editor opens class_410, and Back there returns to the object editor
        // with its text field.
        press("Back");
        assertInstanceOf(class_410.class, client.screen());
        press("Back");
        replace(client.screen().method_25396().getFirst(), "{\"depth\": 3}");
        // The first Apply accepts the object and returns to the form. The second Apply writes all
        // three values into node_1 and returns to the editor.
        press("Apply");
        assertSame(form, client.screen());
        press("Apply");
        assertSame(editor, client.screen());
        JsonObject values = editor.session().node("node_1").parameters();
        assertEquals(42, values.get("height").getAsDouble());
        assertTrue(values.get("smooth").getAsBoolean());
        assertEquals(3, values.getAsJsonObject("settings").get("depth").getAsInt());
    }

    @Test void hostEditorReplacesTheForm() {
        class_437 custom = new class_437(class_2561.method_43470("Host editor")) {};
        GraphEditorScreen editor = new GraphEditorScreen(null, class_2561.method_43470("Shape"), GraphEditorScreenTest.SINGLE,
                ExampleHost.REGISTRY, document -> {}).nodeEditor((parent, node, commit) -> {
                    JsonObject value = new JsonObject();
                    value.addProperty("value", 7);
                    commit.accept(value);
                    return custom;
                });
        client.method_1507(editor);
        press("Parameters");
        assertSame(custom, client.screen());
        assertEquals(7, editor.session().node("node_1").parameters().get("value").getAsInt());
    }
}
