/*
 * Reports memory and thread figures: the system low-memory state from ActivityManager, native and
 * Java heap usage in whole megabytes, and a snapshot of all live threads.
 */
package de.caltaro.mobileapps;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.Set;

public class ActivityMonitor {

    private static final String TAG = ActivityMonitor.class.getName();
    private static final long BYTES_TO_MEGABYTES = 1048576;
    private Context mContext;

    public ActivityMonitor(Context context) {
        mContext = context;
    }

    public static Thread[] activeThreads() {
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        return threadSet.toArray(new Thread[threadSet.size()]);
    }

    /**
     * Queries ActivityManager on each call; lowMemory is the system's own flag.
     */
    public boolean isInLowMemoryState() {
        ActivityManager.MemoryInfo memInfo = getAvailableMemory();
        return memInfo.lowMemory;
    }

    public static int getNativeHeapAllocatedSizeInMB() {
        // Integer division truncates: 52,428,800 bytes / 1,048,576 gives 50, and anything under
        // one megabyte gives 0.
        return (int) (Debug.getNativeHeapAllocatedSize() / BYTES_TO_MEGABYTES);
    }

    public static int getJVMHeapAllocatedSizeInMB() {
        // Used Java heap is the runtime's total minus free memory, converted the same way.
        return (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / BYTES_TO_MEGABYTES);
    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }
}
