/*
 * Checks that ResourceBrowserScreen lists the biome entries of a small catalog. The predicate
 * passed in browse keeps only BIOME entries, and search controls narrow the visible rows. Clicking
 * a row hands its descriptor to the callback and closes the screen; if the callback throws, its
 * message becomes the status instead.
 */
package com.telvilia.client;

import com.telvilia.api.resource.ResourceCatalog;
import com.telvilia.api.resource.ResourceDescriptor;
import com.telvilia.api.resource.ResourceKey;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static com.telvilia.api.resource.ResourceTest.BIOME;
import static com.telvilia.api.resource.ResourceTest.resource;
import static org.junit.jupiter.api.Assertions.*;

class ResourceBrowserScreenTest extends ScreenDriver {
    /**
     * Three biomes and one placed feature; plains depends on the tree, which its tooltip shows.
     */
    static final ResourceCatalog CATALOG = new ResourceCatalog(List.of(
            resource(BIOME, "minecraft:plains", Set.of("minecraft:is_overworld"), new ResourceKey("minecraft:worldgen/placed_feature", "example:tree")),
            resource(BIOME, "minecraft:desert", Set.of()), resource(BIOME, "example:grove", Set.of()),
            resource("minecraft:worldgen/placed_feature", "example:tree", Set.of())));

    void browse(Consumer<ResourceDescriptor> select) {
        // The predicate keeps only BIOME entries, so example:tree never appears as a row.
        client.method_1507(new ResourceBrowserScreen(null, CATALOG, entry -> entry.key().registry().equals(BIOME), select));
        client.render();
    }

    long rows() {
        client.render();
        // Renders first so the count reflects the latest search. It then counts widgets with
        // field_22764 set whose message contains a colon, which here are the resource id rows.
        return client.screen().method_25396().stream().filter(widget -> widget.field_22764 && widget.method_25369().getString().contains(":")).count();
    }

    @Test void searchNarrowsTheListAndARowHandsTheEntryOn() {
        List<ResourceDescriptor> chosen = new ArrayList<>();
        browse(chosen::add);
        assertEquals(3, rows());
        String tooltip = widget("minecraft:plains").tooltip().text().getString();
        assertTrue(tooltip.contains("minecraft:is_overworld") && tooltip.contains("example:tree"), tooltip);
        // Pressing "*" narrows the three rows to one.
        press("*");
        assertEquals(1, rows());
        press("example");
        // After pressing "example", the search text "des" leaves only the minecraft:desert row.
        replace(field(0), "des");
        assertEquals(1, rows());
        // The row hands its descriptor to the callback and closes the screen, leaving none because
        // the parent is null.
        press("minecraft:desert");
        assertEquals(List.of(new ResourceKey(BIOME, "minecraft:desert")), chosen.stream().map(ResourceDescriptor::key).toList());
        assertNull(client.screen());
    }

    @Test void aFailingCallbackShowsInTheStatus() throws ReflectiveOperationException {
        browse(entry -> { throw new IllegalStateException("Not allowed here"); });
        // The callback's exception is caught, so the browser stays open and shows its message.
        press("example:grove");
        assertEquals("Not allowed here", status(client.screen()));
    }
}
