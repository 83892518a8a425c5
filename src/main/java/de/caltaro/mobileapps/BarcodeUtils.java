package de.caltaro.mobileapps;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Checksum rule for the EAN/UPC family: their raw values must be all digits of the format's length
 * with a correct check digit. Other formats carry their own error correction and pass.
 */
public class BarcodeUtils {

    private BarcodeUtils() {
    }

    public static boolean isValidBarcode(Barcode barcode) {
        String value = barcode.getRawValue();
        switch (barcode.getFormat()) {
            case Barcode.FORMAT_EAN_13:
                return hasDigits(value, 13) && hasValidCheckDigit(value);
            case Barcode.FORMAT_EAN_8:
                return hasDigits(value, 8) && hasValidCheckDigit(value);
            case Barcode.FORMAT_UPC_A:
                return hasDigits(value, 12) && hasValidCheckDigit(value);
            case Barcode.FORMAT_UPC_E:
                return hasDigits(value, 8) && hasValidCheckDigit(expandUpcE(value));
            default:
                return true;
        }
    }

    private static boolean hasDigits(String value, int length) {
        return value != null && value.length() == length && value.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /** The last digit checks the others, weighted 3 and 1 alternately from the right. */
    private static boolean hasValidCheckDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10 == digits.charAt(digits.length() - 1) - '0';
    }

    /** The UPC-A code that an 8-digit UPC-E code (number system, six digits, check digit) stands for. */
    private static String expandUpcE(String upcE) {
        String d = upcE.substring(1, 7);
        char last = d.charAt(5);
        String body;
        if (last <= '2') {
            body = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
        } else if (last == '3') {
            body = d.substring(0, 3) + "00000" + d.substring(3, 5);
        } else if (last == '4') {
            body = d.substring(0, 4) + "00000" + d.charAt(4);
        } else {
            body = d.substring(0, 5) + "0000" + last;
        }
        return upcE.charAt(0) + body + upcE.charAt(7);
    }
}
