/*
 * Singleton manager that ranges beacons through a bound beacon service, keeps a map of
 * connectable, mesh-enabled nodes pruned every two seconds, and sends short messages over GATT to
 * the node with the strongest RSSI. A send encodes the message, connects if there is no link, then
 * moves through GattCallback: connected, services discovered, indication descriptor written,
 * characteristic written, and an ACK indication that either ends the send or triggers a retry up
 * to the attempt limit. Connection and send state sit in package-visible fields shared with the
 * timer tasks and the result runnables. start() must come before sending, because sendMeshMessage
 * fails while ranging is false.
 */
package com.elderex.mesh.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.IBeacon;
import com.elderex.beacon.IBeaconConsumer;
import com.elderex.beacon.IBeaconManager;
import com.elderex.beacon.Region;
import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.notifier.ElderexNotifierListener;
import com.elderex.beacon.service.IBeaconData;
import com.elderex.beacon.service.ElderexBeaconService;
import com.elderex.mesh.ElderexMeshDelegate;
import com.elderex.mesh.ElderexMeshManager;
import com.elderex.mesh.ElderexMeshNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MeshManagerImpl implements ElderexNotifierListener, ElderexMeshManager
{
	private static final UUID meshServiceUuid        = UUID.fromString("1fcbe2cf-34c4-418b-9b76-34f289dce899");
	private static final UUID dataCharacteristicUuid = UUID.fromString("e51cafd7-43bb-48ef-a7fc-8ebfb8e43952");
	/**
	 * Fallback characteristic, used when the mesh service has no primary data characteristic.
	 * Discovery, lookup and incoming indications all accept either one.
	 */
	private static final UUID alternateCharacteristicUuid = UUID.fromString("21516ed6-0cac-4fbe-a313-3768e6f92c04");
	/**
	 * Standard client characteristic configuration descriptor. Writing ENABLE_INDICATION_VALUE to
	 * it asks the node to send indications.
	 */
	private static final UUID clientConfigUuid       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * getInstance creates this with the first context passed, and later contexts are ignored.
	 */
	private static MeshManagerImpl instance = null;
	Context context;
	private IBeaconManager beaconManager;
	private BeaconConsumer beaconConsumer = null;
	/**
	 * The name "MeshRegion" is the string that rangedBeacons compares against to accept ranging
	 * results.
	 */
	private final static Region meshRegion = new Region("MeshRegion", null, null, null);
	/**
	 * Snapshot rebuilt from nodesByDevice on each ranging update. It is null until a connectable
	 * mesh node has been seen, and connectToClosestBeacon returns silently while it is null.
	 */
	private ArrayList<ElderexMeshNode> visibleNodes = null;
	/**
	 * Keyed by device, so a repeated sighting replaces the earlier entry. The scan timer thread
	 * removes entries while handleRangedBeacons inserts them, hence a concurrent map.
	 */
	private ConcurrentHashMap<BluetoothDevice, ElderexMeshNode> nodesByDevice = null;
	private MeshManagerImpl.GattCallback gattCallback = null;
	private BeaconRangeNotifier rangeNotifier;
	EncodedPayload outgoingMessage  = null;
	/**
	 * Last indication packet handled. It is used to drop an immediate duplicate and is cleared 250
	 * ms after each packet.
	 */
	MeshPacket incomingMessage  = null;
	/**
	 * Trailer of the message in flight. An ACK must match it to count as confirmation of this
	 * send.
	 */
	byte[] outgoingTrailer = null;
	BluetoothGatt connectedGatt = null;
	ElderexMeshNode connectedNode = null;
	int attemptCount = 0;
	/**
	 * -1 means no limit was set. writeMessage then allows 10 attempts, failing once attemptCount
	 * exceeds 9.
	 */
	private int maxAttempts = -1;
	private boolean ranging = false;
	/**
	 * When true, resetConnection schedules a disconnect 250 ms after a send ends. A node that
	 * starts disconnecting forces this back to true.
	 */
	private boolean disconnectAfterSend = true;
	/**
	 * When false, a send is reported OK 2 s after the write callback without waiting for an ACK.
	 */
	private boolean awaitingResponse = true;
	private Timer scanTimer = null;
	Timer connectTimer;
	private Timer disconnectTimer;
	ConnectTimeoutTask connectTimeoutTask;
	
	/**
	 * Compared with message.length() in characters before encoding. A 17-character string is
	 * rejected with STATUS_TOO_LONG.
	 */
	private static final Integer MAX_MESSAGE_LENGTH = 16;
	
	protected ElderexMeshDelegate delegate;
	@Override
	public final void setMeshDelegate(ElderexMeshDelegate delegate) { this.delegate = delegate; }
	@Override
	public final ElderexMeshDelegate meshDelegate() { return this.delegate; }
	
	/**
	 * Synchronized so that two threads calling it first at the same time still share one instance.
	 */
	public static synchronized MeshManagerImpl getInstance(Context context)
	{
		if(MeshManagerImpl.instance == null) {
			MeshManagerImpl.instance = new MeshManagerImpl(context);
		}
		return MeshManagerImpl.instance;
	}
    private MeshManagerImpl(Context context) {
		this.context = context;
	}
	
    /*
     * Public methods
     */
	@Override
	public final void start()
	{
		if (this.meshDelegate() == null)
			MeshLogger.warn("elderex.ElderexMeshManager", "Starting without a mesh delegate.");
		
		// The ranging flag makes a second start a no-op. startSucceed is reported even if ranging
		// could not begin yet; BeaconConsumer.onIBeaconServiceConnect starts it once the service
		// binds.
		if (!this.ranging) {
			this.prepareBeaconsRanging();
			this.startBeaconsRanging();
			this.startMeshBeaconsScanning();
			if (this.meshDelegate() != null)
				this.meshDelegate().startSucceed();
		}
	}
	
	@Override
	public final void stop()
	{
		// If stopRangingBeaconsInRegion throws, ranging stays true, so stop can be called again.
		if (!this.ranging) return;
		try {
			// Stop receiving ranging results
			if (this.rangeNotifier == null)
				this.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
			// Detaching first means no further ranging results reach handleRangedBeacons during
			// teardown.
			this.rangeNotifier.removeListener(this);
			
			// Stopping ranging beacons in declared region
			this.beaconManager.stopRangingBeaconsInRegion(meshRegion);
			
			// Unbinding beacon consumer
			if (this.beaconConsumer != null) {
				this.beaconManager.unBind(this.beaconConsumer);
				this.beaconConsumer = null;
			}
			this.ranging = false;
			// Only pruning stops here. nodesByDevice and visibleNodes keep their last contents.
			if (this.scanTimer != null)
				this.scanTimer.cancel();
			
			// Toast message
			Toast.makeText( this.context, "Mesh stopped.", Toast.LENGTH_LONG).show();
			
			if (this.meshDelegate() != null)
				this.meshDelegate().stopSucceed();
		} catch (RemoteException e) {
			MeshLogger.error("elderex.ElderexMeshManager", "message", e);
			if (this.meshDelegate() != null)
				this.meshDelegate().stopFailed();
		}
	}
	
	@Override
	public final void setMonitoringBetweenScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds)
	{
		// Each of the four period setters fetches the manager lazily, so periods can be set before
		// start(). prepareBeaconsRanging later reassigns the field from getInstanceForApplication.
		if (this.beaconManager == null)
			this.beaconManager = IBeaconManager.getInstanceForApplication(this.context.getApplicationContext());
			this.beaconManager.setMonitoringBetweenScanPeriods(inForegroundMilliseconds, inBackgroundMilliseconds);
	}
	
	@Override
	public final void setRangingBetweenScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds)
	{
		if(this.beaconManager == null)
			this.beaconManager = IBeaconManager.getInstanceForApplication( this.context.getApplicationContext() );
		this.beaconManager.setRangingBetweenScanPeriods(inForegroundMilliseconds, inBackgroundMilliseconds);
	}
	
	@Override
	public final void setMonitoringScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds )
	{
		if(this.beaconManager == null)
			this.beaconManager = IBeaconManager.getInstanceForApplication( this.context.getApplicationContext() );
		this.beaconManager.setMonitoringScanPeriods(inForegroundMilliseconds, inBackgroundMilliseconds);
	}
	
	@Override
	public final void setRangingScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds )
	{
		if (this.beaconManager == null)
			this.beaconManager = IBeaconManager.getInstanceForApplication(this.context.getApplicationContext());
		this.beaconManager.setRangingScanPeriods(inForegroundMilliseconds, inBackgroundMilliseconds);
	}
	
	// Sends mesh message without disconnecting after send action
	@Override
	public final void sendMeshMessage(String message, Integer messageType, String destination)
	{
		// Defaults to staying connected. The next overload then defaults to waiting for an ACK.
		this.sendMeshMessage(message, messageType, destination, false);
	}
	
	// Sends mesh message and specifies if device should disconnect after send action
	@Override
	public final void sendMeshMessage(String message, Integer messageType, String destination, boolean disconnectWhenDone)
	{
		this.sendMeshMessage(message, messageType, destination, disconnectWhenDone, true);
	}
	
	// Sends mesh message and specifies if device should disconnect after send action and
	// if a response from the beacon is awaited
	@Override
	public final void sendMeshMessage(String message, Integer messageType, String destination, boolean disconnectWhenDone, boolean waitForResponse)
	{
		// Conditions under which the message will be not sent at all
		if (!this.ranging) {
			// Nodes are only gathered while ranging, so without ranging there is no node to send
			// to.
			if (this.delegate != null) this.delegate.onSendMeshMessage(MESH_MESSAGE_STATUS_FAIL);
			return;
		} else if (message.length() > MAX_MESSAGE_LENGTH) {
			if (this.delegate != null) this.delegate.onSendMeshMessage(MESH_MESSAGE_STATUS_TOO_LONG);
			return;
		}
		
		// These flags belong to the manager, not the message. The GATT callbacks and
		// resetConnection read them later for whichever send is in flight.
		this.disconnectAfterSend = disconnectWhenDone;
		this.awaitingResponse = waitForResponse;
		try {
			this.outgoingMessage = new EncodedPayload(message, messageType, destination);
			// The trailer is kept apart from the message so an incoming ACK can be matched against
			// it in onCharacteristicChanged.
			this.outgoingTrailer = this.outgoingMessage.getTrailer();
			// With a live link, the write happens now. Otherwise the write happens after discovery
			// and descriptor setup, from onDescriptorWrite.
			if (this.connectedGatt != null) {
				BluetoothGattCharacteristic dataCharacteristic = this.findMeshCharacteristic(this.connectedGatt);
				if (dataCharacteristic != null)
					this.writeMessage(this.connectedGatt, dataCharacteristic);
			} else {
				this.connectToClosestBeacon();
			}
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged here.
			MeshLogger.error("elderex.ElderexMeshManager", "message", e);
		}
	}
	
	// Connect to closest beacon
	@Override
	public final void connectToClosestBeacon()
	{
		if (this.visibleNodes == null) { return; }
		
		/* We find the closest node */
		ElderexMeshNode closest = null;
		// The highest RSSI wins. RSSI is negative dBm, so -55 beats -70. On a tie the earlier node
		// in list order is kept.
		for (ElderexMeshNode node: this.visibleNodes) {
			if (closest == null) {
				closest = node;
			} else if (closest.getRssi() < node.getRssi()) {
				closest = node;
			}
		}
		// An empty list reports NO_MESH_NODE.
		if (closest == null) {
			if (this.delegate != null) this.delegate.onSendMeshMessage(MESH_MESSAGE_STATUS_NO_MESH_NODE);
			return;
		} else {
			// Set before connecting so the GATT callbacks can pass this node to the delegate.
			this.connectedNode = closest;
			
			/* We connect to closest node */
			BluetoothDevice device = this.connectedNode.getDevice();
			if (device != null) {
				MeshLogger.info("elderex.ElderexMeshManager", "will connect to the closest mesh uBeacon");
				if (this.gattCallback == null) {
					this.gattCallback = new GattCallback();
				}
				// autoConnect false asks for a direct connection. All connection events arrive on
				// gattCallback, and one callback object is reused for every connection.
				device.connectGatt(this.context, false, this.gattCallback);
			} else {
				MeshLogger.info("elderex.ElderexMeshManager", "No native BLE device attached to ElderexBeacon object");
				// The pending send is dropped and the attempt count reset, so the next send starts
				// clean.
				this.outgoingTrailer = null;
				this.outgoingMessage = null;
				this.attemptCount = 0;
				return;
			}
		}
	}
	
	// Disconnect from device that the mobile is connected to
	@Override
	public final void disconnectFromConnectedBeacon()
	{
		if (this.connectedGatt != null) {
			/* We disconnect from the node that is currently connected */
			this.connectedGatt.disconnect();
			if (this.connectedGatt != null) {
				this.connectedGatt.close();
			}
			// DisconnectCheckTask runs after 2 s unless onConnectionStateChange first reports a
			// disconnect and cancels this timer.
			this.disconnectTimer = new Timer();
			this.disconnectTimer.schedule(new DisconnectCheckTask(this), 2000);
		}
	}

	/* Done after sending, sets some variables to null */
	private void resetConnection()
	{
		// Called when a send ends: on a confirmed ACK, when attempts run out, on an ACK with no
		// response awaited, or from the OK timer.
		this.outgoingTrailer = null;
		this.outgoingMessage = null;
		this.attemptCount = 0;
		if (this.disconnectAfterSend) {
			// Posted with a 250 ms delay on the main looper, so the disconnect runs after the
			// current callback returns.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() { disconnectFromConnectedBeacon(); }
			}, 250);
		}
		// Stops the 30 s connect timeout, so a finished send is not later reported as
		// FAIL_TIMEOUT. This is the only place that timer is cancelled.
		if (this.connectTimer != null) {
			this.connectTimer.cancel();
		}
		if (this.connectTimeoutTask != null) {
			this.connectTimeoutTask.cancel();
		}
	}
	
	private void prepareBeaconsRanging()
	{
		// Set up the broadcast receiver to receive messages from ranging service
		if (this.rangeNotifier == null)
			this.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
		this.rangeNotifier.addListener(this);
		
		// Set up a way for us to start elderex range service
		Intent rangingService = new Intent(this.context.getApplicationContext(), ElderexBeaconService.class);
		// Starts the ranging service explicitly. Binding happens separately in
		// startBeaconsRanging.
		this.context.getApplicationContext().startService(rangingService);
		
		// Get the singleton BeaconManager for this context
		this.beaconManager = IBeaconManager.getInstanceForApplication(this.context.getApplicationContext());
	}
	
	private void startBeaconsRanging()
	{
		// Start beacons ranging in declared region
		try {
			// This can throw RemoteException before the service is bound. ranging then stays false
			// until onIBeaconServiceConnect starts it.
			this.beaconManager.startRangingBeaconsInRegion(meshRegion);
			this.ranging = true;
		} catch (RemoteException e) {
			MeshLogger.debug("elderex.ElderexMeshManager", "The IBeaconManager is not bound to the service.");
		}
		
		// beaconConsumer will handle beacons until ranging is stopped
		this.beaconConsumer = new BeaconConsumer();
		
		// Check if device supports Bluetooth Low Energy.
		boolean hardwareSupportsBLE = false;
		// On API 18 and later, a device without BLE throws BleNotAvailableException out of
		// start(). Below API 18, hardwareSupportsBLE stays false and the consumer is never bound.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				throw new BleNotAvailableException("Bluetooth LE not supported by this device");
			} else {
				hardwareSupportsBLE = true;
			}
		}
		if (hardwareSupportsBLE && !this.beaconManager.isBound(this.beaconConsumer)) {
			this.beaconManager.bind(this.beaconConsumer);
		}
	}
	
	private void startMeshBeaconsScanning()
	{
		// The first prune runs at once, then every 2 s. A node last seen at t=0 survives the run
		// at 4 s (4000 is not above 5000) and is removed at 6 s.
		this.scanTimer = new Timer();
		this.scanTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Clear stalled mesh nodes
				final int MeshNodeTimeout = 5000;
				final ArrayList<BluetoothDevice> nodesToRemove = new ArrayList<BluetoothDevice>();
				if (nodesByDevice == null) return;
				for (BluetoothDevice device: nodesByDevice.keySet()) {
					ElderexMeshNode node = nodesByDevice.get(device);
					// Pruning changes only the map. visibleNodes reflects it at the next ranging
					// update.
					if ((new Date().getTime() - node.getLastSeenAt().getTime()) > MeshNodeTimeout) {
						nodesToRemove.add(device);
					}
				}
				for (BluetoothDevice device: nodesToRemove) {
					nodesByDevice.remove(device);
				}
			}
		}, 0, 2000);
	}
	
	private void handleRangedBeacons(ArrayList<IBeaconData> beacons)
	{
		Iterator<IBeaconData> iterator = beacons.iterator();
		MeshLogger.infoFormat("elderex.ElderexMeshManager", "received number of beacons: %d", beacons.size());
		while (iterator.hasNext()) {
			IBeacon iBeacon = (IBeacon) iterator.next();
			// A new node is built for each sighting from the averaged RSSI, so the map always
			// holds the latest reading per device.
			ElderexMeshNode node = new MeshNodeInfo(iBeacon.getConnectable(), iBeacon.getMeshEnabled(), 
															iBeacon.getDevice(), iBeacon.getProximity(), 
															iBeacon.getAveragedRssi());
			// Only nodes that are both connectable and mesh-enabled become send targets.
			if (node.isConnectable() && node.isMeshEnabled()) {
				if (this.nodesByDevice == null) {
					this.nodesByDevice = new ConcurrentHashMap<BluetoothDevice, ElderexMeshNode>();
				}
				this.nodesByDevice.put(node.getDevice(), node);
			}
		}
		if (this.nodesByDevice != null) {
			// A copied list, so later prunes of the map do not change what the delegate was given.
			ArrayList<ElderexMeshNode> nodes = new ArrayList<ElderexMeshNode>(this.nodesByDevice.values());
			this.visibleNodes = nodes;
		}
		if (this.visibleNodes != null) {
			MeshLogger.infoFormat("elderex.ElderexMeshManager", "number of connectable mesh beacons: %d", this.visibleNodes.size());
			if (this.delegate != null) {
				// Called directly here, not posted through a Handler like the send results.
				this.delegate.onUpdateVisibleAndConnectableNodes(this.visibleNodes);
			}
		}
	}
	
	private BluetoothGattCharacteristic findMeshCharacteristic(BluetoothGatt gatt)
	{
		BluetoothGattService meshService = null;
		// A null gatt falls back to connectedGatt, and with neither one the result is null. The
		// primary characteristic is tried before the fallback.
		if (gatt == null) {
			if (this.connectedGatt != null) {
				meshService = this.connectedGatt.getService(meshServiceUuid);
			}
		} else {
			meshService = gatt.getService(meshServiceUuid);
		}
		if (meshService != null) {
			BluetoothGattCharacteristic meshDataCharacteristic = meshService.getCharacteristic(dataCharacteristicUuid);
			if (meshDataCharacteristic == null) {
				meshDataCharacteristic = meshService.getCharacteristic(alternateCharacteristicUuid);
			}
			return meshDataCharacteristic;
		}
		return null;
	}
	
	@Override
	public final void setDefaultMaxNumberOfSendMessageAttempts(int maxAttempts)
	{
		// Zero or negative values are ignored, so once a limit is set it cannot be returned to the
		// -1 default.
		if (maxAttempts > 0) {
			this.maxAttempts = maxAttempts;
		}
	}

	private void writeMessage(BluetoothGatt gatt, BluetoothGattCharacteristic meshDataCharacteristic)
	{
		// Check if MAX value for number of attempts has been reached or exceeded
		if ((this.maxAttempts == -1 && this.attemptCount > 9) || (this.maxAttempts != -1 && this.attemptCount >= this.maxAttempts)) {
			if (this.delegate != null) {
				new Handler(this.context.getMainLooper()).post(new SendResultTask(this, MESH_MESSAGE_STATUS_FAIL));
			}
			this.resetConnection();
			return;
		}
		this.attemptCount++;
		MeshLogger.infoFormat("elderex.ElderexMeshManager", "Sending mesh message... Atempt: %d", this.attemptCount);
		// The write result arrives in onCharacteristicWrite and any ACK in
		// onCharacteristicChanged.
		meshDataCharacteristic.setValue(this.outgoingMessage.bytes);
		gatt.writeCharacteristic(meshDataCharacteristic);
	}
    
	
	public final void rangedBeacons(String region, List<IBeaconData> beacons)
	{
		// Region names are matched ignoring case, and results for other regions are dropped. The
		// list is copied before it is processed.
		if (region.equalsIgnoreCase("MeshRegion"))
			this.handleRangedBeacons(new ArrayList<IBeaconData>(beacons));
	}
	
	public final void enteredRegionData(String region, Region newregion)
	{/* DO NOTHING */}
	
	public final void exitedRegionData(String region, Region newregion)
	{/* DO NOTHING */}
	
	
    /*
     * Classes
     */
	// GATT callback for the connection to a mesh node
	private final class GattCallback extends BluetoothGattCallback
	{
		/**
		 * The write status is only logged. When no response is awaited, the send is reported OK 2
		 * s later and the connection reset.
		 */
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			String statusStr = status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : String.format("%d", status);
			MeshLogger.infoFormat("elderex.ElderexMeshManager", "onCharacteristicWrite with status: %s", statusStr);
			MeshLogger.info("elderex.ElderexMeshManager", "Waiting for response");
			if ( !MeshManagerImpl.this.awaitingResponse ) {
				Timer t = new Timer();
				t.schedule( new TimerTask()
						{
							@Override
							public void run() {
								if (MeshManagerImpl.this.delegate != null) {
									new Handler(MeshManagerImpl.this.context.getMainLooper()).post(new SendResultTask(MeshManagerImpl.this, MESH_MESSAGE_STATUS_OK));
								}
								MeshManagerImpl.this.resetConnection();
							}
						},
						2000
					);
			}
		}
		
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			// A transition with a non-success status is ignored unless it is a disconnect.
			// Disconnects are always handled, so state is also cleared after a failed link.
			if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
				switch (newState) {
					case BluetoothProfile.STATE_DISCONNECTED:
						MeshLogger.info("elderex.ElderexMeshManager", "Connection state: Disconnected from beacon!");
						gatt.close();
						if (MeshManagerImpl.this.meshDelegate() != null) {
							new Handler(MeshManagerImpl.this.context.getMainLooper()).post(new Runnable() {
								@Override
								public void run() { MeshManagerImpl.this.meshDelegate().meshDisconnected(); }
							});
						}
						
						// Clears the same fields as DisconnectCheckTask, so a pending send is
						// dropped when the link goes down.
						MeshManagerImpl.this.connectedGatt = null;
						MeshManagerImpl.this.connectedNode = null;
						MeshManagerImpl.this.outgoingTrailer = null;
						MeshManagerImpl.this.outgoingMessage = null;
						MeshManagerImpl.this.attemptCount = 0;
						
						// Disconnected
						if (MeshManagerImpl.this.disconnectTimer != null) {
							MeshManagerImpl.this.disconnectTimer.cancel();
						}
						break;
					case BluetoothProfile.STATE_CONNECTING:
						MeshLogger.info("elderex.ElderexMeshManager", "Connection state: Connecting...");
						// Inform delegate about start connecting to mesh node
						if (MeshManagerImpl.this.meshDelegate() != null)
							MeshManagerImpl.this.meshDelegate().meshIsConnectingToNode(MeshManagerImpl.this.connectedNode);
						// The ConnectTimeoutTask fires after 30 s unless resetConnection cancels
						// it. STATE_CONNECTED does not cancel it, so it bounds the whole send, not
						// just the connect.
						MeshManagerImpl.this.connectTimer = new Timer();
						MeshManagerImpl.this.connectTimeoutTask = new ConnectTimeoutTask(MeshManagerImpl.this);
						MeshManagerImpl.this.connectTimer.schedule(MeshManagerImpl.this.connectTimeoutTask, 30000);
						break;
					case BluetoothProfile.STATE_CONNECTED:
						MeshLogger.info("elderex.ElderexMeshManager", "Connection state: Connected to mesh beacon!");
						// sendMeshMessage uses this field to decide between writing at once and
						// reconnecting.
						MeshManagerImpl.this.connectedGatt = gatt;
						// Inform delegate about connection successful
						if (MeshManagerImpl.this.meshDelegate() != null) {
							new Handler(MeshManagerImpl.this.context.getMainLooper()).post(new Runnable() {
								@Override
								public void run() { MeshManagerImpl.this.meshDelegate().meshConnectionSucceed(MeshManagerImpl.this.connectedNode); }
							});
						}
						
						MeshLogger.info("elderex.ElderexMeshManager", "Connection state: Discovering services...");
						// Service discovery continues in onServicesDiscovered.
						gatt.discoverServices();
						break;
					case BluetoothProfile.STATE_DISCONNECTING:
						MeshLogger.info("elderex.ElderexMeshManager", "Connection state: Disconnecting...");
						// A disconnect started by the node also makes the next finished send
						// disconnect.
						MeshManagerImpl.this.disconnectAfterSend = true;
						// Inform delegate about disconnection
						if (MeshManagerImpl.this.meshDelegate() != null)
							MeshManagerImpl.this.meshDelegate().meshIsDisconnecting();
						break;
					default:
						MeshLogger.info("elderex.ElderexMeshManager", "Connection state: Unknown state");
						break;		
				}
			}
		}
		
		/**
		 * The discovery status is not checked; the service lookup decides the path.
		 */
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			MeshLogger.info("elderex.ElderexMeshManager", "Discovered services on the mesh uBeacon");
			BluetoothGattService meshService = gatt.getService(MeshManagerImpl.meshServiceUuid);
			if (meshService != null) {
				BluetoothGattCharacteristic meshDataCharacteristic = meshService.getCharacteristic(dataCharacteristicUuid);
				if (meshDataCharacteristic == null) {
					meshDataCharacteristic = meshService.getCharacteristic(alternateCharacteristicUuid);
				}
				if (meshDataCharacteristic != null) {
					MeshLogger.info("elderex.ElderexMeshManager", "setCharacteristicNotification");
					BluetoothGattDescriptor descriptor = meshDataCharacteristic.getDescriptor(clientConfigUuid);
					// If the node does not expose the descriptor, a local one is created so the
					// indication request can still be written.
					if (descriptor == null) {
						descriptor = new BluetoothGattDescriptor(clientConfigUuid, 
								BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
						meshDataCharacteristic.addDescriptor(descriptor);
					}
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					// Both steps are needed: setCharacteristicNotification routes changes to
					// onCharacteristicChanged, and the descriptor write asks the node to indicate.
					// The send itself waits for onDescriptorWrite.
					gatt.setCharacteristicNotification(meshDataCharacteristic, true);
					gatt.writeDescriptor(descriptor);
				} else {
					MeshLogger.warn("elderex.ElderexMeshManager", "Mesh data characteristic not found. Disconecting...");
					// A missing characteristic only disconnects. A missing service also reports
					// FAIL_NO_MESH to the delegate.
					MeshManagerImpl.this.disconnectFromConnectedBeacon();
				}
			} else {
				MeshLogger.warn("elderex.ElderexMeshManager", "Mesh Service not found. Disconnecting...");
				if (MeshManagerImpl.this.delegate != null) {
					new Handler(MeshManagerImpl.this.context.getMainLooper()).post(new SendResultTask(MeshManagerImpl.this, MESH_MESSAGE_STATUS_FAIL_NO_MESH));
				}
				MeshManagerImpl.this.disconnectFromConnectedBeacon();
			}
		}
		
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.e("elderex.ElderexMeshManager", "onCharacteristicChange");
			// Only indications from either mesh characteristic are handled.
			if (!characteristic.getUuid().equals(dataCharacteristicUuid)) {
				if (!characteristic.getUuid().equals(alternateCharacteristicUuid)) {
					return;
				}
			}
			String debugHexString = "0x";
			// The hex string is built for the log only.
			for (byte b : characteristic.getValue()) {
				debugHexString = debugHexString.concat(String.format("%2x", b));
			}
			MeshLogger.infoFormat("elderex.ElderexMeshManager", "onCharacteristicChanged: %s", debugHexString);
			
			MeshPacket meshPacket = new MeshPacket(characteristic.getValue());

			/* If this is the same as previous packet, we ignore it */
			if (MeshManagerImpl.this.incomingMessage != null) {
				if (MeshManagerImpl.this.incomingMessage.isSameAs(meshPacket)) {
					return;
				}
			}
			
			MeshManagerImpl.this.incomingMessage = meshPacket;
			// An ACK with no response awaited ends the send. An ACK that requires acknowledgement
			// and matches the outgoing trailer reports OK. Any other ACK triggers a retry.
			if (MeshManagerImpl.this.incomingMessage.packetType == PacketType.TYPE_ACK) {
				if (!MeshManagerImpl.this.awaitingResponse) {
					// Remaining instructions are done in resetConnection()
					MeshManagerImpl.this.resetConnection();
				} else if (MeshManagerImpl.this.incomingMessage.requiresAck
						&& MeshManagerImpl.this.incomingMessage.trailerEquals(MeshManagerImpl.this.outgoingTrailer))
				{
					MeshLogger.info("elderex.ElderexMeshManager", "Mesh message successfully sent");
					if (MeshManagerImpl.this.delegate != null) {
						new Handler(MeshManagerImpl.this.context.getMainLooper()).post(new SendResultTask(MeshManagerImpl.this, MESH_MESSAGE_STATUS_OK));
					}
					// Remaining instructions are done in resetConnection()
					MeshManagerImpl.this.resetConnection();
				} else {
					// Make a new attempt
					MeshManagerImpl.this.writeMessage(gatt, characteristic);
				}
			} else if (MeshManagerImpl.this.incomingMessage.packetType == PacketType.TYPE_DATA) {
				// The receive runnable reads incomingMessage when it runs on the main looper.
				new Handler(MeshManagerImpl.this.context.getMainLooper()).post(new ReceiveResultTask(MeshManagerImpl.this));
			}
			
			// After 250 ms an identical packet counts as new again. For example, a repeated ACK
			// arriving at 300 ms triggers another retry.
			Timer t = new Timer();
			t.schedule( new TimerTask() {
				@Override
				public void run() {
					MeshManagerImpl.this.incomingMessage = null;
				}
			}, 250);
		}
		
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// A failed indication setup is only logged, and no write follows.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattCharacteristic meshDataCharacteristic = MeshManagerImpl.this.findMeshCharacteristic(gatt);
				// outgoingMessage is null when a connection was made without a pending send.
				// Nothing is written in that case.
				if (meshDataCharacteristic != null && MeshManagerImpl.this.outgoingMessage != null) {
					MeshManagerImpl.this.writeMessage(gatt, meshDataCharacteristic);
				}
			} else {
				MeshLogger.warn("elderex.ElderexMeshManager", "Set for notification failed");
			}
		}
	}
	
	// IBeaconConsumer class used in the IBeaconManager ranging service
	protected final class BeaconConsumer implements IBeaconConsumer
	{
		private MeshManagerImpl owner;

		protected BeaconConsumer() {
			this.owner = MeshManagerImpl.this;
		}

		@Override
		public final void onIBeaconServiceConnect()
		{
			// Starts ranging here if the attempt in startBeaconsRanging failed because the service
			// was not yet bound.
			if (!this.owner.ranging) {
				if(this.owner.rangeNotifier == null)
					this.owner.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
				this.owner.beaconManager.setRangeNotifier(this.owner.rangeNotifier);
				try {
					this.owner.beaconManager.startRangingBeaconsInRegion(MeshManagerImpl.meshRegion);
					this.owner.ranging = true;
				} catch (RemoteException e) {
					MeshLogger.debug("elderex.ElderexMeshManager", "The IBeaconManager is not bound to the service.");
				}
			}
		}

		@Override
		public final Context getApplicationContext()
		{
			return this.owner.context.getApplicationContext();
		}

		@Override
		public final void unbindService(ServiceConnection connection)
		{
			this.owner.context.getApplicationContext().unbindService(connection);
		}

		@Override
		public final boolean bindService(Intent intent, ServiceConnection connection, int mode)
		{
			return this.owner.context.getApplicationContext().bindService(intent, connection, mode);
		}
	}
	/**
	 * Power-cycles the adapter in the background. It polls the adapter state in a loop until it
	 * reads off, then until it reads on. It does nothing if Bluetooth is already disabled, and it
	 * returns null.
	 */
	final class ResetBluetoothTask extends AsyncTask<Void, Void, Error>
	{
		private MeshManagerImpl owner;

		ResetBluetoothTask() {
			this.owner = MeshManagerImpl.this;
		}

		protected final Error doInBackground(Void[] params)
		{
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				BluetoothAdapter.getDefaultAdapter().disable();
				while (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_OFF) {
					/* DO NOTHING */
				}
				BluetoothAdapter.getDefaultAdapter().enable();
				while (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
					/* DO NOTHING */
				}
			}
			return null;
		}
	}
}
