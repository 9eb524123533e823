/*
 * Reads streams into byte arrays and builds direct buffers in native byte order, beside entry
 * points into the native library "basket". The static initializer loads and initializes that
 * library once, before any method of the class runs.
 */
package com.privalor.basket.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Util {

	public static Context context;
	
	static {
		// The library has to be loaded first, because nativeClassInit is itself implemented in it.
		System.loadLibrary("basket");
		nativeClassInit();
	}

	/**
	 * Converts an InputStream to byte array
	 * 
	 * @throws IOException
	 */
	public static byte[] InputStreamToByteArray(InputStream is)
			throws IOException {
		// Reads one byte at a time until read returns -1 at end of stream.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			os.write(ch);
		}
		byte[] bytes = os.toByteArray();
		os.close();
		return bytes;
	}

	public static ByteBuffer createIntBuffer(int size) {
		// The size counts ints, not bytes, so a size of 10 gives a 40-byte buffer.
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	public static ByteBuffer createFloatBuffer(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
	
	public static ByteBuffer createFloatBuffer(float[] values) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		buffer.asFloatBuffer().put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Copies count floats starting at index, so index 2 and count 3 put values[2] to values[4]
	 * into a 12-byte buffer.
	 */
	public static ByteBuffer createFloatBuffer(float[] values, int index, int count) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(count * 4);
		buffer.order(ByteOrder.nativeOrder());
		buffer.asFloatBuffer().put(values, index, count);
		buffer.position(0);
		return buffer;
	}

	public static ByteBuffer createShortBuffer(short[] values) {
		// Each short takes two bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 2);
		buffer.order(ByteOrder.nativeOrder());
		buffer.asShortBuffer().put(values);
		buffer.position(0);
		return buffer;
	}
	
	/**
	 * The float view starts at the buffer's current position, so the buffer needs room for
	 * values.length floats from there.
	 */
	public static void copyFloatBuffer(float[] values, ByteBuffer buffer) {
		buffer.asFloatBuffer().put(values);
		buffer.position(0);		
	}
	
	/**
	 * This overload is native and differs from the Java copyFloatBuffer by its argument types.
	 */
	public static native void copyFloatBuffer(Buffer dest, int destOffset, Buffer src, int srcOffset, int count);
	public static native void writeRectsIndexBuffer(Buffer buffer, int rectsCount);
	public static native void writeLine2D(Buffer buffer, int offset, float xa, float ya, float xb, float yb);
	public static native void writeRect2D(Buffer buffer, int offset, float x, float y, float width, float height);
	private static native void nativeClassInit();
}
