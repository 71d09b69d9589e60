/*
 * Gives a multi-line text editor for one JSON object, pre-filled with a pretty-printed copy of the
 * given value. Each edit lands in draft. Apply parses the draft, insists on a JSON object, hands
 * it to the apply callback and switches back to the parent; on failure it shows the error in the
 * footer instead. Leaving without applying compares draft with the starting text and asks before
 * discarding when they differ.
 */
package com.telvilia.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.telvilia.api.graph.GraphJson;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;

final class GraphObjectScreen extends class_437 {
    private static final int HEADER = 28;
    private static final int BAR = 32;
    private static final int HINT_HEIGHT = 20;

    private final class_437 parent;
    private final Consumer<JsonObject> apply;
    private final String initial;
    private String draft;
    private class_2561 status = class_2561.method_43473();

    GraphObjectScreen(class_437 parent, JsonObject value, Consumer<JsonObject> apply) {
        super(GraphEditorScreen.text("edit_object"));
        this.parent = parent;
        this.apply = apply;
        // Pretty-printing with HTML escaping off gives readable starting text. This exact string
        // is also the baseline for change detection, so even whitespace-only edits count as
        // changes.
        this.initial = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(value);
        this.draft = this.initial;
    }

    @Override
    protected void method_25426() {
        // The text area starts below the header and the hint paragraph drawn in render, with a 10
        // px gap. Its height never drops below 50 px, even on short windows.
        var top = HEADER + HINT_HEIGHT + 10;
        var area = new TelviliaUi.TextArea(this.field_22793, 14, top, this.field_22789 - 34,
                Math.max(50, this.field_22790 - BAR - 16 - top), this.field_22785,
                GraphEditorScreen.text("object_hint"));
        // Caps input at 1 << 22 (4,194,304) characters so large objects still fit.
        area.method_44402(1 << 22);
        area.method_44400(this.draft);
        // Every keystroke updates draft, so a rebuilt layout restores the typed text rather than
        // the starting text.
        area.method_44401(value -> this.draft = value);
        this.method_37063(area);
        var y = this.field_22790 - BAR + 7;
        // Button widths follow the label width with a minimum. Render recomputes them the same way
        // so the status text stops short of the buttons.
        var cancelWidth = Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
        var applyWidth = Math.max(72, this.field_22793.method_27525(GraphEditorScreen.text("apply")) + 24);
        this.method_37063(TelviliaUi.button(GraphEditorScreen.text("apply"), ignored -> {
            try {
                var object = GraphJson.readValue(this.draft);
                if (!object.isJsonObject()) {
                    throw new IllegalArgumentException("Expected a JSON object");
                }
                this.apply.accept(object.getAsJsonObject());
                this.field_22787.method_1507(this.parent);
            } catch (RuntimeException error) {
                // Any runtime failure, whether from parsing or from the non-object check, becomes
                // the status line. The screen stays open with the draft intact.
                this.status = class_2561.method_43470(GraphEditorScreen.message(error));
            }
        }).bounds(this.field_22789 - 12 - cancelWidth - applyWidth, y, applyWidth, 18).primary().build());
        this.method_37063(TelviliaUi.button(GraphEditorScreen.text("back"),
                ignored -> this.method_25419()).bounds(this.field_22789 - 8 - cancelWidth, y, cancelWidth, 18).build());
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        TelviliaUi.background(graphics, this.field_22789, this.field_22790);
        TelviliaUi.header(graphics, this.field_22793, this.field_22785, this.field_22789, HEADER);
        TelviliaUi.footer(graphics, this.field_22789, this.field_22790, BAR);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        TelviliaUi.paragraph(graphics, this.field_22793, GraphEditorScreen.text("object_hint"), 14, HEADER + 8,
                this.field_22789 - 28, HINT_HEIGHT, TelviliaUi.MUTED);
        var applyWidth = Math.max(72, this.field_22793.method_27525(GraphEditorScreen.text("apply")) + 24);
        var cancelWidth = Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
        TelviliaUi.text(graphics, this.field_22793, this.status, 10, this.field_22790 - BAR + 12,
                this.field_22789 - 12 - cancelWidth - applyWidth - 18, TelviliaUi.ERROR);
    }

    @Override
    public void method_25419() {
        // Plain string comparison: an unchanged draft leaves at once without a prompt.
        if (this.draft.equals(this.initial)) {
            this.field_22787.method_1507(this.parent);
            return;
        }
        // The prompt returns to the parent on discard. Otherwise it comes back to this same
        // screen, whose draft survives because it lives in a field.
        this.field_22787.method_1507(new class_410(discard -> this.field_22787.method_1507(discard ? this.parent : this),
                GraphEditorScreen.text("discard_title"), GraphEditorScreen.text("discard_message"),
                GraphEditorScreen.text("discard"), GraphEditorScreen.text("back")));
    }
}
