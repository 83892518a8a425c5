/*
 * Stand-in for the MoEngage SDK's analytics API (not served). It keeps the user's local state: unique
 * id, alias, attributes, app status and the tracked events. As in the SDK, calls made before the
 * default instance is initialised are dropped. Nothing is sent to the MoEngage servers.
 */
package com.moengage.core.analytics;

import android.content.Context;

import com.moengage.core.MoEngage;
import com.moengage.core.Properties;
import com.moengage.core.model.AppStatus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoEAnalyticsHelper {
    public static final MoEAnalyticsHelper INSTANCE = new MoEAnalyticsHelper();

    private String uniqueId;
    private String alias;
    private AppStatus appStatus;
    private final Map<String, Object> userAttributes = new LinkedHashMap<>();
    private final List<Map.Entry<String, Properties>> trackedEvents = new ArrayList<>();

    private MoEAnalyticsHelper() {
    }

    private static boolean initialised() {
        return MoEngage.getDefaultInstance() != null;
    }

    public synchronized void setUniqueId(Context context, String uniqueId) {
        if (initialised()) this.uniqueId = uniqueId;
    }

    public synchronized void setAlias(Context context, String alias) {
        if (initialised()) this.alias = alias;
    }

    public synchronized void setUserAttribute(Context context, String name, Object value) {
        if (initialised()) userAttributes.put(name, value);
    }

    public synchronized void setAppStatus(Context context, AppStatus status) {
        if (initialised()) appStatus = status;
    }

    public synchronized void trackEvent(Context context, String eventName, Properties properties) {
        if (initialised()) trackedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, properties));
    }

    /** Called on logout: the user's identity and attributes are cleared. */
    public synchronized void clearUser() {
        uniqueId = null;
        alias = null;
        userAttributes.clear();
    }

    public synchronized String getUniqueId() { return uniqueId; }

    public synchronized String getAlias() { return alias; }

    public synchronized AppStatus getAppStatus() { return appStatus; }

    public synchronized Map<String, Object> getUserAttributes() { return new LinkedHashMap<>(userAttributes); }

    public synchronized List<Map.Entry<String, Properties>> getTrackedEvents() { return new ArrayList<>(trackedEvents); }
}
