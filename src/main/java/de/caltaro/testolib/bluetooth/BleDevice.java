/*
 * Keeps one GATT connection to a Bluetooth Low Energy peripheral and runs characteristic reads,
 * characteristic writes and descriptor writes one at a time from a shared job queue. Callers queue
 * jobs through write, readDataFromCharacteristic and setCharacteristicMode. The Android GATT
 * callback clears the in-flight flag and starts the next job, and it appends incoming notification
 * and read bytes to per-characteristic buffers that callers drain later. A caller is expected to
 * connect, poll servicesDiscovered until it turns true, and only then queue jobs, because jobs
 * look up services on the live GATT object. Flags and buffers are shared between caller threads
 * and callback threads.
 */
package de.caltaro.testolib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class BleDevice {
    private static final String TAG = "BleDevice";

    /**
     * Smallest usable payload: the 23-byte default ATT MTU minus the 3-byte ATT header.
     */
    public static final int m_nMinMtuSize = 20;

    private static final String OPTION_USE_HIGH_PRIORITY_CONNECTION = "useHighPriorityConnection";
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to switch
     * notifications or indications on the peripheral.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Total number of connectGatt attempts per connect call. Tries 1, 2 and 3 each get a retry on
     * disconnect until the count reaches 3.
     */
    private static final int m_nNumMaxConnectRetries = 3;

    private final BluetoothDevice m_device;
    private final Context m_applicationContext;
    private final Set<String> m_setOptions;

    /**
     * Null while no connection attempt is open. It is set by connectGatt and cleared on disconnect
     * or cancel.
     */
    private BluetoothGatt m_gatt = null;

    /**
     * True from connect until the link comes up, the retries run out or cancelConnect is called.
     * While it is true, further connect calls are ignored.
     */
    private final AtomicBoolean m_bConnectInProgress = new AtomicBoolean(false);
    private int m_nNumCurrentConnectTries = 0;
    /**
     * Usable payload size, already reduced by the 3-byte ATT header when it comes from
     * onMtuChanged.
     */
    private int m_nMtu = m_nMinMtuSize;

    private final AtomicBoolean m_bReadWriteInProgress = new AtomicBoolean(false);
    /**
     * FIFO of pending jobs, guarded by its own monitor because both callers and GATT callbacks
     * touch it.
     */
    private final LinkedList<ReadWriteJob> m_lstReadWriteJobs = new LinkedList<>();
    /**
     * Bytes from notifications or indications, appended per characteristic UUID and drained by
     * readNotificationData. Keys carry no service UUID, so equal characteristic UUIDs in different
     * services share a buffer.
     */
    private final HashMap<String, LinkedList<Byte>> m_mapNotificationData = new HashMap<>();
    /**
     * Bytes returned by characteristic reads, keyed and drained the same way as the notification
     * buffer.
     */
    private final HashMap<String, LinkedList<Byte>> m_mapCharacteristicReadData = new HashMap<>();
    private boolean m_bServicesDiscovered = false;
    /**
     * Last BluetoothProfile state reported by the GATT callback, or reset to disconnected by
     * cancelConnect.
     */
    private final AtomicInteger m_nConnectionStatus = new AtomicInteger(BluetoothProfile.STATE_DISCONNECTED);

    private final Logging log = new Logging(Logging.LOG_CAT_WARNING);

    /**
     * Mode values accepted by setCharacteristicMode.
     */
    private static class Notifications
    {
        public static final int Disable = 0;
        public static final int EnableNotification = 1;
        public static final int EnableIndication = 2;
    }

    /**
     * Used only as monitors: setMtuSize and setCharacteristicMode wait on them with a one-second
     * timeout, and the matching callbacks wake them.
     */
    private final AtomicBoolean m_bMtuReceived = new AtomicBoolean(false);
    private final AtomicBoolean m_bDescriptorReceived = new AtomicBoolean(false);

    /**
     * Runs on the Bluetooth stack's callback thread, not on the thread that queued the job.
     */
    private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            log.d(TAG, "onConnectionStateChange: status " + status + " newState " + newState);
            // A repeated CONNECTED report is ignored, so service discovery is not restarted and
            // the discovered flag is not cleared on an already open link.
            if (BluetoothProfile.STATE_CONNECTED == m_nConnectionStatus.get() && BluetoothProfile.STATE_CONNECTED == newState) {
                return;
            }
            m_nConnectionStatus.set(newState);
            handleConnectionState(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            log.d(TAG, "onServicesDiscovered: status " + status);
            // The status is not checked, so a failed discovery also marks services as discovered.
            m_bServicesDiscovered = true;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            log.d(TAG, "onCharacteristicRead: status " + status);
            try {
                // A null value makes the byte loop throw NullPointerException, which is caught
                // here so the queue still moves on below.
                storeCharacteristicReadData(characteristic.getUuid().toString(), characteristic.getValue());
            } catch (NullPointerException ex) {
                log.e(TAG, "Storing characteristic read data failed");
            }
            // Releasing the flag before triggering lets the next queued job start from this
            // callback.
            m_bReadWriteInProgress.set(false);
            triggerReadWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            log.d(TAG, "onCharacteristicWrite: status " + status);
            m_bReadWriteInProgress.set(false);
            triggerReadWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            try {
                byte[] buffer = characteristic.getValue();
                // A null value throws on buffer.length before anything is stored, and the
                // exception is caught below.
                log.d(TAG, "onCharacteristicChanged: " + characteristic.getUuid().toString() + " length: " + buffer.length);
                storeNotificationData(characteristic.getUuid().toString(), buffer);
            } catch (NullPointerException ex) {
                log.e(TAG, "Storing notification data failed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Wakes setCharacteristicMode, which blocks after queueing the descriptor write.
            synchronized (m_bDescriptorReceived) {
                m_bDescriptorReceived.notifyAll();
            }
            m_bReadWriteInProgress.set(false);
            log.d(TAG, "onDescriptorWrite: status " + status);
            triggerReadWrite();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int nMtu, int status)
        {
            // The stack reports the full ATT MTU. For example, 247 is stored as 244 payload bytes
            // after the 3-byte header is removed.
            log.d(TAG, "onMtuChanged from " + m_nMtu + " to " + (nMtu - 3));
            m_nMtu = nMtu - 3;
            synchronized (m_bMtuReceived) {
                m_bMtuReceived.notifyAll();
            }
        }
    };

    BleDevice(Context applicationContext, BluetoothDevice device, HashSet<String> options)
    {
        m_applicationContext = applicationContext;
        m_device = device;
        m_setOptions = options;
    }

    /**
     * Callers should wait for true before queueing jobs, since jobs resolve services on m_gatt.
     */
    boolean servicesDiscovered()
    {
        return m_bServicesDiscovered;
    }

    void startBonding()
    {
        // createBond returns false when bonding could not start, for example when the device is
        // already bonded. The connection proceeds either way.
        if (m_device.createBond()) {
            log.d(TAG, "Bonding was started");
        } else {
            log.d(TAG, "Bonding was not started or already bonded");
        }
    }

    /**
     * A second call while a connect is pending does nothing, including no second bonding request.
     */
    void connect(boolean bonding)
    {
        if (!m_bConnectInProgress.get()) {
            if (bonding) {
                startBonding();
            }
            m_bConnectInProgress.set(true);
            connectGatt();
        }
    }

    /**
     * Stops pending retries by clearing the in-progress flag and the try counter before closing,
     * so no later disconnect callback reconnects.
     */
    void cancelConnect()
    {
        m_bConnectInProgress.set(false);
        m_bServicesDiscovered = false;
        m_nNumCurrentConnectTries = 0;
        if (m_gatt != null) {
            try {
                m_gatt.close();
            } catch (Exception ex) {
                log.w(TAG, "Exception occured while trying to close connection: " + ex.getMessage());
            }
            m_gatt = null;
        }
        // A closed GATT object reports nothing more, so the state is reset here.
        m_nConnectionStatus.set(BluetoothProfile.STATE_DISCONNECTED);
    }

    void disconnect()
    {
        // Only closes the GATT object. The connection state and the connect flag are left as they
        // are.
        if (m_gatt != null) {
            m_gatt.close();
            m_bServicesDiscovered = false;
        }
    }

    boolean isConnecting()
    {
        // Because && binds tighter than ||, this is true while a connect is pending, or while the
        // link is up but discovery has not finished.
        return m_bConnectInProgress.get() || !m_bServicesDiscovered && (m_nConnectionStatus.get() == BluetoothProfile.STATE_CONNECTED);
    }

    boolean isConnected()
    {
        return m_nConnectionStatus.get() == BluetoothProfile.STATE_CONNECTED;
    }

    int getMtuSize()
    {
        return m_nMtu;
    }

    /**
     * With request set, m_gatt must already exist. The new size arrives asynchronously through
     * onMtuChanged, and this call returns after that callback or after one second, whichever comes
     * first.
     */
    void setMtuSize(int nMtuSize, boolean request)
    {
        if (request) {
            log.d(TAG, "request new mtu size " + nMtuSize);
            m_gatt.requestMtu(nMtuSize);
            try {
                synchronized (m_bMtuReceived) {
                    // On timeout m_nMtu simply keeps its old value.
                    m_bMtuReceived.wait(1000);
                }
            } catch (Exception ex) {
                log.d(TAG, "Exception waiting on response of mtu");
            }
        } else {
            log.d(TAG, "set mtu directly size " + nMtuSize);
            m_nMtu = nMtuSize;
        }
    }

    /**
     * nMode 1 writes the notification value and 2 the indication value. Any other value writes the
     * disable value, but only 0 also turns off local delivery through bUseNotifications.
     */
    void setCharacteristicMode(String strServiceUuid, String strCharacteristicUuid, int nMode)
    {
        log.d(TAG, "setCharacteristicMode");
        byte[] buffer = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (Notifications.EnableNotification == nMode) {
            buffer = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }
        if (Notifications.EnableIndication == nMode) {
            buffer = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }

        boolean bUseNotifications = !(Notifications.Disable == nMode);

        // The descriptor UUID travels with the job, and executeWrite looks it up under the
        // characteristic.
        WriteData writeData = new WriteData(CLIENT_CHARACTERISTIC_CONFIG, buffer, bUseNotifications);
        final ReadWriteJob job = new ReadWriteJob(0, strServiceUuid, strCharacteristicUuid, writeData);
        queueReadWriteJob(job);

        triggerReadWrite();

        // Blocks the caller for up to one second until onDescriptorWrite fires, so enabling
        // several characteristics in a row happens in order.
        try {
            synchronized (m_bDescriptorReceived) {
                m_bDescriptorReceived.wait(1000);
            }
        } catch (Exception ex) {
            log.d(TAG, "Exception waiting on response of descriptor");
        }
    }

    void write(String strServiceUuid, String strCharacteristicUuid, byte[] data, boolean isWriteWithResponse)
    {
        final WriteData writeData;
        // Write with response maps to WRITE_TYPE_DEFAULT. Without response it maps to
        // WRITE_TYPE_NO_RESPONSE, for which the stack still reports onCharacteristicWrite.
        writeData = new WriteData(data, getWriteType(isWriteWithResponse));
        final ReadWriteJob job = new ReadWriteJob(0, strServiceUuid, strCharacteristicUuid, writeData);
        queueReadWriteJob(job);
        triggerReadWrite();
    }

    /**
     * Removes up to bytesToRead buffered bytes for the UUID. An unknown UUID returns an empty
     * array.
     */
    byte[] readNotificationData(String strCharacteristicUuid, int bytesToRead)
    {
        synchronized (m_mapNotificationData) {
            return readFromBuffer(m_mapNotificationData, strCharacteristicUuid, bytesToRead);
        }
    }

    byte[] readDataFromCharacteristic(String strServiceUuid, String strCharacteristicUuid, int bytesToRead)
    {
        // A read is not queued again while a read for the same service and characteristic is still
        // pending. Only bytes buffered by earlier reads are returned, so the result may be empty.
        if (!isReadJobQueued(strServiceUuid, strCharacteristicUuid)) {
            final ReadWriteJob job = new ReadWriteJob(1, strServiceUuid, strCharacteristicUuid);
            queueReadWriteJob(job);
            triggerReadWrite();
        }
        synchronized (m_mapCharacteristicReadData) {
            // The bytes from the read queued just now usually arrive after this returns and are
            // picked up by a later call.
            return readFromBuffer(m_mapCharacteristicReadData, strCharacteristicUuid, bytesToRead);
        }
    }

    /**
     * Each call counts as one try toward m_nNumMaxConnectRetries.
     */
    private void connectGatt()
    {
        log.d(TAG, "connectGatt");
        m_nNumCurrentConnectTries++;
        try {
            // Looks up the overload that takes a transport so the link is forced to LE. If the
            // lookup or the call throws, the three-argument overload below is used instead.
            Class[] argTypes = new Class[] {Context.class, boolean.class, BluetoothGattCallback.class, int.class};
            Method connectGatt = m_device.getClass().getDeclaredMethod("connectGatt", argTypes);
            m_gatt = (BluetoothGatt) (connectGatt.invoke(m_device, m_applicationContext, false, m_gattCallback, BluetoothDevice.TRANSPORT_LE));
        } catch (Exception ex) {
            m_gatt = m_device.connectGatt(m_applicationContext, false, m_gattCallback);
        }
    }

    /**
     * Resolves service, characteristic and, for descriptor jobs, the descriptor on the current
     * GATT object. Any missing piece returns false, and triggerReadWrite then drops the job.
     */
    private boolean executeWrite(ReadWriteJob job)
    {
        boolean result = false;

        if ((null == job) || (null == job.m_writeData)) {
            log.e(TAG, "ReadWriteJob or WriteData is null!!!");
            return false;
        }

        if (null == m_gatt) {
            log.e(TAG, "Could not execute write, because m_gatt is null!!!");
            return false;
        }

        final BluetoothGattService service = m_gatt.getService(UUID.fromString(job.m_strServiceUuid));
        if (null == service) {
            log.e(TAG, "couldn't get service from BluetoothGatt!!!");
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(job.m_strCharacteristicUuid));

        if (null == characteristic) {
            log.e(TAG, "couldn't get characteristic from BluetoothGattService");
            return false;
        }

        // Any target other than the characteristic value or a descriptor returns false.
        if (WriteData.WRITE_CHARACTERISTIC == job.m_writeData.m_nWriteTarget) {
            characteristic.setWriteType(job.m_writeData.m_nWriteType);

            boolean valueSet = characteristic.setValue(job.m_writeData.m_buffer);
            log.d(TAG, "characteristic.setValue returned " + valueSet);

            result = m_gatt.writeCharacteristic(characteristic);
        } else if (WriteData.WRITE_DESCRIPTOR == job.m_writeData.m_nWriteTarget) {

            // Local delivery must be switched on in addition to the descriptor write. Without it
            // the peripheral sends data but onCharacteristicChanged is not called. A failure here
            // is only logged, and the descriptor is still written.
            if (!m_gatt.setCharacteristicNotification(characteristic, job.m_writeData.m_bUseNotifications)) {
                log.e(TAG, "setCharacteristicNotification failed!!!");
            }

            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(job.m_writeData.m_strDescriptorUuid));
            if (null == descriptor) {
                log.e(TAG, "couldn't get descriptor from BluetoothGattCharacteristic");
                return false;
            }

            boolean valueSet = descriptor.setValue(job.m_writeData.m_buffer);
            log.d(TAG, "descriptor.setValue returned " + valueSet);

            // True means the operation was started. Its completion is reported later in
            // onDescriptorWrite.
            result = m_gatt.writeDescriptor(descriptor);
        }
        log.d(TAG, "executeWrite: " + result);
        return result;
    }

    /**
     * Only job type 1 is read. Other types, or a missing GATT object, return false.
     */
    private boolean executeRead(ReadWriteJob job)
    {
        boolean result = false;

        if (null == job) {
            log.e(TAG, "executeRead: ReadWriteJob is null!!!");
            return false;
        }

        if (1 == job.m_nJobType) {
            if (null != m_gatt) {
                final BluetoothGattService service = m_gatt.getService(UUID.fromString(job.m_strServiceUuid));
                if (null == service) {
                    log.e(TAG, "couldn't get service from BluetoothGatt!!!");
                    return false;
                }

                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(job.m_strCharacteristicUuid));

                if (null == characteristic) {
                    log.e(TAG, "couldn't get characteristic from BluetoothGattService");
                    return false;
                }
                // The value arrives later in onCharacteristicRead, which stores it and releases
                // the queue.
                result = m_gatt.readCharacteristic(characteristic);
            }

        }
        log.d(TAG, "executeRead: " + result);
        return result;
    }

    /**
     * Only one GATT operation may be in flight. The flag is cleared in the read, write and
     * descriptor callbacks, and each of them calls this again to start the next queued job. A
     * dropped link clears it too. A job that fails to start is dropped. The rest of the queue then
     * waits for the next trigger.
     */
    private void triggerReadWrite()
    {
        log.d(TAG, "triggerReadWrite");
        // Checked and set in one step: a callback thread and a caller may trigger at once.
        if (m_bReadWriteInProgress.compareAndSet(false, true)) {

            final ReadWriteJob job;
            synchronized (m_lstReadWriteJobs) {
                job = m_lstReadWriteJobs.pollFirst();
            }

            // An empty queue releases the flag so the next queued job can start at once.
            if (null == job) {
                m_bReadWriteInProgress.set(false);
                log.d(TAG, "No data to write!!!");
                return;
            }

            if (1 == job.m_nJobType) {
                if (!executeRead(job)) {
                    m_bReadWriteInProgress.set(false);
                    log.e(TAG, "Error: Data could not be read from the device!!!");
                    return;
                }
            } else if (0 == job.m_nJobType) {

                // A write job without data starts nothing, so the flag is released. The remaining
                // jobs wait for the next trigger.
                if (null != job.m_writeData) {
                    if (!executeWrite(job)) {
                        m_bReadWriteInProgress.set(false);
                        log.e(TAG, "Error: Data could not be written to the device!!!");
                        return;
                    }
                } else {
                    m_bReadWriteInProgress.set(false);
                }
            }
        }
    }

    private void queueReadWriteJob(ReadWriteJob job)
    {
        synchronized (m_lstReadWriteJobs) {
            m_lstReadWriteJobs.add(job);
        }
    }

    /**
     * Runs a linear scan under the queue lock. The job currently in flight has already been
     * polled, so it is not counted.
     */
    private boolean isReadJobQueued(String strServiceUuid, String strCharacteristicUuid)
    {
        boolean jobIsQueued = false;
        synchronized (m_lstReadWriteJobs) {
            for (ReadWriteJob job : m_lstReadWriteJobs) {
                if (1 == job.m_nJobType && strServiceUuid.equals(job.m_strServiceUuid) && strCharacteristicUuid.equals(job.m_strCharacteristicUuid)) {
                    jobIsQueued = true;
                    break;
                }
            }
        }
        return jobIsQueued;
    }

    /**
     * Appends in arrival order. For example, two notifications of 3 and 2 bytes leave 5 bytes,
     * with the first notification's bytes at the front.
     */
    private void storeNotificationData(String strCharacteristicUuid, byte[] data) throws NullPointerException
    {
        synchronized (m_mapNotificationData) {
            LinkedList<Byte> lstBytes = new LinkedList<>();
            boolean containsCharacteristic = m_mapNotificationData.containsKey(strCharacteristicUuid);
            if (containsCharacteristic) {
                lstBytes = m_mapNotificationData.get(strCharacteristicUuid);
            }
            // A null data array throws here. The callbacks catch that exception.
            for (byte b : data) {
                Objects.requireNonNull(lstBytes).add(b);
            }
            m_mapNotificationData.put(strCharacteristicUuid, lstBytes);
        }
    }

    private void storeCharacteristicReadData(String strCharacteristicUuid, byte[] data) throws NullPointerException
    {
        synchronized (m_mapCharacteristicReadData) {
            LinkedList<Byte> lstBytes = new LinkedList<>();
            boolean containsCharacteristic = m_mapCharacteristicReadData.containsKey(strCharacteristicUuid);
            if (containsCharacteristic) {
                lstBytes = m_mapCharacteristicReadData.get(strCharacteristicUuid);
            }
            for (byte b : data) {
                Objects.requireNonNull(lstBytes).add(b);
            }
            m_mapCharacteristicReadData.put(strCharacteristicUuid, lstBytes);
        }
    }

    /**
     * Takes bytes from the front. With 5 bytes buffered and bytesToRead 3, this returns the first
     * 3 and leaves 2. With bytesToRead 0, it returns an empty array. The caller holds the map's
     * lock.
     */
    byte[] readFromBuffer(HashMap<String, LinkedList<Byte>> map, String strCharacteristicUuid, int bytesToRead)
    {
        final LinkedList<Byte> lst;
        byte[] data = new byte[0];

        lst = map.get(strCharacteristicUuid);

        if (null != lst) {
            final int numberOfReadableBytes = Math.min(lst.size(), bytesToRead);
            data = new byte[numberOfReadableBytes];

            for (int i = 0; i < numberOfReadableBytes; ++i) {
                final Byte b = lst.pollFirst();
                if (null == b) {
                    return new byte[0]; // should never happen
                } else {
                    data[i] = b;
                }
            }
        }
        return data;
    }

    /**
     * On connect, the discovered flag is cleared before discovery starts, so servicesDiscovered
     * only turns true for this link.
     */
    private void handleConnectionState(int newState)
    {
        if (BluetoothProfile.STATE_CONNECTED == newState) {
            m_bConnectInProgress.set(false);
            m_bServicesDiscovered = false;
            // The priority is requested before discoverServices, on the new link.
            if (m_setOptions.contains(OPTION_USE_HIGH_PRIORITY_CONNECTION)) {
                requestHighPriorityConnection();
            }

            if (m_gatt != null) {
                log.d(TAG, "discoverServices");
                m_gatt.discoverServices();
            }
        } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
            // Closing here ends the old attempt. A retry below opens a fresh GATT object.
            if (null != m_gatt) {
                m_gatt.close();
                m_gatt = null;
            }
            // An operation in flight gets no callback any more: the queue may start the next job.
            m_bReadWriteInProgress.set(false);

            // Retries only while connect is still pending. For example, with tries at 3, 3 > 3 is
            // false, so the loop stops and the counter resets.
            if (m_bConnectInProgress.get() && m_nNumMaxConnectRetries > m_nNumCurrentConnectTries) {
                log.d(TAG, "Trying to reconnect - current connect retries: " + m_nNumCurrentConnectTries);
                connectGatt();
            } else {
                m_bConnectInProgress.set(false);
                m_nNumCurrentConnectTries = 0;
            }

        }
    }

    /**
     * Any exception is only logged, and the connection continues with default parameters.
     */
    private void requestHighPriorityConnection()
    {
        log.d(TAG, "requestConnectionPriority");
        if (m_gatt != null) {
            // requestConnectionPriority is looked up and invoked via reflection
            Class[] argTypes = new Class[] {int.class};
            try {
                Method connectionRequest = m_gatt.getClass().getMethod("requestConnectionPriority", argTypes);
                connectionRequest.invoke(m_gatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            } catch (Exception ex) {
                log.w(TAG, "requestConnectionPriority failed!!! " + ex.toString());
            }
        }
    }

    /**
     * Maps the caller's flag to the Android write type set on the characteristic in executeWrite.
     */
    private int getWriteType(boolean bWriteWithResponse)
    {
        if (bWriteWithResponse) {
            return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        } else {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
    }
}
