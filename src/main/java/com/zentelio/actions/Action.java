/*
 * Base for actions run against a drawable target, with an optional completion listener.
 * callActionCompletedListener notifies the listener and then clears it, so it fires at most once.
 * finish notifies without clearing.
 */
package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

public abstract class Action {
	
	protected OnActionCompleted listener = null;
	
	public abstract boolean isDone();
	
	public abstract void act (float delta);
	public abstract void setTarget (DrawableObject target);
	public abstract DrawableObject getTarget ();
	public abstract Action copy();
	
	public Action setCompletionListener(OnActionCompleted listener) {
		this.listener = listener;
		return this;
	}
	
	public OnActionCompleted getCompletionListener() {
		return this.listener;
	}
	
	public void reset() {
		listener = null;
	}
	
	public void callActionCompletedListener () {
		if (listener != null)
		{
			listener.completed(this);
		}
		listener = null;
	}
	
	public void finish() {
		if (listener != null)
			listener.completed(this);
	}
}
