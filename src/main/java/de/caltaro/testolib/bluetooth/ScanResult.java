package de.caltaro.testolib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.List;

/**
 * This class is one storage object for the android scan results
 */
class ScanResult {
    /**
     * class constructor
     *
     * @param device    a bluetooth device
     * @param timeStamp timestamp in milliseconds when the device was found.
     */
    ScanResult(BluetoothDevice device, Long timeStamp) {
        // Leaves the UUID list null. Readers such as getDiscoveredDevices must check for null.
        m_device = device;
        // Must not be null: cleanUpScanResults unboxes it in a subtraction.
        m_timeStamp = timeStamp;
        m_uuids = null;
    }

    /**
     * The UUID list is stored as given, without copying, and may be null.
     */
    ScanResult(BluetoothDevice device, Long timeStamp, List<ParcelUuid> uuids) {
        m_device = device;
        m_timeStamp = timeStamp;
        m_uuids = uuids;
    }

    /**
     * read the BLE device
     *
     * @return a bluetooth device.
     */
    BluetoothDevice device() {
        return m_device;
    }

    /**
     * read the associated timestamp
     *
     * @return timestamp in milliseconds when the device was found.
     */
    Long timeStamp() {
        return m_timeStamp;
    }

    /**
     * read the associated uuids
     *
     * @return the service uuids of the device, may be null.
     */
    List<ParcelUuid> getUuids() {
        return m_uuids;
    }

    private final BluetoothDevice m_device;
    private final Long m_timeStamp;
    private final List<ParcelUuid> m_uuids;
}
