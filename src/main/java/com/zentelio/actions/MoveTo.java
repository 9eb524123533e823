package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

public class MoveTo extends AnimationAction {
	
	protected float startX; 
	protected float startY; 
	protected float deltaX; 
	protected float deltaY; 
	
	protected float x; 
	protected float y; 

	
	private static final ActionResetingPool<MoveTo> pool = new ActionResetingPool<MoveTo>(4, 100){
		protected MoveTo newObject() {
			return new MoveTo();
		}
	};

	
	/**
	 * Creates a moveTo action.
	 * @param x The target x position
	 * @param y The target y position
	 * @param time The time the action will take in seconds
	 * @return The moving action
	 */
	public static MoveTo $(float x, float y, float time) {
		// Only the end point is stored here. The start is read from the target in setTarget.
		MoveTo action = pool.obtain();
		action.x = x;
		action.y = y;
		action.duration = time;
		action.invDuration = 1 / time;
        return action;
	}
	

	
	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
        // Captures the position at attach time. Moving from (10, 20) to (50, 20) gives deltaX 40,
        // so at p = 0.5 x is 30.
        startX = this.target.x;
        startY = this.target.y;

		deltaX = x - this.target.x;
        deltaY = y - this.target.y;
        
        taken = 0;
        done = false;

	}
	
	@Override
	public void act(float delta) {
		float p = createInterpolatedAlpha(delta);
		// Once done, snaps to the exact end point rather than an interpolated one.
		if (done) {
			target.x = x;
			target.y = y;
			target.setPosition(x , y);
		}
		else {
			target.setPosition(startX + deltaX * p, startY + deltaY * p);
		}
	}
	
	
	@Override
	public void finish() {
		// Returns this instance to the pool, so it must not be used afterwards.
		super.finish();
		pool.free(this);
	}
	
	public Action copy() {
		// The copy gets the same end point and duration. Its start is read when it gets a target.
		MoveTo newMoveTo = $(x, y, duration);
		if (interpolator != null) {
			newMoveTo.setInterpolator(interpolator.copy());
		}		
		return newMoveTo;
	}
}
