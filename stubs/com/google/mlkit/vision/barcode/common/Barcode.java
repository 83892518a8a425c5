/*
 * Stand-in for ML Kit's barcode: a code that ZXing decoded, with ZXing's parser giving its value
 * type and fields. The constants keep ML Kit's public values.
 */
package com.google.mlkit.vision.barcode.common;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Wraps one ZXing decode result and ZXing's parsed reading of it: getFormat and getValueType
 * switch ZXing's enums onto the ML Kit constants, and each typed getter returns null unless the
 * parsed form is the matching ZXing class.
 */
public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CONTACT_INFO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ISBN = 3;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_PRODUCT = 5;
    public static final int TYPE_SMS = 6;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;
    public static final int TYPE_GEO = 10;
    public static final int TYPE_CALENDAR_EVENT = 11;

    private final Result result;
    private final ParsedResult parsed;

    public Barcode(Result result) {
        this.result = result;
        this.parsed = ResultParser.parseResult(result);
    }

    public int getFormat() {
        BarcodeFormat format = result.getBarcodeFormat();
        switch (format) {
            case CODE_128: return FORMAT_CODE_128;
            case CODE_39: return FORMAT_CODE_39;
            case CODE_93: return FORMAT_CODE_93;
            case CODABAR: return FORMAT_CODABAR;
            case DATA_MATRIX: return FORMAT_DATA_MATRIX;
            case EAN_13: return FORMAT_EAN_13;
            case EAN_8: return FORMAT_EAN_8;
            case ITF: return FORMAT_ITF;
            case QR_CODE: return FORMAT_QR_CODE;
            case UPC_A: return FORMAT_UPC_A;
            case UPC_E: return FORMAT_UPC_E;
            case PDF_417: return FORMAT_PDF417;
            case AZTEC: return FORMAT_AZTEC;
            default: return FORMAT_UNKNOWN;
        }
    }

    public int getValueType() {
        switch (parsed.getType()) {
            case ADDRESSBOOK: return TYPE_CONTACT_INFO;
            case EMAIL_ADDRESS: return TYPE_EMAIL;
            case ISBN: return TYPE_ISBN;
            case TEL: return TYPE_PHONE;
            case PRODUCT: return TYPE_PRODUCT;
            case SMS: return TYPE_SMS;
            case URI: return TYPE_URL;
            case WIFI: return TYPE_WIFI;
            case GEO: return TYPE_GEO;
            case CALENDAR: return TYPE_CALENDAR_EVENT;
            // Any ZXing type without a case here, such as plain text or a VIN, comes out as
            // TYPE_TEXT.
            default: return TYPE_TEXT;
        }
    }

    public String getRawValue() {
        return result.getText();
    }

    public String getDisplayValue() {
        return parsed.getDisplayResult();
    }

    /** The payload bytes: the byte segments of a 2D code, else the text's bytes. */
    public byte[] getRawBytes() {
        Object segments = result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments == null) {
            return result.getText().getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object segment : (List<?>) segments) bytes.writeBytes((byte[]) segment);
        return bytes.toByteArray();
    }

    /**
     * Unlike ML Kit's Barcode, this stub has no bounding box, corner points, contact info, SMS,
     * geo point or calendar event getters, so those value types carry no fields here.
     */
    public Phone getPhone() {
        return parsed instanceof TelParsedResult ? new Phone(((TelParsedResult) parsed).getNumber()) : null;
    }

    /**
     * Only the first recipient is kept, and ML Kit's Email and Phone also report a type (Email a
     * subject and body too), which these stubs leave out.
     */
    public Email getEmail() {
        if (!(parsed instanceof EmailAddressParsedResult)) return null;
        String[] tos = ((EmailAddressParsedResult) parsed).getTos();
        return new Email(tos == null || tos.length == 0 ? null : tos[0]);
    }

    public UrlBookmark getUrl() {
        if (!(parsed instanceof URIParsedResult)) return null;
        URIParsedResult uri = (URIParsedResult) parsed;
        return new UrlBookmark(uri.getTitle(), uri.getURI());
    }

    public WiFi getWifi() {
        if (!(parsed instanceof WifiParsedResult)) return null;
        WifiParsedResult wifi = (WifiParsedResult) parsed;
        String encryption = wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption().toUpperCase();
        int type = encryption.startsWith("WPA") ? WiFi.TYPE_WPA : encryption.equals("WEP") ? WiFi.TYPE_WEP : WiFi.TYPE_OPEN;
        return new WiFi(wifi.getSsid(), wifi.getPassword(), type);
    }

    public static class Phone {
        private final String number;

        Phone(String number) { this.number = number; }

        public String getNumber() { return number; }
    }

    public static class Email {
        private final String address;

        Email(String address) { this.address = address; }

        public String getAddress() { return address; }
    }

    public static class UrlBookmark {
        private final String title;
        private final String url;

        UrlBookmark(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() { return title; }

        public String getUrl() { return url; }
    }

    public static class WiFi {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_WPA = 2;
        public static final int TYPE_WEP = 3;

        private final String ssid;
        private final String password;
        private final int encryptionType;

        WiFi(String ssid, String password, int encryptionType) {
            this.ssid = ssid;
            this.password = password;
            this.encryptionType = encryptionType;
        }

        public String getSsid() { return ssid; }

        public String getPassword() { return password; }

        public int getEncryptionType() { return encryptionType; }
    }
}
