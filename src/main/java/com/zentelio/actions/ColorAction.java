/*
 * Animates a target's RGBA color from a start color to an end color over a set time, using pooled
 * instances that finish returns to the pool. The factory stores the start values and per-channel
 * deltas. setTarget applies the start color and restarts the timer. act colors the target by the
 * progress from createInterpolatedAlpha and sets the exact end color once done is set.
 */
package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

public class ColorAction extends AnimationAction {

	
	protected float startR = 0;
	protected float deltaR = 0;
	protected float startG = 0;
	protected float deltaG = 0;
	protected float startB = 0;
	protected float deltaB = 0;
	protected float startA = 0;
	protected float deltaA = 0;
	
	
	private static final ActionResetingPool<ColorAction> pool = new ActionResetingPool<ColorAction>(4, 100) {
		protected ColorAction newObject() {
			return new ColorAction();
		}
	};

	public static ColorAction $(float startR, float startG, float startB, float startA, float endR, float endG, float endB, float endA, float time) {
		ColorAction action = pool.obtain();
		action.startR = startR;
		action.startG = startG;
		action.startB = startB;
		action.startA = startA;
		
		// Deltas let act compute start plus delta times p. For example, startR 0.2 and endR 1 give
		// deltaR 0.8, so p of 0.5 yields 0.6.
		action.deltaR = endR - startR;
		action.deltaG = endG - startG;
		action.deltaB = endB - startB;
		action.deltaA = endA - startA;
		action.duration = time;
		action.invDuration = 1 / time;
		return action;
	}

	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
		this.target.setColor(startR, startG, startB, startA);
		taken = 0;
        done = false;
	}
	
	@Override
	public void act(float delta) {
		float p = createInterpolatedAlpha(delta);
		if (this.done) {
			target.setColor(startR + deltaR, startG + deltaG, startB + deltaB, startA + deltaA);
		}
		else {
			target.setColor(startR + deltaR * p, startG + deltaG * p, startB + deltaB * p, startA + deltaA * p);
		}
	}
	
	
	@Override
	public void finish() {
		super.finish();
		pool.free(this);
	}
	
	public Action copy() {
		// The end values are rebuilt as start plus delta.
		ColorAction action = $(startR, startG, startB, startA, startR + deltaR, startG + deltaG, startB + deltaB, startA + deltaA, duration);
		if (interpolator != null) {
			action.setInterpolator(interpolator.copy());
		}
		return action;
	}

}
