/*
 * Robolectric tests that feed BarcodeAnalyser synthetic camera frames and collect the JSON objects
 * it passes to its listener. Each frame holds QR or EAN-13 symbols drawn by ZXing, and is a fake
 * Image with one luminance plane, reached through reflective ImageProxy and ImageInfo proxies.
 * analyze idles the main looper after each frame, so results posted there reach the list before
 * the assertions. Dropped codes are checked through the breadcrumb log the analyser writes under
 * logs/. The last test calls BarcodeUtils.isValidBarcode directly on a Barcode built from a ZXing
 * Result.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeAnalyserTest {
    /**
     * Listener results in arrival order, one per analysed frame that the analyser reports.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private final BarcodeAnalyser analyser = new BarcodeAnalyser();
    private Frame lastFrame;
    /**
     * Set by the proxy's close; analyze resets it so each check belongs to the frame just
     * analysed.
     */
    private boolean proxyClosed;

    /** A camera frame whose Y plane holds the given luminance, one byte a pixel, rows rowStride apart. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final int rowStride;
        private final byte[] luminance;
        /** The clockwise rotation that the camera reports for the frame. */
        int rotation;
        boolean closed;

        Frame(int width, int height, int rowStride, byte[] luminance) {
            this.width = width;
            this.height = height;
            this.rowStride = rowStride;
            this.luminance = luminance;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { closed = true; }

        /**
         * Only the Y plane, one byte a pixel; each call wraps the array anew, so every read starts
         * at position 0.
         */
        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(luminance); }
            }};
        }
    }

    /** Shaped as a camera gives it: each row padded to the stride, but for the last. */
    private static Frame frame(BitMatrix code) {
        int width = code.getWidth() + 40;
        int height = code.getHeight() + 40;
        int rowStride = width + 24;
        // A 20-pixel white margin on each side, with every row but the last padded to the stride.
        // A 200 by 200 QR matrix gives width 240, height 240 and stride 264, so the buffer is 264
        // * 239 + 240 = 63336 bytes.
        byte[] y = new byte[rowStride * (height - 1) + width];
        Arrays.fill(y, (byte) 255);
        for (int row = 0; row < code.getHeight(); row++)
            for (int col = 0; col < code.getWidth(); col++)
                if (code.get(col, row)) y[(row + 20) * rowStride + col + 20] = 0;
        return new Frame(width, height, rowStride, y);
    }

    private static Frame qr(String text) throws Exception {
        return frame(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200));
    }

    /** An EAN-13 symbol drawn module by module, three pixels a module. */
    private static BitMatrix ean13(boolean[] modules) {
        // EAN13Writer gives 95 modules, so the symbol is 285 pixels wide and 60 high.
        BitMatrix matrix = new BitMatrix(modules.length * 3, 60);
        for (int i = 0; i < modules.length; i++)
            if (modules[i]) matrix.setRegion(i * 3, 0, 3, 60);
        return matrix;
    }

    private void analyze(Frame frame) {
        lastFrame = frame;
        proxyClosed = false;
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(),
                new Class<?>[]{ImageInfo.class}, (p, method, args) -> frame.rotation);
        ImageProxy proxy = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (p, method, args) -> {
                    switch (method.getName()) {
                        case "getImage": return frame;
                        case "getImageInfo": return info;
                        case "close": proxyClosed = true; return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        analyser.analyze(proxy);
        // Lets results the analyser posts to the main thread reach the list before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(int codeTypes) {
        // The mask sets which formats pass, as the CodeType bits OR-ed together.
        analyser.setCodeType(codeTypes);
        analyser.setListener(received::add);
    }

    private static String breadcrumbLog() throws Exception {
        // The analyser's breadcrumb log under external files; an empty string stands for no log.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs/BarcodeAnalyser_java.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void qrCodesReachTheListenerAsJson() throws Exception {
        start(BarcodeAnalyser.CodeType.QR_CODE);
        analyze(qr("Probe T-915 #42"));
        analyze(qr("https://www.example.org/probe"));
        analyze(qr("WIFI:T:WPA;S:ProbeNet;P:secret123;;"));
        assertEquals(3, received.size());

        JSONObject text = received.get(0);
        assertEquals("TEXT", text.getString("type"));
        assertEquals("Probe T-915 #42", text.getString("raw_value"));
        assertEquals("Probe T-915 #42", text.getString("text"));
        // Three views of the format: ML Kit's constant, the analyser's CodeType bit, and its name.
        assertEquals(Barcode.FORMAT_QR_CODE, text.getInt("android_code_type"));
        assertEquals(BarcodeAnalyser.CodeType.QR_CODE, text.getInt("code_type"));
        assertEquals("QR_CODE", text.getString("code_type_string"));

        JSONObject url = received.get(1);
        assertEquals("URL", url.getString("type"));
        assertEquals("https://www.example.org/probe", url.getString("url"));
        assertEquals("https://www.example.org/probe", url.getString("raw_value"));

        JSONObject wifi = received.get(2);
        assertEquals("WIFI", wifi.getString("type"));
        assertEquals("ProbeNet", wifi.getString("ssid"));
        assertEquals("secret123", wifi.getString("password"));
        assertEquals(Barcode.WiFi.TYPE_WPA, wifi.getInt("encryption_type"));
        assertEquals("QR_CODE", wifi.getString("code_type_string"));
    }

    @Test
    public void ean13NeedsAValidCheckDigit() throws Exception {
        start(BarcodeAnalyser.CodeType.EAN_13);
        // The check digit follows the EAN rule: the first twelve digits weighted 1,3,1,3… sum to
        // 89, and (10 - 9) % 10 = 1.
        boolean[] valid = new EAN13Writer().encode("4006381333931");
        analyze(frame(ean13(valid)));
        assertEquals(1, received.size());
        assertEquals("4006381333931", received.get(0).getString("raw_value"));
        assertEquals(BarcodeAnalyser.CodeType.EAN_13, received.get(0).getInt("code_type"));
        assertEquals("EAN_13", received.get(0).getString("code_type_string"));

        // The last digit's seven modules (85..91) redrawn as a 2: its right-hand pattern 1101100.
        boolean[] wrong = valid.clone();
        boolean[] two = {true, true, false, true, true, false, false};
        // Digits 1 to 12 fill modules 3 to 44 and 50 to 91, so the thirteenth digit is modules 85
        // to 91, before the end guard.
        System.arraycopy(two, 0, wrong, 85, 7);
        analyze(frame(ean13(wrong)));
        // The wrong check digit is dropped, with a warning in the log instead of a listener call.
        assertEquals(1, received.size());
        assertTrue(breadcrumbLog().contains("WARNING: Barcode checksum wrong: 4006381333932"));
    }

    @Test
    public void anEan13HeldUprightBeforeAPortraitCameraIsFound() throws Exception {
        start(BarcodeAnalyser.CodeType.EAN_13);
        // The sensor lies a quarter turn counter-clockwise to the scene; turning it by 90 makes it upright.
        BitMatrix upright = ean13(new EAN13Writer().encode("4006381333931"));
        BitMatrix sensor = new BitMatrix(upright.getHeight(), upright.getWidth());
        for (int y = 0; y < upright.getHeight(); y++)
            for (int x = 0; x < upright.getWidth(); x++)
                if (upright.get(x, y)) sensor.set(y, upright.getWidth() - 1 - x);
        Frame frame = frame(sensor);
        frame.rotation = 90;
        analyze(frame);
        assertEquals("4006381333931", received.get(0).getString("raw_value"));
    }

    @Test
    public void formatsOutsideTheMaskAreDroppedAndMaskZeroAllowsAll() throws Exception {
        // QR is outside this mask, so the frame yields nothing but a log line naming ML Kit's
        // format number.
        start(BarcodeAnalyser.CodeType.EAN_13 | BarcodeAnalyser.CodeType.UPC_A);
        analyze(qr("not allowed"));
        assertTrue(received.isEmpty());
        assertTrue(breadcrumbLog().contains("Barcode not allowed: " + Barcode.FORMAT_QR_CODE));

        // A mask of 0 lets every format through.
        start(0);
        analyze(qr("allowed"));
        assertEquals("allowed", received.get(0).getString("raw_value"));
    }

    @Test
    public void frameWithoutCodeGivesAnEmptyObjectAndEveryFrameIsClosed() throws Exception {
        start(0);
        byte[] blank = new byte[320 * 240];
        Arrays.fill(blank, (byte) 200);
        analyze(new Frame(320, 240, 320, blank));
        assertEquals(1, received.size());
        // A frame without a code still reaches the listener, as an empty object.
        assertEquals(0, received.get(0).length());
        // The frame and its proxy are both closed, whether or not a code is found.
        assertTrue(lastFrame.closed && proxyClosed);

        analyze(qr("closed too"));
        assertTrue(lastFrame.closed && proxyClosed);
    }

    private static boolean valid(String value, BarcodeFormat format) {
        return BarcodeUtils.isValidBarcode(new Barcode(new Result(value, null, null, format)));
    }

    @Test
    public void checksumRuleCoversTheEanUpcFamily() {
        assertTrue(valid("4006381333931", BarcodeFormat.EAN_13));
        assertFalse(valid("4006381333932", BarcodeFormat.EAN_13));
        // Twelve digits or a non-digit fail before any sum is checked.
        assertFalse(valid("400638133393", BarcodeFormat.EAN_13));
        assertFalse(valid("40063813339x1", BarcodeFormat.EAN_13));
        // EAN-8 weights 3,1 from the left: 27+6+9+8+15+0+21 = 86, so the check digit is 4; UPC-A
        // 03600029145 sums to 58 the same way, giving 2.
        assertTrue(valid("96385074", BarcodeFormat.EAN_8));
        assertFalse(valid("96385075", BarcodeFormat.EAN_8));
        assertTrue(valid("036000291452", BarcodeFormat.UPC_A));
        assertFalse(valid("036000291453", BarcodeFormat.UPC_A));
        // UPC-E 0 123456 5 stands for UPC-A 0 12345 00006 5.
        assertTrue(valid("01234565", BarcodeFormat.UPC_E));
        assertFalse(valid("01234564", BarcodeFormat.UPC_E));
        // CODE_128 has no check-digit rule here, so any value passes.
        assertTrue(valid("anything", BarcodeFormat.CODE_128));
    }
}
