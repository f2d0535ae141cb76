/*
 * Runs the mesh manager under Robolectric against the beacon service, which runs in-process. Scan
 * results reach it through the shadow LE scanner, and GATT connections are driven by calling the
 * shadow GATT callbacks by hand. A Recorder turns each delegate callback into a short string, so
 * the tests can assert the order of events and pin the status numbers the manager reports. Those
 * numbers are: 0 sent, 1 not started or out of attempts, 3 no mesh service, 4 no node, 5 message
 * too long. Scan timing runs on the paused main looper through idleFor, while some tests sleep in
 * real time, which idleFor does not advance.
 */
package com.elderex.mesh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.service.ElderexBeaconService;
import com.elderex.mesh.obfuscated.CrcUtils;
import com.elderex.mesh.obfuscated.MeshManagerImpl;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

/** The jobs as an app calls them; the manager, beacon manager and notifier are singletons that outlive each test. */
@RunWith(RobolectricTestRunner.class)
public class ElderexMeshManagerTest {

    private static final UUID MESH_SERVICE = UUID.fromString("1fcbe2cf-34c4-418b-9b76-34f289dce899");
    private static final UUID DATA_CHARACTERISTIC = UUID.fromString("e51cafd7-43bb-48ef-a7fc-8ebfb8e43952");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /** The node every connecting test uses, the strongest that any test shows */
    private static final String NODE = "00:11:22:33:44:55";

    /**
     * JUnit builds a new instance for each test, so events starts empty and nodes stays null until
     * the manager hands over a list.
     */
    private final Recorder delegate = new Recorder();
    private Application app;
    private BluetoothAdapter adapter;
    private ElderexMeshManager manager;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startWithoutBluetoothLeThrows turns this feature off, and then start throws.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Registering the service's binder makes the manager's bindService connect to this
        // in-process instance, so ranging runs on the test's main looper.
        ElderexBeaconService service = Robolectric.setupService(ElderexBeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ElderexBeaconService.class), service.onBind(null));
        manager = ElderexMeshSDK.getInstance().getMeshManager(app);
        manager.setMeshDelegate(delegate);
        // A one-second scan period with no gap between scans means each idleFor(1000) after start
        // ends one scan period and delivers one ranged list.
        manager.setRangingScanPeriods(1000, 1000);
        manager.setRangingBetweenScanPeriods(0, 0);
    }

    @After
    public void tearDown() {
        // Ends the link of a test that connected a GATT, so the singleton manager does not carry
        // an open connection into the next test.
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(NODE);
        }
        manager.stop();
        // Runs what stop posted to the main looper before the next test starts.
        idleFor(0);
    }

    @Test
    public void sdkHandsOutOneManagerWithItsDelegate() {
        assertTrue(manager instanceof MeshManagerImpl);
        // Asking the SDK again returns the very same instance, not a new one.
        assertSame(manager, ElderexMeshSDK.getInstance().getMeshManager(app));
        assertSame(delegate, manager.meshDelegate());
        assertEquals("1.1.5", ElderexMeshSDK.getVersion());
    }

    @Test
    public void startBindsTheServiceAndRangesMeshRegion() {
        manager.start();
        idleFor(0);
        // Only startSucceed is expected, and it arrives once the bind completes on the main
        // looper.
        assertEquals(asList("startSucceed"), delegate.events);
        // One registered scan callback means ranging of the mesh region is running.
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void startBeforeAnyDelegateStillStarts() {
        // With no delegate set, startSucceed goes unrecorded.
        manager.setMeshDelegate(null);
        manager.start();
        idleFor(0);
        manager.setMeshDelegate(delegate);
        // Before start this call gives status 1 and after it 5, so 5 proves that start went ahead
        // without a delegate.
        manager.sendMeshMessage("seventeen chars!!", 2, null);
        assertEquals(asList("sent 5"), delegate.events);
    }

    @Test
    public void startWithoutBluetoothLeThrows() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        try {
            manager.start();
            fail();
        } catch (BleNotAvailableException expected) {
            // The failed feature check leaves no scan callback registered.
            assertTrue(scanner().getScanCallbacks().isEmpty());
        }
    }

    @Test
    public void rangingReportsConnectableMeshNodesOnly() {
        BluetoothDevice node = adapter.getRemoteDevice("00:11:22:33:44:01");
        // Two adverts from one node in one period average to (-70 + -80) / 2 = -75.
        scanner().addScanResult(advert(node, true, true, -70));
        scanner().addScanResult(advert(node, true, true, -80));
        // Not connectable, so it must be left out.
        scanner().addScanResult(advert(adapter.getRemoteDevice("00:11:22:33:44:02"), false, true, -70));
        // Its advert lists no mesh service UUID, so it must be left out.
        scanner().addScanResult(advert(adapter.getRemoteDevice("00:11:22:33:44:03"), true, false, -70));
        manager.start();
        idleFor(1000);
        ElderexMeshNode seen = seenNode("00:11:22:33:44:01");
        assertEquals(-75.0, seen.getRssi(), 0.001);
        // Worked: tx power -59 from the advert gives a distance of 10^((-59 - -75) / 20) = 10^0.8,
        // about 6.3 m, which is 4 m or more and so gives proximity 3.
        assertEquals(Integer.valueOf(3), seen.getProximity());
        assertNull(seenNode("00:11:22:33:44:02"));
        assertNull(seenNode("00:11:22:33:44:03"));
    }

    @Test
    public void rangingScanPeriodSetsWhenResultsArriveAndMonitoringKeepsItsOwn() {
        manager.setRangingScanPeriods(3000, 3000);
        // Shorter than the ranging period, to show that it does not shorten ranging scans.
        manager.setMonitoringScanPeriods(500, 500);
        scanner().addScanResult(advert(adapter.getRemoteDevice("00:11:22:33:44:04"), true, true, -70));
        manager.start();
        idleFor(2900);
        // At 2.9 s the first scan period has not ended, so the delegate has had no list at all.
        assertNull(delegate.nodes);
        idleFor(100);
        // At 3 s the scan period ends and the list arrives.
        assertNotNull(seenNode("00:11:22:33:44:04"));
    }

    @Test
    public void nodeUnseenForFiveSecondsDropsOutAndSendFindsNoNode() throws Exception {
        manager.start();
        idleFor(0);
        // Start has already registered the callback, so the advert is fed to it directly instead
        // of being queued before start.
        scanner().getScanCallbacks().iterator().next()
                .onScanResult(1, advert(adapter.getRemoteDevice("00:11:22:33:44:06"), true, true, -70));
        idleFor(1000);
        assertNotNull(seenNode("00:11:22:33:44:06"));
        // Passes real time, which idleFor does not advance; 7.5 s leaves a margin over the five
        // seconds in the test name.
        Thread.sleep(7500);
        idleFor(1000);
        // A further scan period with no adverts hands over a list that no longer holds the node.
        assertTrue(delegate.nodes.isEmpty());
        manager.sendMeshMessage("hi", 2, null);
        // Status 4 reports that no node was found to send to.
        assertEquals(asList("startSucceed", "sent 4"), delegate.events);
    }

    @Test
    public void stopEndsRangingWithToast() {
        manager.start();
        idleFor(0);
        manager.stop();
        // stopSucceed is recorded without idling the looper, so stop reports at once.
        assertEquals(asList("startSucceed", "stopSucceed"), delegate.events);
        assertEquals("Mesh stopped.", ShadowToast.getTextOfLatestToast());
        // Stopping removes the scan callback, so ranging has ended.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void sendRefusesWhenNotStartedOrTooLong() {
        // Sent before start, so status 1 is recorded ahead of startSucceed.
        manager.sendMeshMessage("hi", 2, null);
        manager.start();
        idleFor(0);
        // A 17-character message is refused with status 5.
        manager.sendMeshMessage("seventeen chars!!", 2, null);
        assertEquals(asList("sent 1", "startSucceed", "sent 5"), delegate.events);
    }

    @Test
    public void sendWritesFrameToStrongestNodeAndAckConfirmsThenDisconnects() throws Exception {
        BluetoothDevice weaker = adapter.getRemoteDevice("00:11:22:33:44:07");
        // A weaker node at -80 is ranged beside NODE at -40.
        scanner().addScanResult(advert(weaker, true, true, -80));
        BluetoothDevice node = startWithNode();
        manager.sendMeshMessage("hello", 2, null, true);
        // The send opens no GATT to the weaker node, only to the strongest one.
        assertTrue(shadowOf(weaker).getBluetoothGatts().isEmpty());
        BluetoothGattCharacteristic data = connect(node, meshService());
        // The frame is type 2 as two big-endian bytes followed by the message bytes; no CRC is
        // appended because the destination is null.
        assertArrayEquals(bytes(0, 2, 'h', 'e', 'l', 'l', 'o'), shadowOf(gatt).getLatestWrittenBytes());
        // An ACK carrying the message's CRC confirms delivery.
        notifyNode(data, ack(crc("hello")));
        idleFor(250);
        // After the ACK, status 0 is reported and then the link is closed.
        assertEquals(asList("startSucceed", "connected", "sent 0", "disconnected"), delegate.events);
        // Sleeps past two seconds of real time, the delay the next test shows after a write,
        // before the shared manager goes on to another test.
        Thread.sleep(2100);
    }

    @Test
    public void sendWithoutWaitingReportsTwoSecondsAfterTheWrite() throws Exception {
        BluetoothDevice node = startWithNode();
        // The test name says this five-argument send does not wait for an ACK.
        manager.sendMeshMessage("hi", 2, null, false, false);
        connect(node, meshService());
        idleFor(0);
        // Right after the write, no status has been reported yet.
        assertFalse(delegate.events.contains("sent 0"));
        Thread.sleep(2100);
        // The sleep lets two seconds of real time pass; idleFor(0) then runs whatever was posted
        // to the main looper.
        idleFor(0);
        assertTrue(delegate.events.contains("sent 0"));
    }

    @Test
    public void sendToNodeWithoutMeshServiceReportsStatus3() throws Exception {
        BluetoothDevice node = startWithNode();
        manager.sendMeshMessage("hi", 2, null);
        // The node offers only the battery service, so connect returns null and no frame can be
        // written.
        connect(node, new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        idleFor(0);
        // A missing mesh service gives status 3, and the link is then dropped.
        assertEquals(asList("startSucceed", "connected", "sent 3", "disconnected"), delegate.events);
        Thread.sleep(2100);
    }

    @Test
    public void linkDroppedWithErrorStatusClosesTheGattAndTellsTheDelegate() {
        BluetoothDevice node = startWithNode();
        manager.sendMeshMessage("hi", 2, null);
        connect(node, meshService());
        // A non-zero status (8) arrives together with the disconnected state.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(0);
        assertTrue(shadowOf(gatt).isClosed());
        // No send status is reported for the message that was pending.
        assertEquals(asList("startSucceed", "connected", "disconnected"), delegate.events);
    }

    @Test
    public void maxAttemptsBoundsTheWritesOfOneMessage() {
        // Caps one message at three writes in all.
        manager.setDefaultMaxNumberOfSendMessageAttempts(3);
        BluetoothDevice node = startWithNode();
        manager.sendMeshMessage("hi", 2, null);
        BluetoothGattCharacteristic data = connect(node, meshService());
        // The first write happened at connect. Each ACK with CRC 2 or 3, in place of crc("hi"),
        // makes the manager write the same frame again, which restores the value that notifyNode
        // overwrote.
        for (int attempt = 2; attempt <= 3; attempt++) {
            notifyNode(data, ack(attempt));
            assertArrayEquals("write " + attempt, bytes(0, 2, 'h', 'i'), data.getValue());
        }
        // The fourth ACK comes after three writes, so no write follows.
        notifyNode(data, ack(4));
        idleFor(0);
        // The characteristic keeps the ACK bytes, and status 1 reports the exhausted attempts.
        assertArrayEquals(ack(4), data.getValue());
        assertEquals(asList("startSucceed", "connected", "sent 1"), delegate.events);
    }

    @Test
    public void dataNotificationReachesDelegate() {
        BluetoothDevice node = startWithNode();
        // Opens a connection with no message queued.
        manager.connectToClosestBeacon();
        BluetoothGattCharacteristic data = connect(node, meshService());
        // A data frame: two header bytes 0x12 0x34, type 0x02, then the payload.
        notifyNode(data, bytes(0x12, 0x34, 0x02, 'y', 'o'));
        idleFor(0);
        // The header reaches the delegate as the address, and the bytes after the type byte as the
        // payload.
        assertArrayEquals(bytes(0x12, 0x34), delegate.address);
        assertArrayEquals(bytes('y', 'o'), delegate.payload);
    }

    @Test
    public void connectSendOnTheOpenConnectionAndDisconnect() throws Exception {
        BluetoothDevice node = startWithNode();
        manager.connectToClosestBeacon();
        // The GATT is taken early so that a connecting state can be fed; connect() later picks the
        // same one as the latest.
        gatt = shadowOf(node).getBluetoothGatts().get(0);
        // A connecting state is recorded as "connecting".
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTING);
        BluetoothGattCharacteristic data = connect(node, meshService());
        // a send on the open connection writes at once, and its ACK ends the connect timeout
        manager.sendMeshMessage("hi", 2, null);
        // The frame was written without idling the looper, because the connection was already
        // open.
        assertArrayEquals(bytes(0, 2, 'h', 'i'), data.getValue());
        notifyNode(data, ack(crc("hi")));
        idleFor(0);
        // A disconnecting state is recorded as "disconnecting" before the explicit disconnect
        // call.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTING);
        manager.disconnectFromConnectedBeacon();
        idleFor(0);
        assertEquals(asList("startSucceed", "connecting", "connected", "sent 0", "disconnecting", "disconnected"),
                delegate.events);
        Thread.sleep(2100);
    }

    /**
     * Searches the last list the delegate received, so call it only after a list has arrived,
     * since nodes is null until then. Returns null when no listed node has the address.
     */
    private ElderexMeshNode seenNode(String address) {
        for (ElderexMeshNode node : delegate.nodes) {
            if (node.getDevice().getAddress().equals(address)) {
                return node;
            }
        }
        return null;
    }

    private BluetoothDevice startWithNode() {
        BluetoothDevice node = adapter.getRemoteDevice(NODE);
        // At -40 NODE is stronger than any other advert the tests add, which range from -70 to
        // -80.
        scanner().addScanResult(advert(node, true, true, -40));
        manager.start();
        // One scan period ends, so NODE is listed before the test sends or connects.
        idleFor(1000);
        return node;
    }

    /** The node's GATT connects; returns its data characteristic */
    private BluetoothGattCharacteristic connect(BluetoothDevice node, BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(node).getBluetoothGatts();
        // Takes the most recently opened GATT to the node, the one made by the manager's latest
        // connect.
        gatt = gatts.get(gatts.size() - 1);
        // The service is added before the connection notice, so the discovery that follows the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(NODE);
        // Gives null for a service without the data characteristic.
        return service.getCharacteristic(DATA_CHARACTERISTIC);
    }

    private static BluetoothGattService meshService() {
        BluetoothGattService service = new BluetoothGattService(MESH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write carries outgoing frames and indicate carries incoming packets.
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private void notifyNode(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Sets the value on the very object the manager reads, so a later write by the manager
        // shows in getValue(), and a packet the manager does not answer stays visible there.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static byte[] ack(int crc) {
        // Layout: two zero header bytes, type 0x01, a zero byte, the requires-ACK flag 1, then the
        // CRC high byte and low byte.
        return bytes(0, 0, 0x01, 0, 1, crc >> 8, crc);
    }

    private static int crc(String message) {
        return CrcUtils.crc16(message.getBytes(StandardCharsets.UTF_8));
    }

    /** An iBeacon advertisement, listing the mesh service when mesh is set */
    private static ScanResult advert(BluetoothDevice device, boolean connectable, boolean mesh, int rssi) {
        // 48 bytes is exact: 9 prefix bytes, 21 iBeacon bytes and an 18-byte mesh UUID entry.
        ByteBuffer record = ByteBuffer.allocate(48);
        // A flags entry (length 2, type 0x01, value 0x06), then a manufacturer entry of length 26
        // with company 0x004C little-endian and the 0x02 0x15 prefix that the beacon service
        // checks.
        record.put(bytes(2, 0x01, 0x06, 26, 0xFF, 0x4C, 0x00, 0x02, 0x15));
        // A 16-byte proximity UUID, major 1, minor 2, then tx power -59.
        record.putLong(0x0123456789ABCDEFL).putLong(0x0123456789ABCDEFL).putInt(0x00010002).put((byte) -59);
        if (mesh) {
            // Entry length 17, type 0x07 (128-bit service UUIDs), with the UUID written
            // little-endian, least significant half first, as BLE records store it.
            record.put(bytes(17, 0x07)).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(MESH_SERVICE.getLeastSignificantBits()).putLong(MESH_SERVICE.getMostSignificantBits());
        }
        // Trimmed to the written bytes, so a non-mesh record carries no trailing zero padding.
        ScanRecord scanRecord = ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position()));
        if (connectable) {
            // The four-argument legacy constructor marks the result connectable.
            return new ScanResult(device, scanRecord, rssi, 0);
        }
        // Event type 0x10 sets the legacy bit without the connectable bit, so isConnectable()
        // returns false; primary PHY 1 is LE 1M.
        return new ScanResult(device, 0x10, 1, 0, ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT,
                rssi, ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, scanRecord, 0);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps only the low 8 bits of each value, so 0xFF becomes -1 and crc >> 8 yields the
            // CRC's high byte.
            result[i] = (byte) values[i];
        }
        return result;
    }

    private ShadowBluetoothLeScanner scanner() {
        // The beacon service scans through the default adapter's scanner, so its scan callbacks
        // are listed here.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs tasks due within millis; with 0 it runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Records the callbacks in order as short strings; nodes, address and payload keep only the
     * latest values.
     */
    private static class Recorder implements ElderexMeshDelegate {
        final List<String> events = new ArrayList<>();
        ArrayList<ElderexMeshNode> nodes;
        byte[] address;
        byte[] payload;

        @Override public void onUpdateVisibleAndConnectableNodes(ArrayList<ElderexMeshNode> meshNodes) { nodes = meshNodes; }
        @Override public void onReceiveMeshMessage(byte[] address, byte[] payload) { this.address = address; this.payload = payload; }
        @Override public void onSendMeshMessage(int status) { events.add("sent " + status); }
        @Override public void startSucceed() { events.add("startSucceed"); }
        @Override public void startFailed() { events.add("startFailed"); }
        @Override public void stopSucceed() { events.add("stopSucceed"); }
        @Override public void stopFailed() { events.add("stopFailed"); }
        @Override public void meshIsConnectingToNode(ElderexMeshNode meshNode) { events.add("connecting"); }
        @Override public void meshConnectionSucceed(ElderexMeshNode meshNode) { events.add("connected"); }
        @Override public void meshIsDisconnecting() { events.add("disconnecting"); }
        @Override public void meshDisconnected() { events.add("disconnected"); }
    }
}
