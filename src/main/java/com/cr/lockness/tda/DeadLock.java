/*
 * Holds one deadlock cycle found in a thread dump and serves it two ways: as indented text lines
 * for the command-line report, and as a tree node whose children are the cycle's threads. The
 * thread and lock lists are stored as passed in, in cycle order.
 */
package com.cr.lockness.tda;

import java.io.PrintStream;
import java.util.List;

/**
 * A deadlock found in a thread dump: the threads and locks of its cycle.
 */
public class DeadLock implements IStructuredData {

	private int  mm_number;
	private List mm_threads;
	private List mm_locks;

	/**
	 * @param number numbered from 1 in the order the deadlocks are found
	 */
	public DeadLock(int number, List threads, List locks) {
		mm_number  = number;
		mm_threads = threads;
		mm_locks   = locks;
	}

	public void dumpReport(PrintStream output) {
		output.println("    Dead Lock #" + mm_number);
		for (int i=0; i<mm_threads.size(); i++) {
			output.println("        Thread: " + ((Thread)mm_threads.get(i)).getThreadName());
		}
		for (int i=0; i<mm_locks.size(); i++) {
			Lock lock = (Lock)mm_locks.get(i);
			Thread lockingThread = lock.getLockingThread();
			// A lock with no holder prints "no thread" in place of a name.
			output.println("        Lock: " + lock.getAddress() + " locked by: " + (lockingThread == null ? "no thread" : lockingThread.getThreadName()));
		}
	}

	// IStructuredData impl
	/////////////////////////

	public IChildList getChildren(Aspect aspect) {
		// Only the threads become children; the cycle's locks appear only in dumpReport.
		return new ChildList(mm_threads.toArray());
	}

	public Object getParent() {
		return null;
	}

	public boolean hasChildren(Aspect aspect) {
		return mm_threads.size() > 0;
	}

	public String getLabel() {
		return "Dead Lock #" + mm_number + " - " + mm_threads.size() + " threads involved";
	}

	public String getImageName() {
		return "deadlock";
	}

	/**
	 * Always true, unlike Lock, which reports itself expanded only while threads wait to lock it.
	 */
	public boolean isExpanded() {
		return true;
	}
}
