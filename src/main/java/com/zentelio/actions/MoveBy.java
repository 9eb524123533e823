package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action moves its target by (x, y) from where it is when it gets the target.
 */
public class MoveBy extends AnimationAction {

	protected float startX;
	protected float startY;

	protected float x;
	protected float y;

	private static final ActionResetingPool<MoveBy> pool = new ActionResetingPool<MoveBy>(4, 100) {
		protected MoveBy newObject() {
			return new MoveBy();
		}
	};

	/**
	 * x and y are offsets, not the end point; time is in seconds.
	 */
	public static MoveBy $(float x, float y, float time) {
		MoveBy action = pool.obtain();
		action.x = x;
		action.y = y;
		action.duration = time;
		action.invDuration = 1 / time;
		return action;
	}

	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
		// The start is taken here, so the move is relative to wherever the target stands when its
		// turn comes.
		startX = target.x;
		startY = target.y;
		taken = 0;
		done = false;
	}

	@Override
	public void act(float delta) {
		float p = createInterpolatedAlpha(delta);
		// Once done, snaps to the exact end point.
		if (done)
			target.setPosition(startX + x, startY + y);
		else
			target.setPosition(startX + x * p, startY + y * p);
	}

	@Override
	public void finish() {
		// Returns this instance to the pool, so it must not be used afterwards.
		super.finish();
		pool.free(this);
	}

	public Action copy() {
		MoveBy action = $(x, y, duration);
		if (interpolator != null)
			action.setInterpolator(interpolator.copy());
		return action;
	}
}
