// Stand-in for the game client (not the game's code): the texture manager, a map of registered textures.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) { textures.put(id, texture); }

    public void method_4615(class_2960 id) { textures.remove(id); }

    /** The host's side: how many textures are registered. */
    public int size() { return textures.size(); }
}
