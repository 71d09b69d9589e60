/*
 * A shared dark color palette plus drawing helpers that build most shapes from axis-aligned
 * rectangle fills, each given as left, top, right and bottom corners. It also provides text
 * helpers and custom widgets (a flat button with its builder, a slider, and single-line and
 * multi-line text fields) that repaint themselves with those helpers. Most text passes through
 * fit, which trims a string to a pixel width and appends an ellipsis; scrollingText instead pans
 * an over-wide label back and forth over time. A builder's values are read once when build
 * constructs the button, so it must be fully configured before that call.
 */
package com.telvilia.client;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4588;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7529;
import net.minecraft.class_7919;

import org.joml.Matrix4f;

/** Drawing and widget primitives shared across the client's screens. */
public final class TelviliaUi {
    /**
     * Colors are packed ARGB with an opaque 0xFF alpha byte. The button renderer treats 0 as "draw
     * nothing", and no palette entry can equal 0 because each has a nonzero alpha.
     */
    public static final int BACKDROP = 0xFF141619;
    public static final int CANVAS = 0xFF191B1F;
    public static final int PANEL = 0xFF1F2226;
    public static final int RAISED = 0xFF262A2F;
    public static final int SURFACE = 0xFF2B3036;
    public static final int HOVER = 0xFF343A42;
    public static final int FIELD = 0xFF16181C;
    public static final int SELECTED = 0xFF2B3D51;
    public static final int DIVIDER = 0xFF2A2E34;
    public static final int BORDER = 0xFF373C44;
    public static final int BORDER_STRONG = 0xFF4B525C;
    public static final int TEXT = 0xFFDDE3EA;
    public static final int MUTED = 0xFF8F99A6;
    public static final int DIM = 0xFF606874;
    public static final int ACCENT = 0xFF5E9CD8;
    public static final int ACCENT_BRIGHT = 0xFF8FBFEC;
    public static final int ACCENT_DEEP = 0xFF2D4865;
    public static final int PRIMARY = 0xFF34597F;
    public static final int PRIMARY_HOVER = 0xFF3E6890;
    public static final int WARNING = 0xFFD9AA66;
    public static final int ERROR = 0xFFDA786F;
    public static final int SUCCESS = 0xFF7FB99C;

    /** Muted accents used as content identity colors. */
    private static final int[] SWATCHES = {
            0xFF6FA3D8, 0xFFD0AA72, 0xFF7DB7BE, 0xFFB49ACB,
            0xFF8DB88F, 0xFFCC8E87, 0xFF9AA6DA, 0xFFB9BE7E,
            0xFF6FC0D8, 0xFFC79AB4, 0xFF8FB0C9, 0xFFA0A8B4
    };

    private TelviliaUi() {}

    /** The {@code index}-th visually distinct muted content accent. */
    public static int swatch(int index) {
        // floorMod maps every int, including negatives, onto 0..11. For example, swatch(-1) yields
        // the last entry and swatch(13) yields index 1.
        return SWATCHES[Math.floorMod(index, SWATCHES.length)];
    }

    /** Linear blend of two ARGB colors at {@code amount} in [0,1]. */
    public static int mix(int from, int to, float amount) {
        // The amount is bounded by 0 and 1 before blending, so out-of-range inputs do not
        // extrapolate past either endpoint color.
        float t = class_3532.method_15363(amount, 0f, 1f);
        // Alpha uses an unsigned shift so an opaque 0xFF byte comes out as 255 rather than a
        // negative number. For example, blending 0xFF000000 with 0xFFFFFFFF at 0.5 gives
        // round(127.5) = 128 per channel, which is 0xFF808080.
        int a = Math.round(class_3532.method_16439(t, from >>> 24, to >>> 24));
        int r = Math.round(class_3532.method_16439(t, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int g = Math.round(class_3532.method_16439(t, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int b = Math.round(class_3532.method_16439(t, from & 0xFF, to & 0xFF));
        // Each channel lies between its two endpoint values (0..255), so the shifted parts never
        // overlap when ORed together.
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** A filled full-screen backdrop behind a screen's panels. */
    public static void background(class_332 graphics, int width, int height) {
        graphics.method_25294(0, 0, width, height, BACKDROP);
    }

    /** Borderless fill; nothing is drawn for an empty size. */
    public static void rect(class_332 graphics, int x, int y, int width, int height, int color) {
        // A zero or negative size returns early, so inverted corner pairs are never passed on.
        if (width <= 0 || height <= 0) return;
        graphics.method_25294(x, y, x + width, y + height, color);
    }

    /** A filled rectangle whose corners are clipped by one pixel. */
    public static void soft(class_332 graphics, int x, int y, int width, int height, int color) {
        // At two pixels or less there is nothing left to clip, so the whole box is filled.
        if (width <= 2 || height <= 2) {
            rect(graphics, x, y, width, height, color);
            return;
        }
        // Three fills are used: a middle column inset one pixel on each side at full height, and
        // two one-pixel side strips shortened by a pixel at top and bottom. For a 7x7 box at
        // (0,0), the middle covers columns 1..5 and the sides cover rows 1..5, which leaves the
        // four corner pixels empty.
        graphics.method_25294(x + 1, y, x + width - 1, y + height, color);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, color);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** A single-pixel rectangular outline. */
    public static void outline(class_332 graphics, int x, int y, int width, int height, int color) {
        // Boxes that are too thin to have a hollow interior are drawn solid.
        if (width <= 2 || height <= 2) {
            rect(graphics, x, y, width, height, color);
            return;
        }
        // Top and bottom edges skip the corner columns and side edges skip the corner rows. The
        // four strips therefore never overlap, so translucent colors do not double up, and the
        // corner pixels stay undrawn, just as in soft.
        graphics.method_25294(x + 1, y, x + width - 1, y + 1, color);
        graphics.method_25294(x + 1, y + height - 1, x + width - 1, y + height, color);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, color);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** A filled rectangle with a one-pixel border. */
    public static void frame(class_332 graphics, int x, int y, int width, int height,
                             int fill, int border) {
        // The outline is drawn first and the interior is filled inside it. At two pixels or less,
        // the outline already paints the whole box in the border color and the fill is skipped.
        outline(graphics, x, y, width, height, border);
        if (width > 2 && height > 2) {
            graphics.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        }
    }

    /** A panel: panel fill framed by a divider-colored border. */
    public static void panel(class_332 graphics, int x, int y, int width, int height) {
        frame(graphics, x, y, width, height, PANEL, DIVIDER);
    }

    /** Reserved top band of a screen: brand mark and title on the left. */
    public static void header(class_332 graphics, class_327 font, class_2561 title,
                              int width, int height) {
        // The band is filled first and then its last row is painted as the divider.
        graphics.method_25294(0, 0, width, height, PANEL);
        graphics.method_25294(0, height - 1, width, height, DIVIDER);
        // With a null title, the band and divider are still drawn.
        if (title == null) return;

        // Centers one text line, using field_2000 as the line height, just as paragraph uses it
        // for line spacing. For example, a height of 24 with a field_2000 of 9 gives (15 / 2) + 1
        // = 8.
        int y = (height - font.field_2000) / 2 + 1;
        mark(graphics, 10, y);
        // The 7-pixel mark spans x 10..16, the title starts at 22, and width - 32 ends the title
        // 10 pixels before the right edge.
        text(graphics, font, title, 22, y, width - 32, TEXT);
    }

    /** Reserved bottom band of a screen carrying the global action bar. */
    public static void footer(class_332 graphics, int width, int height, int barHeight) {
        // The bar occupies the last barHeight rows, and its first row is repainted as the divider.
        graphics.method_25294(0, height - barHeight, width, height, PANEL);
        graphics.method_25294(0, height - barHeight, width, height - barHeight + 1, DIVIDER);
    }

    /** The brand mark: an accent square with a deeper center. */
    public static void mark(class_332 graphics, int x, int y) {
        // A 7x7 clipped square with a 3x3 darker center inset by two pixels on each side.
        soft(graphics, x, y, 7, 7, ACCENT);
        graphics.method_25294(x + 2, y + 2, x + 5, y + 5, ACCENT_DEEP);
    }

    /** A filled round dot of {@code radius}. */
    public static void disc(class_332 graphics, int centerX, int centerY,
                            int radius, int color) {
        // Zero or negative radius draws a single pixel at the center.
        if (radius <= 0) {
            graphics.method_25294(centerX, centerY, centerX + 1, centerY + 1, color);
            return;
        }
        // Draws one row per dy, spanning centerX - half through centerX + half inclusive. The +
        // radius term widens the rows so the outline looks rounder. For radius 2, the row widths
        // are 3, 5, 5, 5, 3, from floor(sqrt 2) = 1 at the ends, floor(sqrt 5) = 2, and floor(sqrt
        // 6) = 2 in the middle.
        for (int dy = -radius; dy <= radius; dy++) {
            int half = (int) Math.sqrt(radius * radius + radius - dy * dy);
            graphics.method_25294(centerX - half, centerY + dy,
                    centerX + half + 1, centerY + dy + 1, color);
        }
    }

    /** A five-pixel dot with clipped corners. */
    public static void dot(class_332 graphics, int x, int y, int color) {
        // The five-pixel square starts at (x, y) as its top-left corner, not its center.
        soft(graphics, x, y, 5, 5, color);
    }

    /** A line segment of the given thickness, extended by half the thickness at both ends. */
    public static void segment(class_332 graphics, double x0, double y0,
                               double x1, double y1, float thickness, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        // A near-zero length has no direction to divide by, so nothing is drawn.
        if (length < 1e-4) return;

        double half = thickness * 0.5;
        // The unit direction is scaled to half the thickness, giving both the end extension and,
        // rotated, the half-width.
        double ex = dx / length * half;
        double ey = dy / length * half;
        float ax = (float) (x0 - ex);
        float ay = (float) (y0 - ey);
        float bx = (float) (x1 + ex);
        float by = (float) (y1 + ey);
        // The normal is the direction rotated 90 degrees, so the quad spans half the thickness on
        // each side of the line. For example, (0,0) to (10,0) at thickness 2 gives corners at x
        // -1..11 and y -1..1.
        float nx = (float) -ey;
        float ny = (float) ex;

        // The quad is emitted in both windings so it shows regardless of face culling.
        class_4588 builder = graphics.method_51450().getBuffer(class_1921.method_51784());
        // Each vertex is passed through the matrix that graphics currently holds, so the quad
        // follows whatever transform has been applied there.
        Matrix4f transform = graphics.method_51448().method_23760().method_23761();
        builder.method_22918(transform, bx + nx, by + ny, 0).method_39415(color);
        builder.method_22918(transform, bx - nx, by - ny, 0).method_39415(color);
        builder.method_22918(transform, ax - nx, ay - ny, 0).method_39415(color);
        builder.method_22918(transform, ax + nx, ay + ny, 0).method_39415(color);
        builder.method_22918(transform, ax + nx, ay + ny, 0).method_39415(color);
        builder.method_22918(transform, ax - nx, ay - ny, 0).method_39415(color);
        builder.method_22918(transform, bx - nx, by - ny, 0).method_39415(color);
        builder.method_22918(transform, bx + nx, by + ny, 0).method_39415(color);
    }

    /** Truncates {@code value} so it never exceeds {@code width}, adding "…". */
    public static String fit(class_327 font, String value, int width) {
        // A zero or negative width yields an empty string, which FlatButton checks for before
        // drawing a detail.
        if (width <= 0) return "";
        // A string that already fits is returned unchanged, with no ellipsis added.
        if (font.method_1727(value) <= width) return value;
        String ellipsis = "\u2026";
        // The ellipsis width is subtracted before trimming, so the prefix plus the ellipsis fits
        // whenever width is at least the ellipsis width; the remaining room is clamped at zero.
        return font.method_27523(value, Math.max(0, width - font.method_1727(ellipsis))) + ellipsis;
    }

    /**
     * Draws the fitted label with its left edge at x; a zero or negative width draws nothing.
     */
    public static void text(class_332 graphics, class_327 font, class_2561 label,
                            int x, int y, int width, int color) {
        if (width <= 0) return;
        graphics.method_51433(font, fit(font, label.getString(), width), x, y, color, false);
    }

    /** Right-aligned variant. */
    public static void textRight(class_332 graphics, class_327 font, class_2561 label,
                                 int right, int y, int width, int color) {
        if (width <= 0) return;
        String value = fit(font, label.getString(), width);
        // The fitted string, not the original, is measured, so the text still ends exactly at
        // right after truncation.
        graphics.method_51433(font, value, right - font.method_1727(value), y, color, false);
    }

    /** Centered variant. */
    public static void textCentered(class_332 graphics, class_327 font, class_2561 label,
                                    int centerX, int y, int width, int color) {
        if (width <= 0) return;
        String value = fit(font, label.getString(), width);
        // Integer halving shifts odd-width strings half a pixel toward the left.
        graphics.method_51433(font, value, centerX - font.method_1727(value) / 2, y, color, false);
    }

    /** Word-wrapped, clipped paragraph for descriptions. */
    public static void paragraph(class_332 graphics, class_327 font, class_2561 label,
                                 int x, int y, int width, int height, int color) {
        // Nothing is drawn unless at least one full line height fits in the box.
        if (width <= 0 || height < font.field_2000) return;
        // The method_44379 call with the box corners is paired with method_44380 after the loop.
        // The loop does not stop at height and relies on this bound to cut off lines past the box.
        graphics.method_44379(x, y, x + width, y + height);
        int line = y;
        // method_1728 splits the label into lines no wider than width, and each line advances by
        // field_2000.
        for (class_5481 sequence : font.method_1728(label, width)) {
            graphics.method_51430(font, sequence, x, line, color, false);
            line += font.field_2000;
        }
        graphics.method_44380();
    }

    /** Small uppercase eyebrow label with a faint rule after it when space allows. */
    public static void section(class_332 graphics, class_327 font, class_2561 label,
                               int x, int y, int width) {
        // Locale.ROOT makes the uppercasing independent of the user's default locale, for example
        // Turkish dotted i.
        String value = fit(font, label.getString().toUpperCase(Locale.ROOT), width);
        graphics.method_51433(font, value, x, y, MUTED, false);
        // The rule starts 6 pixels after the text, is one pixel tall at y + 4, and is drawn only
        // when it has positive length.
        int lineX = x + font.method_1727(value) + 6;
        if (lineX < x + width) {
            graphics.method_25294(lineX, y + 4, x + width, y + 5, DIVIDER);
        }
    }

    /** Label that scrolls back and forth inside its slot when it is too wide, instead of truncating. */
    public static void scrollingText(class_332 graphics, class_327 font, class_2561 label,
                                     int left, int right, int y, int color, boolean centered) {
        int available = right - left;
        if (available <= 0) return;
        int width = font.method_27525(label);
        // A label that fits is drawn still, either centered or flush left.
        if (width <= available) {
            int x = centered ? left + (available - width) / 2 : left;
            graphics.method_51439(font, label, x, y, color, false);
            return;
        }
        int overflow = width - available;
        double seconds = class_156.method_658() / 1000.0;
        // Larger overflow gives a longer cycle, with a minimum of 3 seconds. The time base is
        // class_156.method_658() divided by 1000.
        double period = Math.max(overflow * 0.5, 3.0);
        // The cosine swings from -1 to 1 over each period. Passing it through sin(pi/2 * c)
        // flattens the ends into pauses, and / 2 + 0.5 maps the result to 0..1. With 40 pixels of
        // overflow, the period is 20 seconds: at t = 0 the phase is 1 (offset 40), at 5 seconds it
        // is 0.5 (offset 20), and at 10 seconds it is 0 (offset 0).
        double phase = (Math.sin(Math.PI / 2 * Math.cos(Math.TAU * seconds / period)) / 2.0) + 0.5;
        int offset = (int) class_3532.method_16436(phase, 0.0, overflow);
        // The bounding box extends 2 pixels above and below the text row, so the panning label is
        // cut off at left and right.
        graphics.method_44379(left, y - 2, right, y + font.field_2000 + 2);
        graphics.method_51439(font, label, left - offset, y, color, false);
        graphics.method_44380();
    }

    /** A slim vertical scroll indicator. */
    public static void scrollbar(class_332 graphics, int x, int y, int height,
                                 int visible, int total, int offset) {
        // No bar is drawn when everything is visible or the track is four pixels or shorter.
        if (total <= visible || height <= 4) return;
        // The thumb is proportional to the visible share, with a 12-pixel minimum. For a height of
        // 100, visible 50, total 200 and offset 75, the thumb is 25 pixels and its top is y + 75 *
        // 75 / 150 = y + 37.
        int thumb = Math.max(12, height * visible / total);
        int top = y + (height - thumb) * Math.max(0, offset) / Math.max(1, total - visible);
        // A 2-pixel-wide track in the divider color, with the thumb drawn over it.
        graphics.method_25294(x, y, x + 2, y + height, DIVIDER);
        graphics.method_25294(x, top, x + 2, top + thumb, BORDER_STRONG);
    }

    /** Visual roles of a flat button. */
    public enum Kind { NORMAL, PRIMARY, DANGER, QUIET }

    /**
     * Entry point for flat buttons; the returned builder supplies defaults for every other
     * setting.
     */
    public static Builder button(class_2561 message, class_4185.class_4241 onPress) {
        return new Builder(message, onPress);
    }

    /** Fluent builder for {@link FlatButton}. */
    public static final class Builder {
        private final class_2561 message;
        private final class_4185.class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7919 tooltip;
        private Kind kind = Kind.NORMAL;
        private BooleanSupplier selected = () -> false;
        /**
         * Appended to narration only while the button reports selected, and skipped when its text
         * is empty.
         */
        private class_2561 selectedNarration = class_2561.method_43471("screen.telvilia.selected");
        private class_2561 subtitle;
        /**
         * Used as the border color only for the NORMAL kind while the button is selected.
         */
        private int accent = TelviliaUi.ACCENT;
        private boolean alignLeft;

        private Builder(class_2561 message, class_4185.class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder tooltip(class_7919 tooltip) { this.tooltip = tooltip; return this; }
        /**
         * Kind setters overwrite each other, so the last call wins; for example, primary().quiet()
         * gives QUIET.
         */
        public Builder primary() { this.kind = Kind.PRIMARY; return this; }
        public Builder danger() { this.kind = Kind.DANGER; return this; }
        public Builder quiet() { this.kind = Kind.QUIET; return this; }
        public Builder selected(BooleanSupplier selected) { this.selected = selected; return this; }
        public Builder selectedNarration(class_2561 narration) { this.selectedNarration = narration; return this; }
        /** Title + muted second line. */
        public Builder subtitle(class_2561 subtitle) { this.subtitle = subtitle; return this; }
        public Builder accent(int accent) { this.accent = accent; return this; }
        /** Left-aligned, inset label. */
        public Builder alignLeft() { this.alignLeft = true; return this; }

        public FlatButton build() {
            FlatButton button = new FlatButton(this);
            // The tooltip is applied after construction instead of through the constructor, and is
            // null when none was set.
            button.method_47400(tooltip);
            return button;
        }
    }

    /** One-pixel framed flat button with optional detail, subtitle and selected accent border. */
    public static class FlatButton extends class_4185 {
        private final TelviliaUi.Kind kind;
        private final BooleanSupplier selected;
        private final class_2561 selectedNarration;
        private final class_2561 subtitle;
        private final int accent;
        private final boolean alignLeft;
        /**
         * The only mutable styling field, so a detail can change after build.
         */
        private class_2561 detail;

        protected FlatButton(Builder style) {
            super(style.x, style.y, style.width, style.height,
                    style.message, style.onPress, field_40754);
            this.kind = style.kind;
            this.selected = style.selected;
            this.selectedNarration = style.selectedNarration;
            this.subtitle = style.subtitle;
            this.accent = style.accent;
            this.alignLeft = style.alignLeft;
        }

        /** A small muted status drawn at the right edge. */
        public void setDetail(class_2561 detail) { this.detail = detail; }

        /**
         * The supplier is evaluated on each call, so selection follows external state every frame
         * and every narration.
         */
        public boolean isSelected() {
            return selected.getAsBoolean();
        }

        @Override
        protected class_5250 method_25360() {
            // Narration is built as the base message, then ". " and the subtitle if one is
            // present, then ". " and the selected narration while selected, for example "Title.
            // Subtitle. Selected".
            class_5250 message = super.method_25360();
            if (subtitle != null) {
                message.method_27693(". ").method_10852(subtitle);
            }
            if (isSelected() && !selectedNarration.getString().isEmpty()) {
                message.method_27693(". ").method_10852(selectedNarration);
            }
            return message;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            class_327 font = class_310.method_1551().field_1772;
            boolean active = isSelected();
            // Hover counts only when field_22763 is true, which is the same flag that switches the
            // button to its dim styling below.
            boolean hover = field_22763 && method_25367();
            int x = method_46426();
            int y = method_46427();
            int fill;
            int border;
            int text = TelviliaUi.TEXT;

            // When field_22763 is false, QUIET draws no fill or border, every other kind uses a
            // panel fill with a divider border, and all text is dim.
            if (!field_22763) {
                fill = kind == Kind.QUIET ? 0 : TelviliaUi.PANEL;
                border = kind == Kind.QUIET ? 0 : TelviliaUi.DIVIDER;
                text = TelviliaUi.DIM;
            } else switch (kind) {
                // PRIMARY and DANGER ignore the selected state; only QUIET and NORMAL show it.
                case PRIMARY -> {
                    fill = hover ? TelviliaUi.PRIMARY_HOVER : TelviliaUi.PRIMARY;
                    border = hover ? TelviliaUi.ACCENT_BRIGHT : TelviliaUi.ACCENT;
                    text = 0xFFF3F7FB;
                }
                case DANGER -> {
                    fill = hover ? 0xFF46302F : TelviliaUi.SURFACE;
                    border = hover ? TelviliaUi.ERROR : TelviliaUi.BORDER;
                    text = hover ? 0xFFF4D2CE : TelviliaUi.TEXT;
                }
                case QUIET -> {
                    // For QUIET, hover takes priority over selected, and no border is drawn, so at
                    // most a soft fill appears.
                    fill = hover ? TelviliaUi.HOVER : (active ? TelviliaUi.SELECTED : 0);
                    border = 0;
                }
                default -> {
                    fill = active ? (hover ? 0xFF33475D : TelviliaUi.SELECTED)
                            : (hover ? TelviliaUi.HOVER : TelviliaUi.SURFACE);
                    // A selected NORMAL button uses the builder's accent as its border, whether or
                    // not it is hovered.
                    border = active ? accent : (hover ? TelviliaUi.BORDER_STRONG : TelviliaUi.BORDER);
                }
            }

            // 0 means "none": a border gives a framed box, a fill alone gives a clipped-corner
            // box, and neither leaves the background showing.
            if (border != 0) {
                frame(graphics, x, y, field_22758, field_22759, fill, border);
            } else if (fill != 0) {
                soft(graphics, x, y, field_22758, field_22759, fill);
            }

            boolean card = subtitle != null;
            if (card) {
                // A subtitle turns the button into a card. When the height is 34 or more, the
                // title sits 7 pixels down and the subtitle at y + 21. Otherwise the title is
                // centered as an 8-pixel line; for example, height 20 gives y + 6.
                int titleY = y + (field_22759 >= 34 ? 7 : (field_22759 - 8) / 2);
                TelviliaUi.text(graphics, font, method_25369(), x + 10, titleY, field_22758 - 18, text);
                // Height 32 or 33 still shows the subtitle at y + 21, while the title is centered
                // at y + 12.
                if (field_22759 >= 32) {
                    TelviliaUi.text(graphics, font, subtitle, x + 10, y + 21, field_22758 - 18,
                            field_22763 ? TelviliaUi.MUTED : TelviliaUi.DIM);
                }
                // Cards return here, so detail and scrolling text are never drawn on them.
                return;
            }

            int textY = y + (field_22759 - 8) / 2;
            // The label is inset 8 pixels when left-aligned and 4 pixels when centered, on both
            // sides.
            int left = x + (alignLeft ? 8 : 4);
            int right = x + field_22758 - (alignLeft ? 8 : 4);
            if (detail != null) {
                // The detail gets at most two fifths of the width after 16 pixels are subtracted;
                // a width of 150 gives 134 * 2 / 5 = 53 pixels. It is right-aligned, and the
                // label's right edge is then pulled in by its width plus an 8-pixel gap.
                String value = TelviliaUi.fit(font, detail.getString(), Math.max(0, (field_22758 - 16) * 2 / 5));
                if (!value.isEmpty()) {
                    graphics.method_51433(font, value, right - font.method_1727(value), textY,
                            field_22763 ? TelviliaUi.DIM : TelviliaUi.BORDER, false);
                    right -= font.method_1727(value) + 8;
                }
            }
            // Centered unless alignLeft was set; a label too wide for the remaining space pans
            // instead of truncating.
            scrollingText(graphics, font, method_25369(), left, right, textY, text, !alignLeft);
        }
    }

    /** Slider with flat track and accent fill; the value sits on the right. */
    public abstract static class Slider extends class_357 {
        protected Slider(int x, int y, int width, int height, class_2561 message, double value) {
            super(x, y, width, height, message, value);
        }

        @Override
        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            class_327 font = class_310.method_1551().field_1772;
            boolean active = field_22763;
            boolean hover = active && method_25367();
            int x = method_46426();
            int y = method_46427();
            // The slider body is framed, and the border brightens only while hovered and
            // field_22763 is true.
            frame(graphics, x, y, field_22758, field_22759, TelviliaUi.FIELD,
                    hover ? TelviliaUi.BORDER_STRONG : TelviliaUi.BORDER);

            int inner = field_22758 - 2;
            // inner excludes the one-pixel border on each side. The value, bounded to 0..1, is
            // scaled across that inner width; for example, a width of 102 at 0.25 fills 25 pixels
            // starting from x + 1.
            int filled = (int) Math.round(inner * class_3532.method_15350(field_22753, 0.0, 1.0));
            if (filled > 0) {
                graphics.method_25294(x + 1, y + 1, x + 1 + filled, y + field_22759 - 1,
                        active ? (hover ? 0xFF35537A : TelviliaUi.ACCENT_DEEP) : TelviliaUi.SURFACE);
            }
            // The 2-pixel marker sits at the fill edge but is held inside the border. A fill of 0
            // places it at x + 1, and a full 100-pixel fill places it at x + 99..x + 101.
            int marker = x + 1 + Math.max(0, Math.min(inner - 2, filled - 1));
            graphics.method_25294(marker, y + 2, marker + 2, y + field_22759 - 2,
                    active ? (hover ? TelviliaUi.ACCENT_BRIGHT : TelviliaUi.ACCENT) : TelviliaUi.DIM);

            int text = active ? TelviliaUi.TEXT : TelviliaUi.DIM;
            int textY = y + (field_22759 - 8) / 2;
            String message = method_25369().getString();
            // Text after the last ": " is treated as the value and right-aligned 6 pixels from the
            // edge. The part before it is truncated to leave 6 pixels on each side plus a 6-pixel
            // gap. A split at index 0, or no split at all, scrolls the whole message centered
            // instead.
            int split = message.lastIndexOf(": ");
            if (split > 0) {
                String number = message.substring(split + 2);
                int numberWidth = font.method_1727(number);
                graphics.method_51433(font, number, x + field_22758 - 6 - numberWidth, textY, text, false);
                TelviliaUi.text(graphics, font, class_2561.method_43470(message.substring(0, split)),
                        x + 6, textY, field_22758 - numberWidth - 18, active ? TelviliaUi.MUTED : TelviliaUi.DIM);
            } else {
                scrollingText(graphics, font, method_25369(), x + 4, x + field_22758 - 4, textY, text, true);
            }
        }
    }

    /** Single-line field with one-pixel framing and generous inset. */
    public static class TextField extends class_342 {
        public TextField(class_327 font, int x, int y, int width, int height, class_2561 message) {
            super(font, x, y, width, height, message);
            method_1868(TelviliaUi.TEXT);
            method_1860(TelviliaUi.DIM);
        }

        @Override
        public void method_47404(class_2561 hint) {
            // The hint's style color is set to MUTED with the alpha byte masked off, leaving its
            // 24-bit RGB part.
            super.method_47404(hint.method_27661().method_27694(style -> style.method_36139(TelviliaUi.MUTED & 0xFFFFFF)));
        }

        @Override
        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            // When either method_1885() or method_1851() is false, the base rendering runs
            // unchanged, without the custom frame.
            if (!method_1885() || !method_1851()) {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
                return;
            }
            int x = method_46426();
            int y = method_46427();
            // The border is ACCENT when method_25370() is true, otherwise BORDER_STRONG when
            // method_49606() is true, otherwise BORDER.
            frame(graphics, x, y, field_22758, field_22759, TelviliaUi.FIELD,
                    method_25370() ? TelviliaUi.ACCENT : (method_49606() ? TelviliaUi.BORDER_STRONG : TelviliaUi.BORDER));
            // After drawing the custom frame, the widget is temporarily moved 4 pixels right,
            // centered on an 8-pixel line and narrowed by 8, with method_1858 set to false, so the
            // base render draws inside the inset.
            method_1858(false);
            method_46421(x + 4);
            method_46419(y + (field_22759 - 8) / 2);
            int fullWidth = field_22758;
            field_22758 = fullWidth - 8;
            try {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
            } finally {
                field_22758 = fullWidth;
                method_46421(x);
                method_46419(y);
                method_1858(true);
            }
        }
    }

    /** Multi-line field with the unified frame and a character counter. */
    public static class TextArea extends class_7529 {
        /**
         * Integer.MAX_VALUE marks that no limit has been set through method_44402, and the counter
         * is hidden in that case.
         */
        private int limit = Integer.MAX_VALUE;

        public TextArea(class_327 font, int x, int y, int width, int height,
                        class_2561 placeholder, class_2561 message) {
            super(font, x, y, width, height, placeholder, message);
        }

        @Override
        public void method_44402(int characterLimit) {
            // The limit is forwarded to the base class and also recorded here, because the counter
            // needs it.
            super.method_44402(characterLimit);
            this.limit = characterLimit;
        }

        @Override
        protected void method_52233(class_332 graphics, int x, int y, int width, int height) {
            // Replaces the base background with the shared frame, using the same border choice as
            // TextField.
            frame(graphics, x, y, width, height, TelviliaUi.FIELD,
                    method_25370() ? TelviliaUi.ACCENT : (method_49606() ? TelviliaUi.BORDER_STRONG : TelviliaUi.BORDER));
        }

        @Override
        protected void method_44384(class_332 graphics) {
            if (method_44392()) {
                // The content size gets 4 pixels of padding. The thumb is height squared over that
                // size, bounded to 32..height; for example, a height of 100 with content 400 gives
                // 25, which is raised to 32.
                int content = method_44391() + 4;
                int thumb = class_3532.method_15340((int) ((float) field_22759 * field_22759 / content), 32, field_22759);
                int maxScroll = method_44390();
                // With no scroll range, the thumb sits at the top. Otherwise it travels over
                // height - thumb; for example, scroll 184 of 368 with a 32-pixel thumb in a
                // 100-pixel box gives 184 * 68 / 368 = 34, so the thumb top is y + 34.
                int top = maxScroll <= 0 ? method_46427()
                        : Math.max(method_46427(), (int) method_44387() * (field_22759 - thumb) / maxScroll + method_46427());
                // The 3-pixel bar sits 3 pixels beyond the widget's right edge, outside its
                // bounds.
                int x = method_46426() + field_22758 + 3;
                graphics.method_25294(x, method_46427(), x + 3, method_46427() + field_22759, DIVIDER);
                TelviliaUi.soft(graphics, x, top, 3, thumb, BORDER_STRONG);
            }
            if (limit != Integer.MAX_VALUE) {
                class_327 font = class_310.method_1551().field_1772;
                // The counter shows the current text length against the limit, right-aligned to
                // the widget's right edge and 4 pixels below its bottom.
                class_2561 count = class_2561.method_43469(
                        "gui.multiLineEditBox.character_limit", method_44405().length(), limit);
                graphics.method_51439(font, count, method_46426() + field_22758 - font.method_27525(count),
                        method_46427() + field_22759 + 4, TelviliaUi.DIM, false);
            }
        }
    }
}
