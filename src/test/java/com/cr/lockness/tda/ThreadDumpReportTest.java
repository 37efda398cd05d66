package com.cr.lockness.tda;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The command-line report, run through main as its users run it.
 */
public class ThreadDumpReportTest {

	static final String DUMP = "src/test/resources/two-dumps.tdump";

	/**
	 * Runs main with System.out captured.
	 */
	static String runMain(String[] args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			ThreadDumpReport.main(args);
		}
		finally {
			System.setOut(stdout);
		}
		return bytes.toString("UTF-8");
	}

	static void assertReport(String report) {
		assertTrue(report, report.contains("#Thread Dumps: 2"));
		// the most contended lock first, each with its holder and waiters
		int first = report.indexOf("Lock <0x0a01>");
		assertTrue(report, first != -1 && first < report.indexOf("Lock <0x0a02>"));
		assertTrue(report, report.contains("Lock <0x0a01>\n        locked by: Worker-A\n        waiting to lock: Waiter\n        waiting to lock: Worker-B\n"));
		assertTrue(report, report.contains("Lock <0x0d01>\n        locked by no thread\n        waiting to lock: Orphaned\n"));
		assertTrue(report, report.contains("Lock <0x0f01>\n        locked by: Notifier\n        waiting on: Consumer\n"));
		// the deadlock of dump 1 with both of its threads; dump 2 has none
		String detector = report.substring(report.indexOf("DEADLOCK DETECTOR"));
		assertTrue(report, detector.startsWith("DEADLOCK DETECTOR\n--------------------\n    Dead Lock #1\n        Thread: Worker-A\n        Thread: Worker-B\n"));
		assertTrue(report, report.contains("No Deadlock Detected"));
	}

	/**
	 * Without a file, the usage; without -print, the report lands beside the dump; -print, being
	 * static, stays set once given, so it comes last.
	 */
	@Test
	public void reportsLocksAndDeadlocksToFileThenToStdout() throws Exception {
		assertTrue(runMain(new String[0]).startsWith("Please specify at least a file name"));

		File reportFile = new File(DUMP + ".threadDumpReport");
		reportFile.delete();
		try {
			String out = runMain(new String[] { DUMP });
			assertTrue(out, out.startsWith("Thread Dump Analyzer result at ==> "));
			assertReport(new String(Files.readAllBytes(reportFile.toPath()), "UTF-8").replace(System.lineSeparator(), "\n"));
		}
		finally {
			reportFile.delete();
		}

		String out = runMain(new String[] { "-print", DUMP });
		assertReport(out.replace(System.lineSeparator(), "\n"));
		assertFalse(reportFile.exists());
	}
}
