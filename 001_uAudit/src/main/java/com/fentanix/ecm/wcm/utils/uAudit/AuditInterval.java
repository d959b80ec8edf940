package com.fentanix.ecm.wcm.utils.uAudit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Writes the audit interval data to the required place
 */
public class AuditInterval
{
    /**
     * The sink is built with interval 0, so minutes and nextDumpTime stay -1; checkDump returns
     * before using them because the sink has no next interval.
     */
    protected long minutes = -1;
    protected long lastDumpTime = -1;
    protected long nextDumpTime = -1;
    protected AuditInterval nextInterval = null;
    /**
     * theTable maps a type string to its PerfIntervalData. theCallbacks is a TreeMap, so counters
     * print sorted by name.
     */
    protected HashMap theTable = new HashMap();
    protected TreeMap theCallbacks = new TreeMap();

    public AuditInterval(int interval){
    	if(interval>0) {
    		minutes = interval;    		
    		lastDumpTime = System.currentTimeMillis();
    		nextDumpTime = getInitialNextDump(interval);
    	} else
    		lastDumpTime = System.currentTimeMillis();
    	
    	try {
    		// Every interval registers the two memory counters. They take no parameters and are
    		// static, which printPerf needs because it invokes them with a null target.
    		this.countIn("JvmMem", this.getClass().getMethod("getJvmMem", null));
    		this.countIn("FreeMem", this.getClass().getMethod("getFreeMem", null));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
    }
    
	public static long getJvmMem(){ return Runtime.getRuntime().totalMemory()/1024; }	// in k
	public static long getFreeMem(){ return Runtime.getRuntime().freeMemory()/1024; }	// in k

    /**
     * Register a method into callback, currently no parameter is allowed for the method.
     * @param name
     * @param callback
     */
	public void countIn(String name, Method callback){
		theCallbacks.put(name, callback);
	}
	
    /**
     * count in a perf audit entry. it will simply be called by the PerfAuditEntry itself.
     * NOTE: this perf audit entry should be ended though the endWithStatus method of PerfAuditEntry
     * @param auditEntry: AuditEntry to be counted in
     */
    public void countIn(AuditEntry auditEntry)
    {
        checkDump();
        PerfAuditEntry entry = (PerfAuditEntry) auditEntry;
        String type = entry.getType();
        // For an unknown type, populateEntry creates the data and the call repeats, finding it the
        // second time.
        PerfIntervalData intData = findEntry(type);

        if (intData != null)
            intData.countIn(entry);
        else{
            populateEntry(type);
            countIn(auditEntry);
        }
    }

    /**
     * count in one interval data. If some method is measured manually and doesn't have any PerfAuditEntry, 
     * this method could be called directly to count the info in.
     * @param type
     * @param time
     * @param successful
     */
    public void countIn(String type, long time, boolean successful)
    {
        checkDump();
        PerfIntervalData intData = findEntry(type);
        if (intData != null){
            intData.countIn(time, successful);
        }else{
            populateEntry(type);
            countIn(type, time, successful);
        }
    }

    /**
     * count in one interval data whose time is given in other units than milliseconds.
     * @param type
     * @param time
     * @param successful
     * @param unit: how many units of time make one millisecond (1000000 for nanoseconds)
     */
    public void countIn(String type, long time, boolean successful, long unit)
    {
        countIn(type, time/unit, successful);
    }

    /**
     * Synchronized and re-checked so that two threads meeting the same new type do not replace
     * each other's data.
     */
    private synchronized void populateEntry(String type){
    	if(theTable.containsKey(type)) return;
    	theTable.put(type, new PerfIntervalData(type));
    }

    /**
     * Synchronized because populateEntry and the dump change the table under the same lock.
     */
    private synchronized PerfIntervalData findEntry(String type){
    	return (PerfIntervalData)theTable.get(type);
    }
    
    public String printPerf()
    {
    	StringBuffer buf = new StringBuffer(1024);
    	
    	// the title part
        buf.append(UsageAuditor.LINE_HEADER);
        // Title: header, interval length, then the span from the last dump to the next one as
        // month:day:hour:minute:second.
        buf.append(minutes);
        buf.append(" minute(s) ");
        Date tmpDate=new Date(lastDumpTime);
        SimpleDateFormat formatter = new SimpleDateFormat("MM:dd:HH:mm:ss");
        buf.append(formatter.format(tmpDate));
        tmpDate.setTime(nextDumpTime);
        buf.append('-');
        buf.append(formatter.format(tmpDate));
        buf.append(']');
        
        // counters part
        Iterator i=theCallbacks.keySet().iterator();
        while(i.hasNext()){
        	String name=(String)i.next();
        	Method callback=(Method)theCallbacks.get(name);
        	try {
				// Only static no-argument callbacks work with a null target. A failing callback is
				// printed to stderr and left out of the line.
				buf.append(" "+name+"="+callback.invoke(null,null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
        }
        buf.append("\n");
        
    	// the values part
        Iterator it = theTable.values().iterator();
        while (it.hasNext()){
            PerfIntervalData data = (PerfIntervalData)it.next();
            // Types with no counts in this interval are not printed.
            if(data.hasEntries()){
                buf.append(UsageAuditor.LINE_HEADER);
                buf.append(minutes);
                buf.append("\t");
                data.printMyInfo(buf);
                buf.append("\r\n");
            }
        }
        return buf.toString();
    }

	/**
	 * Rounds up to the next multiple of interval within the hour. For example, interval 10 at
	 * 12:37 gives minute 40, so 12:40:00.000. If the current minute is already a multiple
	 * (12:40:25), the result is in the past and the first checkDump dumps at once. Minutes past 59
	 * roll forward through the lenient Calendar: interval 240 at 12:05 gives 16:00.
	 */
	protected long getInitialNextDump(int interval) {
    	Calendar now = Calendar.getInstance();
    	Calendar next = (Calendar)now.clone();
    	
    	// NOTE: the interval is always counted in minutes;
    	// using another Calendar field (like HOUR, HOUR_OF_DAY...) will make this not working correctly.
    	int cMinutes = now.get(Calendar.MINUTE), nMinutes = 0;
    	
    	while(nMinutes<cMinutes)
    		nMinutes += interval;

    	// reset the sec/millisec of this next dump time.
    	next.set(Calendar.MINUTE, nMinutes);
    	next.set(Calendar.SECOND, 0);
    	next.set(Calendar.MILLISECOND, 0);
    	
    	return next.getTime().getTime();
	}

    public void setNextInterval(AuditInterval interval){nextInterval = interval;}
    
    /**
     * Only the sink, the end of the chain, has no next interval. It never dumps, and keeps nothing
     * of what takeDump hands it.
     */
    public boolean isSink(){
    	if(nextInterval==null) return true;
		return false;
	}

    /**
     * The unlocked test skips the lock on most calls. The second test under the lock stops two
     * threads from dumping the same interval.
     */
    private void checkDump()
    {
        if (isSink()) return;
        if (System.currentTimeMillis() >= nextDumpTime){
            synchronized (this){
                if (System.currentTimeMillis() >= nextDumpTime){
                	
                	// make sure the dump is always at standard 0-interval time (therefore after dump, we need to reset nextDumpTime value)
                	long now = System.currentTimeMillis();
                    // Skips whole missed intervals so dumps stay on the interval grid. With 10
                    // minutes, a nextDumpTime of 12:40 and now 13:05, this moves to 12:50, then
                    // 13:00, and stops. The line is printed, lastDumpTime becomes 13:00 and
                    // nextDumpTime 13:10.
                    while ((now-nextDumpTime)>minutes*60*1000)
                    	nextDumpTime += minutes*60*1000;
                	
                    // Print before handing data on, because addAndClear zeroes the counts being
                    // printed.
                    printInterval();
                    dumpToNextInterval();
                    lastDumpTime = nextDumpTime;
                    nextDumpTime += minutes*60*1000;
                }
            }
        }
    }

    private void printInterval(){
        UsageAuditor.Instance().writeEntry(printPerf());
    }

    private void dumpToNextInterval(){
        if (isSink()) return;
        Iterator it = theTable.values().iterator();
        while (it.hasNext()){
            PerfIntervalData data = (PerfIntervalData)it.next();
            // Only types whose summed success time is above 25 are moved on. The others keep their
            // counts, which add into the next print of this interval.
            if (data.hasEntries() && data.execTime>25)
                nextInterval.takeDump(data);
        }
       
        // Past 256 types the whole table is dropped, together with any counts not moved on.
        if(theTable.size()>256)
        	synchronized(theTable){
        		theTable.clear();
        	}

        // Lets the next interval dump in turn, since it may receive no countIn calls of its own.
        nextInterval.checkDump();
    }

    /**
     * Adds the incoming counts into this interval's data for the same type and zeroes the source.
     * The sink only zeroes the source.
     */
    private void takeDump(PerfIntervalData inData){
        if (isSink()){
            new PerfIntervalData(inData.getType()).addAndClear(inData);
            return;
        }
        String type = inData.getType();
        if (theTable.containsKey(type)) {
            PerfIntervalData ownData = (PerfIntervalData) theTable.get(type);
            ownData.addAndClear(inData);
        }else{
            populateEntry(type);
            takeDump(inData);
        }
    }
}
