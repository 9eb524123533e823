/*
 * Clips drawing to a rectangle. commitTo converts the window, centred on x and y, from
 * parent-layer units into a pixel scissor box, and rendering with that snapshot enables the
 * scissor test. postcommit then queues this container again with null data, after
 * super.postcommit, and rendering with null disables the test.
 */
package com.brirenix.pool.engine;

import android.opengl.GLES20;
import com.brirenix.pool.Main;
import com.privalor.basket.Layer;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.SimpleContainer;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;

public class WindowContainer extends SimpleContainer{
	public static class Snapshot{
		public int x, y, w, h;
	}
	/**
	 * Window corner and size in layer units; the corner is set only in commitTo, so isInside uses
	 * the last committed position.
	 */
	public float windowx , windowy , windoww, windowh;
	public Layer parentLayer;
	public WindowContainer(int drawidx, Layer parentLayer) {
		super(drawidx);
		this.parentLayer = parentLayer;
	}

	@Override
	protected Object createSnapshotData() {
		return new Snapshot();
	}

	@Override
	public boolean commitTo(Engine engine, Object data) {
		if (parentLayer == null) return false;
		windowx = x - windoww / 2f;
		windowy = y - windowh / 2f;
		
		Snapshot snapshot = (Snapshot)data;
		// These are pixels per layer unit, and the y factor is negative. For example, an 800x600
		// screen over a 400x300 layer gives factors of 2 and -2, so windowh 50 gives h = -100; the
		// code below corrects this by moving y down 100 and setting h to 100, and the increment
		// then makes it 101.
		float extend_x=Main.width/parentLayer.width;
		float extend_y=-Main.height/parentLayer.height;
		
		float px=parentLayer.centerx-parentLayer.width/2f;
		float py=parentLayer.centery+parentLayer.height/2f;
		snapshot.x = (int)((windowx-px)*extend_x);
		snapshot.y = (int)((windowy-py)*extend_y);
		snapshot.w = (int)(windoww * extend_x);
		snapshot.h = (int)(windowh * extend_y);
		if (snapshot.w < 0){
			snapshot.x += snapshot.w;
			snapshot.w = -snapshot.w;
		}
		if (snapshot.h < 0){
			snapshot.y += snapshot.h;
			snapshot.h = -snapshot.h;
		}
		snapshot.w++;
		snapshot.h++;
		return true;
	}

	@Override
	public void postcommit(Engine engine, RenderQueueManager renderQueueManager) {
		super.postcommit(engine, renderQueueManager);
		renderQueueManager.add(this, null);
	}
	
	@Override
	public void render(GL10 gl, Object data) {
		if (data == null){
			gl.glDisable(GLES20.GL_SCISSOR_TEST);
		}else{
			Snapshot snapshot = (Snapshot)data;
			gl.glScissor(snapshot.x, snapshot.y, snapshot.w, snapshot.h);
	        gl.glEnable(GLES20.GL_SCISSOR_TEST);
		}
	}
	
	@Override
	public void render(GL20 gl, Object data) {
		if (data == null){
			gl.glDisable(GLES20.GL_SCISSOR_TEST);
		}else{
			Snapshot snapshot = (Snapshot)data;
	        gl.glScissor(snapshot.x, snapshot.y, snapshot.w, snapshot.h);
	        gl.glEnable(GLES20.GL_SCISSOR_TEST);
		}
	}

	/**
	 * Half-open test: points at windowx and windowy are inside, while points at windowx+windoww or
	 * windowy+windowh are not.
	 */
	public boolean isInside(float x, float y) {
		if (!isVisible()) return false;
		x = x - windowx;
		y = y - windowy;
		return x >= 0 && y >= 0 && x < windoww && y < windowh;
	}
}
