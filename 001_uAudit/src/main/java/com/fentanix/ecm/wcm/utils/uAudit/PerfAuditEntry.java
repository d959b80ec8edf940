package com.fentanix.ecm.wcm.utils.uAudit;

import java.util.Date;

/**
 * PerfAuditEntry - A class to contain the timing information of one audited operation
 *
 * This class records the start and stop time and the status of the operation and calls
 * the countIn method of UsageAuditor when ended
 */
public class PerfAuditEntry extends AuditEntry
{
    protected String type = null;
    /**
     * Milliseconds from currentTimeMillis; 0 until start or a setter sets them.
     */
    protected long startTime = 0;
    protected long stopTime  = 0;
    /**
     * An entry counts as a success unless told otherwise.
     */
    protected boolean successful = true;

    public PerfAuditEntry() {}

    /**
     * Constructs a new PerfAuditEntry
     *
     * @param type: Type of auditing
     */
    public PerfAuditEntry(String type) {
        this.type = type;
    }

    /**
     * Constructs a new PerfAuditEntry
     *
     * @param type String
     * @param sTime long
     */
    public PerfAuditEntry(String type, long sTime) {
        this.type = type;
        this.startTime = sTime;
    }

    /**
     * Constructs a new PerfAuditEntry
     *
     * @param type String
     * @param sTime long
     * @param pTime long
     * @param success boolean
     */
    public PerfAuditEntry(String type, long sTime, long pTime,
                          boolean success) {
        this.type = type;
        this.startTime = sTime;
        this.stopTime = pTime;
        this.successful = success;
    }

    /**
     * Starts auditing of this type
     */
    public void start() {
    	this.startTime = System.currentTimeMillis();
    }
    
    /**
     * to end one PerfAuditEtnry, the status of this Audit should be given through this method.
     * @param successful
     */
    public void endWithStatus(boolean successful) {
        this.successful = successful;
        stopTime = System.currentTimeMillis();
        // Counted only while the auditor is enabled. A second call still overwrites status and
        // stopTime, but the entry is not counted again.
        UsageAuditor.Instance().countIn(this);
    }

    /*
    	Attribute Gets and Sets
    */
    public long getTime() {
        // For example, start 1000 and stop 1250 give 250 ms. With stopTime never set, this is 0
        // minus the start, so negative.
        return (this.stopTime - this.startTime);
    }

    public String getType() {
        return this.type;
    }

    public boolean isSuccessful() {
        return this.successful;
    }

    public void setStartTime(long t) { this.startTime = t; }

    public void setStartTime(Date d) { this.startTime = d.getTime(); }
    
    public void setStopTime(long t) { this.stopTime = t; }

    public void setStopTime(Date d) { this.stopTime = d.getTime(); }

    public void setSuccessful(boolean suc) { this.successful = suc; }
    
    public void setType(String type) { this.type=type; }
}
