/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon;

import android.bluetooth.BluetoothDevice;

import com.elderex.beacon.service.IBeaconData;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One iBeacon, as ranged during one scan period
 */
public class IBeacon implements IBeaconData {

    final String proximityUuid;
    final int major;
    final int minor;
    /** Calibrated RSSI at one metre */
    private final int txPower;
    private final boolean connectable;
    private final boolean meshEnabled;
    private final BluetoothDevice device;
    private long rssiSum;
    private int rssiCount;

    /**
     * @param frame the iBeacon frame: 0x02 0x15, proximity UUID, major, minor, tx power
     */
    public IBeacon(byte[] frame, BluetoothDevice device, boolean connectable, boolean meshEnabled) {
        ByteBuffer buffer = ByteBuffer.wrap(frame, 2, 21);
        this.proximityUuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
        this.major = buffer.getShort() & 0xffff;
        this.minor = buffer.getShort() & 0xffff;
        this.txPower = buffer.get();
        this.device = device;
        this.connectable = connectable;
        this.meshEnabled = meshEnabled;
    }

    /** Adds the RSSI of one more advertisement seen in this scan period */
    public void addRssi(int rssi) {
        rssiSum += rssi;
        rssiCount++;
    }

    public boolean getConnectable() {
        return connectable;
    }

    public boolean getMeshEnabled() {
        return meshEnabled;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public double getAveragedRssi() {
        return (double) rssiSum / rssiCount;
    }

    /**
     * Estimates the distance from the tx power and the averaged RSSI (free-space path loss)
     *
     * @return 1 immediate (under 0.5 m), 2 near (under 4 m), 3 far
     */
    public Integer getProximity() {
        double distance = Math.pow(10, (txPower - getAveragedRssi()) / 20.0);
        if (distance < 0.5) {
            return 1;
        }
        return distance < 4 ? 2 : 3;
    }
}
