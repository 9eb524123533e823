/*
 * Loads each bundled bitmap font with the atlas region named after it and lays out the 95
 * printable ASCII characters, 32 to 126. It then checks that there is one quad per character and
 * that every quad's texture coordinates stay inside the region's u and v bounds.
 */
package com.brirenix.pool.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenix.pool.PoolHelper;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each .fnt parses and lays printable ASCII out inside the atlas region it is bound to. */
@RunWith(RobolectricTestRunner.class)
public class BitmapFontAssetsTest {

	@Test
	public void everyFontLaysOutAsciiInsideItsRegion() {
		// Util.context is set to the test application before any atlas or font is loaded.
		Util.context = RuntimeEnvironment.getApplication();
		StringBuilder ascii = new StringBuilder();
		for (char c = 32; c < 127; c++) ascii.append(c);
		String[][] fonts = { { "mistral14", "matching.pack" }, { "mistral22", "matching.pack" },
				{ "mistral32", "matching.pack" }, { "franklin22", "matching.pack" },
				{ "yahei22", "gameendbutton.pack" } };
		for (String[] f : fonts) {
			TextureRegion region = PoolHelper.loadTextureAtlas(f[1]).findRegion(f[0]);
			BitmapFont font = new BitmapFont(f[0] + ".fnt", region, true);
			float[] quads = font.setText(ascii);
			// A character a font lacks would drop a quad, and the message names the font.
			assertEquals(f[0], ascii.length(), font.getVerticesCount());
			float eps = 1e-5f;
			for (int i = 0; i < ascii.length(); i++) {
				// Each quad is 8 floats; floats 4 and 5 are u and v, and 6 and 7 are their
				// extents, so u2 and v2 are the sums.
				float u = quads[i * 8 + 4], v = quads[i * 8 + 5], u2 = u + quads[i * 8 + 6], v2 = v + quads[i * 8 + 7];
				String at = f[0] + " '" + ascii.charAt(i) + "'";
				// Min and max accept quads whose extent is negative; eps 1e-5 absorbs float
				// rounding.
				assertTrue(at, Math.min(u, u2) >= region.getU() - eps && Math.max(u, u2) <= region.getU2() + eps);
				assertTrue(at, Math.min(v, v2) >= region.getV() - eps && Math.max(v, v2) <= region.getV2() + eps);
			}
		}
	}
}
