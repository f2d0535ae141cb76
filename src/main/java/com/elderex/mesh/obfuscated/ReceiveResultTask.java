/*
 * Main-thread runnable that passes the manager's current incoming packet header and payload to the
 * delegate.
 */
package com.elderex.mesh.obfuscated;

final class ReceiveResultTask implements Runnable
{
	private MeshManagerImpl owner;

	ReceiveResultTask(MeshManagerImpl owner) {
		this.owner = owner;
	}

	@Override
	public void run()
	{
		this.owner.delegate.onReceiveMeshMessage(this.owner.incomingMessage.getHeader(), this.owner.incomingMessage.getPayload());
	}
}
