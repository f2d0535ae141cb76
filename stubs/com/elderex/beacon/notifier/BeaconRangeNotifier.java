/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon.notifier;

import com.elderex.beacon.Region;
import com.elderex.beacon.service.IBeaconData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each ranging result to its listeners
 */
public class BeaconRangeNotifier {

    private static BeaconRangeNotifier instance;

    private final CopyOnWriteArrayList<ElderexNotifierListener> listeners = new CopyOnWriteArrayList<ElderexNotifierListener>();

    public static synchronized BeaconRangeNotifier getInstanceForApplication() {
        if (instance == null) {
            instance = new BeaconRangeNotifier();
        }
        return instance;
    }

    public void addListener(ElderexNotifierListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ElderexNotifierListener listener) {
        listeners.remove(listener);
    }

    /** Called by the beacon service at the end of each scan period */
    public void rangedBeaconsInRegion(Region region, List<IBeaconData> beacons) {
        for (ElderexNotifierListener listener : listeners) {
            listener.rangedBeacons(region.getUniqueId(), beacons);
        }
    }
}
