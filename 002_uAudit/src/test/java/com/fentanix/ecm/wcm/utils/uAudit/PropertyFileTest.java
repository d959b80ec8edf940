/*
 * setPerfLogFile writes a default perflog_config.properties with use.me=false into the directory
 * and leaves auditing off. Once the file is rewritten with use.me=true, the next countIn applies
 * it and creates perf.log. A later rewrite is picked up by a countIn made after the checking
 * interval has passed.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

public class PropertyFileTest
{
	static void write(File f, String text) throws Exception {
		FileOutputStream os = new FileOutputStream(f);
		os.write(text.getBytes());
		os.close();
	}

	@Test
	public void appliesAndRereadsTheConfigFile() throws Exception {
		UsageAuditor auditor = UsageAuditor.Instance();
		File dir = Audits.newDir(), config = new File(dir, "perflog_config.properties");
		auditor.setPerfLogFile(dir.getPath());
		Properties written = new Properties();
		FileInputStream in = new FileInputStream(config);
		written.load(in);
		in.close();
		assertEquals("false", written.getProperty("use.me"));
		assertFalse(auditor.isEnabled());

		write(config, "use.me=true\nperflog.interval=1\nperflog.checkinginterval=1\n");
		auditor.countIn("applied", 1, true);
		assertTrue(auditor.isEnabled());
		assertTrue(new File(dir, "perf.log").exists());

		// Waits just over a second, longer than the checking interval of 1 set above, so the next
		// countIn rereads the file and enables level 2.
		Thread.sleep(1100);
		write(config, "use.me=true\nperflog.interval=1\nperflog.logginglevel=2\n");
		auditor.countIn("reread", 1, true);
		assertTrue(auditor.isSQLEnabled());
	}
}
