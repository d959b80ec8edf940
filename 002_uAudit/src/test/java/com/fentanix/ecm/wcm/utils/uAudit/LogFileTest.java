/*
 * Checks log rotation on the singleton auditor. With only a size limit, writes keep appending to
 * perf.log. After initialize adds maxfileindex 2, each write too big to join the current file
 * opens the next numbered file, and the earlier writer is closed. Index 0 returns to appending to
 * perf.log.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import org.junit.Test;

public class LogFileTest
{
	@Test
	public void rotatesOnlyWithMaxFileIndex() throws Exception {
		File dir = Audits.newDir();
		System.setProperty("perflog.maxfilesize", "1");
		System.setProperty("perflog.interval", "1");
		System.setProperty("perflog.dir", dir.getPath());
		UsageAuditor auditor = UsageAuditor.Instance();
		String half = new String(new char[600*1024]).replace('\0', 'x');
		auditor.writeEntry(half);
		auditor.writeEntry(half);
		// Both 600 KB writes stay in perf.log despite the size limit of 1, because no file index
		// is set.
		assertEquals(2*half.length(), new File(dir, "perf.log").length());

		Properties props = new Properties();
		props.put("perflog.maxfilesize", "1");
		props.put("perflog.maxfileindex", "2");
		props.put("perflog.interval", "1");
		props.put("perflog.dir", dir.getPath());
		auditor.initialize(props);
		PrintWriter first = auditor.pw;
		auditor.writeEntry(half);
		auditor.writeEntry(half);
		assertEquals(half.length(), new File(dir, "perf1.log").length());
		assertEquals(half.length(), new File(dir, "perf2.log").length());
		auditor.writeEntry(half);
		auditor.writeEntry(half);
		// The third and fourth writes wrap back to index 1, so perf1.log again holds one write.
		assertEquals(half.length(), new File(dir, "perf1.log").length());
		first.print('x');
		assertTrue(first.checkError());

		props.put("perflog.maxfileindex", "0");
		auditor.initialize(props);
		auditor.writeEntry(half);
		auditor.writeEntry(half);
		// 4 writes, because perf.log kept its two writes from the start and now gains two more.
		assertEquals(4*half.length(), new File(dir, "perf.log").length());
	}
}
