/*
 * Runs once on a timer after a requested disconnect. If the GATT link to the node is still not
 * reported disconnected, it power-cycles the Bluetooth adapter, then clears the manager's
 * connection and send state.
 */
package com.elderex.mesh.obfuscated;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.TimerTask;

final class DisconnectCheckTask extends TimerTask
{
	private MeshManagerImpl owner;

	DisconnectCheckTask(MeshManagerImpl owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// The GATT callback nulls both fields when a disconnect arrives, so null here means the
		// link already went down and no adapter reset is needed.
		if (this.owner.connectedNode != null && this.owner.connectedGatt != null)
		{
			if (((BluetoothManager) this.owner.context.getSystemService(Context.BLUETOOTH_SERVICE))
					.getConnectionState(this.owner.connectedNode.getDevice(), BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED)
				this.owner.new ResetBluetoothTask().execute();
		}
		// Cleared in every case, so the next send reconnects and starts counting attempts from
		// zero.
		this.owner.connectedGatt = null;
		this.owner.connectedNode = null;
		this.owner.outgoingTrailer = null;
		this.owner.outgoingMessage = null;
		this.owner.attemptCount = 0;
	}
}
