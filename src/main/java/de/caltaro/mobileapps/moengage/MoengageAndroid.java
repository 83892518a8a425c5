/*
 * Wraps MoEngage analytics behind a privacy-consent gate. The SDK starts only once consent is
 * stored in private SharedPreferences, either at app start via
 * initializeSdkIfPrivacyPolicyAccepted or when setPrivacyPolicyAccepted records an acceptance.
 * Until the sdkInitialized flag is set, the user id and user attributes are buffered in static
 * fields and the install/update status is persisted to preferences. initializeSdk replays them
 * under the shared lock before setting the flag. While the SDK is not running, logout, alias,
 * event and push-permission calls are silently dropped.
 */
package de.caltaro.mobileapps.moengage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.moengage.core.DataCenter;
import com.moengage.core.MoECoreHelper;
import com.moengage.core.MoEngage;
import com.moengage.core.Properties;
import com.moengage.core.analytics.MoEAnalyticsHelper;
import com.moengage.core.config.NotificationConfig;
import com.moengage.core.model.AppStatus;
import com.moengage.pushbase.MoEPushHelper;

import de.caltaro.smartprobesappgen2.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class MoengageAndroid {
    private static final String TAG = MoengageAndroid.class.getName();
    private static final String LOG = "MoengageAndroid";

    private static final String APP_ID = "YOUR_MOENGAGE_APP_ID";
    private static final String PREFS = "moengage_consent";
    private static final String KEY_PRIVACY_POLICY_ACCEPTED = "privacyPolicyAccepted";
    private static final String KEY_PENDING_APP_STATUS = "pendingAppStatus";

    /**
     * Guards the pending buffers and the sdkInitialized transition together, so each setter either
     * buffers before the replay or sees the flag and calls the SDK directly.
     */
    private static final Object lock = new Object();
    /**
     * volatile because several methods read it without holding lock.
     */
    private static volatile boolean sdkInitialized = false;

    /**
     * Only the last id passed to loginUser before start-up is kept, since each call overwrites it.
     */
    private static String pendingUniqueId = null;
    /**
     * LinkedHashMap replays attributes in first-insertion order; a repeated key keeps its first
     * position but carries the latest value.
     */
    private static final Map<String, Object> pendingUserAttributes =
            new LinkedHashMap<>();

    private Context context;

    public MoengageAndroid(Context context) {
        this.context = context;
    }

    /**
     * Initialises the MoEngage SDK only when privacy consent was stored earlier.
     */
    public static void initializeSdkIfPrivacyPolicyAccepted(Application application) {
        // A missing key reads as false, so a fresh install never starts the SDK here.
        boolean accepted = prefs(application).getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false);
        if (accepted) {
            initializeSdk(application);
        } else {
            Log.i(LOG, "privacy policy not accepted yet, MoEngage SDK not started");
        }
    }

    /**
     * Persists the consent flag and starts the SDK if consent was given and it hasn't been started yet.
     */
    public static void setPrivacyPolicyAccepted(Context context, boolean accepted) {
        // false is stored as well, but that only affects later app starts; nothing here stops an
        // SDK that is already running.
        prefs(context).edit().putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, accepted).apply();

        if (accepted && !sdkInitialized) {
            Application app = (Application) context.getApplicationContext();
            // The start is posted to the main looper, so it runs after this method returns; calls
            // made in the meantime still go to the buffers.
            new Handler(Looper.getMainLooper()).post(() -> initializeSdk(app));
        }
    }

    public static boolean isSdkInitialized() { return sdkInitialized; }

    private static void initializeSdk(Application application) {
        // Repeated calls after a completed start do nothing.
        if (sdkInitialized) return;

        MoEngage.Builder moEngage = new MoEngage.Builder(
                application, APP_ID, DataCenter.DATA_CENTER_2)
                .configureNotificationMetaData(new NotificationConfig(
                        R.drawable.push_icon,
                        R.drawable.ic_launcher));
        MoEngage.initialiseDefaultInstance(moEngage.build());

        // Replay happens inside the lock and before sdkInitialized is set. A setter racing with
        // start-up therefore either lands in the buffer before it is drained, or waits and then
        // goes straight to the SDK.
        synchronized (lock) {
            if (pendingUniqueId != null) {
                MoEAnalyticsHelper.INSTANCE.setUniqueId(application, pendingUniqueId);
                pendingUniqueId = null;
            }

            for (Map.Entry<String, Object> entry : pendingUserAttributes.entrySet()) {
                // Buffered values were boxed by the public setters, so each is a Double, Long,
                // Boolean or String, and setUserAttribute picks the matching overload.
                setUserAttribute(application, entry.getKey(), entry.getValue());
            }
            pendingUserAttributes.clear();
            sendPendingAppStatus(application);
            sdkInitialized = true;
        }

        Log.i(LOG, "MoEngage SDK initialized");
    }

    private static void sendPendingAppStatus(Context context) {
        SharedPreferences prefs = prefs(context);
        String pendingAppStatus = prefs.getString(KEY_PENDING_APP_STATUS, null);
        if (pendingAppStatus == null)
            return;
        // valueOf parses the enum name that trackInstallOrUpgrade stored; e.g. "UPDATE" becomes
        // AppStatus.UPDATE.
        MoEAnalyticsHelper.INSTANCE.setAppStatus(context, AppStatus.valueOf(pendingAppStatus));
        // The key is removed only after the status was handed to the SDK, so it is kept across app
        // restarts until a start succeeds.
        prefs.edit().remove(KEY_PENDING_APP_STATUS).apply();
    }

    private static void setUserAttribute(Context context, String key, Object value) {
        if (value instanceof Double) {
            MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, key, (Double) value);
        } else if (value instanceof Long) {
            MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, key, (Long) value);
        } else if (value instanceof Boolean) {
            MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, key, (Boolean) value);
        } else {
            MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, key, (String) value);
        }
    }

    /** Returns true if attribute was buffered (SDK not yet initialised), false otherwise. */
    private static boolean holdBackUserAttribute(String key, Object value) {
        // Check and insert share the lock used by initializeSdk, so an attribute cannot be added
        // after the buffer was drained and then be lost.
        synchronized (lock) {
            if (sdkInitialized) return false;
            pendingUserAttributes.put(key, value);
            return true;
        }
    }

    /**
     * One MODE_PRIVATE preferences file holds both the consent flag and the pending app status.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void initializeSdk(Activity activity, String groupId, boolean enableLogging) {
        // Always throws; the SDK is started only through the static consent methods.
        throw new RuntimeException("initializeSdk was moved to initializeSdkIfPrivacyPolicyAccepted() / setPrivacyPolicyAccepted()");
    }

    public void registerForPushNotification() {
        // Push permission is requested only once the SDK is running; earlier calls are dropped,
        // not buffered.
        if (!sdkInitialized)
            return;

        MoEPushHelper.getInstance().requestPushPermission(context);
    }

    public void trackInstallOrUpgrade(boolean isFirstInstall, boolean isInstallOrUpgrade) {
        // A first install takes precedence over an upgrade; e.g. (false, true) gives UPDATE, while
        // (false, false) gives null and nothing is recorded.
        AppStatus appStatus = isFirstInstall ? AppStatus.INSTALL : (isInstallOrUpgrade ? AppStatus.UPDATE : null);
        if (appStatus == null)
            return;

        synchronized (lock) {
            // Persisted rather than held in memory, so a status recorded before consent survives
            // app restarts until consent is given.
            if (!sdkInitialized) {
                SharedPreferences prefs = prefs(context);
                prefs.edit().putString(KEY_PENDING_APP_STATUS, appStatus.name()).apply();
                return;
            }
        }

        MoEAnalyticsHelper.INSTANCE.setAppStatus(context, appStatus);
    }

    public void loginUser(String userId) {
        synchronized (lock) {
            if (!sdkInitialized) {
                // Buffering sets only the in-memory id, so it is lost if the process ends before
                // the SDK starts.
                pendingUniqueId = userId;
                return;
            }
        }
        MoEAnalyticsHelper.INSTANCE.setUniqueId(context, userId);
    }

    public void logoutUser() {
        // Unlike login, logout and alias updates are dropped rather than buffered before start-up.
        if (!sdkInitialized)
            return;

        MoECoreHelper.INSTANCE.logoutUser(context);
    }

    public void updateUser(String userId) {
        if (!sdkInitialized)
            return;

        MoEAnalyticsHelper.INSTANCE.setAlias(context, userId);
    }

    public void setUserAttributeDouble(String attributeName, double attributeValue) {
        // Boxed to Double for the buffer; when not buffered, the value goes straight to the SDK.
        if (holdBackUserAttribute(attributeName, attributeValue)) return;
        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, attributeName, attributeValue);
    }

    public void setUserAttributeLong(String attributeName, long attributeValue) {
        if (holdBackUserAttribute(attributeName, attributeValue)) return;
        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, attributeName, attributeValue);
    }

    public void setUserAttributeString(String attributeName, String attributeValue) {
        if (holdBackUserAttribute(attributeName, attributeValue)) return;
        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, attributeName, attributeValue);
    }

    public void setUserAttributeBool(String attributeName, boolean attributeValue) {
        if (holdBackUserAttribute(attributeName, attributeValue)) return;
        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, attributeName, attributeValue);
    }

    public void trackEvent(String eventName, Properties attributes) {
        if (!sdkInitialized)
            return;

        MoEAnalyticsHelper.INSTANCE.trackEvent(context, eventName, attributes);
    }

    /**
     * Returns a new empty bundle that callers fill through the addPropertiesAttribute methods and
     * then pass to trackEvent.
     */
    public Properties getMoengagePropertiesObject() {
        return new Properties();
    }

    public void addPropertiesAttributeString(Properties properties, String key, String value) {
        properties.addAttribute(key, value);
    }

    public void addPropertiesAttributeLong(Properties properties, String key, long value) {
        properties.addAttribute(key, value);
    }

    public void addPropertiesAttributeBool(Properties properties, String key, boolean value) {
        properties.addAttribute(key, value);
    }

    public void addPropertiesAttributeDouble(Properties properties, String key, double value) {
        properties.addAttribute(key, value);
    }

    public void addPropertiesAttributeJSONArray(Properties properties, String key, JSONArray jsonArray) {
        properties.addAttribute(key, jsonArray);
    }
}
