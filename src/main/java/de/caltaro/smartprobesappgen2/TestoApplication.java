package de.caltaro.smartprobesappgen2;

import de.caltaro.android.AndroidLogger;
import de.caltaro.mobileapps.moengage.MoengageAndroid;

import io.sentry.android.core.performance.AppStartMetrics;

import org.qtproject.qt.android.bindings.QtApplication;

/**
 * A Qt application class that wraps its startup between Sentry's app-start timing hooks. The
 * measured span therefore covers Qt setup, pointing the logger at the external files directory,
 * and the conditional MoEngage SDK initialization.
 */
public class TestoApplication extends QtApplication {
    @Override
    public void onCreate() {
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();
        AndroidLogger.setFilesDir(getExternalFilesDir(null));
        MoengageAndroid.initializeSdkIfPrivacyPolicyAccepted(this);
        AppStartMetrics.onApplicationPostCreate(this);
    }
}
