package com.fentanix.ecm.wcm.utils.uAudit;

/**
 * Information of one audit point, within one interval for perf audit type.
 */
public class PerfIntervalData extends IntervalData
{
    protected String type = null;
    /**
     * Successes and failures keep separate counts and separate time sums.
     */
    protected int successes = 0;  
    protected long execTime = 0L;
    protected int failures = 0;
    protected long failureTime = 0L;

    public PerfIntervalData(String type){this.type = type;}

    /**
     * count the PerfAuditEntry into the interval data
     * @param auditEntry
     */
    public void countIn(AuditEntry auditEntry){
    	PerfAuditEntry entry=(PerfAuditEntry)auditEntry;
    	// Entries already counted are skipped, so repeated calls do not inflate the totals.
    	if(entry.isCounted()) return;
    	
        this.countIn(entry.getTime(), entry.isSuccessful());
        entry.setCounted();
    }

    /**
     * count in another PerfIntervalData
     * @param data
     */
    public synchronized void addAndClear(PerfIntervalData data)
    {
        // Holds both locks, so no countIn on either side interleaves with the move and each count
        // moves exactly once.
        synchronized (data){
            this.execTime += data.execTime;
            data.execTime = 0L;
            this.successes += data.successes;
            data.successes = 0;

            this.failureTime += data.failureTime;
            data.failureTime = 0L;
            this.failures += data.failures;
            data.failures = 0;
        }
    }
    
    /**
     * count in one serial of info
     * @param time
     * @param successful
     */
    public synchronized void countIn(long time, boolean successful){
        if (successful){
            successes++;
            execTime += time;
        }
        else{
            failures++;
            failureTime += time;
        }
    }
    
    public String getType() { return type; }
    
    /**
     * print my counted info about this audit point into one string buffer.
     * @param buf
     */
    public void printMyInfo(StringBuffer buf)
    {
    	if(!hasEntries()) return;
    	buf.append(successes);
        buf.append("  ");
        // Integer average: 3 successes totalling 100 ms print 33. A zero count prints 0 instead of
        // dividing.
        buf.append( (successes==0)?(0):(execTime/successes) );
        buf.append(UsageAuditor.PRINTSPACE);
        buf.append(execTime);
        buf.append(UsageAuditor.PRINTSPACE);
        buf.append(failures);
        buf.append("  ");
        buf.append( (failures==0)?(0):(failureTime/failures) );
        buf.append(UsageAuditor.PRINTSPACE);
        buf.append(type);
    }

    public boolean hasEntries(){
		if(successes>0 || failures>0) return true;
		return false;
	}
}
