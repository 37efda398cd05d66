package com.cr.lockness.tda;

/**
 * One match of a search: the object found and the text it was found by.
 */
public class SearchResult {

	private Object mm_objectFound;
	private String mm_text;

	public SearchResult(Object objectFound, String text) {
		mm_objectFound = objectFound;
		mm_text        = text;
	}

	public Object getObjectFound() {
		return mm_objectFound;
	}
}
