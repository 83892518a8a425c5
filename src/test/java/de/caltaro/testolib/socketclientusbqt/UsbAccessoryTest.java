/*
 * Checks SocketClientUsbDevice and SocketClientUsbDeviceFtdiUart against Robolectric's UsbManager
 * shadow: attaching, the permission round trip, opening, sending, reading and closing. attach()
 * registers the accessory, grant() delivers the user's answer through the client's own
 * PendingIntent, and detach() broadcasts removal. grant() and detach() idle the main looper so the
 * client's receiver reacts before assertions. Writes are checked by reading the whole accessory
 * file. Answers are placed in that file and collected through readData by receive(), which polls
 * until the client's read thread has queued something.
 */
package de.caltaro.testolib.socketclientusbqt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's attached accessory stands in for the probe. Its accessory file is what the app's
 * descriptor reads and writes, both at one shared offset: the app's writes land at that offset and
 * the probe's answers are the bytes the test puts after them.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryTest {
    private static final String VALIDATE_EXPORT_FLAGS = "robolectric.validateReceiverExportFlags";
    private final Application app = RuntimeEnvironment.getApplication();
    /** What opening sends the UART: 921600 baud, 8 data bits, 1 stop bit, parity 0, flow control 1. */
    private static final byte[] CONFIG = {0x00, 0x10, 0x0E, 0x00, 8, 1, 0, 1};
    private final UsbAccessory probe = new UsbAccessory("Testo", "T-915", "Probe", "1.0", "https://example.org", "SN1");
    private UsbManager usb;
    private File accessoryFile;

    @Before
    public void setUp() {
        usb = app.getSystemService(UsbManager.class);
        // The file behind the accessory's descriptor, at the temp path the shadow uses. Only its
        // directory is created here.
        accessoryFile = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
    }

    private void attach(boolean permitted) {
        shadowOf(usb).setAttachedUsbAccessory(probe);
        // Granting up front lets connect open the accessory at once, without the permission round
        // trip.
        if (permitted) shadowOf(usb).grantPermission(probe);
    }

    /** The user allows access: the USB service grants it and fills in the client's own PendingIntent. */
    private void grant(Object client) throws Exception {
        shadowOf(usb).grantPermission(probe);
        // m_permissionIntent is the client's private PendingIntent. Sending it with the accessory
        // and EXTRA_PERMISSION_GRANTED delivers the user's answer to the client's receiver.
        PendingIntent answer = ReflectionHelpers.getField(client, "m_permissionIntent");
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, probe).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The receiver runs on the main looper, so the looper is idled before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void detach() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void probeAnswers(byte... bytes) throws Exception {
        // Appends after everything already in the file, including the app's writes.
        try (FileOutputStream out = new FileOutputStream(accessoryFile, true)) {
            out.write(bytes);
        }
    }

    private void probeAnswersAt(long offset, byte... bytes) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(accessoryFile, "rw")) {
            // Writes at an absolute offset, so an answer can sit exactly where the next read will
            // start.
            out.seek(offset);
            out.write(bytes);
        }
    }

    private byte[] sent() throws Exception {
        // Holds the app's writes and the probe's answers together, in file order.
        return Files.readAllBytes(accessoryFile.toPath());
    }

    private interface Reader {
        /**
         * Shaped like readData: a status is returned, up to max bytes go into buffer, and count[0]
         * is set to the number of bytes.
         */
        byte read(int max, byte[] buffer, int[] count);
    }

    /** Waits for the read thread to queue at least one byte, then reads at most max of them. */
    private static byte[] receive(Reader reader, int max) throws Exception {
        byte[] buffer = new byte[max];
        int[] count = {0};
        // Up to 100 tries 20 ms apart, about two seconds, and each call must return status 0. If
        // nothing arrives, an empty array comes back and the caller's check fails.
        for (int i = 0; i < 100 && count[0] == 0; i++) {
            assertEquals(0, reader.read(max, buffer, count));
            if (count[0] == 0) Thread.sleep(20);
        }
        return Arrays.copyOf(buffer, count[0]);
    }

    @Test
    public void attachedAccessoriesAreSeen() {
        // No accessory is attached yet, so both report false.
        assertFalse(SocketClientUsbDevice.isAccessoryConnected(app));
        assertFalse(SocketClientUsbDeviceFtdiUart.isAccessoryConnected(app));
        attach(false);
        // Being attached is enough; no permission is needed to be seen.
        assertTrue(SocketClientUsbDevice.isAccessoryConnected(app));
        assertTrue(SocketClientUsbDeviceFtdiUart.isAccessoryConnected(app));
    }

    @Test
    public void theUsersGrantOpensTheDevice() throws Exception {
        // Robolectric's form of Android 14's rule: a receiver of an app's own action says whether it is exported.
        System.setProperty(VALIDATE_EXPORT_FLAGS, "true");
        SocketClientUsbDevice device;
        try {
            // The property is set only around the constructor, so the receiver registration it
            // makes is what gets checked.
            device = new SocketClientUsbDevice(app);
        } finally {
            System.clearProperty(VALIDATE_EXPORT_FLAGS);
        }
        // connect answers -4 with no accessory, 0 once one is attached (even before permission),
        // and -3 after the grant.
        assertEquals(-4, device.connect());
        attach(false);
        assertEquals(0, device.connect());
        // The client already counts as connected before permission arrives.
        assertTrue(device.isConnected());
        grant(device);
        assertEquals(-3, device.connect());
        assertEquals(0, device.sendData(2, new byte[]{1, 2}));
        // The first send after the grant lands at the start of the file.
        assertArrayEquals(new byte[]{1, 2}, sent());
        device.disconnect();
        assertFalse(device.isConnected());
    }

    @Test
    public void theUsersGrantOpensTheUart() throws Exception {
        SocketClientUsbDeviceFtdiUart uart = new SocketClientUsbDeviceFtdiUart(app);
        assertEquals(-4, uart.connect());
        attach(false);
        assertEquals(0, uart.connect());
        grant(uart);
        assertEquals(-3, uart.connect());
        // Opening after the grant wrote the 8 configuration bytes and nothing else.
        assertArrayEquals(CONFIG, sent());
        uart.disconnect();
        assertFalse(uart.isConnected());
    }

    @Test
    public void aReconnectedDeviceKeepsItsConnection() throws Exception {
        attach(true);
        SocketClientUsbDevice device = new SocketClientUsbDevice(app);
        // A connect and disconnect first, so the connect below is a reconnect.
        device.connect();
        device.disconnect();
        assertEquals(0, device.connect());
        // The two bytes sent next occupy offsets 0 and 1, so the answer goes at 2.
        probeAnswersAt(2, (byte) 10);
        assertEquals(0, device.sendData(2, new byte[]{1, 2}));
        assertArrayEquals(new byte[]{10}, receive(device::readData, 5));
        // After reading the answer the offset is 3. The next two-byte send fills 3 and 4, so this
        // answer goes at 5.
        probeAnswersAt(5, (byte) 20);
        assertEquals(0, device.sendData(2, new byte[]{3, 4}));
        assertArrayEquals(new byte[]{20}, receive(device::readData, 5));
        // Sends and answers alternate in the file because reads and writes share one offset.
        assertArrayEquals(new byte[]{1, 2, 10, 3, 4, 20}, sent());
        device.disconnect();
    }

    @Test
    public void sendWritesTheFirstBytesOrAnswersTheErrorCodes() throws Exception {
        SocketClientUsbDevice device = new SocketClientUsbDevice(app);
        // -1 before connect; after it, -2 for a zero length, and a length of 2 sends only the
        // first two of three bytes.
        assertEquals(-1, device.sendData(2, new byte[]{1, 2}));
        attach(true);
        device.connect();
        assertEquals(-2, device.sendData(0, new byte[]{1}));
        assertEquals(0, device.sendData(2, new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2}, sent());
        device.disconnect();
    }

    @Test
    public void answersComeBackInOrderOncePerSend() throws Exception {
        attach(true);
        SocketClientUsbDevice device = new SocketClientUsbDevice(app);
        device.connect();
        // The 3-byte send overwrites the three zeros, leaving 10, 20, 30, 40 after them as the
        // answer.
        Files.write(accessoryFile.toPath(), new byte[]{0, 0, 0, 10, 20, 30, 40});
        device.sendData(3, new byte[]{1, 2, 3});
        // The answer is handed out in order, at most max bytes per read: {10, 20}, then {30}.
        assertArrayEquals(new byte[]{10, 20}, receive(device::readData, 2));
        assertArrayEquals(new byte[]{30}, receive(device::readData, 1));
        // clearBuffer discards the queued 40, so the next read succeeds with count 0.
        device.clearBuffer();
        int[] count = {-1};
        assertEquals(0, device.readData(5, new byte[5], count));
        assertEquals(0, count[0]);
        // A max of 0 is refused with -2.
        assertEquals(-2, device.readData(0, new byte[1], count));

        // Without another send the probe's next answer stays unread.
        probeAnswers((byte) 50);
        // Time in which the read thread would pick up 50 if it read without a send.
        Thread.sleep(100);
        device.readData(5, new byte[5], count);
        assertEquals(0, count[0]);
        device.disconnect();
    }

    @Test
    public void uartIsConfiguredOnOpenAndSplitsFullPackets() throws Exception {
        attach(true);
        SocketClientUsbDeviceFtdiUart uart = new SocketClientUsbDeviceFtdiUart(app);
        // -1 before connect, as for the plain device.
        assertEquals(-1, uart.sendData(1, new byte[]{1}));
        assertEquals(0, uart.connect());
        assertArrayEquals(CONFIG, sent());
        uart.setConfig(9600, (byte) 2, (byte) 7, (byte) 1, (byte) 0);
        // setConfig writes 8 more bytes after CONFIG. 9600 is 0x2580, written as four
        // little-endian bytes {0x80, 0x25, 0, 0}, then 7 data bits, 2 stop bits, parity 1 and flow
        // control 0. So the arguments are baud, stop bits, data bits, parity, flow control.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 7, 2, 1, 0}, Arrays.copyOfRange(sent(), 8, 16));

        byte[] packet = new byte[64];
        for (int i = 0; i < 64; i++) packet[i] = (byte) (i + 1);
        // Cloned because the send changes the caller's array.
        byte[] original = packet.clone();
        assertEquals(-2, uart.sendData(0, packet));
        // The file gets all 64 original bytes at offsets 16 to 79, after the 16 configuration
        // bytes; afterwards the caller's first byte reads 64.
        assertEquals(0, uart.sendData(64, packet));
        assertArrayEquals(original, Arrays.copyOfRange(sent(), 16, 80));
        assertEquals(64, packet[0]);

        // Appended at offset 80 with no send after them, yet the UART still delivers them: two
        // bytes, then one, for max 2.
        probeAnswers((byte) 7, (byte) 8, (byte) 9);
        assertArrayEquals(new byte[]{7, 8}, receive(uart::readData, 2));
        assertArrayEquals(new byte[]{9}, receive(uart::readData, 2));
        uart.disconnect();
    }

    @Test
    public void detachOrDisconnectClosesAndUnregisteringStopsListening() {
        attach(true);
        SocketClientUsbDevice device = new SocketClientUsbDevice(app);
        SocketClientUsbDeviceFtdiUart uart = new SocketClientUsbDeviceFtdiUart(app);
        device.connect();
        uart.connect();
        // One detach broadcast closes both clients.
        detach();
        assertFalse(device.isConnected() || uart.isConnected());

        // Permission is still granted, so both reopen directly and sending works.
        assertEquals(0, device.connect());
        assertEquals(0, uart.connect());
        assertEquals(0, device.sendData(1, new byte[]{5}));
        assertEquals(0, uart.sendData(1, new byte[]{6}));
        // After unregistering, a detach broadcast no longer reaches either client, so both stay
        // connected until disconnect.
        device.unregisterBroadcastReceiver();
        uart.unregisterBroadcastReceiver();
        detach();
        assertTrue(device.isConnected() && uart.isConnected());
        device.disconnect();
        uart.disconnect();
        assertFalse(device.isConnected() || uart.isConnected());
    }
}
