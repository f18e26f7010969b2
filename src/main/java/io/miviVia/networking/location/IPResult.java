/*
 * Holds an IP address together with the coordinates and elevation looked up for it.
 */
package io.miviVia.networking.location;

public final class IPResult  {
    public String ipAddress;
    public double latitude;
    public double longitude;
    public long elevation;
    public IPResult(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    /**
     * Zero on either axis counts as unset, so a result lying exactly on the equator or the prime
     * meridian also reads as invalid.
     */
    public boolean isValid() {
        return latitude != 0d && longitude != 0d;
    }
    @Override
    public String toString() {
        return "IPResult{" +
                "ip_address='" + ipAddress + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", elevation=" + elevation +
                '}';
    }
}
