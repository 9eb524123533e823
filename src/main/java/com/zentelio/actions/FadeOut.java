package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action gradually changes the target’s alpha value from its
 * current value to 0.
 *
 */
public class FadeOut extends AnimationAction {
	/**
	 * Alpha value when the action started
	 */
	protected float startAlpha = 0;
	
	/**
	 * Difference between alpha value when the action started
	 * and when it finished
	 */
	protected float deltaAlpha = 0;
	
	private static final ActionResetingPool<FadeOut> pool = new ActionResetingPool<FadeOut>(4, 100) {
		protected FadeOut newObject() {
			return new FadeOut();
		}
	};
	
	/**
	 * Creates a fade out action, gradually changing alpha from its current value to 0.
	 * @param time The time the action will take in seconds
	 * @return The fade out action
	 */
	public static FadeOut $(float time) {
		// The start alpha is read later in setTarget, not here.
		FadeOut action = pool.obtain();
		action.duration = time;
		action.invDuration = 1 / time;
		return action;
	}


	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
        startAlpha = this.target.alpha;
        // Moves from the alpha at attach time down to 0. For example, alpha 0.8 gives deltaAlpha
        // -0.8.
        deltaAlpha = - this.target.alpha;
        taken = 0;
        done = false;
	}
	
	@Override
	public void act(float delta) {
		float p = createInterpolatedAlpha(delta);
		// Once done, sets exactly 0 rather than the interpolated value.
		if (done)
			target.setAlpha(0);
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
		// Copies duration and interpolator only. The start alpha is read when the copy gets a
		// target.
		FadeOut newFadeOut = $(duration);
		if (interpolator != null) {
			newFadeOut.setInterpolator(interpolator.copy());
		}		
		return newFadeOut;
	}

}
