/*
 * Base scene node that holds position, color and visibility, runs timed actions on each tick, and
 * on commit hands itself plus a snapshot to the render queue. A datastamp tells each snapshot
 * whether the object changed since that snapshot was last filled. Two snapshot objects circulate
 * between the logic side (doCommit) and the render side (releaseData), so a snapshot is not
 * refilled while it is still queued.
 */
package com.privalor.basket;

import android.util.Log;
import android.view.KeyEvent;

import com.privalor.basket.interfaces.Drawable;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.zentelio.actions.Action;
import com.zentelio.utils.PooledLinkedList;

public class DrawableObject implements Drawable {
	/*
	 * position
	 */
	public float x = 0.0f;
	public float y = 0.0f;
	
	/*
	 * properties
	 */
	public float red = 1.0f;
	public float green = 1.0f;
	public float blue = 1.0f;
	public float alpha = 1.0f;
	
	public boolean isVisible() {
    	return visible;
    }
   
    public void setVisible(boolean visible) {
    	this.visible = visible;
    }

	protected boolean visible = true;
	/**
	 * Version counter that needRecommit compares against the copy stored in a snapshot.
	 */
	private int datastamp = 0;
	/**
	 * True once needRecommit has run since the last datastamp bump, so many setter calls between
	 * two checks cause a single increment.
	 */
	private boolean needChecked = false;
	
	/*
	 * animations
	 */
	protected PooledLinkedList<Action> actions = new PooledLinkedList<Action>(10);
	
	/**
	 * Global switch that makes needRecommit report a change for every object, even when its
	 * datastamp matches.
	 */
	public static boolean forceNeedRecommit = false;

	public void setColor(float r, float g, float b, float a) {
		red = r;
		green = g;
		blue = b;
		alpha = a;
		setNeedRecommit();
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
		setNeedRecommit();
	}
	
	/**
	 * Copies the object's stamp into the snapshot when they differ, so the next call with the same
	 * snapshot returns false unless the object changed again. For example, object stamp 3 against
	 * snapshot stamp 2 returns true and sets the snapshot to 3.
	 */
	public boolean needRecommit(SpriteBase.SpriteSnapshot snapshot) {
		needChecked = true;
		if (datastamp != snapshot.datastamp) {
			snapshot.datastamp = datastamp;
			return true;
		}		
		if (forceNeedRecommit) 
			return true;
		
		return false;
	}
	
	/**
	 * Bumps the stamp only if a check has happened since the last bump.
	 */
	public void setNeedRecommit() {
		if (needChecked) {
			datastamp++;
			needChecked = false;
		}
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		setNeedRecommit();
	}
	
	public void setX(float x) {
		this.x = x;
		setNeedRecommit();
	}
	
	public void setY(float y) {
		this.y = y;
		setNeedRecommit();
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public void move(float dx, float dy) {
		this.x += dx;
		this.y += dy;
		setNeedRecommit();
	}
	
	public void moveY(float dy) {
		this.y += dy;
		setNeedRecommit();
	}
	
	public boolean onTouchDown(int pointerId) {
		return false;
	}
	
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void tick(long elapsedTime) {
		// Converts milliseconds to seconds for Action.act, so 16 ms becomes 0.016. Finished
		// actions get finish() and are removed through the iterator within the same pass.
		actions.iter();
		Action next;
		float tick = (float)elapsedTime * 0.001f;
		while((next = actions.next()) != null) {
			next.act(tick);
			if (next.isDone()) {
				next.finish();
				actions.remove();
			}
		}
	}
	
	/**
	 * Binds the action to this object before adding it to the list; it first runs on the next
	 * tick.
	 */
	public void action(Action act) {
		act.setTarget(this);
		actions.add(act);
	}
	
	public boolean hasActions() {
		actions.iter();
		return actions.next() != null;
	}
	
	public void clearActions() {
		actions.clear();
	}
	
	/**
	 * Also returns true when the list is empty.
	 */
	public boolean actionsDone() {
		actions.iter();
		Action next;
		while((next = actions.next()) != null) {
			if (!next.isDone()) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void commit(Engine engine, RenderQueueManager rqm) {
		if (!visible) return;
		
		precommit(engine, rqm);
		doCommit(engine, rqm);
		postcommit(engine, rqm);
	}
	
	/**
	 * snapshotRest counts free snapshots. With none free, commitTo gets null and may still queue
	 * the object without a snapshot. Otherwise snapshot0 is filled, and if commitTo reports the
	 * object should be drawn, snapshot0 is handed to the queue and snapshot1 moves up into its
	 * place.
	 */
	protected void doCommit(Engine engine, RenderQueueManager rqm) {
		if (snapshotRest == 0) {
			if (commitTo(engine, null)) {
				rqm.add(this, null);
			}
			return;
		}
		
		if (commitTo(engine, snapshot0)) {
			rqm.add(this, snapshot0);
			snapshotRest--;
			snapshot0 = snapshot1;
			snapshot1 = null;
		}
	}
	
	public void precommit(Engine engine, RenderQueueManager rqm) {
		
	}
	
	public void postcommit(Engine engine, RenderQueueManager rqm) {
		
	}

	@Override
	public void render(GL10 gl, Object snapshot) {
		
	}
	
	@Override
	public void render(GL20 gl, Object snapshot) {
		
	}
	
	/**
	 * Returns a snapshot from the render side to the free pool. With 0 free it becomes snapshot0;
	 * with 1 free (held in snapshot0) it goes to snapshot1. When two are already free, the release
	 * is logged and dropped.
	 */
	@Override
	public void releaseData(Object data) {
		if (data == null) return;

		if (snapshotRest > 1) {
			Log.e("Basket", "too many snapshot released??");
			return;
		}
		
		if (snapshotRest == 0) {
			snapshot0 = data;
		} else {
			snapshot1 = data;
		}
		snapshotRest++;
	}

	/**
	 * These initializers call the overridable createSnapshotData while DrawableObject is being
	 * constructed, before any subclass fields are initialized.
	 */
	private Object snapshot0 = createSnapshotData();
	private Object snapshot1 = createSnapshotData();
	private int snapshotRest = 2;
	
	/**
	 * The default reports nothing to draw, so a plain DrawableObject is never added to the render
	 * queue.
	 */
	protected boolean commitTo(Engine engine, Object snapshot) { return false; }
	protected Object createSnapshotData() { return null; }
}
