/*
 * Robolectric tests that drive AndroidDownloadManagerAdapter through three paths: HTTP downloads
 * from a local server, a DownloadManager request, and package-added broadcasts. Each test reads
 * what reached the host from Host.calls, a shared list of recorded call strings, and setUp empties
 * that list before every test. The HTTP downloads finish on other threads, so those tests poll
 * with awaitHost before asserting. The other tests idle the main looper once, after a broadcast,
 * so its receiver runs before the check.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import de.caltaro.Host;
import de.caltaro.android.AndroidUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host.Downloads and DownloadProvider replace framework behaviour for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Downloads.class, AndroidDownloadManagerAdapterTest.DownloadProvider.class})
public class AndroidDownloadManagerAdapterTest {
    /** Robolectric's download provider has no MIME type column: this answers the type of an APK. */
    @Implements(DownloadManager.class)
    public static class DownloadProvider extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }
    }

    private Activity activity;
    private AndroidDownloadManagerAdapter adapter;

    @Before
    public void setUp() {
        // Host.calls is static and outlives a test, so without this the index-based checks below
        // would see earlier tests' entries.
        Host.calls.clear();
        // setup() takes the activity through creation to the resumed state, giving a live context
        // whose system services the shadows answer.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new AndroidDownloadManagerAdapter(activity);
    }

    // The place every download is expected to land: for "probeapp" that is <app data
    // dir>/downloadedApps/probeapp/probeapp.apk.
    private String apkPath(String name) {
        return AndroidUtils.getExternalStorageAppDataDirectory(activity) + "/downloadedApps/" + name + "/" + name + ".apk";
    }

    @Test
    public void httpDownloadPostsWithTheHeadersAndReportsProgressAndThePath() throws Exception {
        // A small file: one read brings several percent, and each of them is reported.
        byte[] apk = new byte[30_000];
        // The cast wraps every 256 bytes, so the content varies and a dropped or reordered block
        // changes the bytes compared at the end.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress().getPort() when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/firmware", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // A known length becomes the Content-Length header, which is what lets the adapter
            // turn bytes read into percentages.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        try {
            adapter.downloadAppByHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/firmware", "probeapp",
                    Map.of("Authorization", "Bearer t-915"));
            awaitHost("firmwareDownloadCompleted[" + apkPath("probeapp") + "]");
        } finally {
            // Stopped in finally so the port is released even when waiting for the completion
            // fails.
            server.stop(0);
        }
        assertEquals(List.of("POST Bearer t-915"), requests);
        assertArrayEquals(apk, Files.readAllBytes(new File(apkPath("probeapp")).toPath()));
        // One call per percent in order, with no gaps or repeats: the call at index 36, for
        // example, must be downloadProgressChanged[37], and index 100 holds the completion.
        for (int percent = 1; percent <= 100; percent++) {
            assertEquals("downloadProgressChanged[" + percent + "]", Host.calls.get(percent - 1));
        }
        assertEquals("firmwareDownloadCompleted[" + apkPath("probeapp") + "]", Host.calls.get(100));
    }

    // Polls up to 100 times at 50 ms, about five seconds, and idles the main looper each round so
    // callbacks posted there run. On timeout it returns quietly and the assertions that follow
    // fail.
    private void awaitHost(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !Host.calls.contains(call); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void httpDownloadWithoutALengthOrWithoutAServerStillEnds() throws Exception {
        // Chunked transfer: no Content-Length header, so no progress, but the file and its completion.
        byte[] apk = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/firmware", exchange -> {
            // With the com.sun HTTP server a length of 0 means chunked transfer, so the response
            // carries no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        // Kept so that the second download, below, targets the same port after the server has
        // stopped.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware";
        try {
            adapter.downloadAppByHttpClient(url, "chunked", Map.of());
            awaitHost("firmwareDownloadCompleted[" + apkPath("chunked") + "]");
        } finally {
            server.stop(0);
        }
        // The list holds only the completion: without a length no progress call is made.
        assertEquals("[firmwareDownloadCompleted[" + apkPath("chunked") + "]]", Host.calls.toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(apkPath("chunked")).toPath()));

        // Nothing listens there any more: the host learns that the download ended without a file.
        Host.calls.clear();
        adapter.downloadAppByHttpClient(url, "unreachable", Map.of());
        // An empty path inside the brackets is how a download that produced no file is reported.
        awaitHost("firmwareDownloadCompleted[]");
        assertEquals("[firmwareDownloadCompleted[]]", Host.calls.toString());
    }

    @Test
    public void downloadManagerRequestGoesOverWifiAndItsCompletionReachesTheHost() {
        long id = adapter.downloadAndInstallAppByDownloadManagerRequest("https://example.org/probeapp.apk", "probeapp");
        // The shadow keeps each enqueued request under the id it returned, so the request can be
        // inspected here.
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals(Uri.parse("file://" + apkPath("probeapp")), shadowOf(request).getDestination());

        // Stands in for the system's completion broadcast; the receiver runs once the looper is
        // idled, and only the id reaches the host.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[downloadCompleted[" + id + "]]", Host.calls.toString());
    }

    @Test
    public void installedPackagesReachTheHostAndUnknownSourcesAreRead() {
        // The broadcast names the package in its data URI and carries the uid, and the shadow maps
        // uid 10123 to the package name.
        shadowOf(activity.getPackageManager()).setNameForUid(10123, "com.example.tool");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool")).putExtra(Intent.EXTRA_UID, 10123));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[appInstallationCompleted[com.example.tool]]", Host.calls.toString());

        // The install_non_market_apps secure setting is unset at first and counts as not allowed;
        // once it is 1, it counts as allowed.
        assertFalse(adapter.isNonMarketAppAllowed(activity));
        Settings.Secure.putInt(activity.getContentResolver(), "install_non_market_apps", 1);
        assertTrue(adapter.isNonMarketAppAllowed(activity));
    }
}
