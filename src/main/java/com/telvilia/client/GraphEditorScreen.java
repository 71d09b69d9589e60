/*
 * Hosts a node-graph editing screen around one GraphEditSession, which owns the document, undo
 * history and diagnostics, while this class keeps only view state: selection, drag, pan, pending
 * wire, flyout, dock and inspector caches. Input handlers change that view state or route changes
 * through edit(), which refreshes diagnostics, selection and button states after each session
 * change. Each render call re-reads the current document and draws the toolbar, library, canvas,
 * optional preview dock, add-node flyout, inspector and status strip. An optional workspace
 * enables hashed draft autosave on one background thread, and an optional GraphPreview provider
 * feeds the card thumbnails, the flat dock panel and the 3D scene tab. Leaving through apply
 * compiles the document first and passes it to the apply callback only when compiling succeeds.
 */
package com.telvilia.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telvilia.api.editor.GraphEditSession;
import com.telvilia.api.editor.GraphLibrary;
import com.telvilia.api.editor.GraphViewport;
import com.telvilia.api.graph.GraphCompiler;
import com.telvilia.api.graph.GraphDiagnostic;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;
import com.telvilia.api.graph.NodeRegistry;
import com.telvilia.api.graph.NodeType;
import com.telvilia.api.graph.Parameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import net.minecraft.class_8030;

/**
 * Interactive node graph editor: a node library on the left, the canvas in the middle,
 * the inspector on the right and an optional preview dock above the canvas.
 */
public final class GraphEditorScreen extends class_437 {
    // One shared daemon worker for draft writes.
    private static final Executor DRAFT_IO = Executors.newSingleThreadExecutor(task -> {
        // A single-thread executor runs draft writes one at a time in submission order. The daemon
        // flag keeps a pending write from holding the JVM open at exit.
        Thread thread = new Thread(task, "Telvilia drafts");
        thread.setDaemon(true);
        return thread;
    });

    // Host supplies domain parameter controls. Return a screen to replace Telvilia's
    // schema form or null for that generic fallback. The callback accepts parameters
    // only; topology and ports remain editor-owned operations.
    @FunctionalInterface
    public interface NodeEditor {
        /**
         * The commit consumer takes a full parameters object for the node; callers cannot change
         * its connections or position through it.
         */
        class_437 create(class_437 parent, GraphDocument.Node node, Consumer<JsonObject> commit);
    }

    /**
     * Layout metrics in screen pixels at zoom 1. A node card is NODE_WIDTH wide, with 32 px above
     * its first port row, ROW px per port row, and CARD_PREVIEW extra px when a thumbnail band is
     * shown.
     */
    private static final int TOP = 26, STATUS = 20, NODE_WIDTH = 170, HEADER = 22, ROW = 16, GRID = 32,
            CATEGORY_ROW = 16, PALETTE_ROW = 24, PARAMETER_ROW = 14, PROBLEM_ROW = 12,
            PARAMETERS_TOP = 102,
            CARD_PREVIEW = 46, CARD_BAND_HEIGHT = 40; // card preview: thumbnail band plus padding

    // Preview span bounds. Scene bounds are world units.
    private static final double MIN_PREVIEW_EXTENT = 256.0, MAX_PREVIEW_EXTENT = 65536.0;
    /**
     * Scroll steps double or halve these extents, and the result is clamped to the bounds. For
     * example, a scene extent of 64 stays at 64 when a step would halve it.
     */
    private static final double MIN_SCENE_EXTENT = 64.0, MAX_SCENE_EXTENT = 8192.0;

    /**
     * Dock geometry: header strip height, height of the resize grip strip, and the smallest dock
     * height used when the canvas has room for it.
     */
    private static final int DOCK_HEADER = 20, DOCK_GRIP = 5, MIN_DOCK = 96;
    private static final String SCENE_TAB = "3d"; // reserved mode id for the scene tab
    private static final int GRID_MINOR = 0xFF1D2024, GRID_MAJOR = 0xFF24282D,
            NODE_BODY = 0xFF23262B, NODE_HEADER = 0xFF2B2F35, NODE_OUTPUT_HEADER = 0xFF283749,
            NODE_BORDER = 0xFF3A3F47, PORT_RIM = 0xFF131518;

    /**
     * Screen shown again after apply, after a confirmed discard, or after a close with no unsaved
     * changes.
     */
    private final class_437 parent;
    /**
     * Owns the document, the registry, undo and redo, and diagnostics. Every change to the graph
     * goes through it.
     */
    private final GraphEditSession session;
    /**
     * Receives the document only after GraphCompiler.compile accepts it in finish().
     */
    private final Consumer<GraphDocument> apply;
    // Host-supplied editor shell for typed widgets; null keeps the generic schema form.
    private NodeEditor nodeEditor;
    private final GraphViewport view = new GraphViewport();
    /**
     * Distinct node categories, sorted. Library row 0 means all categories, so row i maps to
     * categories.get(i - 1).
     */
    private final List<String> categories;
    /**
     * Colors are assigned by sorted index, so the same registry always yields the same colors.
     * Counts feed the per-category numbers in the library list.
     */
    private final Map<String, Integer> categoryColors = new HashMap<>(), categoryCounts = new HashMap<>(), portColors = new HashMap<>();
    /**
     * Cached diagnostics list. It is refreshed after edits, validation, failed applies and
     * parameter commits, and drawing reads it instead of querying the session each frame.
     */
    private List<GraphDiagnostic> diagnostics;

    /**
     * selected is the primary node shown in the inspector and used by delete. search holds the
     * flyout filter text.
     */
    private String selected, search = "";
    /**
     * category is a library row index, where 0 means all. The two offsets are the first visible
     * row of the library list and of the flyout list.
     */
    private int category, categoryOffset, paletteOffset;
    private boolean flyout, centered;
    /**
     * left and right are the x bounds of the canvas column, computed on each layout. toolDivider
     * is where the separator between redo and center is drawn.
     */
    private int left, right, toolDivider;
    /**
     * Id of the node being dragged. Its live position lives in dragX/dragY, and the document is
     * only updated when the drag ends.
     */
    private String dragging;
    private double dragX, dragY;
    private boolean panning;
    /**
     * Port where a wire was started. The next left click on a port of the opposite direction
     * completes the connection.
     */
    private Port pending;
    private class_342 searchBox;
    private class_4185 undo, redo, parameters, delete, project;
    private class_2561 status = class_2561.method_43473();
    /**
     * selection holds the multi-select set, which stays ordered by insertion. library and drafts
     * exist only after workspace() has been called.
     */
    private final Set<String> selection = new LinkedHashSet<>(); private GraphLibrary library, drafts;
    /**
     * savedDraft is the last snapshot written successfully and queuedDraft the last one submitted.
     * nextSave throttles submissions to one every two seconds.
     */
    private String draftId; private GraphDocument savedDraft, queuedDraft; private long nextSave; private boolean groupDrag;
    /**
     * inspectorReady and inspected let refreshInspector skip rebuilding when the selected node
     * object has not changed.
     */
    private CompletableFuture<Void> saving; private boolean dirty, inspectorReady; private GraphDocument.Node inspected;
    private List<Property> properties = List.of(); private PreviewCache previews; private boolean previewOpen = true;
    /**
     * previewSeed and previewExtent drive the flat and card previews. The extent starts at 4096
     * and is reset to that value by a secondary click on the extent chip.
     */
    private String previewMode; private long previewSeed = 1L; private double previewExtent = 4096.0; private class_4185 previewToggle;
    /**
     * previewCaption holds the caption last drawn in the dock, for tooltips. previewOutputs
     * remembers, per node id, which output the dock shows.
     */
    private class_2561 previewCaption = class_2561.method_43473(); private final Map<String, String> previewOutputs = new HashMap<>();
    /**
     * Scene tab state: source id, orbit camera, world extent (default 512), and the last frame
     * returned by the scene preview, which previewStatus reads.
     */
    private ScenePreview scenes; private boolean scene3d; private String sceneSource; private GraphPreview.Camera camera = GraphPreview.Camera.DEFAULT; private double sceneExtent = 512.0; private ScenePreview.Frame sceneFrame;
    /**
     * A dockHeight of -1 means the dock uses its default share of the height. sceneDrag holds the
     * button dragging the scene view, or -1 when no drag is active.
     */
    private boolean dockCollapsed, resizingDock; private int dockHeight = -1; private int sceneDrag = -1;
    /**
     * Time of the last primary click on the scene body. Two clicks within 300 ms reset the camera.
     */
    private long lastSceneClick;

    public GraphEditorScreen(class_437 parent, class_2561 title, GraphDocument graph, NodeRegistry registry, Consumer<GraphDocument> apply) {
        // The session wraps the incoming graph. The output node starts selected, so the inspector
        // and centering have a target right away.
        super(title); this.parent = parent; this.session = new GraphEditSession(graph, registry); this.apply = apply;
        selected = graph.output();
        categories = registry.types().stream().map(NodeType::category).distinct().sorted().toList();
        // Swatch index follows sorted category order, so adding a category can shift colors of
        // categories that sort after it.
        for (int i = 0; i < categories.size(); i++) categoryColors.put(categories.get(i), TelviliaUi.swatch(i));
        registry.types().forEach(type -> categoryCounts.merge(type.category(), 1, Integer::sum));
        // Port colors are keyed by port type id, gathered from both inputs and outputs of every
        // registered type, de-duplicated and sorted, then colored by index like categories.
        List<String> portTypes = registry.types().stream().flatMap(type -> Stream.concat(
                type.inputs().stream().map(input -> input.type().id()), type.outputs().stream().map(output -> output.type().id()))).distinct().sorted().toList();
        for (int i = 0; i < portTypes.size(); i++) portColors.put(portTypes.get(i), TelviliaUi.swatch(i));
        diagnostics = session.diagnostics();
    }

    public GraphDocument document() { return session.document(); }
    GraphEditSession session() { return session; } GraphLibrary library() { return library; } GraphLibrary drafts() { return drafts; }
    /**
     * With no multi-selection this falls back to the single selected node, or to an empty set when
     * nothing is selected. A non-empty selection is returned as a copy.
     */
    String draftId() { return draftId; } Set<String> selection() { return selection.isEmpty() ? selected == null ? Set.of() : Set.of(selected) : Set.copyOf(selection); }
    public GraphEditorScreen workspace(Path directory) {
        // Library and drafts live in sibling folders under the given directory.
        library = new GraphLibrary(directory.resolve("library")); drafts = new GraphLibrary(directory.resolve("drafts"));
        // The draft id is the first 32 hex characters (128 bits) of a SHA-256 over the serialized
        // starting document. Opening the same graph again therefore maps to the same draft slot,
        // while a different graph gets a different one.
        try { draftId = "draft-" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(GraphJson.write(document()).getBytes(StandardCharsets.UTF_8))).substring(0, 32); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); } return this;
    }
    /**
     * Replaces the selection with every node id in document order.
     */
    void selectAll() { selection.clear(); document().nodes().forEach(node -> selection.add(node.id())); }
    /**
     * Selects the members of the first group that contains the selected node. If no group contains
     * it, the selection is left empty.
     */
    void selectGroup() { selection.clear(); document().groups().stream().filter(group -> group.members().contains(selected)).findFirst().ifPresent(group -> selection.addAll(group.members())); }
    @Override public void method_25393() {
        // Each call copies the session's dirty flag for drawing, then starts an autosave only when
        // drafts exist, the document differs from the last saved draft, the two-second throttle
        // has passed and no earlier write is still running.
        super.method_25393(); dirty = session.dirty();
        if (drafts != null && dirty && !document().equals(savedDraft)
                && System.currentTimeMillis() >= nextSave && (saving == null || saving.isDone())) saveDraft();
    }
    private void saveDraft() {
        // Submitting the same snapshot twice is skipped. equals on documents decides sameness.
        GraphDocument snapshot = document(); if (snapshot.equals(queuedDraft)) return;
        // The two-second window starts when the write is submitted, not when it finishes.
        queuedDraft = snapshot; nextSave = System.currentTimeMillis() + 2000L;
        // The IOException is wrapped so it completes the future exceptionally and reaches the
        // whenComplete handler.
        saving = CompletableFuture.runAsync(() -> { try { drafts.write(draftId, snapshot, true); } catch (IOException error) { throw new CompletionException(error); } }, DRAFT_IO);
        // The outcome is handed back through field_22787.execute instead of touching screen fields
        // on the DRAFT_IO thread.
        saving.whenComplete((ignored, error) -> field_22787.execute(() -> {
            // On failure, queuedDraft is cleared only if no newer snapshot was queued meanwhile,
            // so the same document can be retried. The status shows the root cause when there is
            // one.
            if (error == null) { savedDraft = snapshot; status = text("autosaved"); }
            else { if (snapshot.equals(queuedDraft)) queuedDraft = null; status = class_2561.method_43470(message(error.getCause() == null ? error : error.getCause())); }
        }));
    }
    /**
     * Before delegating to the superclass, unsaved changes get one more draft write when a
     * workspace is set.
     */
    @Override public void method_25432() { if (drafts != null && session.dirty()) saveDraft(); super.method_25432(); }

    // Install a custom node-parameter editor. Return a screen to replace the generic
    // schema form, or null to keep it.
    public GraphEditorScreen nodeEditor(NodeEditor factory) { this.nodeEditor = factory; return this; }

    // Attach an optional preview provider; null detaches it.
    public GraphEditorScreen preview(GraphPreview provider) {
        // The old cache and provider resources are released before they are replaced, including
        // when the provider is detached.
        releasePreviews();
        previews = provider == null ? null : new PreviewCache(provider);
        // The first mode becomes the flat tab. A provider without modes leaves previewMode null,
        // which keeps previewing() false and hides the dock.
        previewMode = provider == null || provider.modes().isEmpty() ? null : provider.modes().getFirst();
        // The scene tab is created only if the provider has at least one mode and one scene
        // source. When it exists it starts active, with the first source selected.
        boolean threeD = provider != null && previewMode != null && !provider.sceneSources().isEmpty();
        scenes = threeD ? new ScenePreview(provider) : null;
        scene3d = threeD; sceneSource = threeD ? provider.sceneSources().getFirst() : null; return this;
    }
    /**
     * The dock and card thumbnails need all three: a provider, the dock toggled open, and a flat
     * mode.
     */
    private boolean previewing() { return previews != null && previewOpen && previewMode != null; }
    private boolean previewable(NodeType type) { return previewing() && type != null && previews.provider().supports(type); }

    // Select one node and orient canvas on it.
    public void focusNode(String id) { session.node(id); selected = id; selection.clear(); centerSelection(); }

    // Current preview dock rectangle. Null means preview closed or not attached.
    public class_8030 previewPanelBounds() { return dockShown() ? dock() : null; }

    // Screen-space rectangle of one preview chip and null when absent. Controls:
    // {@code collapse}, {@code tab:<mode>}, {@code source:<source>}, {@code seed}, {@code extent}.
    public class_8030 previewControlBounds(String control) {
        if (!dockShown()) return null;
        // Uses the same chip list as drawing and clicking, so the returned rectangle matches what
        // is on screen.
        for (DockChip chip : dockChips()) if (chip.id().equals(control)) return chip.area();
        return null;
    }

    // Plain text shown in the bottom status strip.
    public String statusText() { return status.getString(); }
    // Selected-node preview outcome: none | pending | ready | error text.
    public String previewStatus() {
        // A hidden or collapsed dock reports "none" before any cache lookup.
        if (!dockShown() || dockCollapsed) return "none";
        if (scene3d) {
            // With a whole-graph source no node is needed. A per-node source with no previewable
            // selection reports "none".
            if (sceneNode() == null && !previews.provider().wholeGraph(sceneSource)) return "none";
            // A frame still rendering without error is pending. An error wins over a missing
            // image, and "ready" needs an image location.
            return sceneFrame == null || sceneFrame.pending() && sceneFrame.error() == null ? "pending"
                    : sceneFrame.error() != null ? sceneFrame.error() : sceneFrame.location() == null ? "pending" : "ready";
        }
        GraphDocument.Node node = selectedNode();
        if (node == null || !previewable(session.registry().get(node.type()))) return "none";
        // The dock panel uses the slot key id + "\0panel", the same key renderFlat fills, so this
        // reads the entry that panel displays.
        String slot = node.id() + "\0panel"; PreviewCache.Entry entry = previews.shown(slot);
        // A queued refresh counts as pending even if an older entry is displayed.
        return previews.pending(slot) || entry == null ? "pending" : entry.ready() ? "ready" : String.valueOf(entry.error);
    }

    // Current card rectangle for one node in screen space.
    public class_8030 nodeBounds(String id) {
        GraphDocument.Node node = session.node(id);
        // Position goes through nodeX/nodeY, so a node being dragged reports where it is drawn
        // rather than its stored position. Sizes are rounded up so the rectangle fully covers the
        // scaled card.
        return new class_8030((int) view.screenX(nodeX(node)), (int) view.screenY(nodeY(node)),
                (int) Math.ceil(NODE_WIDTH * view.zoom()), (int) Math.ceil(nodeHeight(node) * view.zoom()));
    }

    // Visible add-node flyout row at {@code index}; null when absent.
    public class_8030 paletteEntryBounds(int index) {
        List<NodeType> available = palette();
        // Clamps the offset exactly as rendering does, so index 0 is the first visible row even if
        // the stored offset is stale.
        int offset = Math.clamp(paletteOffset, 0, Math.max(0, available.size() - flyoutCapacity()));
        // Rows past the last visible entry, or past the capacity, return null.
        if (!flyout || index < 0 || index >= Math.min(flyoutCapacity(), available.size() - offset)) return null;
        class_8030 panel = flyoutBounds(available.size());
        // Rows are inset 3 px on each side and 2 px shorter than PALETTE_ROW, matching the hover
        // band in renderFlyout.
        return new class_8030(panel.method_49620() + 3, flyoutRowsTop() + index * PALETTE_ROW, panel.comp_1196() - 6, PALETTE_ROW - 2);
    }

    @Override protected void method_25426() {
        // The library takes a fifth of the width clamped to 112..168 and the inspector a quarter
        // clamped to 136..200. At width 800 that gives left 160 and right 600. Gesture state is
        // reset because a re-layout can happen mid-drag.
        left = Math.clamp(field_22789 / 5, 112, 168); right = field_22789 - Math.clamp(field_22789 / 4, 136, 200); dragging = null;
        panning = false; resizingDock = false; sceneDrag = -1;
        int backWidth = field_22793.method_27525(text("back")) + 18, applyWidth = field_22793.method_27525(text("apply")) + 24;
        // The preview toggle exists only when a provider is attached.
        String[] tools = previews == null ? new String[] {"undo", "redo", "center", "validate"}
                : new String[] {"undo", "redo", "center", "validate", "preview"};
        // Each tool is its label width plus 14 px. total starts at 14 to leave room for the gaps
        // and the divider.
        int[] widths = new int[tools.length]; int total = 14;
        for (int i = 0; i < tools.length; i++) total += widths[i] = field_22793.method_27525(text(tools[i])) + 14;
        // Space left of the apply and back buttons, after the library column and margins.
        int available = field_22789 - backWidth - applyWidth - 28 - (left + 8);
        // When the tools overflow, every width is scaled by available/total, with 24 px as the
        // floor. For example, total 300 with 200 available turns a 90 px tool into 60 px.
        // Math.max(1, ...) keeps a negative space from flipping the widths.
        if (total > available) for (int i = 0; i < tools.length; i++) widths[i] = Math.max(24, widths[i] * Math.max(1, available) / total);
        int x = left + 8; undo = tool(tools[0], x, widths[0], () -> edit(session::undo)); x += widths[0] + 2;
        // A 5 px gap on each side of toolDivider separates undo and redo from the view tools.
        redo = tool(tools[1], x, widths[1], () -> edit(session::redo)); x += widths[1] + 5; toolDivider = x; x += 5;
        tool(tools[2], x, widths[2], this::centerSelection).method_47400(class_7919.method_47407(text("controls"))); x += widths[2] + 2;
        tool(tools[3], x, widths[3], this::validateGraph); previewToggle = null;
        if (previews != null) {
            x += widths[3] + 2; previewToggle = tool(tools[4], x, widths[4], () -> previewOpen = !previewOpen);
            previewToggle.method_47400(class_7919.method_47407(text("preview_tooltip")));
        }
        method_37063(TelviliaUi.button(text("apply"), ignored -> finish())
                .bounds(field_22789 - 12 - backWidth - applyWidth, 4, applyWidth, 18).primary().build());
        method_37063(TelviliaUi.button(text("back"), ignored -> method_25419())
                .bounds(field_22789 - 8 - backWidth, 4, backWidth, 18).build());
        // Search text and scroll are kept in fields, so a re-layout rebuilds the box with the same
        // query.
        searchBox = new TelviliaUi.TextField(field_22793, 8, 50, left - 16, 18, text("search"));
        searchBox.method_1880(256); searchBox.method_1852(search);
        searchBox.method_47404(text("search"));
        // Typing resets the flyout scroll and opens the flyout for any non-blank query. Clearing
        // the text leaves the flyout as it was.
        searchBox.method_1863(value -> { search = value; paletteOffset = 0; if (!value.isBlank()) flyout = true; });
        method_37063(searchBox);

        int inspectorX = right + 10, inspectorWidth = field_22789 - right - 20;
        // The parameters button leaves 22 px at the right for the delete button beside it.
        parameters = method_37063(TelviliaUi.button(text("parameters"), ignored -> openParameters())
                .bounds(inspectorX, 62, inspectorWidth - 22, 18).primary().build());
        delete = method_37063(TelviliaUi.button(class_2561.method_43470("×"), ignored -> {
            // Removal runs through edit(), so an error becomes status text and the selection falls
            // back to the output node.
            if (selected != null) edit(() -> session.remove(selected));
        }).bounds(inspectorX + inspectorWidth - 18, 62, 18, 18).danger().tooltip(class_7919.method_47407(text("delete"))).build());
        project = method_37063(TelviliaUi.button(text("project"),
                ignored -> field_22787.method_1507(new GraphProjectScreen(this))).bounds(inspectorX, 146, inspectorWidth, 18).build());
        // The project screen needs a library, which only workspace() creates.
        project.field_22763 = library != null;
        // Centering happens only on the first layout, so later re-layouts keep the user's pan and
        // zoom.
        if (!centered) { centerSelection(); centered = true; }
        // Buttons are rebuilt on layout, so their enabled states and the project y are recomputed
        // at once.
        updateActions();
    }
    private class_4185 tool(String key, int x, int width, Runnable action) {
        return method_37063(TelviliaUi.button(text(key), ignored -> action.run())
                .bounds(x, 4, width, 18).quiet().build());
    }
    /**
     * Every UI string is a translatable key under screen.telvilia., formatted with the given
     * arguments.
     */
    static class_2561 text(String key, Object... args) { return class_2561.method_43469("screen.telvilia." + key, args); }

    private class_2561 categoryLabel() {
        return category == 0 ? text("all_categories") : name("category", categories.get(category - 1));
    }
    static class_2561 name(String kind, String id) {
        // The key joins kind and id with ':' and '/' turned into dots. The fallback is the part
        // after the first ':' with underscores spaced. For example, "telvilia:noise_map" gives key
        // node.telvilia.noise_map with fallback "noise map", and an id without ':' keeps the whole
        // id as fallback.
        return class_2561.method_48321(kind + "." + id.replace(':', '.').replace('/', '.'),
                id.substring(id.indexOf(':') + 1).replace('_', ' '));
    }
    static class_2561 parameterLabel(NodeType type, Parameter parameter) {
        // The namespace is the type id before ':'. The fallback label is the parameter name with
        // underscores as spaces and the first letter capitalized, so "octave_count" becomes
        // "Octave count".
        String namespace = type.id().substring(0, type.id().indexOf(':')), fallback = parameter.name().replace('_', ' ');
        fallback = fallback.isEmpty() ? fallback : Character.toUpperCase(fallback.charAt(0)) + fallback.substring(1);
        return class_2561.method_48321("parameter." + namespace + "." + parameter.name(), fallback);
    }
    private List<NodeType> palette() {
        // The query is lowercased and trimmed, so a blank search matches every type in the chosen
        // category.
        String query = search.toLowerCase(Locale.ROOT).trim();
        return session.registry().types().stream()
                .filter(type -> category == 0 || type.category().equals(categories.get(category - 1)))
                .filter(type -> (type.id() + " " + name("node", type.id()).getString()).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    private int bottom() { return field_22790 - STATUS; }

    /**
     * The canvas is the column between the side panels, from below the dock (when shown) down to
     * the status strip.
     */
    private boolean canvas(double x, double y) { return x >= left && x < right && y >= canvasTop() && y < bottom(); }

    private int canvasTop() { return dockShown() ? dock().method_49619() : TOP; }
    private static boolean inside(class_8030 area, double x, double y) {
        return x >= area.method_49620() && x < area.method_49621() && y >= area.method_49618() && y < area.method_49619();
    }
    private int categoryTop() { return 76; }
    /**
     * Rows that fit between the first category row and the status strip, at least one.
     */
    private int categoryRows() { return Math.max(1, (bottom() - 6 - categoryTop()) / CATEGORY_ROW); }
    /**
     * Example: with bottom() at 220, (220 - 26 - 42) / 24 gives 6 visible flyout rows.
     */
    private int flyoutCapacity() { return Math.max(1, (bottom() - TOP - 42) / PALETTE_ROW); }
    private int flyoutRowsTop() { return 58; }
    private class_8030 flyoutBounds(int entries) {
        // The panel grows with the result count, capped at capacity, and keeps one row for the
        // empty-results message. Its width is the canvas width less 12, clamped to 60..210.
        int rows = Math.min(Math.max(1, entries), flyoutCapacity());
        return new class_8030(left + 6, 32, Math.clamp(right - left - 12, 60, 210), 30 + rows * PALETTE_ROW);
    }
    private int categoryColor(String id) { return categoryColors.getOrDefault(id, TelviliaUi.MUTED); }
    private int portColor(String type) { return portColors.getOrDefault(type, TelviliaUi.MUTED); }

    void edit(Runnable action) {
        try {
            // A removed or undone node may no longer exist, so selection falls back to the output
            // node rather than pointing at a missing id.
            action.run(); if (selected != null && session.document().nodes().stream().noneMatch(node -> node.id().equals(selected))) selected = session.document().output();
            // Any pending wire is dropped after an edit, and ids no longer in the document leave
            // the multi-selection.
            pending = null; selection.removeIf(id -> session.document().nodes().stream().noneMatch(node -> node.id().equals(id)));
            // Status is cleared on success so the controls hint shows again.
            diagnostics = session.diagnostics(); status = class_2561.method_43473(); dirty = session.dirty(); updateActions();
        } catch (RuntimeException error) { status = class_2561.method_43470(message(error)); }
    }
    private void validateGraph() {
        // Refreshes the cached diagnostics and reports only the first message. The full list shows
        // in the inspector.
        diagnostics = session.diagnostics();
        status = diagnostics.isEmpty() ? text("valid") : class_2561.method_43470(diagnostics.getFirst().message());
    }
    private void finish() {
        // Compilation runs first. If it throws, the apply callback is not called, previews are
        // kept and the screen stays open, showing the error and fresh diagnostics.
        try { GraphCompiler.compile(document(), session.registry()); apply.accept(document()); releasePreviews(); field_22787.method_1507(parent); }
        catch (RuntimeException error) { status = class_2561.method_43470(message(error)); diagnostics = session.diagnostics(); }
    }
    private void centerSelection() {
        // Centers the selected node, or the output node when nothing is selected.
        GraphDocument.Node node = session.node(selected == null ? document().output() : selected);
        // fit is the zoom at which the card fills the canvas minus 12 px on each side, never below
        // MIN_ZOOM. Example: a 576 px wide canvas allows (576 - 24) / 170 ≈ 3.25 for width.
        int top = canvasTop(); double centerX = (left + right) / 2.0, centerY = (top + bottom()) / 2.0,
                fit = Math.max(GraphViewport.MIN_ZOOM, Math.min((right - left - 24.0) / NODE_WIDTH, (bottom() - top - 24.0) / nodeHeight(node)));
        // Zoom only ever goes down here, to fit, so a zoomed-out view is not zoomed in.
        if (view.zoom() > fit) view.zoomAt(fit / view.zoom(), centerX, centerY);
        // Centers on the stored position, not the dragged one, and on the card's middle.
        view.center(node.position().x() + NODE_WIDTH / 2.0, node.position().y() + nodeHeight(node) / 2.0, centerX, centerY);
    }
    private void openParameters() {
        // Nodes without a registered type have no schema to edit.
        if (selected == null || session.registry().get(session.node(selected).type()) == null) return;
        // The commit writes the values to whichever node is selected when it runs, then refreshes
        // diagnostics.
        Consumer<JsonObject> commit = values -> { session.parameters(selected, values); diagnostics = session.diagnostics(); };
        // A custom editor runs first. If it returns null, the generic parameter screen opens
        // instead.
        if (nodeEditor != null) { class_437 custom = nodeEditor.create(this, session.node(selected), commit);
            if (custom != null) { field_22787.method_1507(custom); return; } }
        field_22787.method_1507(new GraphParametersScreen(this, session.node(selected),
                session.registry().get(session.node(selected).type()), commit));
    }
    private GraphDocument.Node selectedNode() {
        if (selected == null) return null;
        // Returns null when the selected id is gone from the document as well as when nothing is
        // selected.
        for (GraphDocument.Node node : document().nodes()) if (node.id().equals(selected)) return node;
        return null;
    }
    private void refreshInspector() {
        GraphDocument.Node node = selectedNode();
        // Rebuilds only when the selected node object differs by reference from the last one
        // inspected, so an edit that produces a new node object triggers a rebuild.
        if (inspectorReady && node == inspected) return;
        inspectorReady = true; inspected = node;
        NodeType type = node == null ? null : session.registry().get(node.type());
        // A node with an unknown type shows no parameter rows.
        if (type == null) { properties = List.of(); return; }
        JsonObject values = node.parameters();
        ArrayList<Property> rows = new ArrayList<>();
        for (Parameter parameter : type.parameters()) {
            // A parameter missing from the node shows its default value.
            JsonElement value = values.has(parameter.name()) ? values.get(parameter.name()) : parameter.defaultValue();
            rows.add(new Property(parameterLabel(type, parameter), describe(parameter, value), level(parameter, value)));
        }
        properties = List.copyOf(rows);
    }
    // Compact value readout; objects and arrays show only their size.
    private static String describe(Parameter parameter, JsonElement value) {
        // Null, or a JSON null, shows an em dash.
        if (value == null || value.isJsonNull()) return "—";
        if (value.isJsonObject()) return "{ " + value.getAsJsonObject().size() + " }";
        if (value.isJsonArray()) return "[ " + value.getAsJsonArray().size() + " ]";
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        // Booleans use the shared options.on and options.off translations.
        if (primitive.isBoolean()) return class_2561.method_43471(primitive.getAsBoolean() ? "options.on" : "options.off").getString();
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            // INTEGER kinds and whole numbers below 1e15 print as longs, so 3.0 shows "3". An
            // INTEGER holding 2.7 truncates to "2".
            if (parameter.kind() == Parameter.Kind.INTEGER || number == Math.rint(number) && Math.abs(number) < 1e15)
                return Long.toString((long) number);
            // Other numbers keep three decimals with trailing zeros and any bare point removed:
            // 1.5 gives "1.500" and shows "1.5", and 0.125 stays "0.125".
            String text = String.format(Locale.ROOT, "%.3f", number);
            return text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        String text = primitive.getAsString();
        // Choice values show underscores as spaces. Other strings show unchanged.
        return parameter.kind() == Parameter.Kind.CHOICE ? text.replace('_', ' ') : text;
    }
    // Slider position in [0..1]; a negative value means no slider (not bounded).
    private static double level(Parameter parameter, JsonElement value) {
        // A slider needs a NUMBER or INTEGER kind, a range with max above min, and a numeric
        // value. Anything else returns -1.
        if (parameter.kind() != Parameter.Kind.NUMBER && parameter.kind() != Parameter.Kind.INTEGER
                || parameter.max() <= parameter.min() || value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return -1;
        // Normalizes into the range and clamps: with min -1 and max 1, a value of 0 gives 0.5 and
        // a value of 3 gives 1.0.
        return Math.clamp((value.getAsDouble() - parameter.min()) / (parameter.max() - parameter.min()), 0.0, 1.0);
    }

    private int parameterCapacity() {
        // Leave space below Parameters + Edit for Graph/stats and Problems.
        return Math.clamp((bottom() - PARAMETERS_TOP - 104) / PARAMETER_ROW, 1, 12);
    }
    /**
     * At least one line is reserved, so the no-parameters text has space and the graph section
     * does not jump up.
     */
    private int parameterLines() { return Math.max(1, Math.min(properties.size(), parameterCapacity())); }
    private int shownParameters() {
        // Unlike parameterLines this may be 0. It bounds the drawn rows, the hover tooltip and
        // click handling.
        return Math.min(properties.size(), parameterCapacity());
    }
    /**
     * The graph section sits 10 px below the last parameter line, and problems start 56 px below
     * that.
     */
    private int graphSectionTop() { return PARAMETERS_TOP + parameterLines() * PARAMETER_ROW + 10; }
    private int problemsTop() { return graphSectionTop() + 56; }
    /**
     * Problem rows that fit above the status strip. It can be 0 on short screens, which hides the
     * list.
     */
    private int problemCapacity() { return Math.max(0, (bottom() - 6 - problemsTop() - 14) / PROBLEM_ROW); }

    @Override public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int bottom = bottom();
        // Fills the backdrop, then the top bar, library, inspector, canvas and status strip, each
        // with a 1 px divider line.
        graphics.method_25294(0, 0, field_22789, field_22790, TelviliaUi.BACKDROP);
        graphics.method_25294(0, 0, field_22789, TOP, TelviliaUi.PANEL); graphics.method_25294(0, TOP - 1, field_22789, TOP, TelviliaUi.DIVIDER);
        graphics.method_25294(0, TOP, left, bottom, TelviliaUi.PANEL); graphics.method_25294(left - 1, TOP, left, bottom, TelviliaUi.DIVIDER);
        graphics.method_25294(right, TOP, field_22789, bottom, TelviliaUi.PANEL); graphics.method_25294(right, TOP, right + 1, bottom, TelviliaUi.DIVIDER);
        graphics.method_25294(left, TOP, right, bottom, TelviliaUi.CANVAS);
        graphics.method_25294(0, bottom, field_22789, field_22790, TelviliaUi.PANEL); graphics.method_25294(0, bottom, field_22789, bottom + 1, TelviliaUi.DIVIDER);
    }
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Button states are refreshed before every draw, so they follow selection changes made
        // outside edit().
        updateActions(); super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Offsets are clamped each frame because the palette size and the row capacity change with
        // search, category and window size.
        List<NodeType> available = palette(); paletteOffset = Math.clamp(paletteOffset, 0, Math.max(0, available.size() - flyoutCapacity()));
        categoryOffset = Math.clamp(categoryOffset, 0, Math.max(0, categories.size() + 1 - categoryRows()));
        boolean overFlyout = flyout && inside(flyoutBounds(available.size()), mouseX, mouseY);
        // Ports are hit-tested only over the canvas and not under the flyout, so a hover does not
        // leak through the panel.
        boolean docked = dockShown(); Port hovered = canvas(mouseX, mouseY) && !overFlyout ? hitPort(mouseX, mouseY) : null;
        // The preview cache is told the current document before any card or panel asks for an
        // entry.
        if (previews != null) previews.beginFrame(document());
        graphics.method_51741(() -> {
            renderToolbar(graphics); renderLibrary(graphics, mouseX, mouseY);
            renderCanvas(graphics, mouseX, mouseY, hovered);
            if (docked) renderDock(graphics, mouseX, mouseY);
            if (flyout) renderFlyout(graphics, available, mouseX, mouseY);
            renderInspector(graphics, mouseX, mouseY); renderStatus(graphics);
        });
        // Tooltips are drawn after the method_51741 block, on top of every panel.
        renderHints(graphics, available, mouseX, mouseY, hovered, overFlyout);
    }

    private void updateActions() {
        refreshInspector();
        GraphDocument.Node node = selectedNode();
        // The project button follows the graph section down as the parameter rows grow.
        undo.field_22763 = session.canUndo(); redo.field_22763 = session.canRedo();
        parameters.field_22763 = node != null && session.registry().get(node.type()) != null;
        // The output node cannot be deleted from the toolbar button.
        delete.field_22763 = selected != null && !selected.equals(document().output());
        project.method_46419(graphSectionTop() + 14);
    }

    private void renderToolbar(class_332 graphics) {
        int y = (TOP - 9) / 2 + 1; TelviliaUi.mark(graphics, 10, y);
        TelviliaUi.text(graphics, field_22793, class_2561.method_43470("Telvilia"), 22, y, left - 30, TelviliaUi.TEXT);
        graphics.method_25294(left - 1, 6, left, 20, TelviliaUi.DIVIDER); graphics.method_25294(toolDivider, 8, toolDivider + 1, 18, TelviliaUi.DIVIDER);
        // An accent underline marks the preview toggle while the dock is open.
        if (previewToggle != null && previewOpen) graphics.method_25294(previewToggle.method_46426() + 4, 22, previewToggle.method_46426() + previewToggle.method_25368() - 4, 23, TelviliaUi.ACCENT);
    }

    private void renderLibrary(class_332 graphics, int mouseX, int mouseY) {
        TelviliaUi.section(graphics, field_22793, text("nodes"), 8, 35, left - 16);
        int top = categoryTop(), rows = categoryRows();
        // The list has categories.size() + 1 rows because row 0 is the all-categories entry, which
        // is why the bound is <=.
        for (int row = 0; row < rows && row + categoryOffset <= categories.size(); row++) {
            int index = row + categoryOffset, y = top + row * CATEGORY_ROW;
            boolean chosen = index == category, hot = mouseX >= 4 && mouseX < left - 4 && mouseY >= y && mouseY < y + CATEGORY_ROW;
            if (chosen) { TelviliaUi.soft(graphics, 4, y, left - 8, CATEGORY_ROW - 1, TelviliaUi.SELECTED); graphics.method_25294(4, y + 2, 6, y + CATEGORY_ROW - 3, TelviliaUi.ACCENT); }
            else if (hot) TelviliaUi.soft(graphics, 4, y, left - 8, CATEGORY_ROW - 1, TelviliaUi.HOVER);
            String count; class_2561 label;
            // The all-categories entry shows an outlined swatch and the total type count.
            if (index == 0) { TelviliaUi.outline(graphics, 11, y + 4, 7, 7, TelviliaUi.MUTED); count = Integer.toString(session.registry().types().size()); label = text("all_categories"); }
            else { String id = categories.get(index - 1); TelviliaUi.soft(graphics, 11, y + 4, 7, 7, categoryColor(id)); count = Integer.toString(categoryCounts.getOrDefault(id, 0)); label = name("category", id); }
            // The count is right-aligned, and the label is fitted into the space left of it.
            int countX = left - 10 - field_22793.method_1727(count); graphics.method_51433(field_22793, count, countX, y + 4, TelviliaUi.DIM, false);
            TelviliaUi.text(graphics, field_22793, label, 23, y + 4, countX - 27, chosen || hot ? TelviliaUi.TEXT : TelviliaUi.MUTED);
        }
        // The scrollbar is sized for size + 1 entries to include the all-categories row.
        TelviliaUi.scrollbar(graphics, left - 4, top, rows * CATEGORY_ROW, rows, categories.size() + 1, categoryOffset);
    }

    private void renderCanvas(class_332 graphics, int mouseX, int mouseY, Port hovered) {
        int bottom = bottom(), top = canvasTop();
        // Drawing from here until method_44380 at the end is bracketed by method_44379 with the
        // canvas rectangle.
        graphics.method_44379(left, top, right, bottom); renderGrid(graphics, top, bottom);

        // Translates to the screen position of the graph origin and scales by zoom, so groups
        // below are drawn in graph units.
        graphics.method_51448().method_22903(); graphics.method_51448().method_22904(view.screenX(0.0), view.screenY(0.0), 0.0);
        graphics.method_51448().method_22905((float) view.zoom(), (float) view.zoom(), 1.0f);
        for (GraphDocument.Group group : document().groups()) {
            // Members are matched against the current nodes, so ids missing from the document are
            // ignored and an empty group draws nothing.
            List<GraphDocument.Node> members = document().nodes().stream().filter(node -> group.members().contains(node.id())).toList();
            if (members.isEmpty()) continue;
            // The frame pads 12 units on the sides and bottom and 30 on top, leaving room for the
            // 20 unit title band.
            int minX = (int) members.stream().mapToDouble(this::nodeX).min().orElse(0.0) - 12,
                    minY = (int) members.stream().mapToDouble(this::nodeY).min().orElse(0.0) - 30,
                    maxX = (int) members.stream().mapToDouble(node -> nodeX(node) + NODE_WIDTH).max().orElse(0.0) + 12,
                    maxY = (int) members.stream().mapToDouble(node -> nodeY(node) + nodeHeight(node)).max().orElse(0.0) + 12;
            TelviliaUi.frame(graphics, minX, minY, maxX - minX, maxY - minY, 0x125E9CD8, 0xFF31435A);
            graphics.method_25294(minX + 1, minY + 1, maxX - 1, minY + 20, 0xFF222E3C);
            graphics.method_25294(minX + 6, minY + 7, minX + 9, minY + 14, TelviliaUi.ACCENT);
            TelviliaUi.text(graphics, field_22793, class_2561.method_43470(group.name()), minX + 14, minY + 7, maxX - minX - 22, 0xFFB7C6D6);
        }
        // Wires are drawn between groups and nodes, in screen space, so they sit above group
        // frames and below cards.
        graphics.method_51448().method_22909();
        renderWires(graphics, mouseX, mouseY);
        // Keys of every port used by a connection. Ports not in this set get a hollow center, and
        // required inputs get a "*".
        Set<String> linked = new HashSet<>();
        for (GraphDocument.Connection edge : document().connections()) {
            linked.add(portKey(edge.source(), edge.output(), false));
            linked.add(portKey(edge.target(), edge.input(), true));
        }

        graphics.method_51448().method_22903(); graphics.method_51448().method_22904(view.screenX(0.0), view.screenY(0.0), 0.0);
        graphics.method_51448().method_22905((float) view.zoom(), (float) view.zoom(), 1.0f);
        for (GraphDocument.Node node : document().nodes()) {
            double nx = nodeX(node), ny = nodeY(node);
            // Cards entirely outside the canvas rectangle are skipped.
            if (view.screenX(nx + NODE_WIDTH) < left || view.screenX(nx) > right || view.screenY(ny + nodeHeight(node)) < top || view.screenY(ny) > bottom) continue;
            renderNode(graphics, node, hovered, linked);
        }
        graphics.method_51448().method_22909(); renderCanvasTab(graphics); graphics.method_44380();
    }
    private void renderGrid(class_332 graphics, int top, int bottom) {
        // Minor lines are drawn only while the grid spacing on screen is at least 10 px. At zoom
        // 0.25 it is 8 px, so only every fourth (major) line appears, 128 graph units apart.
        boolean minor = GRID * view.zoom() >= 10.0;
        int firstX = (int) Math.floor(view.graphX(left) / GRID), lastX = (int) Math.ceil(view.graphX(right) / GRID);
        for (int i = firstX; i <= lastX; i++) {
            // floorMod keeps the major lines on multiples of four for negative indices too, so -4
            // is major and -1 is not.
            boolean major = Math.floorMod(i, 4) == 0; if (!major && !minor) continue;
            int x = (int) Math.round(view.screenX(i * (double) GRID)); graphics.method_25294(x, top, x + 1, bottom, major ? GRID_MAJOR : GRID_MINOR);
        }
        int firstY = (int) Math.floor(view.graphY(top) / GRID), lastY = (int) Math.ceil(view.graphY(bottom) / GRID);
        for (int i = firstY; i <= lastY; i++) {
            boolean major = Math.floorMod(i, 4) == 0; if (!major && !minor) continue;
            int y = (int) Math.round(view.screenY(i * (double) GRID)); graphics.method_25294(left, y, right, y + 1, major ? GRID_MAJOR : GRID_MINOR);
        }
    }
    private void renderWires(class_332 graphics, int mouseX, int mouseY) {
        for (GraphDocument.Connection edge : document().connections()) {
            Port from = port(edge.source(), edge.output(), false), to = port(edge.target(), edge.input(), true);
            // Connections whose endpoints cannot be resolved to a port, such as an unknown node
            // type or a renamed port, are skipped.
            if (from == null || to == null) continue;
            // Wires touching a highlighted node use full color and a thicker line. Others are
            // blended toward the canvas color.
            boolean focus = highlighted(edge.source()) || highlighted(edge.target()); int color = portColor(from.type);
            wire(graphics,
                    view.screenX(from.x), view.screenY(from.y), view.screenX(to.x), view.screenY(to.y),
                    focus ? color : TelviliaUi.mix(color, TelviliaUi.CANVAS, 0.45f), focus ? 2.5f : 1.75f, false);
        }
        if (pending != null) {
            Port from = port(pending.node, pending.name, pending.input);
            // The dashed preview always runs from output to input. When the pending port is an
            // input, the pointer is taken as the output end so the curve bends the same way.
            if (from != null) { double px = view.screenX(from.x), py = view.screenY(from.y); if (from.input) wire(graphics, mouseX, mouseY, px, py, TelviliaUi.ACCENT_BRIGHT, 2.0f, true); else wire(graphics, px, py, mouseX, mouseY, TelviliaUi.ACCENT_BRIGHT, 2.0f, true); }
        }
        graphics.method_51452();
    }
    private boolean highlighted(String node) { return node.equals(selected) || selection.contains(node); }
    private void wire(class_332 graphics, double x1, double y1, double x2, double y2, int color, float thickness, boolean dashed) {
        // Control points sit bend px right of the start and left of the end. For example, x1 100
        // and x2 300 give bend 100, so both control points are at x 200. The 36 * zoom floor keeps
        // short or backward wires curved.
        double bend = Math.max(36.0 * view.zoom(), Math.abs(x2 - x1) * 0.5);
        // Segment count grows with the Manhattan length, one per 5 px, clamped to 12..120.
        int steps = (int) Math.clamp((Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 5.0, 12.0, 120.0);
        double previousX = x1, previousY = y1;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps, s = 1 - t, x = s * s * s * x1 + 3 * s * s * t * (x1 + bend) + 3 * s * t * t * (x2 - bend) + t * t * t * x2,
                    y = s * s * s * y1 + 3 * s * s * t * y1 + 3 * s * t * t * y2 + t * t * t * y2;
            // Dashed wires draw only even-numbered segments.
            if (!dashed || i % 2 == 0) TelviliaUi.segment(graphics, previousX, previousY, x, y, thickness, color);
            previousX = x; previousY = y;
        }
    }
    private void renderNode(class_332 graphics, GraphDocument.Node node, Port hovered, Set<String> linked) {
        NodeType type = session.registry().get(node.type()); int x = (int) nodeX(node), y = (int) nodeY(node), h = nodeHeight(node);
        // A node is shown as invalid when any diagnostic names its id.
        boolean invalid = diagnostics.stream().anyMatch(error -> node.id().equals(error.node())),
                chosen = highlighted(node.id()), output = node.id().equals(document().output());
        graphics.method_25294(x + 2, y + 3, x + NODE_WIDTH + 2, y + h + 3, 0x48000000);
        if (chosen) TelviliaUi.outline(graphics, x - 2, y - 2, NODE_WIDTH + 4, h + 4, invalid ? 0xFF5A3431 : TelviliaUi.ACCENT_DEEP);
        TelviliaUi.frame(graphics, x, y, NODE_WIDTH, h, NODE_BODY, invalid ? TelviliaUi.ERROR : chosen ? TelviliaUi.ACCENT_BRIGHT : NODE_BORDER);
        graphics.method_25294(x + 1, y + 1, x + NODE_WIDTH - 1, y + HEADER, output ? NODE_OUTPUT_HEADER : NODE_HEADER);
        graphics.method_25294(x + 1, y + HEADER, x + NODE_WIDTH - 1, y + HEADER + 1, 0xFF33383F);
        int accent = type == null ? TelviliaUi.DIM : categoryColor(type.category());
        TelviliaUi.soft(graphics, x + 7, y + 7, 8, 8, accent); graphics.method_25294(x + 9, y + 9, x + 13, y + 13, TelviliaUi.mix(accent, NODE_HEADER, 0.55f));
        // The title area loses 12 px on the output node to make room for its marker disc.
        int nameWidth = 142 - (output ? 12 : 0);
        TelviliaUi.text(graphics, field_22793, name("node", node.type()), x + 20, y + 7, nameWidth, TelviliaUi.TEXT);
        if (output) { TelviliaUi.disc(graphics, x + NODE_WIDTH - 12, y + 11, 3, TelviliaUi.ACCENT); TelviliaUi.disc(graphics, x + NODE_WIDTH - 12, y + 11, 1, NODE_OUTPUT_HEADER); }
        // A node with an unknown type shows only its header, with no ports or preview.
        if (type == null) return;
        // Port labels are drawn only at zoom 0.6 and above.
        boolean labels = view.zoom() >= 0.6; int rows = rows(type);
        for (Port port : ports(node)) {
            int px = (int) Math.round(port.x), py = (int) Math.round(port.y); boolean hot = samePort(port, hovered) || samePort(port, pending), connected = linked.contains(portKey(port.node, port.name, port.input));
            TelviliaUi.disc(graphics, px, py, hot ? 5 : 4, hot ? TelviliaUi.ACCENT_BRIGHT : PORT_RIM); TelviliaUi.disc(graphics, px, py, 3, portColor(port.type));
            if (!connected) TelviliaUi.disc(graphics, px, py, 1, PORT_RIM);
            if (!labels) continue;
            // The port row is recovered from the port's y, which sits at 32 + ROW * row below the
            // card top.
            int row = (int) Math.round((port.y - nodeY(node) - 32.0) / ROW);
            boolean shared = port.input ? row < type.outputs().size() : row < type.inputs().size();
            // When the opposite side also has a port on this row, each label gets 73 px. Otherwise
            // it gets 150. A required marker takes 6 px more.
            int labelWidth = (shared && rows > 0 ? 73 : 150) - (port.required ? 6 : 0);
            String label = TelviliaUi.fit(field_22793, port.name.replace('_', ' '), labelWidth); int labelX = port.input ? x + 10 : x + NODE_WIDTH - 10 - field_22793.method_1727(label);
            graphics.method_51433(field_22793, label, labelX, py - 4, hot ? TelviliaUi.TEXT : TelviliaUi.MUTED, false);
            // The "*" goes after an input label. Outputs are never marked, because ports() builds
            // them with required false.
            if (port.required && !connected) graphics.method_51433(field_22793, "*", port.input ? labelX + field_22793.method_1727(label) + 2 : labelX - 7, py - 4, TelviliaUi.WARNING, false);
        }
        // The band begins below the last port row, at y + 26 + ROW * rows, inside the extra
        // CARD_PREVIEW height.
        if (previewable(type)) renderCardPreview(graphics, node, x + 8, y + 26 + ROW * rows);
    }
    private void renderCardPreview(class_332 graphics, GraphDocument.Node node, int x, int y) {
        // NODE_WIDTH minus 8 on each side.
        int w = NODE_WIDTH - 16;
        graphics.method_25294(x - 1, y - 1, x + w + 1, y + CARD_BAND_HEIGHT + 1, PORT_RIM);
        graphics.method_25294(x, y, x + w, y + CARD_BAND_HEIGHT, 0xFF1A1C20);
        // Below zoom 0.4 only the empty band is drawn and no preview is requested.
        if (view.zoom() < 0.4) return;
        // Card thumbnails use a separate "\0card" slot, the type's first output, the provider's
        // card mode and the shared seed and extent.
        PreviewCache.Entry entry = previews.get(node.id() + "\0card", document(), node.id(),
                previews.provider().outputs(session.registry().get(node.type())).getFirst(), previews.provider().cardMode(),
                previewSeed, w, CARD_BAND_HEIGHT, previewExtent, 3);
        if (entry != null && entry.ready()) {
            graphics.method_51452();
            graphics.method_25293(entry.texture, x, y, w, CARD_BAND_HEIGHT, 0.0f, 0.0f, entry.width, entry.height, entry.width, entry.height);
        } else if (entry != null && entry.done) {
            TelviliaUi.text(graphics, field_22793, text("preview_failed"), x + 5, y + 16, w - 10, 0xFFE3B4AE);
        } else {
            TelviliaUi.text(graphics, field_22793, text("preview_rendering"), x + 5, y + 16, w - 10, TelviliaUi.DIM);
        }
    }
    private boolean dockShown() { return previewing(); }
    private int dockHeight() {
        int available = bottom() - TOP, max = Math.max(44, available - 90);
        // By default the dock takes two fifths of the space between the top bar and the status
        // strip.
        int wanted = dockHeight < 0 ? available * 2 / 5 : dockHeight;
        // The maximum leaves the canvas at least 90 px, with a 44 px dock minimum. For example,
        // 434 px available gives max 344 and default 173. MIN_DOCK is lowered when max is smaller.
        return Math.clamp(wanted, Math.min(MIN_DOCK, max), max);
    }
    private class_8030 dock() { return new class_8030(left, TOP, right - left, dockCollapsed ? DOCK_HEADER : dockHeight()); }
    /**
     * The body is inset 6 px on each side, sits below the header and ends above the grip, and is
     * never smaller than 1 px.
     */
    private class_8030 dockBody() { class_8030 dock = dock(); return new class_8030(dock.method_49620() + 6, dock.method_49618() + DOCK_HEADER, Math.max(1, dock.comp_1196() - 12), Math.max(1, dock.comp_1197() - DOCK_HEADER - DOCK_GRIP - 2)); }
    /**
     * The grip is the bottom DOCK_GRIP + 1 px of the dock and does not exist while collapsed.
     */
    private boolean overGrip(double x, double y) { class_8030 dock = dock(); return !dockCollapsed && x >= dock.method_49620() && x < dock.method_49621() && y >= dock.method_49619() - DOCK_GRIP - 1 && y < dock.method_49619(); }

    // Dock chips share one model for rendering and hit testing: collapse, mode tabs, seed,
    // extent, and in 3D mode the scene source overlays.
    private record DockChip(String id, class_8030 area, class_2561 label, boolean overlay) {}
    private List<DockChip> dockChips() {
        // Header chips share one 14 px row, 3 px below the dock top.
        class_8030 dock = dock(); int y = dock.method_49618() + 3, h = 14; ArrayList<DockChip> chips = new ArrayList<>();
        chips.add(new DockChip("collapse", new class_8030(dock.method_49620() + 4, y, 14, h), class_2561.method_43470(dockCollapsed ? "▸" : "▾"), false));
        List<String> tabs = dockTabs(); int start = dock.method_49620() + 22, x = dock.method_49621() - 4;
        // Seed and extent are laid out from the right edge inward. The tabs then fill the space
        // between the collapse chip and those chips.
        class_2561 seed = text("preview_seed", previewSeed); int seedWidth = field_22793.method_27525(seed) + 8; x -= seedWidth;
        chips.add(new DockChip("seed", new class_8030(x, y, seedWidth, h), seed, false));
        class_2561 extent = text("preview_extent", (long) (scene3d ? sceneExtent : previewExtent)); int extentWidth = field_22793.method_27525(extent) + 8;
        // The extent chip is added only if at least 22 px per tab would remain after it.
        if (x - extentWidth - 2 - 8 - start >= tabs.size() * 22) { x -= extentWidth + 2; chips.add(new DockChip("extent", new class_8030(x, y, extentWidth, h), extent, false)); }
        int available = Math.max(0, x - 8 - start - 2 * (tabs.size() - 1)); int[] widths = new int[tabs.size()]; int total = 0;
        for (int i = 0; i < tabs.size(); i++) total += widths[i] = field_22793.method_27525(previewModeLabel(tabs.get(i))) + 12;
        // When the tabs overflow, the active tab keeps its natural width up to two thirds of the
        // space. The others share the rest evenly.
        if (total > available && !tabs.isEmpty()) { int active = Math.max(0, tabs.indexOf(scene3d ? SCENE_TAB : previewMode));
            int activeWidth = tabs.size() == 1 ? available : Math.min(widths[active], available * 2 / 3), rest = available - activeWidth, other = 0;
            // The remainder of the split goes one pixel each to the first inactive tabs. For
            // example, rest 111 over two tabs gives 56 and 55.
            for (int i = 0; i < tabs.size(); i++) widths[i] = i == active ? activeWidth : rest / (tabs.size() - 1) + (other++ < rest % (tabs.size() - 1) ? 1 : 0); }
        int tabX = start; for (int i = 0; i < tabs.size(); i++) { chips.add(new DockChip("tab:" + tabs.get(i), new class_8030(tabX, y, widths[i], h), previewModeLabel(tabs.get(i)), false)); tabX += widths[i] + 2; }
        // Scene source chips are overlays along the top right of the body, added only in 3D mode
        // with the dock expanded.
        if (scene3d && !dockCollapsed) { class_8030 body = dockBody(); List<String> sources = previews.provider().sceneSources(); int sourceX = body.method_49621() - 4;
            for (int i = sources.size() - 1; i >= 0; i--) { class_2561 label = sourceLabel(sources.get(i)); int w = field_22793.method_27525(label) + 10; sourceX -= w;
                chips.add(new DockChip("source:" + sources.get(i), new class_8030(sourceX, body.method_49618() + 4, w, 13), label, true)); sourceX -= 2; } }
        return chips;
    }
    /**
     * The scene tab, when present, is always the first tab.
     */
    private List<String> dockTabs() { ArrayList<String> tabs = new ArrayList<>(); if (scenes != null) tabs.add(SCENE_TAB); tabs.addAll(previews.provider().modes()); return tabs; }
    /**
     * The scene tab is active in 3D mode. A mode tab is active only outside 3D and when it matches
     * previewMode.
     */
    private boolean tabActive(String tab) { return tab.equals(SCENE_TAB) ? scene3d : !scene3d && tab.equals(previewMode); }
    private DockChip chipAt(double x, double y) { for (DockChip chip : dockChips()) if (inside(chip.area(), x, y)) return chip; return null; }
    private static class_2561 sourceLabel(String source) { return class_2561.method_48321("screen.telvilia.preview.source." + source, source); }
    private GraphDocument.Node sceneNode() {
        // Returns the selected node only when its type can be previewed. Otherwise it returns
        // null.
        GraphDocument.Node node = selectedNode(); return node != null && previewable(session.registry().get(node.type())) ? node : null; }
    private String previewOutput(GraphDocument.Node node) {
        List<String> outputs = previews.provider().outputs(session.registry().get(node.type())); String chosen = previewOutputs.get(node.id());
        // A remembered output that the type no longer has falls back to the first one.
        return chosen != null && outputs.contains(chosen) ? chosen : outputs.getFirst(); }
    private class_8030 outputChip(class_8030 picture, GraphDocument.Node node) {
        // The cycling chip appears only for types with two or more preview outputs.
        if (previews.provider().outputs(session.registry().get(node.type())).size() < 2) return null;
        int w = field_22793.method_1727(previewOutput(node).replace('_', ' ') + " ▸") + 8;
        return new class_8030(picture.method_49620() + 4, picture.method_49618() + 4, w, 12);
    }

    private static class_2561 previewModeLabel(String mode) {
        return class_2561.method_48321("screen.telvilia.preview.mode." + mode, mode);
    }

    private void renderDock(class_332 graphics, int mouseX, int mouseY) {
        class_8030 dock = dock();
        graphics.method_25294(dock.method_49620(), dock.method_49618(), dock.method_49621(), dock.method_49619(), TelviliaUi.PANEL);
        graphics.method_25294(dock.method_49620(), dock.method_49619() - 1, dock.method_49621(), dock.method_49619(), TelviliaUi.DIVIDER);
        // Hover is resolved only while the pointer is inside the dock.
        DockChip hot = inside(dock, mouseX, mouseY) ? chipAt(mouseX, mouseY) : null;
        for (DockChip chip : dockChips()) {
            // Overlay chips are skipped here. renderSourceChips draws them on top of the scene
            // image.
            if (chip.overlay()) continue;
            class_8030 area = chip.area(); boolean tab = chip.id().startsWith("tab:"), active = tab && tabActive(chip.id().substring(4)), isHot = hot != null && hot.id().equals(chip.id());
            if (active) { TelviliaUi.soft(graphics, area.method_49620(), area.method_49618(), area.comp_1196(), area.comp_1197(), TelviliaUi.SELECTED); if (tab) graphics.method_25294(area.method_49620() + 3, area.method_49619() - 2, area.method_49621() - 3, area.method_49619() - 1, TelviliaUi.ACCENT); }
            else if (isHot) TelviliaUi.soft(graphics, area.method_49620(), area.method_49618(), area.comp_1196(), area.comp_1197(), TelviliaUi.HOVER);
            // Seed and extent are info chips and draw dimmer than the tabs when idle.
            boolean info = chip.id().equals("seed") || chip.id().equals("extent"); String label = TelviliaUi.fit(field_22793, chip.label().getString(), area.comp_1196() - 4);
            graphics.method_51433(field_22793, label, area.method_49620() + (area.comp_1196() - field_22793.method_1727(label)) / 2, area.method_49618() + 3, !active && !isHot ? info ? TelviliaUi.DIM : TelviliaUi.MUTED : TelviliaUi.TEXT, false);
        }
        if (dockCollapsed) return;
        class_8030 body = dockBody();
        graphics.method_25294(body.method_49620() - 1, body.method_49618() - 1, body.method_49621() + 1, body.method_49619() + 1, PORT_RIM);
        graphics.method_25294(body.method_49620(), body.method_49618(), body.method_49621(), body.method_49619(), TelviliaUi.CANVAS);
        if (scene3d) renderScene(graphics, body, mouseX, mouseY); else renderFlat(graphics, body, mouseX, mouseY);
        int gripX = dock.method_49620() + dock.comp_1196() / 2; boolean gripHot = resizingDock || overGrip(mouseX, mouseY);
        graphics.method_25294(gripX - 14, dock.method_49619() - 4, gripX + 14, dock.method_49619() - 3, gripHot ? TelviliaUi.ACCENT : TelviliaUi.BORDER);
    }
    // Renders the 3D scene tab into the dock body.
    private void renderScene(class_332 graphics, class_8030 body, int mouseX, int mouseY) {
        boolean whole = previews.provider().wholeGraph(sceneSource); GraphDocument.Node node = whole ? null : sceneNode();
        // Without a target, the stored frame and caption are cleared, so previewStatus and
        // tooltips do not report a stale scene.
        if (!whole && node == null) { sceneFrame = null; previewCaption = class_2561.method_43473(); centered(graphics, body, text("preview_select")); renderSourceChips(graphics, mouseX, mouseY); return; }
        sceneFrame = scenes.frame(document(), whole ? null : node.id(), whole ? null : previewOutput(node), sceneSource, previewSeed,
                sceneExtent, camera, body.comp_1196(), body.comp_1197(), sceneDrag >= 0);
        if (sceneFrame.location() != null) {
            graphics.method_51452();
            graphics.method_25293(sceneFrame.location(), body.method_49620(), body.method_49618(), body.comp_1196(), body.comp_1197(),
                    0.0f, 0.0f, sceneFrame.width(), sceneFrame.height(), sceneFrame.width(), sceneFrame.height());
        }
        if (sceneFrame.error() != null) failure(graphics, body, sceneFrame.error()); else if (sceneFrame.location() == null) centered(graphics, body, text("preview_rendering"));
        // The pending dot sits just left of the leftmost source chip, or at the body edge when
        // there are none.
        if (sceneFrame.pending() && sceneFrame.error() == null) { int sources = dockChips().stream().filter(DockChip::overlay).mapToInt(chip -> chip.area().method_49620()).min().orElse(body.method_49621());
            TelviliaUi.disc(graphics, sources - 7, body.method_49618() + 10, 2, TelviliaUi.WARNING); }
        if (node != null) renderOutputChip(graphics, outputChip(body, node), node, mouseX, mouseY); renderSourceChips(graphics, mouseX, mouseY);
        class_2561 caption = sceneFrame.location() != null ? sceneFrame.caption() : class_2561.method_43473(); previewCaption = caption;
        // Bodies under 160 px tall show one caption line and taller ones two. If the caption wraps
        // further, the last shown line carries the rest, shortened.
        List<class_5481> lines = field_22793.method_1728(caption, Math.max(1, body.comp_1196() - 12)); int shown = Math.min(body.comp_1197() < 160 ? 1 : 2, lines.size());
        if (shown == 0) return;
        int top = body.method_49619() - 4 - shown * 10; graphics.method_25294(body.method_49620(), top - 3, body.method_49621(), body.method_49619(), 0xB0151719);
        for (int i = 0; i < shown; i++) { class_5481 line = lines.get(i); if (i == shown - 1 && lines.size() > shown) line = ellipsis(lines, i, body.comp_1196() - 12); graphics.method_51430(field_22793, line, body.method_49620() + 6, top + i * 10, TelviliaUi.MUTED, false); }
    }
    private void renderSourceChips(class_332 graphics, int mouseX, int mouseY) {
        for (DockChip chip : dockChips()) { if (!chip.overlay()) continue; class_8030 area = chip.area(); boolean active = chip.id().equals("source:" + sceneSource), hot = inside(area, mouseX, mouseY);
            graphics.method_25294(area.method_49620(), area.method_49618(), area.method_49621(), area.method_49619(), active ? 0xE02C4A6E : hot ? 0xE0303742 : 0xC01A1D22);
            String label = TelviliaUi.fit(field_22793, chip.label().getString(), area.comp_1196() - 4); graphics.method_51433(field_22793, label, area.method_49620() + (area.comp_1196() - field_22793.method_1727(label)) / 2, area.method_49618() + 3, !active && !hot ? TelviliaUi.MUTED : TelviliaUi.TEXT, false); }
    }
    private void renderFlat(class_332 graphics, class_8030 body, int mouseX, int mouseY) {
        GraphDocument.Node node = sceneNode(); if (node == null) { previewCaption = class_2561.method_43473(); centered(graphics, body, text("preview_select")); return; }
        // The picture is a square the size of the smaller body side, and the requested resolution
        // is capped at 256.
        int side = Math.min(body.comp_1196(), body.comp_1197()), resolution = Math.min(side, 256);
        class_8030 picture = new class_8030(body.method_49620(), body.method_49618(), side, side);
        // This slot key matches the one previewStatus reads.
        String slot = node.id() + "\0panel"; PreviewCache.Entry entry = previews.get(slot, document(), node.id(), previewOutput(node),
                previewMode, previewSeed, resolution, resolution, previewExtent, 2);
        if (entry != null && entry.ready()) {
            graphics.method_51452();
            graphics.method_25293(entry.texture, picture.method_49620(), picture.method_49618(), side, side, 0.0f, 0.0f, entry.width, entry.height, entry.width, entry.height);
        }
        else if (entry != null && entry.done) failure(graphics, picture, entry.error == null ? "" : entry.error); else centered(graphics, picture, text("preview_rendering"));
        renderOutputChip(graphics, outputChip(picture, node), node, mouseX, mouseY);
        if (previews.pending(slot)) TelviliaUi.disc(graphics, picture.method_49621() - 6, picture.method_49618() + 6, 2, TelviliaUi.WARNING);
        class_2561 caption = entry != null && entry.ready() ? entry.caption : class_2561.method_43473(); previewCaption = caption;
        int textX = picture.method_49621() + 10, textWidth = body.method_49621() - textX - 6;
        // The caption and hint column right of the picture is drawn only when it is at least 48 px
        // wide.
        if (textWidth < 48) return; int lineY = body.method_49618() + 4;
        // Caption and hint lines stop before overflowing the bottom of the body.
        for (class_5481 line : field_22793.method_1728(caption, textWidth)) { if (lineY > body.method_49619() - 10) return; graphics.method_51430(field_22793, line, textX, lineY, TelviliaUi.MUTED, false); lineY += 10; }
        lineY += 6; for (class_5481 line : field_22793.method_1728(text("preview_hint"), textWidth)) { if (lineY > body.method_49619() - 10) return; graphics.method_51430(field_22793, line, textX, lineY, TelviliaUi.DIM, false); lineY += 10; }
    }
    private void renderOutputChip(class_332 graphics, class_8030 chip, GraphDocument.Node node, int mouseX, int mouseY) {
        if (chip == null) return; boolean hot = inside(chip, mouseX, mouseY);
        graphics.method_25294(chip.method_49620(), chip.method_49618(), chip.method_49621(), chip.method_49619(), hot ? 0xE0303742 : 0xC01A1D22);
        graphics.method_51433(field_22793, previewOutput(node).replace('_', ' ') + " ▸", chip.method_49620() + 4, chip.method_49618() + 2, hot ? TelviliaUi.TEXT : TelviliaUi.MUTED, false); }
    private void centered(class_332 graphics, class_8030 area, class_2561 label) {
        String value = TelviliaUi.fit(field_22793, label.getString(), Math.max(0, area.comp_1196() - 12)); graphics.method_51433(field_22793, value,
                area.method_49620() + (area.comp_1196() - field_22793.method_1727(value)) / 2, area.method_49618() + area.comp_1197() / 2 - 4, TelviliaUi.DIM, false);
    }
    private void failure(class_332 graphics, class_8030 area, String message) {
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(message), Math.max(1, area.comp_1196() - 12));
        // Error lines are limited to what fits in the area at 10 px per line, with at least one
        // shown.
        int count = Math.min(lines.size(), Math.max(1, (area.comp_1197() - 8) / 10)); graphics.method_25294(area.method_49620(), area.method_49618(), area.method_49621(), area.method_49618() + 8 + count * 10, 0xB0151719);
        for (int i = 0; i < count; i++) graphics.method_51430(field_22793, lines.get(i), area.method_49620() + 6, area.method_49618() + 5 + i * 10, 0xFFE3B4AE, false);
    }
    private class_5481 ellipsis(List<class_5481> lines, int from, int width) { StringBuilder rest = new StringBuilder();
        // Joins the wrapped lines from this one onward with spaces, then fits them into one line,
        // so the cut happens at the visible width.
        for (int j = from; j < lines.size(); j++) rest.append(captionLineText(lines.get(j))).append(' ');
        return class_2561.method_43470(TelviliaUi.fit(field_22793, rest.toString(), width)).method_30937(); }
    private void clickDock(double x, double y, int button) {
        DockChip chip = chipAt(x, y);
        if (chip != null) { String id = chip.id();
            // The collapse chip responds only to the primary button. Selecting a tab also expands
            // the dock.
            if (id.equals("collapse")) { if (button == 0) dockCollapsed = !dockCollapsed; }
            else if (id.startsWith("tab:")) { if (button != 0) return; String tab = id.substring(4); scene3d = tab.equals(SCENE_TAB); if (!scene3d) previewMode = tab; dockCollapsed = false; }
            else if (id.startsWith("source:")) { if (button == 0) sceneSource = id.substring(7); }
            else if (id.equals("seed")) previewSeed = button == 1 ? 1L : previewSeed + 1L;
            else if (id.equals("extent") && button == 1) { if (scene3d) sceneExtent = 512.0; else previewExtent = 4096.0; }
            return; }
        // Pressing the primary button on the grip starts a resize. The drag handler then sets the
        // height from the pointer y.
        if (overGrip(x, y)) { if (button == 0) resizingDock = true; return; }
        // Whole-graph scene sources need no node, so there is no output chip to check.
        if (!dockCollapsed && inside(dockBody(), x, y)) { GraphDocument.Node node = scene3d && previews.provider().wholeGraph(sceneSource) ? null : sceneNode();
            if (node != null && button == 0) { class_8030 body = dockBody();
                class_8030 picture = scene3d ? body : new class_8030(body.method_49620(), body.method_49618(), Math.min(body.comp_1196(), body.comp_1197()), Math.min(body.comp_1196(), body.comp_1197()));
                class_8030 output = outputChip(picture, node);
                // Cycling wraps around: with three outputs, the one after index 2 is index 0.
                if (output != null && inside(output, x, y)) { List<String> outputs = previews.provider().outputs(session.registry().get(node.type())); previewOutputs.put(node.id(), outputs.get((outputs.indexOf(previewOutput(node)) + 1) % outputs.size())); return; } }
            // Two primary clicks within 300 ms reset the camera. lastSceneClick is zeroed so a
            // third click does not count as a second double-click.
            if (!scene3d) return; if (button == 0) { long now = class_156.method_658(); if (now - lastSceneClick < 300L) { camera = GraphPreview.Camera.DEFAULT; lastSceneClick = 0L; return; } lastSceneClick = now; }
            // The button is stored so a drag with 0 orbits and any other button pans.
            sceneDrag = button; }
    }
    private void dockHints(class_332 graphics, int mouseX, int mouseY) {
        DockChip chip = chipAt(mouseX, mouseY); class_2561 hint = null;
        // Chips without a special hint show their own label as the tooltip.
        if (chip != null) hint = switch (chip.id()) { case "collapse" -> text("preview_collapse");
            case "seed", "extent" -> text(scene3d ? "preview_3d_hint" : "preview_hint"); default -> chip.label(); };
        else if (overGrip(mouseX, mouseY)) hint = text("preview_resize");
        else if (!dockCollapsed && sceneDrag < 0 && inside(dockBody(), mouseX, mouseY)) {
            // In 3D mode the caption tooltip appears only over the bottom 26 px where the caption
            // is drawn. In flat mode it appears anywhere on the body.
            class_8030 body = dockBody(); boolean overText = !scene3d || mouseY >= body.method_49619() - 26; class_2561 base = text(scene3d ? "preview_3d_hint" : "preview_hint");
            if (overText) hint = previewCaption.getString().isEmpty() ? base : class_2561.method_43470(previewCaption.getString() + "\n\n" + base.getString());
        }
        if (hint != null) graphics.method_51447(field_22793, field_22793.method_1728(hint, 260), mouseX, mouseY);
    }
    // Flattens a wrapped caption line back to plain text.
    private static String captionLineText(class_5481 line) {
        // Appends every code point of the wrapped line and ignores styles.
        StringBuilder text = new StringBuilder(); line.accept((position, style, codePoint) -> { text.appendCodePoint(codePoint); return true; });
        return text.toString();
    }
    private void renderCanvasTab(class_332 graphics) {
        String label = TelviliaUi.fit(field_22793, field_22785.getString(), Math.max(0, right - left - 60));
        // The tab grows by 8 px while dirty, to fit the warning dot.
        int x = left + 8, y = canvasTop() + 6, w = field_22793.method_1727(label) + 26 + (dirty ? 8 : 0);
        TelviliaUi.frame(graphics, x, y, w, 16, TelviliaUi.PANEL, TelviliaUi.DIVIDER); TelviliaUi.mark(graphics, x + 5, y + 4); graphics.method_51433(field_22793, label, x + 17, y + 4, TelviliaUi.MUTED, false);
        if (dirty) TelviliaUi.disc(graphics, x + w - 8, y + 8, 2, TelviliaUi.WARNING);
    }
    private void renderFlyout(class_332 graphics, List<NodeType> available, int mouseX, int mouseY) {
        class_8030 panel = flyoutBounds(available.size());
        graphics.method_25294(panel.method_49620() + 3, panel.method_49618() + 4, panel.method_49621() + 3, panel.method_49619() + 4, 0x66000000);
        TelviliaUi.frame(graphics, panel.method_49620(), panel.method_49618(), panel.comp_1196(), panel.comp_1197(), TelviliaUi.RAISED, TelviliaUi.BORDER);
        // The heading shows the category when not searching and the result count while searching.
        class_2561 heading = search.isBlank() ? categoryLabel() : text("results", available.size()); TelviliaUi.text(graphics, field_22793, heading, panel.method_49620() + 9, panel.method_49618() + 8, panel.comp_1196() - 32, TelviliaUi.TEXT);
        // The close "×" hot area is the top-right 18 by 22 px, matching the check in clickFlyout.
        boolean closeHot = mouseX >= panel.method_49621() - 18 && mouseX < panel.method_49621() && mouseY >= panel.method_49618() && mouseY < panel.method_49618() + 22; graphics.method_51433(field_22793, "×", panel.method_49621() - 13, panel.method_49618() + 8, closeHot ? TelviliaUi.TEXT : TelviliaUi.MUTED, false);
        graphics.method_25294(panel.method_49620() + 1, panel.method_49618() + 22, panel.method_49621() - 1, panel.method_49618() + 23, TelviliaUi.DIVIDER);
        if (available.isEmpty()) { TelviliaUi.text(graphics, field_22793, text("no_results"), panel.method_49620() + 9, flyoutRowsTop() + 8, panel.comp_1196() - 18, TelviliaUi.DIM); return; }
        // This relies on paletteOffset having been clamped earlier in the same frame.
        int rows = Math.min(flyoutCapacity(), available.size() - paletteOffset);
        for (int row = 0; row < rows; row++) {
            NodeType type = available.get(row + paletteOffset); int y = flyoutRowsTop() + row * PALETTE_ROW;
            if (mouseX >= panel.method_49620() + 3 && mouseX < panel.method_49621() - 3 && mouseY >= y && mouseY < y + PALETTE_ROW - 2) TelviliaUi.soft(graphics, panel.method_49620() + 3, y, panel.comp_1196() - 6, PALETTE_ROW - 2, TelviliaUi.HOVER);
            graphics.method_25294(panel.method_49620() + 7, y + 4, panel.method_49620() + 9, y + PALETTE_ROW - 6, categoryColor(type.category()));
            TelviliaUi.text(graphics, field_22793, name("node", type.id()), panel.method_49620() + 14, y + 3, panel.comp_1196() - 26, TelviliaUi.TEXT);
            // Port counts are shown only when a category is chosen and no search is active.
            // Otherwise each row shows its category.
            class_2561 detail = category != 0 && search.isBlank() ? text("ports_summary", type.inputs().size(), type.outputs().size()) : name("category", type.category()); TelviliaUi.text(graphics, field_22793, detail, panel.method_49620() + 14, y + 13, panel.comp_1196() - 26, TelviliaUi.DIM);
        }
        TelviliaUi.scrollbar(graphics, panel.method_49621() - 4, flyoutRowsTop(), rows * PALETTE_ROW - 2, flyoutCapacity(), available.size(), paletteOffset);
    }
    private void renderInspector(class_332 graphics, int mouseX, int mouseY) {
        int x = right + 10, w = field_22789 - right - 20; GraphDocument.Node node = selectedNode();
        if (node != null) {
            NodeType type = session.registry().get(node.type()); int accent = type == null ? TelviliaUi.DIM : categoryColor(type.category());
            TelviliaUi.soft(graphics, x, 36, 8, 8, accent); graphics.method_25294(x + 2, 38, x + 6, 42, TelviliaUi.mix(accent, TelviliaUi.PANEL, 0.55f));
            TelviliaUi.text(graphics, field_22793, name("node", node.type()), x + 13, 36, w - 13, TelviliaUi.TEXT);
            // The detail line joins the node id, its category when the type is known, and an
            // output marker.
            String detail = node.id() + (type == null ? "" : " · " + name("category", type.category()).getString()) + (node.id().equals(document().output()) ? " · " + text("output_node").getString() : "");
            TelviliaUi.text(graphics, field_22793, class_2561.method_43470(detail), x, 49, w, TelviliaUi.DIM);
        }
        TelviliaUi.section(graphics, field_22793, properties.isEmpty() ? text("parameters") : class_2561.method_43470(text("parameters").getString() + " · " + properties.size()), x, 88, w);
        if (properties.isEmpty()) TelviliaUi.text(graphics, field_22793, text("no_parameters"), x, 104, w, TelviliaUi.DIM);
        int shown = shownParameters();
        for (int i = 0; i < shown; i++) {
            Property property = properties.get(i); int y = PARAMETERS_TOP + i * PARAMETER_ROW;
            // Rows show hover only while the parameters button is enabled, which is when a click
            // would open the editor.
            boolean hot = parameters.field_22763 && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PARAMETER_ROW - 1;
            TelviliaUi.soft(graphics, x, y, w, PARAMETER_ROW - 1, hot ? TelviliaUi.HOVER : TelviliaUi.FIELD);
            // The slider fills from the left edge in proportion to level, with a 1 px accent
            // handle at the fill edge. At level 0.5 the fill covers half the row.
            if (property.level >= 0.0) { int filled = (int) Math.round((w - 2) * property.level);
                if (filled > 0) graphics.method_25294(x + 1, y + 1, x + 1 + filled, y + PARAMETER_ROW - 2, hot ? 0xFF35537A : TelviliaUi.ACCENT_DEEP);
                graphics.method_25294(x + Math.max(1, filled), y + 2, x + 1 + Math.max(1, filled), y + PARAMETER_ROW - 3, TelviliaUi.ACCENT); }
            // The value may use up to 9/20 of the row and is right-aligned. The label gets what
            // remains.
            String value = TelviliaUi.fit(field_22793, property.value, w * 9 / 20); graphics.method_51433(field_22793, value, x + w - 4 - field_22793.method_1727(value), y + 3, TelviliaUi.TEXT, false);
            TelviliaUi.text(graphics, field_22793, property.label, x + 4, y + 3, w - field_22793.method_1727(value) - 14, TelviliaUi.MUTED);
        }

        int graphTop = graphSectionTop();
        TelviliaUi.section(graphics, field_22793, text("graph"), x, graphTop, w);
        TelviliaUi.text(graphics, field_22793, text("counts", document().nodes().size(), document().connections().size()), x, graphTop + 38, w, TelviliaUi.MUTED);

        int problemsTop = problemsTop();
        TelviliaUi.section(graphics, field_22793, diagnostics.isEmpty() ? text("problems") : class_2561.method_43470(text("problems").getString() + " · " + diagnostics.size()), x, problemsTop, w);
        // With no problems a success dot and message are shown, and the method returns there.
        if (diagnostics.isEmpty()) { TelviliaUi.disc(graphics, x + 2, problemsTop + 18, 2, TelviliaUi.SUCCESS); TelviliaUi.text(graphics, field_22793, text("no_problems"), x + 9, problemsTop + 14, w - 9, TelviliaUi.MUTED); return; }
        int capacity = problemCapacity();
        // Only the problems that fit are listed. The section title still shows the full count.
        for (int i = 0; i < Math.min(capacity, diagnostics.size()); i++) {
            GraphDiagnostic diagnostic = diagnostics.get(i); int y = problemsTop + 14 + i * PROBLEM_ROW;
            boolean hot = mouseX >= x - 3 && mouseX < x + w + 3 && mouseY >= y - 1 && mouseY < y + PROBLEM_ROW - 1;
            if (hot) TelviliaUi.soft(graphics, x - 3, y - 1, w + 6, PROBLEM_ROW, TelviliaUi.HOVER);
            TelviliaUi.disc(graphics, x + 2, y + 4, 2, TelviliaUi.ERROR); String where = diagnostic.node() == null ? "" : diagnostic.node() + ": ";
            TelviliaUi.text(graphics, field_22793, class_2561.method_43470(where + diagnostic.message()), x + 9, y, w - 9, hot ? TelviliaUi.TEXT : 0xFFE3B4AE);
        }
    }
    private void renderStatus(class_332 graphics) {
        int y = bottom() + 7;
        String zoom = Math.round(view.zoom() * 100.0) + "%"; int zoomX = field_22789 - 8 - field_22793.method_1727(zoom);
        graphics.method_51433(field_22793, zoom, zoomX, y, TelviliaUi.DIM, false);
        // The badge says "draft" in muted text when clean and "unsaved" with a warning color when
        // dirty.
        class_8030 badge = draftBadge(); TelviliaUi.disc(graphics, badge.method_49620() + 3, y + 3, 2, dirty ? TelviliaUi.WARNING : TelviliaUi.SUCCESS);
        graphics.method_51439(field_22793, text(dirty ? "unsaved" : "draft"), badge.method_49620() + 9, y, dirty ? TelviliaUi.WARNING : TelviliaUi.MUTED, false);
        graphics.method_25294(badge.method_49620() - 8, bottom() + 5, badge.method_49620() - 7, field_22790 - 4, TelviliaUi.DIVIDER);
        boolean hint = status.getString().isEmpty();
        // An empty status shows the controls hint, or the connection hint while a wire is pending.
        class_2561 message = hint ? text(pending == null ? "controls" : "connect_hint") : status;
        TelviliaUi.text(graphics, field_22793, message, 8, y, badge.method_49620() - 24, hint ? TelviliaUi.MUTED : TelviliaUi.TEXT);
    }
    private class_8030 draftBadge() {
        // Must match the geometry of renderStatus, since hit-testing for the badge tooltip uses
        // this rectangle.
        String zoom = Math.round(view.zoom() * 100.0) + "%"; int w = field_22793.method_27525(text(dirty ? "unsaved" : "draft")) + 9;
        return new class_8030(field_22789 - 8 - field_22793.method_1727(zoom) - 14 - w, bottom() + 2, w, 16);
    }
    private void renderHints(class_332 graphics, List<NodeType> available, int mouseX, int mouseY, Port hovered, boolean overFlyout) {
        // Tooltips are checked in order: port, dock, flyout row, draft badge, parameter row,
        // problem row. The first match wins.
        if (hovered != null && pending == null) { graphics.method_51438(field_22793, class_2561.method_43470(hovered.name + " · " + hovered.type), mouseX, mouseY); return; }
        if (!overFlyout && dockShown() && inside(dock(), mouseX, mouseY)) { dockHints(graphics, mouseX, mouseY); return; }
        if (overFlyout) {
            // Rows are counted from flyoutRowsTop. The check below rejects the header area and
            // rows past the list.
            int row = (mouseY - flyoutRowsTop()) / PALETTE_ROW, index = row + paletteOffset;
            if (mouseY >= flyoutRowsTop() && row < flyoutCapacity() && index < available.size()) graphics.method_51438(field_22793, class_2561.method_43470(available.get(index).id()), mouseX, mouseY);
            return;
        }
        if (inside(draftBadge(), mouseX, mouseY)) { graphics.method_51447(field_22793, field_22793.method_1728(text("draft_notice"), 220), mouseX, mouseY); return; }
        int x = right + 10, w = field_22789 - right - 20;
        if (mouseX < x - 3 || mouseX >= x + w + 3) return;
        int shown = shownParameters();
        if (mouseY >= PARAMETERS_TOP && mouseY < PARAMETERS_TOP + shown * PARAMETER_ROW) {
            // The row index comes from the pointer y and is bounded by the shownParameters check
            // above.
            Property property = properties.get((mouseY - PARAMETERS_TOP) / PARAMETER_ROW);
            graphics.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(property.label.getString() + ": " + property.value), 260), mouseX, mouseY);
            return;
        }
        int problem = problemAt(mouseX, mouseY);
        if (problem >= 0) {
            GraphDiagnostic diagnostic = diagnostics.get(problem); String where = diagnostic.node() == null ? "" : diagnostic.node() + ": ";
            graphics.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(where + diagnostic.message()), 260), mouseX, mouseY);
        }
    }
    private int problemAt(double x, double y) {
        // Hit rows start at problemsTop + 13, one pixel above where rows are drawn, matching the
        // drawn hover band.
        int top = problemsTop() + 13;
        if (x < right + 7 || x >= field_22789 - 7 || y < top) return -1;
        // Indices beyond the visible capacity or the list size return -1.
        int index = (int) (y - top) / PROBLEM_ROW; return index < Math.min(problemCapacity(), diagnostics.size()) ? index : -1;
    }

    // Whether the node follows the current drag, alone or together with its group.
    private boolean movesWithDrag(GraphDocument.Node node) {
        // With groupDrag set, every node sharing any group with the dragged node moves too.
        return dragging != null && (node.id().equals(dragging) || groupDrag && document().groups().stream()
                .anyMatch(group -> group.members().contains(dragging) && group.members().contains(node.id())));
    }
    /**
     * Moving nodes are offset by how far the dragged node has moved so far. For example, if the
     * dragged node is stored at x 100 and dragX is 140, every moving node draws 40 units to the
     * right. The document stays unchanged until release.
     */
    private double nodeX(GraphDocument.Node node) { return movesWithDrag(node) ? node.position().x() + dragX - session.node(dragging).position().x() : node.position().x(); }
    private double nodeY(GraphDocument.Node node) { return movesWithDrag(node) ? node.position().y() + dragY - session.node(dragging).position().y() : node.position().y(); }
    /**
     * Rows are the larger of input and output counts, since both sides share rows. An unknown type
     * has 0.
     */
    private static int rows(NodeType type) { return type == null ? 0 : Math.max(type.inputs().size(), type.outputs().size()); }
    private int nodeHeight(GraphDocument.Node node) { return cardHeight(session.registry().get(node.type())); }
    // Preview-enabled cards reserve a thumbnail band below the ports.
    private int cardHeight(NodeType type) { return 32 + ROW * rows(type) + (previewable(type) ? CARD_PREVIEW : 0); }
    private List<Port> ports(GraphDocument.Node node) {
        NodeType type = session.registry().get(node.type()); if (type == null) return List.of(); ArrayList<Port> result = new ArrayList<>(); int row = 0;
        // Inputs sit on the left edge and outputs on the right, each row 16 units apart starting
        // 32 units below the card top. Each side numbers its rows from 0.
        for (NodeType.Input input : type.inputs()) result.add(new Port(node.id(), input.name(), true, input.type().id(), input.required(), nodeX(node), nodeY(node) + 32.0 + ROW * row++));
        row = 0; for (NodeType.Output output : type.outputs()) result.add(new Port(node.id(), output.name(), false, output.type().id(), false, nodeX(node) + NODE_WIDTH, nodeY(node) + 32.0 + ROW * row++));
        return result;
    }
    private Port port(String node, String name, boolean input) {
        // Returns null when the node is gone or has no port with that name and direction.
        return document().nodes().stream().filter(value -> value.id().equals(node)).findFirst()
                .flatMap(value -> ports(value).stream().filter(p -> p.name.equals(name) && p.input == input).findFirst()).orElse(null);
    }
    /**
     * The NUL separators and the direction suffix give an input and an output with the same name
     * distinct keys.
     */
    private static String portKey(String node, String name, boolean input) { return node + "\0" + name + (input ? "\0i" : "\0o"); }
    // Port identity uses node, port name and direction; position and type are ignored.
    private static boolean samePort(Port port, Port other) {
        return other != null && port.node.equals(other.node) && port.name.equals(other.name) && port.input == other.input;
    }
    private record Port(String node, String name, boolean input, String type, boolean required, double x, double y) {}
    private record Property(class_2561 label, String value, double level) {}

    @Override public boolean method_25402(double x, double y, int button) {
        if (flyout) {
            List<NodeType> available = palette(); class_8030 panel = flyoutBounds(available.size());
            // Every click inside the flyout is consumed, but only the primary button acts.
            if (inside(panel, x, y)) { if (button == 0) clickFlyout(available, panel, x, y); return true; }
        }
        // Clicks in the dock close the flyout and drop widget focus first.
        if (dockShown() && inside(dock(), x, y)) { flyout = false; method_25395(null); clickDock(x, y, button); return true; }
        // Clicking the search box opens the flyout before the widget handles the click.
        if (searchBox.method_25405(x, y)) flyout = true;
        if (super.method_25402(x, y, button)) return true;
        if (x < left && y >= categoryTop() && y < bottom() && button == 0) {
            int index = (int) (y - categoryTop()) / CATEGORY_ROW + categoryOffset;
            // Clicking the current category while its flyout is open and no search is active
            // closes the flyout. Any other row selects that category, clears the search and opens
            // the flyout.
            if (index <= categories.size() && (int) (y - categoryTop()) / CATEGORY_ROW < categoryRows())
                if (index == category && flyout && search.isBlank()) {
                    flyout = false;
                } else {
                    category = index;
                    paletteOffset = 0;
                    if (!search.isEmpty()) searchBox.method_1852("");
                    flyout = true;
                }
            return true;
        }
        if (x >= right && y >= TOP && y < bottom() && button == 0) {
            // A click on a parameter row opens the parameter editor.
            int shown = shownParameters();
            // The parameter rows open the editor only while the parameters button is enabled.
            if (x >= right + 7 && x < field_22789 - 7 && y >= PARAMETERS_TOP && y < PARAMETERS_TOP + shown * PARAMETER_ROW && parameters.field_22763) {
                openParameters();
                return true;
            }
            int problem = problemAt(x, y);
            if (problem >= 0) {
                String id = diagnostics.get(problem).node();
                // Clicking a problem focuses its node if that node still exists. Problems without
                // a node are consumed and do nothing.
                if (id != null && document().nodes().stream().anyMatch(node -> node.id().equals(id))) focusNode(id);
                return true;
            }
            return false;
        }
        if (!canvas(x, y)) return false;
        flyout = false;
        method_25395(null);
        // A button-1 press on an input port removes that input's connection. Otherwise button 1
        // and button 2 drop any pending wire or pan.
        if (button == 2 || button == 1) {
            if (button == 1) {
                Port port = hitPort(x, y);
                if (port != null && port.input) { edit(() -> session.disconnect(port.node, port.name)); return true; }
                pending = null;
            }
            panning = true;
            return true;
        }
        if (button != 0) return false;
        Port port = hitPort(x, y);
        if (port != null) {
            if (pending != null && pending.input != port.input) {
                // from is always the output and to the input, whichever was clicked first.
                Port from = pending.input ? port : pending, to = pending.input ? pending : port;
                edit(() -> session.connect(from.node, from.name, to.node, to.name));
            }
            else pending = port;
            return true;
        }
        double gx = view.graphX(x), gy = view.graphY(y);
        // Nodes are searched in reverse, so the card drawn last, on top, wins.
        for (GraphDocument.Node node : document().nodes().reversed()) if (gx >= nodeX(node) && gx < nodeX(node) + NODE_WIDTH && gy >= nodeY(node) && gy < nodeY(node) + nodeHeight(node)) {
            selected = node.id();
            if (method_25441()) {
                // With method_25441 true the node is toggled in the multi-selection and no drag
                // starts.
                if (!selection.add(selected)) selection.remove(selected);
            }
            else { selection.clear(); selection.add(selected); groupDrag = method_25443() && document().groups().stream().anyMatch(group -> group.members().contains(selected)); dragging = selected; dragX = node.position().x(); dragY = node.position().y(); }
            return true;
        }
        // A click on empty canvas drops the pending wire and starts panning.
        pending = null; panning = true; return true;
    }
    private void clickFlyout(List<NodeType> available, class_8030 panel, double x, double y) {
        // Clicks in the 22 px header act only on the close area.
        if (y < panel.method_49618() + 22) { if (x >= panel.method_49621() - 18) flyout = false; return; }
        // Math.floor keeps clicks above the first row negative, so the y check below rejects them.
        int row = (int) Math.floor((y - flyoutRowsTop()) / PALETTE_ROW), index = row + paletteOffset;
        if (y >= flyoutRowsTop() && row < flyoutCapacity() && index < available.size()) {
            NodeType type = available.get(index); edit(() -> addNode(type));
        }
    }
    // Place a new node in the first free slot near the viewport center.
    private void addNode(NodeType type) {
        // Placement starts with the card centered horizontally on the canvas middle and its top at
        // the vertical middle.
        double baseX = view.graphX((left + right) / 2.0) - NODE_WIDTH / 2.0, baseY = view.graphY((canvasTop() + bottom()) / 2.0); int h = cardHeight(type);
        for (int slot = 0; slot <= 2048; slot++) {
            // Slots fill rows of eight with a GRID gap. Slot 10 lands in column 2, row 1: baseX +
            // 404 and baseY + h + 32.
            double x = baseX + (slot % 8) * (NODE_WIDTH + GRID), y = baseY + (slot / 8) * (h + GRID);
            // A slot is taken if the new card, grown by 12 units, overlaps any existing card.
            boolean occupied = document().nodes().stream().anyMatch(node -> x < node.position().x() + NODE_WIDTH + 12.0 && x + NODE_WIDTH + 12.0 > node.position().x()
                    && y < node.position().y() + nodeHeight(node) + 12.0 && y + h + 12.0 > node.position().y());
            // session.add returns the new id, which becomes the selection, and the view centers on
            // it.
            if (!occupied) { selected = session.add(type.id(), x, y); flyout = false; centerSelection(); return; }
        }
        // After 2049 occupied slots this throws, and edit() turns it into status text.
        throw new IllegalArgumentException("No free space near the viewport");
    }
    private Port hitPort(double x, double y) {
        Port best = null; double bestDistance = Double.MAX_VALUE;
        for (GraphDocument.Node node : document().nodes().reversed())
            for (Port port : ports(node)) {
                // A port is hit within a 7 px square of its screen position, and the nearest one
                // by squared distance wins.
                double dx = Math.abs(view.screenX(port.x) - x), dy = Math.abs(view.screenY(port.y) - y);
                if (dx <= 7.0 && dy <= 7.0 && dx * dx + dy * dy < bestDistance) { bestDistance = dx * dx + dy * dy; best = port; }
            }
        return best;
    }
    @Override public boolean method_25403(double x, double y, int button, double offsetX, double offsetY) {
        // The height comes from the pointer y and is clamped right away through dockHeight(), so
        // it stays within range.
        if (resizingDock) { dockHeight = (int) Math.round(y) - TOP; dockHeight = dockHeight(); return true; }
        if (sceneDrag >= 0) { class_8030 body = dockBody();
            // Primary-button scene drags orbit, scaling x by 0.6 and y by 0.45.
            if (sceneDrag == 0) camera = camera.orbit(offsetX * 0.6, offsetY * 0.45);
            else { double unit = Math.max(1, Math.min(body.comp_1196(), body.comp_1197())); camera = camera.panned(offsetX / unit, offsetY / unit); }
            return true; }
        // Screen offsets are divided by zoom to get graph units, and the result is clamped to
        // ±1e7.
        if (dragging != null) { dragX = Math.clamp(dragX + offsetX / view.zoom(), -1E07, 1E07); dragY = Math.clamp(dragY + offsetY / view.zoom(), -1E07, 1E07); return true; }
        if (panning) { view.pan(offsetX, offsetY); return true; }
        return super.method_25403(x, y, button, offsetX, offsetY);
    }
    @Override public boolean method_25406(double x, double y, int button) {
        // Ending a dock resize or a scene drag takes priority over everything else.
        if (resizingDock || sceneDrag >= 0) { resizingDock = false; sceneDrag = -1; return true; }
        if (dragging != null) {
            String id = dragging; dragging = null;
            // The drop is committed through edit(). A group move passes the delta from the stored
            // position, and a single move passes the new absolute position.
            edit(() -> { if (groupDrag) session.moveGroup(id, dragX - session.node(id).position().x(), dragY - session.node(id).position().y()); else session.move(id, dragX, dragY); });
            groupDrag = false; return true;
        }
        panning = false; return super.method_25406(x, y, button);
    }
    @Override public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (flyout) {
            List<NodeType> available = palette(); class_8030 panel = flyoutBounds(available.size());
            // Each scroll event moves the flyout one row by its sign, whatever its magnitude.
            if (inside(panel, x, y)) { paletteOffset = Math.clamp(paletteOffset - (int) Math.signum(vertical), 0, Math.max(0, available.size() - flyoutCapacity())); return true; }
        }
        if (dockShown() && inside(dock(), x, y)) {
            // A zero vertical scroll inside the dock is consumed without effect.
            if (vertical == 0.0) return true; DockChip chip = chipAt(x, y); boolean overPicture = !dockCollapsed && inside(dockBody(), x, y);
            // Over the 3D picture, scroll zooms the camera by 1.15 per notch, clamped to ±4
            // notches. With method_25442 held it changes the extent instead.
            if (scene3d && overPicture && !method_25442()) camera = camera.zoomed(Math.pow(1.15, Math.clamp(vertical, -4.0, 4.0)));
            else if (scene3d && (overPicture || chip != null && chip.id().equals("extent")))
                sceneExtent = Math.clamp(sceneExtent * (vertical > 0.0 ? 0.5 : 2.0), MIN_SCENE_EXTENT, MAX_SCENE_EXTENT);
            else if (!scene3d && (overPicture || chip != null && chip.id().equals("extent")))
                previewExtent = Math.clamp(previewExtent * (vertical > 0.0 ? 0.5 : 2.0), MIN_PREVIEW_EXTENT, MAX_PREVIEW_EXTENT);
            return true; }
        // Canvas zoom is 1.12 per notch around the pointer, clamped to ±10 notches.
        if (canvas(x, y)) { view.zoomAt(Math.pow(1.12, Math.clamp(vertical, -10.0, 10.0)), x, y); return true; }
        if (x < left && y >= categoryTop()) { categoryOffset = Math.clamp(categoryOffset - (int) Math.signum(vertical), 0, Math.max(0, categories.size() + 1 - categoryRows())); return true; }
        return super.method_25401(x, y, horizontal, vertical);
    }
    // Key codes: 256 Escape, 70 F, 90 Z, 89 Y, 261 Delete.
    @Override public boolean method_25404(int key, int scanCode, int modifiers) {
        // Escape closes the flyout and unfocuses search before any other key handling.
        if (key == 256 && (flyout || searchBox.method_25370())) { flyout = false; method_25395(null); searchBox.method_25365(false); return true; }
        if (method_25441() && key == 70) { method_25395(searchBox); flyout = true; return true; }
        // While the search box has focus, the remaining keys go to the widgets, not to graph
        // shortcuts.
        if (searchBox.method_25370()) return super.method_25404(key, scanCode, modifiers);
        // With method_25442 also held, Z redoes instead of undoing.
        if (method_25441() && key == 90) { edit(method_25442() ? session::redo : session::undo); return true; }
        if (method_25441() && key == 89) { edit(session::redo); return true; }
        // Delete goes through edit(), so removing a node the session refuses shows an error rather
        // than throwing.
        if (key == 261 && selected != null) { edit(() -> session.remove(selected)); return true; }
        // Escape cancels a pending wire only once the flyout and search have been handled.
        if (key == 256 && pending != null) { pending = null; return true; }
        return super.method_25404(key, scanCode, modifiers);
    }
    @Override public void method_25419() {
        // A draft is queued before leaving or asking, so unsaved work reaches disk in either case.
        if (drafts != null && session.dirty()) saveDraft();
        if (!session.dirty()) { releasePreviews(); field_22787.method_1507(parent); }
        else field_22787.method_1507(new class_410(confirmed -> { if (confirmed) releasePreviews(); field_22787.method_1507(confirmed ? parent : this); },
                text("discard_title"), text("discard_message"), text("discard"), text("back")));
    }
    /**
     * Releases both the cache and the provider, plus any scene renderer. Fields are not cleared,
     * so a later preview() call releases them again.
     */
    private void releasePreviews() { if (previews != null) { previews.release(); previews.provider().release(); } if (scenes != null) scenes.release(); }
    /**
     * Falls back to the exception class name when there is no message, so the status is never
     * blank for an error.
     */
    static String message(Throwable error) { return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage(); }
}
