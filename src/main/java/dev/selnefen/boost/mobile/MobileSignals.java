package dev.selnefen.boost.mobile;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * Reads what the launcher reports from {@code .glint/signals}, lines of {@code battery=73},
 * {@code charging=true} and {@code headroom=0.42}; a missing line means unknown.
 */
public final class MobileSignals {

	private static long readMtime = -1;

	private MobileSignals() {
	}

	public static void tick(Minecraft mc) {
		if (Glint.MOBILE) read(Glint.dir().resolve("signals"));
	}

	/** Runs every tick, so the file is only read again when its modification time changes. */
	static void read(Path file) {
		try {
			long mtime = Files.getLastModifiedTime(file).toMillis();
			if (mtime == readMtime) return;
			readMtime = mtime;
			Properties p = new Properties();
			try (Reader r = Files.newBufferedReader(file)) {
				p.load(r);
			}
			Glint.battery = Integer.parseInt(p.getProperty("battery", "-1").trim());
			Glint.charging = Boolean.parseBoolean(p.getProperty("charging", "false").trim());
			// Android reports NaN where it has no headroom reading; that counts as unknown.
			float headroom = Float.parseFloat(p.getProperty("headroom", "-1").trim());
			Glint.headroom = Float.isFinite(headroom) ? headroom : -1;
		} catch (IOException | NumberFormatException e) {
			// No file yet or a bad value: the last reading stays until the file changes.
		}
	}
}
