/*
 * Stand-in for the IBM JVM's com.ibm.jvm.Dump, which no JVM here has. Only the member that
 * part 002's UsageAuditor calls (by reflection) is here; it writes a heap dump of the running JVM
 * through the platform's HotSpotDiagnosticMXBean instead of the IBM JVM's own dump agent.
 */
package com.ibm.jvm;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

public class Dump
{
	/**
	 * Writes heapdump.<millis>.hprof into the working directory.
	 */
	public static void HeapDump() throws IOException
	{
		String fileName = new File("heapdump." + System.currentTimeMillis() + ".hprof").getAbsolutePath();
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, true);
	}
}
