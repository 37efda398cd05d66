package com.cr.lockness.tda;

/**
 * Data that knows the line of the thread dump it was read from.
 */
public interface ILineLocationAware {

	/**
	 * The 1-based line number in the dump file.
	 */
	public int getLineLocation();
}
