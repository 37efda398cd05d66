package com.cr.lockness.tda;

/**
 * An IChildList over an array, which it keeps as given.
 */
public class ChildList implements IChildList {

	private Object[] mm_items;

	public ChildList(Object[] items) {
		mm_items = items;
	}

	public int size() {
		return mm_items.length;
	}

	public Object item(int index) {
		return mm_items[index];
	}
}
