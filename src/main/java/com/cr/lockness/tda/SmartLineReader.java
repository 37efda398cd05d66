/*
 * Turns the raw text of a dump into a stream of SmartLine objects, one per logical line, using a
 * three-state mode. A line starting "Full thread dump" moves regular mode to dump mode, and a
 * quoted header moves dump mode to thread mode. A thread ends at the next header, at an unknown
 * line or at end of input; the reader then resets to the mark taken before the read, so dump mode
 * sees that same line again. Wrapped headers, frames and lock lines are joined by
 * appendUntilSuffix. readSmartLine returns null once input ends in regular mode.
 */
package com.cr.lockness.tda;

import com.cr.lockness.LocknessPlugin;

import java.io.IOException;
import java.io.LineNumberReader;

/**
 * This class reads line from a LineNumberReader and knows how to identify
 * each line that it gets, so that it returns a SmartLine
 */
public class SmartLineReader {

	public static final String FULL_THREAD_DUMP = "Full thread dump";
	
	/**
	 * Seeing one of these headers means the dump is near its end; resolveThreadDumpLine uses them
	 * to set the flags below.
	 */
	public static final String THREAD_MAIN = "\"main";
	public static final String THREAD_VM_THREAD = "\"VM Thread";
	public static final String THREAD_VM_PERIODIC_TASK_THREAD = "\"VM Periodic Task Thread";
	public static final String THREAD_SUSPEND_CHECKER_THREAD = "\"Suspend Checker Thread";
    private static final String LOCK_LINE_END = ")";
    private static final String LOCK_LINE_END_UNAVAILABLE = ">";
    private static final String LOCK_LINE_BEGIN = "- "; 
    private static final String TRACE_LINE_END = ")";
    private static final String TRACE_LINE_BEGIN = "at "; 
    static final String THREAD_HEADER_END = "]";
	static final String THREAD_HEADER_BEGIN = "\"";
	/**
	 * A line with this prefix, inside a thread, becomes its own TYPE_THREAD_STATE line.
	 */
	static final String THREAD_STATE_PREFIX = "java.lang.Thread.State:"; 


	/**
	 * Each resolver may change the mode, and the change applies from the next read on.
	 */
	static final int MODE_REGULAR       = 0;
	static final int MODE_THREAD_DUMP   = 1;
	static final int MODE_THREAD        = 2;
    
	private LineNumberReader mm_reader;
	private int mm_mode;
	
	/**
	 * Once mm_threadDumpEnding is set, the next non-blank line that is not a header closes the
	 * dump. mm_vmSpecificSection turns off the joining of header lines.
	 */
	private boolean mm_threadDumpEnding;
	private boolean mm_vmSpecificSection;

	public SmartLineReader(LineNumberReader reader) {
		mm_reader = reader;
		mm_mode   = MODE_REGULAR;
	}

	public SmartLine readSmartLine() {
		String line       = null;
		int lineNumber    = 0;
		SmartLine smartLine = null;
		
		try {
			// The mark lets a resolver push back the line it just read. A line longer than 16384
			// characters makes reset fail, and that failure is caught below as an IOException.
			mm_reader.mark(16384);
			line        = mm_reader.readLine();
			lineNumber  = mm_reader.getLineNumber();

			if (mm_mode == MODE_REGULAR) {
				smartLine = resolveRegularLine(line, lineNumber);
			}
			else if (mm_mode == MODE_THREAD_DUMP) {
				smartLine = resolveThreadDumpLine(line, lineNumber);
			}
			else if (mm_mode == MODE_THREAD) {
				smartLine = resolveThreadLine(line, lineNumber);
			}
		} catch (IOException e) {
			// After an error smartLine is null, and the loop in Thread.scan stops on null.
			LocknessPlugin.handleException(e);
		}
		return smartLine;
	}

	/**
	 * Resolves the lines found outside of a thread dump
	 */
	private SmartLine resolveRegularLine(String line, int lineNumber) {
		if (line == null) 
			return null;
		// Both flags are cleared so state from an earlier dump does not end this one early. A
		// synthetic marker line is returned in place of the real text.
		if (line.startsWith(FULL_THREAD_DUMP)) {
			mm_mode = MODE_THREAD_DUMP;
			mm_threadDumpEnding = false;
			mm_vmSpecificSection = false;
			return new SmartLine("#BEGIN Full Thread Dump", lineNumber, SmartLine.TYPE_THREAD_DUMP_BEGIN);
		}
		return new SmartLine(line, lineNumber, SmartLine.TYPE_REGULAR);
	}

	private SmartLine resolveThreadDumpLine(String line, int lineNumber) throws IOException {
		SmartLine smartLine = null;
		if (line == null) {
			// End of input inside a dump yields a synthetic end marker. The next read, now in
			// regular mode, returns null.
			smartLine = new SmartLine("#END Full Thread Dump", lineNumber, SmartLine.TYPE_THREAD_DUMP_END);
			mm_mode = MODE_REGULAR;
		}
		else if (line.startsWith(THREAD_HEADER_BEGIN)) {
			mm_mode = MODE_THREAD;
			smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_THREAD_HEADER);
			// A VM thread header sets both flags, so headers from here on are no longer joined.
			if (smartLine.getLine().startsWith(THREAD_VM_THREAD) ||
				smartLine.getLine().startsWith(THREAD_VM_PERIODIC_TASK_THREAD) ||
				smartLine.getLine().startsWith(THREAD_SUSPEND_CHECKER_THREAD)) {
				mm_threadDumpEnding = true;
				mm_vmSpecificSection = true;
			}
			// A header wrapped over several lines is read until it ends with ']'.
			if (!mm_vmSpecificSection) {
				appendUntilSuffix(smartLine, line, THREAD_HEADER_END);
			}
			// The main thread is still joined, but the dump may now end at the next unquoted,
			// non-blank line.
			if (smartLine.getLine().startsWith(THREAD_MAIN)) {
				mm_threadDumpEnding = true;
			}
		}
		else if (line.trim().length() == 0) {
			smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_BLANK_LINE);
		}
		else {
			// For example, once "main" has been seen, a following summary line closes the dump and
			// is reread in regular mode.
			if (mm_threadDumpEnding) {
				smartLine = new SmartLine("#END Full Thread Dump", lineNumber, SmartLine.TYPE_THREAD_DUMP_END);
				mm_mode = MODE_REGULAR;
				// let the "free" line on the stream be read again
				mm_reader.reset();
			}
			else {
				// Other stray lines are labeled blank, so Thread.scan skips them.
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_BLANK_LINE);
			}
		}
		return smartLine;
	}

	private SmartLine resolveThreadLine(String line, int lineNumber) throws IOException {
		SmartLine smartLine = null;
		if (line == null) {
			// End of input in a thread yields a thread end with null text. The reset lets dump
			// mode read null again and emit the dump end marker.
			smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_THREAD_END);
			mm_reader.reset();
			mm_mode   = MODE_THREAD_DUMP;
		}
		else {
		    // Trimming removes indentation, so the prefix tests below can match from index 0.
		    line = SmartLine.trimLine(line);
			if (line.length() == 0) {
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_BLANK_LINE);
			}			
			else if (line.startsWith(THREAD_HEADER_BEGIN)) {
				// The next thread's header ends this one, and the reset lets dump mode read it as
				// a header.
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_THREAD_END);
				mm_reader.reset();
				mm_mode = MODE_THREAD_DUMP;
			}
			else if (line.startsWith(SmartLine.AT)) {
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_TRACE_INFO);
				appendUntilSuffix(smartLine, line, TRACE_LINE_END);
			}
			else if (line.startsWith(LOCK_LINE_BEGIN)) {
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_LOCK_INFO);
				// "- waiting on <no object reference available>" ends at its '>'.
				if (!line.endsWith(LOCK_LINE_END_UNAVAILABLE))
					appendUntilSuffix(smartLine, line, LOCK_LINE_END);
			}
			else if (line.startsWith(THREAD_STATE_PREFIX)) {
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_THREAD_STATE);
			}
			else {
				// bad format...
				smartLine = new SmartLine(line, lineNumber, SmartLine.TYPE_THREAD_END);
				// An unknown line ends the thread and is reread in dump mode, where it either
				// closes the dump or is labeled blank.
				mm_reader.reset();
				mm_mode = MODE_THREAD_DUMP;
			}
		}
		return smartLine;
	}

	/**
	 * This method consumes lines until it meets a specified suffix 
	 * It resolves lines continuation
	 */
	private void appendUntilSuffix(SmartLine smartLine, String line, String suffix) throws IOException {
		// Reading stops at the suffix or at end of input. The SmartLine keeps the number of its
		// first line, and lines read here cannot be pushed back by reset.
		while (!line.endsWith(suffix)) {
			line = mm_reader.readLine();
			if (line == null) break;
			smartLine.append(line);
		}
	}
}
