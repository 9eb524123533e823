/*
 * Runs a game on the GL render thread. Each drawn frame first updates timing, dispatches buffered
 * touches and lets the attached GameActivity tick and commit draw commands into a
 * RenderQueueManager, then swaps that queue and renders it in the same call. GameRenderer forwards
 * both GL10 and GL20 callbacks to matching overloads. While hardware resources load after a
 * surface is created, frames only advance timing, touches and loading. pause, resume and destroy
 * drive the GL view and wake the queue.
 */
package com.privalor.basket;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privalor.basket.interfaces.Drawable;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Loading;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLSurfaceView;
import com.privalor.basket.opengl.Renderer;
import com.privalor.basket.resources.HWResourceManager;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.GLHelper;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import javax.microedition.khronos.egl.EGLConfig;

public class SingleThreadGameEngine implements Engine,MotionService.Handler{

    static int renderFrameCount=0;
    static Object frameSwitchLock=new Object();

	private static Object pauseLock=new Object();
	public static boolean paused=false;
	
	private Loading loading;
	
	public void setLoading(Loading loading){
		this.loading=loading;
	}

	private RenderQueueManager rqm=new RenderQueueManager();
	
	private boolean loadingResource=false;

	private GLSurfaceView glView=null;
	
	private GameActivity activity=null;
	
	/**
	 * Also publishes the activity as Util.context and installs the GL view as the content view,
	 * requesting an OpenGL ES 2 context.
	 */
	public void attachActivity(GameActivity activity){
		this.activity=activity;
		Util.context=activity;
		this.glView=new GLSurfaceView(activity);
		this.glView.setEGLContextClientVersion(2);
		this.glView.setRenderer(new GameRenderer());
		activity.setContentView(glView);
	}

	private MatrixStack matrix_stack=new MatrixStack();
	
	@Override
	public MatrixStack getMatrixStack(){
		return matrix_stack;
	}
	
	private class GameRenderer extends Renderer{
		@Override
		protected void onSurfaceChanged(GL10 gl,int w, int h) {
			SingleThreadGameEngine.this.onSurfaceChanged(gl, w, h);
		}
		@Override
		protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
			SingleThreadGameEngine.this.onSurfaceCreated(gl, config);
		}
		@Override
		protected void onDrawFrame(GL10 gl) {
			SingleThreadGameEngine.this.drawFrame(gl);
		}
		@Override
		protected void onDrawFrame(GL20 gl) {
			SingleThreadGameEngine.this.drawFrame(gl);
		}
		@Override
		protected void onSurfaceChanged(GL20 gl, int w, int h) {
			SingleThreadGameEngine.this.onSurfaceChanged(gl, w, h);
		}
		@Override
		protected void onSurfaceCreated(GL20 gl, EGLConfig config) {
			SingleThreadGameEngine.this.onSurfaceCreated(gl, config);
		}
		@Override
		public void onSurfaceLost() {
			SingleThreadGameEngine.this.onSurfaceLost();
		}
	}
	
	private long lastTime=SystemClock.uptimeMillis();
	
	protected void drawFrame(GL10 gl){
		Time.update();
		FPSCounter.onFrame();
		// Logic runs before Swap in the same call, so the Clear inside it has already ended Swap's
		// wait and rendering does not block.
		onLogicFrame(Time.ticksSinceLastFrame);
		if(loadingResource){
			if(!HWResourceManager.loadResourceTick(gl,loading)){
				loadingResource=false;
			}
			// Rendering is skipped until loadResourceTick reports no more work, and the logic
			// frame above did not tick the game either.
			return;
		}
		// On this path the activity draws after the swap; the GL20 path calls it before the swap.
		if(!rqm.Swap())return;
        GameActivity a = activity;
        if(a!= null){
            a.onDrawFrame(gl);
        }
		Drawable[]render_list=rqm.getRenderingList();
		Object[]render_datas=rqm.getRenderingData();
		int count=rqm.getRenderingCount();
		for(int i=0;i<count;++i){
			render_list[i].render(gl,render_datas[i]);
		}
	}

	protected void drawFrame(GL20 gl){
		Time.update();
		FPSCounter.onFrame();
		onLogicFrame(Time.ticksSinceLastFrame);
		if(loadingResource){
			if(!HWResourceManager.loadResourceTick(gl,loading)){
				loadingResource=false;
			}
			return;
		}
        GameActivity a = activity;
        if(a!= null){
            a.onDrawFrame(gl);
        }
		if(!rqm.Swap())return;
		Drawable[]render_list=rqm.getRenderingList();
		Object[]render_datas=rqm.getRenderingData();
		int count=rqm.getRenderingCount();
		for(int i=0;i<count;++i){
			render_list[i].render(gl,render_datas[i]);
		}
	}
	
	boolean engineReady=false;
	
	private float surfaceWidth;
	private float surfaceHeight;
	
	public float getSurfaceWidth() {
		return surfaceWidth;
	}

	public float getSurfaceHeight() {
		return surfaceHeight;
	}

	/**
	 * Stores the size for the surface getters, sets the viewport to the whole surface, then
	 * notifies the activity, which must already be attached.
	 */
	protected void onSurfaceChanged(GL10 gl,int w, int h) {
		Log.d("Basket", "w="+w+" h="+h);
		surfaceWidth=w;
		surfaceHeight=h;
		GLHelper.setGL(gl);
		gl.glViewport(0, 0, w, h);
        activity.onSurfaceChanged(gl, w, h);
	}
    protected void onSurfaceChanged(GL20 gl,int w, int h) {
        Log.d("Basket", "w="+w+" h="+h);
        surfaceWidth=w;
        surfaceHeight=h;
        GLHelper.setGL(gl);
        gl.glViewport(0, 0, w, h);
        activity.onSurfaceChanged(gl, w, h);
    }
	
	protected void onLogicFrame(long ticksSinceLastFrame) {
		lastTime=SystemClock.uptimeMillis();
		Time.updateLoop();
		FPSCounter.onLoop();
		// Touch callbacks reach the activity through this object's Handler methods, even while
		// loading.
		MotionService.onLogicFrame(this);
		// Returning before Clear leaves the queue dirty, so no Swap could proceed; drawFrame
		// returns before Swap in that case anyway.
		if(loadingResource)return;
        GameActivity a = activity;
        // Clear, tick and commit run under the queue's monitor, and notifyAll then wakes any Swap
        // waiting on it.
        synchronized (rqm) {
            rqm.Clear();
            if(a != null){
                a.tick(ticksSinceLastFrame);
                a.commit(rqm);
            }
            rqm.notifyAll();
        }
	}

	public long getFrameTime() {
		return lastTime;
	}

	/**
	 * onEngineReady runs only on the first creation after construction or destroy. Every creation,
	 * including one after a lost context, restarts resource loading.
	 */
	protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLHelper.setGL(gl);
		if(!engineReady){
			engineReady=true;
            activity.onEngineReady(gl);
		}
		loadingResource=true;
        HWResourceManager.startLoadResource(gl,loading);
	}

    protected void onSurfaceCreated(GL20 gl,EGLConfig config){
        GLHelper.setGL(gl);
        if(!engineReady){
            engineReady=true;
            activity.onEngineReady(gl);
        }
        loadingResource=true;
        HWResourceManager.startLoadResource(gl,loading);
    }

	/**
	 * Tells the resource manager the device is gone; loading starts again when onSurfaceCreated
	 * next runs.
	 */
	protected void onSurfaceLost() {
		Log.w("Basket", "surface lost!");
		HWResourceManager.onDeviceLost();
	}

	/**
	 * Window flags and the no-title feature are set before attachActivity calls setContentView,
	 * because Android rejects requestFeature once content has been added.
	 */
	public static SingleThreadGameEngine createFullScreeen(GameActivity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		SingleThreadGameEngine engine=new SingleThreadGameEngine();
		engine.attachActivity(activity);
		return engine;
	}

	public static SingleThreadGameEngine createPortraitFullScreen(GameActivity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SingleThreadGameEngine engine=new SingleThreadGameEngine();
		engine.attachActivity(activity);
		return engine;
	}

	public static SingleThreadGameEngine createLandscapeFullScreen(GameActivity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		SingleThreadGameEngine engine=new SingleThreadGameEngine();
		engine.attachActivity(activity);
		return engine;
	}

	public void pause() {
		Log.d("Basket", "paused");
		if(glView!=null)glView.onPause();
		synchronized(pauseLock){
			paused=true;
		}
        // Setting rqm.paused before notify lets a Swap blocked in wait return false instead of
        // rendering.
        rqm.paused=true;
        synchronized(rqm){
            rqm.notify();
        }
	}

	public void resume() {
		Log.d("Basket", "resumed");
		if(glView!=null)glView.onResume();
		rqm.paused=false;
		// Wakes one thread waiting on pauseLock, if any.
		synchronized(pauseLock){
			paused=false;
			pauseLock.notify();
		}
	}

	public void destroy() {
		Log.d("Basket", "finished");
		synchronized(pauseLock){
			paused=false;
			pauseLock.notify();
			// Cleared so the next onSurfaceCreated calls onEngineReady again. Replacing the
			// content view detaches the GL view.
			engineReady=false;
            activity.setContentView(new View(activity));
			HWResourceManager.onDeviceLost();
			HWResourceManager.clearActive();
		}
	}

	/**
	 * Handler callbacks from MotionService.onLogicFrame, forwarded to the activity on the logic
	 * thread.
	 */
	@Override
	public void onTouchDown(int pointerId) {
        activity.onTouchDown(pointerId);
	}

	@Override
	public void onTouchUp(int pointerId) {
        activity.onTouchUp(pointerId);
	}

	@Override
	public void unLoadTexture(Texture texture) {
		
	}
	
}
