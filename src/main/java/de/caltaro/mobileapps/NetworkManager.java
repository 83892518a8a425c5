/*
 * Checks whether the device currently has a connected network and records the result as an INFO
 * breadcrumb through AndroidUtils.
 */
package de.caltaro.mobileapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.caltaro.android.AndroidUtils;

public class NetworkManager
{
	private static final String TAG = NetworkManager.class.getName();
	private static final boolean DEBUG = false;
	
	/**
	 * Returns false when the service or the active network is missing. Only an active network that
	 * reports connected gives true.
	 */
	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr!=null) {
	        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
			if (activeNetworkInfo != null) {
				boolean retVal=activeNetworkInfo.isConnected();
				AndroidUtils.addBreadCrumb(TAG, "hasNetworkConnection " + Boolean.toString(retVal), "INFO");
				return retVal;
			} else {
				AndroidUtils.addBreadCrumb(TAG, "activeNetworkInfo == null", "INFO");
			}
		} else {
			AndroidUtils.addBreadCrumb(TAG, "connMgr == null", "INFO");
		}

		return false;
	}
}
