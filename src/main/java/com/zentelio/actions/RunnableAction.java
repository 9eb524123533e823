package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action will run an implementation of Runnable exactly once
 * and will be finished immediately.
 *
 */
public class RunnableAction extends Action {
	private boolean ran;
	private Runnable runnable;
	
	private static final ActionResetingPool<RunnableAction> pool = new ActionResetingPool<RunnableAction>(4, 100) {
		protected RunnableAction newObject() {
			return new RunnableAction();
		}
	};
	
	@Override
	public void setTarget(DrawableObject target) {
	}
	
	@Override
	public void act(float delta) {
		// Runs at most once. A null runnable still marks the action as done.
		if (ran) return;
		if (runnable != null)
			runnable.run();
		ran = true;
	}
	
	/**
	 * Creates a one time action which calls the provided Runnable’s 
	 * run method.
	 * @param runnable The runnable which run method will be called once.
	 * @return Returns a one time action which calls the provides Runnable’s
	 * run method.
	 */
	public static RunnableAction $(Runnable runnable) {
		RunnableAction action = pool.obtain();
		action.runnable = runnable;
		action.ran = false;
		return action;		
	}
	
	
	@Override
	public void finish() {
		// Returns this instance to the pool, so it must not be used afterwards.
		super.finish();
		pool.free(this);
	}
	
	public Action copy() {
		// The copy shares the same Runnable instance.
		return $(runnable);
	}

	@Override
	public boolean isDone() {
		return ran;
	}

	@Override
	public DrawableObject getTarget() {
		return null;
	}

}
