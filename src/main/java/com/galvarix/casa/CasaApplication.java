/*
 * Keeps one process-wide application object that sets up Wi-Fi handling and a shared HTTP client,
 * and switches the device back to the user's own network as activities come and go. At startup it
 * records whether Wi-Fi was on and the SSID then in use, or turns Wi-Fi on. Lifecycle callbacks
 * then watch the connection: when an activity is created, or the app leaves the foreground, a
 * joined network whose SSID contains CASA is removed. restoreWifiNetwork then either turns Wi-Fi
 * off again or reconnects to the saved network. Other code reaches the shared state through
 * getInstance.
 */
package com.galvarix.casa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galvarix.casa.models.Configuration;
import com.galvarix.casa.models.Token;
import com.galvarix.casa.tasks.ForegroundCheckTask;

import java.security.KeyStore;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CasaApplication extends Application implements
		Application.ActivityLifecycleCallbacks {
	/**
	 * Set in onCreate, so it stays null until the framework has created the application.
	 */
	private static CasaApplication sInstance;
	private static final String TAG = CasaApplication.class.toString();

	private Configuration configuration;
	private Token accessToken;
	/**
	 * True only if Wi-Fi was already on when initializeInstance ran. restoreWifiNetwork uses it to
	 * choose between turning Wi-Fi off and reconnecting to defaultSSID.
	 */
	private boolean wifiWasEnable = false;

	private boolean isRunning = false; // to false when app is in the
										// background
	public static CasaApplication getInstance() {
		return sInstance;
	}

	public static void setsInstance(CasaApplication sInstance) {
		CasaApplication.sInstance = sInstance;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Token accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isWifiWasEnable() {
		return wifiWasEnable;
	}

	public void setWifiWasEnable(boolean wifiWasEnable) {
		this.wifiWasEnable = wifiWasEnable;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	/**
	 * Assigned in initializeInstance; getCurrentSsid and restoreWifiNetwork read it, so they need
	 * that call to have run first.
	 */
	private WifiManager wifiManager;
	private DefaultHttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Started first, so the rest of onCreate runs with crash reporting active.
		Crashlytics.start(this);
		sInstance = this; // or put the following line in initializeInstance()
		// Runs after sInstance is set and before the callbacks are registered, so wifiManager
		// exists by the time any activity is created.
		sInstance.initializeInstance();
		registerActivityLifecycleCallbacks(this);
		
		//Initialize HTTP Client
		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			 
			HttpParams params = new BasicHttpParams();
			// A connection must open within 5000 ms, and a read may sit idle for up to 10000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			// The thread-safe manager lets the single client returned by getHttpClient serve
			// requests from several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// On any setup failure this falls back to a client with library defaults, so
			// httpClient is never left null.
			httpClient = new DefaultHttpClient();
		}
	}

	protected void initializeInstance() {
		Log.d(TAG, "Initizing Casa Application");
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()) {
			wifiWasEnable = true;
			Log.d(TAG, "Wifi was enable, saving default ssid if it was set");
			// The default is saved only when Wi-Fi is connected and the SSID does not contain
			// CASA-. Otherwise defaultSSID stays null, and no configured network will match it
			// later.
			if (getCurrentSsid(this) != null ) {
					if(!getCurrentSsid(this).contains("CASA-")){
				setDefaultSSID(getCurrentSsid(this));
				Log.v(TAG, "default SSID: " + getDefaultSSID());}
			}

		} else {
			Log.d(TAG, "Enabling wifi for detecting the t1000");
			wifiManager.setWifiEnabled(true);
		}

		// Cleared again in onActivityStopped once the app is found to be in the background.
		isRunning = true;
	}

	/**
	 * Returns null unless the Wi-Fi network reports itself connected and gives a non-empty SSID.
	 * It reads the SSID through the wifiManager field, not through the given context.
	 */
	public String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = connectionInfo.getSSID();
			}
		}
		return ssid;
	}

	public String getDefaultSSID() {
		return defaultSSID;
	}

	public void setDefaultSSID(String defaultSSID) {
		this.defaultSSID = defaultSSID;
	}

	/**
	 * Written only by initializeInstance or setDefaultSSID, and compared against each configured
	 * network's SSID in restoreWifiNetwork.
	 */
	private String defaultSSID;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG,
				"On activity created: "
						+ activity.getComponentName().flattenToString());
		// This is the flattened package/class name, so the checks below match on parts of the
		// class name.
		String componentName = activity.getComponentName().flattenToString();
		if (!componentName.contains("NetworkDetectionActivity")&&!componentName.contains("ConfigurationActivity")) {
			
			// Here any SSID containing CASA counts, whereas initializeInstance skips only those
			// containing CASA-.
			if (getCurrentSsid(activity)!=null&&getCurrentSsid(activity).contains("CASA")) {
				Log.d(TAG, componentName + " -Connected to caleo - disconnecting");
				WifiInfo curWifi = wifiManager.getConnectionInfo();
		    	int curNetworkId = curWifi.getNetworkId();
				// The current network is removed, the removal is saved and the link dropped,
				// before restoring the user's network.
				wifiManager.removeNetwork(curNetworkId);
				wifiManager.saveConfiguration();
				wifiManager.disconnect();
				restoreWifiNetwork(activity);
			}else{
				Log.d(TAG, componentName + " - Not closing wifi network");
			}
		}

	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.d(TAG,
				"On activity started - "
						+ activity.getComponentName().flattenToShortString());

	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.d(TAG,
				"On activity resumed - "
						+ activity.getComponentName().flattenToShortString());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d(TAG,
				"On activity paused - "
						+ activity.getComponentName().flattenToShortString());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.d(TAG,
				"On activity stopped - "
						+ activity.getComponentName().flattenToShortString());
		try {
			// get() blocks the calling thread until the task finishes, so the task runs on the
			// thread pool, not queued behind other tasks. A null result fails on unboxing and is
			// caught below.
			Boolean isApplicationInForeground = new ForegroundCheckTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext()).get();
			// Restoring happens only when the check reports that no activity of the app is in the
			// foreground.
			if (!isApplicationInForeground) {
				restoreWifiNetwork(activity);
				isRunning = false;
			}
			
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	public void restoreWifiNetwork(Activity activity) {
		Log.d(TAG, "Restoring User Network Configuration");
    	Log.d(TAG, ""+activity.toString());
    	
    	// Wi-Fi was off before the app started, so it is simply switched off and no network is
    	// reconnected.
    	if(!wifiWasEnable){
    		Log.d(TAG, "Disabling wifi");
    		wifiManager.setWifiEnabled(false);
    		
    	}else{
    		// A CASA network still joined is forgotten first, so that the reconnect below does not
    		// fall back to it.
    		if (getCurrentSsid(this)!=null&&activity!=null&& getCurrentSsid(activity)!=null&&getCurrentSsid(activity).contains("CASA")) {

    			WifiInfo curWifi = wifiManager.getConnectionInfo();
    	    	int curNetworkId = curWifi.getNetworkId();
    			wifiManager.removeNetwork(curNetworkId);
    			wifiManager.saveConfiguration();
    			wifiManager.disconnect();

    		} 
	    	
	    	// Shadows the field with a manager obtained through the activity; the loop below uses
	    	// this one.
	    	WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	    	
	    	if (wifiManager.getConfiguredNetworks()!=null) {
	    		for(WifiConfiguration net : wifiManager.getConfiguredNetworks() ) {
	    			Log.d(TAG,net.SSID + "  --  " +  getDefaultSSID());
	    			// SSIDs are compared as plain strings exactly as the framework reports them.
	    			// The first match is enabled with the others disabled, and the loop stops
	    			// there.
	    			if(net.SSID.equals(getDefaultSSID())){
	    		    	Log.d(TAG,"Network configuration found for :"+ getDefaultSSID() + "  - Reconnecting" );
	    				int netId =  net.networkId;
	    				wifiManager.enableNetwork(netId, true);
	    				wifiManager.reconnect();
	    				break;
	    			}
	    		}
	    	}
    	}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

}
