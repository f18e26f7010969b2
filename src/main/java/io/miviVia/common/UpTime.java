/*
 * Pairs two caller-supplied long uptime values in public mutable fields.
 */
package io.miviVia.common;

public final class UpTime {
    public long miviViaUptime;
    public long bootUptime;
    public UpTime(long miviViaUptime,long bootUptime){
        this.miviViaUptime=miviViaUptime;
        this.bootUptime=bootUptime;
    }
}
