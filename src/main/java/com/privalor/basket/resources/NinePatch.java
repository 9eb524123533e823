package com.privalor.basket.resources;

/**
 * A region cut by its left, right, top and bottom split sizes (pixels) into nine patches: when
 * laid over a size, the corners keep their size and the edges and centre stretch.
 */
public class NinePatch {
	private final TextureRegion region;
	private final int left, right, top, bottom;
	private int padLeft, padRight, padTop, padBottom;
	/**
	 * 9 patches of 8 floats: position (x, y, width, height), then texture (u, v, width, height).
	 */
	private final float[] vertices = new float[9 * 8];

	/**
	 * Split sizes must fit: left + right at most the region width, top + bottom at most its
	 * height, or the middle patches get negative size.
	 */
	public NinePatch(TextureRegion region, int left, int right, int top, int bottom) {
		this.region = region;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public void setPadding(int left, int right, int top, int bottom) {
		padLeft = left;
		padRight = right;
		padTop = top;
		padBottom = bottom;
	}

	public Texture getTexture() {
		return region.getTexture();
	}

	/**
	 * Lays the patches over width by height from (x, y), y up: the first row is the bottom one and
	 * samples the bottom of the region, so its texture rectangle starts at the lower v and has a
	 * negative height.
	 */
	public void setPosition(int x, int y, float width, float height) {
		float textureWidth = region.getTexture().getTextureWidth();
		float textureHeight = region.getTexture().getTextureHeight();
		int w = region.getRegionSrcWidth();
		int h = region.getRegionSrcHeight();
		// Example: x 0, width 100, left and right 10 give column edges 0, 10, 90, 100; only the
		// middle column stretches.
		float[] xs = { x, x + left, x + width - right, x + width };
		float[] ys = { y, y + bottom, y + height - top, y + height };
		// Edges in region pixels, in the same order as xs and ys (image rows run top down).
		int[] srcXs = { 0, left, w - right, w };
		// Bottom row first: from h down to h - bottom, so each row's texture height comes out
		// negative.
		int[] srcYs = { h, h - bottom, top, 0 };
		int n = 0;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				vertices[n++] = xs[column];
				vertices[n++] = ys[row];
				vertices[n++] = xs[column + 1] - xs[column];
				vertices[n++] = ys[row + 1] - ys[row];
				// Region offset plus patch edge over the texture size, e.g. srcX 32 in a 128 wide
				// texture gives u 0.25.
				vertices[n++] = (region.getRegionSrcX() + srcXs[column]) / textureWidth;
				vertices[n++] = (region.getRegionSrcY() + srcYs[row]) / textureHeight;
				vertices[n++] = (srcXs[column + 1] - srcXs[column]) / textureWidth;
				vertices[n++] = (srcYs[row + 1] - srcYs[row]) / textureHeight;
			}
		}
	}

	/**
	 * 8 floats per patch, as set by setPosition: position (x, y, width, height), then texture
	 * (u, v, width, height).
	 */
	public float[] getVertices() {
		return vertices;
	}
}
