package com.cr.lockness.tda;

/**
 * A way of looking at the structured data: it tells getChildren and hasChildren which children
 * are asked for. Only IStructuredData.ASPECT_DEFAULT exists.
 */
public class Aspect {
}
