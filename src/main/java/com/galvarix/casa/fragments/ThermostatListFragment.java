/*
 * Finds thermostats by scanning Wi-Fi for networks whose SSID contains "CASA", lists them, and on
 * a tap starts a task that connects to the chosen one. onResume turns Wi-Fi on and registers a
 * receiver that rebuilds the list from each scan result and then starts the next scan. A tap,
 * onStop or the next resume unregisters it, with isWifiRegistered tracking whether it is still
 * registered. The thermostats list goes into the saved instance state and is put back behind a new
 * adapter when the view is recreated. The hosting BaseActivity's dialog shows search and connect
 * messages and is dismissed in onDestroy.
 */
package com.galvarix.casa.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.galvarix.casa.R;
import com.galvarix.casa.activities.BaseActivity;
import com.galvarix.casa.adapters.ThermostatListAdapter;
import com.galvarix.casa.models.Thermostat;
import com.galvarix.casa.tasks.ConnectToThermostatTask;

import java.util.ArrayList;
import java.util.List;

public class ThermostatListFragment extends Fragment {
	private ListView list;
	/**
	 * Replaced with a new adapter on each scan result rather than updated in place.
	 */
	ThermostatListAdapter adapter;
	private ArrayList<Thermostat> thermostats;
	private WifiManager wifiManager;
	private WifiScanReceiver wifiReciever;
	/**
	 * Guards the assignments of list, thermostats and adapter between view creation and the scan
	 * receiver.
	 */
	private final Object mLock = new Object();
	private static final String TAG = ThermostatListFragment.class.toString();
	private boolean isWifiRegistered;
	private ConnectToThermostatTask task;
	private BaseActivity baseActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be a BaseActivity, otherwise a ClassCastException is
		// thrown.
		baseActivity = (BaseActivity) getActivity();
		isWifiRegistered = false;
		baseActivity.getDialog().setMessage(
				baseActivity.getString(R.string.search_for_tm));
		baseActivity.getDialog().show();
		View rootView = inflater.inflate(R.layout.fragment_thermostat_list,
				container, false);
		synchronized (mLock) {
			list = (ListView) rootView.findViewById(R.id.listView);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			boolean processClick = false;

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {
				Log.d(TAG, "Thermostat selected");
				// Unregistering before connecting stops later scan results from replacing the list
				// while the connection task runs.
				if (isWifiRegistered) {
					Log.d(TAG, "Stopping thermostat detection");
					ThermostatListFragment.this.getActivity()
							.unregisterReceiver(wifiReciever);
					isWifiRegistered = false;
				}
				if (!processClick) {
					processClick = true;
					connectToThermostat(position);
				}
				processClick = false;

			}
		});
		synchronized (mLock) {
			// Without saved state the list has no adapter until the first scan result arrives.
			if (savedInstanceState != null) {
				thermostats = savedInstanceState
						.getParcelableArrayList("thermostats");
				adapter = new ThermostatListAdapter(getActivity(), thermostats);
				list.setAdapter(adapter);
			}
		}
		return rootView;

	}

	void connectToThermostat(int position) {
		Log.d(TAG, "Connecting to TM");
		baseActivity.getDialog().setMessage(
				baseActivity.getString(R.string.connecting_to_tm));
		baseActivity.getDialog().setCancelable(false);
		baseActivity.getDialog().show();
		// take in the thermostat clicked, and send AP configuration
		task = new ConnectToThermostatTask(baseActivity);
		// The task is not executed when the list is null or empty. Otherwise the position is used
		// as an index into thermostats, which the current adapter shows.
		if (thermostats != null && thermostats.size() > 0) {
			Thermostat thermostat = thermostats.get(position);
			task.setThermostat(thermostat);
			task.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initWifiScan();

	}

	boolean userWifiEnable = true;

	private void initWifiScan() {
		Log.d(TAG, "Initializing thermostat detection");
		// Initiate wifi service manager
		wifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		// Remember whether wifi was already enabled
		userWifiEnable = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
		// Wi-Fi is turned on so that startScan below can produce results.
		wifiManager.setWifiEnabled(true);

		// A resume after a pause without a stop still has the earlier receiver registered.
		if (isWifiRegistered) {
			getActivity().unregisterReceiver(wifiReciever);
		}
		// Register broadcast receiver.
		// Broadcast receiver is called when scan results are available.
		wifiReciever = new WifiScanReceiver();
		getActivity().registerReceiver(wifiReciever,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Scan results come later as the SCAN_RESULTS_AVAILABLE_ACTION broadcast handled by
		// WifiScanReceiver.
		wifiManager.startScan();
		// Tells the item click handler and the next resume that the receiver still needs
		// unregistering.
		isWifiRegistered = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored under the same key that onCreateView reads back.
		savedInstanceState.putParcelableArrayList("thermostats", thermostats);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Creating a receiver keeps the thermostats that the list shows, so a tap before the next
	 * result still finds its row. Each broadcast rebuilds the list and starts another scan, so
	 * scanning repeats until the receiver is unregistered.
	 */
	public class WifiScanReceiver extends BroadcastReceiver {

		public WifiScanReceiver() {
			super();
			if (thermostats == null) {
				thermostats = new ArrayList<Thermostat>();
			}
		}

		@Override
		@SuppressLint("UseValueOf")
		public synchronized void onReceive(Context c, Intent intent) {
			Log.d(TAG,
					"Scanning...");
			// Clearing empties the list the current adapter still shows, and a fresh list then
			// replaces it, so the tap handler and the saved state see only the latest results.
			if (thermostats != null) {
				thermostats.clear();
			}
			synchronized (mLock) {
				List<ScanResult> wifiScanList = wifiManager.getScanResults();
				thermostats = new ArrayList<Thermostat>();
				for (ScanResult r : wifiScanList) {
					// The match is case-sensitive: "CASA-12" is kept, while "casa-12" and hidden
					// networks with a null SSID are skipped.
					if (r.SSID != null && r.SSID.contains("CASA")) {
						Thermostat thermostat = new Thermostat();
						thermostat.setBSSID(r.BSSID);
						thermostat.setSSID(r.SSID);
						// The raw capabilities string of the scan result is kept as the security
						// value.
						thermostat.setSecurity(r.capabilities);
						thermostats.add(thermostat);
					}
				}

				adapter = new ThermostatListAdapter(ThermostatListFragment.this.getActivity(),
						thermostats);
				list.setAdapter(adapter);
			}
			WifiManager w = (WifiManager) c
					.getSystemService(Context.WIFI_SERVICE);
			// Starting another scan from each result keeps scanning going until the receiver is
			// unregistered.
			w.startScan();

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Stopping");
		try {
			// Throws IllegalArgumentException when the receiver is not registered, for example
			// after a tap already unregistered it. That case is only logged.
			ThermostatListFragment.this.getActivity().unregisterReceiver(
					wifiReciever);
			isWifiRegistered = false;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage());
		}
		if (task != null) {
			Log.d(TAG, "Cancelling task");
			// Passing true lets a running connection attempt be interrupted.
			task.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed only when the activity still returns one.
		if (baseActivity.getDialog() != null) {
			baseActivity.getDialog().dismiss();
		}
	}
	/**
	 * Writes the message to the error log and also reports the exception to Crashlytics.
	 */
	protected void logError(String tag, Exception e) {
		Log.e(tag, e.getMessage());
		Crashlytics.logException(e);
	}

}
