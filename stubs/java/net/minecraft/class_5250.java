// Stand-in for the game client (not the game's code): mutable text. Translation keys are looked up in
// every assets/<namespace>/lang/en_us.json found in the class path's folders.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final String literal, key, fallback;
    private final Object[] arguments;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key, String fallback, Object[] arguments) {
        this.literal = literal; this.key = key; this.fallback = fallback; this.arguments = arguments;
    }

    public class_5250 method_27693(String text) { siblings.add(class_2561.method_43470(text)); return this; }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }

    public class_5250 method_27694(UnaryOperator<class_2583> change) { style = change.apply(style); return this; }

    @Override public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    private String translate() {
        String format = Language.ENTRIES.get(key);
        if (format == null) return fallback != null ? fallback : key;
        // Only %s is filled in here, in order, and a missing argument becomes empty text; the game
        // also reads %1$s and %%, and shows the raw format when an argument is missing.
        String[] parts = format.split("%s", -1);
        StringBuilder text = new StringBuilder(parts[0]);
        for (int index = 1; index < parts.length; index++) {
            Object argument = index <= arguments.length ? arguments[index - 1] : "";
            text.append(argument instanceof class_2561 value ? value.getString() : String.valueOf(argument)).append(parts[index]);
        }
        return text.toString();
    }

    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, fallback, arguments);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /**
     * The whole string takes this text's style and drops the siblings' styles, which the game
     * keeps for each part.
     */
    @Override public class_5481 method_30937() { return class_5481.of(getString(), style); }

    private static final class Language {
        static final Map<String, String> ENTRIES = load();

        private static Map<String, String> load() {
            Map<String, String> entries = new HashMap<>();
            try {
                Enumeration<URL> roots = class_5250.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (!root.getProtocol().equals("file")) continue;
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path namespace : namespaces) {
                            Path file = namespace.resolve("lang/en_us.json");
                            if (!Files.isRegularFile(file)) continue;
                            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet())
                                entries.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            } catch (URISyntaxException error) {
                throw new IllegalStateException(error);
            }
            return entries;
        }
    }
}
