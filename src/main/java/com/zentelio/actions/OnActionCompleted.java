package com.zentelio.actions;

/**
 * Listener told when an action completes.
 */
public interface OnActionCompleted {
	/**
	 * Gets the action that has just completed.
	 */
	public void completed(Action action);
}
