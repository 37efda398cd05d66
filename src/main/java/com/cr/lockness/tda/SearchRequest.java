package com.cr.lockness.tda;

/**
 * What to look for in the threads of a report.
 */
public class SearchRequest {

	private int     mm_threadDumpIndex;
	private String  mm_textInThreadName;
	private String  mm_textInStacktrace;
	private boolean mm_caseSensitive;
	private int     mm_stateFilter;

	/**
	 * @param threadDumpIndex 0 for all dumps, else the 1-based order of one dump
	 * @param stateFilter 0 for any state, else bits of Thread.getState
	 */
	public SearchRequest(int threadDumpIndex, String textInThreadName, String textInStacktrace, boolean caseSensitive, int stateFilter) {
		mm_threadDumpIndex  = threadDumpIndex;
		mm_textInThreadName = textInThreadName;
		mm_textInStacktrace = textInStacktrace;
		mm_caseSensitive    = caseSensitive;
		mm_stateFilter      = stateFilter;
	}

	public int getThreadDumpIndex() {
		return mm_threadDumpIndex;
	}

	public String getTextInThreadName() {
		return mm_textInThreadName;
	}

	public String getTextInStacktrace() {
		return mm_textInStacktrace;
	}

	public boolean getCaseSensitive() {
		return mm_caseSensitive;
	}

	public int getStateFilter() {
		return mm_stateFilter;
	}

	public String getTextToUpperCase() {
		return mm_textInThreadName.toUpperCase();
	}

	public String getTextInStacktraceToUpperCase() {
		return mm_textInStacktrace.toUpperCase();
	}
}
