package com.zentelio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PooledLinkedListTest {

	/**
	 * The walk stops at the first null from next(), so a null element would cut it short.
	 */
	private static String walk(PooledLinkedList<String> list) {
		StringBuilder sb = new StringBuilder();
		list.iter();
		String s;
		while ((s = list.next()) != null)
			sb.append(s);
		return sb.toString();
	}

	/** DrawableObject.tick removes finished actions during its walk and later actions still run. */
	@Test
	public void removeDuringWalkKeepsTheRestAndRecyclesNodes() {
		PooledLinkedList<String> list = new PooledLinkedList<String>(10);
		for (String s : new String[] { "a", "b", "c", "d" })
			list.add(s);
		list.iter();
		StringBuilder seen = new StringBuilder();
		String s;
		while ((s = list.next()) != null) {
			seen.append(s);
			// Each remove() drops the element next() returned last, here a, b and d.
			if (!s.equals("c"))
				list.remove();
		}
		assertEquals("abcd", seen.toString());
		assertEquals("c", walk(list));
		// These adds may take nodes recycled by the removes above, yet they still follow c in
		// insertion order.
		list.add("e");
		list.add("f");
		assertEquals("cef", walk(list));
	}

	/** A RunnableAction may clear an object's actions and add new ones in the middle of the walk. */
	@Test
	public void clearThenAddDuringWalkEndsTheWalk() {
		PooledLinkedList<String> list = new PooledLinkedList<String>(10);
		list.add("a");
		list.add("b");
		list.iter();
		list.next();
		list.clear();
		list.add("n");
		// The element next() returned ("a") is gone after clear(), so this remove() must not take
		// "n".
		list.remove(); // as DrawableObject.tick does next: the element it returned is gone already
		// The walk begun before clear() ends here and does not go on to "n".
		assertNull(list.next());
		assertEquals("n", walk(list));
	}
}
