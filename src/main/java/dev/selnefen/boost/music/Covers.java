/*
 * Loads cover images from URLs into cached textures. get returns a texture id when one is ready,
 * and otherwise starts a background fetch on a two-thread daemon pool. The fetch downloads the
 * image, crops it to a centred square, scales it, picks an accent colour and queues the pixels.
 * The next get call drains that queue into registered dynamic textures. The textures and accents
 * maps are only touched from get, upload and accent, never from the fetch threads. The cache keeps
 * at most 64 entries, releasing the least recently used.
 */
package dev.selnefen.boost.music;

import com.mojang.blaze3d.platform.NativeImage;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.hud.HudTheme;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class Covers {

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

	private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "Glint covers");
		t.setDaemon(true);
		return t;
	});

	private record Ready(String key, int[] argb, int size, int accent) {
	}

	private static final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
	private static final Set<String> pending = ConcurrentHashMap.newKeySet();
	/**
	 * Access order means each get moves the key to the end, so iteration starts at the least
	 * recently used entry.
	 */
	private static final Map<String, Identifier> textures = new LinkedHashMap<>(64, 0.75f, true);
	private static final Map<String, Integer> accents = new HashMap<>();
	private static int next;

	private Covers() {
	}

	public static Identifier get(String url, int size) {
		if (url == null || url.isEmpty()) return null;
		upload();
		// Each requested size is cached separately, e.g. the same URL at 64 and 128 px gives two
		// entries.
		String key = url + "#" + size;
		Identifier id = textures.get(key);
		// add returns false while a fetch for this key is already in progress or recently failed,
		// so at most one download per key runs at a time.
		if (id == null && pending.add(key)) {
			IO.execute(() -> fetch(url, size, key));
		}
		return id;
	}

	public static int accent(String url) {
		// The accent is read from the 128 px variant; -1 means it is not loaded yet.
		Integer a = accents.get(url + "#128");
		return a == null ? -1 : a;
	}

	private static void fetch(String url, int size, String key) {
		try {
			HttpResponse<byte[]> res = HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			// A non-200 reply queues nothing; the key is still released after the delay below.
			if (res.statusCode() != 200) return;
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(res.body()));
			if (img == null) return;
			// Crops the centre square: for a 300x200 image, side is 200 and the source spans x 50
			// to 250, y 0 to 200.
			int side = Math.min(img.getWidth(), img.getHeight());
			BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, size, size, (img.getWidth() - side) / 2, (img.getHeight() - side) / 2,
					(img.getWidth() + side) / 2, (img.getHeight() + side) / 2, null);
			g.dispose();
			// Pixels come back row-major as ARGB, so pixel (x, y) is at y * size + x.
			int[] px = scaled.getRGB(0, 0, size, size, null, 0, size);
			ready.add(new Ready(key, px, size, vivid(px)));
		} catch (Exception e) {
			SelneFenBoost.LOG.debug("Cover {} failed: {}", url, e.toString());
		} finally {
			// Keep the key blocked for a while so a failing cover is not refetched every frame;
			// the wait holds no download thread.
			CompletableFuture.delayedExecutor(15, TimeUnit.SECONDS).execute(() -> pending.remove(key));
		}
	}

	private static void upload() {
		Minecraft mc = Minecraft.getInstance();
		Ready r;
		while ((r = ready.poll()) != null) {
			NativeImage img = new NativeImage(r.size, r.size, false);
			for (int y = 0; y < r.size; y++)
				for (int x = 0; x < r.size; x++)
					img.setPixel(x, y, r.argb[y * r.size + x] | 0xFF000000);
			// The counter gives each upload a fresh id, so a re-fetched cover never collides with
			// a released one.
			Identifier id = Identifier.fromNamespaceAndPath("liteglowboost", "music/c" + (next++));
			mc.getTextureManager().register(id, new DynamicTexture(id::toString, img));
			textures.put(r.key, id);
			accents.put(r.key, r.accent);
			// Evicted entries release their texture and drop their accent.
			while (textures.size() > 64) {
				Iterator<Map.Entry<String, Identifier>> it = textures.entrySet().iterator();
				Map.Entry<String, Identifier> old = it.next();
				it.remove();
				mc.getTextureManager().release(old.getValue());
				accents.remove(old.getKey());
			}
		}
	}

	private static int vivid(int[] px) {
		long r = 0, g = 0, b = 0, n = 0;
		// Samples every 7th pixel; a 128 px cover has 16384 pixels, giving 2341 samples.
		for (int i = 0; i < px.length; i += 7) {
			int c = px[i];
			int rr = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
			// Saturated pixels weigh more in the average
			int w = 1 + (Math.max(rr, Math.max(gg, bb)) - Math.min(rr, Math.min(gg, bb))) / 16;
			r += rr * w;
			g += gg * w;
			b += bb * w;
			n += w;
		}
		// n is 0 only when the pixel array is empty.
		if (n == 0) return 0xFFBFFFA1;
		float[] hsv = HudTheme.toHsv((int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n));
		// Saturation is clamped to 0.35–0.7 and brightness to at least 0.85, so the accent is
		// neither dull nor dark.
		return HudTheme.hsv(hsv[0], Math.max(0.35f, Math.min(0.7f, hsv[1])), Math.max(0.85f, hsv[2]));
	}
}
