/*
 * Defines a small number-node vocabulary, a grey-swatch preview and a sample graph, then drives
 * the editor screen from main until its preview settles. REGISTRY holds a constant source, a
 * seeded noise source and a two-input combine node, and all of them pass values of the one NUMBER
 * port type. graph() wires the constant and the noise into combine and makes combine the output.
 * Preview compiles each request's graph against that same REGISTRY, so the editor and the preview
 * judge node types alike. The tests reuse graph() and REGISTRY as their fixture.
 */
package com.telvilia.example;

import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphCompiler;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;
import com.telvilia.api.graph.NodeRegistry;
import com.telvilia.api.graph.NodeType;
import com.telvilia.api.graph.Parameter;
import com.telvilia.api.graph.PortType;
import com.telvilia.client.GraphEditorScreen;
import com.telvilia.client.GraphPreview;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * An example host mod, run on the stand-in game client: it registers its own nodes, hands the
 * editor a preview provider and opens the editor on a small graph.
 */
public final class ExampleHost {
    /**
     * Every port in the registry uses this one type, so any output here can feed any input;
     * GraphCompiler reports port_type only when the two ports' types differ.
     */
    public static final PortType<Double> NUMBER = new PortType<>("example:number", Double.class);
    public static final NodeRegistry REGISTRY = new NodeRegistry(List.of(
            new NodeType("example:constant", 1, "example:sources", List.of(),
                    List.of(new NodeType.Output("value", NUMBER)), List.of(Parameter.number("value", 0.5, -1000, 1000)),
                    context -> Map.of("value", context.number("value"))),
            new NodeType("example:noise", 1, "example:sources", List.of(), List.of(new NodeType.Output("value", NUMBER)),
                    List.of(Parameter.number("scale", 1, 0, 100), Parameter.integer("octaves", 2, 1, 8), Parameter.bool("ridged", false)),
                    context -> {
                        // Seeding from context.seed() makes the node repeat its value for the same
                        // seed; the compiler tests rely on evaluate(1) giving equal maps twice and
                        // a different map for seed 2.
                        Random random = new Random(context.seed());
                        double value = 0;
                        // Each octave adds a draw halved once more. With the default two octaves
                        // the sum is r0 + r1/2, so it lies in [0, 1.5).
                        for (int octave = 0; octave < context.integer("octaves"); octave++) value += random.nextDouble() / (1 << octave);
                        // Ridging folds the sum around 0.5: 0.25 becomes 1 - |-0.5| = 0.5, while
                        // 1.25 becomes 1 - 1.5 = -0.5, so with several octaves the result can drop
                        // below zero.
                        value = context.bool("ridged") ? 1 - Math.abs(2 * value - 1) : value;
                        return Map.of("value", value * context.number("scale"));
                    }),
            new NodeType("example:combine", 1, "example:math",
                    List.of(new NodeType.Input("a", NUMBER, true), new NodeType.Input("b", NUMBER, true)),
                    List.of(new NodeType.Output("result", NUMBER)), List.of(Parameter.choice("operation", "add", "add", "multiply")),
                    context -> {
                        double a = context.input("a", NUMBER), b = context.input("b", NUMBER);
                        // Any operation text other than add falls through to the multiply branch.
                        return Map.of("result", context.text("operation").equals("add") ? a + b : a * b);
                    })));

    private ExampleHost() {}

    /** Paints each node's value as a grey level, evaluated through the API. */
    public static final class Preview implements GraphPreview {
        @Override public List<String> modes() { return List.of("value"); }

        /**
         * Every declared output of a type is offered, by name, as a preview target.
         */
        @Override public List<String> outputs(NodeType type) { return type.outputs().stream().map(NodeType.Output::name).toList(); }

        @Override public Image render(Request request) {
            // The graph is compiled on every call, so an invalid graph surfaces here as the
            // GraphValidationException thrown by compile. The cast assumes the chosen output
            // carries a Double, which holds for every port in REGISTRY.
            double value = (Double) GraphCompiler.compile(request.graph(), REGISTRY).evaluate(request.seed()).get(request.output());
            // Values are clamped to 0..1 before scaling: 0.5 gives round(127.5) = 128, and
            // anything above 1 gives 255.
            int grey = (int) Math.round(255 * Math.clamp(value, 0, 1));
            int[] pixels = new int[request.width() * request.height()];
            // An opaque alpha byte with equal red, green and blue, so the whole image is one flat
            // grey.
            Arrays.fill(pixels, 0xFF000000 | grey << 16 | grey << 8 | grey);
            // The caption shows the unclamped value, so a result of 1.5 reads as 1.5 even though
            // it paints as white.
            return new Image(request.width(), request.height(), pixels, class_2561.method_43470(request.output() + " = " + value));
        }
    }

    /**
     * The combine node stores multiply, so the result is the constant times the noise. The other
     * two nodes store no parameters and evaluate with their type's defaults.
     */
    public static GraphDocument graph() {
        JsonObject operation = new JsonObject();
        operation.addProperty("operation", "multiply");
        return new GraphDocument(1, "node_3", List.of(
                new GraphDocument.Node("node_1", "example:constant", 1, 0, new JsonObject(), new GraphDocument.Position(0, 0)),
                new GraphDocument.Node("node_2", "example:noise", 1, 0, new JsonObject(), new GraphDocument.Position(0, 120)),
                new GraphDocument.Node("node_3", "example:combine", 1, 0, operation, new GraphDocument.Position(240, 40))),
                List.of(new GraphDocument.Connection("node_1", "value", "node_3", "a"),
                        new GraphDocument.Connection("node_2", "value", "node_3", "b")),
                List.of());
    }

    public static void main(String[] args) throws Exception {
        class_310 client = class_310.method_1551();
        // The callback prints each graph the editor applies, and workspace gets a fresh temporary
        // directory on every run.
        GraphEditorScreen editor = new GraphEditorScreen(null, class_2561.method_43470("Example world"), graph(), REGISTRY,
                applied -> System.out.println("Applied:\n" + GraphJson.write(applied)))
                .workspace(Files.createTempDirectory("telvilia-example")).preview(new Preview());
        client.method_1507(editor);
        // A five-second cap ends the loop even if the preview never leaves pending.
        long deadline = System.currentTimeMillis() + 5000;
        // The do-while renders at least once before the status is read; each pass renders, sleeps
        // 10 ms and calls runTasks.
        do {
            client.render();
            Thread.sleep(10);
            client.runTasks();
        } while (editor.previewStatus().equals("pending") && System.currentTimeMillis() < deadline);
        // Renders once more after the last runTasks, so the screen is drawn with whatever those
        // tasks changed.
        client.render();
        System.out.println("Status: " + editor.statusText());
        System.out.println("Preview: " + editor.previewStatus());
        System.out.println(GraphJson.write(editor.document()));
    }
}
