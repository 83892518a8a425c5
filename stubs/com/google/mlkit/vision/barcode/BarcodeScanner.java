/*
 * Stand-in for ML Kit's barcode scanner, whose detector is native Android code that can't run on the
 * JVM. It decodes the frame's luminance (the Y plane), turned upright by the frame's rotation, with
 * ZXing and answers through a real play-services Task: every code found, an empty list when there is
 * none. Like ML Kit, it hands on EAN-13 digits whose check digit is wrong, and leaves that check to
 * the caller.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.oned.UncheckedEAN13Reader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    /** ZXing's readers first, then EAN-13 with the check digit as read. */
    private final Reader reader = new Reader() {
        private final MultiFormatReader formats = new MultiFormatReader();
        private final UncheckedEAN13Reader ean13 = new UncheckedEAN13Reader();

        @Override
        public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
            return decode(image, null);
        }

        @Override
        public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
            try {
                return formats.decode(image, hints);
            } catch (NotFoundException e) {
                return ean13.decode(image, hints);
            }
        }

        @Override
        public void reset() {
            formats.reset();
        }
    };

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        Image frame = image.getMediaImage();
        Image.Plane luminance = frame.getPlanes()[0];
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(upright(luminance.getBuffer(), luminance.getRowStride(),
                frame.getWidth(), frame.getHeight(), image.getRotationDegrees())));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)) {
                barcodes.add(new Barcode(result));
            }
        } catch (NotFoundException e) {
            // no code in the frame
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    /** Releases the detector: the ZXing readers drop what they kept from earlier frames. */
    public void close() {
        reader.reset();
    }

    /**
     * The frame's luminance turned clockwise by its rotation, so that the scene stands upright. Only
     * the width of each row is read: a camera's Y plane has no padding after its last row.
     */
    private static PlanarYUVLuminanceSource upright(ByteBuffer y, int rowStride, int width, int height, int rotation) {
        boolean quarter = rotation % 180 != 0;
        int uprightWidth = quarter ? height : width;
        int uprightHeight = quarter ? width : height;
        byte[] turned = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int to;
                switch (rotation) {
                    case 90: to = col * uprightWidth + height - 1 - row; break;
                    case 180: to = (height - 1 - row) * uprightWidth + width - 1 - col; break;
                    case 270: to = (width - 1 - col) * uprightWidth + row; break;
                    default: to = row * uprightWidth + col;
                }
                turned[to] = y.get(row * rowStride + col);
            }
        }
        return new PlanarYUVLuminanceSource(turned, uprightWidth, uprightHeight, 0, 0, uprightWidth, uprightHeight, false);
    }
}
