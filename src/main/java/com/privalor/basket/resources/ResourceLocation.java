/*
 * Reads an Android raw resource, identified by its integer id, through the shared application
 * context as a stream or as a byte array. A read error makes content return null.
 */
package com.privalor.basket.resources;

import com.privalor.basket.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLocation implements Location {
	public int id;
	public ResourceLocation(int resId) {
		id = resId;
	}
	@Override
	public InputStream open() {
		return Util.context.getResources().openRawResource(id);
	}
	@Override
	public byte[] content() {
		InputStream stream = open();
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
		// Resolves the id to its full resource name through the shared context.
		return "Resource: " + Util.context.getResources().getResourceName(id);
	}
	
}
