/*
 * Opens a file from the Android asset store through the shared application context, either as a
 * stream or read fully into a byte array. If the asset cannot be opened, the error is logged and
 * null is returned.
 */
package com.privalor.basket.resources;

import android.util.Log;

import com.privalor.basket.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class AssetsLocation implements Location {
	public String path;
	public AssetsLocation(String path) {
		this.path = path;
	}
	@Override
	public InputStream open() {
		try {
			return Util.context.getAssets().open(path);
		} catch (IOException e) {
			Log.e("Basket", "Cannot open asset " + path);
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public byte[] content() {
		InputStream stream = open();
		// When open fails it has already logged the error, so content just passes null on.
		if (stream == null) return null;
		try {
			byte[] buf = Util.InputStreamToByteArray(stream);
			stream.close();
			return buf;
		} catch (IOException e) {
			return null;
		}
	}
	@Override
	public String toString() {
		return "Asset: " + path;
	}
	

}
