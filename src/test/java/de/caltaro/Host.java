/*
 * Replaces the native static callbacks of the app's Android classes with Robolectric shadows, so
 * that a test naming a shadow in @Config(shadows = ...) runs without the native library. Each
 * shadowed method passes its name and arguments to call, which appends one string to calls; tests
 * clear calls before each case and compare its contents or size afterwards. A shadow method only
 * takes effect when its name and parameter types match the native method it replaces.
 */
package de.caltaro;

import de.caltaro.android.AndroidInsetsListener;
import de.caltaro.mobileapps.AndroidBatteryInfoAdapter;
import de.caltaro.mobileapps.AndroidDownloadManagerAdapter;
import de.caltaro.mobileapps.AndroidPackageManagerAdapter;
import de.caltaro.mobileapps.DeepLinkUrlHandlerAndroid;
import de.caltaro.mobileapps.InAppPurchaseAndroid;
import de.caltaro.mobileapps.LegacyWifiAdapterAndroid;
import de.caltaro.mobileapps.NewWifiAdapterAndroid;
import de.caltaro.mobileapps.PushNotificationAdapterAndroid;
import de.caltaro.mobileapps.ScreenOrientationHelperAndroid;
import de.caltaro.testolib.bluetooth.AndroidPeripheralServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowService;

/**
 * Stands in for the C++ host: Robolectric shadows of the classes that declare its native callbacks
 * record each call as "name[args]".
 */
public final class Host {
    /**
     * Synchronized so that callbacks arriving on threads other than the test's can append without
     * losing entries.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private Host() {
    }

    public static void call(String name, Object... args) {
        // deepToString prints array arguments by content: call("mtuChanged", 23) gives
        // "mtuChanged[23]", a byte[] argument {1, 2} appears as [1, 2], and a call without
        // arguments gives "nativeOnInsetsChanged[]".
        calls.add(name + Arrays.deepToString(args));
    }

    /**
     * Push, DeepLink and Battery extend ShadowService, ShadowActivity and ShadowBroadcastReceiver,
     * keeping Robolectric's framework shadows in the chain for the classes they replace; the other
     * shadows extend nothing.
     */
    @Implements(PushNotificationAdapterAndroid.class)
    public static class Push extends ShadowService {
        @Implementation
        protected static void onNewTokenCallback(String token) { call("onNewTokenCallback", token); }

        @Implementation
        protected static void openLinkInBrowserCallback(String url) { call("openLinkInBrowserCallback", url); }
    }

    @Implements(DeepLinkUrlHandlerAndroid.class)
    public static class DeepLink extends ShadowActivity {
        /**
         * Stands in for the native method that DeepLinkUrlHandlerAndroid.onCreate calls, so the
         * URL is recorded instead of being dropped on UnsatisfiedLinkError.
         */
        @Implementation
        protected static void deepLinkUrlCallback(String url) { call("deepLinkUrlCallback", url); }
    }

    @Implements(AndroidInsetsListener.class)
    public static class Insets {
        @Implementation
        protected static void nativeOnInsetsChanged() { call("nativeOnInsetsChanged"); }
    }

    @Implements(AndroidBatteryInfoAdapter.class)
    public static class Battery extends ShadowBroadcastReceiver {
        /**
         * The three values are recorded in parameter order: status 2, plug 1 and level 80 give
         * "broadcastReceived[2, 1, 80]".
         */
        @Implementation
        protected static void broadcastReceived(int status, int chargePlug, int level) { call("broadcastReceived", status, chargePlug, level); }
    }

    @Implements(ScreenOrientationHelperAndroid.class)
    public static class Orientation {
        @Implementation
        protected static void nativeOnOrientationChanged(int orientation) { call("nativeOnOrientationChanged", orientation); }
    }

    @Implements(InAppPurchaseAndroid.class)
    public static class Purchases {
        @Implementation
        protected static void availableProductsCallback() { call("availableProductsCallback"); }

        @Implementation
        protected static void purchaseCallBack(int status) { call("purchaseCallBack", status); }

        @Implementation
        protected static void errorCallback(int errorCode) { call("errorCallback", errorCode); }
    }

    @Implements(AndroidPackageManagerAdapter.class)
    public static class Packages {
        @Implementation
        protected static void silentAppInstallationCompleted(String packageName, boolean success) { call("silentAppInstallationCompleted", packageName, success); }
    }

    @Implements(AndroidDownloadManagerAdapter.class)
    public static class Downloads {
        /**
         * The Object parameters must match the declared parameter types of the native methods for
         * Robolectric to apply these shadows.
         */
        @Implementation
        protected static void appInstallationCompleted(Object packageName) { call("appInstallationCompleted", packageName); }

        @Implementation
        protected static void firmwareDownloadCompleted(Object downloadPath) { call("firmwareDownloadCompleted", downloadPath); }

        @Implementation
        protected static void downloadProgressChanged(int progress) { call("downloadProgressChanged", progress); }

        @Implementation
        protected static void downloadCompleted(long downloadId) { call("downloadCompleted", downloadId); }
    }

    /**
     * The read and write request callbacks record their request id first, so a test can tie each
     * entry to the request it answers.
     */
    @Implements(AndroidPeripheralServer.class)
    public static class Peripheral {
        @Implementation
        protected static void characteristicReadRequested(int requestId, String uuid) { call("characteristicReadRequested", requestId, uuid); }

        /**
         * The written bytes are recorded by content through deepToString, so a test can compare
         * them as text.
         */
        @Implementation
        protected static void characteristicWriteRequested(int requestId, String uuid, int offset, byte[] value) { call("characteristicWriteRequested", requestId, uuid, offset, value); }

        @Implementation
        protected static void descriptorReadRequested(int requestId, String uuid) { call("descriptorReadRequested", requestId, uuid); }

        @Implementation
        protected static void descriptorWriteRequested(int requestId, String uuid, byte[] value) { call("descriptorWriteRequested", requestId, uuid, value); }

        @Implementation
        protected static void connectionStateChanged(int connectionState) { call("connectionStateChanged", connectionState); }

        @Implementation
        protected static void mtuChanged(int mtu) { call("mtuChanged", mtu); }
    }

    @Implements(LegacyWifiAdapterAndroid.class)
    public static class LegacyWifi {
        @Implementation
        protected static void onScanResultsAvailableAction() { call("onScanResultsAvailableAction"); }

        @Implementation
        protected static void onNetworkStateChangedAction(String ssid, String connectionState) { call("onNetworkStateChangedAction", ssid, connectionState); }

        @Implementation
        protected static void onWifiStateChangedAction(int state) { call("onWifiStateChangedAction", state); }

        @Implementation
        protected static void onWifiApStateChangedAction(int state) { call("onWifiApStateChangedAction", state); }

        @Implementation
        protected static void onWifiTryToConnectStateChanged(int state) { call("onWifiTryToConnectStateChanged", state); }
    }

    /**
     * Records under the same names as LegacyWifi, so calls alone doesn't show which adapter made
     * an entry; a test tells them apart by the shadow it installs.
     */
    @Implements(NewWifiAdapterAndroid.class)
    public static class NewWifi {
        @Implementation
        protected static void onScanResultsAvailableAction() { call("onScanResultsAvailableAction"); }

        @Implementation
        protected static void onWifiStateChangedAction(int state) { call("onWifiStateChangedAction", state); }

        @Implementation
        protected static void onWifiApStateChangedAction(int state) { call("onWifiApStateChangedAction", state); }

        @Implementation
        protected static void onWifiTryToConnectStateChanged(int state) { call("onWifiTryToConnectStateChanged", state); }
    }
}
