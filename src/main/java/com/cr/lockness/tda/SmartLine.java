/*
 * Holds one line of a thread dump, already classified by the reader: its text, its source line
 * number and one of the TYPE_ codes below. Each type-specific query first checks mm_type and
 * throws IllegalStateException on a mismatch, so callers must check getType before calling one;
 * extractJavaLineNumber is the only parsing method without this check. append lets the reader join
 * a logical line that was wrapped over several physical lines.
 */
package com.cr.lockness.tda;

public class SmartLine {
	
	private int    mm_lineNumber;
	private String mm_line;
	private int    mm_type;
	
	public static final int TYPE_REGULAR           =  0;
	public static final int TYPE_BLANK_LINE        =  1;
	public static final int TYPE_THREAD_HEADER     =  2;
	public static final int TYPE_TRACE_INFO        =  3;
	public static final int TYPE_LOCK_INFO         =  4;
	public static final int TYPE_THREAD_END        =  5;
	public static final int TYPE_THREAD_DUMP_BEGIN =  6;
	public static final int TYPE_THREAD_DUMP_ENDING=  7;
	public static final int TYPE_THREAD_DUMP_END   =  8;
	public static final int TYPE_THREAD_STATE	   =  9;

	public SmartLine(String line, int lineNumber, int type) {
		mm_line       = line;
		mm_lineNumber = lineNumber;
		mm_type       = type;
	}

    /**
     * Trims the line and drops a potential tab in front of it.
     */
	static String trimLine(String line) {
		line = line.trim();
		if (line.length() > 0 && line.charAt(0) == '\t') {
			line = line.substring(1);
		}
		return line;
	}

	public int getType() {
		return mm_type;
	}

	public String getLine() {
		return mm_line;
	}

	public int getLineNumber() {
		return mm_lineNumber;
	}

	/**
	 * Fragments are joined with no separator, so a wrapped frame or lock line reads back as one
	 * unbroken string.
	 */
	public void append(String line) {
		mm_line = mm_line + line;
	}
	
	public boolean isWaitingOn() {
		if (mm_type == TYPE_LOCK_INFO) {
			// These prefix tests depend on the reader having trimmed the line, so it starts
			// exactly with "- ".
			return mm_line.startsWith("- waiting on <");
		}
		else throw new IllegalStateException();
	}

	public boolean isWaitingToLock() {
		if (mm_type == TYPE_LOCK_INFO) {
			return mm_line.startsWith("- waiting to lock <");
		}
		else throw new IllegalStateException();
	}
	
	public boolean isLocked() {
		if (mm_type == TYPE_LOCK_INFO) {
			return mm_line.startsWith("- locked <");
		}
		else throw new IllegalStateException();
	}
	
	public boolean isSleeping() {
		if (mm_type == TYPE_TRACE_INFO) {
			// Trace lines were trimmed by the reader, so each one begins with "at ".
			return mm_line.startsWith("at java.lang.Thread.sleep");
		}
		else throw new IllegalStateException();
	}
	
	public boolean isWaiting() {
		if (mm_type == TYPE_TRACE_INFO) {
			return mm_line.startsWith("at java.lang.Object.wait");
		}
		else throw new IllegalStateException();
	}
	
	public String extractClassName() {
		if (mm_type == TYPE_TRACE_INFO) {
			String result = mm_line;
			// For "at com.x.Foo.bar(Foo.java:10)" the text between offset AT_LENGTH and '(' is
			// "com.x.Foo.bar", and cutting at the last '.' leaves "com.x.Foo".
			result = result.substring(AT_LENGTH , result.indexOf('(')).trim();
			result = result.substring(0, result.lastIndexOf('.'));
			return result;
		}
		else throw new IllegalStateException();
	}

	public String extractMethodName() {
		if (mm_type == TYPE_TRACE_INFO) {
			String result = mm_line;
			// The class prefix is kept, so the same frame yields "com.x.Foo.bar" and not just
			// "bar".
			result = result.substring(AT_LENGTH , result.indexOf('(')).trim();
			return result;
		}
		else throw new IllegalStateException();
	}

	public String extractLockAddress() {
		if (mm_type == TYPE_LOCK_INFO) {
			String lockAddress = null;
			try {
				// Both brackets are kept, so "- locked <0x00f0> (a java.lang.Object)" gives
				// "<0x00f0>". If either bracket is missing, substring throws, the error is printed
				// and null is returned.
				lockAddress = mm_line.substring(mm_line.indexOf("<"), mm_line.indexOf(">") + 1);
			}
			catch (Exception e) {
				System.err.println("Error: Invalid lock format at line " + mm_lineNumber + "(" + mm_line + ")");
			}
			return lockAddress;
		}
		else throw new IllegalStateException();
	}

	public int extractJavaLineNumber() {
		// "(Foo.java:42)" gives 42. Text that is not a number, such as "Native Method", leaves the
		// default of 1.
		String lineNumber = mm_line.substring(mm_line.indexOf(':') + 1, mm_line.indexOf(")"));
		int lineNumberValue = 1;
		try {
			lineNumberValue = Integer.valueOf(lineNumber).intValue();
		}
		catch (NumberFormatException e) {
			// The case of Native Methods Numbers.
		}
		return lineNumberValue;
	}

	public static final String AT = "at ";

	/**
	 * AT is declared first because static fields are initialized in textual order. AT_LENGTH is 3,
	 * the offset where the frame text begins.
	 */
	public static final int AT_LENGTH = AT.length();

	public String getThreadName() {
		if (mm_type == TYPE_THREAD_HEADER) {
			// The header opens with a quote, so the search for the closing quote starts at index
			// 1; "\"main\" prio=5" yields "main".
			int pos = mm_line.indexOf("\"", 1);
			if (pos == -1) {
				// no closing quote - the whole line is used as the name
				return mm_line; 
			}
			return mm_line.substring(1, mm_line.indexOf("\"", 1));
		}
		else throw new IllegalStateException();
	}

	public boolean isParkingToWaitForLock() {
		if (mm_type == TYPE_LOCK_INFO) {
			// The prefix has two spaces before '<', and the line must match that exactly.
			return mm_line.startsWith("- parking to wait for  <");
		}
		else throw new IllegalStateException();
	}
}
