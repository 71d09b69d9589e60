/*
 * Caches node preview images under a key built from a hash of the node's upstream graph and its
 * render settings, rendering misses on two background threads shared by every instance. Callers
 * run beginFrame each frame and then get for each display slot; get caps how many new renders
 * start per frame and, while one is pending, keeps returning the slot's last finished entry.
 * Workers only render, and every change to an entry is posted back through minecraft.execute.
 * Eviction goes least recently used first and skips entries that are still shown.
 */
package com.telvilia.client;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class PreviewCache {
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
		Thread thread = new Thread(task, "Telvilia preview");
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		return thread;
	});
	private static final AtomicInteger TEXTURES = new AtomicInteger();
	private static final int LIMIT = 96;

	private final GraphPreview provider;
	/**
	 * Access-ordered, so get and put move a key to the end and trim reaches the least recently
	 * used keys first.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>(32, 0.75F, true);
	/**
	 * Maps each slot to the key it wants now; concurrent because worker threads read it in their
	 * cancel check.
	 */
	private final Map<String, String> wanted = new ConcurrentHashMap<>();
	/**
	 * Last finished entry per slot; trim never evicts these.
	 */
	private final Map<String, Entry> shown = new HashMap<>();
	private final Map<String, String> hashes = new HashMap<>();
	private GraphDocument hashed;
	private int scheduledThisFrame;

	PreviewCache(GraphPreview provider) {
		this.provider = provider;
	}

	GraphPreview provider() {
		return provider;
	}

	/**
	 * Resets the per-frame render budget, and drops memoised hashes when a different document
	 * object arrives, compared by identity.
	 */
	void beginFrame(GraphDocument document) {
		scheduledThisFrame = 0;
		if (document != hashed) {
			hashed = document;
			hashes.clear();
		}
	}

	Entry get(String slot, GraphDocument document, String node, String output, String mode, long seed, int width,
			int height, double extent, int budget) {
		// A graph that fails to hash still gets a stable key, so its failure is rendered and
		// cached like any other preview.
		String hash = hashes.computeIfAbsent(node, id -> {
			try {
				return GraphJson.computationHash(document.withOutput(id));
			} catch (RuntimeException error) {
				return "invalid:" + id;
			}
		});
		String key = hash + "|" + node + "|" + output + "|" + mode + "|" + seed + "|" + width + "x" + height + "|"
				+ extent;
		Entry entry = entries.get(key);
		// Proceeds when a live cached entry exists or budget remains; with budget 2, a third
		// uncached request in one frame falls through and returns the slot's shown entry, possibly
		// null, leaving wanted unchanged.
		if (entry != null && !entry.abandoned || scheduledThisFrame < budget) {
			// Recording the key first makes older renders for this slot see themselves as
			// cancelled.
			wanted.put(slot, key);
			if (entry == null || entry.abandoned) {
				scheduledThisFrame++;
				entry = new Entry(key);
				entries.put(key, entry);
				schedule(slot, entry,
						new GraphPreview.Request(document.upstream(node), node, output, mode, seed, width, height,
						extent, () -> false));
				trim();
			}
			if (entry.done) {
				shown.put(slot, entry);
				return entry;
			}
			Entry previous = shown.get(slot);
			// Until the new entry finishes, the slot keeps its previous image; only a slot with
			// nothing shown gets the pending entry.
			return previous == null ? entry : previous;
		}
		return shown.get(slot);
	}

	Entry shown(String slot) {
		return shown.get(slot);
	}

	boolean pending(String slot) {
		String key = wanted.get(slot);
		Entry entry = key == null ? null : entries.get(key);
		return entry != null && !entry.done;
	}

	private void schedule(String slot, Entry entry, GraphPreview.Request request) {
		class_310 minecraft = class_310.method_1551();
		String key = entry.key;
		// Cancelled on interrupt or once the slot wants another key; getOrDefault treats a slot
		// missing from wanted, as after release, as still wanting this key.
		GraphPreview.Request guarded = new GraphPreview.Request(request.graph(), request.node(), request.output(),
				request.mode(), request.seed(), request.width(), request.height(), request.extent(),
				() -> Thread.currentThread().isInterrupted() || !key.equals(wanted.getOrDefault(slot, key)));
		WORKERS.execute(() -> {
			// A render cancelled before it starts is marked abandoned unless done, so a later get
			// schedules it again.
			if (guarded.cancelled().getAsBoolean()) {
				minecraft.execute(() -> entry.abandoned = !entry.done);
				return;
			}
			GraphPreview.Image image = null;
			String error = null;
			try {
				image = provider.render(guarded);
			} catch (Throwable failure) {
				error = GraphEditorScreen.message(failure);
			}
			GraphPreview.Image result = image;
			String message = error;
			minecraft.execute(() -> {
				if (guarded.cancelled().getAsBoolean() && result == null) {
					entry.abandoned = true;
					return;
				}
				entry.finish(result, message);
			});
		});
	}

	private void trim() {
		Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
		// Stops once size is back at LIMIT or every key has been visited, so the map can stay
		// above LIMIT when the remaining entries are all shown.
		while (entries.size() > LIMIT && iterator.hasNext()) {
			Entry oldest = iterator.next().getValue();
			if (shown.containsValue(oldest)) {
				continue;
			}
			oldest.release();
			iterator.remove();
		}
	}

	/**
	 * A finish that arrives later for a released entry only marks it done and uploads nothing.
	 */
	void release() {
		entries.values().forEach(Entry::release);
		entries.clear();
		shown.clear();
		wanted.clear();
		hashes.clear();
		hashed = null;
	}

	static final class Entry {
		final String key;
		boolean done;
		boolean abandoned;
		class_2960 texture;
		int width;
		int height;
		class_2561 caption = class_2561.method_43473();
		String error;
		private boolean released;

		Entry(String key) {
			this.key = key;
		}

		boolean ready() {
			return this.done && this.texture != null;
		}

		private void finish(GraphPreview.Image image, String message) {
			this.done = true;
			if (this.released) {
				return;
			}
			if (image == null) {
				this.error = message == null ? "Preview failed" : message;
				return;
			}
			this.width = image.width();
			this.height = image.height();
			this.caption = image.caption();
			int[] pixels = image.argb();
			class_1011 upload = new class_1011(class_1011.class_1012.field_4997, this.width, this.height, false);
			for (int y = 0; y < this.height; y++) {
				for (int x = 0; x < this.width; x++) {
					// Pixels are row-major; for example 0xFF112233 becomes 0xFF332211.
					int argb = pixels[y * this.width + x];
					// Swap the red and blue channels for the native image layout.
					upload.method_4305(x, y, (argb & 0xff00ff00) | (argb & 0xff) << 16 | (argb >>> 16 & 0xff));
				}
			}
			this.texture = class_2960.method_60655("telvilia", "preview/" + TEXTURES.incrementAndGet());
			class_310.method_1551().method_1531().method_4616(this.texture, new class_1043(upload));
		}

		private void release() {
			this.released = true;
			if (this.texture != null) {
				class_310.method_1551().method_1531().method_4615(this.texture);
				this.texture = null;
			}
		}
	}
}
