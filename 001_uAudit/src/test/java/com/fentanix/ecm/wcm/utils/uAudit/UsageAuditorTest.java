/*
 * Tests the singleton auditor, which the static block configures once from system properties.
 * Every test first pushes each interval's next dump far into the future, counts its entries, then
 * calls dump. dump makes every interval due and fires one countIn, so the pending data is written,
 * and the test reads only what was appended. Since all tests share the singleton and perf.log,
 * text from earlier tests can remain in the intervals. Some tests change system properties and
 * build separate auditors by reflection to check how the properties are parsed.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import static com.fentanix.ecm.wcm.utils.uAudit.UsageAuditor.PRINTSPACE;
import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class UsageAuditorTest
{
	static File dir, log;
	static {
		try {
			dir = Audits.newDir();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log = new File(dir, "perf.log");
		// "1:2" builds a 1-minute head interval followed by a 2-minute one; their dumps are titled
		// #Audit#-1 and #Audit#-2.
		System.setProperty("wcm.auditor.interval", "1:2");
		System.setProperty("wcm.auditor.logdir", dir.getPath());
		System.setProperty("wcm.auditor.logginglevel", "2");
		// The singleton is created only after the properties are set, so it reads these values.
		UsageAuditor.Instance();
	}

	public static int answer() { return 42; }

	/**
	 * Keeps the clock from dumping while a test counts.
	 */
	@Before
	public void hold() throws Exception {
		// The dump time is set far enough ahead that no countIn during the test reaches it, so
		// counts pile up until dump() is called.
		setNextDumpTime(Long.MAX_VALUE/2);
	}

	static void setNextDumpTime(long time) throws Exception {
		// Walks the chain from the head until the sink, which ends it and is left alone.
		for (AuditInterval i = Audits.head(UsageAuditor.Instance()); !i.isSink(); i = i.nextInterval)
			i.nextDumpTime = time;
	}

	/**
	 * Brings every interval's dump forward, lets a countIn make it, and returns what it wrote.
	 */
	static String dump() throws Exception {
		// Remembering the current length lets the read return only this dump's text and not that
		// of earlier tests.
		long from = log.length();
		// One millisecond in the past makes every interval already due when the countIn below
		// checks.
		setNextDumpTime(System.currentTimeMillis()-1);
		// A zero-time count whose only role is to give the auditor a call in which it writes the
		// due intervals.
		UsageAuditor.Instance().countIn("trigger", 0, true);
		return Audits.read(log, from);
	}

	@Test
	public void switchesOnWithIntervalAndLogdir() throws Exception {
		assertTrue(UsageAuditor.Instance().isEnabled());
		// "on" gives the default chain of 1, 10, 60 and 240 minutes, which ends in the sink.
		System.setProperty("wcm.auditor.interval", "on");
		AuditInterval i = Audits.head(Audits.newAuditor());
		for (int minutes : new int[]{1, 10, 60, 240}){
			assertEquals(minutes, i.minutes);
			i = i.nextInterval;
		}
		assertTrue(i.isSink());

		// A zero interval in the list, or no log directory, leaves a new auditor disabled.
		System.setProperty("wcm.auditor.interval", "1:0");
		assertFalse(Audits.newAuditor().isEnabled());
		System.setProperty("wcm.auditor.interval", "1");
		System.clearProperty("wcm.auditor.logdir");
		assertFalse(Audits.newAuditor().isEnabled());
	}

	@Test
	public void countsEntriesOnceAndTimingsIntoThePerfLog() throws Exception {
		PerfAuditEntry entry = new PerfAuditEntry("entry");
		entry.start();
		Thread.sleep(30);
		entry.endWithStatus(true);
		entry.endWithStatus(true);
		UsageAuditor.Instance().countIn("timed", 40, true);
		UsageAuditor.Instance().countIn("timed", 20, true);
		UsageAuditor.Instance().countIn("timed", 9, false);
		String out = dump();
		assertTrue(out, out.startsWith("#Audit#-1 minute(s) "));
		// Of the three "timed" counts, the two successes give a count of 2, an average of
		// (40+20)/2 = 30 and a total of 60. The failed one gives count 1 and time 9.
		assertTrue(out, out.contains("#Audit#-1\t2  30"+PRINTSPACE+"60"+PRINTSPACE+"1  9"+PRINTSPACE+"timed\r\n"));
		// The entry ended twice yet counts once, and the backreference requires its average to
		// equal its total, as it must with a single count.
		assertTrue(out, Pattern.compile("#Audit#-1\t1  (\\d+)"+PRINTSPACE+"\\1"+PRINTSPACE+"0  0"+PRINTSPACE+"entry\r\n").matcher(out).find());
	}

	@Test
	public void countsOnlyListedLevels() throws Exception {
		// Level 2 is listed, so the SQL count is kept; level 3 is not, so "unlisted" never reaches
		// the dump.
		UsageAuditor.Instance().countIn(UsageAuditor.LOGGING_SQL_STATEMENT, "sql", 5, true);
		UsageAuditor.Instance().countIn(3, "unlisted", 5, true);
		String out = dump();
		assertTrue(out, out.contains("\tsql\r\n"));
		assertFalse(out, out.contains("unlisted"));
		assertTrue(UsageAuditor.Instance().isSQLEnabled());
		// Parsing skips the unusable "x" token and the space, so level 2 still enables SQL.
		System.setProperty("wcm.auditor.logginglevel", "x: 2");
		assertTrue(Audits.newAuditor().isSQLEnabled());
		System.setProperty("wcm.auditor.logginglevel", "3");
		assertFalse(Audits.newAuditor().isSQLEnabled());
	}

	@Test
	public void printsCallbacksOnTheTitleLine() throws Exception {
		// The callback is invoked at dump time, and its result is printed as Answer=42 on the
		// title line, ahead of the memory figures.
		UsageAuditor.Instance().countIn(UsageAuditor.LOGGING_SQL_STATEMENT, "Answer", getClass().getMethod("answer"));
		String title = dump().split("\n")[0];
		assertTrue(title, title.matches("#Audit#-1 minute\\(s\\) .*\\] Answer=42 FreeMem=\\d+ JvmMem=\\d+"));
	}

	@Test
	public void countInStackNamesTheCaller() throws Exception {
		UsageAuditor.Instance().countInStack("stack", 5, true);
		String out = dump();
		// countInStack appends the caller's class, method and line to the type name.
		assertTrue(out, out.contains("\tstack : "+getClass().getName()+".countInStackNamesTheCaller() - line "));
	}

	@Test
	public void movesSlowTypesOnToTheNextInterval() throws Exception {
		// 26 moves a type on to the 2-minute interval and 25 does not, so the threshold lies
		// between them.
		UsageAuditor.Instance().countIn("slow", 26, true);
		UsageAuditor.Instance().countIn("fast", 25, true);
		String out = dump();
		String second = out.substring(out.indexOf("#Audit#-2 minute(s) "));
		assertTrue(out, second.contains("#Audit#-2\t1  26"+PRINTSPACE+"26"+PRINTSPACE+"0  0"+PRINTSPACE+"slow\r\n"));
		assertFalse(out, second.contains("fast"));
		// The second interval already reported "slow" in the first dump, so a later dump has
		// nothing more for it.
		assertFalse(dump().contains("slow"));
		AuditInterval head = Audits.head(UsageAuditor.Instance());
		// After the dumps, the head table still holds "fast" with entries.
		assertTrue(((PerfIntervalData)head.theTable.get("fast")).hasEntries());

		// Once 257 further types have passed through a dump, the idle "fast" entry is dropped from
		// the head table.
		for (int i = 0; i < 257; i++)
			UsageAuditor.Instance().countIn("type"+i, 1, true);
		dump();
		assertFalse(head.theTable.containsKey("fast"));
	}

	@Test
	public void rotatesLogFilesPastMaxFileSize() throws Exception {
		File rotated = Audits.newDir();
		System.setProperty("wcm.auditor.logdir", rotated.getPath());
		// With a limit of 1, one 600 KB write fits in a file but two do not, so each rotated file
		// ends with exactly one write.
		System.setProperty("wcm.auditor.maxfilesize", "1");
		System.setProperty("wcm.auditor.maxfileindex", "2");
		UsageAuditor auditor = Audits.newAuditor();
		PrintWriter first = auditor.pw;
		String half = new String(new char[600*1024]).replace('\0', 'x');
		auditor.writeEntry(half);
		auditor.writeEntry(half);
		auditor.writeEntry(half);
		assertEquals(half.length(), new File(rotated, "perf1.log").length());
		assertEquals(half.length(), new File(rotated, "perf2.log").length());
		// Rotation closed the first writer, so a later print on it sets its error flag.
		first.print('x');
		assertTrue(first.checkError());
	}
}
