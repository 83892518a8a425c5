/*
 * Robolectric tests for the push service PushNotificationAdapterAndroid. They cover fetching and
 * renewing the Firebase device token, and turning data messages into a single high-importance
 * notification that opens the app. They also cover handing MoEngage payloads to MoEFireBaseHelper
 * without a notification, opening notification settings only where an activity handles them, and
 * forwarding link clicks. Host calls are recorded in Host.calls through the Host.Push shadow,
 * which setUp clears.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.moengage.firebase.MoEFireBaseHelper;

import de.caltaro.Host;
import de.caltaro.smartprobesappgen2.R;
import de.caltaro.smartprobesappgen2.SmartProbesAppApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Push.class)
public class PushNotificationAdapterAndroidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushNotificationAdapterAndroid service;

    @Before
    public void setUp() {
        Host.calls.clear();
        // setupService creates the service and runs onCreate, so each test gets a fresh instance.
        service = Robolectric.setupService(PushNotificationAdapterAndroid.class);
    }

    /**
     * Builds a RemoteMessage from a bundle with a sender plus strings given as key, value, key,
     * value. An odd number of arguments would fail at keyValues[i + 1].
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void tokenIsFetchedFromFirebaseAndNewTokensReachTheHost() {
        String issued = FirebaseMessaging.getInstance().getToken().getResult();
        // The token arrives through a task, so the main looper is idled before getDeviceToken is
        // read.
        service.requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(issued, service.getDeviceToken());

        // A renewed token replaces the stored one and is passed to the host.
        service.onNewToken("token-2");
        assertEquals("token-2", service.getDeviceToken());
        assertEquals("[onNewTokenCallback[token-2]]", Host.calls.toString());
    }

    @Test
    public void dataMessagesPostOneNotificationThatOpensTheApp() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        service.onMessageReceived(message("title", "First", "body", "one", "click_action", "OPEN_LINK_IN_BROWSER", "url", "https://a.example"));
        service.onMessageReceived(message("title", "Second", "body", "two", "click_action", "OPEN_LINK_IN_BROWSER", "url", "https://b.example"));

        // Both messages post under one notification, so the second replaces the first and its
        // title and text are the ones shown.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        NotificationChannel channel = manager.getNotificationChannel("FCM_Channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("FCM_Channel", notification.getChannelId());
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // Vibration pattern and sound are set on the channel, which holds them for every
        // notification posted to it.
        assertArrayEquals(new long[]{0, 250, 250, 250}, channel.getVibrationPattern());
        assertTrue(channel.getSound() != null);

        // The content intent names the application class and carries click_action and url from the
        // last message.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SmartProbesAppApplication.class.getName(), open.getComponent().getClassName());
        assertEquals("OPEN_LINK_IN_BROWSER", open.getStringExtra("click_action"));
        assertEquals("https://b.example", open.getStringExtra("url"));
    }

    @Test
    public void moEngagePayloadsGoToMoEngageWithoutANotification() {
        // The payload count is compared with the size read before, so payloads the helper already
        // holds do not matter.
        int before = MoEFireBaseHelper.getInstance().getPayloads().size();
        service.onMessageReceived(message("push_from", "moengage", "gcm_title", "Campaign"));
        assertEquals(before + 1, MoEFireBaseHelper.getInstance().getPayloads().size());
        assertEquals("Campaign", MoEFireBaseHelper.getInstance().getPayloads().get(before).get("gcm_title"));
        // A MoEngage message must not post a notification of its own.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void systemSettingsOpenOnlyWhereAnActivityHandlesThem() {
        service.openSystemSettings(app);
        // With no activity resolving ACTION_APP_NOTIFICATION_SETTINGS, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppNotificationSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // CATEGORY_DEFAULT is needed because implicit startActivity resolution only matches
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        service.openSystemSettings(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The settings screen is given the app's package, and NEW_TASK is set because the
        // application context starts it.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void linkClicksReachTheHost() {
        service.handleClick("OPEN_LINK_IN_BROWSER", "https://c.example");
        service.handleClick("SOMETHING_ELSE", "https://d.example");
        // OPEN_LINK_IN_BROWSER forwards its URL to the host, while SOMETHING_ELSE produces no
        // call.
        assertEquals("[openLinkInBrowserCallback[https://c.example]]", Host.calls.toString());
    }
}
