// Stand-in for the game client (not the game's code): a yes/no confirmation screen.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 yes, no;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message) {
        this(callback, title, message, class_2561.method_43470("Yes"), class_2561.method_43470("No"));
    }

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback; this.yes = yes; this.no = no;
    }

    /** Yes on the left, No on the right, side by side under the middle. */
    @Override protected void method_25426() {
        method_37063(new class_4185(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20, yes, button -> callback.accept(true), class_4185.field_40754));
        method_37063(new class_4185(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20, no, button -> callback.accept(false), class_4185.field_40754));
    }
}
