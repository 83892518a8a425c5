/*
 * Stand-in for the MoEngage SDK's in-app messaging (not served): keeps the activities an in-app
 * message was asked for; the campaigns come from the MoEngage servers, which are not rebuilt.
 */
package com.moengage.inapp;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MoEInAppHelper {
    private static final MoEInAppHelper instance = new MoEInAppHelper();
    private final List<Activity> showRequests = new ArrayList<>();

    private MoEInAppHelper() {
    }

    public static MoEInAppHelper getInstance() {
        return instance;
    }

    public synchronized void showInApp(Activity activity) {
        showRequests.add(activity);
    }

    public synchronized List<Activity> getShowRequests() {
        return new ArrayList<>(showRequests);
    }
}
