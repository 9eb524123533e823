package com.privalor.basket.util;

/**
 * Fixed-capacity singly linked list held in two arrays. push prepends, so walking from first()
 * through next() visits the newest element first. Released slots are chained through next[] and
 * reused before top grows. Pushing beyond the capacity throws an array index exception.
 */
public class FastList<Type> {

	protected Object list[];
	protected int next[];
	int recycle = -1;
	int first = -1;
	int top = 0;
	int count = 0;
	
	public static final int DEFAULT_FASTLIST_SIZE = 256;
	
	
	public int getCount() {
		return count;
	}

	/**
	 * Creates a new FastList with the specified maximum capacity.
	 * @param size The maximum capacity of this FastList.
	 */
	public FastList(int size) {
		list = new Object[size];
		next = new int[size];
	}

	/**
	 * Creates a new FastList with the default maximum capacity of 256.
	 */
	public FastList() {
		this(DEFAULT_FASTLIST_SIZE);
	}

	/**
	 * Clears this FastList.
	 */
	public void clear() {
		// Walks only the live chain, so slots on the recycle chain keep whatever they still hold.
		for (int i = first; i != -1;i = next[i]) {
			list[i] = null;
		}
		first = -1;
		recycle = -1;
		top = 0;
		count = 0;
	}

	/**
	 * Adds an Object to this FastList.
	 * @param value Object to add to the FastList.
	 * @return The index where the Object value has been stored.
	 */
	public int push(Type value) {
		int temp = -1;
		// Reuses a released slot before taking a fresh one, so top only grows when the recycle
		// chain is empty.
		if (recycle >= 0) {
			temp = recycle;
			recycle = next[recycle];
		}
		else {
			temp = top;
			top++;
		}
		list[temp] = value;
		// The new slot becomes the head. Its next points at the old head, or -1 when the list was
		// empty.
		next[temp] = first;
		first = temp;
		count++;
		return temp;
	}

	/**
	 * Accesses the first element in the list.
	 * @return The index of the first element in the list.
	 */
	public int first() {
		return first;
	}

	/**
	 * Gets the index of the next element of the argument index in the list.
	 * @param index Index of the Object to get the next element of.
	 * @return Index of the next element of the argument index.
	 */
	public int next(int index) {
		return next[index];
	}

	/**
	 * Releases the argument index from the current FastList, and adds it to the recycle list.
	 * @param prevIndex Index of the previous element of the index argument in the current list.
	 * @param index Index of the element to remove from the list.
	 */
	public void release(int prevIndex, int index) {
		if (index == first) {
			index = first;
			first = next[first];
		}
		else {
			list[index] = null;
			next[prevIndex] = next[index];
		}
		// The released slot goes to the front of the recycle chain and is reused by the next push.
		next[index] = recycle;
		recycle = index;
		count--;
	}

	/**
	 * Gets the element in the FastList at specified index.
	 * @param index Index of the object in the FastList.
	 */
	public Type get(int index) {
		return (Type) list[index];
	}
}
