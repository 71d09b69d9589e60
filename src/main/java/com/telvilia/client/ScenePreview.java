/*
 * Builds a 3D preview in two stages: sampling a scene for one graph, node, output, source, seed
 * and extent on a single sampler thread, then rendering a camera view of that scene to pixels on a
 * single render thread. frame is called repeatedly; it starts whichever stage is missing and
 * returns the latest uploaded texture with a pending flag. Only one key is wanted at a time and at
 * most one view renders at once, so camera moves during a render are taken up by a later call.
 * Worker results are applied through minecraft.execute.
 */
package com.telvilia.client;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class ScenePreview {
	private static final ExecutorService SAMPLER = worker("Telvilia 3D sampler");
	private static final ExecutorService RENDERER = worker("Telvilia 3D view");
	private static final AtomicInteger TEXTURES = new AtomicInteger();
	private static final int SCENES = 6;

	private final GraphPreview provider;
	private final Map<String, SceneEntry> scenes = new LinkedHashMap<>(8, 0.75F, true);
	private final Map<String, String> hashes = new HashMap<>();
	private GraphDocument hashed;
	/**
	 * Read by the sampler's cancel check, so a sample for an older key stops once frame asks for a
	 * newer one.
	 */
	private volatile String wanted;
	private String requestedView;
	private String shownView;
	private boolean rendering;
	private class_1043 texture;
	private class_2960 location;
	private int textureWidth;
	private int textureHeight;
	private class_2561 caption = class_2561.method_43473();
	private String error;
	/**
	 * Read on the render thread as the render's cancel signal.
	 */
	private volatile boolean released;

	ScenePreview(GraphPreview provider) {
		this.provider = provider;
	}

	private static ExecutorService worker(String name) {
		return Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, name);
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			return thread;
		});
	}

	record Frame(class_2960 location, int width, int height, class_2561 caption, String error, boolean pending) {
	}

	Frame frame(GraphDocument document, String node, String output, String source, long seed, double extent,
			GraphPreview.Camera camera, int width, int height, boolean interactive) {
		// Clearing the flag lets a preview that was released start new work when used again.
		this.released = false;
		if (document != this.hashed) {
			this.hashed = document;
			this.hashes.clear();
		}
		// A null node hashes the whole document under the reserved id "\0world".
		String hash = this.hashes.computeIfAbsent(node == null ? "\0world" : node, id -> {
			try {
				return GraphJson.computationHash(node == null ? document : document.withOutput(id));
			} catch (RuntimeException failure) {
				return "invalid:" + id;
			}
		});
		// Camera and size stay out of this key, so moving the camera reuses the sampled scene.
		String key = hash + "|" + node + "|" + output + "|" + source + "|" + seed + "|" + extent;
		this.wanted = key;
		SceneEntry scene = this.scenes.get(key);
		if (scene == null || scene.abandoned) {
			scene = new SceneEntry(key);
			this.scenes.put(key, scene);
			sample(scene, new GraphPreview.SceneRequest(node == null ? document : document.upstream(node), node,
					output, source, seed, extent, () -> false));
			trim();
		}
		if (scene.done && scene.scene != null) {
			// Outside interactive mode the scale is method_4495 rounded and clamped to 1..2; 1.5
			// rounds to 2 and 3 clamps to 2.
			int scale = interactive ? 1 : Math.clamp(Math.round(class_310.method_1551().method_22683()
					.method_4495()), 1, 2);
			// While the camera moves, render at native resolution without supersampling.
			int supersample = interactive ? 1 : 2;
			String view = key + "|" + camera + "|" + width + "x" + height + "|" + scale + "|" + supersample;
			// Requesting only when idle skips intermediate views; the first call after a render
			// ends sends the latest one.
			if (!view.equals(this.requestedView) && !this.rendering) {
				render(scene, view, camera, Math.max(1, width * scale), Math.max(1, height * scale), supersample);
			}
			this.error = null;
		} else if (scene.done) {
			this.error = scene.error;
		}
		// Current when sampling failed, or when the shown view is the requested one and belongs to
		// this key; until then the returned texture may still show an older view or scene.
		boolean current = scene.done && (scene.scene == null || this.shownView != null && this.shownView.equals(
				this.requestedView) && this.requestedView.startsWith(key + "|"));
		return new Frame(this.location, this.textureWidth, this.textureHeight, this.caption,
				scene.done ? this.error : null, !current);
	}

	private void sample(SceneEntry entry, GraphPreview.SceneRequest request) {
		class_310 minecraft = class_310.method_1551();
		String key = entry.key;
		// Cancelled on interrupt or once frame has asked for a different key.
		GraphPreview.SceneRequest guarded = new GraphPreview.SceneRequest(request.graph(), request.node(),
				request.output(), request.source(), request.seed(), request.extent(),
				() -> Thread.currentThread().isInterrupted() || !key.equals(this.wanted));
		SAMPLER.execute(() -> {
			if (guarded.cancelled().getAsBoolean()) {
				minecraft.execute(() -> entry.abandoned = !entry.done);
				return;
			}
			GraphPreview.Scene result = null;
			String message = null;
			try {
				result = this.provider.scene(guarded);
			} catch (Throwable failure) {
				message = GraphEditorScreen.message(failure);
			}
			GraphPreview.Scene scene = result;
			String failure = message;
			minecraft.execute(() -> {
				// A cancelled sample with no scene is marked abandoned so frame samples it again
				// when that key is wanted.
				if (scene == null && guarded.cancelled().getAsBoolean()) {
					entry.abandoned = true;
					return;
				}
				entry.done = true;
				entry.scene = scene;
				entry.error = scene == null ? (failure == null ? "Preview failed" : failure) : null;
			});
		});
	}

	private void render(SceneEntry entry, String view, GraphPreview.Camera camera, int width, int height,
			int supersample) {
		class_310 minecraft = class_310.method_1551();
		// Set before dispatch so later frame calls with the same view do not queue it again.
		this.requestedView = view;
		this.rendering = true;
		GraphPreview.Scene scene = entry.scene;
		RENDERER.execute(() -> {
			int[] pixels = null;
			String failure = null;
			try {
				pixels = scene.render(camera, width, height, supersample, () -> this.released);
			} catch (Throwable error) {
				failure = GraphEditorScreen.message(error);
			}
			int[] result = pixels;
			String message = failure;
			minecraft.execute(() -> {
				// Cleared even after release, so a later frame can start a new render.
				this.rendering = false;
				if (this.released) {
					return;
				}
				// A missing or wrongly sized pixel array counts as failure; clearing the scene
				// makes frame report entry.error instead of rendering again.
				if (result == null || result.length != width * height) {
					entry.error = message == null ? "Preview failed" : message;
					entry.scene = null;
					return;
				}
				upload(result, width, height);
				this.shownView = view;
				this.caption = scene.caption();
			});
		});
	}

	private void upload(int[] argb, int width, int height) {
		// The texture is reused while the size stays the same; a new size replaces it under a new
		// location.
		if (this.texture == null || this.textureWidth != width || this.textureHeight != height) {
			releaseTexture();
			this.texture = new class_1043(new class_1011(class_1011.class_1012.field_4997, width, height, false));
			this.location = class_2960.method_60655("telvilia", "scene/" + TEXTURES.incrementAndGet());
			class_310.method_1551().method_1531().method_4616(this.location, this.texture);
			this.textureWidth = width;
			this.textureHeight = height;
		}
		class_1011 image = this.texture.method_4525();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = argb[y * width + x];
				// Swap the red and blue channels for the native image layout.
				image.method_4305(x, y, (color & 0xFF00FF00) | (color & 0xFF) << 16 | (color >>> 16 & 0xFF));
			}
		}
		this.texture.method_4524();
	}

	/**
	 * Access order puts the least recently used scenes first, and they are dropped until six
	 * remain; scenes hold no textures, so nothing else is freed.
	 */
	private void trim() {
		Iterator<Map.Entry<String, SceneEntry>> iterator = this.scenes.entrySet().iterator();
		while (this.scenes.size() > SCENES && iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	void release() {
		// Running workers are not stopped; the flag ends renders through their cancel signal and
		// makes their results be dropped.
		this.released = true;
		this.scenes.clear();
		this.hashes.clear();
		this.hashed = null;
		this.wanted = null;
		this.requestedView = null;
		this.shownView = null;
		releaseTexture();
	}

	private void releaseTexture() {
		if (this.location != null) {
			class_310.method_1551().method_1531().method_4615(this.location);
		}
		this.texture = null;
		this.location = null;
		this.textureWidth = 0;
		this.textureHeight = 0;
	}

	private static final class SceneEntry {
		final String key;
		boolean done;
		boolean abandoned;
		GraphPreview.Scene scene;
		String error;

		SceneEntry(String key) {
			this.key = key;
		}
	}
}
