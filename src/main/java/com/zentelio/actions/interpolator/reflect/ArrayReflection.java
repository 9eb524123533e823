/*
 * Static wrappers over java.lang.reflect.Array that create, measure, read and write arrays whose
 * component type is known only at run time.
 */
package com.zentelio.actions.interpolator.reflect;

import java.lang.reflect.Array;

/** Provides instantiation of array types via reflection. */
public final class ArrayReflection {
	public static Object newInstance (Class c, int size) {
		return Array.newInstance(c, size);
	}

	public static int getLength (Object array) {
		return Array.getLength(array);
	}

	public static Object get (Object array, int index) {
		return Array.get(array, index);
	}

	public static void set (Object array, int index, Object value) {
		Array.set(array, index, value);
	}
}
