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
		float speed = (downloaded-lastDLsize)*1000f/Math.max(diff,1);
		lastDLsize = downloaded;

		// Drops the sample being overwritten, keeping total equal to the sum of the 20 newest.
		total-=average[average_pos];
		total+=speed;
		average[average_pos++] = speed;
		if(average_pos==average.length) average_pos = 0;

		// Divides by 20 even before 20 samples exist, so early averages read low.
		speed_av = total/average.length;

		return speed_av;
	}
}
