/*
 * Drives AndroidPeripheralServer through Robolectric's Bluetooth shadows and checks what it hands
 * to the GATT stack, the advertiser and the host. Each test starts from setUp's enabled adapter
 * and a fresh server. serve() then names the server, adds one service, starts it and plays the
 * stack's onServiceAdded answers so every queued service gets registered. Central traffic is
 * injected by calling the server's GattServerCallback directly. Results are read from the shadows'
 * recorded responses, Radio's notification log and Host.calls. Radio.pending and Host.calls are
 * static, so setUp resets both before each test.
 */
package de.caltaro.testolib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;

import de.caltaro.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Radio replaces the framework GATT server for every test here, so it sees each addService and
 * notifyCharacteristicChanged the server makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Peripheral.class, AndroidPeripheralServerTest.Radio.class})
public class AndroidPeripheralServerTest {
    /**
     * Robolectric's GATT server records no notifications: this records each one that reaches the
     * radio. Like the stack, it refuses a service while another one waits for onServiceAdded.
     */
    @Implements(BluetoothGattServer.class)
    public static class Radio extends ShadowBluetoothGattServer {
        /**
         * Static because Robolectric creates the shadow instance. Each entry reads "address
         * [bytes]" so tests can compare plain strings.
         */
        static final List<String> notified = new ArrayList<>();
        /**
         * The service handed to the stack and not yet confirmed. stackAddsServices clears it
         * before firing onServiceAdded.
         */
        static BluetoothGattService pending;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            // A second service while one still waits is refused with false. The server therefore
            // has to add services one at a time, each after the previous one's onServiceAdded.
            if (pending != null) return false;
            pending = service;
            return super.addService(service);
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            // The value is read at call time, so the log holds what the characteristic carried
            // when this device was notified.
            notified.add(device.getAddress() + " " + Arrays.toString(characteristic.getValue()));
            return true;
        }
    }

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    // The descriptor only has to exist so that a descriptor read and write can be aimed at it.
    private static final UUID DESCRIPTOR = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    private Activity activity;
    private BluetoothAdapter adapter;
    private AndroidPeripheralServer server;

    @Before
    public void setUp() {
        Host.calls.clear();
        Radio.pending = null;
        // A started Activity gives the server its context. The adapter comes from that context's
        // BluetoothManager and is switched on so startServer can open a GATT server.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        server = new AndroidPeripheralServer(activity);
    }

    private static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        return service;
    }

    // Queues one more service and starts the server. The GATT server is read from the private
    // field m_btGattServer because stackAddsServices needs the instance that the shadow's callback
    // belongs to.
    private BluetoothGattServer serve() {
        server.setDeviceName("T-915 Server");
        server.addService(service());
        server.startServer();
        BluetoothGattServer gattServer = ReflectionHelpers.getField(server, "m_btGattServer");
        // Without this, queued services would stay pending and getServices would list at most the
        // first one.
        stackAddsServices(gattServer);
        return gattServer;
    }

    /** The stack reports each pending service added. */
    private static void stackAddsServices(BluetoothGattServer gattServer) {
        // Reads pending again after each callback: if onServiceAdded makes the server add its next
        // service, Radio records it as pending and the loop goes on until nothing waits.
        for (BluetoothGattService added = Radio.pending; added != null; added = Radio.pending) {
            // Cleared before the callback so that the server's next addService is not refused.
            Radio.pending = null;
            shadowOf(gattServer).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, added);
        }
    }

    @Test
    public void serverOpensWithItsServicesAndAdvertisesThemUnderItsName() {
        // With the adapter off, startServer opens nothing, but the service added here is kept for
        // later.
        shadowOf(adapter).setEnabled(false);
        server.addService(service());
        server.startServer();
        assertNull(ReflectionHelpers.getField(server, "m_btGattServer"));

        shadowOf(adapter).setEnabled(true);
        // The device name set inside serve is applied to the adapter itself.
        BluetoothGattServer gattServer = serve();
        assertEquals("T-915 Server", adapter.getName());
        // The service added while the adapter was off is kept; advertising again serves each one once.
        assertEquals(2, gattServer.getServices().size());
        server.startAdvertisement();
        // Draining the pending slot again finds nothing new, so the count stays at two.
        stackAddsServices(gattServer);
        assertEquals(2, gattServer.getServices().size());
        // Both services carry the SERVICE UUID, yet the advertisement still lists two UUID
        // entries, one per service.
        AdvertiseData advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(2, advertised.getServiceUuids().size());
        assertTrue(advertised.getIncludeDeviceName());

        server.stopAdvertisement();
        // Stopping the server closes the GattServer the shadow handed out.
        server.stopServer();
        assertTrue(shadowOf(gattServer).isClosed());
    }

    @Test
    public void centralRequestsReachTheHostAndAreAnsweredFromTheirOffset() {
        BluetoothGattServer gattServer = serve();
        BluetoothGattServerCallback central = shadowOf(gattServer).getGattServerCallback();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattCharacteristic characteristic = gattServer.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR);
        // 30 bytes, longer than any response below, so each answer shows where it was cut.
        byte[] payload = "0123456789abcdefghijKLMNOPQRST".getBytes();

        shadowOf(gattServer).notifyConnection(device);
        // The server's own client connection back to the central.
        BluetoothGatt back = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(back).notifyConnection(device.getAddress());
        // Before any MTU change, this answer stops at 20 bytes: the default MTU of 23 minus 3.
        central.onCharacteristicReadRequest(device, 7, 0, characteristic);
        // The third argument picks the request kind, not an offset. In this test 0 answers
        // characteristic reads, 1 the write and 2 the descriptor read; the offset comes from the
        // request itself.
        server.sendResponse(7, CHARACTERISTIC, 0, payload);
        // The host is told 23, three less than the negotiated 26, and later reads are capped at
        // that size.
        central.onMtuChanged(device, 26);
        central.onCharacteristicReadRequest(device, 8, 5, characteristic);
        // Request 8 asked for offset 5, so the answer is payload bytes 5 to 27: 23 bytes starting
        // at '5'.
        server.sendResponse(8, CHARACTERISTIC, 0, payload);
        central.onCharacteristicWriteRequest(device, 9, characteristic, false, true, 1, new byte[]{1, 2});
        // The write request's offset 1 drops the first byte, so the central gets {0xFF, 3}.
        server.sendResponse(9, CHARACTERISTIC, 1, new byte[]{1, (byte) 0xFF, 3});
        central.onDescriptorReadRequest(device, 10, 0, descriptor);
        // Answering the descriptor read also stores {3} as the descriptor's value.
        server.sendResponse(10, DESCRIPTOR, 2, new byte[]{3});
        // No sendResponse follows this write, which is one reason only four responses are
        // recorded.
        central.onDescriptorWriteRequest(device, 11, descriptor, false, true, 0, new byte[]{5});
        // A mismatched type or UUID answers nothing.
        central.onCharacteristicReadRequest(device, 12, 0, characteristic);
        // Request 12 gets a write-kind answer and request 13 a descriptor UUID. Neither answer is
        // recorded, though both requests still reach the host.
        server.sendResponse(12, CHARACTERISTIC, 1, payload);
        central.onCharacteristicReadRequest(device, 13, 0, characteristic);
        server.sendResponse(13, DESCRIPTOR, 0, payload);
        shadowOf(gattServer).notifyDisconnection(device);
        // Dropping both links closes the server's own client connection to the central.
        shadowOf(back).notifyDisconnection(device.getAddress());
        assertTrue(shadowOf(back).isClosed());

        // Host.calls shows connection state 1 on connect and 0 on disconnect, with every request
        // in between, including the two left unanswered.
        assertEquals(Arrays.asList("connectionStateChanged[1]", "characteristicReadRequested[7, " + CHARACTERISTIC + "]",
                "mtuChanged[23]", "characteristicReadRequested[8, " + CHARACTERISTIC + "]",
                "characteristicWriteRequested[9, " + CHARACTERISTIC + ", 1, [1, 2]]", "descriptorReadRequested[10, " + DESCRIPTOR + "]",
                "descriptorWriteRequested[11, " + DESCRIPTOR + ", [5]]", "characteristicReadRequested[12, " + CHARACTERISTIC + "]",
                "characteristicReadRequested[13, " + CHARACTERISTIC + "]", "connectionStateChanged[0]"), Host.calls);
        // Four responses, one each for requests 7, 8, 9 and 10.
        List<byte[]> responses = shadowOf(gattServer).getResponses();
        assertEquals(4, responses.size());
        assertEquals("0123456789abcdefghij", new String(responses.get(0)));
        assertEquals("56789abcdefghijKLMNOPQR", new String(responses.get(1)));
        assertArrayEquals(new byte[]{(byte) 0xFF, 3}, responses.get(2));
        assertArrayEquals(new byte[]{3}, descriptor.getValue());
    }

    @Test
    public void notificationsGoToEveryConnectedCentral() {
        // Radio.notified is static and setUp does not clear it.
        Radio.notified.clear();
        BluetoothGattServer gattServer = serve();
        shadowOf(gattServer).notifyConnection(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(gattServer).notifyConnection(adapter.getRemoteDevice("00:11:22:33:44:66"));
        // One call notifies each connected central with the same value.
        server.writeToCharacteristicNotify(SERVICE, CHARACTERISTIC, new byte[]{4, 2});
        // Sorted through a TreeSet so the check does not depend on the order in which the server
        // visits its connected devices.
        assertEquals(List.of("00:11:22:33:44:55 [4, 2]", "00:11:22:33:44:66 [4, 2]"), new java.util.TreeSet<>(Radio.notified).stream().toList());
    }
}
