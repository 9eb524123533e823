package com.zentelio.actions.interpolator;

/**
 * Overshoots the end by an amount and comes back (mode 1, ease out); any other mode first pulls
 * back below the start (ease in).
 */
public class BackInterpolator implements Interpolator {
	private int mode;
	private float amount;

	public static BackInterpolator $(int mode, float amount) {
		BackInterpolator interpolator = new BackInterpolator();
		interpolator.mode = mode;
		interpolator.amount = amount;
		return interpolator;
	}

	@Override
	public float getInterpolation(float t) {
		if (mode == 1) {
			t -= 1;
			// For any amount, t = 0 gives 0 and t = 1 gives 1; amount 0 gives a plain cubic, (t -
			// 1)^3 + 1.
			return t * t * ((amount + 1) * t + amount) + 1;
		}
		// t = 1 gives (amount + 1) - amount = 1.
		return t * t * ((amount + 1) * t - amount);
	}

	@Override
	public Interpolator copy() {
		return $(mode, amount);
	}
}
