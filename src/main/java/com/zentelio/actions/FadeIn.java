package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action gradually changes the target’s alpha value from its
 * current value to 1.
 *
 */
public class FadeIn extends AnimationAction {
	/**
	 * Alpha value when the action started
	 */
	protected float startAlpha = 0;
	
	/**
	 * Difference between alpha value when the action started
	 * and when it finished
	 */
	protected float deltaAlpha = 0;
	
	// reusable pool of FadeIn actions
	private static final ActionResetingPool<FadeIn> pool = new ActionResetingPool<FadeIn>(4, 100) {
		protected FadeIn newObject() {
			return new FadeIn();
		}
	};

	/**
	 * Creates a fade in action, gradually changing alpha from its current value to 1.
	 * @param time The time the action will take in seconds
	 * @return The fade in action
	 */
	public static FadeIn $(float time) {
		// The start alpha is read later in setTarget, not here.
		FadeIn action = pool.obtain();
		action.duration = time;
		action.invDuration = 1 / time;
        return action;
	}

	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
        // Starts from the target's alpha at attach time. For example, alpha 0.4 gives deltaAlpha
        // 0.6.
        startAlpha = this.target.alpha;
        deltaAlpha = 1 - this.target.alpha;
        taken = 0;
        done = false;
	}
	
	@Override
	public void act(float delta) {
		float p = createInterpolatedAlpha(delta);
		// Once done, sets exactly 1 rather than the interpolated value.
		if (done)
			target.setAlpha(1);
		else
			target.setAlpha(startAlpha + deltaAlpha * p);
	}
	
	@Override
	public void finish() {
		// Returns this instance to the pool, so it must not be used afterwards.
		super.finish();
		pool.free(this);
	}
	
	public Action copy() {
		// Copies duration and interpolator only. The copy reads its start alpha when it gets a
		// target.
		FadeIn newFadeIn = $(duration);
		if (interpolator != null) {
			newFadeIn.setInterpolator(interpolator.copy());
		}		
		return newFadeIn;
	}

}
