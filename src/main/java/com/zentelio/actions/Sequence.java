package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action runs its actions one after another. Each one gets the target only when its turn
 * comes, so it starts from the state the previous ones left.
 */
public class Sequence extends CompositeAction {

	protected DrawableObject target = null;

	/**
	 * Index of the running action; the ones before it are done and finished.
	 */
	protected int current;

	static final ActionResetingPool<Sequence> pool = new ActionResetingPool<Sequence>(4, 100) {
		protected Sequence newObject() {
			return new Sequence();
		}
	};

	/**
	 * The actions are taken as given, not copied; the sequence owns them and finishes them.
	 */
	public static Sequence $(Action... actions) {
		Sequence action = pool.obtain();
		// A recycled sequence may still hold its earlier children.
		action.actions.clear();
		for (int i = 0, l = actions.length; i < l; i++)
			action.actions.add(actions[i]);
		action.current = 0;
		return action;
	}

	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
		// Only the first child gets the target now; the others get it when their turn comes.
		current = 0;
		if (actions.size() > 0)
			actions.get(0).setTarget(target);
	}

	@Override
	public void act(float delta) {
		// Nothing is left to run, including for an empty sequence.
		if (current >= actions.size())
			return;
		Action action = actions.get(current);
		action.act(delta);
		if (action.isDone()) {
			// Finished once, as it completes; the next one starts from here.
			action.finish();
			current++;
			if (current < actions.size())
				actions.get(current).setTarget(target);
			else
				callActionCompletedListener();
		}
	}

	@Override
	public boolean isDone() {
		// An empty sequence is done at once and never calls the completion listener.
		return current >= actions.size();
	}

	/**
	 * Returns this instance to the pool and finishes the actions that have not run to the end.
	 */
	@Override
	public void finish() {
		pool.free(this);
		// Children before current were already finished as they completed, so each child is
		// finished only once.
		for (int i = current, l = actions.size(); i < l; i++)
			actions.get(i).finish();
		super.finish();
	}

	/**
	 * Each action is copied; the copy needs setTarget before it runs.
	 */
	public Action copy() {
		Sequence action = pool.obtain();
		action.actions.clear();
		for (int i = 0, l = actions.size(); i < l; i++)
			action.actions.add(actions.get(i).copy());
		action.current = 0;
		return action;
	}

	@Override
	public DrawableObject getTarget() {
		return target;
	}
}
