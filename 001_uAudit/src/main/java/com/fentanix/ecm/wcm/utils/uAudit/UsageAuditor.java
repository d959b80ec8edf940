package com.fentanix.ecm.wcm.utils.uAudit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a stand-alone WCM insturment for providing performance and 
 * debug info in the WCM. Write logs into specified files. It is a
 * singleton. Synchronization has been added when adding/
 * updating the entries in the grouped stats.
 * 
 * System Properties Used (each falls back to the older filenet.perflog.* property
 * of the same meaning if the wcm.auditor.* one is missing):
 * wcm.auditor.verbose 		
 * 	- "on" if the auditor init info and config error info should be printed to console. default no.
 * 
 * wcm.auditor.logdir - 
 * 	- Folder where Audited logs are put, these can be absolute path or relative to the current working folder.
 * 	If this is empty, or missing, the auditor is disabled.
 * 
 * wcm.auditor.maxfilesize		
 * 	- Maximum file size in MB, between FILE_SIZE_MIN and FILE_SIZE_MAX. if missing, the file is not rotated.
 * 
 * wcm.auditor.maxfileindex		
 * 	- Maximum file index for overwrite; min and default is 2.
 * 	only used when wcm.auditor.maxfilesize is set.
 * 
 * wcm.auditor.logginglevel	
 * 	- The logging levels, separated by ":".  1 is always enabled.
 *     1 - General, for common audit purpose
 *     2 - SQL statement, log all the SQL statement if audit is enabled
 *     10 - Logging the method call stack
 * 
 * wcm.auditor.interval 		
 * 	- Interval String to specify the logging interval between each line of stats. 
 * The format is "{integer}:{integer}:{integer}", in minutes, the first integer must larger 
 * than zero. And each integer larger than before. "on" means "1:10:60:240".
 * 
 * default is 0 means disabled.
 * 
 * 
 * Usage:
 * --------------------
 * Integrate/Register the method for logging
 *    <pre>
 *    try{
 *       UsageAuditor.Instance().countIn("Metoh_Call_Counter_Name", YouClass.class.getMethod("counterBack", null));
 *    }catch(SecurityException e){
 *       e.printStackTrace();
 *    }catch(NoSuchMethodException e){
 *       e.printStackTrace();
 *    }
 *    </pre>
 *    NOTE: the return value of this counterBack() method can be any type, and will be printed using toString() method for printing purpose. If it's 
 * a negative number, the logging may be a a little confused. 
 *
 * Option 1 - Using provided PerfAuditEntry Class
 * -------------------------------------
 *    <pre>
 *    PerfAuditEntry pae = new PerfAuditEntry("Method_For_Audit_Type1");
 *    pae.start();
 *    try{
 *       // Do the necessary work here
 *       ...
 *    }catch(Exception e){
 *       e.printStackTrace();
 *    }finally{
 *       pae.endWithStatus(true); // if any error is got, then pass "false" for the status arg.
 *    }
 *    </pre>
 *
 * Option 2 - DIY
 * -------------
 *    <pre>
 *    Timer  t = new Timer();  // Using your own method of getting start and end times
 *    t.setBegin();
 *    try{
 *       // Do the necessary work here
 *       ...
 *    }catch(Exception e){
 *       e.printStackTrace();
 *       t.setEnd(false);
 *    }
 *    if (t.isError() == false) t.setEnd(true);
 *
 *    UsageAuditor.Instance().countIn("Method_For_Audit_Type2", t.getDiff(), !t.isError());
 *    </pre>
 * 
 * Option 3 - Using the countInStack method to record the calling stack.
 * <pre>
 *    Timer  t = new Timer();  // Using your own method of getting start and end times
 *    t.setBegin();
 *    try{
 *       // Do the necessary work here
 *       ...
 *    }catch(Exception e){
 *       e.printStackTrace();
 *       t.setEnd(false);
 *    }
 *    if (t.isError() == false) t.setEnd(true);
 *
 *    UsageAuditor.Instance().countInStack("Method_For_Audit_Type3", t.getDiff(), !t.isError());
 *    </pre>
 */
public class UsageAuditor
{
	/**
	 * LOGGING_GENERAL has the same value as the default level, which is always enabled.
	 */
	public final static int LOGGING_DEFAULT = 1;
	public final static int LOGGING_SQL_STATEMENT = 2;
	public final static int LOGGING_GENERAL = 1;
	public final static int LOGGING_CALLSTACK = 10;
	
	/**
	 * maxfilesize is clamped to FILE_SIZE_MIN..FILE_SIZE_MAX MB and then multiplied by this. For
	 * example, "20000" gives 10240 MB and "0" gives 1 MB.
	 */
	public final static long FILE_SIZE_BASE = 1024*1024;	// 1MB
	public final static int FILE_SIZE_MAX = 10240;	// in MB
	public final static int FILE_SIZE_MIN = 1;	// 1M

	public static final int MAX_FILE_INDEX_DEFAULT = 2;
	
    public final static String PRINTSPACE = "     \t";
    public final static String LINE_HEADER = "#Audit#-";
    public final static String PERF_HEADLINE = LINE_HEADER+"\tTOTAL/AVE_TIME  FAILURE/AVE_TIME    TYPE";

    public final static String AUDIT_INTERVALS_STR = "1:10:60:240";
    public final static String AUDIT_OFF = "0";
    
    /**
     * Holds the configured intervals in order, followed by sinkInterval.
     */
    private Vector intervalVec=new Vector(); // a list to hold all the audit intervals configurations.
    private AuditInterval headInterval = null;
    private AuditInterval sinkInterval = new AuditInterval(0);

    protected PrintWriter pw = null;
    private PrintWriter filePw = null;	// the writer of the last log file opened, closed when the next one opens
    private static PrintStream errStream = null;

    /**
     * Keys are level numbers as decimal strings. Values are always null; only presence matters.
     */
    private HashMap loggingLevelMap=new HashMap();	// a map to holds all the available logging level
    
    private String baseFileName;
    private long maxFileSize = -1;
    private long curFileSize = 0;
    private int maxFileIndex = 0;
    private int curFileIndex = 0;
    
    private boolean verbose=false;

    private static final String prefix="[WCM Auditor] ";
    /**
     * Created at class load, so the system properties are read once. Later changes to them have no
     * effect.
     */
    private static final UsageAuditor instance=new UsageAuditor();
    public static UsageAuditor Instance(){ return instance;}

    /**
     * A method to store an audit entry, along with the time taken and the
     * status of execution.
     *
     * @param type String
     * @param time long
     * @param successful boolean
     */
    public void countIn(String type, long time, boolean successful){
    	// While headInterval is null (auditor disabled), every count is dropped.
    	if(headInterval!=null)
    		headInterval.countIn(type, time, successful);
    }
    
    /**
     * this method counts in with the level. And the level needs to be listed in the property "wcm.auditor.logginglevel"
     * 
     * @param level
     * @param type
     * @param time
     * @param successful
     */
    public void countIn(int level, String type, long time, boolean successful){
    	if(headInterval!=null){
    		// Converting through Integer gives the same decimal string form used when the keys
    		// were added.
    		if(loggingLevelMap.containsKey((new Integer(level)).toString()))
        		headInterval.countIn(type, time, successful);
    	}
    }

    /**
     * count in the given AuditEntry.
     * 
     * @param entry
     */
    public void countIn(AuditEntry entry){
    	if(headInterval!=null)
    		headInterval.countIn(entry);
    }
    
    public void countIn(int level, String name, Method callback){
    	if(headInterval!=null){
        	if(loggingLevelMap.containsKey((new Integer(level)).toString()))
        		headInterval.countIn(name, callback);
    	}
    }
    
    /**
     * register a callback without level; only done when no logging level but the default one is configured.
     * @param name
     * @param callback
     */
    public void countIn(String name, Method callback){
    	if(headInterval!=null)
    		if(loggingLevelMap.keySet().size()==1)
        		headInterval.countIn(name, callback);
    }
    
    /**
     * count into the audit info over the call stack.
     * 
     *  1. get the call stack through Throwable.getStackTrace() 
     * 	2. Use the stack to get the type of audit: <type> : <class name>.<method name>() - line <line number>
     * 	3. count in the UsageAuditor. 
     * 
     * @param type
     * @param time
     * @param successful
     */
    public void countInStack(String type, long time, boolean successful){
    	if(headInterval!=null){
	    	try{
//	    		1. get the throwable object. so the stack trace of this object could hold the stack info of the calling function
	    		throw new Exception();
	    	}catch(Exception e){
//	    		2. get the stack trace info.
		    	StackTraceElement[] s=e.getStackTrace();
		    	String log="";
		    	
		    	// firstly, skip the stack info of this method, who can surely be the stack 0.
				
		    	// the stack info we need is not always the stack 1, so limit the first class be printed to be of com.fentanix.ecm.wcm.*
		    	int index=1;
		    	boolean cont=true;
		    	while(cont && index<s.length){
		    		if(s[index].getClassName().startsWith("com.fentanix.ecm.wcm") ){
		    			log=s[index].getClassName()+"."+s[index].getMethodName()+"() - line "+s[index].getLineNumber();
		    			cont=false;
		    		}
		    		index++;
		    	}
//		    	3. count in the audit. 
		    	headInterval.countIn(type+" : "+log, time, successful);
	    	}
    	}
    }

    /**
     * Query if the SQL logged should be recorded
     */
    public boolean isSQLEnabled(){return loggingLevelMap.containsKey((new Integer(LOGGING_SQL_STATEMENT)).toString());}
    
    /**
     * Query if the perflog is enabled
     */
    public boolean isEnabled(){
    	if(headInterval==null) return false;
    	return true;
    }

    private UsageAuditor()
    {
        errStream = System.err;
        
        // check if verbose flag is enabled.
        String verb = System.getProperty("wcm.auditor.verbose"); // keep wcm prefix
        if(verb==null)
        	verb = System.getProperty("filenet.perflog.verbose");	// keep the old prop. as well.
        if(verb != null && verb.equals("on")) verbose = true;

        String maxFileSize = System.getProperty("wcm.auditor.maxfilesize");
        if(maxFileSize==null)
        	maxFileSize = System.getProperty("filenet.perflog.maxfilesize");	// keep the old prop. as well.
        if(maxFileSize != null && maxFileSize.length()>0){
            // A non-numeric value makes new Integer throw NumberFormatException out of this
            // constructor, so the class fails to initialize.
            this.maxFileSize = Math.max(Math.min(new Integer(maxFileSize).intValue(), FILE_SIZE_MAX),FILE_SIZE_MIN);
            this.maxFileSize = this.maxFileSize * FILE_SIZE_BASE;
            
            String maxFileIndex = System.getProperty("wcm.auditor.maxfileindex");
            if(maxFileIndex==null)
            	maxFileIndex = System.getProperty("filenet.perflog.maxfileindex");	// keep the old prop. as well.
            if(maxFileIndex != null && maxFileIndex.length()>0)
                this.maxFileIndex = Math.max(new Integer(maxFileIndex).intValue(), MAX_FILE_INDEX_DEFAULT);
            else
                this.maxFileIndex = MAX_FILE_INDEX_DEFAULT;
        }
            
        String loggingLevel=System.getProperty("wcm.auditor.logginglevel");
        if(loggingLevel==null)
        	loggingLevel=System.getProperty("filenet.perflog.logginglevel");	// keep the old prop. as well.
        // Level 1 is always enabled, whatever the property says.
        loggingLevelMap.put((new Integer(LOGGING_DEFAULT)).toString(), null);
        if(loggingLevel!= null && loggingLevel.length() > 0){
        	StringTokenizer tokens = new StringTokenizer(loggingLevel, ":");
        	while(tokens.hasMoreTokens()){
        		String token = tokens.nextToken().trim();
        		try{
        			loggingLevelMap.put((new Integer(token)).toString(), null);
        		}catch(NumberFormatException e){
        			if(verbose) errStream.println(prefix+"Invalid logging level ignored: "+token);
        		}
        	}
        }
        
        String intervalStr = System.getProperty("wcm.auditor.interval");
        if(intervalStr == null )
        	intervalStr = System.getProperty("filenet.perflog.interval");	// keep the old prop. as well.
        
        // Missing, empty, blank or "off" all disable auditing. "on" expands to
        // AUDIT_INTERVALS_STR.
        if(intervalStr == null || intervalStr.length() == 0 || intervalStr.trim().equals("") || intervalStr.trim().equals("off")){
    		intervalStr = AUDIT_OFF;
        }else if(intervalStr.trim().equals("on"))
        	intervalStr = AUDIT_INTERVALS_STR;
        
        String auditorDir = getAuditorDir();
        // Without a log directory the auditor stays off, even if intervals are set.
        if(auditorDir == null || auditorDir.length() == 0 || auditorDir.trim().equals("") ){
        	// if this is the case, then keep it off, not enable this module.
    		intervalStr = AUDIT_OFF;
    	}
        
        // initPerf must run first, because setPerfLogFile reports the disabled state from
        // headInterval.
        initPerf(intervalStr);
        this.setPerfLogFile( "perf.log" );
        return;
    }

    /**
     * The initialize method of the class. it builds the chain of audit intervals
     * from the configured interval string.
     * 
     * @param intervals String
     */
    private void initPerf(String intervals) {
    	StringTokenizer tok = new StringTokenizer(intervals, ":");
    	while(tok.hasMoreTokens()){
    		String str=tok.nextToken();

    		if(verbose) errStream.println(prefix + "Interval configuration: " + str);

    		// A non-numeric token throws NumberFormatException.
    		int interval = Integer.parseInt(str);
    		// A 0 anywhere disables the auditor, even after earlier intervals were built. For
    		// example, "1:0" ends with headInterval null.
    		if(interval == 0){
    			headInterval = null;
    			if(verbose) errStream.println(prefix+"No interval provided. Auditor disabled.");
    			return;
    		}
    		
    		intervalVec.add(new AuditInterval(interval));
    	}
    	
    	intervalVec.add(sinkInterval);
    	// Links each interval to the one after it, and the last configured one to the sink.
    	for(int i=intervalVec.size()-2; i>=0; i--)
    		((AuditInterval)intervalVec.elementAt(i)).setNextInterval((AuditInterval)intervalVec.elementAt(i+1));
    	
    	// If the string held only separators, such as ":", the sink becomes the head. Counts are
    	// then kept but never printed.
    	headInterval = (AuditInterval)intervalVec.elementAt(0);
    	if( headInterval == null && verbose == true) 
    		errStream.println(prefix + "No interval provided. Auditor disabled.");
    }

    public void writeEntry( String log ){
    	if( maxFileSize > 0 ){
    		// Size is counted in bytes of the platform default charset.
    		int strLength = log.getBytes().length;
    		synchronized (this) {
	    		// Moves on when the next write would pass the limit. The index cycles
	    		// 0..maxFileIndex-1, so with 2 files: perf1.log, perf2.log, perf1.log, and so on.
	    		if( ( curFileSize + strLength ) > maxFileSize )  {
	    	        // If the file size exceeds the limit, move to the next file in 
	    	        // the series and proceed.
	    	    	curFileIndex = (curFileIndex+1) % maxFileIndex;
	    	    	curFileSize = 0;
	    	      	setPerfLogFile( false );
	    	    }
	    		curFileSize += strLength;
    		}
    	}
        // Each entry is flushed at once.
        pw.print( log );
        pw.flush( );
    }


    /**
     * Load test: 20 threads each send counts and PerfAuditEntry timings for random types.
     */
    public static void main(String[] args) {
        for (int j = 0; j < 20; j++){
        	new Thread() {
		    	public void run(){
		    		Random ran = new Random(System.currentTimeMillis());
		    		
		    		// simulation
		    		for(int  i =0; i < 10000000; i++){
			    		synchronized(this){}
			        	int typeSeq = ran.nextInt(100); 
			        	// Every 25th iteration draws from a million type names, enough to pass the
			        	// 256-type limit in AuditInterval.
			        	if(i%25 == 0) typeSeq = ran.nextInt(1000000);

			        	String type = "auditType" + typeSeq;
			        	
			        	boolean fail=true;
			        	if(i%3 == 0) fail=false;
			        	UsageAuditor.Instance().countIn(type, ran.nextInt(2500)+1, fail);
			        	UsageAuditor.Instance().countIn(type, 10, true);
			        	
			    		PerfAuditEntry entry = new PerfAuditEntry(type);
			    		entry.start();
			    		try{
			    			Thread.sleep(ran.nextInt(ran.nextInt(10)));	// Test how the mess could happen under the pressure
			    		}catch(Exception e){}
			    		entry.endWithStatus(true);
		    		}
		    	}
        	}.start();
        }
    }

    /**
     * <code>setPerfLogFile</code> opens the perf log file with the given base name
     *
     * @param filename String
     */
    public void setPerfLogFile(String filename) {
    	this.baseFileName = filename;
    	setPerfLogFile( true );
    }
    
    /**
     * @param append false when rotation moves on to the next file, which is then overwritten
     */
    private void setPerfLogFile(boolean append){
        if( headInterval == null && verbose==true){
        	errStream.println(prefix+"No interval provided. Auditor disabled.");
        }
        
        String auditorDir = getAuditorDir();
        
        // at this method, if the auditorDir is empty, then just log into console.
        if(auditorDir == null || auditorDir.length() == 0 || auditorDir.trim().equals("") ||
        		baseFileName == null || baseFileName.length() == 0 || baseFileName.trim().equals("")){
        	if( verbose ) errStream.println(prefix+"Cannot log perf into file. Write to the console instead : " + auditorDir + "|" + baseFileName);
        	// switch the internal PrintWriter pw to the console.
        	pw = new PrintWriter(errStream);
        	return;
        }

        // The filename setup
        String auditorFile;
        // maxFileIndex stays 0 unless maxfilesize is set, so without rotation one file is used
        // with no index in its name.
        if( this.maxFileIndex <= 0 ){
            auditorFile = auditorDir+File.separator+this.baseFileName;
        }else{
            // The index goes before the first dot: "perf.log" with curFileIndex 0 becomes
            // "perf1.log", and a name with no dot becomes "perf1".
            int pos = baseFileName.indexOf(".");

            if (pos != -1 )
            	auditorFile = auditorDir + File.separator + this.baseFileName.substring(0, pos) + new Integer(curFileIndex+1).toString() + "." + this.baseFileName.substring(pos+1);
            else
            	auditorFile = auditorDir + File.separator + this.baseFileName + new Integer(curFileIndex+1).toString();
            
            File f = new File(auditorFile);
            // A file opened for appending counts its size from its current length.
            if(append && f.exists()) curFileSize = f.length();
        }

        try{
            if( filePw != null ) filePw.close();
            pw = filePw = new PrintWriter(new BufferedOutputStream(new FileOutputStream( auditorFile, append )));
            if( verbose ) errStream.println(prefix+"Auditor File (reset): " + auditorFile);
        }catch(Exception e){
            if( verbose ){
            	errStream.println(prefix+"Cannot log perf into file. Write to the console instead : " + auditorDir);
            	errStream.println(e.getMessage());
            }
            // If the file cannot be opened, output goes to stderr.
            pw = new PrintWriter(errStream);
        }
    }
    
    private String getAuditorDir(){
    	String auditorDir = System.getProperty("wcm.auditor.logdir"); // keep wcm prefix
        if(auditorDir==null)
        	auditorDir = System.getProperty("filenet.perflog.dir");	// keep the old prop. as well.
    	return auditorDir;
    }
}
