package com.cr.lockness.tda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

/**
 * The rules the editor's overview, summary and search rest on, on dumps scanned as the editor
 * scans them.
 */
public class ThreadDumpTest {

	static ThreadDumpReport scanFile() throws Exception {
		ThreadDumpReport report = new ThreadDumpReport();
		report.scan(ThreadDumpReportTest.DUMP);
		return report;
	}

	static ThreadDump scanText(String text) throws Exception {
		ThreadDumpReport report = new ThreadDumpReport();
		report.scan(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return (ThreadDump)report.getThreadDumps().get(0);
	}

	static ThreadDump dump(ThreadDumpReport report, int order) {
		return (ThreadDump)report.getThreadDumps().get(order - 1);
	}

	static String names(Object[] threads) {
		String names = "";
		for (int i=0; i<threads.length; i++) {
			names = names + ((Thread)threads[i]).getThreadName() + ";";
		}
		return names;
	}

	/**
	 * "Waiter" blocks on a lock of the cycle and is searched first: the deadlock holds only the
	 * two threads and two locks of the cycle, and is found once.
	 */
	@Test
	public void deadlockHoldsOnlyTheCycle() throws Exception {
		ThreadDump threadDump = dump(scanFile(), 1);
		assertEquals(1, threadDump.getCounterValue(ThreadDump.COUNTER_DEADLOCKS));

		DeadLock deadLock = (DeadLock)threadDump.getChildren(IStructuredData.ASPECT_DEFAULT).item(0);
		IChildList threads = deadLock.getChildren(IStructuredData.ASPECT_DEFAULT);
		Object[] items = new Object[threads.size()];
		for (int i=0; i<items.length; i++) {
			items[i] = threads.item(i);
		}
		assertEquals("Worker-A;Worker-B;", names(items));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		deadLock.dumpReport(new PrintStream(bytes, true));
		String report = bytes.toString().replace(System.lineSeparator(), "\n");
		assertEquals("    Dead Lock #1\n        Thread: Worker-A\n        Thread: Worker-B\n"
			+ "        Lock: <0x0a01> locked by: Worker-A\n        Lock: <0x0a02> locked by: Worker-B\n", report);

		// a chain of waits that does not come round is no deadlock
		assertEquals(0, dump(scanFile(), 2).getCounterValue(ThreadDump.COUNTER_DEADLOCKS));
	}

	/**
	 * Each thread lands in one state bucket; a lock waited on twice in one wait() stack keeps its
	 * thread once.
	 */
	@Test
	public void countersOfADump() throws Exception {
		ThreadDump threadDump = dump(scanFile(), 2);
		assertEquals(10, threadDump.getCounterValue(ThreadDump.COUNTER_THREADS));
		assertEquals(4, threadDump.getCounterValue(ThreadDump.COUNTER_LOCKS));
		assertEquals(1, threadDump.getCounterValue(ThreadDump.COUNTER_ORPHAN_LOCKS));
		assertEquals(1, threadDump.getCounterValue(ThreadDump.COUNTER_SLEEPING));
		assertEquals(2, threadDump.getCounterValue(ThreadDump.COUNTER_WAITING_TO_LOCK));
		// parked on a lock nobody holds: idle
		assertEquals(1, threadDump.getCounterValue(ThreadDump.COUNTER_WAITING_ON_LOCK));
		// in wait() on a lock that a runnable thread holds
		assertEquals(1, threadDump.getCounterValue(ThreadDump.COUNTER_WAITING_ON_LOCKING_LOCK));
		assertEquals(5, threadDump.getCounterValue(ThreadDump.COUNTER_RUNNABLE));
		assertEquals(0, threadDump.getCounterValue(ThreadDump.COUNTER_BOTTLENECK));

		Lock joined = dump(scanFile(), 1).getLock("<0x0b01>", 0);
		assertEquals(1, joined.getChildren(IStructuredData.ASPECT_DEFAULT).size());
		assertFalse(joined.isOrphan());
	}

	/**
	 * 25 threads blocked on one lock make its runnable holder a bottleneck.
	 */
	@Test
	public void holderOfAHeavilyContendedLockIsABottleneck() throws Exception {
		StringBuffer text = new StringBuffer("Full thread dump\n\n\"Holder\" runnable [0x1]\n\tat a.B.c(B.java:1)\n\t- locked <0x1> (a a.B)\n\n");
		for (int i=0; i<25; i++) {
			text.append("\"Blocked-" + i + "\" waiting for monitor entry [0x2]\n\tat a.B.d(B.java:2)\n\t- waiting to lock <0x1> (a a.B)\n\n");
		}
		ThreadDump threadDump = scanText(text.toString());
		assertEquals(1, threadDump.getCounterValue(ThreadDump.COUNTER_BOTTLENECK));
		Thread holder = (Thread)threadDump.getThreadsSortByWeight()[0];
		assertEquals("runningbadguy", holder.getImageName());
	}

	/**
	 * A lock line that ends at '>' stands alone: the frame and the lock after it keep their lines.
	 */
	@Test
	public void lockLineEndingInABracketStandsAlone() throws Exception {
		ThreadDump threadDump = scanText("Full thread dump\n\n\"Listener\" in Object.wait() [0x1]\n\tat java.lang.Object.wait(Native Method)\n"
			+ "\t- waiting on <no object reference available>\n\tat a.B.c(B.java:1)\n\t- locked <0x1> (a a.B)\n");
		List stack = ((Thread)threadDump.getThreads()[0]).getStacktrace();
		assertEquals(5, stack.size());
		assertEquals("- waiting on <no object reference available>", ((SmartLine)stack.get(2)).getLine());
	}

	/**
	 * The overview lists the advice when no lock was seen, then the deadlocks, the orphan-lock
	 * tutor, and the threads, heaviest first.
	 */
	@Test
	public void childrenOfADumpInOrder() throws Exception {
		IChildList children = dump(scanFile(), 1).getChildren(IStructuredData.ASPECT_DEFAULT);
		assertTrue(children.item(0) instanceof DeadLock);
		assertTrue(children.item(1) instanceof Thread);

		children = dump(scanFile(), 2).getChildren(IStructuredData.ASPECT_DEFAULT);
		assertEquals(11, children.size());
		OrphanLocksTutor tutor = (OrphanLocksTutor)children.item(0);
		assertEquals("<0x0d01>", ((Lock)tutor.getChildren(IStructuredData.ASPECT_DEFAULT).item(0)).getAddress());
		Object[] threads = new Object[10];
		for (int i=0; i<threads.length; i++) {
			threads[i] = children.item(i + 1);
		}
		assertEquals("Holder;Orphaned;Reader-1;Consumer;Notifier;main;VM Periodic Task Thread;VM Thread;Parked;Sleeper;", names(threads));

		children = scanText("Full thread dump\n\n\"main\" runnable [0x1]\n\tat a.B.c(B.java:1)\n").getChildren(IStructuredData.ASPECT_DEFAULT);
		assertEquals(2, children.size());
		assertTrue(((MessageData)children.item(0)).getLabel().startsWith("Advise: No lock"));
		assertTrue(children.item(1) instanceof Thread);
	}

	static String search(ThreadDumpReport report, SearchRequest request) {
		Object[] results = report.search(request);
		Object[] threads = new Object[results.length];
		for (int i=0; i<results.length; i++) {
			threads[i] = ((SearchResult)results[i]).getObjectFound();
		}
		return names(threads);
	}

	@Test
	public void searchByTextCaseDumpAndState() throws Exception {
		ThreadDumpReport report = scanFile();
		// header text, without case
		assertEquals("Worker-A;Worker-B;", search(report, new SearchRequest(0, "WORKER", "", false, 0)));
		// stack text, with case
		assertEquals("", search(report, new SearchRequest(0, "", "com.example.bank", true, 0)));
		assertEquals("Waiter;Worker-A;Worker-B;", search(report, new SearchRequest(0, "", "com.example.Bank", true, 0)));
		// one dump only
		assertEquals("main;", search(report, new SearchRequest(2, "\"main\"", "", true, 0)));
		// state: waiting to lock, in every dump
		assertEquals("Waiter;Worker-A;Worker-B;Reader-1;Orphaned;", search(report, new SearchRequest(0, "", "", false, 0x10)));
	}
}
