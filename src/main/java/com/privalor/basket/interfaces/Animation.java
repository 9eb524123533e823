package com.privalor.basket.interfaces;

/**
 * A shared animation; each sprite keeps its own state object made by createState.
 */
public interface Animation {
	/**
	 * One instance can be shared because all progress lives in the state object, which is passed
	 * back to restart, tickState and commitWith.
	 */
	Object createState();

	void restart(Object state);

	/**
	 * Returns false once a non-repeating animation has run past its end.
	 */
	boolean tickState(Object state, long timePassed);

	boolean commitWith(Engine engine, Object state, Object snapshot);

	boolean commitWith(Engine engine, int frame, Object snapshot);
}
