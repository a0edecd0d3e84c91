/*
 * Keeps the last 512 frame times in a ring buffer. Each frame start measures the gap since the
 * previous one, stores it and forwards it to the stutter log. The 1% low figure is recomputed at
 * most once a second, and only after more than 50 samples. reset clears the buffer and timing
 * state.
 */
package dev.selnefen.boost.monitor;

import java.util.Arrays;

public final class FrameMonitor {

	private static final int SIZE = 512;
	private static final float[] frames = new float[SIZE];
	private static final float[] scratch = new float[SIZE];
	private static int index;
	private static int count;
	private static long lastNanos;
	private static float onePercentLow = 0f;
	private static long lastLowCalc = 0;

	private FrameMonitor() {
	}

	public static void onFrameStart() {
		long now = System.nanoTime();
		if (lastNanos != 0) {
			float ms = (now - lastNanos) / 1_000_000f;
			frames[index] = ms;
			// Wraps to 0 after slot 511, overwriting the oldest sample.
			index = (index + 1) % SIZE;
			if (count < SIZE) count++;
			StutterLog.onFrame(ms);
		}
		lastNanos = now;
	}

	public static float onePercentLowFps() {
		long now = System.currentTimeMillis();
		if (now - lastLowCalc > 1000 && count > 50) {
			lastLowCalc = now;
			// Before the buffer fills, slots 0 to count - 1 are exactly the written ones, because
			// index starts at 0.
			System.arraycopy(frames, 0, scratch, 0, count);
			Arrays.sort(scratch, 0, count);
			int n = Math.max(1, (int) Math.ceil(count * 0.01));
			float sum = 0;
			for (int i = count - n; i < count; i++) sum += scratch[i];
			onePercentLow = sum > 0 ? 1000f * n / sum : 0f;
		}
		return onePercentLow;
	}

	public static float recentMs(int offset) {
		if (offset >= count) return 0;
		// Offset 0 is the newest sample; adding SIZE keeps the index non-negative when it wraps
		// below 0.
		return frames[(index - 1 - offset + SIZE) % SIZE];
	}

	public static void reset() {
		count = 0;
		index = 0;
		lastNanos = 0;
		onePercentLow = 0f;
		lastLowCalc = 0;
	}
}
