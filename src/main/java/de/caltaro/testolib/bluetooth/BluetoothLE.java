package de.caltaro.testolib.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Manage and use Bluetooth low energy devices from Java code.
 */
public class BluetoothLE {
    /**
     * Options added through setOption are passed to every BleDevice built in
     * createAndConnectLeDevice.
     */
    private final HashSet<String> m_setOptions;
    /**
     * Keyed by device address. Every access synchronizes on this map. When both maps are locked,
     * this one is taken first and m_mapDiscoveredDevices second; no path nests them the other way
     * round.
     */
    private final HashMap<String, BleDevice> m_mapConnectedDevices;
    private final Logging log;
    private final Context m_appContext;
    /**
     * True only between a startScan that found a scanner and the next stopScan.
     */
    private boolean m_bBtLeScanRunning;
    private boolean m_bScanSchedulerActive;
    private Handler m_handler;
    /**
     * Set once the enable dialog has been started. Cleared only when the adapter reports off or
     * turning off, so the dialog is shown at most once per off period.
     */
    private boolean m_bBtActivationAsked;
    private BluetoothAdapter m_btAdapter;
    private BluetoothLeScanner m_btScanner;
    private ScanCallback m_scanCallback;
    /**
     * Keyed by device address. Entries older than SCAN_TIMEOUT are dropped on read, and an entry
     * is removed when a connection is created from it.
     */
    private final HashMap<String, ScanResult> m_mapDiscoveredDevices;

    public BluetoothLE() throws Exception {

        m_setOptions = new HashSet<>();
        m_mapConnectedDevices = new HashMap<>();
        log = new Logging(Logging.LOG_CAT_DEBUG);
        m_bBtLeScanRunning = false;
        m_bScanSchedulerActive = false;
        m_bBtActivationAsked = false;
        m_mapDiscoveredDevices = new HashMap<>();

        // The constructor takes no Context, so the application is fetched by reflection.
        try {
            Application application = getApplicationUsingReflection();
            m_appContext = application.getApplicationContext();
        } catch (Exception e) {
            String logText = "Unexpected exception in getting application context, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
            // Rethrowing is required: m_appContext is final and must be assigned before the
            // constructor can finish.
            throw e;
        }

        // Bound to the main looper, so the scan scheduler runnables always run on the main thread.
        m_handler = new Handler(m_appContext.getMainLooper());
        final BluetoothManager bluetoothManager = (BluetoothManager) m_appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // If no BluetoothManager is returned, the adapter and scanner stay null and all scan calls
        // do nothing.
        initAdapter(bluetoothManager);

        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                // Connected devices are dropped only if a scan was flagged as
                                // running; otherwise their entries survive the off state.
                                if (m_bBtLeScanRunning) {
                                    log.w(TAG, "ACTION_STATE_CHANGED is STATE_TURNING_OFF or STATE_OFF, stop scan and clear hashmap holding connected devices");
                                    stopScan();
                                    synchronized (m_mapConnectedDevices) {
                                        m_mapConnectedDevices.clear();
                                    }
                                }
                                // Lets enableBluetooth show the request dialog again after the
                                // next switch-off.
                                m_bBtActivationAsked = false;
                                break;
                            case BluetoothAdapter.STATE_ON:
                                final BluetoothManager bluetoothManager = (BluetoothManager) m_appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                                // The scanner must be fetched again, because getBluetoothLeScanner
                                // returns null while Bluetooth is off.
                                initAdapter(bluetoothManager);
                                // This also starts scanning after Bluetooth is switched on if no
                                // scan was running before. stopScan clears the scheduler flag, so
                                // startScan posts a fresh restart timer.
                                if (!m_bBtLeScanRunning) {
                                    log.w(TAG, "ACTION_STATE_CHANGED is STATE_ON restarting BleScan");
                                    stopScan();
                                    startScan();
                                }
                                break;
                            default:
                                log.w(TAG, "Bluetooth ACTION_STATE_CHANGED state changed intent:" + intent.toString() + state);
                        }
                    }
                } catch (Exception e) {
                    String logText = "Unexpected exception in ble code, see stacktrace: ";
                    log.e(TAG, logText);
                    e.printStackTrace();
                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        m_appContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Returns true if Bluetooth is available on the device
     */
    public boolean isBluetoothAvailable() {
        // This means only that an adapter was obtained, not that it is switched on.
        return (m_btAdapter != null);
    }

    /**
     * Returns true if Bluetooth is enabled on the device
     */
    public boolean isBluetoothEnabled() {
        try {
            boolean bReturnValue = false;
            if (isBluetoothAvailable()) {
                bReturnValue = m_btAdapter.isEnabled();
            }
            return bReturnValue;
        } catch (Exception e) {
            String logText = "isBluetoothEnabled: Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if the user was asked to enable Bluetooth
     */
    public boolean isBluetoothEnablingWithUserInteraction() {
        return m_bBtActivationAsked;
    }

    /**
     * Tries to enable Bluetooth on the device. Shows a dialog for the user asking the user for permission
     */
    public void enableBluetooth() {
        // Returns at once after the dialog has been shown, until a state change resets the flag.
        try {
            try {
                if (m_bBtActivationAsked) {
                    return;
                }
                if (m_btAdapter != null) {
                    m_btAdapter.isEnabled();
                }
            } catch (Exception e) {
                log.w(TAG, "couldn't enable bluetooth, try with activity BluetoothAdapter.ACTION_REQUEST_ENABLE");
                e.printStackTrace();
            }
            if ((m_btAdapter != null) && (!m_btAdapter.isEnabled()) && (!m_bBtActivationAsked)) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an Activity.
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_appContext.startActivity(enableBtIntent);
                // Set only after startActivity returns. If it throws, the flag stays false and a
                // later call tries again.
                m_bBtActivationAsked = true;
            }
        } catch (Exception e2) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e2.printStackTrace();
        }
    }

    /**
     * set a certain option.
     *
     * @param strOption the option to be set.
     */
    public void setOption(String strOption) {
        try {
            // Duplicates are ignored because this is a set.
            m_setOptions.add(strOption);
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * periodically interrupt the current scan and start a new one again.
     */
    private void startScanScheduler() {
        // The runnable fires once. stopScan clears the scheduler flag, so the following startScan
        // posts the next runnable. The scan is therefore restarted every 10000 ms for as long as
        // scanning continues.
        m_handler.postDelayed(new Runnable() {
            public void run() {
                // interrupt the current scan and start a new one again
                stopScan();
                startScan();
            }
        }, SCAN_SCHEDULER_INTERVAL);
        m_bScanSchedulerActive = true;
    }

    /**
     * stop the scheduler that periodically interrupts the current scan and starts a new one again
     */
    private void stopScanScheduler() {
        // A null token removes every pending callback on this handler, which here are only the
        // scheduler runnables.
        m_handler.removeCallbacksAndMessages(null);
        m_bScanSchedulerActive = false;
    }

    /**
     * Starts scanning for Bluetooth LE devices. The scan results are consumed by the ScanCallback.
     */
    public void startScan() {
        // Does nothing while the scanner is null, that is, with no adapter or with Bluetooth off.
        try {
            if (m_btScanner != null) {
                if (!m_bScanSchedulerActive) {
                    startScanScheduler();
                }
                m_bBtLeScanRunning = true;
                // A single empty ScanFilter matches every device. Filtering by name happens in
                // onBtScanResult.
                List<ScanFilter> filters = new ArrayList<>();
                ScanFilter.Builder builder = new ScanFilter.Builder();
                filters.add(builder.build());

                ScanSettings.Builder sBuilder = new ScanSettings.Builder();
                sBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                ScanSettings scanSettings = sBuilder.build();
                m_btScanner.startScan(filters, scanSettings, m_scanCallback);
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Stops an ongoing Bluetooth LE device scan.
     */
    public void stopScan() {
        try {
            // The scheduler is stopped only when a scanner exists.
            if (m_btScanner != null) {
                m_bBtLeScanRunning = false;
                stopScanScheduler();
                m_btScanner.stopScan(m_scanCallback);
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Returns the connectable Bluetooth LE devices as a list of formatted strings.
     *
     * @return the connectable Bluetooth LE devices as a list of formatted strings.
     */
    public String[] getDiscoveredDevices() {
        // Each entry has the form "name;address" followed by ";uuid" for each stored service UUID.
        // With two UUIDs that gives four fields. If an exception occurs, the entries collected so
        // far are returned.
        Vector<String> listDevices = new Vector<>();
        try {
            // remove too old entries
            cleanUpScanResults();

            // add the currently available entries
            synchronized (m_mapDiscoveredDevices) {
                Collection<ScanResult> values = m_mapDiscoveredDevices.values();
                for (ScanResult scanResult : values) {
                    String strDeviceInfo;
                    // The name is never null or empty here, because onBtScanResult stores only
                    // named devices.
                    strDeviceInfo = scanResult.device().getName() + ';' + scanResult.device().getAddress();
                    List<ParcelUuid> uuids = scanResult.getUuids();
                    if (uuids != null) {
                        for (ParcelUuid uuid : uuids) {
                            String strUuid = uuid.toString();
                            strDeviceInfo = strDeviceInfo + ';' + strUuid;
                        }
                    }
                    listDevices.add(strDeviceInfo);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return listDevices.toArray(new String[0]);
    }

    /**
     * Connects to the given GATT server.
     * <p>
     * Connect is an asynchronous operation. Once the connection has been completed, the onConnectionStateChange()
     * callback of BluetoothGattCallback will be triggered
     *
     * @param address     GATT device MAC address
     * @param bAutoConnect Whether to directly connect to the device or to automatically connect as soon as the device
     *                    becomes available
     */
    public void connect(String address, boolean bAutoConnect) {
        try {
            if (m_btAdapter != null) {
                // cancelDiscovery stops classic device discovery only. It does not stop the LE
                // scan started by startScan.
                m_btAdapter.cancelDiscovery();
            }
            // Holding this lock while createAndConnectLeDevice takes m_mapDiscoveredDevices keeps
            // the lock order connected first, discovered second.
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    device.connect(bAutoConnect);
                } else {
                    // A new connection is made only for an address still in the discovered list.
                    // Any other unknown address is ignored.
                    createAndConnectLeDevice(address, bAutoConnect);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Tries to cancel connecting to the given GATT server.
     *
     * @param address GATT device MAC address
     */
    public void cancelConnect(String address) {
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    device.cancelConnect();
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Disconnects from the given GATT server.
     * <p>
     * Disconnect is an asynchronous operation. Once the disconnection has been completed, the onConnectionStateChange()
     * callback of BluetoothGattCallback will be triggered
     *
     * @param address GATT device MAC address
     */
    public void disconnect(String address) {
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    device.disconnect();
                    // The entry is removed right after the disconnect request. Until the
                    // asynchronous disconnect completes, queries for this address already return
                    // their defaults.
                    m_mapConnectedDevices.remove(address);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }


    /**
     * Returns true if the given GATT server is currently connecting.
     *
     * @param address GATT device MAC address
     * @return true if this device is currently connecting.
     */
    public boolean isConnecting(String address) {
        boolean bIsConnecting = false;
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    bIsConnecting = device.isConnecting();
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return bIsConnecting;
    }

    /**
     * Returns true if the given GATT server is connected and its services are discovered.
     *
     * @param address GATT device MAC address
     * @return true if this device is connected.
     */
    public boolean isConnected(String address) {
        // Reports true only once the link is up and service discovery has finished.
        boolean bIsConnected = false;
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    bIsConnected = device.isConnected();
                    if (bIsConnected) {
                        bIsConnected = device.servicesDiscovered();
                    }
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return bIsConnected;
    }

    /**
     * Returns the MTU size that was set for the communication with the associated device.
     *
     * @param address GATT device MAC address
     * @return the MTU size that was set for the given GATT service.
     */
    public int getMtuSize(String address) {
        // 20 is the payload left from the default 23-byte ATT MTU after its 3-byte header. It is
        // returned for unknown addresses and on errors.
        final int MIN_MTU_SIZE = 20;
        int mtuSize = MIN_MTU_SIZE;
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    mtuSize = device.getMtuSize();
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return mtuSize;
    }

    /**
     * Set the MTU size that was set for the communication with the associated device.
     *
     * @param address GATT device MAC address
     * @param mtuSize used MTU size
     * @param bUseMtu only use the MTU size if this is set to true.
     */
    public void setMtuSize(String address, int mtuSize, boolean bUseMtu) {
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    device.setMtuSize(mtuSize, bUseMtu);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Set mode for a characteristic
     *
     * @param address        GATT device MAC address
     * @param serviceUuid    UUID string of the service
     * @param characteristicUuid UUID string of the characteristic
     * @param nMode              characteristic mode to be set
     */
    public void setCharacteristicMode(String address, String serviceUuid, String characteristicUuid, int nMode) {
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    device.setCharacteristicMode(serviceUuid, characteristicUuid, nMode);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Write data to a Gatt characteristic
     *
     * @param address        GATT device MAC address
     * @param serviceUuid    UUID string of the service
     * @param characteristicUuid UUID string of the characteristic
     * @param buffer             the data that shall be written
     * @param bNoResponse        flag if a write with response shall be asked from the device or not
     */
    public void write(String address, String serviceUuid, String characteristicUuid, byte[] buffer, boolean bNoResponse) {
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    device.write(serviceUuid, characteristicUuid, buffer, !bNoResponse);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * read notified data from a characteristic.
     *
     * @param address Device MAC address
     * @return the read data from the characteristic
     */
    public byte[] readNotificationData(String address, String notificationUuid, @SuppressWarnings("SameParameterValue") int size) {
        // An empty array, never null, is returned for an unknown address or on error.
        byte[] bReturnValue = new byte[0];
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    bReturnValue = device.readNotificationData(notificationUuid, size);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return bReturnValue;
    }

    /**
     * read data from a characteristic.
     *
     * @param address        Device MAC address
     * @param servicesUuid   UUID string of the service
     * @param characteristicUuid UUID string of the characteristic
     * @return the read data from the characteristic
     */
    public byte[] readDataFromCharacteristic(String address, 
            String servicesUuid, 
            String characteristicUuid, 
            @SuppressWarnings("SameParameterValue") int size) {
        // An empty array, never null, is returned for an unknown address or on error.
        byte[] bReturnValue = new byte[0];
        try {
            synchronized (m_mapConnectedDevices) {
                BleDevice device = m_mapConnectedDevices.get(address);
                if (device != null) {
                    bReturnValue = device.readDataFromCharacteristic(servicesUuid, characteristicUuid, size);
                }
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
        return bReturnValue;
    }

    /**
     * removes a device from the list of connectable devices
     *
     * @param address device address.
     */
    public void eraseFromConnectableDevicesList(String address) {
        try {
            synchronized (m_mapDiscoveredDevices) {
                // Affects only the discovered list; a connected device for this address stays
                // connected.
                m_mapDiscoveredDevices.remove(address);
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Clear the internal map used for all discovered devices.
     */
    public void clearConnectableDevices() {
        try {
            synchronized (m_mapDiscoveredDevices) {
                m_mapDiscoveredDevices.clear();
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * initialize the android bluetooth adapter
     *
     * @param bluetoothManager the android bluetooth manager.
     */
    private void initAdapter(BluetoothManager bluetoothManager) {
        try {
            if (bluetoothManager != null) {
                m_btAdapter = bluetoothManager.getAdapter();
                m_btScanner = m_btAdapter.getBluetoothLeScanner();
                // The callback is created once and kept across re-initialization, so stopScan
                // passes the same instance that startScan registered.
                if (m_scanCallback == null) {
                    m_scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                            try {
                                onBtScanResult(callbackType, result);
                            } catch (Exception e) {
                                String logText = "Unexpected exception in ble code, see stacktrace: ";
                                log.e(TAG, logText);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            log.e(TAG, "Bluetooth scan failed: " + errorCode);
                        }
                    };
                }
            } else {
                log.e(TAG, "BluetoothManager is null");
            }
        } catch (Exception e) {
            String logText = "Unexpected exception in ble code, see stacktrace: ";
            log.e(TAG, logText);
            e.printStackTrace();
        }
    }

    /**
     * Creates a new devices and connects it to its GATT Server.
     */
    private void createAndConnectLeDevice(String address, boolean bAutoConnect) {
        // The caller holds m_mapConnectedDevices, so the later lock on it here is reentrant.
        BluetoothDevice device = null;
        synchronized (m_mapDiscoveredDevices) {
            ScanResult scanResult = m_mapDiscoveredDevices.get(address);
            if (scanResult != null) {
                device = scanResult.device();
                // Removed so that a device being connected no longer appears in
                // getDiscoveredDevices.
                m_mapDiscoveredDevices.remove(address);
            }
        }
        // connect to the Bluetooth gatt roots only if in list of scanned devices
        if (device != null) {
            BleDevice leDevice;
            leDevice = new BleDevice(m_appContext, device, m_setOptions);
            leDevice.connect(bAutoConnect);
            synchronized (m_mapConnectedDevices) {
                m_mapConnectedDevices.put(address, leDevice);
            }
        }
    }

    /**
     * Wall-clock milliseconds, the same source as the stored scan timestamps.
     */
    private Long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Remove too old scan entries
     */
    private void cleanUpScanResults() {
        // Addresses are collected first and removed afterwards, because removing from the map
        // while iterating values() would throw ConcurrentModificationException.
        Vector<String> obsoleteEntries = new Vector<>();
        synchronized (m_mapDiscoveredDevices) {
            Collection<ScanResult> values = m_mapDiscoveredDevices.values();
            for (ScanResult scanResult : values) {
                // The comparison is strict. With SCAN_TIMEOUT 30000, an entry aged 30000 ms is
                // kept and one aged 30001 ms is removed.
                if ((getCurrentTimeStamp() - scanResult.timeStamp()) > SCAN_TIMEOUT)
                    obsoleteEntries.add(scanResult.device().getAddress());
            }
            for (String obsoleteEntry : obsoleteEntries) {
                m_mapDiscoveredDevices.remove(obsoleteEntry);
            }
        }
    }

    /**
     * Callback Method for bluetooth BLE scans
     *
     * @param callbackType the bluetooth scan config that was used.
     * @param scanResult   the scan result including the BLE device.
     */
    public void onBtScanResult(int callbackType, android.bluetooth.le.ScanResult scanResult) {
        final BluetoothDevice device = scanResult.getDevice();
        if (device == null) {
            return;
        }
        // skip devices that are still connected, drop the ones that are not connected any more
        String address = device.getAddress();
        synchronized (m_mapConnectedDevices) {
            // A stored device that is neither connected nor connecting is dropped, so the next
            // connect builds a fresh BleDevice from the discovered entry added below.
            if (m_mapConnectedDevices.containsKey(address)) {
                BleDevice bleDevice = m_mapConnectedDevices.get(address);
                if (bleDevice != null && (bleDevice.isConnected() || bleDevice.isConnecting())) {
                    log.d(TAG, "Discovered LE device which is already connected: " + device.getName() + device.getAddress());
                    return;
                } else {
                    log.d(TAG, "Remove device that is not connected any more: " + device.getName() + device.getAddress());
                    m_mapConnectedDevices.remove(address);
                }
            }
        }
        synchronized (m_mapDiscoveredDevices) {
            final String strDeviceName = device.getName();
            final List<ParcelUuid> listUuids = scanResult.getScanRecord().getServiceUuids();
            // ignore devices with unknown names
            if ((strDeviceName != null) && (!strDeviceName.isEmpty())) {
                // Replaces any earlier entry for the address, which refreshes its timestamp.
                m_mapDiscoveredDevices.put(device.getAddress(), new ScanResult(device, getCurrentTimeStamp(), listUuids));
                log.d(TAG, "Discovered LE Device: " + strDeviceName);
            }
        }
    }

    /**
     * Get the application using reflection.
     *
     * @return the application object
     * @throws Exception in case of exceptions.
     */
    private static Application getApplicationUsingReflection() throws Exception {
        // getInitialApplication is static, so it is invoked with a null target. Any failure
        // propagates to the constructor.
        return (Application) Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication").invoke(null, (Object[]) null);
    }

    /**
     * With the 10000 ms restart interval, a device seen once stays listed across about three scan
     * restarts.
     */
    private static final int SCAN_TIMEOUT = 30000; // time in ms to take a scan result into account
    private static final int SCAN_SCHEDULER_INTERVAL = 10000; // time in ms to restart scan
    private static final String TAG = "BluetoothLe";
}
