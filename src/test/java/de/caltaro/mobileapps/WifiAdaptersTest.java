/*
 * Checks the legacy and the new Wi-Fi adapters against Robolectric's Wi-Fi and connectivity
 * shadows. Callbacks that reach the host collect in the static list Host.calls, and most tests
 * compare its string form. Broadcasts go to this app's package, and the main looper is idled so
 * that the adapters' receivers run before the assertions. Network callbacks that an adapter
 * registers are found by comparing the connectivity shadow's callback set before and after an
 * action. The request behind a callback is then read back by reflection. The same request scenario
 * is played against both adapters through the Request interface.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.os.PatternMatcher;

import de.caltaro.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Host shadows listed here apply to every test in the class, so host callbacks from either
 * adapter land in Host.calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.LegacyWifi.class, Host.NewWifi.class})
public class WifiAdaptersTest {
    // The Robolectric application that both adapters are built on and that broadcasts are sent
    // through.
    private final Application app = RuntimeEnvironment.getApplication();
    // Fetched again in setUp, so each test works with the current environment's managers.
    private WifiManager wifi;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        // Host.calls is static, so without this clear one test's calls would show up in the next
        // test's string assertions.
        Host.calls.clear();
        wifi = app.getSystemService(WifiManager.class);
        connectivity = app.getSystemService(ConnectivityManager.class);
    }

    /** The network callbacks that the action registers. */
    private List<ConnectivityManager.NetworkCallback> registeredBy(Runnable action) {
        // Taking a snapshot before the action means that only callbacks added by the action are
        // returned. Callbacks that the action unregisters do not appear in the result.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        action.run();
        List<ConnectivityManager.NetworkCallback> added = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        added.removeAll(before);
        return added;
    }

    /** The Wi-Fi network that the request filed with this callback asks for. */
    private static WifiNetworkSpecifier askedFor(ConnectivityManager.NetworkCallback callback) {
        // ShadowConnectivityManager keeps a private static map from each callback to its
        // registration, and the registration holds the filed NetworkRequest. The cast assumes that
        // the request carries a WifiNetworkSpecifier.
        Object registration = ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowConnectivityManager.class, "networkCallbacks").get(callback);
        return (WifiNetworkSpecifier) ReflectionHelpers.<NetworkRequest>getField(registration, "request").getNetworkSpecifier();
    }

    private void broadcast(Intent intent) {
        // Setting the package makes the broadcast explicit to this app. Idling the main looper
        // delivers it to the adapters' receivers before the caller checks Host.calls.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Builds the capabilities that a connected Wi-Fi network would report: Wi-Fi transport plus a
    // WifiInfo with SSID, BSSID and an RSSI of -60. This gives the adapters' connection-info
    // strings something to format.
    private static NetworkCapabilities wifiCapabilities(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setRssi(-60);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        return capabilities;
    }

    private void sendEvents() {
        // Scan results, Wi-Fi enabled and access-point state, in this order. Host.calls must list
        // them in the same order.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // WIFI_STATE_ENABLED is 3, which is why the host sees onWifiStateChangedAction[3].
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The access-point action is given by its string, and the extra value 13 reaches the host
        // unchanged.
        broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra(WifiManager.EXTRA_WIFI_STATE, 13));
    }

    @Test
    public void legacyBroadcastsReachTheHost() {
        new LegacyWifiAdapterAndroid(app);
        sendEvents();
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // The extra info keeps its quotes, and the host receives it verbatim as "ProbeNet",
        // followed by the DISCONNECTED state.
        shadowOf(disconnected).setExtraInfo("\"ProbeNet\"");
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        assertEquals("[onScanResultsAvailableAction[], onWifiStateChangedAction[3], onWifiApStateChangedAction[13], "
                + "onNetworkStateChangedAction[\"ProbeNet\", DISCONNECTED]]", Host.calls.toString());
    }

    @Test
    public void newBroadcastsReachTheHost() {
        new NewWifiAdapterAndroid(app);
        sendEvents();
        // Only the three events from sendEvents are expected here, because no network-state
        // broadcast is sent to the new adapter.
        assertEquals("[onScanResultsAvailableAction[], onWifiStateChangedAction[3], onWifiApStateChangedAction[13]]", Host.calls.toString());
    }

    @Test
    public void stateDhcpAndTheDefaultWifiConnection() {
        LegacyWifiAdapterAndroid[] legacy = new LegacyWifiAdapterAndroid[1];
        NewWifiAdapterAndroid[] adapter = new NewWifiAdapterAndroid[1];
        // Building both adapters inside registeredBy captures the default-network callbacks that
        // their constructors register. Two in total are expected below.
        List<ConnectivityManager.NetworkCallback> defaultCallbacks = registeredBy(() -> {
            legacy[0] = new LegacyWifiAdapterAndroid(app);
            adapter[0] = new NewWifiAdapterAndroid(app);
        });
        DhcpInfo dhcp = new DhcpInfo();
        // The address value is only passed through: both adapters must return the DhcpInfo that
        // the shadow holds.
        dhcp.ipAddress = 0x0a00a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals(dhcp.ipAddress, legacy[0].getDhcpInfo().ipAddress);
        assertEquals(dhcp.ipAddress, adapter[0].getDhcpInfo().ipAddress);
        wifi.setWifiEnabled(true);
        assertTrue(legacy[0].isWifiEnabled() && adapter[0].isWifiEnabled());
        // Until a Wi-Fi network is reported through the default callback, the new adapter's
        // connection info is the empty string.
        assertEquals("", adapter[0].getConnectionInfo());

        Network network = ShadowNetwork.newInstance(100);
        assertEquals(2, defaultCallbacks.size());
        for (ConnectivityManager.NetworkCallback callback : defaultCallbacks) {
            // Each captured callback gets the same Wi-Fi capabilities, as if the platform had
            // reported a default Wi-Fi network.
            callback.onCapabilitiesChanged(network, wifiCapabilities("ProbeNet"));
        }
        // The legacy string holds the quoted SSID and a signal level. The new adapter's string
        // carries the BSSID instead.
        assertTrue(legacy[0].getConnectionInfo().contains("SSID: \"ProbeNet\""));
        assertTrue(legacy[0].getConnectionInfo().contains(",Level: "));
        assertTrue(adapter[0].getConnectionInfo().contains("SSID: \"ProbeNet\""));
        assertTrue(adapter[0].getConnectionInfo().contains("BSSID: aa:bb:cc:dd:ee:ff"));
    }

    // Lets requestIsAnswered drive either adapter's connectToAnyUnknownWifi with the security type
    // as the only varying argument.
    private interface Request {
        boolean connect(int securityType);
    }

    /** Files a WPA2 request and plays the platform's answers to it: available, unavailable, lost. */
    private Network requestIsAnswered(Request request) {
        // Security type 1 is refused, and only type 2 is expected to file a request.
        assertFalse(request.connect(1));
        // Exactly the callback filed by the accepted call is captured, so filed.get(0) is that
        // request's callback.
        List<ConnectivityManager.NetworkCallback> filed = registeredBy(() -> assertTrue(request.connect(2)));
        WifiNetworkSpecifier asked = askedFor(filed.get(0));
        // The matchers are compared by their toString form. The SSID must be matched literally,
        // not as a prefix.
        assertEquals(new PatternMatcher("ProbeNet", PatternMatcher.PATTERN_LITERAL).toString(), asked.ssidPatternMatcher.toString());
        // The passphrase is stored with surrounding quotes, as WifiConfiguration expects for a
        // pre-shared key.
        assertEquals("\"secret123\"", asked.wifiConfiguration.preSharedKey);
        Network network = ShadowNetwork.newInstance(101);
        filed.get(0).onAvailable(network);
        // Read right after onAvailable and before the unavailable and lost answers, so the caller
        // sees what the adapter bound on availability.
        Network bound = connectivity.getBoundNetworkForProcess();
        filed.get(0).onUnavailable();
        filed.get(0).onLost(network);
        return bound;
    }

    @Test
    public void legacyNetworkRequestReportsAvailability() {
        LegacyWifiAdapterAndroid legacy = new LegacyWifiAdapterAndroid(app);
        // It binds through the static setProcessDefaultNetwork, whose native part Robolectric lacks.
        requestIsAnswered(type -> legacy.connectToAnyUnknownWifi("ProbeNet", "", "secret123", type));
        // For the three answers played, the legacy adapter reports only two try-to-connect states
        // to the host.
        assertEquals("[onWifiTryToConnectStateChanged[0], onWifiTryToConnectStateChanged[2]]", Host.calls.toString());
        // A new request replaces the one before.
        int registered = shadowOf(connectivity).getNetworkCallbacks().size();
        assertTrue(legacy.connectToAnyUnknownWifi("ProbeNet", "", "secret123", 2));
        assertEquals(registered, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void newNetworkRequestReportsAvailabilityAndLossAndBindsTheProcess() {
        NewWifiAdapterAndroid adapter = new NewWifiAdapterAndroid(app);
        Network bound = requestIsAnswered(type -> adapter.connectToAnyUnknownWifi("ProbeNet", "", "secret123", type));
        // The process was bound to network 101 from onAvailable.
        assertEquals(101, shadowOf(bound).getNetId());
        // After onLost the binding is gone again.
        assertNull(connectivity.getBoundNetworkForProcess());
        // The new adapter reports one state per answer, three in total.
        assertEquals("[onWifiTryToConnectStateChanged[0], onWifiTryToConnectStateChanged[2], onWifiTryToConnectStateChanged[2]]", Host.calls.toString());
    }

    @Test
    public void legacyRadioAndScanResults() {
        LegacyWifiAdapterAndroid legacy = new LegacyWifiAdapterAndroid(app);
        // Starting from Wi-Fi off shows that enableWifi really switches the radio on.
        wifi.setWifiEnabled(false);
        assertTrue(legacy.enableWifi());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(legacy.disableWifi());
        assertFalse(wifi.isWifiEnabled());

        ScanResult near = new ScanResult();
        near.SSID = "ProbeNet";
        near.level = -45;
        ScanResult far = new ScanResult();
        // The far result has no SSID but is still returned, as the count of 2 below shows.
        far.level = -95;
        shadowOf(wifi).setScanResults(List.of(near, far));
        assertTrue(legacy.startScan());
        // Robolectric's level is this share of the highest level asked for: percent asks for 0..99.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        ScanResult[] results = legacy.getScanResults();
        assertEquals(2, results.length);
        // 0.5 of the highest level 99 is 49.5, which the int level truncates to 49.
        assertEquals(49, results[0].level);
    }

    @Test
    @Config(shadows = Disconnects.class)
    public void legacySavedNetworks() {
        LegacyWifiAdapterAndroid legacy = new LegacyWifiAdapterAndroid(app);
        wifi.setWifiEnabled(true);
        // Security types 0 to 3 map to open, WEP, WPA2 and EAP here. The last argument marks the
        // network as hidden.
        int open = legacy.addConfiguration("Open", "", "", 0, false);
        int wep = legacy.addConfiguration("Wep", "", "12345", 1, false);
        int wpa2 = legacy.addConfiguration("Wpa2", "", "secret123", 2, true);
        int eap = legacy.addConfiguration("Eap", "user", "secret", 3, false);
        // An unknown security type adds nothing and yields -1.
        assertEquals(-1, legacy.addConfiguration("Bad", "", "", 9, false));
        // The four network ids must be distinct.
        assertEquals(4, new HashSet<>(List.of(open, wep, wpa2, eap)).size());
        // The SSID is stored quoted, and the hidden flag from the WPA2 call is kept.
        assertEquals("\"Wpa2\"", shadowOf(wifi).getWifiConfiguration(wpa2).SSID);
        assertTrue(shadowOf(wifi).getWifiConfiguration(wpa2).hiddenSSID);
        assertEquals(4, legacy.getConfiguredNetworks().size());
        assertEquals(4, legacy.getConfiguredNetworksArray().length);

        assertTrue(legacy.connectToConfiguredWifi(wep));
        // The last enabled network is a pair: the id of the WEP network and a flag passed as true.
        assertEquals(wep, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // An id that was never added cannot be connected.
        assertFalse(legacy.connectToConfiguredWifi(999));
        // Connecting to an unknown network saves its configuration, which raises the count to
        // five.
        assertTrue(legacy.connectToUnknownWifi(LegacyWifiAdapterAndroid.createOpenWifiConfiguration("Cafe")));
        assertEquals(5, legacy.getConfiguredNetworks().size());
        assertTrue(legacy.removeNetwork(open));
        assertEquals(4, legacy.getConfiguredNetworks().size());
        // count is static and survives other tests, so only the increase is checked.
        int disconnects = Disconnects.count;
        legacy.disconnectFromCurrentWifi();
        assertEquals(disconnects + 1, Disconnects.count);
        wifi.setWifiEnabled(false);
        // With Wi-Fi off the shadow returns null for the saved networks, and the adapter must
        // answer false rather than fail.
        assertFalse(legacy.connectToConfiguredWifi(wep));
    }

    /**
     * Robolectric keeps no record of WifiManager.disconnect: this counts the calls. Like some
     * platforms, it gives no list of saved networks while Wi-Fi is off.
     */
    @Implements(WifiManager.class)
    public static class Disconnects extends ShadowWifiManager {
        /**
         * Static, because Robolectric creates the shadow instance itself and the test has no
         * reference to it.
         */
        static int count;

        @Implementation
        protected boolean disconnect() {
            count++;
            return true;
        }

        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Returns null, not an empty list, while Wi-Fi is disabled.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    @Test
    public void legacyHotspotAnswersWhatThePlatformAllows() {
        LegacyWifiAdapterAndroid legacy = new LegacyWifiAdapterAndroid(app);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        assertFalse(legacy.isWifiApEnabled());
        // The configuration is set through WifiManager directly and read back through the adapter,
        // so only the SSID round trip is checked.
        wifi.setWifiApConfiguration(LegacyWifiAdapterAndroid.createWpa2ApConfiguration("ProbeAP", "secret123", true));
        assertEquals("ProbeAP", legacy.getWifiApConfiguration().SSID);
        // Under these shadows the adapter reports that neither starting nor stopping the access
        // point succeeded.
        assertFalse(legacy.startWpa2AccessPoint("ProbeAP", "secret123", false));
        assertFalse(legacy.stopAccessPoint());
    }

    @Test
    public void newPrefixRequestsDeviceNetworkAndLocalAddresses() throws Exception {
        NewWifiAdapterAndroid adapter = new NewWifiAdapterAndroid(app);
        // Security type 1 is refused, while the open type 0 is accepted.
        assertFalse(adapter.connectToWifiWithPrefix("T-915", "", "", 1));
        assertTrue(adapter.connectToWifiWithPrefix("T-915", "", "", 0));
        // A new request replaces the one before.
        List<ConnectivityManager.NetworkCallback> filed = registeredBy(() -> assertTrue(adapter.connectToWifiWithPrefix("T-915", "", "secret123", 2)));
        // The WPA2 request adds exactly one callback, while the size check after the earlier
        // request shows that the old one was removed.
        assertEquals(1, filed.size());
        WifiNetworkSpecifier asked = askedFor(filed.get(0));
        // Unlike connectToAnyUnknownWifi, the SSID here is matched as a prefix.
        assertEquals(new PatternMatcher("T-915", PatternMatcher.PATTERN_PREFIX).toString(), asked.ssidPatternMatcher.toString());
        assertEquals("\"secret123\"", asked.wifiConfiguration.preSharedKey);
        // The handle stays 0 until the platform reports the requested network as available.
        assertEquals(0, adapter.getDeviceNetworkHandle());

        Network network = ShadowNetwork.newInstance(102);
        filed.get(0).onAvailable(network);
        // onAvailable records the network's handle as the device network.
        assertEquals(network.getNetworkHandle(), adapter.getDeviceNetworkHandle());
        adapter.unbindProcessFromNetwork();
        assertNull(connectivity.getBoundNetworkForProcess());
        adapter.bindProcessToDeviceNetwork();
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        // Disconnecting undoes three things at once: it unbinds the process, unregisters the
        // request callback and resets the handle to 0.
        adapter.disconnectFromCurrentWifi();
        assertNull(connectivity.getBoundNetworkForProcess());
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(filed.get(0)));
        assertEquals(0, adapter.getDeviceNetworkHandle());

        // Only this one connected Wi-Fi network remains, so the local addresses come from its link
        // properties.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.4.2/24"));
        link.addLinkAddress(new LinkAddress("fe80::1/64"));
        link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(connectivity).setLinkProperties(network, link);
        // Of an IPv4 address, an IPv6 link-local one and a loopback one, only the non-loopback
        // IPv4 address is returned.
        assertArrayEquals(new String[]{"192.168.4.2"}, adapter.getLocalIpAddresses());
    }
}
