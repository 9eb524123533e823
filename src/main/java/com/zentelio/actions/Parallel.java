package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

/**
 * This action runs multiple actions in parallel. It is a CompositeAction.
 */
public class Parallel extends CompositeAction {
	
	/**
	 * Array keeping track of which actions in the parallel are done
	 * and which ones still need to run.
	 */
	protected boolean[] finished;
	
	protected DrawableObject target = null;
	
	static final ActionResetingPool<Parallel> pool = new ActionResetingPool<Parallel>(4, 100) {
		protected Parallel newObject() {
			return new Parallel();
		}
	};
	
	/**
	 * Creates a parallel action.
	 * @param actions Variable number of actions to run in parallel.
	 * @return The parallel action.
	 */
	public static Parallel $(Action ... actions) {
		// Reuses the pooled finished array when it is large enough. It may then be longer than
		// actions, and only the first actions.length entries are used.
		Parallel action = pool.obtain();
		action.actions.clear();
		if (action.finished == null || action.finished.length < actions.length)
			action.finished = new boolean[actions.length];
		for (int i=0, l=actions.length;i<l;i++) action.finished[i] = false;
		for (int i=0, l=actions.length;i<l;i++) action.actions.add(actions[i]);
		
		return action;
	}

	@Override
	public void setTarget(DrawableObject target) {
		this.target = target;
		// Every sub-action shares this target.
		for (int i=0, l=actions.size();i<l;i++) {
			Action act = actions.get(i);
			act.setTarget(target);
		}
	}
	
	@Override
	public void act(float delta) {
		boolean done = true;
		for (int i=0, l=actions.size();i<l;i++) {
			Action action = actions.get(i);
			if (action.isDone() == false) {
				action.act(delta);
				done = false;
			}
			else {
				// finished[] makes sure each completed sub-action is finished only once, even
				// though act keeps running.
				if (finished[i] == false) {
					action.finish();
					finished[i] = true;
					done &= finished[i];
				}
			}
		}
		// Fires on the first tick in which no sub-action still runs. The call clears the listener,
		// so later ticks do not repeat it.
		if (done)
			callActionCompletedListener();
	}
	
	/**
	 * Returns true if all sub-actions are done running.
	 * @return True if all sub-actions are done running.
	 */
	public boolean isDone() {
		for (int i=0, l=actions.size();i<l;i++) 
			if (!actions.get(i).isDone()) return false;
		return true;
	}
	
	@Override
	public void finish() {
		// Finishes only the sub-actions that act has not already finished.
		pool.free(this);
		for (int i=0, l=actions.size();i<l;i++) {
			if (finished[i] == false) {
				Action action = actions.get(i);
				action.finish();
			}
		}
		super.finish();
	}
	
	/**
	 * Each sub-action is copied, but the target is not. The copy needs setTarget before it runs.
	 */
	public Action copy() {
		Parallel action = pool.obtain();
		action.actions.clear();
		if (action.finished == null || action.finished.length < actions.size())
			action.finished = new boolean[actions.size()];
		for (int i=0, l=actions.size();i<l;i++) action.finished[i] = false;
		for (int i=0, l=actions.size();i<l;i++) action.actions.add(actions.get(i).copy());
        return action;
	}

	@Override
	public DrawableObject getTarget() {
		return target;
	}

}
