/*
 * Lets the user pick one catalog descriptor from a paged, searchable list. The list holds the
 * catalog entries that pass the caller's filter, narrowed by a namespace cycle and a search query,
 * and stays cached in filtered until a change sets it to null. Init builds a fixed column of row
 * buttons; each render fills them from the current page and rebuilds a button's tooltip only when
 * its descriptor changes. Clicking a row hands its descriptor to select and returns to the parent
 * screen, or shows the exception from select in the footer.
 */
package com.telvilia.client;

import com.telvilia.api.resource.ResourceCatalog;
import com.telvilia.api.resource.ResourceDescriptor;
import com.telvilia.api.resource.ResourceKey;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class ResourceBrowserScreen extends class_437 {
	private static final int HEADER = 28;
	private static final int BAR = 28;
	private static final int LIST_TOP = HEADER + BAR + 6;
	private static final int PITCH = 20;

	private final class_437 parent;
	private final ResourceCatalog catalog;
	private final Predicate<ResourceDescriptor> filter;
	private final Consumer<ResourceDescriptor> select;
	/**
	 * Sorted distinct namespaces of the filtered catalog; namespace index 0 means all, and index i
	 * selects namespaces.get(i - 1).
	 */
	private final List<String> namespaces;
	private String query = "";
	private int namespace;
	private int page;
	private int rows;
	private List<ResourceDescriptor> filtered;
	private class_2561 status = class_2561.method_43473();
	/**
	 * Identity map from each row button to the descriptor its tooltip was built for.
	 */
	private final Map<class_4185, ResourceDescriptor> displayed = new IdentityHashMap<>();

	public ResourceBrowserScreen(class_437 parent, ResourceCatalog catalog, Predicate<ResourceDescriptor> filter,
			Consumer<ResourceDescriptor> select) {
		super(GraphEditorScreen.text("resources"));
		this.parent = parent;
		this.catalog = catalog;
		this.filter = filter;
		this.select = select;
		this.namespaces = catalog.entries().stream().filter(filter).map(entry -> entry.key().namespace()).distinct()
				.sorted().toList();
	}

	private List<ResourceDescriptor> entries() {
		if (this.filtered != null) {
			return this.filtered;
		}
		// The trimmed, lower-cased query is matched as a substring of id, registry and tags joined
		// by spaces, so an empty query keeps every entry.
		String search = this.query.toLowerCase(Locale.ROOT).trim();
		this.filtered = this.catalog.entries().stream().filter(this.filter)
				.filter(entry -> this.namespace == 0
						|| entry.key().namespace().equals(this.namespaces.get(this.namespace - 1)))
				.filter(entry -> (entry.key().id() + " " + entry.key().registry() + " " + entry.tags())
						.toLowerCase(Locale.ROOT).contains(search)).toList();
		return this.filtered;
	}

	private int pages() {
		// Ceiling division with at least one page: 45 entries at 8 rows gives (45 + 7) / 8 = 6,
		// and an empty list still gives 1.
		return Math.max(1, (entries().size() + this.rows - 1) / this.rows);
	}

	@Override
	protected void method_25426() {
		// The buttons are built again below, so mappings held for the old button objects are
		// dropped.
		this.displayed.clear();
		// For example field_22790 of 260 gives (260 - 62 - 28 - 6) / 20 = 8 rows, and never fewer
		// than 1.
		this.rows = Math.max(1, (this.field_22790 - LIST_TOP - HEADER - 6) / PITCH);
		int namespaceWidth = Math.clamp(this.field_22789 / 4, 80, 140);
		class_342 search = new TelviliaUi.TextField(this.field_22793, 12, HEADER + 8,
				this.field_22789 - 36 - namespaceWidth, 18, GraphEditorScreen.text("search"));
		search.method_1880(256);
		search.method_1852(this.query);
		search.method_47404(GraphEditorScreen.text("search"));
		search.method_1863(value -> {
			this.query = value;
			this.page = 0;
			this.filtered = null;
		});
		method_37063(search);
		method_37063(TelviliaUi.button(class_2561.method_43470(
				this.namespace == 0 ? "*" : this.namespaces.get(this.namespace - 1)), button -> {
			// With two namespaces the index runs 0, 1, 2, then back to 0 for all.
			this.namespace = (this.namespace + 1) % (this.namespaces.size() + 1);
			this.page = 0;
			this.filtered = null;
			method_41843();
		}).bounds(this.field_22789 - 12 - namespaceWidth, HEADER + 8, namespaceWidth, 18).build());
		for (int row = 0; row < this.rows; row++) {
			int index = row;
			method_37063(TelviliaUi.button(class_2561.method_43473(), ignored -> {
				List<ResourceDescriptor> entries = entries();
				// The row's index in the whole list; a click past the end of the list does
				// nothing.
				int selected = this.page * this.rows + index;
				if (selected < entries.size()) {
					try {
						this.select.accept(entries.get(selected));
						field_22787.method_1507(this.parent);
					} catch (RuntimeException error) {
						this.status = class_2561.method_43470(GraphEditorScreen.message(error));
					}
				}
			}).bounds(12, LIST_TOP + row * PITCH, this.field_22789 - 24, PITCH - 2).alignLeft().build());
		}
		int buttonY = this.field_22790 - BAR + (BAR - 18) / 2;
		method_37063(TelviliaUi.button(class_2561.method_43470("<"), ignored -> this.page = Math.max(0, this.page - 1))
				.bounds(8, buttonY, 20, 18).build());
		method_37063(TelviliaUi.button(class_2561.method_43470(">"), ignored -> {
			// Advances only when the next page would start before the end of the list.
			if ((this.page + 1) * this.rows < entries().size()) {
				this.page++;
			}
		}).bounds(30, buttonY, 20, 18).build());
		int backWidth = Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
		method_37063(TelviliaUi.button(GraphEditorScreen.text("back"), ignored -> method_25419())
				.bounds(this.field_22789 - 8 - backWidth, buttonY, backWidth, 18).build());
	}

	@Override
	public void method_25420(class_332 graphics, int x, int y, float tick) {
		TelviliaUi.background(graphics, this.field_22789, this.field_22790);
		TelviliaUi.header(graphics, this.field_22793, this.field_22785, this.field_22789, HEADER);
		TelviliaUi.footer(graphics, this.field_22789, this.field_22790, BAR);
	}

	@Override
	public void method_25394(class_332 graphics, int x, int y, float tick) {
		List<ResourceDescriptor> values = entries();
		// Pulls the page back into range after the list shrinks; with 10 results and 8 rows, page
		// 3 clamps to 1.
		this.page = Math.clamp(this.page, 0, Math.max(0, (values.size() - 1) / this.rows));
		// The search field is not a class_4185, so index 0 here is the namespace button and the
		// row buttons follow from index 1 in the order they were added.
		List<class_4185> buttons = method_25396().stream().filter(class_4185.class::isInstance)
				.map(class_4185.class::cast).toList();
		for (int row = 0; row < this.rows; row++) {
			class_4185 button = buttons.get(row + 1);
			int index = this.page * this.rows + row;
			button.field_22764 = index < values.size();
			if (button.field_22764) {
				ResourceDescriptor entry = values.get(index);
				button.method_25355(class_2561.method_43470(entry.key().id()));
				// put returns the previous descriptor, so detail and tooltip are rebuilt only when
				// this button now shows a different object.
				if (this.displayed.put(button, entry) != entry) {
					// The detail is the registry's last path segment, such as "biome" from
					// "minecraft:worldgen/biome", or the whole registry when it has no slash.
					String registry = entry.key().registry();
					((TelviliaUi.FlatButton) button).setDetail(
							class_2561.method_43470(registry.substring(registry.lastIndexOf('/') + 1)));
					// The tooltip lists at most eight tags, dependencies and users, gives the full
					// user count, and cuts a diagnostic to 300 characters.
					Set<ResourceKey> used = this.catalog.usedBy(entry.key(), "minecraft:worldgen/biome");
					button.method_47400(class_7919.method_47407(class_2561.method_43470(registry + "\n"
							+ entry.tags().stream().limit(8).toList() + "\nDependencies: "
							+ entry.dependencies().stream().limit(8).toList() + "\nUsed by (" + used.size() + "): "
							+ used.stream().limit(8).toList() + (entry.diagnostic().isEmpty() ? ""
							: "\n" + entry.diagnostic().substring(0, Math.min(300, entry.diagnostic().length()))))));
				}
			}
		}
		super.method_25394(graphics, x, y, tick);
		if (values.isEmpty()) {
			TelviliaUi.text(graphics, this.field_22793, GraphEditorScreen.text("no_results"), 14, LIST_TOP + 5,
					this.field_22789 - 28, TelviliaUi.DIM);
		}
		int textY = this.field_22790 - BAR + (BAR - 8) / 2;
		String pageText = (this.page + 1) + " / " + pages();
		graphics.method_51433(this.field_22793, pageText, 58, textY, TelviliaUi.MUTED, false);
		int textX = 68 + this.field_22793.method_1727(pageText);
		// Matches the back button's left edge from init, so the status text ends 8 pixels before
		// it.
		int backLeft = this.field_22789 - 8
				- Math.max(64, this.field_22793.method_27525(GraphEditorScreen.text("back")) + 20);
		// A non-empty status from a failed selection takes the place of the results count, in the
		// error colour.
		boolean failed = !this.status.getString().isEmpty();
		TelviliaUi.text(graphics, this.field_22793, failed ? this.status :
				GraphEditorScreen.text("results", values.size()), textX, textY, backLeft - textX - 8,
				failed ? TelviliaUi.ERROR : TelviliaUi.DIM);
	}

	@Override
	public void method_25419() {
		this.field_22787.method_1507(this.parent);
	}
}
