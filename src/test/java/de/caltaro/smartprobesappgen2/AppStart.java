package de.caltaro.smartprobesappgen2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric, the app's Android host, creates the application from the manifest and
 * starts the launcher activity from its launcher intent. This class then plays the C++ host's part
 * and prints what the app answers. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<SmartProbesAppApplication> controller =
                Robolectric.buildActivity(SmartProbesAppApplication.class, launch).setup();
        SmartProbesAppApplication activity = controller.get();

        System.out.println("application: " + context.getClass().getName());
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("getLocaleName(): " + SmartProbesAppApplication.getLocaleName());
        System.out.println("getSystemLanguage(): " + SmartProbesAppApplication.getSystemLanguage());
        System.out.println("margins (top, bottom, left, right): "
                + SmartProbesAppApplication.getScreenTopMargin() + ", "
                + SmartProbesAppApplication.getScreenBottomMargin() + ", "
                + SmartProbesAppApplication.getScreenLeftMargin() + ", "
                + SmartProbesAppApplication.getScreenRightMargin());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("testosmartprobes://open?probe=1")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("testosmartprobes:// starts: "
                + (started == null ? "nothing" : started.getComponent().getClassName() + " with " + started.getData()));
    }
}
