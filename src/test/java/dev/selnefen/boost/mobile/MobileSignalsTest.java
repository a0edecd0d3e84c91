/*
 * Checks that MobileSignals.read loads battery, charging and headroom from a key=value file into
 * Glint's static fields. It rereads the file only when its modification time changes.
 */
package dev.selnefen.boost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobileSignalsTest {

	@Test
	void readsTheFileAndSkipsItUntilItsMtimeChanges(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("signals");
		Files.writeString(file, "battery=73\ncharging=true\nheadroom=0.42\n");
		// The time is set by hand so the same value can be put back after the rewrite, whatever
		// the file system's clock resolution.
		FileTime first = FileTime.fromMillis(1_000_000);
		Files.setLastModifiedTime(file, first);
		MobileSignals.read(file);
		assertEquals(73, Glint.battery);
		assertTrue(Glint.charging);
		assertEquals(0.42f, Glint.headroom);

		Files.writeString(file, "battery=12\n");
		Files.setLastModifiedTime(file, first);
		MobileSignals.read(file);
		assertEquals(73, Glint.battery);

		// A new time makes the read happen. Keys missing from the file come back as false and -1.
		Files.setLastModifiedTime(file, FileTime.fromMillis(2_000_000));
		MobileSignals.read(file);
		assertEquals(12, Glint.battery);
		assertEquals(false, Glint.charging);
		assertEquals(-1f, Glint.headroom);
	}
}
