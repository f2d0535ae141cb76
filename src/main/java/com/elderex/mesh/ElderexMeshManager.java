package com.elderex.mesh;

/**
 * Elderex Mesh SDK mesh manager interface. To use this interface, use code similar to the following:
 * <pre>
 * ElderexMeshManager manager = ElderexMeshSDK.getInstance().getMeshManager(context);
 * manager.setMeshDelegate(delegate);
 * manager.start();
 * </pre>
 * 
 */
public interface ElderexMeshManager {
    /** 
     * Operation successful
     */
    static final int MESH_MESSAGE_STATUS_OK               = 0;
    /** 
     * Operation failed (unspecified reason)
     */
    static final int MESH_MESSAGE_STATUS_FAIL             = 1;
    /**
     * Operation failed (timeout)
     */
    static final int MESH_MESSAGE_STATUS_FAIL_TIMEOUT     = 2;
    /** 
     * Operation failed (mesh service not found on the beacon)
     */
    static final int MESH_MESSAGE_STATUS_FAIL_NO_MESH     = 3;
    /** 
     * Operation failed (no visible mesh uBeacons)
     */
    static final int MESH_MESSAGE_STATUS_NO_MESH_NODE     = 4;
    /**
     * Operation failed (message too long)
     */
    static final int MESH_MESSAGE_STATUS_TOO_LONG         = 5;
    
	/**
	 * Starts ranging for nearby mesh uBeacons and reports the result to the delegate.
	 */
    public void              start();
    
    /**
     * Stops the ElderexMeshSDK service
     */
    public void              stop();

    /**
     * Sends the supplied message to the connected or nearest mesh uBeacon. Stays
     * connected after the mesh uBeacon replies.
     * 
     * @param message the message to send over the mesh. This can be a maximum of
     *            16 characters.
     * @param destination the message is delivered to the proper node
     *            from the mesh.
     * @param messageType represents the type of message
     */
    public void              sendMeshMessage(String message, Integer messageType, String destination);

    /**
     * Sends the supplied message to the connected or nearest mesh uBeacon. If disconnectWhenDone
     * is set to false, the SDK will remain connected to the beacon. Otherwise, it will disconnect
     * when the beacon sends a response.
     * 
     * @param message the message to send over the mesh. This can be a maximum of
     *            16 characters.
     * @param destination the message is delivered to the proper node
     *            from the mesh.
     * @param messageType represents the type of message
     * @param disconnectWhenDone if set to false, the SDK remains connected
     *            to the mesh uBeacon after the reply.
     */
    public void              sendMeshMessage(String message, Integer messageType, String destination, boolean disconnectWhenDone);
    
	/**
	 * Sends the supplied message to the connected or nearest mesh uBeacon. If disconnectWhenDone
	 * is set to false, the SDK will remain connected to the beacon.'waitForResponse' means
	 * the SDK will postpone the 'sent' callback until the beacon response is received. 
	 * Otherwise, it will disconnect when the beacon sends a response.
	 * 
	 * @param message the message to send over the mesh. This can be a maximum of
	 *            16 characters.
	 * @param destination the message is delivered to the proper node
	 *            from the mesh.
	 * @param messageType represents the type of message
	 * @param disconnectWhenDone if set to false, the SDK remains connected
     *            to the mesh uBeacon after the reply.
     * @param waitForResponse if set to false the SDK will trigger
     *            the 'sent' callback after the characteristic has been written.
     *            Otherwise, it will wait for a results packet. 
     *            Default value is true.
	 */
    public void              sendMeshMessage(String message, Integer messageType, String destination, boolean disconnectWhenDone, boolean waitForResponse);

    /**
     * Tells the SDK to attempt to connect to the nearest mesh uBeacon
     */
    public void              connectToClosestBeacon();

    /**
     * Tells the SDK to disconnect from the connected mesh uBeacon (if there is one)
     */
    public void              disconnectFromConnectedBeacon();

    /**
     * Sets the maximum number of attempts to write one mesh message (10 when unset)
     * 
     * @param maxAttempts maximum number of attempts; values below 1 are ignored
     */
    public void              setDefaultMaxNumberOfSendMessageAttempts(int maxAttempts);

    /**
     * Sets the delegate that receives the mesh manager's callbacks.
     * 
     * @param delegate the delegate to notify
     */
    public void              setMeshDelegate(ElderexMeshDelegate delegate);

    /**
     * Returns the currently set instance of the delegate
     * 
     * @return an instance of ElderexMeshDelegate
     */
    public ElderexMeshDelegate meshDelegate();

    /**
     * Sets the time between scans to be used the next time monitoring is enabled.
     * 
     * @param inForegroundMilliseconds time between scans in the foreground
     * @param inBackgroundMilliseconds time between scans in the background
     */
    public void              setMonitoringBetweenScanPeriods(final long inForegroundMilliseconds, final long inBackgroundMilliseconds);

	/**
	 * Sets the time between scans to be used the next time ranging is enabled.
	 * 
	 * @param inForegroundMilliseconds time between scans in the foreground
	 * @param inBackgroundMilliseconds time between scans in the background
	 */
    public void              setRangingBetweenScanPeriods(final long inForegroundMilliseconds, final long inBackgroundMilliseconds);

    /**
     * Sets the active scan time for monitoring to be used the next time monitoring is enabled.
     * @param inForegroundMilliseconds active scan time in the foreground
     * @param inBackgroundMilliseconds active scan time in the background
     */
    public void              setMonitoringScanPeriods(final long inForegroundMilliseconds, final long inBackgroundMilliseconds);

	/**
	 * Sets the active scan time for ranging to be used the next time ranging is enabled.
	 * @param inForegroundMilliseconds active scan time in the foreground
	 * @param inBackgroundMilliseconds active scan time in the background
	 */
    public void              setRangingScanPeriods(final long inForegroundMilliseconds, final long inBackgroundMilliseconds);
}
