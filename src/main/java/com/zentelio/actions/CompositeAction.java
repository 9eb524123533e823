package com.zentelio.actions;

import java.util.ArrayList;

/**
 * Base of actions made of other actions.
 */
public abstract class CompositeAction extends Action {
	/**
	 * The composite owns its children and finishes them, which may return them to their pools.
	 */
	protected final ArrayList<Action> actions = new ArrayList<Action>();
}
