package com.zalbevo.powernzb.utils;

/**
 * Moving average of download speed over the last 20 calls, in bytes per second if the input counts
 * bytes.
 */
public class AverageCalc
{
	long lastTime = 0;
	long lastDLsize = 0;
	float average[] = new float[20];
	int average_pos = 0;
	float speed_av = 0;
	float total = 0;

	public float newValue(long downloaded)
	{
		long now = System.currentTimeMillis();

		long diff = now - lastTime;
		lastTime = now;
		// A smaller count than last time is clamped so speed is never negative.
		if(downloaded < lastDLsize) downloaded = lastDLsize;
		// Integer division runs before the *1000, so 1500 bytes over 1000 ms gives 1000, not 1500;
		// diff of 0 throws ArithmeticException.
		float speed = ((downloaded-lastDLsize)/diff)*1000;
		lastDLsize = downloaded;

		total+=speed;
		average[average_pos++] = speed;
		if(average_pos==average.length) average_pos = 0;
		// Drops the slot that will be overwritten next, keeping total equal to the sum of the 19
		// newest samples.
		total-=average[average_pos];

		// Divides by 20 even before 20 samples exist, so early averages read low.
		speed_av = total/average.length;

		return speed_av;
	}
}
