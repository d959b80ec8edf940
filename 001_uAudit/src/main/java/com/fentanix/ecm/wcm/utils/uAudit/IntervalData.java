package com.fentanix.ecm.wcm.utils.uAudit;

/**
 * Information of one audit point, within one interval.
 */
public abstract class IntervalData
{
    /**
     * count the PerfAuditEntry into the interval data
     * @param auditEntry
     */
    public abstract void countIn(AuditEntry auditEntry);
    
    /**
     * count in another IntervalData
     * @param data
     */
    public synchronized void addAndClear(IntervalData data){
    }
    
    /**
     * print my counted info about this audit point into one string buffer.
     * @param buf
     */
    public abstract void printMyInfo(StringBuffer buf);
}
