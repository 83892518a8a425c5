package de.caltaro.mobileapps;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the deep-link intent that SmartProbesAppApplication forwards and hands its URL to
 * native code.
 */
public class DeepLinkUrlHandlerAndroid extends Activity {
    private static final String TAG = "DeepLinkUrlHandlerAndroid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            Log.d(TAG, "deep link: " + data);
            try {
                // UnsatisfiedLinkError means the native library is not loaded.
                deepLinkUrlCallback(data.toString());
            } catch (UnsatisfiedLinkError e) {
                // native side not available; the link is dropped
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    private static native void deepLinkUrlCallback(String url);
}
