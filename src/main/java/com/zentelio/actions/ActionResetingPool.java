package com.zentelio.actions;

import java.util.ArrayList;

/**
 * Pool of actions: obtain() hands out a new or a recycled action, reset() already called; free()
 * keeps at most max spare actions.
 */
public abstract class ActionResetingPool<T extends Action> {
	/**
	 * Taken from and added at the end, so the action freed last is handed out first.
	 */
	private final ArrayList<T> freeObjects;
	private final int max;

	public ActionResetingPool(int initialCapacity, int max) {
		freeObjects = new ArrayList<T>(initialCapacity);
		this.max = max;
	}

	protected abstract T newObject();

	/**
	 * A recycled action is reset here rather than in free(): a finished action keeps its state
	 * (isDone) while its owner still reads it.
	 */
	public T obtain() {
		if (freeObjects.isEmpty())
			return newObject();
		T object = freeObjects.remove(freeObjects.size() - 1);
		object.reset();
		return object;
	}

	public void free(T object) {
		// Beyond max the action is simply dropped. Free each action only once: the list does not
		// check for duplicates.
		if (freeObjects.size() < max)
			freeObjects.add(object);
	}
}
