/*
 * Checks that the MoengageAndroid wrapper starts the SDK only once privacy consent is stored in
 * the moengage_consent preferences. It also checks what happens to calls made before that point:
 * some are held back and replayed, others are dropped. After the start, every call is forwarded.
 * MoEAnalyticsHelper.INSTANCE and MoEPushHelper expose what they received, such as the user id,
 * attributes, app status, tracked events and permission requests. Because this SDK state and the
 * wrapper's initialised flag are static, stopSdk resets them after each test.
 */
package de.caltaro.mobileapps.moengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.moengage.core.DataCenter;
import com.moengage.core.MoEngage;
import com.moengage.core.Properties;
import com.moengage.core.analytics.MoEAnalyticsHelper;
import com.moengage.core.model.AppStatus;
import com.moengage.pushbase.MoEPushHelper;

import de.caltaro.smartprobesappgen2.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoengageAndroidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so tracked events and permission requests carry over between tests and are
     * compared against counts taken at the start of each test.
     */
    private final MoEAnalyticsHelper sdk = MoEAnalyticsHelper.INSTANCE;

    /** The SDK state is static: each test starts without it. */
    @After
    public void stopSdk() {
        // Without resetting this static flag, the next test would find the SDK already
        // initialised.
        ReflectionHelpers.setStaticField(MoengageAndroid.class, "sdkInitialized", false);
        MoEngage.initialiseDefaultInstance(null);
        sdk.clearUser();
    }

    private void accept() {
        MoengageAndroid.setPrivacyPolicyAccepted(app, true);
        // Idling the main looper lets anything the consent call posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdkStartsOnlyWithStoredConsent() {
        // With no consent stored, no default SDK instance is created.
        MoengageAndroid.initializeSdkIfPrivacyPolicyAccepted(app);
        assertNull(MoEngage.getDefaultInstance());

        MoengageAndroid.setPrivacyPolicyAccepted(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means that a false result proves false was actually stored.
        assertFalse(app.getSharedPreferences("moengage_consent", 0).getBoolean("privacyPolicyAccepted", true));
        assertFalse(MoengageAndroid.isSdkInitialized());

        accept();
        MoEngage started = MoEngage.getDefaultInstance();
        assertTrue(MoengageAndroid.isSdkInitialized());
        // App id, data center and notification icons come from the wrapper's start configuration.
        assertEquals("YOUR_MOENGAGE_APP_ID", started.appId);
        assertEquals(DataCenter.DATA_CENTER_2, started.dataCenter);
        assertEquals(R.drawable.push_icon, started.notificationConfig.smallIcon);
        assertEquals(R.drawable.ic_launcher, started.notificationConfig.largeIcon);

        // Consent stays stored: the next process start initialises at once.
        stopSdk();
        MoengageAndroid.initializeSdkIfPrivacyPolicyAccepted(app);
        assertTrue(MoengageAndroid.isSdkInitialized());
    }

    @Test
    public void callsBeforeConsentAreHeldBackAndReplayedOrDropped() {
        MoengageAndroid moe = new MoengageAndroid(app);
        // Baselines, because the helper's counts are not cleared between tests.
        int events = sdk.getTrackedEvents().size();
        int permissionRequests = MoEPushHelper.getInstance().getPermissionRequests();
        // Of the two logins, only the later one survives the replay.
        moe.loginUser("first");
        moe.loginUser("user-1");
        moe.setUserAttributeString("name", "Ada");
        moe.setUserAttributeLong("probes", 3L);
        moe.setUserAttributeBool("pro", true);
        moe.setUserAttributeDouble("rating", 4.5);
        moe.trackInstallOrUpgrade(false, true);
        moe.registerForPushNotification();
        moe.updateUser("alias");
        moe.logoutUser();
        moe.trackEvent("dropped", moe.getMoengagePropertiesObject());
        // Nothing reaches the SDK before consent.
        assertNull(sdk.getUniqueId());

        accept();
        // The held-back login is replayed on acceptance, and the logout made before consent does
        // not undo it.
        assertEquals("user-1", sdk.getUniqueId());
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("name", "Ada");
        expected.put("probes", 3L);
        expected.put("pro", true);
        expected.put("rating", 4.5);
        // Comparing entry lists rather than maps also checks that the attributes are replayed in
        // the order they were set.
        assertEquals(Arrays.asList(expected.entrySet().toArray()), Arrays.asList(sdk.getUserAttributes().entrySet().toArray()));
        // trackInstallOrUpgrade(false, true) ends as UPDATE. The pending status kept in the
        // consent preferences is removed once it is replayed.
        assertEquals(AppStatus.UPDATE, sdk.getAppStatus());
        assertNull(app.getSharedPreferences("moengage_consent", 0).getString("pendingAppStatus", null));
        // The alias update, the event and the push registration from before consent are dropped,
        // not replayed.
        assertNull(sdk.getAlias());
        assertEquals(events, sdk.getTrackedEvents().size());
        assertEquals(permissionRequests, MoEPushHelper.getInstance().getPermissionRequests());
    }

    @Test
    public void afterStartEveryCallReachesTheSdk() throws Exception {
        accept();
        MoengageAndroid moe = new MoengageAndroid(app);
        moe.loginUser("user-2");
        moe.updateUser("alias-2");
        moe.setUserAttributeDouble("d", 1.5);
        moe.setUserAttributeLong("l", 7L);
        moe.setUserAttributeString("s", "x");
        moe.setUserAttributeBool("b", false);
        // With true as the first argument the status is INSTALL, in contrast to the UPDATE case
        // before consent.
        moe.trackInstallOrUpgrade(true, true);
        int permissionRequests = MoEPushHelper.getInstance().getPermissionRequests();
        moe.registerForPushNotification();

        Properties properties = moe.getMoengagePropertiesObject();
        moe.addPropertiesAttributeString(properties, "probe", "t-915");
        moe.addPropertiesAttributeLong(properties, "count", 2L);
        moe.addPropertiesAttributeBool(properties, "ok", true);
        moe.addPropertiesAttributeDouble(properties, "value", 21.5);
        moe.addPropertiesAttributeJSONArray(properties, "list", new JSONArray("[1,2]"));
        moe.trackEvent("measured", properties);

        assertEquals("user-2", sdk.getUniqueId());
        assertEquals("alias-2", sdk.getAlias());
        // Attributes keep their insertion order and are stored with their own types.
        assertEquals("{d=1.5, l=7, s=x, b=false}", sdk.getUserAttributes().toString());
        assertEquals(AppStatus.INSTALL, sdk.getAppStatus());
        // Once the SDK is running, push registration makes exactly one permission request.
        assertEquals(permissionRequests + 1, MoEPushHelper.getInstance().getPermissionRequests());
        Map.Entry<String, Properties> event = sdk.getTrackedEvents().get(sdk.getTrackedEvents().size() - 1);
        assertEquals("measured", event.getKey());
        // Event properties keep their order, and the JSON array appears in its compact text form.
        assertEquals("{probe=t-915, count=2, ok=true, value=21.5, list=[1,2]}", event.getValue().getAttributes().toString());

        moe.logoutUser();
        // Logging out clears both the user id and the user attributes.
        assertNull(sdk.getUniqueId());
        assertTrue(sdk.getUserAttributes().isEmpty());
    }

    @Test
    public void initializeSdkWithAnActivityThrows() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Starting the SDK with an Activity as the context is expected to throw a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> new MoengageAndroid(app).initializeSdk(activity, "group", true));
    }
}
