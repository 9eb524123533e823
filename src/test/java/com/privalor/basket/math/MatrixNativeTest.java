package com.privalor.basket.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

/** libbasket through Matrix and MatrixStack: column-major, y-down, push* post-multiplies. */
public class MatrixNativeTest {

	/**
	 * Maps (x, y, 0, 1) with no divide by w, so it suits affine matrices only; column-major puts
	 * the translation in a[12] and a[13].
	 */
	public static float[] apply(Matrix m, float x, float y) {
		float[] a = new float[16];
		m.getArray(a);
		return new float[] { a[0] * x + a[4] * y + a[12], a[1] * x + a[5] * y + a[13] };
	}

	/** As Layer.precommit and then ImageSprite.commitTo call it. */
	@Test
	public void layerOrthoThenSpriteTransform() {
		MatrixStack stack = new MatrixStack();
		stack.push();
		// 800 wide, 480 high, centred on (40, -20): x spans -360 to 440 and y -260 to 220, and
		// y-down sends the top edge to +1.
		stack.top().loadOrtho2D(40, -20, 800, 480); // (centerx, centery, width, height)
		assertArrayEquals(new float[] { -1, 1 }, apply(stack.top(), -360, -260), 1e-6f); // top left
		assertArrayEquals(new float[] { 1, -1 }, apply(stack.top(), 440, 220), 1e-6f); // bottom right

		Matrix sprite = new Matrix();
		stack.push();
		// Post-multiplying means a point is scaled first, then turned, then moved: the reverse of
		// the call order.
		stack.top().pushTranslate2D(100, 50);
		stack.top().pushRotation2D(90);
		stack.top().pushScale2D(20, 10);
		stack.top().copyTo(sprite);
		stack.pop();
		// (1, 0): scaled (20, 0), turned to (0, -20), moved to (100, 30)
		assertArrayEquals(new float[] { (100 - 40) / 400f, -(30 + 20) / 240f }, apply(sprite, 1, 0), 1e-6f);
		// (0, 1): scaled (0, 10), turned to (10, 0), moved to (110, 50)
		assertArrayEquals(new float[] { (110 - 40) / 400f, -(50 + 20) / 240f }, apply(sprite, 0, 1), 1e-6f);
		// the pop left the layer's projection untouched
		assertArrayEquals(new float[] { -1, 1 }, apply(stack.top(), -360, -260), 1e-6f);
		stack.pop();
		// Below the pushed levels the stack holds identity, so (3, 4) comes back unchanged.
		assertArrayEquals(new float[] { 3, 4 }, apply(stack.top(), 3, 4), 0);
	}

	@Test
	public void quaternionAndMultiply() {
		Quaternion q = new Quaternion();
		// A unit quaternion for angle t about an axis has c = cos(t/2) and vector part axis times
		// sin(t/2).
		q.c = (float) Math.cos(Math.PI / 4); // 90 degrees about z
		q.z = (float) Math.sin(Math.PI / 4);
		Matrix r = new Matrix();
		q.getMatrix(r);
		assertArrayEquals(new float[] { 0, 1 }, apply(r, 1, 0), 1e-6f);
		Matrix m = new Matrix();
		m.loadIdentity();
		m.pushTranslate2D(5, 0);
		// multiWith post-multiplies, m = T * R: (1, 0) turns to (0, 1), then moves to (5, 1).
		m.multiWith(r);
		assertArrayEquals(new float[] { 5, 1 }, apply(m, 1, 0), 1e-6f);
	}

	/** As PoolTable turns a ball: an angle in degrees about an axis of any length. */
	@Test
	public void quaternionLoadedWithAnAngleAboutAnAxis() {
		Quaternion q = new Quaternion();
		// The axis (0, 0, 2) has length 2, so loadWith has to normalise it to give a plain 90
		// degree turn.
		q.loadWith(90, 0, 0, 2);
		Matrix r = new Matrix();
		q.getMatrix(r);
		assertArrayEquals(new float[] { 0, 1 }, apply(r, 1, 0), 1e-6f);
	}

	/** Every caller passes the destination first. */
	@Test
	public void copyFloatBufferCopiesIntoTheFirstBuffer() {
		ByteBuffer dest = Util.createFloatBuffer(4);
		ByteBuffer src = Util.createFloatBuffer(new float[] { 1, 2, 3, 4 });
		// Two floats from src index 2 go to dest index 1: dest becomes {0, 3, 4, 0}.
		Util.copyFloatBuffer(dest, 1, src, 2, 2);
		float[] out = new float[4];
		dest.asFloatBuffer().get(out);
		assertArrayEquals(new float[] { 0, 3, 4, 0 }, out, 0);
	}
}
