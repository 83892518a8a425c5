package de.caltaro.mobileapps;

import org.json.JSONObject;

/** Receives changed QR code data. */
public interface QrCodeChangeListener {
    /**
     * Receives the whole changed payload as parsed JSON.
     */
    void qrCodeChanged(JSONObject qrCodeData);
}
