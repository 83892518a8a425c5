/*
 * Runs as a CameraX image analyzer that passes each camera frame to an ML Kit barcode scanner and
 * reports results as JSON objects. Every detected barcode must match the allowed formats, which
 * setCodeType builds from a CodeType bitmask, and pass BarcodeUtils.isValidBarcode. Accepted
 * barcodes are turned into an object by value type, tagged with the ML Kit format, its CodeType
 * bit and its name, and sent to the listener, one call per barcode. A frame with no detections
 * yields one empty object. Frame and scanner are closed when the scan task completes, so that the
 * next frame can be delivered; setCodeType must run before frames arrive, because isAllowedFormat
 * reads the list it builds.
 */
package de.caltaro.mobileapps;

import android.media.Image;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import de.caltaro.android.AndroidUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeAnalyser implements ImageAnalysis.Analyzer {

    private static String TAG = "BarcodeAnalyser";
    /**
     * ML Kit format constants that are accepted, built by setCodeType and unset before the first
     * call.
     */
    List<Integer> allowedCodeTypes;
    /**
     * Optional; callListener does nothing while it is null.
     */
    QrCodeChangeListener qrCodeListener;

    /**
     * Uses its own bitmask, one bit per format and separate from ML Kit's FORMAT values; the two
     * maps translate an ML Kit format into a name and into such a bit. Both maps are built anew
     * for each CodeType instance, and RSS_EXPANDED and INTERLEAVED_2_OF_5 are never produced by
     * the reverse mapping.
     */
    public class CodeType {
        public static final int UNKNOWN = 0;
        public static final int UPC_A = 1;
        public static final int UPC_E = 1 << 1;
        public static final int EAN_8 = 1 << 2;
        public static final int EAN_13 = 1 << 3;
        public static final int CODE_39 = 1 << 5;
        public static final int CODE_93 = 1 << 6;
        public static final int CODE_128 = 1 << 7;
        public static final int ITF = 1 << 8;
        public static final int RSS_EXPANDED = 1 << 9;
        public static final int INTERLEAVED_2_OF_5 = 1 << 10;
        public static final int QR_CODE = 1 << 12;
        public static final int DATA_MATRIX = 1 << 13;
        public static final int PDF_417 = 1 << 14;
        public static final int AZTEC = 1 << 15;
        public static final int CODABAR = 1 << 16;

        public final HashMap<Integer, String> codeTypeToString = new HashMap<Integer, String>() {{
            put(Barcode.FORMAT_UPC_A, "UPC_A");
            put(Barcode.FORMAT_UPC_E, "UPC_E");
            put(Barcode.FORMAT_EAN_8, "EAN_8");
            put(Barcode.FORMAT_EAN_13, "EAN_13");
            put(Barcode.FORMAT_CODE_39, "CODE_39");
            put(Barcode.FORMAT_CODE_93, "CODE_93");
            put(Barcode.FORMAT_CODE_128, "CODE_128");
            put(Barcode.FORMAT_ITF, "ITF");
            put(Barcode.FORMAT_QR_CODE, "QR_CODE");
            put(Barcode.FORMAT_DATA_MATRIX, "DATA_MATRIX");
            put(Barcode.FORMAT_PDF417, "PDF_417");
            put(Barcode.FORMAT_AZTEC, "AZTEC");
            put(Barcode.FORMAT_CODABAR, "CODABAR");
        }};

        public final HashMap<Integer, Integer> codeTypeToTestoCodeType = new HashMap<Integer, Integer>() {{
            put(Barcode.FORMAT_UPC_A, CodeType.UPC_A);
            put(Barcode.FORMAT_UPC_E, CodeType.UPC_E);
            put(Barcode.FORMAT_EAN_8, CodeType.EAN_8);
            put(Barcode.FORMAT_EAN_13, CodeType.EAN_13);
            put(Barcode.FORMAT_CODE_39, CodeType.CODE_39);
            put(Barcode.FORMAT_CODE_93, CodeType.CODE_93);
            put(Barcode.FORMAT_CODE_128, CodeType.CODE_128);
            put(Barcode.FORMAT_ITF, CodeType.ITF);
            put(Barcode.FORMAT_QR_CODE, CodeType.QR_CODE);
            put(Barcode.FORMAT_DATA_MATRIX, CodeType.DATA_MATRIX);
            put(Barcode.FORMAT_PDF417, CodeType.PDF_417);
            put(Barcode.FORMAT_AZTEC, CodeType.AZTEC);
            put(Barcode.FORMAT_CODABAR, CodeType.CODABAR);
        }};
    }

    /**
     * t is an OR of CodeType bits, and 0 selects every format; for example, QR_CODE|EAN_13 =
     * 4096|8 = 4104 gives [FORMAT_EAN_13, FORMAT_QR_CODE].
     */
    public void setCodeType(int t) {
        allowedCodeTypes = getFormats(t);
    }

    /**
     * Each line tests a single bit, so bits without a line here, such as RSS_EXPANDED, add
     * nothing. Both ITF and INTERLEAVED_2_OF_5 add FORMAT_ITF, so it appears twice for 0 or when
     * both bits are set, which contains() ignores.
     */
    private List<Integer> getFormats(int t) {
        List<Integer> returnList = new ArrayList<>();
        if ( t == 0 /* Default list*/ || (t & CodeType.UPC_A) > 0) {returnList.add(Barcode.FORMAT_UPC_A);};
        if ( t == 0 /* Default list*/ || (t & CodeType.UPC_E) > 0) {returnList.add(Barcode.FORMAT_UPC_E);};
        if ( t == 0 /* Default list*/ || (t & CodeType.EAN_8) > 0) {returnList.add(Barcode.FORMAT_EAN_8);};
        if ( t == 0 /* Default list*/ || (t & CodeType.EAN_13) > 0) {returnList.add(Barcode.FORMAT_EAN_13);};
        if ( t == 0 /* Default list*/ || (t & CodeType.CODE_39) > 0) {returnList.add(Barcode.FORMAT_CODE_39);};
        if ( t == 0 /* Default list*/ || (t & CodeType.CODE_93) > 0) {returnList.add(Barcode.FORMAT_CODE_93);};
        if ( t == 0 /* Default list*/ || (t & CodeType.CODE_128) > 0) {returnList.add(Barcode.FORMAT_CODE_128);};
        if ( t == 0 /* Default list*/ || (t & CodeType.ITF) > 0) {returnList.add(Barcode.FORMAT_ITF);};
        if ( t == 0 /* Default list*/ || (t & CodeType.INTERLEAVED_2_OF_5) > 0) {returnList.add(Barcode.FORMAT_ITF);};
        if ( t == 0 /* Default list*/ || (t & CodeType.QR_CODE) > 0) {returnList.add(Barcode.FORMAT_QR_CODE);};
        if ( t == 0 /* Default list*/ || (t & CodeType.DATA_MATRIX) > 0) {returnList.add(Barcode.FORMAT_DATA_MATRIX);};
        if ( t == 0 /* Default list*/ || (t & CodeType.PDF_417) > 0) {returnList.add(Barcode.FORMAT_PDF417);};
        if ( t == 0 /* Default list*/ || (t & CodeType.AZTEC) > 0) {returnList.add(Barcode.FORMAT_AZTEC);};
        if ( t == 0 /* Default list*/ || (t & CodeType.CODABAR) > 0) {returnList.add(Barcode.FORMAT_CODABAR);};

        return returnList;
    }

    private boolean isAllowedFormat(int format) {
        return allowedCodeTypes.contains(format);
    }

    /**
     * Formats missing from the name map yield "UNKNOWN".
     */
    private String getCodeTypeString(int androidCodeType) {
        CodeType ct = new CodeType();
        if (ct.codeTypeToString.containsKey(androidCodeType)) {
            return ct.codeTypeToString.get(androidCodeType);
        }
        return "UNKNOWN";
    }

    /**
     * Formats missing from the map yield CodeType.UNKNOWN, which is 0.
     */
    private int getTestoCodeType(int androidCodeType) {
        CodeType ct = new CodeType();
        if (ct.codeTypeToTestoCodeType.containsKey(androidCodeType)) {
            return ct.codeTypeToTestoCodeType.get(androidCodeType);
        }
        return CodeType.UNKNOWN;
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        scanBarcodes(imageProxy);
    }

    public void setListener(QrCodeChangeListener qrCodeListener) {
        this.qrCodeListener = qrCodeListener;
    }

    /**
     * Called from the task's success listener, which runs on the main thread when no executor is
     * given.
     */
    public void callListener(JSONObject o) {
        if (this.qrCodeListener != null) {
            qrCodeListener.qrCodeChanged(o);
        }
    }

    // call listener with empty object when no code is found.
    private void scanBarcodes(ImageProxy imageProxy) {
        // A scanner with default options detects all formats, so filtering by allowed format
        // happens afterwards in the success listener.
        BarcodeScanner scanner = BarcodeScanning.getClient();
        final Image mediaImage = imageProxy.getImage();
        // A frame without a backing image is skipped without any listener call.
        if (mediaImage != null) {
            InputImage image =
                    InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            scanner.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(@NonNull List<Barcode> barcodes) {
                            // If barcodes are detected but every one is filtered out, the listener
                            // is not called at all for that frame.
                            if (barcodes.size() > 0) {
                                for (Barcode b : barcodes) {
                                    int androidCodeType = b.getFormat();
                                    if (!isAllowedFormat(b.getFormat()) ) {
                                        AndroidUtils.addBreadCrumb(TAG, "Barcode not allowed: " + b.getFormat(), "WARNING");
                                        continue;
                                    }
                                    if (!BarcodeUtils.isValidBarcode(b)) {
                                        AndroidUtils.addBreadCrumb(TAG, "Barcode checksum wrong: " + b.getRawValue(), "WARNING");
                                        continue;
                                    }
                                    JSONObject o = new JSONObject();
                                    // TEXT, ISBN and every unlisted value type fall back to
                                    // getDisplayInfo.
                                    switch (b.getValueType()) {
                                        case Barcode.TYPE_TEXT:
                                            o = getDisplayInfo(b);
                                            break;
                                        case Barcode.TYPE_URL:
                                            o = getUrlInfo(b);
                                            break;
                                        case Barcode.TYPE_WIFI:
                                            o = getWifiInfo(b);
                                            break;
                                        case Barcode.TYPE_PHONE:
                                            o = getPhoneInfo(b);
                                            break;
                                        case Barcode.TYPE_EMAIL:
                                            o = getEmailInfo(b);
                                            break;
                                        case Barcode.TYPE_ISBN:
                                            o = getDisplayInfo(b);
                                            break;
                                        default:
                                            o = getDisplayInfo(b);
                                            break;
                                    }

                                    // The three format keys are added after the type-specific
                                    // converter, so every accepted barcode carries them.
                                    try {
                                        o.put("android_code_type", androidCodeType);
                                        o.put("code_type", getTestoCodeType(androidCodeType));
                                        o.put("code_type_string", getCodeTypeString(androidCodeType));
                                    } catch (JSONException e) {
                                    }
                                    callListener(o);
                                }
                            } else {
                                // Empty object means, no code detected!
                                callListener(new JSONObject());
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "Error scanning barcode: " + e.toString());
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                        @Override
                        public void onComplete(@NonNull Task<List<Barcode>> task) {
                            // You should close the imageProxy here, otherwise no new analysis will be called
                            mediaImage.close();
                            imageProxy.close();
                            // Each frame's scanner client is released with its frame.
                            scanner.close();
                        }
                    })
            ;

        }
    }

    /**
     * Produces {"type":"PHONE","phone_number":...}; any JSONException is silently dropped.
     */
    private JSONObject getPhoneInfo(Barcode b) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "PHONE");
            o.put("phone_number", b.getPhone().getNumber());
        } catch (JSONException e) {
        }
        return o;
    }

    /**
     * "type" is always "TEXT", and raw_value and text are added only for known value types. When
     * the raw string is null or empty but raw bytes exist, the bytes go into raw_bytes as Base64
     * with DEFAULT flags (wrapped lines, trailing newline) and raw_value becomes "", so a
     * binary-only code gives {"type":"TEXT","raw_bytes":"...","raw_value":""}.
     */
    private JSONObject getDisplayInfo(Barcode b) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "TEXT");

            if (b.getValueType() != Barcode.TYPE_UNKNOWN ) {
                o.put("raw_value", b.getRawValue());
                o.put("text", b.getDisplayValue());
            }

            if (b.getRawValue() == null || b.getRawValue().length() == 0) {
                byte[] data = b.getRawBytes();
                if (data != null && data.length > 0) {
                    o.put("raw_bytes", Base64.encodeToString(data, Base64.DEFAULT));
                    o.put("raw_value", "");
                }
            }
        } catch (JSONException e) {
            // Failures here are logged as errors through the Sentry logcat adapter, unlike the
            // other converters, which ignore them.
            SentryLogcatAdapter.e(TAG, "Failed to create JSON object: " + e.getMessage());
        }
        return o;
    }

    /**
     * Adds the email address alongside the display and raw values.
     */
    private JSONObject getEmailInfo(Barcode b) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "EMAIL");
            o.put("email", b.getEmail().getAddress());
            o.put("text", b.getDisplayValue());
            o.put("raw_value", b.getRawValue());

        } catch (JSONException e) {
        }
        return o;
    }
    /**
     * org.json's put with a null value removes the key, so a URL code without a title has no
     * "title" entry.
     */
    private JSONObject getUrlInfo(Barcode b) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "URL");
            o.put("title", b.getUrl().getTitle());
            o.put("url", b.getUrl().getUrl());
            o.put("text", b.getDisplayValue());
            o.put("raw_value", b.getRawValue());
        } catch (JSONException e) {
        }
        return o;
    }
    /**
     * encryption_type is ML Kit's integer constant, and the password is copied in plain text into
     * the object the listener receives.
     */
    private JSONObject getWifiInfo(Barcode b) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "WIFI");
            o.put("ssid", b.getWifi().getSsid());
            o.put("password", b.getWifi().getPassword());
            o.put("encryption_type", b.getWifi().getEncryptionType());
            o.put("text", b.getDisplayValue());
            o.put("raw_value", b.getRawValue());
        } catch (JSONException e) {
        }
        return o;
    }
}
