/*
 * Builds a panel of buttons around a single filename field that reads and writes graphs through
 * the editor's library, drafts and session. The field's listener keeps name in step with the typed
 * text, so each action uses the name as it is when clicked. Every action runs inside the action
 * wrapper, which turns a thrown exception into the status line drawn in the footer. Imports, draft
 * restores and overwrites first open a class_410 prompt, and its callback chooses whether the
 * editor or this screen goes to method_1507 next.
 */
package com.telvilia.client;

import com.telvilia.api.graph.GraphDocument;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;

final class GraphProjectScreen extends class_437 {
    /**
     * HEADER and BAR are the heights passed to the header and footer draws; the back button and
     * the status line both sit inside the bottom BAR strip.
     */
    private static final int HEADER = 28, BAR = 28;
    private static final int FIELD_Y = 34, SECTIONS_Y = 60, PITCH = 20;
    /**
     * Caption keys in drawing order: index / 2 picks the column and index % 2 picks the upper or
     * lower caption, so recipe and library go in the left column and subgraph and groups in the
     * right.
     */
    private static final String[] SECTIONS = {"section_recipe", "section_library", "section_subgraph", "section_groups"};

    private final GraphEditorScreen editor;
    /**
     * The field is reseeded from this value whenever method_25426 runs again, so typed text is
     * kept.
     */
    private String name = "world";
    /**
     * An empty status hides the footer message, and failed picks its colour.
     */
    private class_2561 status = class_2561.method_43473();
    private boolean failed;
    private class_342 filename;
    private int panelX, panelWidth, labelWidth;

    GraphProjectScreen(GraphEditorScreen editor) {
        super(GraphEditorScreen.text("project"));
        this.editor = editor;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 460 wide with a 12-pixel margin on each side, so a 300-wide screen
        // gives a 276-wide panel starting at x 12.
        panelWidth = Math.min(this.field_22789 - 24, 460);
        panelX = (this.field_22789 - panelWidth) / 2;
        // The label column is the label text width plus 12, capped at a third of the panel.
        labelWidth = Math.min(this.field_22793.method_27525(GraphEditorScreen.text("filename")) + 12, panelWidth / 3);
        filename = new TelviliaUi.TextField(this.field_22793, panelX + labelWidth, FIELD_Y, panelWidth - labelWidth, 18, GraphEditorScreen.text("filename"));
        filename.method_1880(64);
        filename.method_1852(name);
        filename.method_1863(value -> name = value);
        method_37063(filename);

        // File actions, in a two-column grid.
        action("export", 0, 0, () -> export(false));
        action("import", 0, 1, () -> {
            // The graph is read before the prompt opens, so a read failure is reported as the
            // status and no prompt appears.
            var graph = editor.library().read(name);
            field_22787.method_1507(new class_410(confirmed -> {
                // Loading runs inside editor.edit, then the view focuses on the loaded graph's
                // output node; declining returns to this screen.
                if (confirmed) editor.edit(() -> {
                    editor.session().load(graph);
                    editor.focusNode(graph.output());
                });
                field_22787.method_1507(confirmed ? editor : this);
            }, GraphEditorScreen.text("import"), GraphEditorScreen.text("import_confirm")));
        });
        action("restore_draft", 0, 2, () -> {
            var graph = editor.drafts().read(editor.draftId());
            field_22787.method_1507(new class_410(confirmed -> {
                if (confirmed) editor.edit(() -> {
                    editor.session().load(graph);
                    editor.focusNode(graph.output());
                });
                field_22787.method_1507(confirmed ? editor : this);
            }, GraphEditorScreen.text("restore_draft"), GraphEditorScreen.text("import_confirm")));
        });
        action("previous_file", 0, 3, () -> choose(-1));
        action("next_file", 0, 4, () -> choose(1));
        action("open_folder", 0, 5, () -> {
            // The folder is created first, so there is something to open even before any export.
            Files.createDirectories(editor.library().directory());
            class_156.method_668().method_60932(editor.library().directory());
        });

        // Subgraph and group actions, the right column.
        action("select_all", 1, 0, () -> { editor.selectAll(); field_22787.method_1507(editor); });
        action("save_subgraph", 1, 1, () -> export(true));
        action("insert_subgraph", 1, 2, () -> {
            var fragment = editor.library().read(name);
            editor.edit(() -> {
                // The fragment is placed 220 to the right of the rightmost node: nodes at x 0 and
                // 400 put it at 620, and an empty document puts it at 220.
                var x = editor.document().nodes().stream().mapToDouble(node -> node.position().x()).max().orElse(0) + 220;
                var ids = editor.session().insert(fragment, x, 0);
                editor.focusNode(ids.getFirst());
            });
            field_22787.method_1507(editor);
        });
        action("group", 1, 3, () -> { editor.edit(() -> editor.session().group(editor.selection(), name)); field_22787.method_1507(editor); });
        // Each selected member is ungrouped in its own editor.edit call.
        action("ungroup", 1, 4, () -> { for (var member : editor.selection()) editor.edit(() -> editor.session().ungroup(member)); field_22787.method_1507(editor); });
        action("select_group", 1, 5, () -> { editor.selectGroup(); field_22787.method_1507(editor); });

        var backWidth = Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
        method_37063(TelviliaUi.button(GraphEditorScreen.text("back"), button -> method_25419()).bounds(this.field_22789 - 8 - backWidth, this.field_22790 - BAR + 5, backWidth, 18).build());
    }

    private void choose(int direction) throws IOException {
        var entries = editor.library().entries();
        if (entries.isEmpty()) throw new IllegalArgumentException("No saved recipes in the library");
        var index = entries.indexOf(name);
        // A name not in the list starts at the first entry going forward or the last going back;
        // otherwise floorMod wraps around, so with three entries a step of -1 from index 0 gives
        // index 2.
        filename.method_1852(entries.get(index < 0 ? (direction > 0 ? 0 : entries.size() - 1) : Math.floorMod(index + direction, entries.size())));
    }

    private void export(boolean fragment) throws IOException {
        // Exports either the whole document or only a fragment built from the selection.
        var graph = fragment ? editor.session().fragment(editor.selection()) : editor.document();
        try {
            // The false flag makes an existing file raise FileAlreadyExistsException, which opens
            // the overwrite prompt; other IO errors reach the action wrapper.
            editor.library().write(name, graph, false);
            report(GraphEditorScreen.text("saved"), false);
        } catch (FileAlreadyExistsException exists) {
            // Captures the name at export time for use in the prompt callback.
            var target = name;
            field_22787.method_1507(new class_410(confirmed -> {
                if (confirmed) try {
                    editor.library().write(target, graph, true);
                    report(GraphEditorScreen.text("saved"), false);
                } catch (Exception error) {
                    report(class_2561.method_43470(GraphEditorScreen.message(error)), true);
                }
                // Returns to this screen whether or not the overwrite was confirmed, so the new
                // status is visible.
                field_22787.method_1507(this);
            }, GraphEditorScreen.text("export"), GraphEditorScreen.text("overwrite_confirm")));
        }
    }

    private void report(class_2561 message, boolean error) {
        status = message;
        failed = error;
    }

    /**
     * Two equal columns split by a 12-pixel gutter, so a 276-wide panel gives columns of 132.
     * actionY puts row 0 at 73 and row 3 at 73 + 60 + 18 = 151.
     */
    private int columnWidth() { return (panelWidth - 12) / 2; }
    // Rows 3 and up sit below the second section caption.
    private int actionY(int row) { return SECTIONS_Y + 13 + row * PITCH + (row >= 3 ? 18 : 0); }

    // A two-column grid: file actions on the left, subgraph and group actions on the right.
    private void action(String key, int column, int row, Action action) {
        // Any exception from the action, checked or not, becomes the error status instead of
        // leaving the click handler.
        method_37063(TelviliaUi.button(GraphEditorScreen.text(key), button -> {
            try {
                action.run();
            } catch (Exception error) {
                report(class_2561.method_43470(GraphEditorScreen.message(error)), true);
            }
        }).bounds(panelX + column * (columnWidth() + 12), actionY(row), columnWidth(), 18).alignLeft().build());
    }

    /** An action that may report a failure by throwing. */
    @FunctionalInterface
    private interface Action {
        void run() throws Exception;
    }

    @Override
    public void method_25419() {
        // Closing hands the editor to method_1507, the same path the back button takes.
        field_22787.method_1507(editor);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        TelviliaUi.background(graphics, this.field_22789, this.field_22790);
        TelviliaUi.header(graphics, this.field_22793, this.field_22785, this.field_22789, HEADER);
        TelviliaUi.footer(graphics, this.field_22789, this.field_22790, BAR);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, and the label, captions and status are drawn over them.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        TelviliaUi.text(graphics, this.field_22793, GraphEditorScreen.text("filename"), panelX, FIELD_Y + 5, labelWidth - 8, TelviliaUi.MUTED);
        for (var index = 0; index < SECTIONS.length; index++) {
            TelviliaUi.section(graphics, this.field_22793, GraphEditorScreen.text(SECTIONS[index]),
                    panelX + (index / 2) * (columnWidth() + 12), actionY((index % 2) * 3) - 13, columnWidth());
        }
        // Recomputes the back button's left edge the same way method_25426 sized it, so the status
        // text, which starts at x 19 with width backLeft - 27, ends 8 pixels short of the button.
        var backLeft = this.field_22789 - 8 - Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
        if (!status.getString().isEmpty()) {
            var statusY = this.field_22790 - BAR + 10;
            // A small disc at x 12 marks success or failure next to the message.
            TelviliaUi.disc(graphics, 12, statusY + 3, 2, failed ? TelviliaUi.ERROR : TelviliaUi.SUCCESS);
            TelviliaUi.text(graphics, this.field_22793, status, 19, statusY, backLeft - 27, failed ? TelviliaUi.ERROR : TelviliaUi.TEXT);
        }
    }
}
