/*
 * Slices a texture laid out as a grid of equal glyph tiles into per-character UV rectangles,
 * indexed by each character's position in fontList. setTexture stores the grid and has initBuffer
 * build one 4-corner float buffer per character. TextSprite reads these through getIndexOf and
 * getBuffer, while commitWith fills a snapshot that draws one glyph over the unit quad in
 * vertexBuffer.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.GameEngine;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;

/**
 * 视觉切割字库和UV坐标
 */

public class TileTextureFont {
	private float tileWidth, tileHeight;
	private String fontList;
	private Texture texture;
	private ByteBuffer[] buffers;
	/**
	 * A unit square in the same LT, LB, RT, RB order as the UV buffers, so a triangle strip over
	 * both maps a tile onto it.
	 */
	public static ByteBuffer vertexBuffer = Util.createFloatBuffer(new float[]{
			0, 0, 0, 1, 1, 0, 1, 1
	});

	public TileTextureFont(Texture texture, int tileWidth, int tileHeight, int rowCount, int columnCount, String fontList) {
		// Step equals tile size here, so tiles sit edge to edge with no gap.
		setTexture(texture, tileWidth, tileHeight, tileHeight, tileWidth, rowCount, columnCount, fontList);
	}

    public TileTextureFont(Texture texture, int tileWidth, int tileHeight, int stepHeight, int stepWidth, int rowCount, int columnCount, String fontList) {
        setTexture(texture, tileWidth, tileHeight, stepHeight,stepWidth, rowCount, columnCount, fontList);
    }

	public void setTexture(Texture texture, int tileWidth, int tileHeight,int stepHeight,int stepWidth, int rowCount, int columnCount, String fontList) {

		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.texture = texture;
		this.fontList = fontList;
		initBuffer(tileWidth, tileHeight,stepHeight,stepWidth, rowCount, columnCount);

	}

	public Texture getTexture() {
		return texture;
	}

	private void initBuffer(int tileWidth, int tileHeight,int stepHeight,int stepWidth, int rowCount, int columnCount) {
		// Characters beyond the grid get no slot, and grid cells beyond fontList stay unused.
		buffers = new ByteBuffer[Math.min(rowCount * columnCount, fontList.length())];
		// Offsets are in normalized texture units, with each tile centred in its step cell: for a
		// 256-pixel texture, tileWidth 16 and stepWidth 20, column 0 spans 2/256 to 18/256 and
		// column 1 starts at 22/256.
		float x_offset = 0, y_offset = (stepHeight - tileHeight) * 0.5f / texture.getTextureHeight();
		// The outer loop advances vertically, one row of columnCount glyphs at a time.
		for (int i = 0, k = 0; i < rowCount; ++i, y_offset += (float) stepHeight / texture.getTextureHeight()) {
			if (k >= fontList.length())
				break;
			x_offset = (stepWidth - tileWidth) * 0.5f / texture.getTextureWidth();
			float bottom_y = y_offset + (float) tileHeight / texture.getTextureHeight();
			float right_x;
			for (int j = 0; j < columnCount; ++j, ++k, x_offset += (float) stepWidth / texture.getTextureWidth()) {
				if (k >= fontList.length())
					break;
				right_x = x_offset + (float) tileWidth / texture.getTextureWidth();
				buffers[k] = Util.createFloatBuffer(new float[] {
						x_offset, y_offset, // LT
						x_offset, bottom_y, // LB
						right_x, y_offset, // RT
						right_x, bottom_y // RB
				});
			}
		}
	}

	/**
	 * -1 for a character missing from fontList or past the tile grid, which has no slot.
	 */
	public int getIndexOf(char c) {
		int index = fontList.indexOf(c);
		return index < buffers.length ? index : -1;
	}

	public ByteBuffer getBuffer(int index) {
		return buffers[index];
	}

	public String getCharList() {
		return fontList;
	}

	/**
	 * Every glyph has the same size, so index is ignored.
	 */
	public float getWidth(int index) {
		return tileWidth;
	}

	public float getHeight(int index) {
		return tileHeight;
	}

	/**
	 * Returns false for an out-of-range index; otherwise it sets up a 4-vertex strip that uses the
	 * current top of the engine's matrix stack as its transform.
	 */
	public boolean commitWith(GameEngine engine, int index, Object obj) {
		if (index >= buffers.length || index < 0)
			return false;
		SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot) obj;
		if (snapshot.vertexMatrix == null)
			snapshot.vertexMatrix = new Matrix();
		engine.getMatrixStack().top().copyTo(snapshot.vertexMatrix);
		snapshot.vertexBuffer = vertexBuffer;
		snapshot.texcoordBuffer = buffers[index];
		snapshot.mode = GL10.GL_TRIANGLE_STRIP;
		snapshot.texture = texture;
		snapshot.start = 0;
		snapshot.count = 4;
		return true;
	}

}
