package com.cr.lockness.tda;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown by the deadlock search when a thread finds itself on the search path. The thread that
 * finds itself adds itself first; then each lock and thread on the way back adds itself, until
 * that first thread comes round again and closes the cycle. What is added after that only waits
 * behind the cycle and is left out.
 */
public class CycleDetection extends Exception {

	private Thread    mm_firstThread;
	private boolean   mm_closed = false;
	private ArrayList mm_threads = new ArrayList();
	private ArrayList mm_locks = new ArrayList();

	public void addThread(Thread thread) {
		if (mm_closed) {
			return;
		}
		if (thread == mm_firstThread) {
			mm_closed = true;
			return;
		}
		if (mm_firstThread == null) {
			mm_firstThread = thread;
		}
		mm_threads.add(thread);
	}

	public void addLock(Lock lock) {
		if (!mm_closed) {
			mm_locks.add(lock);
		}
	}

	/**
	 * The cycle closed with two threads or more.
	 */
	public boolean isDeadLock() {
		return mm_closed && mm_threads.size() >= 2;
	}

	public List getInvolvedThreads() {
		return mm_threads;
	}

	public List getInvolvedLocks() {
		return mm_locks;
	}
}
