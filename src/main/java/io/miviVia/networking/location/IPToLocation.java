package io.miviVia.networking.location;

import com.ip2location.IP2Location;

import java.io.IOException;

// reads an IP2Location BIN database; the reading is done by com.ip2location:ip2location-java
public final class IPToLocation {
    private final IP2Location ip2Location = new IP2Location();

    public void open(String binFilePath, boolean useMemoryMappedFile) throws IOException {
        ip2Location.Open(binFilePath, useMemoryMappedFile);
    }

    // latitude, longitude and elevation stay 0 when the address is not found, so the result is not valid
    public IPResult getLocation(String ipAddress) throws IOException {
        com.ip2location.IPResult record = ip2Location.IPQuery(ipAddress);
        IPResult result = new IPResult(ipAddress);
        if ("OK".equals(record.getStatus())) {
            result.latitude = record.getLatitude();
            result.longitude = record.getLongitude();
            result.elevation = (long) record.getElevation();
        }
        return result;
    }

    public void close() {
        ip2Location.Close();
    }
}
