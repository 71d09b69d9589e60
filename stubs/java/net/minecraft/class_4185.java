// Stand-in for the game client (not the game's code): a button.
package net.minecraft;

import java.util.function.UnaryOperator;

public class class_4185 extends class_339 {
    protected static final UnaryOperator<class_5250> field_40754 = UnaryOperator.identity();
    private final class_4241 onPress;
    private final UnaryOperator<class_5250> narration;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress,
                         UnaryOperator<class_5250> narration) {
        super(x, y, width, height, message);
        this.onPress = onPress; this.narration = narration;
    }

    @Override protected class_5250 method_25360() { return narration.apply(super.method_25360()); }

    @Override void clicked() { onPress.onPress(this); }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }
}
