/*
 * Answers location questions for the native side. It reports whether the GPS and network location
 * providers are on, whether location is on in the system settings, and the OS release string. It
 * can also open the location settings screen. Failures are logged and reported as false or as an
 * empty string.
 */
package de.caltaro.mobileapps;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class LocationServiceAndroid {
	LocationManager m_locationManager;
	Context m_adapterContext;
	/**
	 * Leaves both fields null; the provider checks then need a context, so this form only suits
	 * calls that do not touch the context.
	 */
	public LocationServiceAndroid() {
		m_adapterContext=null;
		m_locationManager=null;
	}

	public LocationServiceAndroid(Context adapterContext) {
		m_locationManager=null;
		m_adapterContext=adapterContext;
		m_locationManager=(LocationManager)m_adapterContext.getSystemService(Context.LOCATION_SERVICE);	
	}
	
	public boolean isGpsProviderEnabled() {
		boolean isEnabled=false;
		// The manager is fetched lazily when the constructor did not set it, and reused
		// afterwards.
		if(m_locationManager==null) m_locationManager=(LocationManager)m_adapterContext.getSystemService(Context.LOCATION_SERVICE);
		try{
			// A thrown exception is logged and reported as disabled.
			if(m_locationManager!=null) isEnabled=m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception e){
			Log.d("LocationServiceAndroid","Exception occured by isProvideEnabled(GPS_PROVIDER):"+e.toString()+e.getCause());
		}
		return isEnabled;
	}

	public boolean isNetworkProviderEnabled() {
		boolean isEnabled=false;
		if(m_locationManager==null) m_locationManager=(LocationManager)m_adapterContext.getSystemService(Context.LOCATION_SERVICE);
		try{
			if(m_locationManager!=null) isEnabled=m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception e){
			Log.d("LocationServiceAndroid","Exception occured by isProvideEnabled(NETWORK_PROVIDER):"+e.toString()+e.getCause());
		}
		return isEnabled;
	}	
	
	public void openGpsSettings() {
		Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The new-task flag is needed because the context may not be an activity.
		settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_adapterContext.startActivity(settings);		
	}
	
	public String getAndroidVersion() {
		String androidVersion="";
		try{
			 // Returns the release name, for example "13"; the empty default is only returned if
			 // reading it throws.
			 androidVersion=String.valueOf(Build.VERSION.RELEASE);
		}catch (Exception e){
			androidVersion="";
			Log.d("LocationServiceAndroid","Exception occured by getAndroidVersion():"+e.toString()+e.getCause());
		}
		return androidVersion;
	}

	public static boolean areLocationServicesAvailable(Context context) {
		int mode = Settings.Secure.LOCATION_MODE_OFF;

		try {
			// If the setting is missing, mode stays LOCATION_MODE_OFF, so the method returns
			// false.
			mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return (mode != Settings.Secure.LOCATION_MODE_OFF);
	}
}
