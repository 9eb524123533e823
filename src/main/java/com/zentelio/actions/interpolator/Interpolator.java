package com.zentelio.actions.interpolator;

/**
 * Maps an animation's linear progress (0 to 1) to the progress it shows.
 */
public interface Interpolator {
	public float getInterpolation(float input);

	/**
	 * A new instance with the same settings, so copied actions do not share one.
	 */
	public Interpolator copy();
}
