/*
 * Tests ThermalGovernor's FPS cap, where 0 means no cap. The cap steps down by 5 while the first
 * argument is high, holds for a middle value, rises by 5 when it is low, and stops at a floor of
 * 30.
 */
package dev.selnefen.boost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThermalGovernorTest {

	@BeforeEach
	void clear() {
		// The governor keeps static state, so each test starts from reset.
		ThermalGovernor.reset();
	}

	@Test
	void capStepsDownWhileHotHoldsBetweenAndLiftsWhenCool() {
		ThermalGovernor.step(0.5f, 60);
		assertEquals(0, ThermalGovernor.cap());
		ThermalGovernor.step(0.9f, 60);
		assertEquals(55, ThermalGovernor.cap());
		ThermalGovernor.step(0.9f, 55);
		assertEquals(50, ThermalGovernor.cap());
		ThermalGovernor.step(0.8f, 50);
		assertEquals(50, ThermalGovernor.cap());
		ThermalGovernor.step(0.5f, 50);
		assertEquals(55, ThermalGovernor.cap());
		ThermalGovernor.step(0.5f, 55);
		assertEquals(0, ThermalGovernor.cap());
	}

	@Test
	void capStopsAtTheFloorAndResetLiftsIt() {
		// Worked: 55, 50, 45, 40, 35, 30 takes six hot steps even though the FPS passed stays 60;
		// the other fourteen leave it at 30.
		for (int i = 0; i < 20; i++) ThermalGovernor.step(1f, 60);
		assertEquals(30, ThermalGovernor.cap());
		ThermalGovernor.reset();
		assertEquals(0, ThermalGovernor.cap());
		ThermalGovernor.step(0.5f, 60);
		assertEquals(0, ThermalGovernor.cap());
	}
}
