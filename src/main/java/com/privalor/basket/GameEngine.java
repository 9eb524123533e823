/*
 * Runs the game on two threads. The GL renderer thread calls drawFrame and the surface callbacks,
 * while a separate logic thread calls onLogicFrame about every 16 ms. A logic frame ticks the
 * activity and rebuilds the shared RenderQueueManager while holding its monitor; a render frame
 * swaps that queue and renders each queued drawable with its snapshot, in queue order. After every
 * surface creation the engine enters a loading phase, in which frames only advance resource
 * loading and logic frames skip work and discard touches. Pause, resume and destroy coordinate the
 * logic thread through the pauseLock monitor and the static paused flag.
 */
package com.privalor.basket;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brirenix.pool.Main;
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

public class GameEngine implements MotionService.Handler, Engine {
	static int logicFrameCount, renderFrameCount;
	static Object frameSwitchLock = new Object();
	
	/**
	 * Static, so the paused state is shared by every GameEngine instance.
	 */
	protected static Object pauseLock = new Object();
    public static boolean paused = false;
    
    @Override
    public void setLoading(Loading l) {
    	loading = l;
    }
    
    private Loading loading;
    
	/**
	 * Forwards each renderer callback, in both its GL10 and GL20 forms, to the engine.
	 */
	private class GameRenderer extends Renderer {
		@Override
		protected void onDrawFrame(GL10 gl) {
			GameEngine.this.drawFrame(gl);
		}

		@Override
		protected void onSurfaceChanged(GL10 gl, int w, int h) {
			GameEngine.this.onSurfaceChanged(gl, w, h);
		}

		@Override
		protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GameEngine.this.onSurfaceCreated(gl, config);
		}

		@Override
		protected void onDrawFrame(GL20 gl) {
			GameEngine.this.drawFrame(gl);
		}

		@Override
		protected void onSurfaceChanged(GL20 gl, int w, int h) {
			GameEngine.this.onSurfaceChanged(gl, w, h);
		}

		@Override
		protected void onSurfaceCreated(GL20 gl, EGLConfig config) {
			GameEngine.this.onSurfaceCreated(gl, config);
		}

		@Override
		public void onSurfaceLost() {
			GameEngine.this.onSurfaceLost();
		};
	}
	
	private RenderQueueManager rqm = new RenderQueueManager();
	/**
	 * Set on surface creation and cleared by the render thread once loading finishes; both threads
	 * read it.
	 */
	private boolean loadingResource = false;
	private GLSurfaceView glView = null;
	public GameActivity activity = null;
	protected Thread logicThread = null;
	private MatrixStack matrix_stack = new MatrixStack();
	
	protected boolean finished = false;
	/**
	 * Uptime in ms at which the last logic frame started; the logic loop measures elapsed time
	 * from this value.
	 */
	protected long lastTime = SystemClock.uptimeMillis();
	
	/**
	 * Builds the GL view only once per engine, requesting an OpenGL ES 2 context, and sets it as
	 * the activity's content view on every call.
	 */
	public void attachActivity(GameActivity activity) {

		this.activity = activity;
		Util.context = activity;
		if (glView == null) {
			glView = new GLSurfaceView(activity);
			glView.setEGLContextClientVersion(2);
			glView.setRenderer(new GameRenderer());
		}
		
		activity.setContentView(glView);
	}
	
	@Override
	public MatrixStack getMatrixStack() { return matrix_stack; }
	
	protected void drawFrame(GL10 gl) {
		Time.update();
		FPSCounter.onFrame();
		// Loading ends only when loadResourceTick returns false and the app's loading fraction has
		// reached 1. That frame calls onResourceLoaded, and no scene is drawn in any loading
		// frame.
		if (loadingResource) {
			if (!HWResourceManager.loadResourceTick(gl, loading) && 
				Main.app.GetLoadingFraction() >= 1) {
				loadingResource = false;
				activity.onResourceLoaded(gl);
			}
			return;
		}
		
		// When Swap returns false, nothing is drawn this frame.
		if (!rqm.Swap()) {
			return;
		}
		
		// Carries out texture unloads requested through unLoadTexture here, on the GL thread,
		// before drawing.
		rqm.unLoadTextureInRender();
		
		if (activity != null)
			activity.onDrawFrame(gl);
		
		// All three values come from the same swapped queue, and only the first count entries are
		// rendered.
		Drawable[] drawables = rqm.getRenderingList();
		Object[] snapshots = rqm.getRenderingData();
		int count = rqm.getRenderingCount();
		
		for(int i = 0; i < count; i++) {
			drawables[i].render(gl, snapshots[i]);
		}
	}
	
	protected void drawFrame(GL20 gl) {
		Time.update();
		FPSCounter.onFrame();
		
		if (loadingResource) {
			if (!HWResourceManager.loadResourceTick(gl, loading) && 
				Main.app.GetLoadingFraction() >= 1) {
				loadingResource = false;
				activity.onResourceLoaded(gl);
			}
			return;
		}
		
		if (!rqm.Swap()) {
			return;
		}
		
		rqm.unLoadTextureInRender();
		
		if (activity != null)
			activity.onDrawFrame(gl);
		
		Drawable[] drawables = rqm.getRenderingList();
		Object[] snapshots = rqm.getRenderingData();
		int count = rqm.getRenderingCount();
		
		for(int i = 0; i < count; i++) {
			drawables[i].render(gl, snapshots[i]);
		}
	}
	
	private float surfaceWidth;
	private float surfaceHeight;
	public float getSurfaceWidth() { return surfaceWidth; }
	public float getSurfaceHeight() { return surfaceHeight; }
	
	/**
	 * Stores the size for getSurfaceWidth and getSurfaceHeight and maps the viewport to the whole
	 * surface before the activity sets its GL state.
	 */
	protected void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.d("Basket", "w=" + w + " h=" + h);
		surfaceWidth = w;
		surfaceHeight = h;
		GLHelper.setGL(gl);
		gl.glViewport(0, 0, w, h);
		activity.onSurfaceChanged(gl, w, h);
	}
	
	protected void onSurfaceChanged(GL20 gl, int w, int h) {
		Log.d("Basket", "w=" + w + " h=" + h);
		surfaceWidth = w;
		surfaceHeight = h;
		GLHelper.setGL(gl);
		gl.glViewport(0, 0, w, h);
		activity.onSurfaceChanged(gl, w, h);
	}
	
	/**
	 * Runs on the logic thread. Touches are dropped while loading. Clear and commit are done while
	 * holding rqm's monitor, and notifyAll then wakes any thread waiting on it.
	 */
	protected void onLogicFrame(long elapsedTime) {
		Time.updateLoop();
		FPSCounter.onLoop();
		if (loadingResource) {
			MotionService.ignoreTouchEvent();
			return;
		}
		
		MotionService.onLogicFrame(this);
		if (activity != null)
			activity.tick(elapsedTime);
		synchronized(rqm) {
			rqm.Clear();
			if (activity != null) 
				activity.commit(rqm);
			rqm.notifyAll();
		}
	}
	
	public long getFrameTime() {
		return lastTime;
	}
	
	/**
	 * Guarded so that repeated surface creations start the thread only once.
	 */
	protected void createLogicThread() {
		if (logicThread != null) return;
		
		logicThread = new Thread(new Runnable() {

			@Override
			public void run() {
				long minus;
				long curTime;
				while(!finished) {
					curTime = SystemClock.uptimeMillis();
					minus = curTime - lastTime;
					// A frame runs only after more than 12 ms have passed, and its duration is
					// then padded to 16 ms: 5 ms of work sleeps 11 ms, while 20 ms does not sleep.
					// Otherwise the loop goes straight to the pause check and tries again.
					if (minus > 12) {
						lastTime = curTime;
						onLogicFrame(minus);
						Thread.yield();
						minus =  SystemClock.uptimeMillis() - curTime;
						if (minus < 16)
							try {
								Thread.sleep(16 - minus);
							} catch(Exception e) {
								
							}
					}

					// Blocks here while paused; resume and destroy notify pauseLock to release it.
					synchronized (pauseLock) {
                        while (paused) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
				}
			}
		});
		
		logicThread.start();
	}
	
	private boolean engineReady = false;
	
	/**
	 * Marks resources as lost first, because a new surface brings a new GL context. onEngineReady
	 * fires only the first time per engine (destroy resets this), while resource loading restarts
	 * on every creation.
	 */
	protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
		HWResourceManager.onDeviceLost();
		GLHelper.setGL(gl);
		createLogicThread();
		if (!engineReady) {
			engineReady = true;
			activity.onEngineReady(gl);
		}
		
		loadingResource = true;
		HWResourceManager.startLoadResource(gl, loading);
	}
	
	protected void onSurfaceCreated(GL20 gl, EGLConfig config) {
		HWResourceManager.onDeviceLost();
		GLHelper.setGL(gl);
		createLogicThread();
		if (!engineReady) {
			engineReady = true;
			activity.onEngineReady(gl);
		}
		
		loadingResource = true;
		HWResourceManager.startLoadResource(gl, loading);
	}
	
	/**
	 * Only marks resources as lost; reloading waits for the next onSurfaceCreated.
	 */
	protected void onSurfaceLost() {
		Log.w("Basket", "surface lost!");
		HWResourceManager.onDeviceLost();
	}
	
	/**
	 * Sets the window feature and flags before attachActivity calls setContentView, because
	 * Android requires requestFeature to be called before content is set.
	 */
	public static GameEngine createFullScreeen(GameActivity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    GameEngine engine = new GameEngine();
		engine.attachActivity(activity);
		return engine;
	}
	
	/**
	 * Same as createFullScreeen, but with the orientation locked to portrait.
	 */
	public static GameEngine createPortraitFullScreen(GameActivity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    GameEngine engine = new GameEngine();
		engine.attachActivity(activity);
		return engine;
	}
	
	public static GameEngine createLandscapeFullScreen(GameActivity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    
	    GameEngine engine = new GameEngine();
		engine.attachActivity(activity);
		return engine;
	}
	
	/**
	 * Sets rqm.paused and notifies its monitor so a thread waiting on the queue can see the flag;
	 * the logic thread blocks at its next pause check.
	 */
	public void pause() {
		Log.d("Basket", "paused");
		if(glView != null)
			glView.onPause();
		
		synchronized (pauseLock) {
            paused = true;
        }
		
		rqm.paused = true;
		synchronized(rqm) {
			rqm.notify();
		}
	}
	
	/**
	 * Clears both pause flags and wakes one thread blocked on pauseLock.
	 */
	public void resume() {
		Log.d("Basket", "resumed");
		if(glView != null)
			glView.onResume();
		
		rqm.paused = false;
		synchronized (pauseLock) {
            paused = false;
            pauseLock.notify();
        }
	}
	
	/**
	 * Sets finished and clears paused together under pauseLock, so the logic thread wakes and
	 * leaves its loop. The content view is replaced with an empty View, and engineReady is cleared
	 * so a later surface would call onEngineReady again.
	 */
	public void destroy() {
		Log.d("Basket", "finished");
		synchronized (pauseLock) {
            paused = false;
            finished = true;
            pauseLock.notify();
            engineReady = false;
            activity.setContentView(new View(activity));
            HWResourceManager.onDeviceLost();
            HWResourceManager.clearActive();
        }
	}

	@Override
	public void onTouchDown(int pointId) {
		activity.onTouchDown(pointId);
	}

	@Override
	public void onTouchUp(int pointId) {
		activity.onTouchUp(pointId);
	}

	@Override
	public void unLoadTexture(Texture tex) {
		rqm.unLoadTexture(tex);
	}
}
