/*
 * Bridges the platform Wi-Fi and connectivity services to a native layer. Broadcast receivers for
 * scan results, Wi-Fi state and hotspot state forward each event to static native methods, while
 * the connect methods ask the system for a specific Wi-Fi network through a NetworkRequest. When a
 * requested network comes up, its callback records it in m_deviceNetwork and binds the whole
 * process to it, so sockets use that Wi-Fi even without internet access; loss or disconnect undoes
 * the binding. m_wifiInfo is written by both the default-network callback and the per-request
 * callback and read by getConnectionInfo. Each connect call first runs disconnectFromCurrentWifi,
 * so at most one request callback is held in m_networkCallback.
 */
package de.caltaro.mobileapps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.PatternMatcher;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import de.caltaro.android.AndroidUtils;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NewWifiAdapterAndroid {
    private static final String TAG = "WifiAdapter";
    WifiManager.WifiLock m_wifiLock;
    WifiScanReceiver wifiReceiver = new WifiScanReceiver();
    WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    WifiApStateReceiver wifiApStateReceiver = new WifiApStateReceiver();
    Context m_adapterContext;

    WifiManager m_wifiManager;
    private WifiInfo m_wifiInfo;
    private ConnectivityManager.NetworkCallback m_networkCallback;
    private ConnectivityManager m_connectivityMgr;
    private Method isTetheringSupported;
    private Method enforceTetherChangePermission;
    private Method enforceChangePermission;
    private Method getWifiApConfiguration;
    // Tracks the Network currently bound to the process (set when Wi-Fi connects)
    private volatile Network m_deviceNetwork = null;
    /**
     * The receivers and the default network callback are registered against the given context
     * here, so that context must stay valid for as long as events should arrive.
     */
    public NewWifiAdapterAndroid(Context context) {
        m_adapterContext = context;
        m_connectivityMgr = (ConnectivityManager) m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getDeclaredMethods also returns non-public methods, so hidden members can be found by
        // name; any name not present leaves its field null, and if overloads share a name the last
        // one iterated wins.
        Method[] methods = ConnectivityManager.class.getDeclaredMethods();
        for (Method method: methods) {
            String name = method.getName();
            if (name.equals("isTetheringSupported")) {
                isTetheringSupported = method;
            } else if (name.equals("enforceTetherChangePermission")) {
                enforceTetherChangePermission = method;
            } else if (name.equals("enforceChangePermission")) {
                enforceChangePermission = method;
            }
        }
        m_wifiManager = (WifiManager) m_adapterContext.getSystemService(Context.WIFI_SERVICE);
        // A scan-only lock; with reference counting off, a single release undoes any number of
        // acquires.
        m_wifiLock = m_wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "wifilock");
        m_wifiLock.setReferenceCounted(false);
        // RECEIVER_EXPORTED lets system-sent broadcasts reach these receivers on API levels that
        // require an explicit export flag.
        ContextCompat.registerReceiver(m_adapterContext, wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(m_adapterContext, wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED );
        // The hotspot action is given as a literal string rather than a WifiManager constant.
        ContextCompat.registerReceiver(m_adapterContext, wifiApStateReceiver, new IntentFilter ("android.net.wifi.WIFI_AP_STATE_CHANGED"), ContextCompat.RECEIVER_EXPORTED);

        // Tracks the device's default network, so m_wifiInfo gets filled whenever that network
        // carries a WifiInfo, even if no request was made through this class.
        m_connectivityMgr.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                TransportInfo wifiTransportInfo = networkCapabilities.getTransportInfo();
                if (wifiTransportInfo != null && wifiTransportInfo instanceof WifiInfo) {
                    WifiInfo wifiInfo = (WifiInfo) wifiTransportInfo;
                    if (wifiInfo != null) {
                        m_wifiInfo = wifiInfo;
                    }
                }
            }
        });
    }

    public boolean isWifiEnabled() {
        return m_wifiManager.isWifiEnabled();
    }

    public android.net.DhcpInfo getDhcpInfo() {
        return m_wifiManager.getDhcpInfo();
    }

    /**
     * Only cloudSecurityType 2 is handled, building an exact-SSID WPA2 request; true means the
     * request was submitted, not that the device joined, and the real outcome arrives later
     * through onWifiTryToConnectStateChanged.
     */
    public boolean connectToAnyUnknownWifi(String ssid, String bssid, String passkey, int cloudSecurityType) {
        boolean bResult = false;
        disconnectFromCurrentWifi();
        WifiNetworkSpecifier wifiNetworkSpecifier;
        NetworkRequest networkRequest;
        if(2 == cloudSecurityType) {
            wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(passkey)
                    .build();

            // A NetworkRequest requires internet capability by default; removing it lets an access
            // point with no internet uplink satisfy the request.
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            m_connectivityMgr = (ConnectivityManager)
                    m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Stored in the field so disconnectFromCurrentWifi can unregister it, which releases
            // the request.
            m_networkCallback = getNetworkCallback();

            // Asynchronous: the callback from getNetworkCallback reports onAvailable,
            // onUnavailable or onLost.
            m_connectivityMgr.requestNetwork(networkRequest, m_networkCallback);
            bResult = true;
        }
        else { // security type
            bResult = false;
            // Any other value returns false without issuing a request.
            AndroidUtils.addBreadCrumb(TAG, "Received unimplemented or invalid encryption type for Android", "WARNING");
        }
        return bResult;
    }

    /**
     * Matches any SSID that begins with prefix, e.g. "Probe" matches "Probe_01"; value 0 builds
     * the specifier without a passphrase, value 2 adds a WPA2 passphrase, anything else returns
     * false.
     */
    public boolean connectToWifiWithPrefix(String prefix, String strBSSID, String strPass, int cloudSecurityType) {
        boolean bResult = false;
        disconnectFromCurrentWifi();
        if (cloudSecurityType == 0) {
            WifiNetworkSpecifier wifiNetworkSpecifier;
            NetworkRequest networkRequest;
            wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(prefix, PatternMatcher.PATTERN_PREFIX))
                    .build();
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            m_connectivityMgr = (ConnectivityManager)
                    m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            m_networkCallback = getNetworkCallback();

            m_connectivityMgr.requestNetwork(networkRequest, m_networkCallback);
            bResult = true;
        }
        else if(2 == cloudSecurityType) {
            WifiNetworkSpecifier wifiNetworkSpecifier;
            NetworkRequest networkRequest;
            wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(prefix, PatternMatcher.PATTERN_PREFIX))
                    .setWpa2Passphrase(strPass)
                    .build();

            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            m_connectivityMgr = (ConnectivityManager)
                    m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            m_networkCallback = getNetworkCallback();

            m_connectivityMgr.requestNetwork(networkRequest, m_networkCallback);

            bResult = true;
        }
        else { // security type
            bResult = false;
            AndroidUtils.addBreadCrumb(TAG, "Received unimplemented or invalid encryption type for Android", "WARNING");
        }
        return bResult;
    }


    /**
     * Builds a fresh callback on every call, but all instances write the same instance fields; it
     * reports 0 to native code on availability and 2 on unavailability or loss.
     */
    public ConnectivityManager.NetworkCallback getNetworkCallback() {

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);

                AndroidUtils.addBreadCrumb(TAG, "Network available: " + network.toString(), "INFO");

                // Set before binding so that getDeviceNetworkHandle and bindProcessToDeviceNetwork
                // see the network as soon as it is available.
                m_deviceNetwork = network;
                // Bind the process to the device network (e.g., Wi-Fi with no Internet)
                if (m_connectivityMgr != null) {
                    // Binding routes every socket and DNS lookup of the process that isn't bound
                    // explicitly through this network.
                    m_connectivityMgr.bindProcessToNetwork(network);
                }

                onWifiTryToConnectStateChanged(0);
            }
            @Override
            public void onUnavailable() {
                super.onUnavailable();

                AndroidUtils.addBreadCrumb(TAG, "Network unavailable", "INFO");

                // Unlike onLost, this leaves the process binding and m_deviceNetwork untouched,
                // since onAvailable never ran.
                onWifiTryToConnectStateChanged(2);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                TransportInfo wifiTransportInfo = networkCapabilities.getTransportInfo();
                if (wifiTransportInfo != null && wifiTransportInfo instanceof WifiInfo) {
                    WifiInfo wifiInfo = (WifiInfo) wifiTransportInfo;
                    if (wifiInfo != null) {
                        AndroidUtils.addBreadCrumb(TAG, "network callback UnknownWifi Network SSID: " + wifiInfo.getSSID(), "INFO");
                        m_wifiInfo = wifiInfo;
                    }
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                AndroidUtils.addBreadCrumb(TAG, "network callback lost UnknownWifi", "INFO");
                // Clearing this makes getConnectionInfo fall back to its older-API path or return
                // an empty string.
                m_wifiInfo = null;
                // Restore the default network binding
                if (m_connectivityMgr != null) {
                    m_connectivityMgr.bindProcessToNetwork(null);
                }
                m_deviceNetwork = null;
                onWifiTryToConnectStateChanged(2);
            }
        };
        return networkCallback;
    }


    /**
     * Clears state in a fixed order: forget the tracked network, drop the process binding, then
     * unregister the request callback so the system can release the requested Wi-Fi.
     */
    public void disconnectFromCurrentWifi() {
        // Clear the tracked device network and unbind process from it
        m_deviceNetwork = null;
        if (m_connectivityMgr != null) {
            m_connectivityMgr.bindProcessToNetwork(null);
        }
        if(m_connectivityMgr != null && m_networkCallback != null) {
            // unregisterNetworkCallback throws for a callback that is not registered, so the
            // failure is only logged.
            try {
                m_connectivityMgr.unregisterNetworkCallback(m_networkCallback);
                AndroidUtils.addBreadCrumb(TAG, "Unregistering network callback.", "INFO");
            } catch (Exception e) {
                AndroidUtils.addBreadCrumb(TAG, "Error unregistering network callback.", "WARNING");
            }
            // Nulling the field makes a repeated call skip the unregister step.
            m_networkCallback = null;
        }
    }

    /**
     * Returns all IPv4 local addresses from all available networks (e.g. Wi-Fi, Ethernet, etc.)
     * as a String array.
     */
    public String[] getLocalIpAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            Network[] networks = m_connectivityMgr.getAllNetworks();
            for (Network network : networks) {
                LinkProperties linkProps = m_connectivityMgr.getLinkProperties(network);
                if (linkProps != null) {
                    for (LinkAddress linkAddr : linkProps.getLinkAddresses()) {
                        InetAddress inetAddr = linkAddr.getAddress();
                        if (inetAddr instanceof Inet4Address && !inetAddr.isLoopbackAddress()) {
                            addresses.add(inetAddr.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On an exception, addresses gathered before the failure are still returned.
            AndroidUtils.addBreadCrumb(TAG, "getLocalIpAddresses failed: " + e, "WARNING");
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * Returns the native network handle (Network.getNetworkHandle()) of the tracked
     * device network.
     *
     * @return the network handle, or 0 if no device network is currently tracked.
     */
    public long getDeviceNetworkHandle() {
        // The volatile field is read once into a local, so a concurrent onLost nulling it between
        // the check and getNetworkHandle cannot cause a NullPointerException.
        Network network = m_deviceNetwork;
        if (network == null) {
            AndroidUtils.addBreadCrumb(TAG, "getDeviceNetworkHandle: no device network active", "WARNING");
            return 0;
        }
        long handle = network.getNetworkHandle();
        AndroidUtils.addBreadCrumb(TAG, "getDeviceNetworkHandle: " + network + " handle=" + handle, "INFO");
        return handle;
    }


    /**
     * Binds the process to the tracked device network so new sockets use it.
     */
    public void bindProcessToDeviceNetwork() {
        // Same single read of the volatile field as in getDeviceNetworkHandle, so the check and
        // the bind use the same value.
        Network network = m_deviceNetwork;
        if (m_connectivityMgr != null && network != null) {
            m_connectivityMgr.bindProcessToNetwork(network);
            AndroidUtils.addBreadCrumb(TAG, "Bound process to device network " + network + " for socket connect", "INFO");
        } else {
            AndroidUtils.addBreadCrumb(TAG, "bindProcessToDeviceNetwork: no device network active", "WARNING");
        }
    }

    /**
     * Restores the default network binding of the process.
     */
    public void unbindProcessFromNetwork() {
        if (m_connectivityMgr != null) {
            // Passing null returns the process to the system default network.
            m_connectivityMgr.bindProcessToNetwork(null);
            AndroidUtils.addBreadCrumb(TAG, "Unbound process from device network, internet via cellular restored", "INFO");
        }
    }

    /**
     * Prefers m_wifiInfo and appends SSID and BSSID only when its text lacks them, then a signal
     * level computed from its RSSI. Returns an empty string when no info is held and the API level
     * is above R.
     */
    public String getConnectionInfo() {
        String result = "";
        if(null != m_wifiInfo) {
            result = m_wifiInfo.toString();
            if(!result.contains("SSID"))
            {
                result += ",SSID: " + m_wifiInfo.getSSID();
            }
            if (!result.contains("BSSID")) {
                result += ",BSSID: " + m_wifiInfo.getBSSID();
            }
            result += ",Level: " + (((WifiManager) m_adapterContext.getSystemService(Context.WIFI_SERVICE)).calculateSignalLevel(m_wifiInfo.getRssi()));
        }
        if (!result.contains("SSID")) {
            // WifiManager.getConnectionInfo is used only up to API level R; the fallback replaces
            // the whole result, so no Level field is added on this path.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R)
            {
                WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
                result = wifiInfo.toString();
                if(!result.contains("SSID"))
                {
                    result += ",SSID: " + wifiInfo.getSSID();
                }
                if (!result.contains("BSSID")) {
                    result += ",BSSID: " + wifiInfo.getBSSID();
                }
            }
        }
        return result;
    }

    /**
     * Implemented in native code; a call before the native library registers them throws
     * UnsatisfiedLinkError.
     */
    public static native void onWifiTryToConnectStateChanged(int state);
    public static native void onWifiStateChangedAction(int state);
    public static native void onWifiApStateChangedAction(int state);
    public static native void onScanResultsAvailableAction();

    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScanResultsAvailableAction();
            AndroidUtils.addBreadCrumb(TAG, "Received Scan result intent", "INFO");
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields WIFI_STATE_UNKNOWN; the raw state value is forwarded
            // unchanged.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            onWifiStateChangedAction(state);
            AndroidUtils.addBreadCrumb(TAG, "Wifi state changed intent:" + intent.toString() + state, "INFO");
        }
    }

    private class WifiApStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the EXTRA_WIFI_STATE key, defaulting to 0 if absent, and forwards the value as
            // is.
            int apState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            onWifiApStateChangedAction(apState);
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_adapterContext.startActivity(intent);
    }

    private void openMobileHotspotSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Names the settings component explicitly; if a device lacks it, startActivity throws
        // ActivityNotFoundException.
        final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_adapterContext.startActivity(intent);
    }
}
