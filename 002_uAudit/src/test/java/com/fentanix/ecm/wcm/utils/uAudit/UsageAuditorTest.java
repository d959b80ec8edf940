/*
 * Tests reconfiguring the one shared auditor through initialize with Properties instead of system
 * properties. init creates a new directory each time, so any files a test checks belong to it
 * alone. data reads the per-type counts straight from the head interval's table.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class UsageAuditorTest
{
	static UsageAuditor auditor = UsageAuditor.Instance();
	static File dir;

	public static int answer() { return 42; }

	public static String callback() { return "called back"; }

	/**
	 * Initializes the auditor with interval 1 in a new dir, and the given properties.
	 */
	static void init(String... keysAndValues) throws Exception {
		dir = Audits.newDir();
		Properties props = new Properties();
		props.put("perflog.interval", "1");
		props.put("perflog.dir", dir.getPath());
		for (int i = 0; i < keysAndValues.length; i += 2)
			props.put(keysAndValues[i], keysAndValues[i+1]);
		auditor.initialize(props);
	}

	static PerfIntervalData data(String type) throws Exception {
		return (PerfIntervalData)Audits.head().theTable.get(type);
	}

	static File[] files(File folder, final String prefix, final String suffix) {
		return folder.listFiles(new FilenameFilter(){
			public boolean accept(File d, String name){ return name.startsWith(prefix) && name.endsWith(suffix); }
		});
	}

	@Test
	public void initializeSwitchesAuditingAndRebuildsLevels() throws Exception {
		init();
		assertTrue(auditor.isEnabled());
		// A directory that does not exist switches auditing off.
		init("perflog.dir", new File(dir, "missing").getPath());
		assertFalse(auditor.isEnabled());

		// Both levels are listed, and the spaces around the colon are tolerated.
		init("perflog.logginglevel", "2 : 3");
		assertTrue(auditor.isSQLEnabled());
		assertTrue(auditor.isIntLevelEnabled(3));
		init("perflog.logginglevel", "3");
		assertFalse(auditor.isSQLEnabled());
		assertTrue(auditor.isLevelEnabled("3"));
		// addLoggingLevel extends the current list without a new initialize.
		auditor.addLoggingLevel("2");
		assertTrue(auditor.isSQLEnabled());
	}

	@Test
	public void countsTimeInUnitsAndCpuTimeAtLevel10() throws Exception {
		init();
		// The time is divided by the given unit: 5,000,000 / 1,000,000 = 5.
		auditor.countIn("nanos", 5000000, true, 1000000);
		assertEquals(5, data("nanos").execTime);

		long cpu = UsageAuditor.getCpuTime();
		auditor.countIn(UsageAuditor.LOGGING_CPU, "cpu", cpu, true);
		// CPU counts are dropped until level 10 is added; after that, the raw CPU time is stored
		// divided by 1,000,000.
		assertNull(data("cpu"));
		auditor.addLoggingLevel("10");
		auditor.countIn(UsageAuditor.LOGGING_CPU, "cpu", cpu, true);
		assertEquals(cpu/1000000, data("cpu").execTime);
	}

	@Test
	public void countsWithTheCallStackAndCallbacksOfListedLevels() throws Exception {
		init("perflog.logginglevel", "3");
		auditor.countInStack("stack", 5, true);
		auditor.countIn(3, "Answer", getClass().getMethod("answer"));
		auditor.countIn(4, "Unlisted", getClass().getMethod("answer"));
		// printPerf returns the head interval's text directly, without waiting for a dump.
		String out = Audits.head().printPerf();
		assertTrue(out, out.contains("\tstack : "+getClass().getName()+".countsWithTheCallStackAndCallbacksOfListedLevels() - line "));
		assertTrue(out, out.contains(" Answer=42 "));
		assertFalse(out, out.contains("Unlisted"));
	}

	@Test
	public void dumpsThreadsFollowedByCallbacks() throws Exception {
		// With these settings, counting every 50 ms for 1.5 s is expected to produce exactly two
		// thread dumps in one perf_thread_dump file, each followed by the callback's output.
		init("perflog.dumpthreads", "2:1");
		auditor.addDumpCallback(getClass().getMethod("callback"));
		for (long end = System.currentTimeMillis()+1500; System.currentTimeMillis() < end; Thread.sleep(50))
			auditor.countIn("threads", 1, true);
		String out = new String(Files.readAllBytes(files(dir, "perf_thread_dump", "")[0].toPath()));
		// Splitting with limit -1 keeps the trailing piece, so two markers yield three parts.
		assertEquals(3, out.split(" dumping all threads now ", -1).length);
		assertTrue(out, out.matches("(?s)(\\s* dumping all threads now .*?called back){2}\\s*"));
	}

	@Test
	public void dumpsTheHeapOnHotSpotAndIbm() throws Exception {
		String vendor = System.getProperty("java.vendor"), version = System.getProperty("java.version");
		try {
			// The vendor and version reported to the auditor are HotSpot 17 during init and IBM
			// during dumpHeap. The test expects one .hprof file under each naming, and finally
			// restores both properties for the other tests.
			System.setProperty("java.vendor", "Oracle Corporation");
			System.setProperty("java.version", "17");
			init("perflog.dumpheap", "true");
			System.setProperty("java.vendor", "IBM Corporation");
			auditor.dumpHeap("withGC");
		} finally {
			System.setProperty("java.vendor", vendor);
			System.setProperty("java.version", version);
		}
		File[] hotspot = files(dir, "perf_heap_dump", ".hprof"), ibm = files(new File("."), "heapdump.", ".hprof");
		// IBM-style dumps land in the working directory, so they are deleted before the asserts to
		// keep them from piling up across runs.
		for (File f : ibm)
			f.delete();
		assertEquals(1, hotspot.length);
		assertEquals(1, ibm.length);
	}

	@Test
	public void switchesVerboseGc() throws Exception {
		init("perflog.verbosegc", "true");
		// The setting switches the platform MemoryMXBean's verbose flag on and off.
		assertTrue(ManagementFactory.getMemoryMXBean().isVerbose());
		init("perflog.verbosegc", "false");
		assertFalse(ManagementFactory.getMemoryMXBean().isVerbose());
	}
}
