package com.zentelio.utils;

/**
 * Linked list whose nodes are recycled (up to maxPoolSize spare nodes), walked with iter() and
 * next(); remove() drops the element last returned by next(), so the walk may go on.
 */
public class PooledLinkedList<T> {
	static final class Item<T> {
		T payload;
		Item<T> prev, next;
	}

	private Item<T> head, tail;
	/** next element of the walk */
	private Item<T> iter;
	/** element last returned by next() */
	private Item<T> curr;
	/** spare nodes, linked by next */
	private Item<T> spare;
	private int spareCount;
	private final int maxPoolSize;

	public PooledLinkedList(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	/**
	 * Appends at the end; the walk runs in adding order.
	 */
	public void add(T object) {
		Item<T> item = spare;
		if (item != null) {
			// A spare node is reused before a new one is made.
			spare = item.next;
			spareCount--;
		} else {
			item = new Item<T>();
		}
		item.payload = object;
		// Cleared because a spare node's next still points at the following spare.
		item.next = null;
		item.prev = tail;
		if (tail != null)
			tail.next = item;
		else
			head = item;
		tail = item;
	}

	/**
	 * Restarts the walk at the head.
	 */
	public void iter() {
		iter = head;
		curr = null;
	}

	/**
	 * Returns the next element of the walk, null at the end.
	 */
	public T next() {
		curr = iter;
		if (curr == null)
			return null;
		iter = curr.next;
		return curr.payload;
	}

	/**
	 * Drops the element last returned by next(); does nothing if it is already gone (removed, or
	 * the list was cleared since).
	 */
	public void remove() {
		Item<T> item = curr;
		if (item == null)
			return;
		// Cleared so a second remove() for the same element does nothing.
		curr = null;
		if (item.prev != null)
			item.prev.next = item.next;
		else
			head = item.next;
		if (item.next != null)
			item.next.prev = item.prev;
		else
			tail = item.prev;
		// iter already points past the removed node, so the walk goes on.
		free(item);
	}

	/**
	 * Empties the list; a walk in progress ends (next() returns null).
	 */
	public void clear() {
		Item<T> item = head;
		while (item != null) {
			Item<T> next = item.next;
			free(item);
			item = next;
		}
		head = tail = iter = curr = null;
	}

	private void free(Item<T> item) {
		// The payload is dropped so the list keeps no reference to removed elements.
		item.payload = null;
		item.prev = null;
		item.next = null;
		// Beyond maxPoolSize the node is left for the garbage collector.
		if (spareCount < maxPoolSize) {
			item.next = spare;
			spare = item;
			spareCount++;
		}
	}
}
