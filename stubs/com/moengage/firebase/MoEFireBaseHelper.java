/* Stand-in for the MoEngage SDK's Firebase bridge (not served): keeps the push payloads handed in. */
package com.moengage.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoEFireBaseHelper {
    private static final MoEFireBaseHelper instance = new MoEFireBaseHelper();
    private final List<Map<String, String>> payloads = new ArrayList<>();

    private MoEFireBaseHelper() {
    }

    public static MoEFireBaseHelper getInstance() {
        return instance;
    }

    public synchronized void passPushPayload(Context context, Map<String, String> payload) {
        payloads.add(payload);
    }

    public synchronized List<Map<String, String>> getPayloads() {
        return new ArrayList<>(payloads);
    }
}
