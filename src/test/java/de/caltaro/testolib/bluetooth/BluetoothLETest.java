/*
 * Exercises BluetoothLE as a central against Robolectric's adapter, scanner and GATT shadows.
 * advertise() fakes a scan result and feeds it to each scan callback the library registered.
 * connect() lets the library open a GATT connection, gives that connection a discoverable service,
 * then reports it connected. adapterTurns() delivers an adapter state broadcast and runs the main
 * looper so the library's receiver sees it. Tests chain these in order (scan, advertise, connect),
 * then check reads, writes and notification setup on the shadow GATT.
 */
package de.caltaro.testolib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothLE ble;

    @Before
    public void setUp() throws Exception {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // A fresh BluetoothLE per test, created after the adapter has been switched on.
        ble = new BluetoothLE();
    }

    /** A central's view of a peripheral advertising the given service under the given name. */
    private BluetoothDevice advertise(String address, String name) {
        // The shadow device carries the name. A null name is allowed and is how the scan test
        // builds an unnamed device.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // LITTLE_ENDIAN with the least significant half first writes the 128-bit UUID fully
        // byte-reversed, which ScanRecord.parseFromBytes turns back into SERVICE.
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        // One AD structure of 18 bytes: length byte 17 counts the type byte plus the 16 UUID
        // bytes.
        byte[] record = new byte[18];
        record[0] = 17;
        record[1] = 0x07;
        System.arraycopy(uuid, 0, record, 2, 16);
        // RSSI -50 and the current elapsed time only fill the constructor; no test reads them.
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        // Robolectric's scanner produces no results, so the result is pushed into each callback
        // the library registered. With no active scan the device goes unseen.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    private BluetoothGatt connect(BluetoothDevice device) {
        ble.connect(device.getAddress(), false);
        java.util.List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT is taken because a reconnect opens a new one, while earlier ones stay in
        // the device's list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The CCC descriptor is the one setCharacteristicMode writes.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Registered before notifyConnection so the service is in place whenever the library asks
        // for services after connecting.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    private BluetoothGatt connected() {
        // startScan comes first so that advertise has a callback to deliver to.
        ble.startScan();
        return connect(advertise(ADDRESS, "T-915"));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt) {
        return gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
    }

    private void adapterTurns(int state) {
        // Idling the main looper runs the library's receiver before the caller asserts.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingAsksTheUserOncePerOffPeriod() {
        assertTrue(ble.isBluetoothAvailable() && ble.isBluetoothEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(ble.isBluetoothEnabled());

        // The request is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        ble.enableBluetooth();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ble.isBluetoothEnablingWithUserInteraction());
        // While that request is outstanding, a second call starts nothing.
        ble.enableBluetooth();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only an adapter-off broadcast resets that state, so the next call asks again.
        adapterTurns(BluetoothAdapter.STATE_OFF);
        ble.enableBluetooth();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void adapterSwitchedOnScansAndSwitchedOffStopsAndForgetsDevices() {
        // An ON broadcast alone starts a scan, without startScan, which is why advertise reaches
        // the library here.
        adapterTurns(BluetoothAdapter.STATE_ON);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        connect(advertise(ADDRESS, "T-915"));
        assertTrue(ble.isConnected(ADDRESS));

        // OFF stops that scan and drops the connection record, so ADDRESS no longer counts as
        // connected.
        adapterTurns(BluetoothAdapter.STATE_OFF);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(ble.isConnected(ADDRESS));
    }

    @Test
    public void scanListsNamedDevicesAndRestartsEveryTenSeconds() {
        ble.startScan();
        advertise(ADDRESS, "T-915");
        // The unnamed device is left out of the list.
        advertise("00:11:22:33:44:66", null);
        // Entries read name;address;service UUID.
        assertArrayEquals(new String[]{"T-915;" + ADDRESS + ";" + SERVICE}, ble.getDiscoveredDevices());
        ble.eraseFromConnectableDevicesList(ADDRESS);
        assertEquals(0, ble.getDiscoveredDevices().length);
        advertise(ADDRESS, "T-915");
        // clearConnectableDevices empties the list in one call, as erasing each entry does.
        ble.clearConnectableDevices();
        assertEquals(0, ble.getDiscoveredDevices().length);

        Object firstScan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        // After ten seconds the scan is stopped and started again: still one active scan, but a
        // new object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertNotSame(firstScan, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0));
        // The next restart is again ten seconds ahead, so the cycle repeats.
        assertEquals(Duration.ofSeconds(10), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis()));
        ble.stopScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Duration.ZERO means nothing is scheduled: stopScan also cancels the pending restart.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void connectingWithHighPriorityDiscoversServices() {
        // This option is why the connection made below requests CONNECTION_PRIORITY_HIGH.
        ble.setOption("useHighPriorityConnection");
        ble.startScan();
        BluetoothDevice device = advertise(ADDRESS, "T-915");
        ble.connect(ADDRESS, false);
        // No connection is reported yet, so the device is connecting; it has also left the
        // discovered list.
        assertTrue(ble.isConnecting(ADDRESS) && !ble.isConnected(ADDRESS));
        assertEquals(0, ble.getDiscoveredDevices().length);
        // Cancelling closes the pending GATT.
        ble.cancelConnect(ADDRESS);
        assertFalse(ble.isConnecting(ADDRESS));
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());

        // An address that was never advertised does not start a connection.
        ble.connect("00:11:22:33:44:77", false);
        assertFalse(ble.isConnecting("00:11:22:33:44:77"));
        // The first connect took ADDRESS off the discovered list, so it is advertised again before
        // connecting.
        BluetoothGatt gatt = connect(advertise(ADDRESS, "T-915"));
        assertTrue(ble.isConnected(ADDRESS));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
        ble.disconnect(ADDRESS);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(ble.isConnected(ADDRESS));
    }

    @Test
    public void mtuIsNegotiatedOrStored() {
        connected();
        // With negotiation the library requests 247 and then reports 244, three less. Without it,
        // 100 is stored and returned as given.
        ble.setMtuSize(ADDRESS, 247, true);
        assertEquals(244, ble.getMtuSize(ADDRESS));
        ble.setMtuSize(ADDRESS, 100, false);
        assertEquals(100, ble.getMtuSize(ADDRESS));
    }

    @Test
    public void writesUseTheWriteTypeTheFlagNames() {
        BluetoothGatt gatt = connected();
        // The last argument picks the write type: true gives WRITE_TYPE_NO_RESPONSE, false gives
        // WRITE_TYPE_DEFAULT.
        ble.write(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), new byte[]{1, 2, 3}, true);
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic(gatt).getWriteType());
        ble.write(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), new byte[]{4}, false);
        assertArrayEquals(new byte[]{4}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic(gatt).getWriteType());
    }

    @Test
    public void notificationModesWriteTheDescriptorAndChangesComeBackInOrder() {
        BluetoothGatt gatt = connected();
        byte[][] values = {BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE};
        // Modes 0, 1 and 2 write the disable, notification and indication values to the CCC
        // descriptor.
        for (int mode = 0; mode < 3; mode++) {
            ble.setCharacteristicMode(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), mode);
            assertArrayEquals(values[mode], shadowOf(gatt).getLatestWrittenBytes());
        }

        BluetoothGattCharacteristic changed = characteristic(gatt);
        // Two notifications arrive through the GATT callback, 2 and 3 bytes long.
        for (byte[] value : new byte[][]{{1, 2}, {3, 4, 5}}) {
            changed.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, changed);
        }
        // Reads ignore notification boundaries: a read of 3 takes both bytes of the first and one
        // of the second, and the next read gets the remaining 2.
        assertArrayEquals(new byte[]{1, 2, 3}, ble.readNotificationData(ADDRESS, CHARACTERISTIC.toString(), 3));
        assertArrayEquals(new byte[]{4, 5}, ble.readNotificationData(ADDRESS, CHARACTERISTIC.toString(), 3));
    }

    /** A remote that takes each write and has not answered it yet. */
    @Implements(BluetoothGatt.class)
    public static class UnansweredWrites extends ShadowBluetoothGatt {
        /**
         * Static because Robolectric makes the shadow; the test clears it first.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // onCharacteristicWrite is never called, so each write stays unanswered, and anything
            // waiting for that callback keeps waiting.
            sent.add(Arrays.toString(characteristic.getValue()));
            return true;
        }
    }

    @Test
    @Config(shadows = UnansweredWrites.class)
    public void aMissingDescriptorOrADroppedLinkLeavesTheQueueRunning() {
        UnansweredWrites.sent.clear();
        BluetoothGatt gatt = connected();
        UUID plain = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
        // A characteristic with no CCC descriptor, added to the service the connection already
        // discovered.
        gatt.getService(SERVICE).addCharacteristic(new BluetoothGattCharacteristic(plain, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        // Mode 1 finds no descriptor to write here, yet the write after it must still go out as
        // [1].
        ble.setCharacteristicMode(ADDRESS, SERVICE.toString(), plain.toString(), 1);
        ble.write(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), new byte[]{1}, false);
        // The link drops before the remote answers; then the device is connected again.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        // A fresh connection through the helper. The unanswered [1] must not hold back [2].
        connect(gatt.getDevice());
        ble.write(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), new byte[]{2}, false);
        assertEquals(List.of("[1]", "[2]"), UnansweredWrites.sent);
    }

    @Test
    public void readsTheCharacteristic() {
        BluetoothGatt gatt = connected();
        characteristic(gatt).setValue(new byte[]{7, 6, 5});
        // Reads of up to 10 bytes each. The value may come back in either call, so both are joined
        // and only the first three bytes are checked.
        byte[] first = ble.readDataFromCharacteristic(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), 10);
        byte[] later = ble.readDataFromCharacteristic(ADDRESS, SERVICE.toString(), CHARACTERISTIC.toString(), 10);
        byte[] read = ByteBuffer.allocate(first.length + later.length).put(first).put(later).array();
        assertArrayEquals(new byte[]{7, 6, 5}, java.util.Arrays.copyOf(read, 3));
    }
}
