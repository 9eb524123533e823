package com.zentelio.utils;

/**
 * Growable list with a public size, read by index.
 */
public class Array<T> {
	public int size;
	private Object[] items = new Object[16];

	public void add(T value) {
		if (size == items.length)
			items = java.util.Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		// Only the upper bound is checked here; a negative index fails in the array access itself.
		if (index >= size)
			throw new IndexOutOfBoundsException(String.valueOf(index));
		return (T) items[index];
	}
}
