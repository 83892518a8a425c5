/*
 * Wraps the platform Wi-Fi and connectivity services for a native caller. The caller can toggle
 * Wi-Fi, scan, build and add network profiles, connect and run a hotspot. The constructor must run
 * first. It resolves hidden hotspot methods by reflection, creates a scan lock and registers four
 * broadcast receivers. Those receivers, and the network callbacks, report events back through the
 * static native methods. Connection details from the callbacks are cached in m_wifiInfo. On
 * Android 12 and later, getConnectionInfo prefers that cache over the WifiManager result, and
 * onLost clears it again.
 */
package de.caltaro.mobileapps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.List;

public class LegacyWifiAdapterAndroid {
    private static final String TAG = "WifiAdapter";

    /**
     * Context used for system services, receiver registration and starting settings activities; it
     * must stay valid as long as the receivers are registered.
     */
    Context m_adapterContext;
    WifiScanReceiver wifiReceiver = new WifiScanReceiver();
    NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    WifiApStateReceiver wifiApStateReceiver = new WifiApStateReceiver();
    WifiManager m_wifiManager;
    WifiManager.WifiLock m_wifiLock;
    ConnectivityManager connectivityMgr;
    /**
     * Latest WifiInfo seen by a network callback; written from callback threads and read by
     * getConnectionInfo, null until the first capabilities change or after onLost.
     */
    private WifiInfo m_wifiInfo;
    /**
     * Callback of the last connectToAnyUnknownWifi request, kept so the next request can
     * unregister it first.
     */
    private ConnectivityManager.NetworkCallback m_networkCallback;

    /**
     * Hotspot methods that the WifiManager class does not offer publicly; they stay null when the
     * class declares no method of that name, and calling through a null one throws inside the try
     * blocks below, so the wrappers then return false or null.
     */
    private Method isWifiApEnabled;
    private Method setWifiApEnabled;
    private Method getWifiApConfiguration;

    private Method isTetheringSupported;
    private Method enforceTetherChangePermission;
    private Method enforceChangePermission;

    public LegacyWifiAdapterAndroid(Context adapterContext) {
        m_adapterContext = adapterContext;

        connectivityMgr = (ConnectivityManager) m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Scans every declared method by name only; if several overloads share a name, the last
        // one returned is kept.
        for (Method method : WifiManager.class.getDeclaredMethods()) {
            String name = method.getName();
            if (name.equals("isWifiApEnabled")) {
                isWifiApEnabled = method;
            } else if (name.equals("setWifiApEnabled")) {
                setWifiApEnabled = method;
            } else if (name.equals("getWifiApConfiguration")) {
                getWifiApConfiguration = method;
            }
        }

        for (Method method : ConnectivityManager.class.getDeclaredMethods()) {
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
        m_wifiLock = m_wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "wifilock");
        // Not reference counted, so a single release undoes any number of acquires.
        m_wifiLock.setReferenceCounted(false);
        // Receivers are not exported to other apps; each forwards its broadcast to one of the
        // native callbacks.
        ContextCompat.registerReceiver(m_adapterContext, wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(m_adapterContext, networkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(m_adapterContext, wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(m_adapterContext, wifiApStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Only on API 31 and later (R is API 30): the location-info flag lets the callback see the
        // SSID and BSSID of the default network instead of redacted values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            connectivityMgr.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback(android.net.ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                            // Transport info is only WifiInfo when the default network is Wi-Fi;
                            // other transports leave the cache untouched.
                            if (transportInfo != null && transportInfo instanceof WifiInfo) {
                                WifiInfo wifiInfo = (WifiInfo) transportInfo;
                                if (wifiInfo != null) {
                                    Log.d(TAG, "default network callback Network SSID: " + wifiInfo.getSSID());
                                    m_wifiInfo = wifiInfo;
                                }
                            }
                        }
                    }
            );
        }
    }

    public boolean enableWifi() {
        // The hotspot is stopped first so that client mode can be switched on; the empty
        // configuration is passed only because the reflective call needs one.
        if (isWifiApEnabled()) setWifiApEnabled(new WifiConfiguration(), false);
        if (!m_wifiManager.isWifiEnabled()) {
            // Returns the platform's answer to the request, not the final state; the actual change
            // arrives later through WifiStateReceiver. When Wi-Fi is already on, the method
            // returns true without a call.
            boolean result = m_wifiManager.setWifiEnabled(true);
            Log.d(TAG, "Enable wifi");
            return result;
        }
        return true;
    }

    /**
     * Same pattern as enableWifi: true when Wi-Fi is already off, otherwise the result of the
     * disable request.
     */
    public boolean disableWifi() {
        if (m_wifiManager.isWifiEnabled()) {
            boolean result = m_wifiManager.setWifiEnabled(false);
            Log.d(TAG, "Disable wifi");
            return result;
        }
        return true;
    }

    public boolean isWifiEnabled() {
        return m_wifiManager.isWifiEnabled();
    }

    public ScanResult[] getScanResults() {
        // The level field of each returned ScanResult is overwritten in place, from dBm to a
        // bucket from 0 to 99.
        List<ScanResult> scanResult = m_wifiManager.getScanResults();
        ScanResult[] results = new ScanResult[scanResult.size()];
        for (int i = 0; i < scanResult.size(); i++) {
            results[i] = scanResult.get(i);
            // Convert the RSSI level into percent
            results[i].level = WifiManager.calculateSignalLevel(results[i].level, 100);
        }
        return results;
    }

    public boolean startScan() {
        return m_wifiManager.startScan();
    }

    public boolean isWifiApEnabled() {
        try {
            // Reflection returns a boxed Boolean; any failure, including a missing method, is
            // logged and treated as not enabled.
            return (Boolean) isWifiApEnabled.invoke(m_wifiManager);
        } catch (Exception e) {
            Log.d("WifiAdapterAndroid", "Exception occured: " + e.toString() + e.getCause());
            return false;
        }
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        boolean bApEnabled;
        try {
            // Client Wi-Fi is turned off before the hotspot starts; when stopping, client Wi-Fi is
            // left as it is.
            if (enabled && isWifiEnabled()) {
                disableWifi();
            }
            if (enabled) {
                Log.d(TAG, "Starting hotspot: " + config.SSID);
            } else {
                Log.d(TAG, "Stopping hotspot");
            }
            // Invokes the hidden setter with the configuration and the requested state; a null
            // config when enabling would already throw at the log line above and land in the
            // catch.
            bApEnabled = (Boolean) setWifiApEnabled.invoke(m_wifiManager, config, enabled);
        } catch (Exception e) {
            bApEnabled = false;
            Log.d("WifiAdapterAndroid", "Exception occured: " + e.toString() + e.getCause());
        }

        // After the call, the result is also forced to false whenever the current DHCP lease
        // duration is zero. This applies to both starting and stopping. For example, a successful
        // stop while the lease shows 0 still returns false.
        DhcpInfo dhcpinf = m_wifiManager.getDhcpInfo();
        if (dhcpinf.leaseDuration == 0) bApEnabled = false;
        return bApEnabled;
    }

    public WifiConfiguration getWifiApConfiguration() {
        try {
            // Returns null when the method is missing or the call throws.
            return (WifiConfiguration) getWifiApConfiguration.invoke(m_wifiManager);
        } catch (Exception e) {
            Log.d("WifiAdapterAndroid", "Exception occured: " + e.toString() + e.getCause());
            return null;
        }
    }

    /**
     * Hotspot profile: SSID and key are stored exactly as given, without the double quotes that
     * the client profiles below add.
     */
    static public WifiConfiguration createWpa2ApConfiguration(String SSID, String Key, boolean hiddenSSID) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = SSID;
        wifiConfig.preSharedKey = Key;
        wifiConfig.hiddenSSID = hiddenSSID;

        // Open authentication with a pre-shared key is the WPA2 personal setup; the key-management
        // bit is set by raw index.
        wifiConfig.status = WifiConfiguration.Status.CURRENT;
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        // WPA2_PSK key management (hidden constant)
        wifiConfig.allowedKeyManagement.set(4);

        return wifiConfig;
    }

    static public WifiConfiguration createOpenWifiConfiguration(final String networkSSID) {
        WifiConfiguration config = new WifiConfiguration();
        // Client profiles wrap the SSID in double quotes, which marks it as a plain-text name
        // rather than a hex string.
        config.SSID = "\"" + networkSSID + "\"";
        // Saved as disabled with priority 40; addConfiguration enables it afterwards, and
        // connectToUnknownWifi enables it and connects.
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return config;
    }

    static public WifiConfiguration createWepWifiConfiguration(final String networkSSID, final String networkPass) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + networkSSID + "\"";

        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;

        // WEP
        config.wepKeys[0] = "\"" + networkPass + "\"";
        config.wepTxKeyIndex = 0;

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // Both WEP cipher lengths are allowed, so either a 40-bit or a 104-bit key matches.
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        return config;
    }

    static public WifiConfiguration createWPA2WifiConfiguration(final String networkSSID, final String networkPass) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + networkSSID + "\"";

        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        // Allows both RSN and WPA with TKIP and CCMP, so the profile matches WPA2-only and mixed
        // WPA/WPA2 access points.
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        // Quoted passphrase, read as text from which the key is derived, not as a raw hex key.
        config.preSharedKey = "\"" + networkPass + "\"";

        return config;
    }

    /**
     * The identity and password are the EAP credentials, with PEAP and MSCHAPv2 as the inner
     * method. Unlike the other client profiles, this one starts ENABLED with priority 1.
     */
    static public WifiConfiguration createWPA2EAPWifiConfiguration(final String networkSSID, final String identity, final String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + networkSSID + "\"";
        config.priority = 1;

        config.status = WifiConfiguration.Status.ENABLED;
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        // Both EAP key-management modes are allowed, so the profile accepts either form the
        // network offers.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        enterpriseConfig.setIdentity(identity);
        enterpriseConfig.setPassword(password);
        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);

        config.enterpriseConfig = enterpriseConfig;

        return config;
    }

    public boolean startWpa2AccessPoint(String SSID, String Key, boolean hiddenSSID) {
        WifiConfiguration wifiConfig = createWpa2ApConfiguration(SSID, Key, hiddenSSID);
        // Delegates to setWifiApEnabled, which first turns client Wi-Fi off and reports false when
        // the DHCP lease duration is zero.
        return setWifiApEnabled(wifiConfig, true);
    }

    public boolean stopAccessPoint() {
        // The empty configuration only satisfies the reflective signature; stopping does not read
        // it.
        return setWifiApEnabled(new WifiConfiguration(), false);
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return m_wifiManager.getConfiguredNetworks();
    }

    public WifiConfiguration[] getConfiguredNetworksArray() {
        List<WifiConfiguration> configuredWifiList = m_wifiManager.getConfiguredNetworks();
        // Returns null rather than an empty array when the platform gives no list, so callers must
        // check for null.
        if (configuredWifiList != null) {
            WifiConfiguration[] configuredWifiArray = new WifiConfiguration[configuredWifiList.size()];
            for (int i = 0; i < configuredWifiList.size(); i++) {
                configuredWifiArray[i] = configuredWifiList.get(i);
            }
            return configuredWifiArray;
        }
        return null;
    }

    public boolean connectToConfiguredWifi(int networkId) {
        boolean success = false;
        List<WifiConfiguration> configs = m_wifiManager.getConfiguredNetworks();
        // Some platforms give no list while Wi-Fi is off.
        if (configs == null) return false;

        for (WifiConfiguration config : configs) {
            // A matching id only counts while Wi-Fi is on; if the id is unknown or Wi-Fi is off,
            // the result stays false. Should several entries share the id, the last attempt
            // decides.
            if (config.networkId == networkId && m_wifiManager.isWifiEnabled()) {
                m_wifiManager.disconnect();
                // Passing true asks the platform to connect to this network and disable the
                // others; if that fails, a plain reconnect is tried instead.
                success = m_wifiManager.enableNetwork(config.networkId, true);
                if (!success)
                    success = m_wifiManager.reconnect();
            }
        }
        return success;
    }

    public boolean connectToUnknownWifi(WifiConfiguration config) {
        // addNetwork returns -1 on failure; otherwise the new network is enabled exclusively. The
        // result of enableNetwork is ignored, and the answer comes from reconnect.
        int netId = m_wifiManager.addNetwork(config);

        if (-1 != netId) {
            m_wifiManager.disconnect();
            m_wifiManager.enableNetwork(netId, true);
            return m_wifiManager.reconnect();
        } else {
            Log.d(TAG, "addNetwork failed!!!");
            return false;
        }
    }

    public boolean connectToAnyUnknownWifi(String ssid, String passphrase, String password, int secType) {
        // Only WPA2 is handled, using the password argument as the passphrase; any other type
        // returns false without a request.
        if (WPA2_SECURED == secType) {
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(
                            new WifiNetworkSpecifier.Builder()
                                    .setSsid(ssid)
                                    .setWpa2Passphrase(password)
                                    .build())
                    .build();
            ConnectivityManager cm = (ConnectivityManager) m_adapterContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback networkCallback = getNetworkCallback();
            // The new request replaces the one before. A request that ended unavailable is no
            // longer registered, and unregistering it throws.
            if (m_networkCallback != null) {
                try {
                    cm.unregisterNetworkCallback(m_networkCallback);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "previous network callback was not registered");
                }
            }
            // Returns true once the request is filed, not when connected; the outcome arrives
            // later through onWifiTryToConnectStateChanged.
            cm.requestNetwork(networkRequest, networkCallback);
            m_networkCallback = networkCallback;
            return true;
        }

        Log.d(TAG, "Received unimplemented or invalid encryption type for Android >= 10");
        return false;
    }

    public ConnectivityManager.NetworkCallback getNetworkCallback() {
        // On API 31 and later, the callback is created with the location-info flag and checks the
        // transport info type; on older versions, it casts the transport info directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

            return new ConnectivityManager.NetworkCallback(android.net.ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                @Override
                public void onAvailable(Network network) {
                    // Binds the whole process to the new network, so later sockets go through it
                    // even if it has no internet; then reports state 0 to the native side.
                    ConnectivityManager.setProcessDefaultNetwork(network);
                    super.onAvailable(network);
                    Log.d(TAG, "Network available: " + network.toString());
                    onWifiTryToConnectStateChanged(0);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(TAG, "Network unavailable");
                    // Reported as state 2; the request is then over, and that is why the next
                    // connect catches the unregister error.
                    onWifiTryToConnectStateChanged(2);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                    if (transportInfo != null && transportInfo instanceof WifiInfo) {
                        WifiInfo wifiInfo = (WifiInfo) transportInfo;
                        if (wifiInfo != null) {
                            Log.d(TAG, "network callback UnknownWifi Network SSID: " + wifiInfo.getSSID());
                            m_wifiInfo = wifiInfo;
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d(TAG, "network callback lost UnknownWifi");
                    // Clears the cached info so that getConnectionInfo falls back to WifiManager,
                    // and removes the process binding.
                    m_wifiInfo = null;
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            };
        }

        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ConnectivityManager.setProcessDefaultNetwork(network);
                super.onAvailable(network);
                Log.d(TAG, "Network available: " + network.toString());
                onWifiTryToConnectStateChanged(0);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d(TAG, "Network unavailable");
                onWifiTryToConnectStateChanged(2);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                if (wifiInfo != null) {
                    Log.d(TAG, "network callback UnknownWifi Network SSID: " + wifiInfo.getSSID());
                    m_wifiInfo = wifiInfo;
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d(TAG, "network callback lost UnknownWifi");
                m_wifiInfo = null;
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        };
    }

    public void disconnectFromCurrentWifi() {
        m_wifiManager.disconnect();
    }

    public int addConfiguration(String SSID, String passphrase, String password, int secType, boolean hiddenSSID) {
        // Returns -1 when the security type is unknown or addNetwork fails, otherwise the new
        // network id.
        WifiConfiguration config = null;
        int netId = -1;

        if (secType == OPEN_UNSECURED) {
            config = createOpenWifiConfiguration(SSID);
        } else if (WEP_SECURED == secType) {
            config = createWepWifiConfiguration(SSID, password);
        } else if (WPA2_SECURED == secType) {
            config = createWPA2WifiConfiguration(SSID, password);
        } else if (EAP_PEAP_SECURED == secType) {
            // For EAP-PEAP, the passphrase argument is used as the EAP identity and the password
            // as its password.
            config = createWPA2EAPWifiConfiguration(SSID, passphrase, password);
        } else {
            Log.d(TAG, "Received invalid encryption type");
        }

        if (null != config) {
            // The hidden flag is applied after the profile is built, so it holds for every
            // security type.
            config.hiddenSSID = hiddenSSID;
            netId = m_wifiManager.addNetwork(config);

            if (-1 != netId) {
                // Enables the saved network without forcing a connection, so the current
                // connection is kept.
                m_wifiManager.enableNetwork(netId, false);
            }
        }
        return netId;
    }

    public boolean removeNetwork(int netId) {
        return m_wifiManager.removeNetwork(netId);
    }

    public String getConnectionInfo() {
		WifiInfo info = m_wifiManager.getConnectionInfo();
        // On API 31 and later, the WifiInfo cached from a network callback wins over the
        // WifiManager result, which there may lack the SSID.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (m_wifiInfo != null) {
                info = m_wifiInfo;
            }
        }
        String infoString = info.toString();
        // SSID and BSSID fields are appended only when the platform text lacks them, so parsers of
        // this comma-separated string find both.
        if (!infoString.contains("SSID")) {
            infoString += ",SSID: " + info.getSSID();
        }
        if (!infoString.contains("BSSID")) {
            infoString += ",BSSID: " + info.getBSSID();
        }
        // The signal level is always appended as a value from 0 to 99, on the same scale as
        // getScanResults.
        infoString += ",Level: " + WifiManager.calculateSignalLevel(info.getRssi(), 100);
        return infoString;
    }

    public DhcpInfo getDhcpInfo() {
        return this.m_wifiManager.getDhcpInfo();
    }

    private void openWifiSettings() {
        Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_adapterContext.startActivity(settings);
    }

    private void openMobileHotspotSettings() {
        Intent intent = new Intent(android.content.Intent.ACTION_MAIN, null);
        intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        // Names the tethering screen of the settings app explicitly, since the launch uses a
        // component rather than a settings action.
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_adapterContext.startActivity(intent);
    }

    // Native functions
    public static native void onScanResultsAvailableAction();

    public static native void onNetworkStateChangedAction(String SSID, String ConnectionState);

    public static native void onWifiStateChangedAction(int state);

    public static native void onWifiApStateChangedAction(int state);

    public static native void onWifiTryToConnectStateChanged(int state);

    // Receivers
    private class WifiScanReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            onScanResultsAvailableAction();
            Log.d(TAG, "Received Scan result intent");
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            // The detailed state string, such as CONNECTING or CONNECTED, goes to the native side
            // together with an SSID.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String connectionState = networkInfo.getDetailedState().toString();
            if (!connectionState.isEmpty()) {
                String SSID = networkInfo.getExtraInfo();
                // Only in the CONNECTED state is the SSID taken from the current connection info
                // instead of the broadcast's extra info.
                if (android.net.NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState()) {
                    WifiInfo info = m_wifiManager.getConnectionInfo();
                    SSID = info.getSSID();
                }
                onNetworkStateChangedAction(SSID, connectionState);
            }
            Log.d(TAG, "Network state changed intent:" + intent.toString() + connectionState);
        }
    }

    // Broadcast receiver for wifi state change
    private class WifiStateReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            // Falls back to WIFI_STATE_UNKNOWN when the broadcast has no state extra.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            onWifiStateChangedAction(wifiState);
            Log.d(TAG, "Wifi state changed intent:" + intent.toString() + wifiState);
        }
    }

    // Broadcast receiver for wifi AP state change
    private class WifiApStateReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            // Passes the raw hotspot state integer on unchanged, with 0 when the extra is missing.
            int wifiApState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            onWifiApStateChangedAction(wifiApState);
        }
    }

    /**
     * Security type codes accepted by addConfiguration and connectToAnyUnknownWifi; the caller
     * must use the same numbering.
     */
    private final static int OPEN_UNSECURED = 0;
    private final static int WEP_SECURED = 1;
    private final static int WPA2_SECURED = 2;
    private final static int EAP_PEAP_SECURED = 3;
}
