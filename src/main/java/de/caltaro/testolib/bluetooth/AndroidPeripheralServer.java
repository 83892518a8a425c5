/*
 * Runs an Android Bluetooth LE GATT peripheral: stored GATT services are registered on a GATT
 * server and advertised while the adapter is on, and each read or write request from a connected
 * central is handed to native code. The flow is addService, then startServer, which opens the
 * server and calls startAdvertisement, which adds the services in a chain through onServiceAdded.
 * Each request waits in m_requestMap until native code answers it with sendResponse, using the
 * same request id. If a service fails to register, restartBluetooth turns the adapter off, the
 * state receiver turns it back on, and STATE_ON reopens the server. writeToCharacteristicNotify
 * pushes values to every connected device.
 */
package de.caltaro.testolib.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One instance owns at most one open GATT server at a time: startServer replaces it, while
 * stopServer and restartBluetooth close it and set the field to null. Most public methods read
 * that field.
 */
public class AndroidPeripheralServer {
    private static final String TAG = "AndroidPeripheralServerJava";

    private final Activity m_appActivity;
    private final BluetoothManager m_bluetoothManager;
    private final BluetoothAdapter m_bluetoothAdapter;
    private BluetoothLeAdvertiser m_bleAdvertiser;
    private BluetoothGattServer m_btGattServer = null;
    /**
     * Slice length used by sendResponse: the ATT MTU minus its 3-byte header. It starts at 20 for
     * the default MTU of 23 and follows each onMtuChanged.
     */
    private int m_mtu = 20;
    /**
     * Set only by restartBluetooth. The state receiver reads it on STATE_OFF to turn the adapter
     * on again once and then clears it, so an adapter switched off any other way stays off.
     */
    private boolean bRestartBluetooth = false;
    /**
     * Holds the name last passed to setDeviceName that differed from the adapter's name at that
     * time; the advertise callbacks apply it again. Empty means there is no name to apply again.
     */
    private String m_strDeviceNameBuffer = new String();

    /**
     * Pending requests keyed by the requestId from the stack. The four request callbacks put
     * entries and sendResponse removes them, under a lock on the map because the two sides can run
     * on different threads. A repeated requestId replaces the earlier entry.
     */
    private HashMap<Integer, Request> m_requestMap = new HashMap<>();

    /**
     * The ordinals are the requestTypeIndex values that sendResponse accepts: ReadCharacteristic
     * 0, WriteCharacteristic 1, ReadDescriptor 2, WriteDescriptor 3. Reordering them changes what
     * native callers must pass.
     */
    private enum RequestType {
        ReadCharacteristic,
        WriteCharacteristic,
        ReadDescriptor,
        WriteDescriptor
    }

    /**
     * Only the ordinal leaves this class, through connectionStateChanged: Disconnected is 0 and
     * Connected is 1.
     */
    private enum ConnectionStatus 
    {
        Disconnected, 
        Connected
    }

    /**
     * Exactly one of characteristic or descriptor is set, depending on the constructor, and the
     * other stays null; sendResponse reads only the one that matches type. offset is the read or
     * write offset from the stack and selects which payload slice is returned.
     */
    private class Request {
        public BluetoothDevice device;
        public int requestId;
        public RequestType type;
        public BluetoothGattCharacteristic characteristic;
        public BluetoothGattDescriptor descriptor;
        public int offset;

        public Request(BluetoothDevice device, int requestId, RequestType type, BluetoothGattCharacteristic characteristic, int offset) {
            this.device = device;
            this.requestId = requestId;
            this.type = type;
            this.characteristic = characteristic;
            this.offset = offset;
        }

        public Request(BluetoothDevice device, int requestId, RequestType type, BluetoothGattDescriptor descriptor, int offset) {
            this.device = device;
            this.requestId = requestId;
            this.type = type;
            this.descriptor = descriptor;
            this.offset = offset;
        }
    }

    /**
     * Services in the order addService received them. startAdvertisement registers them in this
     * order, and the STATE_ON handler restarts the server only while the list is non-empty.
     */
    private List<BluetoothGattService> m_listBtGattServices = new ArrayList<>();

    private final BroadcastReceiver m_bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // When the adapter comes up with services stored, the server is opened and
                    // advertising starts again. This finishes the restart cycle and also covers
                    // the adapter being turned on after addService. After stopServer the list is
                    // empty, so nothing restarts.
                    case BluetoothAdapter.STATE_ON:
                        if(m_listBtGattServices.size() > 0)
                        {
                            startServer();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth was switched off by restartBluetooth(), switch it back on
                        if (bRestartBluetooth) {
                            m_bluetoothAdapter.enable();
                            bRestartBluetooth = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Devices that are currently connected. writeToCharacteristicNotify notifies every device in
     * this set; it is iterated while binder threads add and remove devices.
     */
    private Set<BluetoothDevice> m_registeredDevices = new CopyOnWriteArraySet<>();

    /**
     * Client-side callback for the connection opened back to each device that connects to the
     * server. On connect it asks for balanced priority and an MTU of 160; the MTU that results is
     * what onMtuChanged turns into m_mtu, for example 157 bytes per slice. On disconnect the
     * client handle is closed.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.e(TAG, "Set Mtu Max: to 512");
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                gatt.requestMtu(160);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "Device disconnected: " );
                // The link is gone: the client connection opened on server connect is released.
                gatt.close();
            }
        }
    };

    @SuppressLint("MissingPermission")
    private BluetoothGattServerCallback m_gattServerCallback = new BluetoothGattServerCallback() {
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                        // Any new state other than connected, including connecting and
                        // disconnecting, is reported to native code as Disconnected, ordinal 0.
                        // Only a real disconnect removes the device from the notify set.
                        ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            connectionStatus = ConnectionStatus.Connected;
                            m_registeredDevices.add(device);
                            // This client connection exists only to request MTU and priority
                            // through mGattCallback; autoConnect false makes it a direct attempt.
                            device.connectGatt(m_appActivity, false, mGattCallback);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            m_registeredDevices.remove(device);
                        }
                        connectionStateChanged(connectionStatus.ordinal());
                        Log.d(TAG,"onConnectionStateChange");
                    }
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                        // The request is stored before native code is told, so a sendResponse
                        // issued straight from characteristicReadRequested already finds it. Only
                        // the id and UUID reach native code; device and offset stay in the map.
                        Request request = new Request(device, requestId, RequestType.ReadCharacteristic, characteristic, offset);
                        synchronized(m_requestMap) {
                            m_requestMap.put(requestId, request);
                        }
                        characteristicReadRequested(requestId, characteristic.getUuid().toString());
                        Log.d(TAG,"onCharacteristicReadRequest");
                    }
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                        Request request = new Request(device, requestId, RequestType.WriteCharacteristic, characteristic, offset);
                        synchronized(m_requestMap) {
                            m_requestMap.put(requestId, request);
                        }
        
                        // The written bytes and offset go to native code but are not stored on the
                        // characteristic here. responseNeeded and preparedWrite are only logged,
                        // so a reply is sent only when native code calls sendResponse.
                        characteristicWriteRequested(requestId, characteristic.getUuid().toString(), offset, value);
                        Log.d(TAG,"onCharacteristicWriteRequest requestId: " + requestId + " preparedWrite: " + preparedWrite + " responseNeeded: " + responseNeeded + " offset: " + offset + " value: " + new String(value));
                    }
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                        Request request = new Request(device, requestId, RequestType.ReadDescriptor, descriptor, offset);
        
                        synchronized(m_requestMap) {
                            m_requestMap.put(requestId, request);
                        }
                        
                        descriptorReadRequested(requestId, descriptor.getUuid().toString());
                        Log.d(TAG,"onDescriptorReadRequest");
                    }
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                        Request request = new Request(device, requestId, RequestType.WriteDescriptor, descriptor, offset);
        
                        synchronized(m_requestMap) {
                            m_requestMap.put(requestId, request);
                        }
        
                        // Unlike the characteristic write, the offset is not passed on; it stays
                        // in the stored Request and is used as the slice start when sendResponse
                        // replies.
                        descriptorWriteRequested(requestId, descriptor.getUuid().toString(), value);
                        Log.d(TAG,"onDescriptorWriteRequest");
                    }
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onMtuChanged(BluetoothDevice device, int mtu) {
                        Log.d(TAG, "MTU changed for device " + device.getAddress() + " to " + mtu);  
                        // Three bytes of the ATT MTU are the opcode and handle header, so an MTU
                        // of 160 leaves 157 payload bytes per response. The field is shared, so
                        // the latest change from any device sets the slice size for all of them.
                        m_mtu = mtu - 3;
                        mtuChanged(m_mtu);
                    }
        
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onServiceAdded(int status, BluetoothGattService service) {
                        super.onServiceAdded(status, service);
                        Log.d(TAG, "onServiceAdded status: " + status + ", service: " + service.getUuid());
        
                        // On failure the whole adapter is cycled. After STATE_ON, startServer runs
                        // startAdvertisement again, which restarts the chain from the first stored
                        // service.
                        if(status != BluetoothGatt.GATT_SUCCESS) {
                            Log.e(TAG, "onServiceAdded Adding Service failed.." ); 
                            restartBluetooth();
                        } else {
                            // The stack adds one service at a time: the next stored one follows.
                            int next = m_listBtGattServices.indexOf(service) + 1;
                            // indexOf gives -1 for a service not in the list, which makes next 0
                            // and stops the chain. With three stored services, success for index 0
                            // adds index 1, index 1 adds index 2, and index 2 gives next 3, which
                            // equals the size and ends the chain.
                            if (next > 0 && next < m_listBtGattServices.size())
                                m_btGattServer.addService(m_listBtGattServices.get(next));
                        }
                    }
                };

    private AdvertiseCallback m_advertiseCallback = new AdvertiseCallback() {
        // Both success and failure apply the buffered device name again if one is set.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.e(TAG, "LE Advertise Started."); 
            if(!m_strDeviceNameBuffer.isEmpty())
                m_bluetoothAdapter.setName(m_strDeviceNameBuffer);
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "LE Advertise Failed: " + errorCode);
            if(!m_strDeviceNameBuffer.isEmpty())
                    m_bluetoothAdapter.setName(m_strDeviceNameBuffer);
        }
    };


    /**
     * The receiver is registered on the activity before anything else, so later on and off
     * transitions drive startServer and the restart cycle. checkBluetoothSupport logs a warning
     * when the adapter or the LE feature is missing.
     */
    @SuppressLint("MissingPermission")
    public AndroidPeripheralServer(Activity appActivity) {
        Log.d(TAG, "Initializing peripheral mode");
        m_appActivity = appActivity;
        m_bluetoothManager = (BluetoothManager) appActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        m_bluetoothAdapter = m_bluetoothManager.getAdapter();
        appActivity.registerReceiver(m_bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        checkBluetoothSupport(m_bluetoothAdapter);
    }

    /**
     * The name is always applied to the adapter. When it differs from the current name it is also
     * buffered, so the advertise callbacks can apply it again. A name equal to the current one
     * leaves any older buffered name in place.
     */
    public void setDeviceName(String deviceName) {
        if (!m_bluetoothAdapter.getName().equals(deviceName)) {
            Log.e(TAG, "Set device name on buffer");
            m_strDeviceNameBuffer = deviceName;
        }
            m_bluetoothAdapter.setName(deviceName);
        Log.e(TAG, "setDeviceName: " + deviceName);
    }

    /**
     * Only stores the service and logs its characteristics and descriptors; nothing reaches the
     * stack until startAdvertisement. Null is ignored. A service added while the server runs is
     * registered on the next startAdvertisement, which clears and adds the whole list again.
     */
    @SuppressLint("MissingPermission")
    public void addService(BluetoothGattService gattService) {
        if(gattService != null) {
            Log.d(TAG, "Added service to list: " + gattService.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                if(characteristic != null) {
                    Log.d(TAG, "Characteristic: " + characteristic.getUuid().toString());
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        if(descriptor != null) {
                            Log.d(TAG, "Descriptor: " + descriptor.getUuid().toString());
                        }
                    }
                }
            }
            m_listBtGattServices.add(gattService);
        }
    }

    /**
     * Returns early, before touching the server, if there is no LE advertiser or no open server.
     * Otherwise it stops any advertisement on the same callback, clears the server's services,
     * starts the add chain for the stored ones and advertises their UUIDs with the device name.
     */
    @SuppressLint("MissingPermission")
    public void startAdvertisement() {
        Log.d(TAG, "Advertisement supported: " + m_bluetoothAdapter.isMultipleAdvertisementSupported());
        if (m_bluetoothAdapter.isDiscovering()) 
            m_bluetoothAdapter.cancelDiscovery();

        m_bleAdvertiser = m_bluetoothAdapter.getBluetoothLeAdvertiser();
        if (m_bleAdvertiser == null) {
            Log.w(TAG, "Failed to create advertiser, aborting AndroidPeripheralServer::startAdvertisement()...");
            return;
        }

        if (m_btGattServer == null) {
            Log.w(TAG, "Gatt Server is null, aborting AndroidPeripheralServer::startAdvertisement()...");
            return;
        }

        m_bleAdvertiser.stopAdvertising(m_advertiseCallback);
        m_btGattServer.clearServices();

        // Connectable so centrals can open the GATT link; a timeout of 0 keeps advertising until
        // stopAdvertising is called.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();


        AdvertiseData.Builder builder = new AdvertiseData.Builder()
                .setIncludeDeviceName(true) 
                .setIncludeTxPowerLevel(false);

        Log.d(TAG, "Initializing services: " + m_listBtGattServices.size());

        m_btGattServer.clearServices();

        for (BluetoothGattService gattService : m_listBtGattServices) {
            Log.d(TAG, "Service: " + gattService.getUuid().toString());
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                Log.d(TAG, "Characteristic: " + gattCharacteristic.getUuid().toString());
                for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
                    Log.d(TAG, "Descriptor: " + gattDescriptor.getUuid().toString());
                }
            }
            // Every stored service UUID goes into the advertising data, in list order.
            builder.addServiceUuid(new ParcelUuid(gattService.getUuid()));
        }
        // A service is refused while another one is pending, so only the first is added here and
        // onServiceAdded adds each next one.
        if (!m_listBtGattServices.isEmpty())
            m_btGattServer.addService(m_listBtGattServices.get(0));

        AdvertiseData data = builder.build();

        m_bleAdvertiser.startAdvertising(settings, data, m_advertiseCallback);
    }

    @SuppressLint("MissingPermission")
    public void stopAdvertisement() {
        if (m_bleAdvertiser == null) {
            Log.w(TAG, "Failed to create advertiser");
            return;
        }
        m_bleAdvertiser.stopAdvertising(m_advertiseCallback);
        // Cleared, so a second call only logs a warning; startAdvertisement fetches a new
        // advertiser each time.
        m_bleAdvertiser = null;
    }

    /**
     * Does nothing while the adapter is off, and the receiver calls it again on STATE_ON if
     * services are stored. Each successful call opens a new server and runs startAdvertisement,
     * which registers all stored services again.
     */
    public void startServer() {
        if (canStartServer()) {

            // A server still open from an earlier start is closed before it is replaced.
            if (m_btGattServer != null)
                m_btGattServer.close();
            m_btGattServer = m_bluetoothManager.openGattServer(m_appActivity, m_gattServerCallback);

            startAdvertisement();
        }
    }

    /**
     * Clearing the stored services also keeps the STATE_ON handler from restarting the server.
     * Advertising is stopped even when no server is open.
     */
    @SuppressLint("MissingPermission")
    public void stopServer() {
        stopAdvertisement();

        m_listBtGattServices.clear();

        if (m_btGattServer == null) {
            Log.w(TAG, "Gatt Server is null, aborting AndroidPeripheralServer::stopServer()...");
            return;
        }
        m_btGattServer.clearServices();
        m_btGattServer.close();
        m_btGattServer = null;
    }


    /**
     * Answers a request stored by a server callback. requestTypeIndex is a RequestType ordinal and
     * must match the stored type; for reads and descriptor writes, requestUUID must also match the
     * stored attribute. The reply is the payload slice that starts at the stored offset and is at
     * most m_mtu bytes long.
     */
    @SuppressLint("MissingPermission")
    public void sendResponse(int requestId, UUID requestUUID, int requestTypeIndex, byte[] payload) {
        Log.d (TAG, "sendResponse called");

        if (requestTypeIndex < 0 || requestTypeIndex >= RequestType.values().length) {
            Log.e (TAG, "Invalid RequestType given, aborting sendResponse()");
            return;
        }

        RequestType currentRequestType = RequestType.values()[requestTypeIndex];
        Log.d(TAG, currentRequestType.toString());

        Request request;
        // The entry is taken out under the lock before any check, so each requestId can be
        // answered at most once; the early returns for a type or UUID mismatch also leave it
        // removed.
        synchronized(m_requestMap) {
            request = m_requestMap.get(requestId);

            m_requestMap.remove(requestId);
        }

        if (request == null) {
            Log.e (TAG, "Request not found, aborting sendResponse()");
            return;
        }

        Log.d (TAG, "Request: " +  request.requestId + " " + request.type + " " + requestId);
        Log.d (TAG, "RequestType: " +  currentRequestType + " " + request.type);

        if (currentRequestType != request.type) {
            return;
        }

        switch (currentRequestType) {
            case ReadCharacteristic:
                Log.d (TAG, "UUIDs " + requestUUID + " " + request.characteristic.getUuid() );
                if (!request.characteristic.getUuid().equals(requestUUID)) {
                    Log.w (TAG, "UUIDs are not the same");
                    return;
                }
                // For a characteristic read, the value is stored on the characteristic as well as
                // sent.
                request.characteristic.setValue(payload);
                break;
            case WriteCharacteristic:
                break;
            case ReadDescriptor:
            case WriteDescriptor:
                Log.d (TAG, "UUIDs" + requestUUID + " " + request.descriptor.getUuid());
                if (!request.descriptor.getUuid().equals(requestUUID)) {
                    Log.w (TAG, "UUIDs are not the same");
                    return;
                }
                request.descriptor.setValue(payload);
                break;
            default:
                Log.e (TAG, "Invalid RequestType given. aborting");
                return;
        }

        Log.d(TAG, "Payload:");
        Log.d(TAG, new String(payload));
        Log.d(TAG, "Payload size: " + payload.length);
        Log.d(TAG, "MTU: " + m_mtu);
        Log.d(TAG, "Offset: " + request.offset);
        // An offset equal to the payload length is accepted and gives an empty slice, which ends a
        // long read. A larger or negative offset gets GATT_INVALID_OFFSET with no data.
        if (request.offset < 0 || request.offset > payload.length) {
            Log.e(TAG, "Invalid offset " + request.offset + " for payload size " + payload.length);
            try {
                m_btGattServer.sendResponse(request.device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, request.offset, null);
            } catch (Exception e) {
                Log.e(TAG, "Exception during sendResponse(): " + e.getMessage());
                e.printStackTrace();
            }
            return;
        }
        // Send at most one MTU worth of data starting at the requested offset
        byte[] responseData = Arrays.copyOfRange(payload, request.offset, Math.min(request.offset + m_mtu, payload.length));

        try {
            // Example with m_mtu 20 and a 50-byte payload: offset 0 sends bytes 0 to 19, offset 40
            // sends bytes 40 to 49, and offset 50 sends nothing.
            m_btGattServer.sendResponse(request.device, requestId, BluetoothGatt.GATT_SUCCESS, request.offset, responseData);
        } catch (Exception e) {
            Log.e(TAG, "Exception during sendResponse(): " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Sends payload as a notification (confirm false) to each device in m_registeredDevices,
     * looking up the characteristic and setting its value again for each device. Any exception,
     * such as an unknown service UUID or no open server, is logged and ends the loop for the
     * remaining devices. With no connected devices nothing happens.
     */
    @SuppressLint("MissingPermission")
    public void writeToCharacteristicNotify(UUID serviceUUID, UUID characteristicUUID, byte[] payload) {
        Log.d (TAG, "writeToCharacteristicNotify called ->" + characteristicUUID.toString());
        try {
            for (BluetoothDevice device : m_registeredDevices) {
                BluetoothGattCharacteristic characteristic = m_btGattServer.getService(serviceUUID).getCharacteristic(characteristicUUID);
                characteristic.setValue(payload);
                m_btGattServer.notifyCharacteristicChanged(device, characteristic, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during writeToCharacteristicNotify(): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The only condition for starting is that the adapter is enabled; LE support is not checked
     * here.
     */
    private boolean canStartServer() {
        return m_bluetoothAdapter.isEnabled();
    }

    /**
     * Returns false when there is no adapter or the package manager reports no Bluetooth LE
     * feature, and true otherwise.
     */
    private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) 
    {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Bluetooth is not supported");
            return false;
        }

        if (!m_appActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG, "Bluetooth LE is not supported" );
            return false;
        }

        return true;
    }

    /**
     * Needs an open server, because the server is closed here with no null check. It stops
     * advertising, drops the server and disables the adapter with bRestartBluetooth set. The
     * STATE_OFF handler turns the adapter on again, and STATE_ON reopens the server with the
     * stored services.
     */
    public void restartBluetooth() {
        Log.e(TAG, "restartBluetooth");
        bRestartBluetooth = true;
        stopAdvertisement();
        m_btGattServer.clearServices();
        m_btGattServer.close();
        m_btGattServer = null;
        m_bluetoothAdapter.disable();     
    }

    /**
     * Implemented in native code. Each request hook receives the requestId that the native side
     * must pass back to sendResponse, together with the matching RequestType ordinal and the
     * attribute UUID.
     */
    native private static void characteristicReadRequested(int requestId, String uuid);

    native private static void characteristicWriteRequested(int requestId, String uuid, int offset, byte[] value);

    native private static void descriptorReadRequested(int requestId, String uuid);

    native private static void descriptorWriteRequested(int requestId, String uuid, byte[] value);

    /**
     * Receives a ConnectionStatus ordinal, 0 for Disconnected and 1 for Connected.
     */
    native private static void connectionStateChanged(int connectionState);

    /**
     * Receives the payload bytes per response, the negotiated MTU minus 3.
     */
    native private static void mtuChanged(int mtu);

}
