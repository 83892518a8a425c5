/*
 * Drives the main activity SmartProbesAppApplication through Robolectric. The tests cover its
 * launch setup, forwarding of deep links and notification taps, MoEngage in-app display, device
 * controls (brightness, torch, shutdown, accounts, mail) and the adapter activities that it starts
 * for results. The Host.Push and Host.DeepLink shadows make host callbacks collect in the static
 * Host.calls. That list and the FileProviderCache are cleared before each test, and the static
 * MoEngage state is reset after each one. Most tests launch through the package's launcher intent
 * with setup(), which runs the activity up to resumed. Results from adapters are played back
 * through runAdapter.
 */
package de.caltaro.smartprobesappgen2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.moengage.core.MoEngage;
import com.moengage.inapp.MoEInAppHelper;

import de.caltaro.FileProviderCache;
import de.caltaro.Host;
import de.caltaro.SystemBars;
import de.caltaro.mobileapps.DeepLinkUrlHandlerAndroid;
import de.caltaro.mobileapps.ExportAdapterAndroid;
import de.caltaro.mobileapps.ImageAdapterAndroid;
import de.caltaro.mobileapps.MailAdapterAndroid;
import de.caltaro.mobileapps.moengage.MoengageAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Push.class, Host.DeepLink.class})
public class SmartProbesAppApplicationTest {

    @Before
    public void clearHost() {
        Host.calls.clear();
        // The FileProviderCache is static, so it is emptied to keep one test's shared files out of
        // the next test.
        FileProviderCache.clear();
    }

    @After
    public void stopSdk() {
        // A test that accepts consent would otherwise leave the SDK initialised for the tests
        // after it.
        ReflectionHelpers.setStaticField(MoengageAndroid.class, "sdkInitialized", false);
        MoEngage.initialiseDefaultInstance(null);
    }

    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static ActivityController<SmartProbesAppApplication> start(Intent intent) {
        return Robolectric.buildActivity(SmartProbesAppApplication.class, intent).setup();
    }

    private static SmartProbesAppApplication launch() {
        return start(launcherIntent()).get();
    }

    @Test
    public void launcherIntentStartsTheActivityWithSplashScreenAndScreenKeptOn() {
        // Built but not yet set up, so light bar appearance can be set before the activity's own
        // creation code runs.
        ActivityController<SmartProbesAppApplication> controller = Robolectric.buildActivity(SmartProbesAppApplication.class, launcherIntent());
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(controller.get().getWindow(), controller.get().getWindow().getDecorView());
        insets.setAppearanceLightStatusBars(true);
        insets.setAppearanceLightNavigationBars(true);
        SmartProbesAppApplication activity = controller.setup().get();

        // The application object comes from the manifest and must be TestoApplication.
        assertTrue(activity.getApplication() instanceof TestoApplication);
        // The splash screen hands the activity on to its post-splash theme once installed.
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        // The keep-screen-on window flag must be set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(Color.BLACK, ((ColorDrawable) shadowOf(activity.getWindow()).getBackgroundDrawable()).getColor());
        // The activity turns off both light appearances that were set before setup.
        assertFalse(insets.isAppearanceLightStatusBars());
        assertFalse(insets.isAppearanceLightNavigationBars());
        // Off Samsung the status bar is not black. The next test covers the Samsung case.
        assertNotEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void onSamsungTheStatusBarIsBlack() {
        // Robolectric resets ShadowBuild between tests, so the manufacturer applies to this test
        // only.
        ShadowBuild.setManufacturer("samsung");
        assertEquals(Color.BLACK, launch().getWindow().getStatusBarColor());
    }

    @Test
    public void deepLinksAtLaunchAndWhileRunningReachTheHost() {
        Uri atLaunch = Uri.parse("testosmartprobes://probe?id=1");
        ActivityController<SmartProbesAppApplication> controller = start(new Intent(Intent.ACTION_VIEW, atLaunch));
        // The main activity does not call the host itself. It forwards the link to
        // DeepLinkUrlHandlerAndroid with the same data.
        Intent forwarded = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DeepLinkUrlHandlerAndroid.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(atLaunch, forwarded.getData());
        Robolectric.buildActivity(DeepLinkUrlHandlerAndroid.class, forwarded).setup();
        assertEquals("[deepLinkUrlCallback[testosmartprobes://probe?id=1]]", Host.calls.toString());

        Uri whileRunning = Uri.parse("testosmart://measure");
        // A link that arrives while the activity runs goes through onNewIntent and is forwarded
        // the same way, for this second scheme as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, whileRunning));
        Intent second = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(whileRunning, second.getData());

        DeepLinkUrlHandlerAndroid handler = Robolectric.buildActivity(DeepLinkUrlHandlerAndroid.class, second).setup().get();
        assertEquals("deepLinkUrlCallback[testosmart://measure]", Host.calls.get(1));
        // The handler finishes right after passing the link on.
        assertTrue(handler.isFinishing());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        // An https link is not forwarded.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void notificationTapOpensItsLinkAndTriggerCallbacksReplaysTheLaunchOne() {
        Intent tap = new Intent(launcherIntent()).putExtra("click_action", "OPEN_LINK_IN_BROWSER").putExtra("url", "https://a.example");
        ActivityController<SmartProbesAppApplication> controller = start(tap);
        // A tap in the launch intent is held, not reported during setup.
        assertTrue(Host.calls.isEmpty());
        // triggerCallbacks replays the held launch tap to the host.
        controller.get().triggerCallbacks();
        assertEquals("[openLinkInBrowserCallback[https://a.example]]", Host.calls.toString());

        controller.newIntent(new Intent().putExtra("click_action", "OPEN_LINK_IN_BROWSER").putExtra("url", "https://b.example"));
        // A tap that arrives later is reported at once. A click action other than
        // OPEN_LINK_IN_BROWSER is ignored, which is why the size stays 2.
        controller.newIntent(new Intent().putExtra("click_action", "OTHER").putExtra("url", "https://c.example"));
        assertEquals("openLinkInBrowserCallback[https://b.example]", Host.calls.get(1));
        assertEquals(2, Host.calls.size());
    }

    @Test
    public void inAppMessagesAreShownOnlyOnceTheSdkIsInitialised() {
        SmartProbesAppApplication before = launch();
        // Without consent the SDK is not running, so launching makes no in-app show request.
        assertFalse(MoEInAppHelper.getInstance().getShowRequests().contains(before));

        MoengageAndroid.setPrivacyPolicyAccepted(RuntimeEnvironment.getApplication(), true);
        shadowOf(Looper.getMainLooper()).idle();
        // A launch after consent asks the SDK to show in-app messages for that activity.
        SmartProbesAppApplication after = launch();
        assertTrue(MoEInAppHelper.getInstance().getShowRequests().contains(after));
    }

    @Test
    public void brightnessIsSetManuallyAndReadBack() throws Exception {
        SmartProbesAppApplication activity = launch();
        activity.setSystemBrightness(77);
        // Setting a brightness also switches the brightness mode to manual.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(77, activity.getSystemBrightness());
    }

    @Test
    public void torchLightsOnlyWithAFlashAndIsReleased() {
        SmartProbesAppApplication activity = launch();
        activity.flashLightOn();
        // Without the camera-flash feature, the torch request does nothing.
        assertFalse(activity.isFlashLightOn());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity.flashLightOn();
        // The camera is held in a static field, so the test can check the same instance after
        // switching off.
        Camera camera = SmartProbesAppApplication.cam;
        assertTrue(activity.isFlashLightOn());
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        activity.flashLightOff();
        assertFalse(activity.isFlashLightOn());
        // Switching off releases the camera as well as turning the light off.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void shutdownRequestHasNoConfirmationAndStaysOutOfRecents() {
        SmartProbesAppApplication activity = launch();
        SmartProbesAppApplication.shutdownSystem();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", intent.getAction());
        // The default of true means that false proves KEY_CONFIRM was set to false.
        assertFalse(intent.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Masking checks both flags without requiring that no other flags are set.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void deleteMailAccountsRemovesEveryAccount() {
        SmartProbesAppApplication activity = launch();
        AccountManager manager = AccountManager.get(activity);
        shadowOf(manager).addAccount(new Account("a@example.org", "com.google"));
        // Accounts of two different types are added so that removal is shown not to depend on the
        // type.
        shadowOf(manager).addAccount(new Account("b@example.org", "com.example.mail"));
        SmartProbesAppApplication.deleteMailAccounts();
        assertEquals(0, manager.getAccounts().length);
    }

    @Test
    public void openEmailAppStartsTheMailAppOrOnlyLogs() {
        SmartProbesAppApplication activity = launch();
        // With activity checking on, nothing resolves, and openEmailApp must start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        SmartProbesAppApplication.openEmailApp();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Robolectric resolves no selector intents: once started, the system resolves the selector.
        shadowOf(activity.getApplication()).checkActivities(false);
        SmartProbesAppApplication.openEmailApp();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries a selector for the main action in the email-app category.
        assertEquals(Intent.ACTION_MAIN, started.getSelector().getAction());
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
    }

    /** The result that the last adapter handed back to the main activity. */
    private Intent returned;

    /** Starts the adapter the main activity asked for, returns the system intent it started, and hands its result back. */
    private Intent runAdapter(SmartProbesAppApplication main, Class<? extends Activity> adapter, int requestCode, Intent systemResult) {
        // The main activity must have started the adapter for a result, with the expected
        // component and request code.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(adapter.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        // Running the adapter with the same intent makes it start its system intent for a result.
        Activity started = Robolectric.buildActivity(adapter, request.intent).setup().get();
        ShadowActivity.IntentForResult system = shadowOf(started).getNextStartedActivityForResult();
        // Plays the system app's OK answer back into the adapter.
        shadowOf(started).receiveResult(system.intent, Activity.RESULT_OK, systemResult);
        // The adapter must finish with OK on its own, passing on an intent that is then delivered
        // to the main activity's result handling.
        assertTrue(started.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(started).getResultCode());
        returned = shadowOf(started).getResultIntent();
        shadowOf(main).receiveResult(request.intent, shadowOf(started).getResultCode(), returned);
        return system.intent;
    }

    @Test
    public void adapterActivitiesStartTheirSystemIntentsAndReturnTheirResults() throws Exception {
        SmartProbesAppApplication main = launch();
        File files = main.getFilesDir();
        String photo = new File(files, "photo.jpg").getPath();
        String report = new File(files, "report.pdf").getPath();
        String csv = new File(files, "data.csv").getPath();

        // Request codes: 1 for picking an image, 5 for capture, 2 for mail, 4 for opening a file
        // and 6 for sharing.
        SmartProbesAppApplication.selectImage();
        Intent picker = runAdapter(main, ImageAdapterAndroid.class, 1, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertEquals(Uri.parse("content://media/1"), returned.getData());

        SmartProbesAppApplication.captureImage(photo);
        Intent camera = runAdapter(main, ImageAdapterAndroid.class, 5, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The photo path under the files directory is turned into a URI of the app's file
        // provider.
        assertEquals("content://de.caltaro.smartprobesappgen2.fileprovider/files/photo.jpg", output.toString());
        // The camera app needs write permission on that URI to store the picture.
        assertNotEquals(0, camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        SmartProbesAppApplication.sendMailWithAttachedFiles(report, "Report", "a@example.org");
        // The mail intent itself is wrapped in the EXTRA_INTENT of the intent that the adapter
        // started.
        Intent mail = runAdapter(main, MailAdapterAndroid.class, 2, null).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"a@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().endsWith("/files/report.pdf"));

        // An empty path sends the mail without an attachment stream.
        SmartProbesAppApplication.sendMailWithAttachedFiles("", "No attachment", "a@example.org");
        Intent plainMail = runAdapter(main, MailAdapterAndroid.class, 2, null).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertFalse(plainMail.hasExtra(Intent.EXTRA_STREAM));

        SmartProbesAppApplication.openFile(report, "Saved to Documents");
        Intent viewer = runAdapter(main, ExportAdapterAndroid.class, 4, null);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertNotEquals(0, viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The message passed to openFile is shown as a toast.
        assertEquals("Saved to Documents", ShadowToast.getTextOfLatestToast());

        // Several paths are passed in one string separated by ';'. Each becomes one stream, in the
        // given order.
        SmartProbesAppApplication.shareFiles(report + ";" + csv);
        Intent share = runAdapter(main, ExportAdapterAndroid.class, 6, null).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, streams.size());
        assertTrue(streams.get(1).toString().endsWith("/files/data.csv"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void localeNameAndSystemLanguageFollowTheConfiguration() {
        launch();
        assertEquals("de_DE", SmartProbesAppApplication.getLocaleName());
        // The system language is the display language followed directly by the display country in
        // parentheses, with no space between them.
        assertEquals(Locale.GERMAN.getDisplayLanguage() + "(" + Locale.GERMANY.getDisplayCountry() + ")",
                SmartProbesAppApplication.getSystemLanguage());
    }

    @Test
    public void screenMarginsAreTheWindowsSystemBarInsets() throws Exception {
        // The system bars are shown before launch, so the insets are not zero.
        SystemBars.show();
        SmartProbesAppApplication activity = launch();
        // The margins are expected to match the union of system-bar and display-cutout insets on
        // each side.
        android.graphics.Insets bars = activity.getWindow().getDecorView().getRootWindowInsets()
                .getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        assertTrue(bars.top > 0);
        assertEquals(bars.top, SmartProbesAppApplication.getScreenTopMargin());
        assertEquals(bars.bottom, SmartProbesAppApplication.getScreenBottomMargin());
        assertEquals(bars.left, SmartProbesAppApplication.getScreenLeftMargin());
        assertEquals(bars.right, SmartProbesAppApplication.getScreenRightMargin());
    }
}
