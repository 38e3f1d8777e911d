/*
 * Computes 10-band gain curves at octave centers from 31 Hz to 16 kHz from two signed levels:
 * dialogPlus drives the shelf tables and peak drives the peak tables. computeGains returns one
 * curve scaled by 9. computeBands returns the difference between two settings' curves. mixGains
 * adds two curves and clamps the sum to ±9. Results are 1 on success and -1 when the frequency
 * count isn't 10.
 */
package com.fennolor.apps.sbxconsole;

public final class EqualizerCurve {
	// for center frequency @ 31, 62, ... 16kHz
	private static float shelfScale = 10 / 9f;

	private static float[] lowShelfGains = 
	{
		0.47f * shelfScale, 
		0.41f * shelfScale, 
		0.20f * shelfScale, 
		0.04f * shelfScale,
		0.00f * shelfScale, 
		0.00f * shelfScale, 
		0.00f * shelfScale, 
		0.00f * shelfScale,
		0.00f * shelfScale, 
		0.00f * shelfScale 
	};
	

	private static float[] highShelfGains = 
	{
		1.00f * shelfScale, 
		0.90f * shelfScale, 
		0.60f * shelfScale, 
		0.28f * shelfScale,
		0.11f * shelfScale, 
		0.03f * shelfScale, 
		0.00f * shelfScale, 
		0.00f * shelfScale,
		0.00f * shelfScale, 
		0.00f * shelfScale 
	};

	/**
	 * With maxLimit 9 the strongest peak entry becomes 0.80 × 1.5151515 × 9 ≈ 10.9.
	 */
	private static float peakScale = 1.5151515f;

	
	private static float[] lowPeakGains = 
	{
		0.00f * peakScale, 
		0.00f * peakScale, 
		0.00f * peakScale, 
		0.00f * peakScale,
		0.01f * peakScale, 
		0.04f * peakScale, 
		0.11f * peakScale, 
		0.25f * peakScale,
		0.35f * peakScale, 
		0.41f * peakScale 
	};

	private static float[] highPeakGains = 
	{
		0.00f * peakScale, 
		0.00f * peakScale, 
		0.00f * peakScale, 
		0.01f * peakScale,
		0.04f * peakScale, 
		0.08f * peakScale, 
		0.19f * peakScale, 
		0.42f * peakScale,
		0.66f * peakScale, 
		0.80f * peakScale 
	};

	// center frequency @ 31, 62, ... 16kHz
	
	private static float[] bandFrequencies = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
	
	
	public static float[] defaultFrequencies = new float[] {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

	/**
	 * Levels up to 50 in magnitude scale the low table linearly from zero. From 50 up they blend
	 * from the low table toward the high one, and the sign of shelf is restored at the end.
	 * Example: shelf 75 at 31 Hz with alpha 0 gives f 0.5, so (0.522 + 1.111) / 2 ≈ 0.817.
	 */
	private static float interpolate(float[] low, float[] high, int shelf, int low_i, int high_i, float alpha) 
	{
		int level = shelf;
		if (level < 0) level = -level;
		
		float f;
		if (level <= 50)
		{
			f = (float) (level / 50.0f);
			f = low[low_i] * f * (1 - alpha)
					+ low[high_i] * f * (alpha);
		} 
		else
		{
			level -= 50;
			f = (float) (level / 50.0f);
			f = (low[low_i] * (1 - f) + high[low_i] * f) * (1 - alpha)
					+ (low[high_i] * (1 - f) + high[high_i] * f) * (alpha);
		}
		
		if (shelf < 0) f = -f;
		return f;
	}

	public static synchronized int computeBands(int dialogPlus, int peak, int dialogPlus1, int peak1, float[] bands) 
	{
		// Each band holds the second setting's gain minus the first.
		return computeDifference(dialogPlus, peak, 
				dialogPlus1, peak1, 
				defaultFrequencies, defaultFrequencies.length,
				bands, 9.0f);
	}

	private static int computeDifference(int dialogPlus, int peak, int dialogPlus1, int peak1, float frequencies [], int length, float[] bands, float maxLimit) 
	{
		int ret = 1;

		float[] gains = new float[10];
		float[] gains1 = new float[10];

		// Only the frequency count is checked; the output arrays must also hold 10 entries.
		if (length != 10)
		{
			ret = -1;
		} 
		else 
		{
			ret = computeCurve(dialogPlus, peak, frequencies, length, gains, maxLimit);
			if (ret != 1) 
			{
				ret = -1;
			} 
			else 
			{
				ret = computeCurve(dialogPlus1, peak1, frequencies, length, gains1, maxLimit);
				if (ret != 1) 
				{
					ret = -1;
				} 
				else 
				{
					for (int i = 0; i < length; ++i)
					{
						bands[i] = gains1[i] - gains[i];
					}
				}
			}
		}
		return ret;
	}

	public static synchronized int computeGains(int dialogPlus, int peak, float[] gains) 
	{
		return computeCurve(dialogPlus, peak, defaultFrequencies, defaultFrequencies.length, gains, 9.0f);
	}

	private static int computeCurve(int dialogPlus, int peak, float frequencies [], int length, float[] gains, float maxLimit) 
	{
		int ret = 1;

		for (int i = 0; i < length; ++i) 
		{
			final float freq = frequencies[i];

			// find low_i/high_i, where bandFrequencies[low_i] <= freq <= bandFrequencies[high_i]
			int low_i = 10;
			// Picks the first table band at or above freq as high_i and the one before as low_i,
			// clamped to 0..9. For 45 Hz that gives 31 and 62, alpha (45 - 31) / 31 ≈ 0.45. For
			// exact center frequencies above 31 Hz, alpha is 1, so the high_i entry is used alone.
			for (int k = 0; k < 10; ++k)
				if (bandFrequencies[k] >= freq) 
				{
					low_i = k;
					break;
				}
			
			int high_i = low_i;
			-- low_i;

			if (low_i < 0) low_i = 0;
			if (high_i >= 10) high_i = 9;

			float alpha = 0;
			if (low_i == high_i) 
			{
				alpha = 0;
			} 
			else
			{
				alpha = (freq - bandFrequencies[low_i]) / (bandFrequencies[high_i] - bandFrequencies[low_i]);
			}

			float g_dia = interpolate(lowShelfGains, highShelfGains, dialogPlus, low_i, high_i, alpha);
			float g_peak = interpolate(lowPeakGains, highPeakGains, peak, low_i, high_i, alpha);
			// Shelf and peak contributions are added, then scaled to the output range.
			gains[i] = maxLimit * (g_dia + g_peak);
		}

		return ret;
	}

	public static synchronized int mixGains(float[] g1, float[] g2, float[] out)
	{
		int ret = 1;

		// Loops over g1's length; g2 and out must be at least that long.
		for (int i = 0; i < g1.length; ++i) 
		{
			out[i] = g1[i] + g2[i];
			// Clamps the sum, so 6 + 5 = 11 becomes 9.
			if (out[i] > 9.0f)
			{
				out[i] = 9.0f;
			}
			else if(out[i] < -9.0f)
			{
				out[i] = -9.0f;
			}
		}

		return ret;
	}
}
