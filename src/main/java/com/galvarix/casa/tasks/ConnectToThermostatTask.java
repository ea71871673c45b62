package com.galvarix.casa.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galvarix.casa.CasaApplication;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
import com.galvarix.casa.activities.BaseActivity;
import com.galvarix.casa.activities.NetworkDetectionActivity;
import com.galvarix.casa.activities.ThermostatDetectionActivity;
import com.galvarix.casa.models.AccessPoint;
import com.galvarix.casa.models.Configuration;
import com.galvarix.casa.models.Thermostat;
import com.galvarix.casa.models.Token;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task made to connect the phone to the
 * thermostat access point and send token generated from server
 * <p/>
 */
public class ConnectToThermostatTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * The tag used for logging
	 */
	private static final String TAG = ConnectToThermostatTask.class.toString();
	/**
	 * Phone Wifi manager - used to join access points
	 */
	private WifiManager wifiManager;
	/**
	 * Reference to the activity calling this task
	 */
	private BaseActivity activity;
	/**
	 * Thermostat to connect to
	 */
	private Thermostat thermostat;

	/**
	 * Creates a new instance of @link ConnectToThermostatTask with the activity calling this task
	 *
	 * @param activity calling this task
	 */
	public ConnectToThermostatTask(BaseActivity activity) {
		this();
		this.activity = activity;
		wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}

	private ConnectToThermostatTask() {
	}

	/**
	 * Set the Thermostat to connect to
	 *
	 * @param thermostat
	 */
	public void setThermostat(Thermostat thermostat) {
		this.thermostat = thermostat;
	}

	/**
	 * Query the CASA server for a valid token for the specified thermostat bssid
	 */
	@Override
	protected Boolean doInBackground(Void... ignore) {
		final CasaApplication app = CasaApplication.getInstance();
		boolean connected = false;
		Log.d(TAG, "Fetching token for specific bssid");

		DefaultHttpClient httpClient = CasaApplication.getInstance().getHttpClient();
		HttpPost httppost = new HttpPost(Keys.SERVICE_URL + "/mobile/token/create_token/");
		Token accessToken = app.getAccessToken();
		if (null != accessToken) {
			httppost.setHeader("Authorization", "JWT " + accessToken.getAccess_token());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("bssid", thermostat.getBSSID()));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httppost);
				String result = inputStreamToString(response.getEntity().getContent()).toString();
				Log.v(TAG, "Token response received");

                JSONObject jsonObj = new JSONObject(result);
                String aToken = jsonObj.getString("token");

                Configuration configuration = new Configuration();
                app.setConfiguration(configuration);

                // Set all configuration related to the thermostat here
                configuration.setToken(aToken);

                connected = connectToThermostat(thermostat);
                // NOTE : notifyTM perform network operation.. should not be performed on the UI thread
                if (connected) {
					connected = notifyTM();
				}
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage());
            } catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		return connected;
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		Log.d(TAG, "Post Execute");
		if (connected) {
			Intent netDetection = new Intent(activity, NetworkDetectionActivity.class);
			activity.startActivity(netDetection);
			activity.finish();
		} else {
			if (!isCancelled()) {
				activity.getDialog().dismiss();
				CasaApplication.getInstance().restoreWifiNetwork(activity);
				Toast.makeText(activity, R.string.error_connecting, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Transform server response to a usable input into a string
	 *
	 * @param is Stream representing server response
	 * @return StringBuilder containing message returned by the server to request a token
	 * @throws IOException
	 */

	private StringBuilder inputStreamToString(InputStream is) throws IOException {
		String line;
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}

		// Return full string
		return total;
	}

	/**
	 * Perform connection to the thermostat using the phone wifi manager
	 *
	 * @param ap Thermostat informations
	 * @return a boolean indicating the connection result
	 */
	protected boolean connectToThermostat(AccessPoint ap) {
		final String ssid = ap.getSSID();
		WifiInfo wifiInfo;
		String ipAddress = "";
		int ip;
		boolean pinged = false;
		int i = 1;

		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ap.getSSID() + "\"";
		conf.BSSID = ap.getBSSID();
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		int netId = wifiManager.addNetwork(conf);
		wifiManager.enableNetwork(netId, true);
		if (!isCancelled()) {
			wifiInfo = wifiManager.getConnectionInfo();

			while (!wifiInfo.getSSID().contains(ssid) || !pinged) {
				if (isCancelled()) {
					Log.w(TAG, "Connecting to thermostat have been cancelled");
					return false;
				}
				try {
					pinged = InetAddress.getByName(Keys.DEFAULT_TM_IP).isReachable(2000);
				} catch (IOException e) {
					Log.d(TAG, "192.168.1.1 not reachable");
				}
				Log.d(TAG, "compare ssid (" + ssid + "|" + wifiInfo.getSSID() + ") : " + wifiInfo.getSSID().contains(ssid) + " ip address: " + ipAddress + "- ssid:" + wifiInfo.getSSID());
				ip = wifiInfo.getIpAddress();
				Log.v(TAG, "Waiting to connect (" + i + ")");
				i++;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
                    //ignore
				}

                /** Fails to connect **/
				if (i == 10) {
					wifiManager.disconnect();
					return false;
				}
				wifiInfo = wifiManager.getConnectionInfo();
				ipAddress = Formatter.formatIpAddress(ip);

            }
            return true;
        }
        return false;
	}

	/**
	 * Send a simple message on the thermostat to trigger
	 * next step in CASA Priority connect process
	 *
	 * @return whether the thermostat was notified
	 */
	private boolean notifyTM() {
		Socket socket = null;
		try {
				if (isCancelled()) return false;
				Log.d(TAG, "Notifying thermostat");
				socket = new Socket(Keys.DEFAULT_TM_IP, Keys.DEFAULT_SOCKET_TM_PORT);
				socket.setSoTimeout(5000);
				DataOutputStream DOS = new DataOutputStream(socket.getOutputStream());
				final String request = "<0></0>" + "\r\n";
				Log.d(TAG, "Local Port: " + socket.getLocalPort());
				DOS.writeBytes(request);
				socket.close();
				Log.d(TAG, "Notification to thermostat - done");
				return true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			Intent thermo = new Intent(activity, ThermostatDetectionActivity.class);
			activity.startActivity(thermo);
			activity.finish();
			return false;
		}
		finally {
			if (null!= socket && !socket.isClosed()) {
				try {
					socket.close();
				} catch (Exception ex) {
					Log.e(TAG, "Unable to close socket");
				}
			}
		}
	}

}
