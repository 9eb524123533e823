package com.zentelio.actions.interpolator;

/**
 * Reaches the end and bounces on it with shrinking hops (mode 1, ease out); any other mode
 * bounces on the start first (ease in).
 */
public class BounceInterpolator implements Interpolator {
	private int mode;

	public static BounceInterpolator $(int mode) {
		BounceInterpolator interpolator = new BounceInterpolator();
		interpolator.mode = mode;
		return interpolator;
	}

	/**
	 * A fall over the first 1/2.75 of the time, then hops of a quarter, a sixteenth and a
	 * sixty-fourth of the height.
	 */
	private static float out(float t) {
		// 7.5625 is 2.75 squared, so the first arc reaches exactly 1 at t = 1/2.75.
		final float k = 7.5625f;
		if (t < 1 / 2.75f)
			return k * t * t;
		if (t < 2 / 2.75f) {
			// Centred between 1/2.75 and 2/2.75: the hop dips to 0.75 there and meets 1 at both
			// ends.
			t -= 1.5f / 2.75f;
			return k * t * t + 0.75f;
		}
		if (t < 2.5f / 2.75f) {
			t -= 2.25f / 2.75f;
			return k * t * t + 0.9375f;
		}
		t -= 2.625f / 2.75f;
		return k * t * t + 0.984375f;
	}

	@Override
	public float getInterpolation(float t) {
		if (mode == 1)
			return out(t);
		// Mirrored in time and value, so the bounces fall on 0 and the curve still ends at 1.
		return 1 - out(1 - t);
	}

	@Override
	public Interpolator copy() {
		return $(mode);
	}
}
