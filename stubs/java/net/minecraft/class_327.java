// Stand-in for the game client (not the game's code): a fixed-width font, six pixels a character.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_327 {
    private static final int ADVANCE = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }

    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    /** The longest start of text that fits in width. */
    public String method_27523(String text, int width) {
        int fits = Math.max(0, width / ADVANCE);
        return text.codePointCount(0, text.length()) <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Wraps at spaces, and inside words longer than the width, keeping line breaks. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        if (text.getString().isEmpty()) return lines;
        int room = Math.max(width, ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (method_1727(joined) <= room || line.isEmpty() && word.isEmpty()) { line = joined; continue; }
                if (!line.isEmpty()) lines.add(class_5481.of(line, class_2583.EMPTY));
                for (line = word; method_1727(line) > room; ) {
                    String head = method_27523(line, room);
                    lines.add(class_5481.of(head, class_2583.EMPTY));
                    line = line.substring(head.length());
                }
            }
            lines.add(class_5481.of(line, class_2583.EMPTY));
        }
        return lines;
    }
}
