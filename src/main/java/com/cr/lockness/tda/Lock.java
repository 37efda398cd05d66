package com.cr.lockness.tda;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A lock (monitor or parked-on object) of a thread dump, one per address. Thread.scan tells it
 * which thread holds it and which threads wait for it.
 */
public class Lock implements IStructuredData, ILineLocationAware, IDecoratedData {

	private String    mm_address;
	private int       mm_lineNumber;
	private Thread    mm_lockingThread;
	/**
	 * Threads blocked on "waiting to lock" this lock.
	 */
	private ArrayList mm_waitingThreadsForLock = new ArrayList();
	/**
	 * Threads in Object.wait on this lock, or parked on it.
	 */
	private ArrayList mm_waitingThreads = new ArrayList();

	/**
	 * @param address the address as the dump writes it, brackets included: "<0x1a2b>"
	 * @param lineNumber the line where the lock is first seen
	 */
	public Lock(String address, int lineNumber) {
		mm_address    = address;
		mm_lineNumber = lineNumber;
	}

	public String getAddress() {
		return mm_address;
	}

	public int getLineLocation() {
		return mm_lineNumber;
	}

	public void setLockingThread(Thread thread) {
		mm_lockingThread = thread;
	}

	public Thread getLockingThread() {
		return mm_lockingThread;
	}

	/**
	 * A wait() stack names its lock twice ("waiting on", then "locked"), so a thread is kept once.
	 */
	public void addWaitingThread(Thread thread) {
		if (!mm_waitingThreads.contains(thread)) {
			mm_waitingThreads.add(thread);
		}
	}

	public void addWaitingThreadForLock(Thread thread) {
		if (!mm_waitingThreadsForLock.contains(thread)) {
			mm_waitingThreadsForLock.add(thread);
		}
	}

	/**
	 * Threads wait to lock it, yet no thread of this dump holds it.
	 */
	public boolean isOrphan() {
		return mm_lockingThread == null && mm_waitingThreadsForLock.size() > 0;
	}

	/**
	 * What the lock adds to its holder's weight: 400 for each thread waiting to lock it, the
	 * weight of a thread in that state. 25 of them make a runnable holder a bottleneck.
	 */
	public int getWeight() {
		return 400 * mm_waitingThreadsForLock.size();
	}

	/**
	 * The search goes on to the holding thread. A cycle coming back through this lock takes the
	 * lock in on its way.
	 */
	public void searchDeadLock(Thread thread) throws CycleDetection {
		if (mm_lockingThread != null) {
			try {
				mm_lockingThread.searchDeadLock();
			}
			catch (CycleDetection e) {
				e.addLock(this);
				throw e;
			}
		}
	}

	/**
	 * Heaviest lock first, then by address.
	 */
	public static class LockComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Lock lock1 = (Lock)o1;
			Lock lock2 = (Lock)o2;
			int result = lock2.getWeight() - lock1.getWeight();
			if (result == 0) {
				result = lock1.getAddress().compareTo(lock2.getAddress());
			}
			return result;
		}
	}

	public void dumpReport(PrintStream output) {
		output.println("    Lock " + mm_address);
		if (mm_lockingThread != null) {
			output.println("        locked by: " + mm_lockingThread.getThreadName());
		}
		else {
			output.println("        locked by no thread");
		}
		for (int i=0; i<mm_waitingThreadsForLock.size(); i++) {
			output.println("        waiting to lock: " + ((Thread)mm_waitingThreadsForLock.get(i)).getThreadName());
		}
		for (int i=0; i<mm_waitingThreads.size(); i++) {
			output.println("        waiting on: " + ((Thread)mm_waitingThreads.get(i)).getThreadName());
		}
	}

	// IStructuredData impl
	/////////////////////////

	/**
	 * The threads waiting to lock it, then those waiting on it.
	 */
	public IChildList getChildren(Aspect aspect) {
		ArrayList children = new ArrayList(mm_waitingThreadsForLock);
		children.addAll(mm_waitingThreads);
		return new ChildList(children.toArray());
	}

	public Object getParent() {
		return null;
	}

	public boolean hasChildren(Aspect aspect) {
		return mm_waitingThreadsForLock.size() > 0 || mm_waitingThreads.size() > 0;
	}

	public String getLabel() {
		String label = "Lock: " + mm_address;
		if (mm_waitingThreadsForLock.size() > 0) {
			label = label + " - " + mm_waitingThreadsForLock.size() + " thread(s) waiting to lock";
		}
		return label;
	}

	public String getImageName() {
		return "lock";
	}

	public boolean isExpanded() {
		return mm_waitingThreadsForLock.size() > 0;
	}

	public int getHighlight() {
		return mm_waitingThreadsForLock.size();
	}
}
