/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon.notifier;

import com.elderex.beacon.Region;
import com.elderex.beacon.service.IBeaconData;

import java.util.List;

/**
 * Receives the results handed on by the {@link BeaconRangeNotifier}
 */
public interface ElderexNotifierListener {

    void rangedBeacons(String regionId, List<IBeaconData> beacons);

    void enteredRegionData(String regionId, Region region);

    void exitedRegionData(String regionId, Region region);
}
