package com.brirenix.pool;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.privalor.basket.MotionService;
import com.privalor.basket.opengl.GLSurfaceView;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's and the GL thread's part for Main under Robolectric: creates Main as Android
 * would, calls the renderer that its GLSurfaceView holds (surface created, surface changed, then a
 * frame at a time, moving the clock so the engine's logic thread and the main looper run), and
 * hands it touches and keys in logical screen coordinates (origin at the centre, y down).
 */
public class MainDriver {
	/**
	 * One frame is 16 ms of game time, so waitMs(100) runs 7 frames (t = 0, 16, ... 96).
	 */
	public static final int FRAME_MS = 16;
	public final ActivityController<Main> controller;
	public final Main main;
	private final GLSurfaceView.Renderer renderer;
	private final GL gl;

	/**
	 * setup() runs create, start and resume. The content's first child must be the GLSurfaceView.
	 * The surface is created before it is sized, in Android's order.
	 */
	public MainDriver(int width, int height) {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		renderer = view.getRenderer();
		gl = view.getGL();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
	}

	/** Starts Main on an 854x480 landscape surface and runs frames until the menu shows. */
	public static MainDriver start() {
		MainDriver d = new MainDriver(854, 480);
		// The result is ignored, so start() returns after 20 s of game time even when the menu
		// never shows.
		d.waitUntil(() -> d.main.getCurrentSceneId() >= 0 && !d.loading(), 20000);
		d.waitMs(500);
		return d;
	}

	private java.lang.reflect.Field loadingField;

	/** True while the engine is still loading resources (the loading screen shows). */
	public boolean loading() {
		try {
			// The field is looked up once and cached for later calls.
			if (loadingField == null) {
				loadingField = com.privalor.basket.GameEngine.class.getDeclaredField("loadingResource");
				loadingField.setAccessible(true);
			}
			return loadingField.getBoolean(main.engine);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One frame: the clock moves, the main looper runs what is due, then the GL thread draws. */
	public void frame() {
		// The clock moves before the draw, so delayed posts due in this frame run ahead of it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		renderer.onDrawFrame(gl);
	}

	public void waitMs(long ms) {
		for (long t = 0; t < ms; t += FRAME_MS)
			frame();
	}

	/** Runs frames until the condition holds; false after limitMs of game time. */
	public boolean waitUntil(java.util.function.BooleanSupplier condition, long limitMs) {
		// Checks before each frame, so a condition already true costs no frame; the last check
		// comes after the limit.
		for (long t = 0; t < limitMs; t += FRAME_MS) {
			if (condition.getAsBoolean())
				return true;
			frame();
		}
		return condition.getAsBoolean();
	}

	/**
	 * Like waitUntil, at a person's pace: frames keep step with the real clock, on which the
	 * stand-in servers and the sockets run.
	 */
	public boolean waitRealUntil(java.util.function.BooleanSupplier condition, long limitMs) {
		// Each frame also sleeps 16 ms of real time. An interrupt keeps the flag set and ends the
		// wait early.
		for (long t = 0; t < limitMs && !condition.getAsBoolean(); t += FRAME_MS) {
			frame();
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return condition.getAsBoolean();
	}

	private float screenX(float x) {
		// Logical to screen pixels: x = -200 with rwidth 854 gives 227 / xScale.
		return (x + Main.rwidth / 2) / MotionService.xScale;
	}

	private float screenY(float y) {
		// y = -200 with rheight 480 gives 40 / yScale.
		return (y + Main.rheight / 2) / MotionService.yScale;
	}

	private void touch(int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				screenX(x), screenY(y), 0);
		main.dispatchTouchEvent(e);
		// The event goes back to the pool after dispatch and must not be used again.
		e.recycle();
		// The logic thread may run one frame for several drawn ones: wait until it has taken the
		// event, so that a press and its release never fall into the same logic frame.
		MotionService.MotionPoint p = MotionService.getPoint(0);
		// After 1000 ms of game time it goes on without a signal.
		waitUntil(() -> p.downcount == 0 && p.upcount == 0, 1000);
	}

	public void press(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(5 * FRAME_MS);
	}

	public void release(float x, float y) {
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(5 * FRAME_MS);
	}

	public void tap(float x, float y) {
		press(x, y);
		release(x, y);
	}

	/** Presses at (x1, y1), moves in steps to (x2, y2) and releases there. */
	public void drag(float x1, float y1, float x2, float y2) {
		// Moves in 10 steps, each i tenths of the way: from (0,0) to (100,0) it passes 10, 20 ...
		// 100, so the release lands where the last move ended.
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		waitMs(3 * FRAME_MS);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			waitMs(2 * FRAME_MS);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(5 * FRAME_MS);
	}

	public void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitMs(5 * FRAME_MS);
	}

	/** Ends the program as Android would, which also stops the engine's logic thread. */
	public void finish() {
		// Pause, stop, destroy: the order Android uses.
		controller.pause().stop().destroy();
	}
}
