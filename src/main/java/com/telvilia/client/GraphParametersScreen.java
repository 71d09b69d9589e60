/*
 * Edits a graph node's parameters, one row per parameter declared by its node type, paged to fit
 * the window height. Booleans and choices write straight into values. Objects are edited in a
 * nested GraphObjectScreen whose callback writes into values, and the remaining kinds keep their
 * raw text in drafts. parsed() merges drafts into a copy of values and validates every parameter,
 * so Apply and the back check share one conversion path. The page index and the positions computed
 * during layout are reused by both render passes.
 */
package com.telvilia.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;
import com.telvilia.api.graph.NodeType;
import com.telvilia.api.graph.Parameter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class GraphParametersScreen extends class_437 {
    private static final int HEADER = 28;
    private static final int BAR = 32;
    private static final int TOP = HEADER + 10;
    /**
     * Each parameter row is 30 px tall. Rows start 10 px below the header.
     */
    private static final int ROW = 30;

    private final class_437 parent;
    private final NodeType type;
    private final JsonObject initial;
    private final JsonObject values;
    /**
     * Raw text of the text-field kinds, keyed by parameter name. It is kept apart from values so a
     * half-typed number survives until parsed() checks it.
     */
    private final Map<String, String> drafts = new HashMap<>();
    private final Consumer<JsonObject> apply;
    /**
     * Zero-based page index, clamped during layout when a resize leaves fewer pages.
     */
    private int page;
    private int rows;
    private int panelX;
    private int panelWidth;
    private int controlX;
    private class_2561 status = class_2561.method_43473();

    public GraphParametersScreen(class_437 parent, GraphDocument.Node node, NodeType type, Consumer<JsonObject> apply) {
        super(class_2561.method_43470(node.id()));
        this.parent = parent;
        this.type = type;
        this.apply = apply;
        this.values = node.parameters();
        // Any declared parameter missing from values gets its default before the snapshot is
        // taken, so filling in defaults alone never counts as an edit.
        type.parameters().forEach(parameter -> {
            if (!this.values.has(parameter.name())) {
                this.values.add(parameter.name(), parameter.defaultValue());
            }
        });
        // Deep copy taken after the defaults. The back check compares the parsed result against
        // it.
        this.initial = this.values.deepCopy();
        // Only primitive values seed drafts, using their string form. Objects and other
        // non-primitives are read from values instead.
        for (var parameter : type.parameters()) {
            var value = this.values.get(parameter.name());
            if (value.isJsonPrimitive()) {
                this.drafts.put(parameter.name(), value.getAsString());
            }
        }
    }

    private int pages() {
        // Ceiling division with a floor of one page. For example, 7 parameters at 3 rows give (7 +
        // 2) / 3 = 3 pages, and no parameters still give 1.
        return Math.max(1, (this.type.parameters().size() + this.rows - 1) / this.rows);
    }

    @Override
    protected void method_25426() {
        // The panel is capped at 560 px and centred. Controls begin 2/5 of the way in, but at
        // least 132 px in. For a 427 px window: panelWidth 403, panelX 12, controlX 12 + max(132,
        // 161) = 173.
        this.panelWidth = Math.min(this.field_22789 - 24, 560);
        this.panelX = (this.field_22789 - this.panelWidth) / 2;
        this.controlX = this.panelX + Math.max(132, this.panelWidth * 2 / 5);
        var controlWidth = this.panelX + this.panelWidth - 10 - this.controlX;
        // Rows that fit between the panel top and the footer, at least one. A 240 px tall window
        // gives (240 - 38 - 32 - 14) / 30 = 5.
        this.rows = Math.max(1, (this.field_22790 - TOP - BAR - 14) / ROW);
        // Keeps page valid after a resize shrinks the page count; otherwise start could point past
        // the list.
        this.page = Math.min(this.page, this.pages() - 1);

        var start = this.page * this.rows;
        for (var index = start; index < Math.min(start + this.rows, this.type.parameters().size()); index++) {
            var parameter = this.type.parameters().get(index);
            // The control sits 5 px into its 30 px row, so a 20 px control is centred vertically.
            // Render uses the same row origin without the extra 5.
            var y = TOP + 4 + (index - start) * ROW + 5;
            var key = parameter.name();
            switch (parameter.kind()) {
                case BOOLEAN -> this.method_37063(TelviliaUi.button(this.booleanLabel(parameter), button -> {
                    // Flips the stored boolean and relabels the button from the new value.
                    this.values.addProperty(key, !this.values.get(key).getAsBoolean());
                    button.method_25355(this.booleanLabel(parameter));
                }).bounds(this.controlX, y, controlWidth, 20)
                        .selected(() -> this.values.get(key).getAsBoolean())
                        .selectedNarration(class_2561.method_43473())
                        .build());
                case CHOICE -> {
                    var choice = TelviliaUi.button(class_2561.method_43470(this.values.get(key).getAsString()), button -> {
                        var current = this.values.get(key).getAsString();
                        // indexOf gives -1 for a value not among the choices, so (-1 + 1) % size
                        // picks the first choice. Otherwise the button advances one step and wraps
                        // from the last choice back to the first.
                        var position = parameter.choices().indexOf(current);
                        var next = parameter.choices().get((position + 1) % parameter.choices().size());
                        this.values.addProperty(key, next);
                        button.method_25355(class_2561.method_43470(next));
                        ((TelviliaUi.FlatButton) button).setDetail(this.choicePosition(parameter));
                    }).bounds(this.controlX, y, controlWidth, 20).alignLeft().build();
                    // The detail shows the current position, refreshed on every click.
                    choice.setDetail(this.choicePosition(parameter));
                    this.method_37063(choice);
                }
                case OBJECT -> this.method_37063(TelviliaUi.button(GraphEditorScreen.text("edit_object"),
                        ignored -> this.field_22787.method_1507(new GraphObjectScreen(this,
                                this.values.getAsJsonObject(key), value -> this.values.add(key, value))))
                        .bounds(this.controlX, y, controlWidth, 20).build());
                default -> {
                    var field = new TelviliaUi.TextField(this.field_22793, this.controlX, y, controlWidth, 20,
                            class_2561.method_43470(key));
                    // Length cap by kind: 4096 for TEXT, 256 for RESOURCE, and 64 for every other
                    // kind that reaches this branch.
                    field.method_1880(parameter.kind() == Parameter.Kind.TEXT ? 4096 :
                            parameter.kind() == Parameter.Kind.RESOURCE ? 256 : 64);
                    // The field reads and writes drafts only. Values stays untouched until
                    // parsed().
                    field.method_1852(this.drafts.get(key));
                    field.method_1863(value -> this.drafts.put(key, value));
                    if (numeric(parameter)) {
                        // Numeric fields attach the range text built from the parameter's min and
                        // max.
                        field.method_47400(class_7919.method_47407(GraphEditorScreen.text("range", parameter.min(), parameter.max())));
                    }
                    this.method_37063(field);
                }
            }
        }

        var barY = this.field_22790 - BAR + 7;
        // The page buttons shift page by one. The flags set below keep page within 0 to pages() -
        // 1.
        var previous = this.method_37063(TelviliaUi.button(class_2561.method_43470("<"), ignored -> {
            this.page--;
            this.method_41843();
        }).bounds(8, barY, 20, 18).build());
        // Previous is enabled only past the first page, and next only while another page follows.
        // The shared flag on both holds only when there is more than one page.
        previous.field_22763 = this.page > 0;
        var next = this.method_37063(TelviliaUi.button(class_2561.method_43470(">"), ignored -> {
            this.page++;
            this.method_41843();
        }).bounds(30, barY, 20, 18).build());
        next.field_22763 = (this.page + 1) * this.rows < this.type.parameters().size();
        previous.field_22764 = next.field_22764 = this.pages() > 1;

        var cancelWidth = Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
        var applyWidth = Math.max(72, this.field_22793.method_27525(GraphEditorScreen.text("apply")) + 24);
        // Apply goes through finish(), which validates every parameter, not just those on the
        // visible page.
        this.method_37063(TelviliaUi.button(GraphEditorScreen.text("apply"), ignored -> this.finish())
                .bounds(this.field_22789 - 12 - cancelWidth - applyWidth, barY, applyWidth, 18).primary().build());
        this.method_37063(TelviliaUi.button(GraphEditorScreen.text("back"),
                ignored -> this.method_25419()).bounds(this.field_22789 - 8 - cancelWidth, barY, cancelWidth, 18).build());
    }

    private static boolean numeric(Parameter parameter) {
        return parameter.kind() == Parameter.Kind.NUMBER || parameter.kind() == Parameter.Kind.INTEGER;
    }

    private class_2561 choicePosition(Parameter parameter) {
        // Shows a one-based position; for example, the third of four choices reads 3/4. A value
        // outside the list reads 0/4.
        var position = parameter.choices().indexOf(this.values.get(parameter.name()).getAsString());
        return class_2561.method_43470((position + 1) + "/" + parameter.choices().size());
    }

    private class_2561 booleanLabel(Parameter parameter) {
        // Labels come from the translation keys options.on and options.off.
        return class_2561.method_43471(this.values.get(parameter.name()).getAsBoolean()
                ? "options.on" : "options.off");
    }

    private JsonObject parsed() {
        // Starts from a deep copy so a failed parse leaves values unchanged. Kinds without a text
        // field pass through as they are.
        var result = this.values.deepCopy();
        for (var parameter : this.type.parameters()) {
            JsonElement value = switch (parameter.kind()) {
                case NUMBER, INTEGER -> {
                    try {
                        // Drafts are trimmed and read as JSON, so " 12 " yields 12. Whether the
                        // result is an acceptable number in range is left to accepts().
                        yield GraphJson.readValue(this.drafts.get(parameter.name()).trim());
                    } catch (JsonParseException malformed) {
                        // Text that is not JSON at all, such as "1,5", is rejected like any other
                        // bad value, so the status still names the parameter.
                        yield null;
                    }
                }
                // Text kinds take the draft verbatim as a string, untrimmed.
                case TEXT, RESOURCE -> new JsonPrimitive(this.drafts.get(parameter.name()));
                default -> this.values.get(parameter.name());
            };
            // Any rejected value, including the null from malformed input, aborts the whole parse.
            // The message names the parameter.
            if (!parameter.accepts(value)) {
                throw new IllegalArgumentException("Invalid parameter: " + parameter.name());
            }
            result.add(parameter.name(), value);
        }
        return result;
    }

    private void finish() {
        try {
            // The callback runs before switching back. A throw from parsed() therefore keeps the
            // screen open and shows its message in the status line.
            this.apply.accept(this.parsed());
            this.field_22787.method_1507(this.parent);
        } catch (RuntimeException error) {
            this.status = class_2561.method_43470(GraphEditorScreen.message(error));
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        TelviliaUi.background(graphics, this.field_22789, this.field_22790);
        TelviliaUi.header(graphics, this.field_22793, null, this.field_22789, HEADER);
        TelviliaUi.footer(graphics, this.field_22789, this.field_22790, BAR);
        // Rows on the current page, at least one, so an empty parameter list still gets a panel
        // for the no_parameters message.
        var visible = Math.max(1, Math.min(this.rows, this.type.parameters().size() - this.page * this.rows));
        TelviliaUi.panel(graphics, this.panelX, TOP, this.panelWidth, visible * ROW + 8);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Centres header text vertically within the 28 px header.
        var markY = (HEADER - this.field_22793.field_2000) / 2 + 1;
        TelviliaUi.mark(graphics, 10, markY);
        var name = GraphEditorScreen.name("node", this.type.id());
        // The node-type name takes at most half the width. The screen title, the node id, fills
        // the space between that name and the right-aligned caption.
        var nameWidth = Math.min(this.field_22793.method_27525(name), this.field_22789 / 2);
        TelviliaUi.text(graphics, this.field_22793, name, 22, markY, nameWidth, TelviliaUi.TEXT);
        var caption = GraphEditorScreen.text("parameters");
        var captionWidth = this.field_22793.method_27525(caption);
        TelviliaUi.text(graphics, this.field_22793, this.field_22785, 30 + nameWidth, markY,
                this.field_22789 - 50 - nameWidth - captionWidth, TelviliaUi.DIM);
        graphics.method_51439(this.field_22793, caption, this.field_22789 - 10 - captionWidth, markY, TelviliaUi.MUTED, false);

        var start = this.page * this.rows;
        var end = Math.min(start + this.rows, this.type.parameters().size());
        // Because page is clamped during layout, this happens only when the type declares no
        // parameters.
        if (start >= end) {
            TelviliaUi.text(graphics, this.field_22793, GraphEditorScreen.text("no_parameters"), this.panelX + 12, TOP + 15,
                    this.panelWidth - 24, TelviliaUi.DIM);
        }
        var labelWidth = this.controlX - this.panelX - 22;
        for (var index = start; index < end; index++) {
            var parameter = this.type.parameters().get(index);
            var rowY = TOP + 4 + (index - start) * ROW;
            // Draws dividers between rows but not below the last one.
            if (index + 1 < end) {
                graphics.method_25294(this.panelX + 10, rowY + ROW - 1, this.panelX + this.panelWidth - 10,
                        rowY + ROW, TelviliaUi.DIVIDER);
            }
            var label = GraphEditorScreen.parameterLabel(this.type, parameter);
            // Numeric rows stack the label over a dimmer range line. Other rows centre the label
            // alone.
            if (numeric(parameter)) {
                TelviliaUi.text(graphics, this.field_22793, label, this.panelX + 12, rowY + 6, labelWidth, TelviliaUi.TEXT);
                TelviliaUi.text(graphics, this.field_22793, class_2561.method_43470(range(parameter)),
                        this.panelX + 12, rowY + 17, labelWidth, TelviliaUi.DIM);
            } else {
                TelviliaUi.text(graphics, this.field_22793, label, this.panelX + 12, rowY + 11, labelWidth, TelviliaUi.TEXT);
            }
        }

        var textY = this.field_22790 - BAR + 12;
        var statusX = 10;
        // With several pages, an indicator such as "2 / 5" sits to the right of the arrows, and
        // the status text starts 8 px after it.
        if (this.pages() > 1) {
            var text = (this.page + 1) + " / " + this.pages();
            graphics.method_51433(this.field_22793, text, 58, textY, TelviliaUi.MUTED, false);
            statusX = 66 + this.field_22793.method_1727(text);
        }
        var applyWidth = Math.max(72, this.field_22793.method_27525(GraphEditorScreen.text("apply")) + 24);
        var cancelWidth = Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
        TelviliaUi.text(graphics, this.field_22793, this.status, statusX, textY,
                this.field_22789 - 12 - cancelWidth - applyWidth - statusX - 8, TelviliaUi.ERROR);
    }

    private static String range(Parameter parameter) {
        return compact(parameter.min()) + " \u2026 " + compact(parameter.max());
    }

    private static String compact(double value) {
        // Magnitudes of 1e7 and up use three significant digits, so 1.5E8 prints as 1.50e+08.
        if (Math.abs(value) >= 1.0E7) {
            return String.format(Locale.ROOT, "%.3g", value);
        }
        // Whole numbers print without decimals, so 3.0 becomes 3.
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        // Other values round to four decimals, then trailing zeros and a bare dot are stripped:
        // 0.125 gives 0.1250, which becomes 0.125.
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    @Override
    public void method_25419() {
        // Starts as changed so that a parse failure falls through to the discard prompt.
        var changed = true;
        try {
            // Compares parsed content, not draft text, against the snapshot taken after defaults
            // were filled in.
            changed = !this.parsed().equals(this.initial);
        } catch (RuntimeException ignored) {
            // An unparseable draft counts as a change.
        }
        if (!changed) {
            this.field_22787.method_1507(this.parent);
            return;
        }
        // The prompt returns to the parent on discard. Otherwise it comes back to this same
        // instance, where values and drafts are kept in fields.
        this.field_22787.method_1507(new class_410(discard -> this.field_22787.method_1507(discard ? this.parent : this),
                GraphEditorScreen.text("discard_title"),
                GraphEditorScreen.text("discard_message"),
                GraphEditorScreen.text("discard"),
                GraphEditorScreen.text("back")));
    }
}
