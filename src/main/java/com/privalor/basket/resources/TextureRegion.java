/*
 * Describes a rectangle of a Texture in pixels and keeps matching normalized coordinates. Every
 * setter ends in setRegion(int, int, int, int), which divides by getTextureWidth and
 * getTextureHeight. Because of that, _texture must be set before it runs.
 */
package com.privalor.basket.resources;

/**
 * 贴图区域。其坐标按照左上角为原点，OpenGL交换成左下角为原点.
 */
public class TextureRegion {
	protected Texture _texture;
	protected float u;
	protected float v;
	protected float u2;
	protected float v2;
	
	protected int src_x;
	protected int src_y;
	protected int src_width;
	protected int src_height;
	/**
	 * Leaves _texture null, so a caller must set the texture before any setRegion call.
	 */
	public TextureRegion() {
		
	}
	public TextureRegion (Texture texture) {
		if (texture == null) throw new IllegalArgumentException();
		this._texture = texture;
		// The region covers the image size, which is measured against the texture size and may be
		// smaller.
		this.setRegion(0, 0, texture.getImageWidth(), texture.getImageHeight());
	}
	
	public TextureRegion (Texture texture, int x, int y, int width, int height) {
		this._texture = texture;
		this.setRegion(x, y, width, height);
	}
	
	/**
	 * x and y are offsets inside the given region. For example, a parent at 100,50 with x = 10
	 * gives src_x = 110.
	 */
	public TextureRegion (TextureRegion region, int x, int y, int width, int height) {
		this.setRegion(region, x, y, width, height);
	}
	
	public void setRegion (TextureRegion region, int x, int y, int width, int height) {
		this._texture = region._texture;
		this.setRegion(region.getRegionSrcX() + x, region.getRegionSrcY() + y, width, height);
	}
	
	public float getU() {
		return u;
	}
	
	public float getU2() {
		return u2;
	}
	public float getV() {
		return v;
	}
	
	public float getV2() {
		return v2;
	}
	public Texture getTexture() {
		return _texture;
	}
	public int getRegionSrcX() {
		return src_x;
	}
	public int getRegionSrcY() {
		return src_y;
	}
	
	public int getRegionSrcWidth() {
		return src_width;
	}
	public int getRegionSrcHeight() {
		return src_height;
	}
	
	public void setRegion(TextureRegion region) {
		this._texture = region._texture;
		setRegion(region.src_x, region.src_y, region.src_width, region.src_height);
	}
	/**
	 * For example, src_x 32 and src_width 64 on a 256-wide texture give u = 32 / 256 = 0.125 and
	 * u2 = 96 / 256 = 0.375.
	 */
	public void setRegion(int src_x, int src_y, int src_width, int src_height) {
		this.src_x = src_x;
		this.src_y = src_y;
		this.src_width = src_width;
		this.src_height = src_height;
		u = this.src_x * 1f / _texture.getTextureWidth();
		u2 = (this.src_x + this.src_width) * 1f / _texture.getTextureWidth();
		v  = this.src_y * 1f / _texture.getTextureHeight();
		v2 = (this.src_y + this.src_height) * 1f / _texture.getTextureHeight();
	}

}
