package com.valtavik.imageSelector;

import android.os.SystemClock;

/**
 * Helper functions for common mathematical operations NOT implemented by android.util.FloatMath. Not
 * actually meant as a wrapper for java.lang.Math.
 */
public class MathUtils
{
	/**
	 * Linearly interpolates between <code>v0</code> and <code>v1</code>. In other words, returns
	 * <code>alpha*v1 + (1-alpha)*v0</code>.
	 */
	public static float lerp(float v0, float v1, float alpha)
	{
		// Alpha outside [0, 1] extrapolates; e.g. lerp(10, 20, 0.25f) is 12.5.
		return v0 + alpha * (v1 - v0);
	}

	public static double lerp(double v0, double v1, double alpha)
	{
		return v0 + alpha * (v1 - v0);
	}

	public static long lerp(long v0, long v1, float alpha)
	{
		// The sum is computed in float, so results are exact only while values fit float's 24-bit
		// mantissa, about 16.7 million.
		return roundLong(v0 + alpha * (v1 - v0));
	}

	public static long lerp(long v0, long v1, double alpha)
	{
		return Math.round(v0 + alpha * (v1 - v0));
	}

	public static int lerp(int v0, int v1, float alpha)
	{
		// Rounds half up: lerp(0, 3, 0.5f) is 1.5, giving 2.
		return Math.round(v0 + alpha * (v1 - v0));
	}

	/**
	 * Linearly interpolates between two vectors. As with {@link #lerp(float, float, float)},
	 * <code>m0</code> will be replaced with the result. The arrays must have the same number of
	 * elements.
	 * 
	 * @param m0
	 *            one of the input matrices (modified to be the result)
	 * @param m1
	 *            one of the input matrices (not modified)
	 * @param alpha
	 *            interpolation factor in the interval [0, 1]
	 */
	public static void lerp(float[] m0, float[] m1, float alpha)
	{
		// m1 must be at least as long as m0, or indexing throws.
		int n = m0.length;
		for (int i = 0; i < n; i++)
		{
			m0[i] += alpha * (m1[i] - m0[i]);
		}
	}

	/**
	 * Linearly interpolates between two vectors. As with {@link #lerp(float, float, float)},
	 * <code>result</code> will be replaced with the result.
	 * 
	 * @param result
	 *            the result matrix
	 * @param m0
	 *            one of the input matrices (not modified)
	 * @param m1
	 *            one of the input matrices (not modified)
	 * @param alpha
	 *            interpolation factor in the interval [0, 1]
	 */
	public static void lerp(float[] result, float[] m0, float[] m1, float alpha)
	{
		// Length comes from result; m0 and m1 must be at least that long.
		int n = result.length;
		for (int i = 0; i < n; i++)
		{
			result[i] = m0[i] + alpha * (m1[i] - m0[i]);
		}
	}

	/**
	 * Clamps a float value.
	 * 
	 * @param value
	 *            float value
	 * @param min
	 *            float acceptable minimum, inclusive
	 * @param max
	 *            float acceptable maximum, inclusive
	 */
	public static float clamp(float value, float min, float max)
	{
		// A NaN value fails both tests and comes back unchanged; if min exceeds max, values below
		// min give min and all others give max.
		return value < min ? min : value > max ? max : value;
	}

	public static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}

	public static long clamp(long value, long min, long max)
	{
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Determines where to seek to on an animation keyframe. The animation will trigger once after
	 * the animation time has passed.
	 * 
	 * @param startTime
	 *            the elapsed realtime millis when the animation started
	 * @param duration
	 *            the duration in milliseconds
	 */
	public static float getAnimAlpha(long startTime, long duration)
	{
		long value = SystemClock.elapsedRealtime() - startTime;
		// A start in the future gives 0, and a zero duration gives 1 rather than dividing by zero.
		return (value < 0L ? 0.0f : value >= duration ? 1.0f : (float) value / (float) duration);
	}

	/**
	 * Determines where to seek to on a looping animation keyframe. The animation will trigger
	 * periodically after the period has passed.
	 * 
	 * @param startTime
	 *            the elapsed realtime millis when the animation started
	 * @param period
	 *            the period durations in milliseconds
	 */
	public static float getPeriodicAnimAlpha(long startTime, long period)
	{
		// Period must be nonzero, or the long remainder throws ArithmeticException; e.g. 2500 ms
		// elapsed with period 1000 gives 0.5.
		return (float) ((SystemClock.elapsedRealtime() - startTime) % period) / (float) period;
	}

	/**
	 * Returns the linear interpolation between two ARGB-encoded colors, interpolating each
	 * 8-bit channel separately.
	 */
	public static int interpolateColor(int prev, int curr, float alpha)
	{
		int prevA = (prev >> 0) & 0xFF;
		int prevB = (prev >> 8) & 0xFF;
		int prevG = (prev >> 16) & 0xFF;
		int prevR = (prev >> 24) & 0xFF;
		int currA = (curr >> 0) & 0xFF;
		int currB = (curr >> 8) & 0xFF;
		int currG = (curr >> 16) & 0xFF;
		int currR = (curr >> 24) & 0xFF;
		float inverseAlpha = 1f - alpha;
		int interA = (int) (prevA * inverseAlpha + currA * alpha);
		int interB = (int) (prevB * inverseAlpha + currB * alpha);
		int interG = (int) (prevG * inverseAlpha + currG * alpha);
		int interR = (int) (prevR * inverseAlpha + currR * alpha);
		// Each byte is blended alone and written back to its own position, so any byte order
		// survives; channels truncate, e.g. 0 and 255 at 0.5 give 127.
		return interA | (interB << 8) | (interG << 16) | (interR << 24);
	}

	public static long roundLong(float f)
	{
		// f != f holds only for NaN, which maps to 0; halves round up, so -2.5 gives -2.
		return f != f ? 0 : (long) Math.floor(f + 0.5f);
	}

}
