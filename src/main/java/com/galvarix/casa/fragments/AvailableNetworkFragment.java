/*
 * Lists the Wi-Fi networks found by a background scan task, and on a tap copies the chosen
 * network's SSID and security into the shared application configuration before opening the network
 * configuration screen. The task reports back through onTaskFinished. Its results are copied into
 * the same list the adapter was built on, and then the adapter is told to redraw. Stopping the
 * fragment cancels the scan if it is still running.
 */
package com.galvarix.casa.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvarix.casa.CasaApplication;
import com.galvarix.casa.R;
import com.galvarix.casa.activities.NetworkConfigurationActivity;
import com.galvarix.casa.adapters.AccessPointListAdapter;
import com.galvarix.casa.listeners.OnNetworkScanFinishedListener;
import com.galvarix.casa.models.AccessPoint;
import com.galvarix.casa.models.Configuration;
import com.galvarix.casa.tasks.AvailableNetworksTask;

import java.util.ArrayList;
import java.util.List;

public class AvailableNetworkFragment extends Fragment implements
		OnNetworkScanFinishedListener {
	private static final String TAG = AvailableNetworkFragment.class
			.toString();
	private ArrayList<AccessPoint> accessPoints;
	private AccessPointListAdapter adapter;
	private AvailableNetworksTask availableNetworksTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		Log.d(TAG, "On create");
		accessPoints = new ArrayList<AccessPoint>();
		// Permits every operation on this thread's StrictMode policy, so disk or network work done
		// on the main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		View rootView = inflater.inflate(
				R.layout.fragment_available_networks_list, container, false);
		ListView availableNetworkListView = (ListView) rootView
				.findViewById(R.id.availableNetworksList);

		adapter = new AccessPointListAdapter(getActivity(), accessPoints);
		availableNetworkListView.setAdapter(adapter);

		availableNetworkListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Configuration conf = CasaApplication.getInstance()
								.getConfiguration();
						// The tapped position indexes accessPoints directly, which matches because
						// the adapter shows this same list in the same order.
						AccessPoint ap = AvailableNetworkFragment.this.accessPoints
								.get(position);
						conf.setSSID(ap.getSSID());
						conf.setSecurity(ap.getSecurity());
						Intent intent = new Intent(AvailableNetworkFragment.this.getActivity()
								.getApplicationContext(),
								NetworkConfigurationActivity.class);
						startActivity(intent);
					}
				});

		// The fragment passes itself as the listener, so the task's result comes back through
		// onTaskFinished.
		availableNetworksTask = new AvailableNetworksTask(
				this);
		availableNetworksTask.execute();
		Log.d(TAG, "Created");

		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (availableNetworksTask != null) {
			// Passing true lets the running scan be interrupted rather than left to finish.
			availableNetworksTask.cancel(true);
		}
	}

	@Override
	public void onTaskFinished(List<AccessPoint> aps) {
		Log.v(TAG, "on task finished");
		// Clearing and refilling keeps the list object the adapter holds, so notifyDataSetChanged
		// is enough to redraw. A null result leaves the list empty.
		accessPoints.clear();
		if (aps != null) {
			accessPoints.addAll(aps);
		} else {
			Log.v(TAG, "aps is null");
		}
		adapter.notifyDataSetChanged();
	}
}
