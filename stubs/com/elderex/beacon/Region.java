/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon;

/**
 * A set of beacons: a null field matches any beacon
 */
public class Region {

    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matches(IBeacon beacon) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.proximityUuid))
                && (major == null || major == beacon.major)
                && (minor == null || minor == beacon.minor);
    }
}
