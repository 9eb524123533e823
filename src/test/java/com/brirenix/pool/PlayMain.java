/*
 * Acts as a scripted player rather than a check: play() starts Main, runs each step through run(),
 * and after the start and after each step calls show(). show() first lets host() act as Android
 * for any activity the game started, then prints the current scene, the top stage dialog, the
 * sprites drawn in the last frame, any Android dialog, new toasts and whether Main is finishing.
 * State shared across steps: the driver, the stack of opened activities, the map of activities
 * started for a result, and the count of toasts already printed. Much of the engine's internal
 * state is read by reflection through field().
 */
package com.brirenix.pool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.pool.engine.BallSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Drawable;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.resources.TextureRegion;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program under Robolectric, Android's host here, and plays the user's part. Not part
 * of the test run: README gives the command. Steps come from the setting play.steps, separated by
 * ';': "tap x,y", "drag x1,y1 x2,y2" (logical coordinates, origin at the screen centre, y down),
 * "back", "wait ms", "type text" (into the open Android dialog), "press label" (an Android button
 * or view showing that label, in the open dialog or the activity Main opened; "#n" for its n-th
 * clickable view), "open class" (another activity of the app), "widget" (the home-screen widget's
 * button), "restart" (Main ends and starts again). After the start and after each step it prints
 * what a player would see.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMain {
	/**
	 * Replaced by a new driver on "restart".
	 */
	private MainDriver driver;
	/**
	 * A stack with the newest activity on top. "back", "press" and "type" act on the top one when
	 * no Android dialog is showing.
	 */
	private final java.util.ArrayDeque<Activity> opened = new java.util.ArrayDeque<Activity>();
	/**
	 * Each activity that Main started for a result, mapped to Main's request intent. host() uses
	 * it to deliver the result once that activity finishes.
	 */
	private final Map<Activity, Intent> forResult = new java.util.HashMap<Activity, Intent>();
	/**
	 * How many toasts have already been printed, so that show() prints only the newer ones.
	 */
	private int toasts;

	@Test
	public void play() throws Exception {
		driver = MainDriver.start();
		show("start");
		// An unset property gives one empty string, and the empty-step check skips it.
		for (String step : System.getProperty("play.steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			run(step);
			show(step);
		}
		driver.finish();
	}

	private void run(String step) {
		// Splits only at the first run of spaces, so text for "type" and labels for "press" may
		// hold spaces. For example, "press Buy now" gives "press" and "Buy now".
		String[] w = step.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "tap": {
			float[] p = point(arg);
			driver.tap(p[0], p[1]);
			break;
		}
		case "drag": {
			String[] ps = arg.split("\\s+");
			float[] a = point(ps[0]), b = point(ps[1]);
			driver.drag(a[0], a[1], b[0], b[1]);
			break;
		}
		// Back goes to the Android dialog if one is showing, otherwise to the newest opened
		// activity, otherwise to Main.
		case "back":
			if (dialog() != null) {
				dialog().onBackPressed();
			} else if (!opened.isEmpty()) {
				opened.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				opened.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				// Idling lets the activity's key handling, such as finish, run before host()
				// checks isFinishing.
				shadowOf(android.os.Looper.getMainLooper()).idle();
			} else {
				driver.back();
			}
			break;
		case "wait":
			// The condition is never true, so this runs for the whole time, in step with the real
			// clock. "wait 500" draws 32 frames (t = 0, 16, … 496), each followed by a 16 ms
			// sleep.
			driver.waitRealUntil(() -> false, Long.parseLong(arg));
			break;
		case "type": {
			// Types into the first visible EditText. With no dialog and no opened activity, root()
			// is null and nothing is typed.
			View v = find(root(), EditText.class, null);
			if (v != null)
				((EditText) v).setText(arg);
			break;
		}
		case "press": {
			// "#n" indexes the same list that printViews numbers, so n must be one of the printed
			// numbers. A label must match a visible TextView's whole text, ignoring case.
			View v = arg.startsWith("#") ? clickable(root()).get(Integer.parseInt(arg.substring(1)))
					: find(root(), TextView.class, arg);
			if (v != null)
				v.performClick();
			else
				System.out.println("no view shows \"" + arg + "\"");
			break;
		}
		case "open":
			try {
				// The activity is built from a bare intent and becomes the target of later steps.
				opened.push(Robolectric.buildActivity(Class.forName(arg).asSubclass(Activity.class)).setup().get());
			} catch (ClassNotFoundException e) {
				System.out.println("no activity " + arg);
			}
			break;
		case "widget": {
			org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(
					android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
			widgets.getViewFor(widgets.createWidget(LuncherWidget.class, R.layout.widget)).findViewById(R.id.btn)
					.performClick();
			break;
		}
		case "restart":
			driver.finish();
			driver = MainDriver.start();
			break;
		default:
			System.out.println("unknown step: " + step);
		}
		// Every step is followed by five frames, so the game can react before show() prints.
		driver.waitMs(5 * MainDriver.FRAME_MS);
	}

	/**
	 * Expects "x,y", with optional spaces around each number; for example "-71, 75" gives {-71,
	 * 75}.
	 */
	private static float[] point(String s) {
		String[] xy = s.split(",");
		return new float[] { Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()) };
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it shows.
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * A showing Android dialog takes precedence over the opened activity. The result is null when
	 * neither exists.
	 */
	private View root() {
		if (dialog() != null)
			return dialog().getWindow().getDecorView();
		return opened.isEmpty() ? null : opened.peek().getWindow().getDecorView();
	}

	/**
	 * Invisible views are skipped together with their subtrees. With a null label, any instance of
	 * the type matches. A label is only used with TextView types, because of the cast.
	 */
	private static View find(View v, Class<?> type, String label) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v) && (label == null || label.equalsIgnoreCase(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type, label);
				if (f != null)
					return f;
			}
		return null;
	}

	private void show(String step) throws Exception {
		Main main = driver.main;
		System.out.println("== " + step);
		host(step);
		Drawable scene = (Drawable) field(main, "currentDrawable");
		System.out.println("scene: " + (scene == null ? "none" : scene.getClass().getSimpleName()));
		Object stage = field(main, "dialogStage");
		// stack_top is the number of dialogs on the game's own stage, so index top - 1 is the one
		// on top.
		int top = (Integer) field(stage, "stack_top");
		if (top > 0)
			System.out.println("dialog: " + ((Object[]) field(stage, "dialog_stack"))[top - 1].getClass().getSimpleName());
		for (String line : drawn())
			System.out.println("  " + line);
		Dialog d = dialog();
		if (d != null) {
			System.out.println("android dialog: " + d.getClass().getName());
			printViews(d.getWindow().getDecorView());
			if (d instanceof AlertDialog)
				for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
					if (((AlertDialog) d).getButton(b) != null && ((AlertDialog) d).getButton(b).getVisibility() == View.VISIBLE)
						System.out.println("  button \"" + ((AlertDialog) d).getButton(b).getText() + "\"");
		}
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Prints one line for each toast shown since the previous step.
		for (; toasts < shown.size(); toasts++)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		if (main.isFinishing())
			System.out.println("the program has ended");
	}

	/**
	 * Android's part for the activities the game opens: starts the one Main started last, and hands
	 * the result of each that has finished back to Main when Main started it for a result.
	 */
	private void host(String step) throws Exception {
		Main main = driver.main;
		// One started intent is consumed per step and printed, whether it is an activity of the
		// app or something like a market link.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null) {
			System.out.println("opens: " + (next.getComponent() != null ? next.getComponent().getClassName()
					: next.getAction() + " " + next.getData()));
			// Only this app's own activities other than Main are built and pushed. Main itself and
			// outside targets are only printed.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(main.getPackageName())
					&& !next.getComponent().getClassName().equals(Main.class.getName())) {
				// The pending for-result request is only peeked here. It is consumed only when its
				// intent equals the one just opened, so an unrelated request stays queued.
				ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
				opened.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get());
				if (request != null && request.intent.filterEquals(next))
					forResult.put(opened.peek(), shadowOf(main).getNextStartedActivityForResult().intent);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				System.out.println("activity: " + opened.peek().getClass().getSimpleName());
				printViews(opened.peek().getWindow().getDecorView());
			}
		}
		// An "open" step has already pushed its activity in run(), so here it is only printed.
		if (step.startsWith("open ") && !opened.isEmpty()) {
			System.out.println("activity: " + opened.peek().getClass().getSimpleName());
			printViews(opened.peek().getWindow().getDecorView());
		}
		// Finished activities leave the stack. For one started for a result, Main receives its
		// code and data, then five frames let Main react.
		for (java.util.Iterator<Activity> it = opened.iterator(); it.hasNext();) {
			Activity a = it.next();
			if (!a.isFinishing())
				continue;
			it.remove();
			Intent request = forResult.remove(a);
			if (request != null) {
				shadowOf(main).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				driver.waitMs(5 * MainDriver.FRAME_MS);
			}
		}
	}

	/**
	 * Visible clickable views in pre-order, the order that printViews numbers and "#n" selects.
	 */
	private static List<View> clickable(View v) {
		List<View> out = new ArrayList<View>();
		if (v != null && v.getVisibility() == View.VISIBLE) {
			if (v.isClickable())
				out.add(v);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					out.addAll(clickable(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	private static void printViews(View root) {
		List<View> clickable = clickable(root);
		// TextViews are left out of the numbered lines because printTexts shows them by text. They
		// keep their index, so the printed numbers can skip.
		for (int i = 0; i < clickable.size(); i++)
			if (!(clickable.get(i) instanceof TextView))
				System.out.println("  clickable #" + i + " " + clickable.get(i).getClass().getSimpleName());
		printTexts(root);
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + (v instanceof Button ? "button" : v instanceof EditText ? "field" : "text")
					+ " \"" + ((TextView) v).getText() + "\"");
		else if (v instanceof ViewGroup && v.getClass().getName().startsWith("android.widget."))
			if (((ViewGroup) v).getChildCount() > 0 && v instanceof android.widget.AdapterView)
				System.out.println("  list of " + ((ViewGroup) v).getChildCount() + " cells");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	/** The sprites of the frame last drawn, as the player sees them: kind, name or text, position. */
	private List<String> drawn() throws Exception {
		// The render queue of the last frame. Only its first renderingCount entries are valid.
		Object rqm = field(driver.main.engine, "rqm");
		Object[] list = (Object[]) field(rqm, "rendering");
		Object[] data = (Object[]) field(rqm, "renderingData");
		int count = (Integer) field(rqm, "renderingCount");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Snapshots carry their vertex matrix directly. Other render data exposes a field
			// named matrix.
			Object matrix = data[i] instanceof SpriteBase.SpriteSnapshot ? ((SpriteBase.SpriteSnapshot) data[i]).vertexMatrix
					: field(data[i], "matrix");
			Object alpha = field(data[i], "alpha");
			// Entries without a Matrix are skipped, and so are entries whose alpha is 0.01 or
			// less.
			if (!(matrix instanceof Matrix) || alpha instanceof Float && (Float) alpha <= 0.01f)
				continue;
			ByteBuffer m = (ByteBuffer) ((Matrix) matrix).getBuffer();
			// Floats 12 and 13 of the matrix hold the translation in the -1..1 range. Scaling by
			// half the logical size and negating y gives logical coordinates with the origin at
			// the centre and y down. With rwidth 800, an x of 0.5 gives 200.
			float x = m.getFloat(12 * 4) * Main.rwidth / 2, y = -m.getFloat(13 * 4) * Main.rheight / 2;
			// Drops anything more than 20 units past a screen edge.
			if (Math.abs(x) > Main.rwidth / 2 + 20 || Math.abs(y) > Main.rheight / 2 + 20)
				continue;
			// Balls are named by id and snapshot sprites by describe(). Anything else is left out.
			String what = list[i] instanceof BallSprite ? "ball " + ((BallSprite) list[i]).id
					: data[i] instanceof SpriteBase.SpriteSnapshot ? describe(list[i], (SpriteBase.SpriteSnapshot) data[i]) : null;
			if (what != null)
				out.add(String.format(Locale.US, "%s at (%.0f,%.0f)", what, x, y));
		}
		return out;
	}

	/**
	 * Text comes first, then the atlas region name, then the file name of the texture's location.
	 * With none of these, the sprite is not listed.
	 */
	private static String describe(Object sprite, SpriteBase.SpriteSnapshot s) throws Exception {
		String text = text(sprite, s);
		if (text != null)
			return "text \"" + text + "\"";
		Object region = field(sprite, "texture_region");
		String name = region instanceof TextureAtlas.AtlasRegion ? ((TextureAtlas.AtlasRegion) region).name : null;
		if (name == null && s.texture != null) {
			name = String.valueOf(field(s.texture, "location"));
			// Keeps only the part after the last '/', so "textures/ball1.png" becomes "ball1.png".
			name = name.substring(name.lastIndexOf('/') + 1);
		}
		if (name == null)
			return null;
		return (sprite instanceof ButtonSprite ? "button " : "image ") + name;
	}

	/** Reads a text sprite's glyphs back into characters by their place in the font's image. */
	private static String text(Object sprite, SpriteBase.SpriteSnapshot s) throws Exception {
		Object font = field(sprite, "font");
		if (font == null || s.texcoordBuffer == null)
			return null;
		List<Object[]> glyphs = new ArrayList<Object[]>();
		// Each of the three font kinds becomes the same table: a character with the u and v of its
		// glyph. Any other font kind gives null.
		if (font instanceof TextureRegion[]) {
			String mapping = (String) field(sprite, "font_mapping");
			TextureRegion[] regions = (TextureRegion[]) font;
			for (int i = 0; i < mapping.length(); i++)
				glyphs.add(new Object[] { mapping.charAt(i), regions[i].getU(), regions[i].getV() });
		} else if (font instanceof com.brirenix.pool.sprite.TileTextureFont) {
			com.brirenix.pool.sprite.TileTextureFont f = (com.brirenix.pool.sprite.TileTextureFont) font;
			String chars = f.getCharList();
			for (int i = 0; i < chars.length(); i++)
				glyphs.add(new Object[] { chars.charAt(i), f.getBuffer(i).getFloat(0), f.getBuffer(i).getFloat(4) });
		} else if (font instanceof com.brirenix.pool.sprite.BitmapFont) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) field(font, "glyphs")).entrySet())
				glyphs.add(new Object[] { e.getKey(), field(e.getValue(), "u"), field(e.getValue(), "v") });
		} else {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		ByteBuffer tb = s.texcoordBuffer;
		// Each glyph's texcoords take 32 bytes (4 vertices of 2 four-byte floats). Its first
		// vertex's u and v sit at byte i*32 and i*32+4, so glyph 2 is read at bytes 64 and 68.
		for (int i = 0; i < (Integer) field(sprite, "count"); i++) {
			float u = tb.getFloat(i * 32), v = tb.getFloat(i * 32 + 4);
			for (Object[] g : glyphs)
				if (Math.abs((Float) g[1] - u) < 1e-5f && Math.abs((Float) g[2] - v) < 1e-5f) {
					sb.append(g[0]);
					break;
				}
		}
		return sb.toString();
	}

	/**
	 * Walks up the superclasses so that private inherited fields are found. Returns null for a
	 * null object or a name that no class declares.
	 */
	private static Object field(Object o, String name) throws IllegalAccessException {
		if (o == null)
			return null;
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		return null;
	}
}
