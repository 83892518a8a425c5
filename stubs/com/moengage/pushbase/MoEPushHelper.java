/*
 * Stand-in for the MoEngage SDK's push helper (not served). A payload comes from MoEngage when its
 * "push_from" value is "moengage"; permission requests are counted, no dialog is shown.
 */
package com.moengage.pushbase;

import android.content.Context;

import java.util.Map;

public class MoEPushHelper {
    private static final MoEPushHelper instance = new MoEPushHelper();
    private int permissionRequests;

    private MoEPushHelper() {
    }

    public static MoEPushHelper getInstance() {
        return instance;
    }

    public boolean isFromMoEngagePlatform(Map<String, String> payload) {
        return payload != null && "moengage".equals(payload.get("push_from"));
    }

    public synchronized void requestPushPermission(Context context) {
        permissionRequests++;
    }

    public synchronized int getPermissionRequests() {
        return permissionRequests;
    }
}
