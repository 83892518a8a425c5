/*
 * Connects an Android app to a USB accessory and exchanges bytes with it. connect() takes the
 * first attached accessory. If permission is already held it opens it at once; otherwise it
 * requests permission, and the broadcast receiver opens the accessory when permission is granted.
 * openAccessory() wraps the descriptor in Sentry-instrumented input and output streams and starts
 * a read thread, which appends incoming bytes to a shared list that readData() drains. Reads are
 * paced by a ConditionVariable: a successful send opens it, and the thread closes it before each
 * read. disconnect(), also run on a detach broadcast or a failed write, stops the thread and
 * closes the streams and the descriptor.
 */
package de.caltaro.testolib.socketclientusbqt;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.ParcelFileDescriptor;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class SocketClientUsbDevice
{
    private static final String TAG = "SocketClientUsbDevice";

    /**
     * The same action string names the PendingIntent's broadcast and the receiver's filter, so the
     * two must match for the permission reply to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "de.caltaro.testolib.socketclientusbqt";

    /**
     * Result codes for connect(); zero means success.
     */
    private final int CONNECT_OK = 0;
    private final int CONNECT_NOK = -1;
    private final int CONNECT_ERR_DEVICE_NOT_OPEN_YET = -2;
    private final int CONNECT_ERR_INVALID_DATA = -3;
    private final int CONNECT_ERR_NO_ACCESSORIES_AVAILABLE = -4;
    private final int CONNECT_ERR_NO_ACCESSORY_AVAILABLE = -5;
    private final int CONNECT_ERR_MANUFACTURER_MISMATCHED = -6;
    private final int CONNECT_ERR_MODEL_MISMATCHED = -7;
    private final int CONNECT_ERR_VERSION_MISMATCHED = -8;
    private final int CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL = -9;

    /**
     * Byte-typed because sendData() returns a byte.
     */
    private final byte SEND_DATA_OK = 0;
    private final byte SEND_DATA_NOK = -1;
    private final byte SEND_DATA_ERR_INVALID_NUMBER_BYTES = -2;

    private final byte READ_DATA_OK = 0;
    private final byte READ_DATA_NOK = -1;
    private final byte READ_DATA_ERR_INVALID_NUMBER_BYTES = -2;

    private final int PRIORITY_500 = 500;

    /**
     * Size of the read thread's buffer, so one read takes at most 512 bytes.
     */
    private final int MAX_USB_DATA = 512;

    private final BroadcastReceiver mUsbReceiver;

    /**
     * With the warning category, only w() and e() calls in this class produce output; every d()
     * call is dropped.
     */
    private final Logging m_log = new Logging(Logging.LOG_CAT_WARNING);

    private Context m_globalContext;
    private UsbManager m_usbManager;
    private PendingIntent m_permissionIntent;

    /**
     * Received bytes in arrival order. The read thread appends and readFromBuffer() removes from
     * the front; both lock on this list.
     */
    private final LinkedList<Byte> m_lstReadData = new LinkedList<>();
    public read_thread m_ReadThread;
    /**
     * True while a read thread should run. It stops openAccessory() from starting a second thread,
     * and interrupt() or a read error clears it.
     */
    public boolean m_bReadEnable = false;

    private ParcelFileDescriptor m_FileDescriptor = null;
    private FileInputStream m_inputStream = null;
    private FileOutputStream m_outputStream = null;
    /**
     * Set while a permission request is outstanding. It keeps connect() from asking again and
     * makes isConnected() report true until the receiver answers.
     */
    private boolean m_bPermissionRequestPending = false;
    private boolean m_bAccessoryAttached = false;
    private ConditionVariable m_cvNextReadAllowed;

    public SocketClientUsbDevice(Context context)
    {
        m_globalContext = context;
        m_cvNextReadAllowed = new ConditionVariable(false);
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        m_log.d(TAG, "m_usbManager:" + m_usbManager);

        // create a pending intent for the USB permission request; mutable, so the system can fill in
        // EXTRA_PERMISSION_GRANTED and EXTRA_ACCESSORY, and explicit, as a mutable one must be
        this.m_permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

        // register a broadcast receiver for the USB permission response
        this.mUsbReceiver = new BroadcastReceiver()
        {
            // Runs for each matching broadcast: a permission reply, or an accessory detach.
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action))
                {
                    // Inside this anonymous class, this is the receiver itself, the same object
                    // connect() locks as mUsbReceiver, so setting and clearing the pending flag
                    // are serialized.
                    synchronized (this)
                    {
                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false) && accessory != null)
                        {
                            // call method to set up device communication
                            m_log.d(TAG, "BroadcastReceiver:onReceive():Allow USB Permission");
                            openAccessory(accessory);
                        }
                        else
                        {
                            m_log.d(TAG, "BroadcastReceiver:onReceive():permission denied for accessory:" + accessory);
                        }

                        m_log.d(TAG, "BroadcastReceiver:onReceive():m_bPermissionRequestPending:" + m_bPermissionRequestPending);
                        // Cleared whether permission was granted or denied, so a later connect()
                        // may ask again.
                        m_bPermissionRequestPending = false;
                    }
                }
                else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
                {
                    m_log.d(TAG, "DETACHED received");
                    // A detach tears down the thread, streams and descriptor, just as an explicit
                    // disconnect() does.
                    disconnect();
                }
            }
        };

        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

        usbFilter.setPriority(PRIORITY_500);
        // Registered as not exported, so only broadcasts the system delivers for this app's own
        // package reach it, such as the explicit permission intent.
        m_globalContext.registerReceiver(mUsbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Undoes the registration made in the constructor; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public void unregisterBroadcastReceiver()
    {
        m_log.d(TAG, "unregisterBroadcastReceiver called");
        m_globalContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Writes the first nNumBytes bytes of byaData. A count below one is rejected before any write.
     */
    public byte sendData(int nNumBytes, byte[] byaData)
    {
        if (nNumBytes < 1) return SEND_DATA_ERR_INVALID_NUMBER_BYTES;

        return sendPacket(nNumBytes, byaData);
    }

    /**
     * Never blocks: it copies whatever is already buffered, up to nMaxLen, and stores the count in
     * narrBytesRead[0]. With 5 bytes buffered and nMaxLen 3, it copies 3 and leaves 2 for the next
     * call; with nothing buffered, the count is 0 and it still returns READ_DATA_OK.
     */
    public byte readData(int nMaxLen, byte[] byaReadBuf, int[] narrBytesRead)
    {
        if (nMaxLen < 1) return READ_DATA_ERR_INVALID_NUMBER_BYTES;

        narrBytesRead[0] = readFromBuffer(nMaxLen, byaReadBuf);

        return READ_DATA_OK;
    }

    /**
     * Discards received bytes that have not yet been read.
     */
    public void clearBuffer()
    {
        synchronized( this.m_lstReadData )
        {
            m_lstReadData.clear();
        }
    }

    // packet consists of : actual data, length of data = number of bytes
    private byte sendPacket(int nLength, byte[] byaData)
    {
        try
        {
            // Read once: the read thread may close and clear the stream at any time.
            FileOutputStream outputStream = m_outputStream;
            if (outputStream != null)
            {
                outputStream.write(byaData, 0, nLength);
                // Releases the read thread for its next read. It closes the gate again before each
                // read, so reading only resumes after a send, and a send during a read counts.
                m_cvNextReadAllowed.open();
            }
            else
            {
                m_log.w(TAG, "sendPacket():ERROR: m_outputStream == null");
                return SEND_DATA_NOK;
            }
        }
        catch (IOException e)
        {
            // A failed write tears down the whole connection, so the caller must connect() again
            // before sending.
            disconnect();
            m_log.w(TAG, "sendPacket():Exception occurred while writing data: " + e.getMessage());
            e.printStackTrace();
            return SEND_DATA_NOK;
        }

        return SEND_DATA_OK;
    }

    // call openAccessory function
    public int connect()
    {
        // Locks this device object, the same lock disconnect() takes, so opening and closing do
        // not interleave.
        UsbAccessory accessory;
        synchronized (this)
        {
            m_log.d(TAG, "connect() called");

            // When both streams already exist, the accessory is treated as open and nothing is
            // reopened.
            if (m_inputStream != null && m_outputStream != null)
            {
                m_log.w(TAG, "connect():CONNECT_ERR_INVALID_DATA" + m_inputStream + m_outputStream);
                return CONNECT_ERR_INVALID_DATA;
            }

            int iRet = CONNECT_OK;

            // getAccessoryList() returns null when no accessory is attached. Only the first entry
            // is used.
            UsbAccessory[] accessories = m_usbManager.getAccessoryList();

            if (accessories == null)
            {
                m_log.d(TAG, "connect(): CONNECT_ERR_NO_ACCESSORIES_AVAILABLE: accessories == null");
                m_bAccessoryAttached = false;
                iRet = CONNECT_ERR_NO_ACCESSORIES_AVAILABLE;
            }
            else
            {
                accessory = accessories[0];
                if (accessory == null)
                {
                    m_log.d(TAG, "connect():CONNECT_ERR_NO_ACCESSORY_AVAILABLE: accessories[0] == null");
                    m_bAccessoryAttached = false;
                    iRet = CONNECT_ERR_NO_ACCESSORY_AVAILABLE;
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

                    // With permission already held, the accessory is opened synchronously, and the
                    // result reflects whether a descriptor was obtained.
                    if (m_usbManager.hasPermission(accessory))
                    {
                        m_log.d(TAG, "connect():USB Permission ALREADY allowed!");
                        // call method to set up device communication
                        openAccessory(accessory);

                        // openAccessory() leaves m_FileDescriptor null when the USB manager could
                        // not open the accessory.
                        if (m_FileDescriptor == null)
                        {
                            iRet = CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL;
                        }
                    } else
                    {
                        // Without permission, a request goes out at most once and connect()
                        // returns CONNECT_OK; the accessory is opened later by the receiver when
                        // permission is granted.
                        synchronized (mUsbReceiver)
                        {
                            if (!m_bPermissionRequestPending)
                            {
                                m_log.d(TAG, "connect():Request USB Permission");

                                m_usbManager.requestPermission(accessory, m_permissionIntent);
                                m_bPermissionRequestPending = true;
                            }
                        }
                    }
                }
            }

            return iRet;
        }
    }

    public void disconnect()
    {
        // Locks this device object, not the receiver, so it serializes with connect() but not with
        // the receiver's pending-flag block.
        synchronized (this)
        {
            m_log.d(TAG, "disconnect() called");

            if (m_ReadThread != null)
            {
                // The overridden interrupt() closes both streams, clears the read flag and
                // releases the read gate. closeAccessory() then closes the descriptor, and the
                // streams it finds are already null.
                m_ReadThread.interrupt();
                m_ReadThread = null;
                m_log.d(TAG, "disconnect():m_ReadThread interrupted.");
            }

            closeAccessory();
        }
    }

    // open usb accessory here
    public void openAccessory(UsbAccessory accessory)
    {
        // A null descriptor means the accessory could not be opened; no streams or thread are
        // created then.
        m_FileDescriptor = m_usbManager.openAccessory(accessory);
        m_log.d(TAG, "openAccessory() called with m_FileDescriptor: " + m_FileDescriptor);
        if (null != m_FileDescriptor) // ok
        {
            final FileDescriptor fd = m_FileDescriptor.getFileDescriptor();
            // Both streams wrap the same descriptor, one for each direction.
            m_inputStream = SentryFileInputStream.Factory.create(new FileInputStream(fd), fd);
            m_log.d(TAG, "openAccessory():m_inputStream: " + m_inputStream);

            m_outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(fd), fd);
            m_log.d(TAG, "openAccessory():m_outputStream: " + m_outputStream);

            // start reading the input in a new thread
            if((null != m_inputStream) && (null != m_outputStream))
            {
                // Starts a thread only when none is running, so a repeated open does not create a
                // second reader.
                if (!this.m_bReadEnable)
                {
                    this.m_bReadEnable = true;
                    // Each connection gets its own closed gate; a stopped thread keeps the old one.
                    m_cvNextReadAllowed = new ConditionVariable(false);
                    this.m_ReadThread = new read_thread(m_inputStream);
                    this.m_ReadThread.start();
                    try
                    {
                        // A short pause after starting the thread; the following clearBuffer()
                        // then leaves readData() with only bytes read after this point.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                    clearBuffer();
                    m_log.d(TAG, "m_ReadThread has just been started!!!" + this.m_ReadThread);
                }
            }
            else
            {
                m_log.w(TAG, "openAccessory():m_inputStream: " + m_inputStream + "openAccessory():m_outputStream: " + m_outputStream);
            }
        }
    }

    /**
     * Static, so it works without an instance. It checks only that an accessory is attached, not
     * permission or whether the accessory is open.
     */
    static public boolean isAccessoryConnected(Context context)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        // getAccessoryList() returns null when no accessory is attached
        return accessories != null && accessories.length > 0;
    }


    public boolean isConnected()
    {
        // Reports true while a permission request is pending, even though no streams exist yet.
        return (m_FileDescriptor != null &&  m_outputStream != null && m_inputStream != null) || m_bPermissionRequestPending;
    }

    // close usb accessory here
    private void closeAccessory()
    {
        m_log.d(TAG, "closeAccessory() called");

        // Streams are closed before the descriptor they wrap.
        closeFileInputStream();

        closeFileOutputStream();

        // close usb accessory
        closeFileDescriptor();
    }

    private void closeFileInputStream()
    {
        if (m_inputStream != null)
        {
            // close input stream
            try
            {
                m_inputStream.close();
                m_log.d(TAG, "closeFileInputStream(): m_inputStream closed:" + m_inputStream);
            }
            catch (IOException e)
            {
                m_log.w(TAG, "closeFileInputStream(): Exception occurred while trying to close input stream: " + e.getMessage());
            }

            // Nulled even if close() failed, so connect() later sees the device as closed and can
            // open it anew.
            m_inputStream = null;
        }
    }

    private void closeFileOutputStream()
    {
        if (m_outputStream != null)
        {
            // close output stream
            try
            {
                m_outputStream.close();
                m_log.d(TAG, "closeFileOutputStream(): m_outputStream closed:" + m_outputStream);
            }
            catch (IOException e)
            {
                m_log.w(TAG, "closeFileOutputStream(): Exception occurred while trying to close output stream: " + e.getMessage());
            }

            // Nulled even if close() failed, for the same reason as the input stream.
            m_outputStream = null;
        }
    }

    private void closeFileDescriptor()
    {
        if (m_FileDescriptor != null)
        {
            try
            {
                m_FileDescriptor.close();
            } catch (IOException e)
            {
                m_log.d(TAG, "Closing usb file descriptor failed: " + e.getMessage());
            }

            // Nulled even if close() failed, which isConnected() then reads as closed.
            m_FileDescriptor = null;
        }
    }

    /**
     * Caps the count at the buffered size: with 2 bytes buffered and nBytesToRead 10, it copies 2.
     * byaReadBuf must hold at least that many bytes.
     */
    private int readFromBuffer(int nBytesToRead, byte[] byaReadBuf)
    {
        synchronized( this.m_lstReadData )
        {
            int nBytesRead = 0;

            if( this.m_lstReadData != null )
            {
                if( this.m_lstReadData.size() <= nBytesToRead )
                    nBytesToRead = this.m_lstReadData.size();

                for( int i = 0 ; i < nBytesToRead ; i++)
                {
                    byaReadBuf[ i ] = m_lstReadData.pollFirst();
                    nBytesRead++;
                }
            }

            return nBytesRead;
        }
    }

    /**
     * Holds one connection's input stream and moves bytes from it into the shared list until it is
     * stopped or a read fails.
     */
    private class read_thread extends Thread
    {
        FileInputStream instream;

        /** Set by interrupt(): the thread ends and leaves any later connection alone. */
        private volatile boolean m_bStopped = false;

        read_thread(FileInputStream instream_)
        {
            clearBuffer();
            instream = instream_;
            // Maximum priority, so that bytes from the accessory are moved into the list promptly.
            setPriority(Thread.MAX_PRIORITY);
        }

        public void interrupt()
        {
            // The stop flag is set before the streams are closed. The IOException that the closed
            // stream raises in run() is then recognized as a stop rather than a failure.
            m_bStopped = true;
            super.interrupt();
            closeFileInputStream();
            closeFileOutputStream();
            // Clearing this lets a later openAccessory() start a new thread.
            m_bReadEnable = false;
            // A ConditionVariable ignores interrupts: opening the gate lets a waiting run() end.
            m_cvNextReadAllowed.open();
        }

        public void run()
        {
            int iRead;
            // One buffer is reused for every read; its bytes are copied into the list before the
            // next read.
            byte[] buffer = new byte[MAX_USB_DATA];

            while (m_bReadEnable && !m_bStopped)
            {
                try
                {
                    if (instream != null)
                    {
                        // Waits until sendPacket opens the gate, and closes it before the read:
                        // each further read needs another send, even one made during this read.
                        m_cvNextReadAllowed.block();
                        m_cvNextReadAllowed.close();
                        // Blocks until the accessory sends data, returning up to 512 bytes per
                        // call.
                        iRead = instream.read(buffer, 0, buffer.length);

                        // A read of zero bytes adds nothing. On -1, the loop logs and then waits
                        // for the next send.
                        if (iRead > 0)
                        {
                            synchronized( m_lstReadData )
                            {
                                for (int i = 0; i < iRead; i++)
                                    m_lstReadData.add(buffer[i]);
                            }
                        }
                        else if (iRead == -1)
                        {
                            m_log.w(TAG, "read_thread:EOF with no data read!");
                        }
                    }
                }
                catch (IOException e)
                {
                    // The streams of a stopped thread were closed by disconnect().
                    if (m_bStopped) break;
                    m_log.w(TAG, "read_thread:Exception occurred while reading data: " + e.getMessage());
                    e.printStackTrace();
                    // A read failure clears the flag so the loop ends, and it closes the streams
                    // and the descriptor. m_ReadThread still refers to this thread until
                    // disconnect() runs.
                    m_bReadEnable = false;
                    closeAccessory();
                }
            }

            m_log.d(TAG, "read_thread:Exit run()");
        }
    }
}
