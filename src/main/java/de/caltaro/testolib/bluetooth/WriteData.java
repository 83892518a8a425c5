package de.caltaro.testolib.bluetooth;

/**
 * This class is the internal storage class for write requests
 */
class WriteData {
    /**
     * Values for m_nWriteTarget, which tells a descriptor write from a characteristic write.
     */
    final static int WRITE_CHARACTERISTIC = 0;
    final static int WRITE_DESCRIPTOR = 1;
    final byte[] m_buffer;
    final String m_strDescriptorUuid;
    int m_nWriteType;
    boolean m_bUseNotifications;
    int m_nWriteTarget;

    /**
     * creates the datastructure for a descriptor write
     *
     * @param strDescriptorUuid write the descriptor with the given UUID
     * @param buffer            the data that shall be written
     * @param bUseNotifications if write to CCC descriptor shall be interpreted as notification.
     */
    WriteData(String strDescriptorUuid, byte[] buffer, boolean bUseNotifications) {
        m_strDescriptorUuid = strDescriptorUuid;
        // The buffer is kept by reference, so the caller must not change it until the write has
        // been performed.
        m_buffer = buffer;
        m_nWriteType = WRITE_CHARACTERISTIC;
        m_nWriteTarget = WRITE_DESCRIPTOR;
        m_bUseNotifications = bUseNotifications;
    }

    /**
     * creates the datastructure for write request
     *
     * @param buffer     the data that shall be written
     * @param nWriteType BluetoothGattCharacteristic::WRITE_TYPE_DEFAULT or BluetoothGattCharacteristic::WRITE_TYPE_NO_RESPONSE
     */
    WriteData(byte[] buffer, int nWriteType) {
        // Characteristic writes carry an empty descriptor UUID; m_nWriteTarget decides which
        // target applies.
        m_strDescriptorUuid = "";
        m_buffer = buffer;
        m_nWriteType = nWriteType;
        m_nWriteTarget = WRITE_CHARACTERISTIC;
        m_bUseNotifications = false;
    }
}
