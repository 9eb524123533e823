package com.brirenix.pool.sprite;

import android.util.Log;

import com.privalor.basket.resources.AssetsLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bitmap font from an AngelCode BMFont text file (.fnt) in the assets. The glyphs' x and y are
 * pixels within the font's atlas region, whose texture is the font's single page.
 */
public class BitmapFont {
	public static class TextBounds {
		public float width, height;
	}

	private static class Glyph {
		int width, height, xoffset, yoffset, xadvance;
		float u, v, uw, vh;
	}

	/**
	 * Matches key=value pairs. A quoted value may contain spaces and keeps its quotes.
	 */
	private static final Pattern PAIR = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)");

	private final TextureRegion region;
	private final boolean flip;
	private int lineHeight;
	private final HashMap<Character, Glyph> glyphs = new HashMap<Character, Glyph>();
	private final HashMap<Integer, Integer> kernings = new HashMap<Integer, Integer>();
	private final TextBounds bounds = new TextBounds();
	private float[] vertices = new float[0];
	private int glyphCount = 0;

	/**
	 * flip true lays text out y down from the line's top; false mirrors it to y up.
	 */
	public BitmapFont(String fntAssetPath, TextureRegion region, boolean flip) {
		this.region = region;
		this.flip = flip;
		InputStream stream = new AssetsLocation(fntAssetPath).open();
		// A missing asset leaves the font empty: setText lays out nothing and the line height is
		// 0.
		if (stream == null) return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				HashMap<String, String> values = new HashMap<String, String>();
				Matcher m = PAIR.matcher(line);
				while (m.find()) values.put(m.group(1), m.group(2));
				if (line.startsWith("common ")) {
					// A missing key makes parseInt throw NumberFormatException out of the
					// constructor; only IOException is caught.
					lineHeight = Integer.parseInt(values.get("lineHeight"));
				} else if (line.startsWith("char ")) {
					Glyph g = new Glyph();
					g.width = Integer.parseInt(values.get("width"));
					g.height = Integer.parseInt(values.get("height"));
					g.xoffset = Integer.parseInt(values.get("xoffset"));
					g.yoffset = Integer.parseInt(values.get("yoffset"));
					g.xadvance = Integer.parseInt(values.get("xadvance"));
					TextureRegion r = new TextureRegion(region, Integer.parseInt(values.get("x")),
							Integer.parseInt(values.get("y")), g.width, g.height);
					g.u = r.getU();
					g.v = r.getV();
					g.uw = r.getU2() - r.getU();
					g.vh = r.getV2() - r.getV();
					// Ids are narrowed to char, so only 16-bit code points can be looked up.
					glyphs.put((char) Integer.parseInt(values.get("id")), g);
				} else if (line.startsWith("kerning ")) {
					// The pair is packed with first in the high 16 bits and second in the low 16.
					// For 'A' then 'V' the key is 0x00410056.
					kernings.put(Integer.parseInt(values.get("first")) << 16 | Integer.parseInt(values.get("second")),
							Integer.parseInt(values.get("amount")));
				}
			}
			stream.close();
		} catch (IOException e) {
			Log.e("Basket", "Cannot read font " + fntAssetPath, e);
		}
	}

	public Texture getTexture() {
		return region.getTexture();
	}

	/**
	 * Lays out text on one line and returns 8 floats per glyph: the quad (x, y, width, height)
	 * and its texture rectangle (u, v, width, height). Characters the font lacks are skipped.
	 * The array is reused by the next call.
	 */
	public float[] setText(CharSequence text) {
		// The array only grows: 8 floats for every character, including characters that are later
		// skipped.
		if (vertices.length < text.length() * 8) vertices = new float[text.length() * 8];
		float pen = 0;
		int n = 0;
		char previous = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			Glyph g = glyphs.get(c);
			// A skipped character leaves previous unchanged, so kerning pairs the glyphs on either
			// side of it.
			if (g == null) continue;
			Integer kerning = kernings.get(previous << 16 | c);
			if (kerning != null) pen += kerning;
			vertices[n++] = pen + g.xoffset;
			// y values are offsets from the line's top and are negated when not flipped.
			vertices[n++] = flip ? g.yoffset : -g.yoffset;
			vertices[n++] = g.width;
			vertices[n++] = flip ? g.height : -g.height;
			vertices[n++] = g.u;
			vertices[n++] = g.v;
			vertices[n++] = g.uw;
			vertices[n++] = g.vh;
			pen += g.xadvance;
			previous = c;
		}
		glyphCount = n / 8;
		// The width is the total pen advance, kerning included, not the last glyph's right edge.
		// The height is always the line height.
		bounds.width = pen;
		bounds.height = lineHeight;
		return vertices;
	}

	/**
	 * The number of glyph quads the last setText laid out.
	 */
	public int getVerticesCount() {
		return glyphCount;
	}

	public TextBounds getTextBound() {
		return bounds;
	}
}
