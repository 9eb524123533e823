/*
 * Checks under Robolectric that the packaged resources are usable. Every drawable must decode, and
 * the tile fonts and table backgrounds must reach the minimum pixel sizes the scenes draw from.
 * Every raw sound must be signed PCM with frames, and the name dialog layout must inflate with its
 * three widgets. size reads only the bounds of a resource, and atLeast wraps it in an assertion
 * whose message names the resource and its measured size.
 */
package com.brirenix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = context.getResources();

	/** Decoded size, read the way textures read resources (openRawResource). */
	private int[] size(int id) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels. A stream
		// BitmapFactory cannot decode leaves them at -1, so even the 1x1 check fails for it.
		o.inJustDecodeBounds = true;
		// openRawResource gives the file's bytes as stored, without density scaling, so the sizes
		// are the image's own pixels.
		try (InputStream in = res.openRawResource(id)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		return new int[] { o.outWidth, o.outHeight };
	}

	private void atLeast(int id, int w, int h) throws Exception {
		int[] s = size(id);
		assertTrue(res.getResourceEntryName(id) + " " + s[0] + "x" + s[1], s[0] >= w && s[1] >= h);
	}

	@Test
	public void drawablesDecodeAtTheSizesTheScenesRelyOn() throws Exception {
		// Reflection over R.drawable visits every drawable id, so a newly added image is also
		// checked to decode.
		for (Field f : R.drawable.class.getFields()) {
			atLeast(f.getInt(null), 1, 1);
		}
		// tile fonts: one row of tiles from the top-left (TileTextureFont)
		atLeast(R.drawable.font_white_letter, 11 * 25, 45);
		atLeast(R.drawable.font_small_letter, 12 * 15, 22);
		// Worked example: 10 tiles of 18 plus 1 plus 16 give a minimum width of 197.
		atLeast(R.drawable.font_big_letter, 10 * 18 + 1 + 16, 34);
		atLeast(R.drawable.font_reward, 11 * 30 + 3 + 24, 40);
		// drawn at own size, centred: cover 480-high screens from 5:4 (720x576) to 21:9 (1120x480)
		for (String bg : new String[] { "bg_carpet", "bg_table_0", "bg_table_1", "bg_table_2", "bg_table_3" }) {
			// A missing name makes getIdentifier return 0, and reading id 0 throws, which fails
			// the test. 1120 is the widest and 576 the tallest of the screens named above, so a
			// background of that size centred at its own size covers each of them.
			atLeast(res.getIdentifier(bg, "drawable", context.getPackageName()), 1120, 576);
		}
	}

	@Test
	public void soundsArePcmWaves() throws Exception {
		for (Field f : R.raw.class.getFields()) {
			// AudioSystem.getAudioInputStream needs a stream that supports mark and reset, which
			// the raw resource stream is wrapped in BufferedInputStream to provide.
			try (InputStream in = new BufferedInputStream(res.openRawResource(f.getInt(null)))) {
				AudioInputStream audio = AudioSystem.getAudioInputStream(in);
				assertEquals(f.getName(), AudioFormat.Encoding.PCM_SIGNED, audio.getFormat().getEncoding());
				// An unknown length (AudioSystem.NOT_SPECIFIED, -1) fails here just as an empty
				// file does.
				assertTrue(f.getName(), audio.getFrameLength() > 0);
			}
		}
	}

	@Test
	public void nameDialogLayoutHoldsItsFields() {
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_change_name, null);
		assertTrue(v.findViewById(R.id.dialog_edit_text) instanceof EditText);
		assertTrue(v.findViewById(R.id.dialog_edit_button_yes) instanceof Button);
		assertTrue(v.findViewById(R.id.dialog_edit_button_no) instanceof Button);
	}
}
