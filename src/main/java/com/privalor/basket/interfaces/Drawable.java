package com.privalor.basket.interfaces;

import android.view.KeyEvent;

import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;

/**
 * Something the logic thread ticks and commits as snapshots, which the GL thread then renders.
 */
public interface Drawable {
	/**
	 * Runs on the logic thread. render works only from the snapshot that commit queued, never from
	 * live fields.
	 */
	void tick(long elapsedTime);

	/**
	 * Each snapshot queued here comes back through releaseData.
	 */
	void commit(Engine engine, RenderQueueManager rqm);

	void render(GL10 gl, Object snapshot);

	void render(GL20 gl, Object snapshot);

	/**
	 * Gives back a snapshot that commit queued, once the queue no longer needs it.
	 */
	void releaseData(Object snapshot);

	boolean onTouchDown(int pointerId);

	boolean onKeyEvent(int keyCode, KeyEvent event);
}
