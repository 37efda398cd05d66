package com.cr.lockness.tda;

/**
 * The children of an IStructuredData, in display order.
 */
public interface IChildList {

	public int size();

	public Object item(int index);
}
