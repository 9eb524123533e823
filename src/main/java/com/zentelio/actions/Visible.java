package com.zentelio.actions;

import com.privalor.basket.DrawableObject;

public class Visible extends Action {
	protected boolean done = false;
	protected boolean visible;    
    protected DrawableObject target;
	
	private static final ActionResetingPool<Visible> pool = new ActionResetingPool<Visible>(4, 100){
		protected Visible newObject() {
			return new Visible();
		}
	};

	/**
	 * Creates a visibility setting action with a specified
	 * visibility.
	 * @param visible The visibility to be set by this action.
	 * @return An action which sets an objects visibility.
	 */
	public static Visible $(boolean visible) {
		Visible action = pool.obtain();
		action.done = false;
        action.visible = visible;
        // Clears any target left from the instance's previous pooled use.
        action.target = null;
        return action;
	}

    @Override
    public void setTarget (DrawableObject target){
        this.target = target;
    }
    
    @Override
	public void act(float delta) {
		// Applies visibility once, then notifies. A target must be set before the first act.
		if (done == false) {
			target.setVisible(visible);
			done = true;
			callActionCompletedListener();
		}
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public Action copy() {
		// Copies only the visibility value. The copy needs its own target.
		return $(visible);
	}

	@Override
	public DrawableObject getTarget() {
		return target;
	}
}
