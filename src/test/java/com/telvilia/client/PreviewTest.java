/*
 * Checks the editor's preview panel with two hosts: ExampleHost.Preview for flat images, and a
 * test Host whose image rendering always fails and whose scenes fail for seed 2. The tests poll
 * previewStatus until rendering settles. They count client.method_1531() entries to check that
 * textures are released. They also inspect the SceneRequests and Camera that Host records.
 */
package com.telvilia.client;

import com.telvilia.api.graph.NodeType;
import com.telvilia.example.ExampleHost;
import net.minecraft.class_2561;
import net.minecraft.class_8030;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class PreviewTest extends ScreenDriver {
    /** A host's preview whose flat images fail and whose scenes fail for seed 2. */
    static final class Host implements GraphPreview {
        /**
         * scenes keeps every successful SceneRequest in order, and camera holds the last Camera
         * passed to render. It is volatile so the polling test thread sees the value render
         * writes.
         */
        final List<SceneRequest> scenes = new ArrayList<>();
        volatile Camera camera;
        @Override public List<String> modes() { return List.of("height"); }
        /**
         * Each node type offers only its first output for preview.
         */
        @Override public List<String> outputs(NodeType type) { return List.of(type.outputs().getFirst().name()); }
        @Override public Image render(Request request) { throw new IllegalStateException("No terrain here"); }
        @Override public List<String> sceneSources() { return List.of("surface", "world"); }
        /**
         * Only the "world" source asks for the whole graph; its scene requests carry a null node.
         */
        @Override public boolean wholeGraph(String source) { return source.equals("world"); }
        @Override public Scene scene(SceneRequest request) {
            if (request.seed() == 2) throw new IllegalStateException("No scene for seed 2");
            scenes.add(request);
            return new Scene() {
                @Override public int[] render(Camera camera, int width, int height, int samples, BooleanSupplier cancelled) {
                    Host.this.camera = camera;
                    // Returns a blank pixel array of width × height.
                    return new int[width * height];
                }
                @Override public class_2561 caption() { return class_2561.method_43470("Surface"); }
            };
        }
    }

    @Test void flatPreviewRendersAndFreesItsTextures() throws Exception {
        // The texture count before the editor opens is the baseline that closing must return to.
        int textures = client.method_1531().size();
        GraphEditorScreen editor = open(editor(ExampleHost.graph()).preview(new ExampleHost.Preview()));
        // Rendering runs in the background, so the status starts as "pending" before becoming
        // "ready".
        assertEquals("pending", editor.previewStatus());
        until(() -> editor.previewStatus().equals("ready"));
        int seeded = client.method_1531().size();
        assertTrue(seeded > textures);
        // A new seed renders a new image and adds textures. Collapse sets the status to "none",
        // and Apply closes the editor, bringing the texture count back to the baseline.
        click(editor.previewControlBounds("seed"));
        until(() -> client.method_1531().size() > seeded && editor.previewStatus().equals("ready"));
        click(editor.previewControlBounds("collapse"));
        assertEquals("none", editor.previewStatus());
        press("Apply");
        assertEquals(textures, client.method_1531().size());
    }

    @Test void failingPreviewShowsItsError() throws Exception {
        Host host = new Host();
        GraphEditorScreen editor = open(editor(ExampleHost.graph()).preview(host));
        // Choosing the height tab calls render, which throws, and the exception message becomes
        // the status.
        click(editor.previewControlBounds("tab:height"));
        until(() -> editor.previewStatus().equals("No terrain here"));
    }

    @Test void sceneTabRendersSelectedAndWholeGraphSources() throws Exception {
        Host host = new Host();
        GraphEditorScreen editor = open(editor(ExampleHost.graph()).preview(host));
        until(() -> editor.previewStatus().equals("ready"));
        // The first preview is a scene of node_3 from Host's sources.
        assertEquals("node_3", host.scenes.getLast().node());
        class_8030 dock = editor.previewPanelBounds();
        double x = dock.method_49620() + dock.comp_1196() / 2.0, y = dock.method_49618() + dock.comp_1197() / 2.0;
        // A 20-unit horizontal drag across the middle of the panel turns the camera to yaw 237.
        client.press(x, y, 0);
        client.drag(x + 20, y, 0);
        client.release(x + 20, y, 0);
        until(() -> host.camera.yaw() == 237 && editor.previewStatus().equals("ready"));
        // Two clicks on the same spot reset the camera to Camera.DEFAULT.
        client.click(x, y, 0);
        client.click(x, y, 0);
        until(() -> GraphPreview.Camera.DEFAULT.equals(host.camera) && editor.previewStatus().equals("ready"));
        // The world source makes a second scene request that carries no node and the whole current
        // document.
        click(editor.previewControlBounds("source:world"));
        until(() -> editor.previewStatus().equals("ready") && host.scenes.size() == 2);
        assertNull(host.scenes.getLast().node());
        assertEquals(editor.document(), host.scenes.getLast().graph());
        // The next seed here is 2, for which Host.scene throws, so its message becomes the status.
        click(editor.previewControlBounds("seed"));
        until(() -> editor.previewStatus().equals("No scene for seed 2"));
    }
}
