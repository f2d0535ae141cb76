/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.elderex.beacon.IBeacon;
import com.elderex.beacon.Region;
import com.elderex.beacon.notifier.BeaconRangeNotifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for iBeacons while a region is ranged, and at the end of each scan period hands
 * the beacons seen in it that match each region to the range notifier
 */
public class ElderexBeaconService extends Service {

    private static final ParcelUuid MESH_SERVICE_UUID = ParcelUuid.fromString("1fcbe2cf-34c4-418b-9b76-34f289dce899");
    private static final int APPLE_COMPANY_ID = 0x004C;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();
    private final Map<String, IBeacon> seenBeacons = new LinkedHashMap<String, IBeacon>();
    private BeaconRangeNotifier rangeNotifier;
    private long scanPeriod;
    private long betweenScanPeriod;
    private BluetoothLeScanner scanner;

    public class LocalBinder extends Binder {
        public ElderexBeaconService getService() {
            return ElderexBeaconService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void startRanging(Region region, long scanPeriod, long betweenScanPeriod, BeaconRangeNotifier rangeNotifier) {
        this.scanPeriod = scanPeriod;
        this.betweenScanPeriod = betweenScanPeriod;
        this.rangeNotifier = rangeNotifier;
        boolean scanning = !rangedRegions.isEmpty();
        rangedRegions.put(region.getUniqueId(), region);
        if (!scanning) {
            startScan.run();
        }
    }

    public void stopRanging(Region region) {
        rangedRegions.remove(region.getUniqueId());
        if (rangedRegions.isEmpty() && scanner != null) {
            handler.removeCallbacks(startScan);
            handler.removeCallbacks(endScan);
            scanner.stopScan(scanCallback);
            seenBeacons.clear();
        }
    }

    private final Runnable startScan = new Runnable() {
        @Override
        public void run() {
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            handler.postDelayed(endScan, scanPeriod);
        }
    };

    private final Runnable endScan = new Runnable() {
        @Override
        public void run() {
            scanner.stopScan(scanCallback);
            for (Region region : new ArrayList<Region>(rangedRegions.values())) {
                List<IBeaconData> beacons = new ArrayList<IBeaconData>();
                for (IBeacon beacon : seenBeacons.values()) {
                    if (region.matches(beacon)) {
                        beacons.add(beacon);
                    }
                }
                if (rangeNotifier != null) {
                    rangeNotifier.rangedBeaconsInRegion(region, beacons);
                }
            }
            seenBeacons.clear();
            if (!rangedRegions.isEmpty()) {
                handler.postDelayed(startScan, betweenScanPeriod);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] frame = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
            if (frame == null || frame.length < 23 || frame[0] != 0x02 || frame[1] != 0x15) {
                return;
            }
            String address = result.getDevice().getAddress();
            IBeacon beacon = seenBeacons.get(address);
            if (beacon == null) {
                List<ParcelUuid> serviceUuids = record.getServiceUuids();
                beacon = new IBeacon(frame, result.getDevice(), result.isConnectable(),
                        serviceUuids != null && serviceUuids.contains(MESH_SERVICE_UUID));
                seenBeacons.put(address, beacon);
            }
            beacon.addRssi(result.getRssi());
        }
    };
}
