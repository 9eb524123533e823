package com.zentelio.actions;

import com.privalor.basket.DrawableObject;
import com.zentelio.actions.interpolator.Interpolator;

/**
 * Base of actions that run for duration seconds; subclasses restart taken and done in setTarget.
 */
public abstract class AnimationAction extends Action {
	protected float duration;
	/**
	 * Set together with duration. A duration of 0 makes this infinite, but then the first call is
	 * already done and never uses it.
	 */
	protected float invDuration;
	/** seconds run so far */
	protected float taken;
	protected boolean done;
	protected DrawableObject target;
	protected Interpolator interpolator;

	public AnimationAction setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	/**
	 * Adds delta to the time taken and returns the progress, 0 to 1, through the interpolator
	 * when set. Once duration is reached done is set and 1 returned; callers then apply the exact
	 * end value.
	 */
	protected float createInterpolatedAlpha(float delta) {
		taken += delta;
		if (taken >= duration) {
			// Clamped, so time past the end is not carried over.
			taken = duration;
			done = true;
			return 1;
		}
		// Example: duration 2, taken 0.5, invDuration 0.5 gives 0.25.
		float alpha = taken * invDuration;
		if (interpolator != null)
			alpha = interpolator.getInterpolation(alpha);
		return alpha;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public DrawableObject getTarget() {
		return target;
	}

	/**
	 * Also drops the interpolator, so a recycled action runs linear unless given one again.
	 */
	@Override
	public void reset() {
		super.reset();
		interpolator = null;
	}
}
