package com.zalbevo.powernzb.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The speed average the Home screen and the notification show. */
public class AverageCalcTest {

	@Test
	public void averageOfTwentySamplesKeepsFractions() {
		AverageCalc calc = new AverageCalc();
		long got = 0;
		float av = 0;
		for (int n = 0; n < 20; n++) {
			// Moved back 1000 ms before each sample, so every step reads as 1500 bytes in one
			// second.
			calc.lastTime = System.currentTimeMillis() - 1000;
			av = calc.newValue(got += 1500);
		}
		assertEquals(1500, av, 3);
	}
}
