/*
 * Read-only view of a discovered Bluetooth mesh node: whether it is connectable, mesh support,
 * proximity, signal strength and last-seen time.
 */
package com.elderex.mesh;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

public interface ElderexMeshNode {

    boolean isConnectable();
    boolean isMeshEnabled();
    BluetoothDevice getDevice();
    Integer getProximity();
    Double getRssi();
    Date getLastSeenAt();

}
