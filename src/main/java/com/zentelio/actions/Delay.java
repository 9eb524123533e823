package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action waits for a time and leaves its target alone; in a Sequence it holds back the
 * actions after it.
 */
public class Delay extends AnimationAction {

	private static final ActionResetingPool<Delay> pool = new ActionResetingPool<Delay>(4, 100) {
		protected Delay newObject() {
			return new Delay();
		}
	};

	/**
	 * time is in seconds; the wait starts only when setTarget is called.
	 */
	public static Delay $(float time) {
		Delay action = pool.obtain();
		action.duration = time;
		action.invDuration = 1 / time;
		return action;
	}

	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
		taken = 0;
		done = false;
	}

	@Override
	public void act(float delta) {
		// Only the clock advances; the progress value is not needed.
		createInterpolatedAlpha(delta);
	}

	@Override
	public void finish() {
		// Returns this instance to the pool, so it must not be used afterwards.
		super.finish();
		pool.free(this);
	}

	public Action copy() {
		return $(duration);
	}
}
