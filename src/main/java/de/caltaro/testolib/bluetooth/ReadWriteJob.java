package de.caltaro.testolib.bluetooth;

/**
 * A queued GATT operation: job type 0 writes m_writeData, job type 1 reads the characteristic.
 */
class ReadWriteJob {
    final int m_nJobType;
    final String m_strServiceUuid;
    final String m_strCharacteristicUuid;
    final WriteData m_writeData;

    ReadWriteJob(int jobType, String serviceUuid, String characteristicUuid, WriteData writeData) {
        m_nJobType = jobType;
        m_strServiceUuid = serviceUuid;
        m_strCharacteristicUuid = characteristicUuid;
        m_writeData = writeData;
    }

    ReadWriteJob(int jobType, String serviceUuid, String characteristicUuid) {
        this(jobType, serviceUuid, characteristicUuid, null);
    }
}
