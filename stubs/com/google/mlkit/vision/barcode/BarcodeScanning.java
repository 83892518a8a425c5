/* Stand-in for ML Kit's barcode scanning entry point: hands out the ZXing-backed scanner. */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
