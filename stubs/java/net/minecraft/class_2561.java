// Stand-in for the game client (not the game's code): text, literal or translated.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) { return new class_5250(text, null, null, new Object[0]); }

    static class_5250 method_43471(String key) { return new class_5250(null, key, null, new Object[0]); }

    static class_5250 method_43469(String key, Object... arguments) { return new class_5250(null, key, null, arguments); }

    static class_5250 method_43473() { return method_43470(""); }

    static class_5250 method_48321(String key, String fallback) { return new class_5250(null, key, fallback, new Object[0]); }

    /** The text with translations looked up and arguments filled in. */
    String getString();

    class_5250 method_27661();

    class_5481 method_30937();
}
