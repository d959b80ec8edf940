/*
 * Starts the auditor through its main entry point with a one-minute interval and a new log
 * directory. It then makes the head interval's dump due at once and polls perf.log until a counted
 * auditType line appears, bounded by the 60-second timeout.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Test;

public class LoadDriverTest
{
	@Test(timeout = 60000)
	public void mainWritesAuditLines() throws Exception {
		File dir = Audits.newDir();
		System.setProperty("wcm.auditor.interval", "1");
		System.setProperty("wcm.auditor.logdir", dir.getPath());
		UsageAuditor.main(null);
		Thread.sleep(500);
		Audits.head(UsageAuditor.Instance()).nextDumpTime = System.currentTimeMillis();
		File log = new File(dir, "perf.log");
		while (!log.exists() || !Pattern.compile("#Audit#-1\t\\d+  .*\tauditType\\d+\r\n").matcher(Audits.read(log, 0)).find())
			Thread.sleep(100);
	}
}
