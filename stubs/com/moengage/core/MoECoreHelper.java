/* Stand-in for the MoEngage SDK's core helper (not served): logout clears the user's local state. */
package com.moengage.core;

import android.content.Context;

import com.moengage.core.analytics.MoEAnalyticsHelper;

public class MoECoreHelper {
    public static final MoECoreHelper INSTANCE = new MoECoreHelper();

    private MoECoreHelper() {
    }

    public void logoutUser(Context context) {
        if (MoEngage.getDefaultInstance() != null) MoEAnalyticsHelper.INSTANCE.clearUser();
    }
}
