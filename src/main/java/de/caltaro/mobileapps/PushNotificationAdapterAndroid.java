/*
 * Receives push messages and device tokens as a messaging service. Tokens from onNewToken or from
 * an explicit fetch are stored in fcmToken, and new ones are also passed to native code. Each
 * incoming message is handed to MoEFireBaseHelper when MoEPushHelper recognises its data;
 * otherwise its data is kept in parsedData and shown as this app's own notification. handleClick
 * routes a notification's click action back to native code.
 */
package de.caltaro.mobileapps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.moengage.firebase.MoEFireBaseHelper;
import com.moengage.pushbase.MoEPushHelper;

import de.caltaro.smartprobesappgen2.R;
import de.caltaro.smartprobesappgen2.SmartProbesAppApplication;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Map;

public class PushNotificationAdapterAndroid extends FirebaseMessagingService {
    private static final String TAG = "PushNotificationAdapterAndroid";
    private static final String CHANNEL_ID = "FCM_Channel";

    /**
     * Stays empty until a token arrives, so getDeviceToken returns "" before that.
     */
    private String fcmToken = "";
    private Map<String, String> parsedData;
    public PushNotificationAdapterAndroid() {
    }

    public interface DeviceTokenCallback {
        void onTokenReceived(@NonNull String token);
        void onTokenError(@Nullable Exception exception);
    }
    /**
     * Only starts a token fetch through registerDevice; no permission is requested here.
     */
    public void requestNotificationPermission()
    {
        registerDevice();
    }

    public void openSystemSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        // Starts the settings screen only if some activity resolves the intent;
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    /**
     * Asynchronous: fcmToken changes only when the fetch listener runs, so an immediate
     * getDeviceToken still returns the previous value.
     */
    public void registerDevice() {
        fetchDeviceToken(new DeviceTokenCallback() {
            @Override
            public void onTokenReceived(@NonNull String token) {
                fcmToken = token;
            }

            @Override
            public void onTokenError(@Nullable Exception exception) {
                SentryLogcatAdapter.e(TAG, "Failed to get token", exception);
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Those payloads are handed over and the method returns, so no second notification is
        // built here for them.
        if (MoEPushHelper.getInstance().isFromMoEngagePlatform(remoteMessage.getData())) {
            MoEFireBaseHelper.getInstance().passPushPayload(getApplicationContext(), remoteMessage.getData());
            return;
        }
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Data: " + remoteMessage.getData());

        // Kept in a field because sendNotification reads the title and body from parsedData.
        parsedData = remoteMessage.getData();

        if (remoteMessage.getData() != null) {
            sendNotification(parsedData);
        }

    }

    @Override
    public void onNewToken(@NonNull String token) {
        fcmToken = token;
        try {
            onNewTokenCallback(token);
        } catch (UnsatisfiedLinkError e) {
            // native side not available; the token is kept in fcmToken
        }
    }

    public String getDeviceToken() {
        return this.fcmToken;
    }

    private void fetchDeviceToken(DeviceTokenCallback callback) {
        // Success with a null result counts as failure; the exception passed on may itself be
        // null.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        callback.onTokenError(task.getException());
                        return;
                    }
                    // Get token
                    String token = task.getResult();
                    // Invoke the callback with the token
                    callback.onTokenReceived(token);
                });
    }
    private static native void onNewTokenCallback(String token);
    private static native void openLinkInBrowserCallback(String url);
    private void sendNotification(@NonNull Map<String, String> remoteMessageData) {

        Intent appLaunchIntent = new Intent(this, SmartProbesAppApplication.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance instead of
        // stacking a new one.
        appLaunchIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        appLaunchIntent.putExtra("click_action", remoteMessageData.get("click_action"));
        appLaunchIntent.putExtra("url", remoteMessageData.get("url"));

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras are replaced by the latest message; FLAG_IMMUTABLE is required from API
        // level 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Starts at once, vibrates 250 ms, pauses 250 ms, vibrates 250 ms.
        long[] vibrationPattern = {0, 250, 250, 250}; // Custom vibration pattern

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "FCM Notifications",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setVibrationPattern(vibrationPattern);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null); // Set sound
        // Once the channel exists, recreating it changes no importance, sound or vibration
        // settings, so those values count only at first creation.
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.push_icon)
                        .setContentTitle(parsedData.get("title"))
                        .setContentText(parsedData.get("body"))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // Set sound
                        .setVibrate(vibrationPattern); // Set vibration pattern

        // Using id 0 every time replaces a notification still shown with the newest one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    // Method to handle the click action and URL
    public void handleClick(String clickAction, String url) {
        Log.d(TAG, TAG + " click_action: " + clickAction);
        Log.d(TAG, TAG + " url: " + url);
        // Any other click action is only logged.
        if ("OPEN_LINK_IN_BROWSER".equals(clickAction)) {
            openLinkInBrowserCallback(url);
        }
    }
}
