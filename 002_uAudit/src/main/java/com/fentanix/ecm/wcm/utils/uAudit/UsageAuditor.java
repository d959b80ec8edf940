/*
 * Collects per-type timing counts into a chain of accumulation intervals and writes text entries
 * to a size-rotated log file. It is configured from system properties and optionally from a
 * properties file, which it reloads when the file changes. The singleton's constructor reads
 * perflog.* system properties and hands them to initialize, which sets the logging levels, the
 * interval chain, thread and heap dumps, and the output file; a config folder found later re-runs
 * initialize. Callers feed measurements through the countIn overloads, which forward to
 * headInterval, the first AuditInterval in the chain. The general countIn also polls the config
 * file and fires scheduled thread dumps, while writeEntry appends to pw and rotates the file by
 * size.
 */
package com.fentanix.ecm.wcm.utils.uAudit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.MBeanServer;

public class UsageAuditor{

	/**
	 * Level numbers are stored in loggingLevelMap as their decimal strings, so
	 * LOGGING_SQL_STATEMENT is looked up as the key "2"; level 1 is always present after
	 * initialize.
	 */
	public static final int LOGGING_DEFAULT=1;
	public static final int LOGGING_SQL_STATEMENT=2;
	public static final int LOGGING_CE_QUERY=3;
	public static final int LOGGING_GCD=4;	
	public static final int LOGGING_CBR_QUERY=5;
	public static final int LOGGING_CONTENT=6;
	public static final int LOGGING_CPU=10;
	public static final int LOGGING_SCHEDULEDTASK=15;
	public static final int LOGGING_WORKERTASK=16;
	public static final int LOGGING_CALLSTACK=20;

	/**
	 * Multiplier that turns perflog.maxfilesize, a count of megabytes clamped to
	 * FILE_SIZE_MIN..FILE_SIZE_MAX, into bytes: the value 5 becomes 5242880.
	 */
	public static final long FILE_SIZE_BASE = 1024*1024;
	public static final int FILE_SIZE_MAX = 1024;
	public static final int FILE_SIZE_MIN = 1;
	/**
	 * -1 means no numbered rotation: one file, reopened in append mode when it fills.
	 */
	public static final int MAX_FILE_INDEX_DEFAULT = -1;

	public static final String PRINTSPACE = "     \t";
	public static final String LINE_HEADER = "#Audit#-";
	public static final String PERF_HEADLINE = LINE_HEADER+"\tTOTAL/AVE_TIME  FAILURE/AVE_TIME    TYPE";

	/**
	 * Default chain used when perflog.interval is "on"; AUDIT_OFF leaves headInterval null and so
	 * disables all counting.
	 */
	public static final String AUDIT_INTERVALS_STR = "1:10:60:240";
	public static final String AUDIT_OFF = "0";
	
	/**
	 * Holds the configured intervals in order, followed by sinkInterval; initPerfInterval links
	 * each element to the next, so the vector index is the position in the chain.
	 */
	private Vector intervalVec = new Vector(); // of AuditInterval
	private AuditInterval headInterval = null;
	/**
	 * Built with 0 and appended last to every chain; the same instance is re-appended on each
	 * reconfiguration rather than recreated.
	 */
	private AuditInterval sinkInterval = new AuditInterval(0);

	/**
	 * Target of writeEntry: either filePw or a writer over errStream when no file can be used.
	 */
	protected PrintWriter pw = null;
	private PrintWriter filePw = null; // the writer of the last log file opened, closed when the next one opens
	/**
	 * Set to System.out by the constructor; every diagnostic message goes here, and it is the
	 * console fallback for pw.
	 */
	private static PrintStream errStream = null;

	/**
	 * Used as a set: only the keys matter and the values are always null.
	 */
	private HashMap loggingLevelMap = new HashMap();
	private String baseFileName;
	/**
	 * In bytes once configured; -1 turns off the size checks in writeEntry.
	 */
	private long maxFileSize = -1;
	/**
	 * Bytes written to the current file as counted by writeEntry, reset to 0 on rotation.
	 */
	private long curFileSize = 0;
	private int maxFileIndex = MAX_FILE_INDEX_DEFAULT;
	private int curFileIndex = 0;
	
	/**
	 * Gates every diagnostic print; perflog.verbose=off clears it.
	 */
	private boolean verbose = true;
	private static final String prefix = "[Perf Log] ";
	
	protected String auditorDir ;
	
	/**
	 * Full path of perflog_config.properties once setupWithPropertyFile has run; while it is null,
	 * countIn never polls for config changes.
	 */
	protected String propfileName;

	/**
	 * lastModified time of the config file at its last reload; starting at 0 means the first poll
	 * reloads any existing file.
	 */
	protected long fileLastChecked;
	/**
	 * Set while one thread reloads the config, so other threads in countIn skip the check instead
	 * of waiting on the lock.
	 */
	protected boolean checking;
	/**
	 * Time of the last config poll; it starts at 0, so the first countIn after propfileName is set
	 * polls straight away.
	 */
	protected long lastChecked;
	protected long systemStartTime = System.currentTimeMillis();
	/**
	 * Seconds between config polls; countIn multiplies it by 1000.
	 */
	protected long checkingInterval = 30;

	/**
	 * Thread dumps are scheduled by setupThreadDump and carried out by dumpOnce, which countIn
	 * triggers.
	 */
	protected boolean enableDump;
	/**
	 * Dumps still to take; dumpOnce decrements it and dumpThreads prefixes each line with it.
	 */
	protected int dumpsCount;
	/**
	 * Seconds between dumps.
	 */
	protected int dumpWaitInterval;
	protected OutputStream os;
	/**
	 * Volatile so countIn threads can read it without taking the lock held by dumpOnce, and so
	 * avoid queuing behind a running dump.
	 */
	protected volatile boolean dumping ;
	/**
	 * Epoch millis at or after which the next dump may run.
	 */
	protected long nextDumpTime;
	
	/**
	 * Static no-argument methods whose return values are appended after each thread dump.
	 */
	protected LinkedList<Method> dumpCallbacks = new LinkedList<Method>();
	
    protected int retryInit = 200;
   
    String newline = System.getProperty("line.separator");
    static ThreadMXBean threadBean = null;
    /**
     * Stays null until getCpuTime first runs; countIn at LOGGING_CPU drops measurements until
     * then.
     */
    static Boolean isCPUSupported =null;
    
    protected String AUDIT_CONFIG_FILE = "perflog_config.properties";
    
    /**
     * Created during class initialization, so the system properties are read once, when
     * UsageAuditor is first used.
     */
    private static final UsageAuditor instance = new UsageAuditor();
    public static UsageAuditor Instance(){
    	return instance;
    }
    
    /**
     * Counts only when no level beyond the default is configured: initialize always puts "1" in
     * the map, so a size of 1 means perflog.logginglevel added nothing new.
     */
    public void countIn(String type,Method callback){
    	if ((headInterval!=null) &&
    			(loggingLevelMap.keySet().size()==1)){
    		headInterval.countIn(type,callback);
    	}
    }
    /**
     * Counts only when logLevel is among the configured levels; for example, level 3 needs "3" in
     * perflog.logginglevel.
     */
    public void countIn(int logLevel, String type,Method callback){
    	if ((headInterval!=null) &&
    			(loggingLevelMap.containsKey(new Integer(logLevel).toString()))){
    		headInterval.countIn(type,callback);
    	}
    }
    /**
     * Records the time under the type followed by " : " and the first com.fentanix frame at or
     * above the caller, written as Class.method() - line N.
     */
    public void countInStack(String type,long time,boolean successful) {
		if ((headInterval != null)) {
			try {
				// grab and trace only the stack for those com.fentanix classes shown here
				throw new Exception();
			} catch (Exception e) {
				StackTraceElement[] s = e.getStackTrace();
				String log = "";
				// Index 0 is countInStack itself, so the search starts at its caller.
				int index = 1;
				boolean cont = true;
				while(cont) {
					if (s[index].getClassName().startsWith("com.fentanix")){
						log = s[index].getClassName()+"."+s[index].getMethodName()+"() - line "+s[index].getLineNumber(); 
						cont = false;
					}
					index++;
				}
				headInterval
						.countIn(type + " : "+ log, time,successful);
			}
		}
	}
    public void countIn(String type,long time,boolean successful){
    	countIn(type,time,successful,1);
    }
	/**
	 * Besides counting, this overload polls the config file and runs a due thread dump; any
	 * Throwable is swallowed, so a failure here never reaches the caller.
	 */
	public void countIn(String type,long time,boolean successful,long unit){
		try{
			long current = System.currentTimeMillis();
			// Unlocked pre-check: with checkingInterval 30, the file is looked at no more than
			// once per 30000 ms. The test is repeated under the lock, so threads that queued there
			// do not reload again.
			if (current-lastChecked>checkingInterval*1000){//check if the properties file has been changed
				if ((propfileName!=null)&&(!checking)){
					synchronized(this){
						if (current-lastChecked>checkingInterval*1000){
							try{
								checking = true;
								File f = new File(propfileName);
								if (f.exists()){
									long t = f.lastModified();
									if (t>fileLastChecked){
										// Cuts the file name off propfileName to get its folder,
										// trailing separator included, and reloads through
										// setupWithPropertyFile, which re-runs initialize when
										// use.me=true.
										setupWithPropertyFile(new File(propfileName.substring(0,propfileName.indexOf(AUDIT_CONFIG_FILE))));
										fileLastChecked = t;
									};
								}
							}finally{
								checking = false;
							}
						}
					}
					// Updated even when the file is missing or unchanged, so the next poll waits a
					// full interval.
					lastChecked = current;
				};
			};
			// Dumps are driven from here, so a scheduled dump waits until some thread calls
			// countIn after nextDumpTime.
			if (enableDump&&(current>nextDumpTime)&&(!dumping))
				dumpOnce();
			if (headInterval!=null)
				headInterval.countIn(type,time,successful,unit);
		}catch(Throwable t){
		};
	}
	/**
	 * CPU-level counts pass a unit of 1000000 alongside the nanosecond values from getCpuTime, and
	 * they are dropped unless getCpuTime has found CPU timing supported.
	 */
	public void countIn(int logLevel,String type, long time, boolean successful){
		if ((headInterval!=null)&&(loggingLevelMap.containsKey(new Integer(logLevel).toString())))
			if(logLevel == LOGGING_CPU) {
				if(Boolean.TRUE.equals(isCPUSupported))
					headInterval.countIn(type,time,successful,1000000);	
			} else
				headInterval.countIn(type,time,successful);	
	}
	public void countIn(AuditEntry entry){
		if (headInterval!=null)
			headInterval.countIn(entry);
	}
	 
	public boolean isSQLEnabled(){
		return loggingLevelMap.containsKey(new Integer(LOGGING_SQL_STATEMENT).toString());
	};
	public boolean isIntLevelEnabled(int level){
		return loggingLevelMap.containsKey(new Integer(level).toString());
	}
	public boolean isLevelEnabled(String level){
		return loggingLevelMap.containsKey(level);
	}
	/**
	 * Adds a key directly; the next initialize clears it again.
	 */
	public void addLoggingLevel(String level){
		if (!loggingLevelMap.containsKey(level))
			loggingLevelMap.put(level,null);
	}
	public boolean isEnabled(){
		return (headInterval!=null);
	};
	/**
	 * Reads perflog.* system properties, falling back to filenet.perflog.* for the level, interval
	 * and dir; perflog.maxfileindex is read only when perflog.maxfilesize is set.
	 */
	private UsageAuditor(){
		errStream = System.out;
		Properties props = new Properties();
		
		String verb = System.getProperty("perflog.verbose");
		if (verb!=null)
			props.put("perflog.verbose",verb);
		
		String maxFileSize = System.getProperty("perflog.maxfilesize");
		if (maxFileSize!=null){
			props.put("perflog.maxfilesize",maxFileSize);
			String maxFileIndex = System.getProperty("perflog.maxfileindex");
			if (maxFileIndex!=null)
				props.put("perflog.maxfileindex",maxFileIndex);
		};
		String loggingLevel = System.getProperty("perflog.logginglevel");
		if (loggingLevel==null)
			loggingLevel = System.getProperty("filenet.perflog.logginglevel");
		if (loggingLevel!=null)
			props.put("perflog.logginglevel",loggingLevel);
		String intervalStr = System.getProperty("perflog.interval");
		if (intervalStr==null)
			intervalStr = System.getProperty("filenet.perflog.interval");
		if (intervalStr!=null)
			props.put("perflog.interval",intervalStr);
		String auditorDir = System.getProperty("perflog.dir");
		if (auditorDir==null)
			auditorDir = System.getProperty("filenet.perflog.dir");
		if (auditorDir!=null)
			props.put("perflog.dir",auditorDir);
		
		initialize(props);
	};
	
	/**
	 * Applies a full configuration; later calls replace the levels, interval chain and log file,
	 * while an absent maxfilesize leaves the earlier size settings as they were.
	 */
	public void initialize(Properties props ){
		String verb = props.getProperty("perflog.verbose");
		if ((verb!=null)&&(verb.equalsIgnoreCase("on")))
			verbose = true;
		if ((verb!=null)&&(verb.equalsIgnoreCase("off")))
			verbose = false;
		
		String maxFileSize = props.getProperty("perflog.maxfilesize");
		if ((maxFileSize != null) && (maxFileSize.length() > 0)) {
			// Clamps megabytes into 1..1024 before converting: "5000" gives 1024 MB and "0" gives
			// 1 MB.
			this.maxFileSize = Math.max(Math
					.min(new Integer(maxFileSize).intValue(), FILE_SIZE_MAX),
					FILE_SIZE_MIN);
			// cvt to bytes
			this.maxFileSize *= FILE_SIZE_BASE;

			String maxFileIndex = props.getProperty("perflog.maxfileindex");
			if ((maxFileIndex != null) && (maxFileIndex.length() > 0)) {
				// Values below -1 become -1; 0 and -1 both mean one unnumbered file in
				// setPerfLogFile.
				this.maxFileIndex = Math.max(
						new Integer(maxFileIndex).intValue(), MAX_FILE_INDEX_DEFAULT);
			} else {
				this.maxFileIndex = MAX_FILE_INDEX_DEFAULT;
			}
		}

		String loggingLevel = props.getProperty("perflog.logginglevel");
		// The map is rebuilt, so "2:3:5:10" yields the keys 1, 2, 3, 5 and 10.
		loggingLevelMap.clear();
		loggingLevelMap.put(new Integer(LOGGING_DEFAULT).toString(),null);
		if ((loggingLevel!=null) && (loggingLevel.length()>0)){
			StringTokenizer tokens = new StringTokenizer(loggingLevel,":");
			while(tokens.hasMoreTokens()){
				loggingLevelMap.put(tokens.nextToken().trim(),null);
			}
		};
		// A non-number, or a value of 0 or less, leaves checkingInterval unchanged (default 30).
		String chkIntStr = props.getProperty("perflog.checkinginterval");
		if (chkIntStr!=null) {
			int intval = 0;
			try{
				intval = Integer.parseInt(chkIntStr);
			}catch(NumberFormatException nfe){
				if (verbose){
					errStream.println(prefix + "ignored invalid perflog.checkinginterval: "+chkIntStr);
				}
			}
			if (intval>0)
				this.checkingInterval = intval;
		}
		// Blank or "off" disables auditing, and "on" expands to 1:10:60:240; any other text goes
		// to initPerfInterval as a colon list.
		String intervalStr = props.getProperty("perflog.interval");
		if ((intervalStr==null)||(intervalStr.length()==0)||(intervalStr.trim()
				.equals(""))||(intervalStr.trim().equals("off")))
			intervalStr = AUDIT_OFF; // default to 0, disable the perf logging
		else{
			if (intervalStr.trim().equals("on")){
				intervalStr = AUDIT_INTERVALS_STR; //set to "1:10:60:240";
			}
		};
		auditorDir = props.getProperty("perflog.dir");
		// Without perflog.dir, the config file's folder is used, keeping its trailing separator.
		if ((auditorDir==null) || ( auditorDir.length()==0 )){
			if (propfileName!=null){ //then set the same dir as the property file
				auditorDir = propfileName.substring(0,propfileName.indexOf(AUDIT_CONFIG_FILE));
			}
		}
		if (auditorDir!=null)
			auditorDir = auditorDir.trim();
		// A missing or nonexistent directory forces intervals off, which leaves headInterval null,
		// so setPerfLogFile returns without opening a file.
		if ((auditorDir==null) || 
				(auditorDir.length()==0)||
				(auditorDir.trim().equals(""))||
				(!new File(auditorDir).exists())) {
			intervalStr = AUDIT_OFF; // disable perf logging
			if (verbose){
				errStream.println(prefix + "perflog.dir="+auditorDir+" not found, auditor disabled ");
			}
		};
		// Runs after auditorDir is settled because the dump file is created there.
		String dumpThread = props.getProperty("perflog.dumpthreads");
		setupThreadDump(dumpThread);
		
		String dumpHeap = props.getProperty("perflog.dumpheap");
		if(dumpHeap!=null) dumpHeap = dumpHeap.trim();
		// A heap dump is taken each time initialize runs with this value set, including every
		// reload of the config file.
		if(dumpHeap!=null && (dumpHeap.equalsIgnoreCase("true") || dumpHeap.equalsIgnoreCase("withGC"))){
			dumpHeap(dumpHeap);
		}
		
		String verbosegc = props.getProperty("perflog.verbosegc");
		if (verbosegc != null) {
			MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
			boolean isverbose = mbean.isVerbose();
			// Verbose GC is switched on only when it is not already on, while "false" switches it
			// off unconditionally.
			if (verbosegc.equalsIgnoreCase("true") && (!isverbose)) {
				mbean.setVerbose(true);
			} else if (verbosegc.equalsIgnoreCase("false")) {
				mbean.setVerbose(false);
			};
		};
		
		// The chain must exist before setPerfLogFile runs, because that method returns early when
		// headInterval is null.
		initPerfInterval(intervalStr);
		setPerfLogFile("perf.log");
	}

	/**
	 * On HotSpot JVMs, writes perf_heap_dump followed by MMddHHmmss and .hprof into auditorDir;
	 * "withGC" first requests a collection.
	 */
	public void dumpHeap(String dumpOption){
		if(dumpOption.equalsIgnoreCase("withGC")){
			System.gc();
		}
		
		if(dumpOption.equalsIgnoreCase("true") || dumpOption.equalsIgnoreCase("withGC")){
			String javaVersion = System.getProperty("java.version");
			String javaVendor = System.getProperty("java.vendor").toUpperCase();
			
			Date d = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");	    
			String fileName = this.auditorDir.trim()+File.separator+"perf_heap_dump"+formatter.format(d)+".hprof";
			
			boolean live = true;
			// Only the first three characters are parsed, so "1.6.0_45" becomes 1.6 and "1.8.0"
			// becomes 1.8.
			String jver = javaVersion.substring(0,Math.min(3,javaVersion.length()));
			float javaVersionF = Float.valueOf(jver).floatValue();

			// pick the heap dump mechanism by java vendor and version
			try{
				// IBM JVMs use their own dump call, so fileName is not used on that path.
				if (javaVendor.startsWith("IBM"))
					IBMJavaDumper();
				else if (javaVendor.startsWith("SUN") && javaVersionF >= 1.6) 
					dumpHeap(fileName,live);
				else if (javaVendor.startsWith("ORACLE") && javaVersionF >= 1.6) 
					dumpHeap(fileName,live);
				else {
					errStream.println(" can not dump heap for java :"+javaVendor+ " "+javaVersion);
				}
			}catch(Throwable t){
				errStream.println(" error dump heap "+t.getMessage());
			}
		} 
	}
	/**
	 * Loaded by reflection so the class runs where com.ibm.jvm is absent; a null parameter list
	 * selects the no-argument HeapDump.
	 */
	public static void IBMJavaDumper(){
		try{
			Class c = Class.forName("com.ibm.jvm.Dump");
			Method m = c.getMethod("HeapDump", null);
			m.invoke(null, null);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reaches the HotSpot diagnostic bean through the platform MBean server by reflection,
	 * avoiding a compile-time link to com.sun.management; with live true, only reachable objects
	 * are written. Checked exceptions come back wrapped in RuntimeException.
	 */
	static void dumpHeap(String fileName, boolean live) {
		   // name of the HotSpot diagnostic MBean
		   String HOTSPOT_BEAN_NAME =
		                        "com.sun.management:type=HotSpotDiagnostic";

		   // asks a JVM running on Hotspot to dump its heap into
		   // the given file; live objects only
		   try {
              Class c = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
		      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		      Object bean = ManagementFactory.newPlatformMXBeanProxy(server, 
		                  HOTSPOT_BEAN_NAME, c);
		      // dump the heap
		      Class[] argTypes = {String.class, boolean.class};
		      // Looked up on the proxy's class and invoked with the file name and a boxed boolean.
		      Method m = bean.getClass().getMethod("dumpHeap", argTypes);
		      ArrayList list = new ArrayList();
		      list.add(fileName);
		      list.add(new Boolean(live));
		      m.invoke(bean,list.toArray());
		      
		   } catch (RuntimeException re) {
		       throw re;
		   } catch (Exception exp) {
		       throw new RuntimeException(exp);
		   }
	}
	
	/**
	 * Accepts "<times>:<interval>" with the interval in seconds: "3:10" opens a perf_thread_dump
	 * file stamped MMddHHmmss in auditorDir and takes three dumps ten seconds apart, the first on
	 * the next countIn.
	 */
	public void setupThreadDump(String dumpSpec){
		if ((dumpSpec!=null)&&(dumpSpec.length()>0)&&(dumpSpec.indexOf(":")>=0)){
			String[] strs = dumpSpec.split(":");
			// A spec that does not split into exactly two parts turns dumping off, while a bad
			// count, interval or directory below returns and leaves any earlier schedule as it
			// was.
			if (strs.length !=2 ) {
				enableDump = false;	return;
			}
			dumpsCount = Integer.parseInt(strs[0].trim());
			dumpWaitInterval = Integer.parseInt(strs[1].trim());
			// A single dump needs no interval, so "1:0" is accepted.
			if ((dumpsCount<=0)||((dumpWaitInterval<=0)&&(dumpsCount>1)) || auditorDir==null){
				return;
			};
			File auditFolder = new File(auditorDir);
			if (!auditFolder.exists())
				return;

			if (verbose) 
				errStream.println(prefix +" setting up the threads dumps for "+dumpsCount+" times and "+ dumpWaitInterval+" interval");
			// Closes the output of any earlier schedule before the new file is opened.
			try{ if (os!=null) os.close(); }catch(IOException e){};
			try {
				Date d = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
				os = new FileOutputStream( new File(auditorDir.trim()+File.separator+("perf_thread_dump"+formatter.format(d))));
			} catch (FileNotFoundException e) {
				if (verbose)
					errStream.println(prefix + "error creating the file for dumping threads ");
			};
			if (os!=null) {
				enableDump = true;
				nextDumpTime = System.currentTimeMillis();
			};
		} else {
			enableDump = false;	
		};
	}
	public void addDumpCallback(Method method) {
		dumpCallbacks.add(method);
	}
	/**
	 * Synchronized and re-checking nextDumpTime, so when several countIn callers see a due dump at
	 * once, only one of them takes it.
	 */
	public synchronized void  dumpOnce() {
		if (System.currentTimeMillis()< nextDumpTime)
			return;
		dumping = true;
		try{
			if (os!=null) {
				try {
					dumpThreads(os);
					// Each callback's result is written after a line break; a null result is
					// written as "null".
					for (Method m: dumpCallbacks){
						os.write(newline.getBytes());
						String callbackOutput = ""+ m.invoke(null, null);
						os.write(callbackOutput.getBytes());
					}
				}catch(Throwable e){
					//ignore
				}
			} else {
				enableDump = false;
			};
			// Counted even when writing failed, so the schedule ends after dumpsCount calls.
			dumpsCount--;
			if (dumpsCount>0){
				// The next slot follows from the previous scheduled time, not from now, so dumps
				// that ran late may fire back to back to catch up.
				nextDumpTime+=dumpWaitInterval*1000;
			} else {
				enableDump = false;
			}
		}finally{
			dumping = false;
			// After the last dump the file is flushed, closed and released.
			if (dumpsCount<=0){
				try{
					enableDump = false;
					os.flush();
					os.close();
				}catch(Exception e){
				}
				os = null;
			}
		}
	}

	/**
	 * Turns "1:10:60:240" into the chain 1, 10, 60, 240, then sinkInterval, with headInterval at
	 * the 1; a token of 0 anywhere disables auditing.
	 */
	private void initPerfInterval(String intervals){
		// headInterval is cleared first and assigned only after the chain is linked, so countIn
		// calls made during the rebuild find it null and do nothing.
		synchronized(this){
			headInterval = null;
			intervalVec.clear();
		}
		if (intervals.equalsIgnoreCase(AUDIT_OFF))
			return;
		 
		StringTokenizer tok = new StringTokenizer(intervals,":");
		while (tok.hasMoreTokens()){
			String token = tok.nextToken();
			if (verbose)
				errStream.println(prefix + "Interval configuration: "+token);
			int interval = Integer.parseInt(token.trim());
			// Intervals parsed before the 0 stay in intervalVec unlinked and unused until the next
			// rebuild clears it.
			if (interval==0) {
				headInterval = null; // clean up
				if (verbose)
					errStream.println(prefix + "No interval provided. Auditor disabled.");
				return;
			}
			intervalVec.add(new AuditInterval(interval));
		};
		intervalVec.add(sinkInterval); // we like to have an interval that track the operation without
		//paging out
		// link them
		for (int i=intervalVec.size()-2; i>=0; i--){
			((AuditInterval)intervalVec.elementAt(i))
			.setNextInterval((AuditInterval)intervalVec.elementAt(i+1));
		}
		headInterval = (AuditInterval)intervalVec.elementAt(0);
		if ((headInterval==null)&&(verbose))
			errStream.println(prefix + "No interval provided. Auditor disabled.");		
	};
	
	/**
	 * Rotation keeps curFileIndex in 0..maxFileIndex-1 and names files from index+1. With
	 * maxFileIndex 3 the files are perf1.log, perf2.log, perf3.log, then perf1.log again. The file
	 * moved on to is overwritten. Without a positive maxFileIndex the one file is reopened and
	 * appended to.
	 */
	public void writeEntry (String log){
		if (maxFileSize>0) {
			// Bytes in the platform default encoding, the same measure used against maxFileSize.
			int strLength = log.getBytes().length;
			curFileSize = curFileSize + strLength;
			// Checked again under the lock so concurrent writers rotate once; curFileSize itself
			// is updated without the lock.
			if (curFileSize>maxFileSize){
				synchronized(this){
					if (curFileSize>maxFileSize){
						curFileIndex = (maxFileIndex>0) ? (curFileIndex+1)%maxFileIndex : 0;
						curFileSize = 0;
						setPerfLogFile(maxFileIndex<=0);
					}
				}
			}
		}
		// Flushed after every entry so the file stays current even though filePw is buffered.
		pw.print(log);
		pw.flush();
	};
	/**
	 * Fetches the thread MXBean lazily and caches whether per-thread CPU time is supported;
	 * returns the calling thread's CPU time in nanoseconds, or 0 when unsupported.
	 */
	public static long getCpuTime() {
		if (threadBean == null) {
			threadBean = ManagementFactory.getThreadMXBean();
			if(threadBean !=null) 
				isCPUSupported = threadBean.isCurrentThreadCpuTimeSupported();
		}
		if(Boolean.TRUE.equals(isCPUSupported) && (threadBean !=null)) 
			return threadBean.getCurrentThreadCpuTime();
		else
			return 0;
	}
	public void dumpThreads(OutputStream os) {
		 ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		 // Integer.MAX_VALUE asks for the full stack depth.
		 ThreadInfo[] threads = bean.getThreadInfo( bean.getAllThreadIds(), Integer.MAX_VALUE );
		 try {
			os.write(newline.getBytes());
			os.write(newline.getBytes());
			os.write((" dumping all threads now "+new Date()+newline).getBytes());
			for ( ThreadInfo info : threads ) {
				if (info == null) continue; // the thread ended after its id was listed
				long threadCPU = bean.getThreadCpuTime(info.getThreadId());
				// The dumpsCount on every line marks which round it belongs to, counting down to
				// 1.
				os.write(("" + dumpsCount+" "+info.getThreadName() + " (ID=" + info.getThreadId() + ")" + "  State=" + info.getThreadState()+" LockName="+info.getLockName()+ " LockOwnerId="+info.getLockOwnerId()+" LockOwnerName="+info.getLockOwnerName()+" threadCpu="+threadCPU+newline).getBytes());
				StackTraceElement[] els= info.getStackTrace();
				for (StackTraceElement el : els) {
					os.write(("  "+ dumpsCount+"  "+el.toString()+newline).getBytes());
				}
			}
		} catch (Throwable t){
			if (verbose)
				errStream.println(prefix+"error when dumping threads "+t.getMessage());
		}
	};
	 /**
	  * Load driver: two threads each make ten million random-type counts, one through getCpuTime
	  * with a 1000000 unit and one through a timed PerfAuditEntry.
	  */
	 public static void main(String[]args){
		 // Called first so isCPUSupported is known before the threads count.
		 getCpuTime();
		 for (int j = 0; j<2;j++){
			 new Thread(){
				 public void run() {
					 Random ran = new Random(System.currentTimeMillis());
					 for (int i=0;i<10000000;i++){
						 synchronized(this){
						} 
						 	 int typeSeq = ran.nextInt(10000000);

						 	 String type = "auditType"+typeSeq;
							UsageAuditor.Instance().countIn(type,getCpuTime(),true, 1000000);
							PerfAuditEntry entry = new PerfAuditEntry(type);
							entry.start();
							// nextInt(0) throws IllegalArgumentException, which the empty catch
							// absorbs, so those iterations skip the sleep; otherwise the sleep is
							// at most 8 ms.
							try{Thread.sleep(ran.nextInt(ran.nextInt(10)));}catch(Exception e){
							};
							entry.endWithStatus(true);
							UsageAuditor.Instance().countIn(entry);
					 }
				 }
			 }.start();
		 }
	 };
	 
	 /**
	  * An existing directory is taken as the config folder, and any other value becomes the base
	  * file name under auditorDir; initialize passes "perf.log", which leads to
	  * setPerfLogFile(true).
	  */
	 public void setPerfLogFile(String filename)
		{
		 	File folder = new File(filename);
			if(folder.exists() && folder.isDirectory()) {
				if (verbose)
					errStream.println(prefix + " setup perflog with config properties file in: " + filename);
				setupWithPropertyFile(folder);
			} else {
				this.baseFileName = filename;
				setPerfLogFile(true);				
			}
		}
	 	/**
	 	 * Records propfileName, which turns on polling in countIn, then either writes a template
	 	 * file or loads the existing one.
	 	 */
	 	public void setupWithPropertyFile(File folder){
	 		try {
	 			if (!folder.exists() || !folder.isDirectory()){
					if (verbose) {
						errStream.println(prefix +" can not proceed setup with properties files"
								+" when folder does not exists :" +folder.getAbsolutePath());
					};
					return;
				}
				
				propfileName = folder.getAbsolutePath()+File.separator+AUDIT_CONFIG_FILE;
				File propFile = new File(propfileName);
				// The template sets use.me=false, so a freshly written file changes nothing until
				// edited; the next poll reads it but skips initialize.
				if (!propFile.exists()){ //create the property file
					try {
						FileOutputStream os = new FileOutputStream(propFile);
						os.write(("# configuration file for the perflog utility"+newline)
								.getBytes());
						os.write(("# use.me=true will turn on to use this property file instead of the Java commond line args"+newline)
								.getBytes());
						os.write((" use.me=false"+newline).getBytes());
						os.write(("# perflog.interval=on or perflog.interval=1:10:60:240, turn on the perflog with 1" +
								" minute accumulation interval, followed by 10, 60, 240 minutes " +
								""+newline).getBytes());
						os.write((" perflog.interval=on "+newline).getBytes());
						
						os.write(("# perflog.dir=< log file location>, default to the CE tracelog directory"+newline)
								.getBytes());
						os.write(("# perflog.dir=c:/temp "+newline).getBytes());
						os.write(("# perflog.logginglevel=2:3:4:5:6:10:15:16, where 2->DB, "+
								"3->CE Query, 4->GCD 5->CBR query, 6->content 10->CPU time 15->ScheduledBackgroundTask 16->WorkerBackgroundTask "+newline)
								.getBytes());
						os.write((" perflog.logginglevel=2:3:5:10"+newline).getBytes());
						os.write(("# perflog.dumpthreads=<times>:<interval> will dump threads stacks to a file, <times> with <interval> elapse time in between "+newline)
									.getBytes());
						os.write(("# perflog.dumpheap=true/false/withGC, for IBM Java 5 and Sun/JRockit JDK 6 only. If \"true\" will dump heap, if \"withGC\", will do a GC and then dump heap " +newline).getBytes());
						os.write(("# perflog.verbosegc=true/false to turn on or off the verbose gc dynamically, could overwrite the commandline"+newline)
								.getBytes());						
						os.write(("# perflog.checkinginterval=<> default 30 (seconds), how often to check for config file change"+newline)
								.getBytes());
						os.flush();
						os.close();
					}catch(FileNotFoundException e){
						if (verbose)
							errStream.println(prefix +" property file does not exists : "+propfileName);
					} catch(IOException e){
						if (verbose)
							errStream.println(prefix +" error with IOException: "+e.getMessage());
					}
				}else{//sync up with the property file
					Properties props = new Properties();
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(propFile);
						props.load(fis);
						String useMe = props.getProperty("use.me");
						// Only use.me=true lets the file take over, and initialize then works from
						// the file's properties alone, not merged with the system properties.
						if ((useMe!=null)&&(useMe.equalsIgnoreCase("true"))){
							initialize(props);
						}
					}catch (FileNotFoundException e){
						if (verbose)
							errStream.println(prefix + " property file does not exists : "+propfileName);
					}catch (IOException e){
						if (verbose)
							errStream.println(prefix + " error with IOException: "+e.getMessage());
					} finally {
						try{
							if (fis!=null) fis.close();
						}catch(Exception e){	};
					}
				}
			} catch(Throwable t){
				if (verbose)
					errStream.println(prefix+" error with configuring the perf log "+t.getMessage());
			}
	 	}
	 
	/**
	 * Opens the log file for the current index; append false truncates it.
	 */
	private void setPerfLogFile(boolean append)
	{
		String auditorFile;

		// No chain means auditing is off, and pw is left as it was.
		if (headInterval == null) {
			if (verbose) {
				errStream.println(prefix + "No interval found. Auditor disabled.");
			}
			return;
		}
		// headInterval is set only when initialize found an existing auditorDir, so after
		// initialize the value trimmed here is not null.
		auditorDir = auditorDir.trim();
		if ((auditorDir == null) || (auditorDir.length() == 0) || (auditorDir.trim().equals(""))
				|| (baseFileName == null) || (baseFileName.length() == 0) || (baseFileName.trim().equals(""))) {
			if (verbose) {
				errStream
						.println(prefix + "Cannot log perf into file. Write to the console instead : " + auditorDir
								+ "|" + baseFileName);
			}
			// This writer wraps errStream and is not stored in filePw, so the next file switch
			// does not close the console.
			pw = new PrintWriter(errStream);
			return;
		}

		// -1 or 0 uses baseFileName as is; otherwise the index is inserted before the first dot,
		// so index 2 with "perf.log" gives perf3.log, and with "perf" gives perf3.
		if (maxFileIndex <= 0) {
			auditorFile = auditorDir + File.separator + baseFileName;
		} else {
			// fileIndex starting at 1
			// does baseFileName have a "." e.g. "perf.log"
			int pos = baseFileName.indexOf(".");
			if (pos != -1) {
				// use that position to build filename e.g. perf3.log
				auditorFile = auditorDir + File.separator + baseFileName.substring(0, pos)
						+ new Integer(curFileIndex + 1).toString() + "." + baseFileName.substring(pos + 1);
			} else {
				auditorFile = auditorDir + File.separator + baseFileName + new Integer(curFileIndex + 1).toString();
			}
			File f = new File(auditorFile);
			if (append && f.exists()) {
				// The size count resumes from the length of an existing file, so content appended
				// to it counts toward the next rotation.
				curFileSize = f.length();
			}
		}
		try {
			 // Opened in append mode, so restarts add to existing logs; rotation to a numbered file
			 // overwrites it.
			 if (filePw != null) filePw.close();
			 pw = filePw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(auditorFile, append)));
			if (verbose)
				errStream.println(prefix + "Auditor File (reset): " + auditorFile);

		} catch (Exception e) {
			if (verbose) {
				errStream
						.println(prefix + "Cannot log perf into file. Write to the console instead : " + auditorDir);
				errStream.println(e.getMessage());
			}
			// After an open failure, output goes to the console until the next rotation or
			// reconfiguration.
			pw = new PrintWriter(errStream);
		}
	}

	};
