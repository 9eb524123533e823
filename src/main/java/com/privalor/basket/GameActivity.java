/*
 * Activity base that owns the engine and feeds it a scene. Each logic frame ticks and then commits
 * the current drawable, followed by the dialog stage, so dialogs are queued after the scene.
 * Dialogs are shown through popDialog, which filters duplicates against the stage's stack and
 * pending list, and subclasses supply dialogs by id through getDialog. The engine is created in
 * onCreate and destroyed in onDestroy.
 */
package com.privalor.basket;

import android.app.Activity;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.MotionEvent;

import com.brirenix.pool.scene.DialogStage;
import com.brirenix.pool.scene.IDialog;
import com.privalor.basket.audio.SoundManager;
import com.privalor.basket.interfaces.Drawable;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.zentelio.utils.LogUtils;

public class GameActivity extends Activity {
	public Engine engine;
	protected Drawable currentDrawable = null;
	protected DialogStage dialogStage = new DialogStage();
	
	public void setCurrentDrawable(Drawable drawable) {
		this.currentDrawable = drawable;
	}
	
	/**
	 * Called from the engine's logic thread; when the drawable is null, the dialogs still tick.
	 */
	public void tick(long elapsedTime) {
		if (currentDrawable != null)
			currentDrawable.tick(elapsedTime);
		
		this.dialogStage.tick(elapsedTime);
	}
	
	/**
	 * Dialogs are committed last, so they are queued, and therefore rendered, after the scene.
	 */
	public void commit(RenderQueueManager rqm) {
		if (currentDrawable != null)
			currentDrawable.commit(engine, rqm);
		
		this.dialogStage.commit(engine, rqm);
	}
	
	public void onDrawFrame(GL10 gl) {
		
	}
	
	public void onDrawFrame(GL20 gl) {
		
	}
	
	public boolean hasDialogPoping() {
		return dialogStage.hasDialogPoping();
	}
	
	public void clearDialogs() {
		dialogStage.clearDialogs();
	}
	
	/**
	 * Returns null by default, so showDialogX and popDialog(int) do nothing unless a subclass maps
	 * ids to dialogs.
	 */
	public IDialog getDialog(int dialogId) {
		return null;
	}
	
	/**
	 * Checks only the stack here; popDialog also checks the pending array.
	 */
	public void showDialogX(int dialogId, boolean animated) {
		if (dialogStage.isDialogInStack(dialogId)) 
			return;
		
		IDialog dialog = getDialog(dialogId);
		LogUtils.out("show dialog: " + dialogId);
		if (dialog != null)
			popDialog(dialog, animated);
	}
	
	/**
	 * A dialog that is dismissing may be shown again even if its id is still in the stack or
	 * pending list. Otherwise, a second request for the same id is ignored.
	 */
	public void popDialog(IDialog dialog, boolean animated) {
		if (dialog == null) return;
		
		int dialogId = dialog.getDialogId();
		if (!dialog.isDismissing())
			if (this.dialogStage.isDialogInStack(dialogId) || this.dialogStage.isDialogInPendingArray(dialogId)) 
				return;
		
		LogUtils.out("pop dialog:" + dialogId);	
		dialogStage.showDialog(dialog, animated);
	}
	
	public void popDialog(int dialogId, boolean animated) {
		popDialog(getDialog(dialogId), animated);
	}
	
	public boolean isDialogIsShowing(int dialogID) {
		return dialogStage.isDialogInStack(dialogID);
	}
	
	public void dismissDialogImmediately(int dialogID) {
		LogUtils.out("dismiss dialog immediately:" + dialogID);
		this.dialogStage.dismiss(dialogID);
	}
	
	public void onResourceLoaded(GL10 gl) {
		
	}
	
	public void onResourceLoaded(GL20 gl) {
		
	}
	
	public void onEngineReady(GL10 gl) {
		
	}

	public void onEngineReady(GL20 gl) {
		
	}

	/**
	 * GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects colors premultiplied by alpha. Culling is turned
	 * off, so faces of either winding are drawn.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glDisable(GLES10.GL_CULL_FACE);
		gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GLES10.GL_BLEND);
	}
	
	public void onSurfaceChanged(GL20 gl, int w, int h) {
		gl.glDisable(GLES20.GL_CULL_FACE);
		gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GLES20.GL_BLEND);
	}

	/**
	 * Setting engine to null makes repeated calls do nothing.
	 */
	public void destroy() {
		if (engine != null) {
			engine.destroy();
			engine = null;
		}
	}
	
	@Override
	public void onPause() {
		SoundManager.onPause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The guard keeps one engine per activity instance; createFullScreeen also sets the
		// content view.
		if (engine == null) {
			engine = GameEngine.createFullScreeen(this);
		}
	}
	
	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
	}
	
	/**
	 * Passes touches to MotionService and always reports them as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) { 
		MotionService.processMotionEvent(e); 
		return true; 
	}
	
	public void onTouchDown(int pointId) { }
	public void onTouchUp(int pointId) { }
}
