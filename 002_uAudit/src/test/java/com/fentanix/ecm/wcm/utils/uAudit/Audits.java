package com.fentanix.ecm.wcm.utils.uAudit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * What the tests need of the auditor that the program itself keeps private.
 */
class Audits
{
	static File newDir() throws IOException {
		return Files.createTempDirectory(new File("target").toPath(), "perf").toFile();
	}

	static AuditInterval head() throws Exception {
		Field f = UsageAuditor.class.getDeclaredField("headInterval");
		f.setAccessible(true);
		return (AuditInterval)f.get(UsageAuditor.Instance());
	}
}
