/*
 * Tracks the device's screen orientation as one of four numeric codes and forwards each change to
 * native code. registerOrientationListener first seeds the shared static currentOrientation from
 * the display's current rotation. It then installs a sensor listener that sorts raw angles into
 * the same codes. The native hook is called only when a reading lands in a different code than the
 * stored one. unregisterOrientationListener disables the listener and clears the reference to it.
 */
package de.caltaro.mobileapps;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import io.sentry.android.core.SentryLogcatAdapter;

public class ScreenOrientationHelperAndroid {

    private static final String TAG = "ScreenOrientationHelperAndroid";

    /**
     * The codes are distinct powers of two (1, 2, 4, 8) and are passed unchanged to
     * nativeOnOrientationChanged, so changing a value changes what native code receives.
     */
    private static final int PORTRAIT_ORIENTATION = 1;
    private static final int LANDSCAPE_ORIENTATION = 2;
    private static final int INVERTED_PORTRAIT_ORIENTATION = 4;
    private static final int INVERTED_LANDSCAPE_ORIENTATION = 8;

    /**
     * volatile so that a write made from the sensor callback is visible to any other thread
     * reading it; it stays portrait until registration seeds it.
     */
    private static volatile int currentOrientation = PORTRAIT_ORIENTATION;
    /**
     * Null before registerOrientationListener runs and again after unregisterOrientationListener.
     */
    private static OrientationEventListener orientationListener;

    public static void registerOrientationListener(Context context) {
        // Initialize current orientation
        currentOrientation = getCurrentOrientation(context);
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientationAngle) {
                // The listener reports an unknown angle when the device lies close to flat; such
                // readings leave the stored orientation as it was.
                if (orientationAngle == OrientationEventListener.ORIENTATION_UNKNOWN) {

                    SentryLogcatAdapter.e(TAG, "Orientation is ORIENTATION_UNKNOWN, will not process!");
                    return;
                }
                int newOrientation = PORTRAIT_ORIENTATION;
                // Determine orientation based on angle
                if (orientationAngle >= 315 || orientationAngle < 45) {
                    newOrientation = PORTRAIT_ORIENTATION;
                } else if (orientationAngle >= 45 && orientationAngle < 135) {
                    newOrientation = INVERTED_LANDSCAPE_ORIENTATION;
                } else if (orientationAngle >= 135 && orientationAngle < 225) {
                    newOrientation = INVERTED_PORTRAIT_ORIENTATION;
                } else if (orientationAngle >= 225 && orientationAngle < 315) {
                    newOrientation = LANDSCAPE_ORIENTATION;
                }
                // Only a change of sector reaches native code, so jitter within one sector
                // produces no callbacks.
                if (newOrientation != currentOrientation) {
                    // trigger update of current orientation
                    ScreenOrientationHelperAndroid.updateCurrentOrientation(newOrientation);
                    // notify native code of orientation change
                    nativeOnOrientationChanged(ScreenOrientationHelperAndroid.currentOrientation);
                }
            }
        };
        // Without a usable sensor the listener is created but never enabled, and
        // currentOrientation keeps the value seeded above.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    public static void unregisterOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Maps display rotation to the codes: ROTATION_90 gives landscape and ROTATION_270 gives
     * inverted landscape; any unexpected value falls through default into portrait, as does a
     * missing WindowManager.
     */
    public static synchronized int getCurrentOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            SentryLogcatAdapter.e(TAG, "WindowManager is null, defaulting to PORTRAIT_ORIENTATION");
            return PORTRAIT_ORIENTATION;
        }
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return LANDSCAPE_ORIENTATION;
            case Surface.ROTATION_180:
                return INVERTED_PORTRAIT_ORIENTATION;
            case Surface.ROTATION_270:
                return INVERTED_LANDSCAPE_ORIENTATION;
            default:
            case Surface.ROTATION_0:
                return PORTRAIT_ORIENTATION;
        }
    }

    /**
     * Synchronized on the class monitor, as getCurrentOrientation is, while the listener's
     * comparison reads the volatile field without that lock.
     */
    private static synchronized void updateCurrentOrientation(int newOrientation) {
        currentOrientation = newOrientation;
    }

    // implemented in native code
    private static native void nativeOnOrientationChanged(int newCurrentOrientation);
}
