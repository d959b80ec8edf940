package com.fentanix.ecm.wcm.utils.uAudit;

/**
 * All info of one audit point, used then to put into IntervalData.
 */
public abstract class AuditEntry
{
    /**
     * Set once by PerfIntervalData.countIn and never reset, so an entry adds to the totals at most
     * once.
     */
    protected boolean counted = false;
    
    /**
     * check whether this entry is already counted.
     * @return
     */
    public boolean isCounted(){return counted;}
    
    /**
     * set this entry is counted.
     */
    public void setCounted(){counted=true;}
}
