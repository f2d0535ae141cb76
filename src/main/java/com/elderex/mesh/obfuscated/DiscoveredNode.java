package com.elderex.mesh.obfuscated;

import android.bluetooth.BluetoothDevice;

import com.elderex.mesh.ElderexMeshNode;

import java.util.Date;

public final class DiscoveredNode implements ElderexMeshNode {

	/** Bluetooth device connectable indicator */
	private boolean			connectable;
	/** Bluetooth device mesh enabled capability */
	private boolean			meshEnabled;
	/** Discovered Bluetooth device */
	private BluetoothDevice	device;
    /** Discovered mesh device proximity level */
	private Integer			proximity;
	/** Device RSSI at the moment of discovery */
	private Double			rssi;
	/** Date object telling when this node was created */
	private Date			lastSeenAt;
	
	/**
	 * Constructor for DiscoveredNode
	 */
	public DiscoveredNode(boolean connectable, boolean meshEnabled,
			BluetoothDevice device, Integer proximity, Double rssi) {
		super();
		this.connectable = connectable;
		this.meshEnabled = meshEnabled;
		this.device = device;
		this.proximity = proximity;
		this.rssi = rssi;
		// Stamped at construction; nothing here updates it, so a later sighting needs a new
		// instance.
		this.lastSeenAt = new Date();
	}

	@Override
	public final boolean isConnectable() {
		return connectable;
	}

	@Override
	public final boolean isMeshEnabled() {
		return meshEnabled;
	}

	@Override
	public final BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public final Integer getProximity() {
		return proximity;
	}

	@Override
	public final Double getRssi() {
		return rssi;
	}

	@Override
	public final Date getLastSeenAt() {
		// Returns the stored Date itself, so a caller that mutates it changes this node's
		// timestamp.
		return lastSeenAt;
	}

	@Override
	public final String toString() {
	    // lastSeenAt is left out; proximity and rssi print as null when absent.
	    return "ElderexMeshNode [connectable=" + connectable
				+ ", meshEnabled=" + meshEnabled + ", mDevice=" + device
				+ ", proximity=" + proximity + ", rssi=" + rssi + "]";
	}
}
