/*
 * The main Qt activity. Its constructor stores the instance in a static field so the static
 * methods can start activities and read resources without being passed a context. Most user
 * actions are handed to helper activities (image, mail, export, deep link) through intents whose
 * extras carry the request code as "Type". Their results reach onActivityResult, which only logs
 * them. Brightness calls use the content resolver stored in onCreate, so they need onCreate to
 * have run. The flashlight state is the static camera field.
 */
package de.caltaro.smartprobesappgen2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.moengage.inapp.MoEInAppHelper;

import de.caltaro.android.AndroidUtils;
import de.caltaro.mobileapps.DeepLinkUrlHandlerAndroid;
import de.caltaro.mobileapps.ExportAdapterAndroid;
import de.caltaro.mobileapps.ImageAdapterAndroid;
import de.caltaro.mobileapps.MailAdapterAndroid;
import de.caltaro.mobileapps.PushNotificationAdapterAndroid;
import de.caltaro.mobileapps.moengage.MoengageAndroid;

import io.sentry.android.core.SentryLogcatAdapter;

import org.qtproject.qt.android.bindings.QtActivity;

public class SmartProbesAppApplication extends QtActivity {

    /**
     * This is set in the constructor, and every static method dereferences it, so they assume an
     * instance has already been constructed.
     */
    private static SmartProbesAppApplication m_instance;
    /**
     * These are request codes. The image, open-file, share and capture codes are also sent as the
     * "Type" extra, so the shared adapter activity can tell which action was asked for.
     */
    private final int SELECT_IMAGE	 		= 1;
    private final int SEND_MAIL		 		= 2;
    private final int PICK_CONTACT			= 3;
    private final int OPEN_FILE 			= 4;
    private final int CAPTURE_IMAGE			= 5;
    private final int SHARE_FILES			= 6;

    private static ContentResolver cResolver;
    /**
     * Holds the last brightness read. A failed read returns this earlier value, or 0 if no read
     * has succeeded yet.
     */
    private static int nSystemBrightness;

    /**
     * flashLightOn sets this and flashLightOff clears it. isFlashLightOn treats a non-null value
     * as meaning the torch is on.
     */
    public static android.hardware.Camera cam = null;

    private static final String TAG = "SmartProbes";

    static private boolean m_ready = false;
    private Handler handler = new Handler();

    private String clickAction = "";
    private String url = "";

    public SmartProbesAppApplication()
    {
        super();
        Log.d(TAG, "Created activity SmartProbesAppApplication");
        m_instance = this;
    }
	
    @Override
    protected void onNewIntent(Intent appIntent) {
        super.onNewIntent(appIntent);
        // Replacing the stored intent makes later getIntent calls see this intent instead of the
        // launch intent.
        setIntent(appIntent);
        // A push click in a new intent is handled at once. The launch intent's click is only
        // stored by onCreate for triggerCallbacks.
        String callback = appIntent.getStringExtra("click_action");
        if (callback !=  null) {
            PushNotificationAdapterAndroid pushNotificationAdapterAndroid = new PushNotificationAdapterAndroid();
            pushNotificationAdapterAndroid.handleClick(callback, appIntent.getStringExtra("url"));
        }
        checkIntent(appIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and reaches the window through m_instance, which the
        // constructor already set to this activity.
        m_instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The splash screen is installed before super.onCreate, as the AndroidX splash API
        // requires.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Passing false asks for light bar icons, which suits the black window background set
        // above.
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        checkIntent(getIntent());

        // These are kept for triggerCallbacks. Each is null if the launch intent lacks that extra.
        clickAction = getIntent().getStringExtra("click_action");
        url = getIntent().getStringExtra("url");
        cResolver = getContentResolver();

        // The black status bar colour is applied only when the manufacturer string equals
        // "samsung", ignoring case.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(Color.BLACK);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The in-app helper is called only once the MoEngage SDK reports it has been initialized.
        // Initialization is conditional at application start.
        if (MoengageAndroid.isSdkInitialized()) {
            MoEInAppHelper.getInstance().showInApp(this);
        }
    }

    @Override
    public void onUserInteraction() {

    }

    public int getSystemBrightness(){
        try{
            // If the read throws, the error is logged and the previous stored value is returned
            // instead.
            nSystemBrightness = Settings.System.getInt(cResolver,Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            SentryLogcatAdapter.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }
        return nSystemBrightness;
    }

    public void setSystemBrightness(int nValue){
        try {
            // The mode is switched to manual before the level is written, so the level stays as a
            // fixed setting rather than under automatic control.
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, nValue);
        } catch (Exception e) {
            SentryLogcatAdapter.e("Error", "Cannot set system brightness");
            e.printStackTrace();
        }
    }

    public boolean isFlashLightOn()
    {
        return (cam != null);
    }

    static public void shutdownSystem()
    {
        // This requests a device shutdown with confirmation turned off, launched in a new task and
        // kept out of recents.
        Intent intentSht = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
        intentSht.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intentSht.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intentSht.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_instance.startActivity(intentSht);
    }

    static public void exitApp(){
        // This ends the whole process at once, without further activity lifecycle callbacks.
        System.exit(0);
    }

    static public void deleteMailAccounts()
    {
        // Every account the AccountManager returns is removed, not only mail accounts. With null
        // callback and handler, the removals run asynchronously and are not awaited.
        for(Account account: AccountManager.get(m_instance).getAccounts())
        {
            AccountManager.get(m_instance).removeAccount(account, m_instance, null, null);
        }

    }

    public void flashLightOn() {
        System.out.println("Flashlight on!");
        try{
            // The camera is opened only on devices reporting a flash. Any exception is printed and
            // the call returns normally.
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                cam = android.hardware.Camera.open();
                final android.hardware.Camera.Parameters p = cam.getParameters();
                // Torch mode lights only while preview runs, so startPreview keeps the light on
                // until flashLightOff stops it.
                p.setFlashMode("torch");
                cam.setParameters(p);
                cam.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openEmailApp(){
    try{
            // This opens the main activity of an app in the email category. If none exists, the
            // ActivityNotFoundException is logged.
            Intent emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                                    Intent.CATEGORY_APP_EMAIL);
            m_instance.startActivity(emailIntent);
        }catch(ActivityNotFoundException e){

            SentryLogcatAdapter.e(TAG, "Could not find email app");

        }
    }

    public void flashLightOff() {
        System.out.println("Flashlight off!");
        try{
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                // If the torch was never turned on, cam is null here, and the resulting exception
                // is caught and printed.
                cam.stopPreview();
                cam.release();
                cam = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void selectImage()
    {
        Log.d(TAG, "selectImage");
        // The result comes back to onActivityResult with request code 1, where it is only logged.
        Intent intent = new Intent(m_instance, ImageAdapterAndroid.class);

        intent.putExtra("Type", m_instance.SELECT_IMAGE);
        m_instance.startActivityForResult(intent, m_instance.SELECT_IMAGE);
    }

    public static void sendMailWithAttachedFiles(String sMailAttachedPath, String sMailSubject, String sMailRecipient){
        Log.d(TAG, "sendMail, path of attached file "+ sMailAttachedPath + " Subject:" + sMailSubject +
         " Recipient:" + sMailRecipient);
        // Unlike the other launchers, no "Type" extra is sent. The mail activity receives only the
        // subject, recipient and file path.
        Intent intent = new Intent(m_instance, MailAdapterAndroid.class);
        intent.putExtra("subject", sMailSubject);
        intent.putExtra("recipient", sMailRecipient);
        intent.putExtra("filePath", sMailAttachedPath);
        m_instance.startActivityForResult(intent, m_instance.SEND_MAIL);
    }

    public static void openFile(String sPath, String sMessage)
    {
        Intent intent = new Intent(m_instance, ExportAdapterAndroid.class);
        intent.putExtra("Type", m_instance.OPEN_FILE);
        intent.putExtra("filePath", sPath);
        intent.putExtra("savedToMessage", sMessage);
        m_instance.startActivityForResult(intent, m_instance.OPEN_FILE);
    }

    public static void shareFiles(String sFiles)
    {
        Intent intent = new Intent(m_instance, ExportAdapterAndroid.class);
        intent.putExtra("Type", m_instance.SHARE_FILES);
        // All files go as one string extra, passed unchanged.
        intent.putExtra("files", sFiles);
        m_instance.startActivityForResult(intent, m_instance.SHARE_FILES);
    }

    public static void captureImage(String sPathToPic)
    {
        Log.d(TAG, "captureImage");
        Intent intent = new Intent(m_instance, ImageAdapterAndroid.class);
        intent.putExtra("Type", m_instance.CAPTURE_IMAGE);
        intent.putExtra("PathToPic", sPathToPic);
        m_instance.startActivityForResult(intent, m_instance.CAPTURE_IMAGE);
    }

    public static String getSystemLanguage()
    {
        Configuration config = m_instance.getBaseContext().getResources().getConfiguration();
        // Names are in the default locale, so an en_US configuration shown in English gives
        // "English(United States)".
        return config.locale.getDisplayLanguage() + "(" + config.locale.getDisplayCountry() + ")";
    }

    public static String getLocaleName()
    {
        Configuration config = m_instance.getBaseContext().getResources().getConfiguration();
        // For example, en_US gives "en_US", and a locale with no country gives "en_".
        return config.locale.getLanguage() + "_" + config.locale.getCountry();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
    }

    private void checkIntent(Intent intent) {
        Uri dataUri = intent.getData();
        if (dataUri==null)
            return;
        // Only the two app schemes are forwarded. Other data URIs are ignored.
        if ((dataUri.getScheme().equals("testosmartprobes")) || (dataUri.getScheme().equals("testosmart"))) {
            // Forward the deep link intent, including its data, to the URL handler
            intent.setClass(SmartProbesAppApplication.m_instance, DeepLinkUrlHandlerAndroid.class);
            startActivity(intent);
        }
    }

    public void triggerCallbacks() {
        // This replays the click captured from the launch intent in onCreate. onNewIntent handles
        // its own clicks and does not update these fields.
        if (clickAction != null) {
            PushNotificationAdapterAndroid pushNotification = new PushNotificationAdapterAndroid();
            pushNotification.handleClick(clickAction, url);
        }
    }

    /**
     * Insets are read only on API 35 and later, and lower levels return 0. The four margin methods
     * read getInsets indices 1 (top), 3 (bottom), 0 (left) and 2 (right).
     */
    public static int getScreenTopMargin() {
        int retVal = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // check top
            retVal = (AndroidUtils.getInsets(m_instance))[1];
        }
        return(retVal);
    }

    public static int getScreenBottomMargin() {
        int retVal = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // check bottom
            retVal = (AndroidUtils.getInsets(m_instance))[3];
        }
        return(retVal);
    }

    public static int getScreenLeftMargin() {
        int retVal = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // check left
            retVal = (AndroidUtils.getInsets(m_instance))[0];
        }
        return(retVal);
    }

    public static int getScreenRightMargin() {
        int retVal = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // check right
            retVal = (AndroidUtils.getInsets(m_instance))[2];
        }
        return(retVal);
    }
}
