package com.fentanix.ecm.wcm.utils.uAudit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * What the tests need of an auditor that the program itself keeps private.
 */
class Audits
{
	static File newDir() throws IOException {
		return Files.createTempDirectory(new File("target").toPath(), "perf").toFile();
	}

	static AuditInterval head(UsageAuditor auditor) throws Exception {
		Field f = UsageAuditor.class.getDeclaredField("headInterval");
		f.setAccessible(true);
		return (AuditInterval)f.get(auditor);
	}

	/**
	 * Another auditor built from the system properties as they are now, as the class builds its instance.
	 */
	static UsageAuditor newAuditor() throws Exception {
		Constructor c = UsageAuditor.class.getDeclaredConstructor();
		c.setAccessible(true);
		return (UsageAuditor)c.newInstance();
	}

	static String read(File f, long from) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		return new String(b, (int)from, b.length-(int)from);
	}
}
