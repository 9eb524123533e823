/*
 * Checked exception for failed reflection operations, with constructors that take a message, a
 * cause, both, or neither.
 */
package com.zentelio.actions.interpolator.reflect;

/** Thrown when a reflection operation fails. */
public class ReflectionException extends Exception {
	public ReflectionException () {
	}

	public ReflectionException (String message) {
		super(message);
	}

	public ReflectionException (Throwable cause) {
		super(cause);
	}

	public ReflectionException (String message, Throwable cause) {
		super(message, cause);
	}
}
