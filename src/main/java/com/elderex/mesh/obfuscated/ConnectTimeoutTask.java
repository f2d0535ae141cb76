package com.elderex.mesh.obfuscated;

import android.os.Handler;

import com.elderex.mesh.ElderexMeshManager;

import java.util.TimerTask;

// Class used in preventing long connection to mesh node
final class ConnectTimeoutTask extends TimerTask
{
	private MeshManagerImpl owner;

	ConnectTimeoutTask(MeshManagerImpl owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Disconnect mobile device from node and notify delegate about failure to connect
		this.owner.disconnectFromConnectedBeacon();
		// Runs on a Timer thread, so the delegate result is posted to the main looper instead of
		// being called directly.
		if (this.owner.delegate != null) {
			new Handler( this.owner.context.getMainLooper()).post(new SendResultTask(this.owner, ElderexMeshManager.MESH_MESSAGE_STATUS_FAIL_TIMEOUT));
		}
	}
}
