/*
 * Main-thread runnable that reports the status code fixed at construction to the manager's
 * delegate.
 */
package com.elderex.mesh.obfuscated;

final class SendResultTask implements Runnable
{
	private MeshManagerImpl owner;
	private int statusCode;

	SendResultTask(MeshManagerImpl owner, int statusCode) {
		this.owner = owner;
		this.statusCode = statusCode;
	}

	@Override
	public void run()
	{
		this.owner.delegate.onSendMeshMessage(this.statusCode);
	}
}
