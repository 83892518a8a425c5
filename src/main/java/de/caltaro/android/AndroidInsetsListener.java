/*
 * Bridges window-inset changes on Android to native code and exposes the current inset values to
 * it. install wraps the content view's insets listener, so each inset dispatch first calls the
 * native nativeOnInsetsChanged. It then hands the insets to the listener that was installed
 * before, found by reflection, or to the view's default handling. The margin getters and
 * getImeInsetBottom read fresh values from AndroidUtils on each call, so native code can query
 * them again after being notified.
 */
package de.caltaro.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

public final class AndroidInsetsListener
{
    public static native void nativeOnInsetsChanged();
    private final static String TAG = "AndroidInsetsListener";

    /**
     * Loads the native library when the class is initialized, so the native method is bound before
     * any call to it.
     */
    static
    {
        System.loadLibrary("mobileapps_android_insets");
    }

    private AndroidInsetsListener()
    {
    }

    public static void install(Activity activity)
    {
        if (activity == null)
            return;

        // Notifies native code on every inset change and keeps any previously
        // installed listener in the chain.
        View content = activity.findViewById(android.R.id.content);
        if (content == null)
        {
            // The content view has not been inflated yet.
            Log.w(TAG, "install: content view not found yet; skipping");
            return;
        }
        View.OnApplyWindowInsetsListener prev = getPreviousListener(content);
        // prev is captured once here; calling install again finds this wrapper as the previous
        // listener, so nativeOnInsetsChanged then runs once per installed layer.
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            nativeOnInsetsChanged();
            if (prev != null)
                return prev.onApplyWindowInsets(v, insets);
            return v.onApplyWindowInsets(insets);
        });
    }

    // Reads the currently installed insets listener from View's private
    // ListenerInfo via reflection, so it can be chained.
    @SuppressWarnings("PrivateApi")
    private static View.OnApplyWindowInsetsListener getPreviousListener(View content)
    {
        try
        {
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(content);
            // A view with no listeners set has no ListenerInfo yet, so there is nothing to chain.
            if (listenerInfo == null)
                return null;
            Field listenerField = listenerInfo.getClass().getDeclaredField("mOnApplyWindowInsetsListener");
            listenerField.setAccessible(true);
            return (View.OnApplyWindowInsetsListener) listenerField.get(listenerInfo);
        }
        catch (Exception exception)
        {
            Log.w(TAG, "getPreviousListener: reflection failed, prior listener not chained: " + exception);
            return null;
        }
    }

    public static void notifyInsetsChanged()
    {
        nativeOnInsetsChanged();
    }

    /**
     * Each getter recomputes the whole [left, top, right, bottom] array and picks one index.
     */
    public static int getScreenLeftMargin(Activity activity) {
        return AndroidUtils.getInsets(activity)[0];
    }

    public static int getScreenTopMargin(Activity activity) {
        return AndroidUtils.getInsets(activity)[1];
    }

    public static int getScreenRightMargin(Activity activity) {
        return AndroidUtils.getInsets(activity)[2];
    }

    public static int getScreenBottomMargin(Activity activity) {
        return AndroidUtils.getInsets(activity)[3];
    }

    public static int getImeInsetBottom(Activity activity)
    {
        return AndroidUtils.getImeInsetBottom(activity);
    }
}
