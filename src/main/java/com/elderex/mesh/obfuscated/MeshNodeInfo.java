/*
 * Holds what was seen of one Bluetooth mesh node, stamped with the time the object was created;
 * fields are set only in the constructor and read through getters.
 */
package com.elderex.mesh.obfuscated;

import android.bluetooth.BluetoothDevice;

import com.elderex.mesh.ElderexMeshNode;

import java.util.Date;

public final class MeshNodeInfo implements ElderexMeshNode {
	private BluetoothDevice mDevice;
	private boolean connectable, meshEnabled;
	private Integer proximity;
	private Double rssi;
	private Date lastSeenAt;

	public MeshNodeInfo(boolean connectable, boolean meshEnabled, BluetoothDevice mDevice, Integer proximity, Double rssi) {
		this.connectable = connectable;
		this.meshEnabled = meshEnabled;
		this.mDevice = mDevice;
		this.proximity = proximity;
		this.rssi = rssi;
		// The timestamp is the construction time, so a newer sighting needs a new instance to move
		// it forward.
		this.lastSeenAt = new Date();
	}

	@Override
	public final boolean isConnectable() {
		return this.connectable;
	}

	@Override
	public final boolean isMeshEnabled() {
		return this.meshEnabled;
	}

	@Override
	public final BluetoothDevice getDevice() {
		return this.mDevice;
	}

	@Override
	public final Integer getProximity() {
		return this.proximity;
	}

	@Override
	public final Double getRssi() {
		return this.rssi;
	}

	@Override
	public final Date getLastSeenAt() {
		// Returns the stored Date object itself rather than a copy.
		return this.lastSeenAt;
	}

	@Override
	public final String toString() {
		// lastSeenAt is left out of this text.
		return "ElderexMeshNode [connectable=" + connectable + ", meshEnabled=" + meshEnabled + ", mDevice=" + mDevice + ", proximity=" + proximity + ", rssi=" + rssi
				+ "]";
	}
}
