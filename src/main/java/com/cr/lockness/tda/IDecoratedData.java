package com.cr.lockness.tda;

/**
 * Data that asks to stand out in the tree: above 1 it is painted red, at 1 blue.
 */
public interface IDecoratedData {

	public int getHighlight();
}
