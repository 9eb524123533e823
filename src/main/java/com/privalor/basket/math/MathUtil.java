package com.privalor.basket.math;

/**
 * Float maths; angles are in degrees.
 */
public class MathUtil {
	/**
	 * A negative input gives NaN.
	 */
	public static float sqrt(float x) {
		return (float) Math.sqrt(x);
	}

	public static float sin(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}

	public static float cos(float degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}

	public static float tan(float degrees) {
		return (float) Math.tan(Math.toRadians(degrees));
	}

	/**
	 * The angle of (x, y) in degrees, in (-180, 180].
	 */
	public static float atan2(float y, float x) {
		// y comes first, as in Math.atan2. For example, atan2(1, -1) is 135, and atan2(0, 0) is 0.
		return (float) Math.toDegrees(Math.atan2(y, x));
	}
}
