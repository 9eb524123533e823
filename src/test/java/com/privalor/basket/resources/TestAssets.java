/*
 * Lets tests supply asset files from memory. use writes name and bytes pairs into a temporary zip
 * under an assets/ prefix, registers that zip with a fresh AssetManager, and sets Util.context to
 * a wrapper whose getAssets returns it. png builds encoded PNG bytes of a given size to use as
 * such content.
 */
package com.privalor.basket.resources;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.privalor.basket.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: serves the given files as the app's assets (through Util.context), packed into a
 * temporary zip the way an APK holds them.
 */
public class TestAssets {
	/**
	 * Arguments alternate a String name and its byte[] content. An odd count throws
	 * ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException. Each call
	 * replaces Util.context, so only the latest set of files is visible.
	 */
	public static void use(Object... namesAndBytes) throws Exception {
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndBytes.length; i += 2) {
				// The assets/ prefix places the files where an APK keeps them, so addAssetPath
				// serves them by their bare names.
				out.putNextEntry(new ZipEntry("assets/" + namesAndBytes[i]));
				out.write((byte[]) namesAndBytes[i + 1]);
			}
		}
		// AssetManager's no-argument constructor and addAssetPath are not public API, so they are
		// reached through reflection.
		final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
		Util.context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	public static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The quality argument 100 is ignored for lossless PNG. The bitmap's pixels are left at
		// their initial values.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
