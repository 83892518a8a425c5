/*
 * Part of the ML Kit barcode stand-in. ML Kit's detector hands EAN-13 digits on as read and leaves
 * the check digit to its caller; ZXing's EAN-13 reader rejects a wrong one in a package-private step.
 * This reader, in ZXing's package so that it can override that step, decodes EAN-13 as ZXing does
 * and keeps the check digit as read.
 */
package com.google.zxing.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

public final class UncheckedEAN13Reader extends UPCEANReader {
    private final EAN13Reader reader = new EAN13Reader();

    @Override
    protected int decodeMiddle(BitArray row, int[] startRange, StringBuilder result) throws NotFoundException {
        return reader.decodeMiddle(row, startRange, result);
    }

    @Override
    BarcodeFormat getBarcodeFormat() {
        return BarcodeFormat.EAN_13;
    }

    @Override
    boolean checkChecksum(String s) {
        return true;
    }
}
