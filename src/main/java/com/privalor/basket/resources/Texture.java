package com.privalor.basket.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.util.GLHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image from a Location as a GL texture. The image's size is read when the texture is made, so
 * regions and sprites can use it before there is a GL context; the pixels are uploaded by load, on
 * the GL thread. The texture has the image's own size, v = 0 being the image's top row.
 */
public class Texture implements HWResource {
	/**
	 * Texture size in pixels.
	 */
	public int width, height;
	private int imageWidth, imageHeight;
	private final Location location;
	private int textureId = 0;
	private boolean loaded = false;
	private boolean isActived = false;

	public Texture(Location location) {
		this.location = location;
		// Only the bounds are decoded here; no pixels are kept.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(bounds);
		// outWidth is -1 when the image cannot be decoded.
		width = imageWidth = Math.max(bounds.outWidth, 0);
		height = imageHeight = Math.max(bounds.outHeight, 0);
	}

	private Bitmap decode(BitmapFactory.Options options) {
		InputStream stream = location.open();
		if (stream == null) return null;
		try {
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			try {
				// Closed even when decoding throws; a failure to close is ignored.
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getTextureWidth() {
		return width;
	}

	public int getTextureHeight() {
		return height;
	}

	/**
	 * An undecodable image has both sizes 0, and then this gives NaN.
	 */
	public float getImageWidthProportion() {
		return (float) imageWidth / width;
	}

	public float getImageHeightProportion() {
		return (float) imageHeight / height;
	}

	/**
	 * Binds the texture on the GL thread, loading it first if no handle exists yet (a texture made
	 * after the loading phase is loaded here).
	 */
	public void bind() {
		// GLHelper.gl must be set for the current surface before the first bind.
		if (!loaded) load(GLHelper.gl);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public void setUnloaded() {
		loaded = false;
		textureId = 0;
	}

	/**
	 * Counts as loaded afterwards even when the image could not be decoded, so the loading phase
	 * does not wait for it forever.
	 */
	@Override
	public void load(GLCommon gl) {
		if (loaded) return;
		// Decoded again in full here, since the constructor kept only the size.
		Bitmap bitmap = decode(null);
		int[] ids = new int[1];
		// A new handle on every load; after a lost context the old handle is gone rather than
		// deleted.
		GLES20.glGenTextures(1, ids, 0);
		textureId = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// OpenGL ES 2 repeats (the default) only power-of-two textures; others must clamp.
		if ((width & (width - 1)) != 0 || (height & (height - 1)) != 0) {
			// Example: width 100 gives 100 & 99 = 96, so it clamps; width 128 gives 128 & 127 = 0.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		if (bitmap != null) {
			// The pixels are copied to the GPU, so the bitmap can be recycled straight after.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		} else {
			Log.e("Basket", "Cannot decode " + location);
		}
		loaded = true;
		HWResourceManager.registerResource(this);
	}

	/**
	 * Deletes the texture and drops it from the registered and active resources, so a new surface
	 * does not load it again.
	 */
	@Override
	public void unload(GLCommon gl) {
		// With no handle, e.g. after setUnloaded, no GL call is made.
		if (textureId != 0) GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
		setUnloaded();
		isActived = false;
		HWResourceManager.unLoadResource(this);
		HWResourceManager.unLoadActive(this);
	}

	@Override
	public boolean isActived() {
		return isActived;
	}

	@Override
	public void active() {
		if (!isActived) {
			HWResourceManager.activeResource(this);
			isActived = true;
		}
	}

	@Override
	public void onDeactive() {
		isActived = false;
	}
}
