package de.caltaro.smartprobesappgen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartProbesAppApplicationTest {

    private static SmartProbesAppApplication launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SmartProbesAppApplication.class, intent).setup().get();
    }

    @Test
    public void launcherIntentStartsTheActivityWithSplashScreenAndScreenKeptOn() {
        SmartProbesAppApplication activity = launch();

        assertTrue(activity.getApplication() instanceof TestoApplication);
        // The splash screen hands the activity on to its post-splash theme once installed.
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
