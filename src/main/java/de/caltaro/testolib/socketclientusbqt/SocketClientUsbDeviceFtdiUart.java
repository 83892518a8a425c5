/*
 * Connects an Android USB accessory and exposes it as a UART-style byte channel. The constructor
 * registers a receiver for permission answers and detach events. connect() takes the first
 * attached accessory and either opens it at once or asks for permission, in which case the
 * receiver opens it when permission arrives. Opening wraps the accessory's descriptor in input and
 * output streams, starts a background read thread that appends incoming bytes to a shared list,
 * and sends an 8-byte configuration packet. sendData() writes caller bytes straight to the output
 * stream, while readData() drains queued bytes from the list, which every access synchronizes on.
 * disconnect(), also run on a detach broadcast, stops the reader and closes the streams and
 * descriptor.
 */
package de.caltaro.testolib.socketclientusbqt;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class SocketClientUsbDeviceFtdiUart
{
    private static final String TAG = "SocketClientUsbDeviceFtdiUart";

    /**
     * Result codes of connect(); zero means success and every error is negative.
     */
    private final int    CONNECT_OK                             = 0;
    private final int    CONNECT_NOK                            = -1;
    private final int    CONNECT_ERR_DEVICE_NOT_OPEN_YET        = -2;
    private final int    CONNECT_ERR_INVALID_DATA               = -3;
    private final int    CONNECT_ERR_NO_ACCESSORIES_AVAILABLE   = -4;
    private final int    CONNECT_ERR_NO_ACCESSORY_AVAILABLE     = -5;
    private final int    CONNECT_ERR_MANUFACTURER_MISMATCHED    = -6;
    private final int    CONNECT_ERR_MODEL_MISMATCHED           = -7;
    private final int    CONNECT_ERR_VERSION_MISMATCHED         = -8;
    private final int    CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL   = -9;

    /**
     * Byte-sized result codes returned by sendData() and sendPacket().
     */
    private final byte   SEND_DATA_OK                           = 0;
    private final byte   SEND_DATA_NOK                          = -1;
    private final byte   SEND_DATA_ERR_INVALID_NUMBER_BYTES     = -2;

    /**
     * Byte-sized result codes returned by readData().
     */
    private final byte   READ_DATA_OK                           = 0;
    private final byte   READ_DATA_NOK                          = -1;
    private final byte   READ_DATA_ERR_INVALID_NUMBER_BYTES    = -2;


    private final int    BAUD_RATE_DEFAULT     = 9600;
    private final int    STOP_BITS_DEFAULT     = 1;
    private final int    DATA_BITS_DEFAULT     = 8;
    private final int    PARITY_DEFAULT        = 0;
    private final int    FLOW_CONTROL_DEFAULT  = 0;

    /**
     * UART settings that openAccessory() sends through setConfig() on each successful open: 921600
     * baud, 1 stop bit, 8 data bits, parity 0 and flow control 1.
     */
    private final int    BAUD_RATE_USER           = 921600;
    private final int    STOP_BITS_USER           = 1;
    private final int    DATA_BITS_USER           = 8;
    private final int    PARITY_USER              = 0;
    private final int    FLOW_CONTROL_USER        = 1;

    /**
     * Sizes used by sendData(): a 64-byte request is split into a 63-byte write followed by a
     * 1-byte write.
     */
    private final int    SEND_NR_BYTES_64                       = 64;
    private final int    SEND_NR_BYTES_63                       = 63;
    private final int    SEND_NR_BYTES_1                        = 1;
    private final int    PRIORITY_500                           = 500;
    /**
     * Length of the configuration packet built by setConfig(): four baud-rate bytes plus one byte
     * each for data bits, stop bits, parity and flow control.
     */
    private final int    NR_DATA_BYTES_CMD_SET_CONFIG           = 8;
    private final int    THREAD_SLEEP_10                        = 10;
    private final int    MAX_JOIN_TIMEOUT_MS                    = 5 * 1000;

    /**
     * Size of the read thread's buffer, so one read() hands over at most 1024 bytes.
     */
    private final int    MAX_USB_DATA                           = 1024;

    /**
     * Passed as sendPacket()'s fSetConfig argument.
     */
    private final boolean   SEND_CONFIG_DATA            = true;
    private final boolean   SEND_NO_CONFIG_DATA         = false;

    private final Logging               m_log                       = new Logging(Logging.LOG_CAT_WARNING);
    /**
     * Bytes received by the read thread and waiting for readData(). The read thread appends while
     * caller threads drain or clear it, so every access locks this list.
     */
    private final LinkedList<Byte>      m_lstReadData               = new LinkedList<Byte>();
    public read_thread              m_ReadThread;
    /**
     * Set by openAccessory() before it starts a read thread and cleared by disconnect(). The loop
     * in run() checks it only between reads, so it stops after the current read returns.
     */
    public boolean                  m_bReadEnable               = false;
    /**
     * Descriptor from UsbManager.openAccessory(). Non-null means the accessory is open, and both
     * streams wrap its one underlying FileDescriptor.
     */
    private ParcelFileDescriptor    m_FileDescriptor            = null;
    private FileInputStream         m_inputStream               = null;
    private FileOutputStream        m_outputStream              = null;

    private UsbManager             m_usbManager;
    private PendingIntent          m_permissionIntent;
    /**
     * Set when a permission request goes out and cleared when the receiver gets the answer, so
     * connect() does not ask again in between. It is read and written under the receiver object's
     * lock.
     */
    private boolean                m_bPermissionRequestPending = false;
    /**
     * Whether connect() last found a non-null first accessory; disconnect() interrupts the read
     * thread only when this is true.
     */
    private boolean                m_bAccessoryAttached        = false;
    /**
     * Result of the read thread's latest read(): a byte count, or -1 at end of stream.
     */
    private int                    m_nReadCount = 0;
    private Context                m_globalContext;
    /**
     * Action string carried by the PendingIntent given to requestPermission(), and the action the
     * receiver filters on.
     */
    private static final String ACTION_USB_PERMISSION = "de.caltaro.testolib.socketclientusbqt";

    // Broadcast receiver to be called by the trigger intents
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Handles both the permission answer and accessory detach. A granted answer that carries
        // an accessory opens it, while a denial or a missing accessory only logs. In every case
        // the pending flag is cleared so a later connect() may ask again.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                // Use a synchronized block to avoid a potential race condition
                // between mUsbReceiver.onReceive() and connect()
                synchronized (this)
                {
                    // Inside the anonymous class, this is the receiver itself. That is the same
                    // object connect() locks with synchronized (mUsbReceiver), so the flag test
                    // there and the open and clear here cannot interleave.
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && (accessory != null))
                    {
                        // Open the accessory when permission has been allowed
                        m_log.d(TAG, "BroadcastReceiver:onReceive():Allow USB Permission");
                        openAccessory(accessory);
                    }
                    else
                    {
                        m_log.d(TAG, "BroadcastReceiver:onReceive():permission denied for accessory:" + accessory);
                    }
                    m_log.d(TAG, "BroadcastReceiver:onReceive():m_bPermissionRequestPending:" + m_bPermissionRequestPending);
                    m_bPermissionRequestPending = false;
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
                // A detach takes the same shutdown path as a caller's disconnect().
                disconnect();
            }
        }
    };

    /**
     * Undoes the registerReceiver() done in the constructor, on the same context. Android throws
     * IllegalArgumentException for a receiver that is not registered, so call this at most once.
     */
    public void unregisterBroadcastReceiver()
    {
        m_log.d(TAG, "unregisterBroadcastReceiver called");
        m_globalContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Only fetches the UsbManager and sets up permission handling; no accessory is opened until
     * connect().
     */
    public SocketClientUsbDeviceFtdiUart(Context masterContext)
    {
        m_globalContext = masterContext;

        // Create UsbManager to be able to use Android usb functions
        m_usbManager = (UsbManager) masterContext.getSystemService(Context.USB_SERVICE);

        m_log.d(TAG, "m_usbManager:" + m_usbManager);

        int flags = 0;
        // From API 31 a PendingIntent must state its mutability. It is mutable, so the system can
        // fill in EXTRA_PERMISSION_GRANTED and EXTRA_ACCESSORY; below API 31 every one is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // Initialization of the broadcast receiver and broadcast actions
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        // Binding the intent to this app's package lets the broadcast reach the not-exported
        // receiver registered below.
        permissionIntent.setPackage(masterContext.getPackageName());
        // When the system fires this PendingIntent, it adds the grant result and the accessory as
        // extras; the receiver reads them from the intent.
        m_permissionIntent = PendingIntent.getBroadcast(masterContext, 0, permissionIntent, flags);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Priority 500 places this receiver among others only for ordered broadcasts.
        filter.setPriority(PRIORITY_500);

        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver, while system
        // USB broadcasts still arrive.
        masterContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Puts the baud rate first, least significant byte first. For example, 921600 = 0x000E1000
     * gives data[0..3] = 0x00, 0x10, 0x0E, 0x00. Data bits, stop bits, parity and flow control
     * follow; the parameter order lists stop bits before data bits, but the packet stores data
     * bits first.
     */
    public void setConfig(int baudrate, byte stopbits, byte databits,
                        byte parity, byte flowcontrol)
    {
        byte[] data = new byte[NR_DATA_BYTES_CMD_SET_CONFIG];
        // bauderate 4 bytes
        data[0] = (byte) baudrate;
        data[1] = (byte) (baudrate >> 8);
        data[2] = (byte) (baudrate >> 16);
        data[3] = (byte) (baudrate >> 24);
        data[4] = (byte) databits;
        data[5] = (byte) stopbits;
        data[6] = (byte)parity;
        data[7] = (byte) flowcontrol;
        sendPacket(NR_DATA_BYTES_CMD_SET_CONFIG, data, SEND_CONFIG_DATA);
    }

    /**
     * Returns SEND_DATA_ERR_INVALID_NUMBER_BYTES for counts below 1. It returns SEND_DATA_NOK when
     * the stream is closed or a write throws, and SEND_DATA_OK otherwise. numBytes must not exceed
     * buffer.length, since sendPacket() writes that many bytes from index 0.
     */
    public byte sendData(int numBytes, byte[] buffer)
    {
        m_log.d(TAG, "sendData() called with numBytes to be sent: " + numBytes);
        byte ret;

        // invalid?
        if (numBytes < 1)
        {
            ret = SEND_DATA_ERR_INVALID_NUMBER_BYTES;
        }
        else
        {
            // For exactly 64 bytes, byte 63 is saved before the first write and later copied into
            // buffer[0], so the caller's first byte is changed. If the 63-byte write fails, the
            // 1-byte write is skipped and the failure is returned.
            if (numBytes == SEND_NR_BYTES_64)
            {
                // full 64 byte packet: send the first 63 bytes, then the last byte on its own
                byte tmp = buffer[63];
                ret = sendPacket(SEND_NR_BYTES_63, buffer, SEND_NO_CONFIG_DATA);
                if (ret == SEND_DATA_OK)
                {
                    buffer[0] = tmp;
                    ret = sendPacket(SEND_NR_BYTES_1, buffer, SEND_NO_CONFIG_DATA);
                }
            }
            else
            {
                // positive buffer size
                ret = sendPacket(numBytes, buffer, SEND_NO_CONFIG_DATA);
            }
        }
        return ret;
    }

    /**
     * Never blocks: it copies up to numBytes of whatever the read thread has queued and puts the
     * count, possibly 0, in readBytes[0]. When numBytes < 1, readBytes is left untouched and an
     * error code is returned. buffer must hold at least numBytes bytes.
     */
    public byte readData(int numBytes, byte[] buffer, int[] readBytes)
    {
        m_log.d(TAG, "readData() called with numBytes to be read:" + numBytes);

        byte ret = READ_DATA_OK;
        if (numBytes < 1)
        {
            ret = READ_DATA_ERR_INVALID_NUMBER_BYTES;
        }
        else
        {
            readBytes[0] = readFromBuffer(numBytes, buffer);
            m_log.d(TAG, "readData(): number bytes read: " + readBytes[0]);
        }
        return ret;
    }

    /**
     * Discards queued received bytes without touching the streams or the read thread.
     */
    public void clearBuffer()
    {
        synchronized (m_lstReadData)
        {
            m_lstReadData.clear();
        }
    }

    /**
     * Writes the first nSize bytes of buffer in one call. A null output stream, before open or
     * after close, gives SEND_DATA_NOK, and so does a caught IOException.
     */
    private byte sendPacket(int nSize, byte[] buffer, boolean fSetConfig)
    {
        byte ret = SEND_DATA_OK;
        m_log.d(TAG, "sendPacket() called");
        try
        {
            if (m_outputStream != null)
            {
                m_outputStream.write(buffer, 0, nSize);
                m_log.d(TAG, "sendPacket():written with numBytes: " + nSize);
            }
            else
            {
                m_log.w(TAG, "sendPacket():ERROR: m_outputStream == null");
                ret = SEND_DATA_NOK;
            }
        }
        catch (IOException e)
        {
            m_log.w(TAG, "sendPacket():Exception occurred while writing data: " + e.getMessage());
            e.printStackTrace();
            ret = SEND_DATA_NOK;
        }
        return ret;
    }

    // Try to connect to an accessory
    public int connect()
    {
        // CONNECT_OK covers both an accessory opened right away and a permission request sent, so
        // it does not promise an open stream yet. isConnected() also treats the pending request as
        // connected.
        int ret;
        m_log.d(TAG, "connect() called");

        // Refuses to open again while the streams from an earlier open are still set; disconnect()
        // must clear them first.
        if ((m_inputStream != null) && (m_outputStream != null))
        {
            m_log.w(TAG, "connect():CONNECT_ERR_INVALID_DATA" + m_inputStream + m_outputStream);
            return CONNECT_ERR_INVALID_DATA;
        }

        // getAccessoryList() returns null when no accessory is attached.
        UsbAccessory[] accessories = m_usbManager.getAccessoryList();

        if (accessories == null)
        {
            m_log.d(TAG, "connect(): CONNECT_ERR_NO_ACCESSORIES_AVAILABLE: accessories == null");
            m_bAccessoryAttached = false;
            return CONNECT_ERR_NO_ACCESSORIES_AVAILABLE;
        }

        UsbAccessory accessory = accessories[0];     // only the first accessory is used

        if (accessory == null)
        {
            m_log.d(TAG, "connect():CONNECT_ERR_NO_ACCESSORY_AVAILABLE: accessories[0] == null");
            m_bAccessoryAttached = false;
            return CONNECT_ERR_NO_ACCESSORY_AVAILABLE;
        }
        else
        {
            m_log.d(TAG, "Accessory Attached:" + accessories);
            m_log.d(TAG, "connect():Description:" + accessory.getDescription());
            m_log.d(TAG, "connect():Manufacturer:" + accessory.getManufacturer());
            m_log.d(TAG, "connect():Model:" + accessory.getModel());
            m_log.d(TAG, "connect():Version:" + accessory.getVersion());
            m_log.d(TAG, "connect():Serial:" + accessory.getSerial());
            m_log.d(TAG, "connect():Uri:" + accessory.getUri());
            m_log.d(TAG, "connect():hashCode:" + accessory.hashCode());
            m_bAccessoryAttached = true;
            m_log.d(TAG, "connect(): m_bAccessoryAttached: " + m_bAccessoryAttached);
        }

        // With permission already held, the accessory is opened synchronously, and the descriptor
        // shows whether the open succeeded.
        if (m_usbManager.hasPermission(accessory))
        {
            m_log.d(TAG, "connect():USB Permission ALREADY allowed!");
            // If permission has already been granted, open the accessory
            openAccessory(accessory);
            if (m_FileDescriptor != null)
            {
                ret = CONNECT_OK;
            }
            else
            {
                ret = CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL;
            }
        }
        else
        {
            // Use synchronized to avoid a potential race condition between here and mUsbReceiver.onReceive
            synchronized (mUsbReceiver)
            {
                // The pending flag stops repeated connect() calls from sending further requests
                // while one is unanswered.
                if (!m_bPermissionRequestPending)
                {
                    m_log.d(TAG, "connect():Request USB Permission");
                    m_usbManager.requestPermission(accessory, m_permissionIntent);
                    m_bPermissionRequestPending = true;
                }
            }
            // The accessory is opened later by the receiver once permission is granted
            ret = CONNECT_OK;
        }
        return ret;
    }

    /**
     * Interrupting the read thread also closes both streams, so its blocking read ends.
     * closeAccessory() then closes the descriptor and skips the streams, which are already null.
     * Clearing m_bReadEnable ends the thread's loop and lets the next openAccessory() start a
     * fresh thread.
     */
    public void disconnect()
    {
        m_log.d(TAG, "disconnect() called");

        if (m_bAccessoryAttached && (m_ReadThread != null)) {
            // stop the read thread only while the accessory is attached
            m_ReadThread.interrupt();
            m_ReadThread = null;
            m_log.d(TAG, "disconnect():m_ReadThread interrupted.");
        }
        m_bReadEnable = false;
        closeAccessory();
    }

    /**
     * Called from connect() or from the receiver. A null descriptor from UsbManager leaves
     * streams, thread and list unchanged.
     */
    public void openAccessory(UsbAccessory accessory)
    {
        m_FileDescriptor = m_usbManager.openAccessory(accessory);
        m_log.w(TAG, "openAccessory() called with m_FileDescriptor: " + m_FileDescriptor);

        if (m_FileDescriptor != null) {
            FileDescriptor fd = m_FileDescriptor.getFileDescriptor();
            // The Sentry factories wrap each plain stream for Sentry's file I/O instrumentation;
            // reads and writes still go to the same descriptor.
            m_inputStream = SentryFileInputStream.Factory.create(new FileInputStream(fd), fd);
            m_log.d(TAG, "openAccessory():m_inputStream: " + m_inputStream);

            m_outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(fd), fd);
            m_log.d(TAG, "openAccessory():m_outputStream: " + m_outputStream);

            // Configuration is sent on each open where both streams exist, whether or not a new
            // read thread was started.
            if ((m_inputStream != null) && (m_outputStream != null)) {
                // While m_bReadEnable is already true, no second read thread is started.
                if (!m_bReadEnable) {
                    m_bReadEnable = true;

                    m_ReadThread = new read_thread(m_inputStream);
                    m_ReadThread.start();

                    try {
                        // After a 50 ms pause the list is cleared. This drops bytes left from an
                        // earlier session as well as any the new thread queued in that time.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    //Remove previous read data
                    synchronized (m_lstReadData) {
                        m_lstReadData.clear();
                    }
                    m_log.d(TAG, "m_ReadThread has just been started!!!" + m_ReadThread);
                }
                // set also the Uart default settings
                setConfig(BAUD_RATE_USER, (byte)STOP_BITS_USER, (byte)DATA_BITS_USER, (byte)PARITY_USER, (byte)FLOW_CONTROL_USER);
            }
            else
            {
                m_log.w(TAG, "openAccessory():m_inputStream: " +  m_inputStream +  "openAccessory():m_outputStream: " + m_outputStream);
            }
        }
    }

    /**
     * Needs no instance. It is true when the system lists at least one attached accessory, whether
     * or not this app holds permission or has opened it.
     */
    public static boolean isAccessoryConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();

        return ((accessories != null) && (accessories.length > 0));
    }

    /**
     * A caller polling right after connect() can see true while the permission dialog is still
     * open and nothing has been opened yet.
     */
    public boolean isConnected()
    {
        boolean ret = false;
        ret = ((m_FileDescriptor != null) && (m_outputStream != null) && (m_inputStream != null));
        m_log.d(TAG, "isConnected(): " + ret);
        return ret || m_bPermissionRequestPending;  // a pending permission request also counts as connected
    }

    /**
     * Streams are closed before the descriptor they wrap. Each helper nulls its field even when
     * close() throws, so repeated calls skip what is already closed.
     */
    private void closeAccessory() {
        m_log.d(TAG, "closeAccessory() called");
        closeFileInputStream();
        closeFileOutputStream();
        closeFileDescriptor();
    }

    private void closeFileInputStream() {
        if (m_inputStream != null) {
            try {
                m_inputStream.close();
                m_log.d(TAG, "closeFileInputStream(): m_inputStream closed:" + m_inputStream);
            } catch (IOException e) {
                m_log.w(TAG, "closeFileInputStream(): Exception occurred while trying to close input stream: " + e.getMessage());

            }
            m_inputStream = null;
        }
    }

    private void closeFileOutputStream() {
        if (m_outputStream != null) {
            try {
                m_outputStream.close();
                m_log.d(TAG, "closeFileOutputStream(): m_outputStream closed:" + m_outputStream);
            } catch (IOException e) {
                m_log.w(TAG, "closeFileOutputStream(): Exception occurred while trying to close output stream: " + e.getMessage());

            }
            m_outputStream = null;
        }
    }

    /**
     * A close failure is only logged. The field is cleared regardless, so isConnected() reports
     * false afterwards.
     */
    private void closeFileDescriptor() {
        if (m_FileDescriptor != null) {
            try {
                m_FileDescriptor.close();
            } catch (IOException e) {
                m_log.d(TAG, "Closing usb file descriptor failed: " + e.getMessage());
            }
            m_FileDescriptor = null;
        }
    }

    /**
     * Takes min(nCount, queued) bytes from the head of the list in arrival order. For example,
     * with 5 queued and nCount 3 it copies the first 3 and leaves 2. The whole transfer holds the
     * list lock, so the read thread cannot insert bytes midway.
     */
    int readFromBuffer(int nCount, byte[] resultBuffer) {
        int nReadCount = 0;

        synchronized (m_lstReadData) {
            if (m_lstReadData != null) {
                if (m_lstReadData.size() <=  nCount)
                    nReadCount = m_lstReadData.size();
                else
                    nReadCount = nCount;

                int j = 0;
                while (j < nReadCount)
                {
                    resultBuffer[j] = m_lstReadData.pollFirst().byteValue();
                    j++;
                }
            }
        }

        return(nReadCount);
    }

    /**
     * Runs at maximum priority, blocking in read() and appending each received chunk to
     * m_lstReadData until m_bReadEnable is cleared or ten IOExceptions have been caught.
     */
    private class read_thread extends Thread
    {
        FileInputStream instream;

        read_thread(FileInputStream inputStream) {
            this.instream = inputStream;
            setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Overridden because a blocking FileInputStream read does not respond to the interrupt
         * flag. Closing the outer class's streams is what makes the read return or throw.
         */
        public void interrupt() {
            super.interrupt();

            // Also close the file streams so a blocking read is released.
            closeFileInputStream();
            closeFileOutputStream();
        }
        public void run() {
            byte[] usbdata = new byte[MAX_USB_DATA];
            int count;
            int numExceptionHandled = 0;
            // The exception count is a running total, not a consecutive one, and the interrupt
            // flag itself is not consulted by this loop.
            while (m_bReadEnable && numExceptionHandled < 10) {
                try {
                    if (instream != null)
                    {
                        m_log.d(TAG, "read_thread:m_nReadCount BEFORE read() - WAIT FOR READ DATA: - blocked by instream.read");

                        // Blocks until the accessory sends data and returns up to 1024 bytes. At
                        // end of stream it returns -1, and the loop then reads again.
                        m_nReadCount = instream.read(usbdata, 0, usbdata.length);
                        m_log.d(TAG, "read_thread:m_nReadCount:" + m_nReadCount);

                        if (m_nReadCount > 0) {
                            // Copy the source buffer in the local one
                            synchronized (m_lstReadData)
                            {
                                // Bytes are appended in arrival order, so readFromBuffer() taking
                                // from the front returns them in the order received.
                                for (count = 0; count < m_nReadCount; count++)
                                {
                                     m_lstReadData.add(usbdata[count]);
                                     m_log.d(TAG, "read_thread:instream.read():usbdata[count]: " + usbdata[count] + "  count:" + count);
                                }
                            }
                        }
                        else
                        {
                            if (m_nReadCount == -1)
                            {
                                m_log.d(TAG, "read_thread:EOF with no data read!");
                            }
                        }
                    }
                } catch (IOException e) {
                    m_log.w(TAG, "read_thread:Exception occurred while reading data: " + e.getMessage());
                    e.printStackTrace();
                    numExceptionHandled++;
                }
            }
            m_log.d(TAG, "read_thread:Exit run()");
        }
    }
}
