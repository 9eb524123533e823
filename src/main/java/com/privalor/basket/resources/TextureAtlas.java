/*
 * Parses a text atlas description into named regions of page textures. Lookups return the first
 * region whose name, and optionally index, matches.
 */
package com.privalor.basket.resources;

import com.brirenix.pool.PoolHelper;
import com.zentelio.utils.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 纹理贴图集
 */
public class TextureAtlas {

	/**
	 * Shared by every atlas: readTuple fills it and init reads the values back immediately, before
	 * the next read overwrites them.
	 */
	static final String[] tuple = new String[4];
	private final Array<AtlasRegion> regions = new Array<AtlasRegion>();
	protected Location location;
	/**
	 * One packed image in an atlas page. The offset and original size record where the packed
	 * rectangle sits inside its unpacked image.
	 */
	public static class AtlasRegion extends TextureRegion {
		public String name;
		public boolean rotate = false;
		public int index;
		public int offset_x;
		public int offset_y;
		public int original_width;
		public int original_height;
		public int[] splits;
		public int[] pads;
		public AtlasRegion(){}
		public AtlasRegion(int index, Texture texture, boolean rotate,
				int srcX, int srcY, int srcWidth, int srcHeight, int offsetX,
				int offsetY, int originalWidth, int originalHeight) {
			super(texture, srcX, srcY, srcWidth, srcHeight);
			this.index = index;
			this.rotate = rotate;
			this.offset_x = offsetX;
			this.offset_y = offsetY;
			this.original_width = originalWidth;
			this.original_height = originalHeight;
		}
		public AtlasRegion(Texture texture, int srcX, int srcY, int srcWidth,
				int srcHeight) {
			super(texture, srcX, srcY, srcWidth, srcHeight);
			this.original_width = srcWidth;
			this.original_height = srcHeight;
		}
		/**
		 * The splits array is shared with the source region, not copied.
		 */
		public AtlasRegion(AtlasRegion region) {
			super(region.getTexture());
			setRegion(region);
			this.index = region.index;
			this.name = region.name;
			this.offset_x = region.offset_x;
			this.offset_y = region.offset_y;
			this.original_height = region.original_height;
			this.original_width = region.original_width;
			this.rotate = region.rotate;
			this.splits = region.splits;
		}
		
		/**
		 * Lets the parser fill a region made with the no-argument constructor. The texture must be
		 * set before setRegion runs, because it divides by the texture size.
		 */
		public void init(int index, Texture texture, boolean rotate,
				int srcX, int srcY, int srcWidth, int srcHeight, int offsetX,
				int offsetY, int originalWidth, int originalHeight) {
			this._texture = texture;
			setRegion(srcX, srcY, srcWidth, srcHeight);
			this.index = index;
			this.rotate = rotate;
			this.offset_x = offsetX;
			this.offset_y = offsetY;
			this.original_width = originalWidth;
			this.original_height = originalHeight;
		}
	}
	public TextureAtlas(Location location){
		this.location = location;
		init();
	}
	
	public AtlasRegion findRegion(final String name) {
		for (int i = 0, n = regions.size; i < n; i++) {
			if (regions.get(i).name.equals(name)) return regions.get(i);
		}
		return null;
	}
	/**
	 * For example, findRegion("walk", 2) matches only a region named walk whose index line reads
	 * 2.
	 */
	public AtlasRegion findRegion(final String name, int index) {
		for (int i = 0, n = regions.size; i < n; i++) {
			AtlasRegion region = regions.get(i);
			if (region.name.equals(name) && region.index == index) return region;
		}
		return null;
	}
	
	private void init() {
		/*
		 * 页: 文件名, format, filter, repeat
		 * 区域: 名称, rotate, xy, size, [split, [pad]], orig, offset, index
		 * 空行开始新的一页
		 */
		InputStream stream = null;
		try {
		stream = location.open();
		} catch (Exception e) {	
		}
		// An atlas that cannot be opened prints a trace naming its location and stays empty.
		if (stream == null) {
			new RuntimeException(""+this).printStackTrace();
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 64);
		try {
			Texture pageImage = null;
			String line;
			int count;
			while (true) {
				line = reader.readLine();
				if (line == null) break;
				// A blank line ends the page, so the next non-blank line is taken as a new image
				// file name.
				if (line.trim().length() == 0) {
					pageImage = null;
				} else if (pageImage == null) {
					// The format, filter and repeat values are read only to move past them; they
					// are not used.
					readValue(reader); // format
					readTuple(reader); // filter
					readValue(reader); // repeat
					pageImage = PoolHelper.loadTextureFromAsset(line);
				} else {
					boolean rotate = Boolean.valueOf(readValue(reader));
					count = readTuple(reader);
					int left = Integer.parseInt(tuple[0]);
					int top = Integer.parseInt(tuple[1]);
					count = readTuple(reader);
					final int width = Integer.parseInt(tuple[0]);
					final int height = Integer.parseInt(tuple[1]);
					AtlasRegion region = new AtlasRegion();
					region.name = line;
					count = readTuple(reader);
					// For example, the line "split: 1, 2, 3, 4" yields 4 values and is stored as
					// splits. A 2-value line at this point is already the orig size.
					final boolean pair = count == 4;//判断是以几部分等分，四周，各个角，两边
					if (pair) {
						region.splits = new int[] {Integer.parseInt(tuple[0]), Integer.parseInt(tuple[1]),
							Integer.parseInt(tuple[2]), Integer.parseInt(tuple[3])};
						count = readTuple(reader);
						// A 4-value line after split is the pad, and the orig line still has to be
						// read. Any other count means the line just read was orig.
						if (count == 4) {
							// pad is optional
							region.pads = new int[] {Integer.parseInt(tuple[0]), Integer.parseInt(tuple[1]),
								Integer.parseInt(tuple[2]), Integer.parseInt(tuple[3])};

							readTuple(reader);
						}
					}
					// Whichever branch ran, tuple now holds the orig line.
					int originalWidth = Integer.parseInt(tuple[0]);
					int originalHeight = Integer.parseInt(tuple[1]);
					count = readTuple(reader);
					int offsetX = Integer.parseInt(tuple[0]);
					int offsetY = Integer.parseInt(tuple[1]);
					int index = Integer.parseInt(readValue(reader));
					region.init(index, pageImage, rotate, left, top, width, height, offsetX, offsetY, originalWidth,
					originalHeight);
					regions.add(region);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//读取行
	private static String readValue (BufferedReader reader) throws IOException {
		// Returns the trimmed text after the first colon, so "index: 3" gives "3". At end of
		// input, line is null and the exception reaches init's catch.
		String line = reader.readLine();
		int colon = line.indexOf(':');
		if (colon == -1) throw new RuntimeException("Invaild line in texture atlas: " + line);
		return line.substring(colon + 1).trim();
	}

	/** Returns the number of tuple values read (2, 3 or 4). */
	static int readTuple (BufferedReader reader) throws IOException {
		String line = reader.readLine();
		int colon = line.indexOf(':');
		if (colon == -1) throw new RuntimeException("Invalid line: " + line);
		int i = 0, lastMatch = colon + 1;
		for (; i < 3; i++) {
			int comma = line.indexOf(',', lastMatch);
			if (comma == -1) {
				if (i == 0) throw new RuntimeException("Invalid line: " + line);
				break;
			}
			tuple[i] = line.substring(lastMatch, comma).trim();
			lastMatch = comma + 1;
		}
		tuple[i] = line.substring(lastMatch).trim();
		return i + 1;
	}
	public NinePatch createPatch (String name) {
		for (int i = 0, n = regions.size; i < n; i++) {
			AtlasRegion region = regions.get(i);
			if (region.name.equals(name)) {
				int[] splits = region.splits;
				if (splits == null) throw new IllegalArgumentException("Region does not have ninepatch splits: " + name);
				// Splits are passed in file order, with the pads applied after the patch is built
				// when the region has them.
				NinePatch patch = new NinePatch(region, splits[0], splits[1], splits[2], splits[3]);
				if (region.pads != null) patch.setPadding(region.pads[0], region.pads[1], region.pads[2], region.pads[3]);
				return patch;
			}
		}
		return null;
	}
}
