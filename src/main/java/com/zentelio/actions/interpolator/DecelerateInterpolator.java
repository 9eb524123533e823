package com.zentelio.actions.interpolator;

/**
 * Starts fast and slows down: 1 - (1 - t)^(2 * factor), exactly 0 at 0 and 1 at 1.
 */
public class DecelerateInterpolator implements Interpolator {
	private float factor;

	public static DecelerateInterpolator $(float factor) {
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		interpolator.factor = factor;
		return interpolator;
	}

	@Override
	public float getInterpolation(float t) {
		// Example: factor 1 at t 0.5 gives 1 - 0.25 = 0.75. Factor 0 gives 0 everywhere.
		return (float) (1 - Math.pow(1 - t, 2 * factor));
	}

	@Override
	public Interpolator copy() {
		return $(factor);
	}
}
