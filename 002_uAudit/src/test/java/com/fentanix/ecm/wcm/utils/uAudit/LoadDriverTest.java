/*
 * Starts the auditor through its main entry point, configured by the perflog.* system properties
 * with a one-minute interval and a new directory. It forces the singleton's head interval due and
 * polls perf.log until an auditType line is written, bounded by the 60-second timeout.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

public class LoadDriverTest
{
	@Test(timeout = 60000)
	public void mainWritesAuditLines() throws Exception {
		File dir = Audits.newDir();
		System.setProperty("perflog.interval", "1");
		System.setProperty("perflog.dir", dir.getPath());
		UsageAuditor.main(null);
		Thread.sleep(500);
		Audits.head().nextDumpTime = System.currentTimeMillis();
		File log = new File(dir, "perf.log");
		while (!log.exists() || !Pattern.compile("#Audit#-1\t\\d+  .*\tauditType\\d+\r\n").matcher(new String(Files.readAllBytes(log.toPath()))).find())
			Thread.sleep(100);
	}
}
