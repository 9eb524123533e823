/*
 * Cuts a texture into a grid of equal tiles and plays them back as a timed frame animation. Setup
 * stores the texture, the per-frame durations and an optional frame-to-tile order, then builds one
 * texture-coordinate buffer per tile in row-major order. Playback progress lives in a separate
 * State object from createState, so one instance can drive many sprites at once. tickState
 * advances that state by elapsed time, and commitWith writes the current frame's tile into a
 * sprite snapshot as a four-vertex triangle strip. Frame count comes from frameIntervals and is
 * independent of rows*columns, so every frame index, or mapped frameIndices entry, must be a valid
 * tile index.
 */
package com.privalor.basket.resources;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Animation;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.sprites.ImageSprite;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TileAnimation implements Animation {
	/**
	 * Duration of each frame, in the same unit as timePassed; its length is the frame count.
	 */
	private long[] frameIntervals;
	private Texture texture;
	private ByteBuffer[] buffers;
	/**
	 * Optional frame-to-tile mapping; null means frame n shows tile n.
	 */
	private int[] frameIndices;

	public TileAnimation(Texture texture, int tileWidth, int tileHeight,
			int rows, int columns, long[] frameIntervals) {
		setTexture(texture, tileWidth, tileHeight, rows, columns,
				frameIntervals, null);
	}

	public TileAnimation(Texture texture, int tileWidth, int tileHeight,
			int rows, int columns, long[] frameIntervals,
			int[] frame_order) {
		setTexture(texture, tileWidth, tileHeight, rows, columns,
				frameIntervals,frame_order);
	}

	public void setTexture(Texture texture, int tileWidth, int tileHeight,
			int rows, int columns, long[] frameIntervals, int[] frameIndices){
		this.texture = texture;
		this.frameIntervals = frameIntervals;
		this.frameIndices = frameIndices;
		// initBuffer divides by this.texture's width and height, so the texture must be assigned
		// before it runs.
		initBuffer(tileWidth, tileHeight, rows, columns);
	}

	/**
	 * Tiles start at the texture's top-left corner and each edge is a pixel offset divided by the
	 * texture size, so a grid smaller than the texture leaves the rest unused; with tileWidth 32
	 * on a 128-wide texture, column 1 spans 0.25 to 0.5.
	 */
	private void initBuffer(int tileWidth, int tileHeight, int rows, int columns) {
		buffers = new ByteBuffer[rows * columns];

		float top = 0.0f;
		int row = 0;
		while (row < rows) {
			float bottom = ((tileHeight * (row + 1)) / (float) texture.height);
			float left = 0.0f;
			int column = 0;
			while (column < columns) {
				float right = ((tileWidth * (column + 1)) / (float) texture.width);
				// Corner order left-top, left-bottom, right-top, right-bottom matches the strip
				// order of ImageSprite.vertexBuffer, which commitWith pairs with these buffers.
				buffers[row * columns + column] = Util.createFloatBuffer(
						new float[] { left, top, //
								left, bottom, //
								right, top,//
								right, bottom });
				// Each tile's right and bottom edge is reused as the next tile's left and top, so
				// neighbouring tiles share exact edges.
				left = right;
				column++;
			}
			top = bottom;
			row++;
		}
	}

	protected ByteBuffer getBuffer(int idx) {
		return buffers[idx];
	}

	/**
	 * Per-sprite playback position: the current frame and the time already spent in it.
	 */
	private static class State {
		int curFrame = 0;
		long curFrameTime = 0;
		boolean repeat = true;
	}

	public Object createState() {
		return new State();
	}

	public void setRepeat(Object stateObject, boolean repeat) {
		State state = (State) stateObject;
		state.repeat = repeat;
	}

	/**
	 * Returns false only once a non-repeating animation has run past its last frame. In that case
	 * curFrame is left equal to frameIntervals.length. The loop can skip several frames when
	 * timePassed is large. A zero interval with repeat on and all intervals zero never exits.
	 */
	public boolean tickState(Object stateObject, long timePassed) {
		State state = (State) stateObject;
		if (state.curFrame >= frameIntervals.length) return false;
		state.curFrameTime += timePassed;
		// Leftover time carries across frames; with intervals {100,100}, repeat on and 250
		// elapsed, the loop moves to frame 1 with 150, then wraps to frame 0 with 50 left over.
		while (state.curFrameTime >= frameIntervals[state.curFrame]) {
			state.curFrameTime -= frameIntervals[state.curFrame];
			state.curFrame++;
			if (state.curFrame >= frameIntervals.length) {
				if (state.repeat) {
					state.curFrame = 0;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	public void restart(Object stateObject) {
		State state = (State) stateObject;
		state.curFrameTime = 0;
		state.curFrame = 0;
	}

	@Override
	public boolean commitWith(Engine engine, Object stateObject,
			Object snapshotObject) {
		State state = (State) stateObject;
		// Uses the state's current frame index as the frame to draw.
		commitWith(engine, state.curFrame, snapshotObject);
		return true;
	}

	@Override
	public boolean commitWith(Engine engine, int frame_idx,
			Object snapshotObject) {
		// A finished non-repeating state has curFrame equal to the frame count, so that frame
		// leaves the snapshot untouched and reports nothing drawn.
		if(frame_idx >= frameIntervals.length) return false;
		
		SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot) snapshotObject;
		if (snapshot.vertexMatrix == null) {
			snapshot.vertexMatrix = new Matrix();
		}

		// Copies whatever transform the caller left on the stack top; AnimationSprite pushes its
		// position, rotation and size just before this call.
		engine.getMatrixStack().top().copyTo(snapshot.vertexMatrix);
		snapshot.vertexBuffer = ImageSprite.vertexBuffer;
		if (frameIndices == null) {
			snapshot.texcoordBuffer = buffers[frame_idx];
		} else {
			snapshot.texcoordBuffer = buffers[frameIndices[frame_idx]];
		}
		snapshot.mode = GL10.GL_TRIANGLE_STRIP;
		snapshot.texture = texture;
		snapshot.start = 0;
		snapshot.count = 4;

		return true;
	}
}
