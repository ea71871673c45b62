package com.galvarix.casa.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galvarix.casa.Keys;
import com.galvarix.casa.activities.BaseActivity;
import com.galvarix.casa.listeners.OnNetworkScanFinishedListener;
import com.galvarix.casa.models.AccessPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Thread used to perform background operation related to fetching wifi
 */
public class AvailableNetworksTask extends AsyncTask<Void, Void, ArrayList<AccessPoint>> {

    /**
     * The tag used for logging
     */
    private static final String TAG = AvailableNetworksTask.class.toString();
    /**
     * Reference to the activity attached to this task
     */
    protected BaseActivity activity = null;
    /**
     * The listener interface for receiving callback
     * when a network scan task finishes
     */
    private OnNetworkScanFinishedListener listener;

    /**
     * Creates a new instance of @link AvailableNetworksTask with the specified listener
     *
     * @param listener The listener interface for receiving callback when a network scan task finish
     * @see com.galvarix.casa.listeners.OnNetworkScanFinishedListener
     */
    public AvailableNetworksTask(OnNetworkScanFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Attach a BaseActivity to this thread in order to provides access to its data and results
     *
     * @param a BaseActivity the thread is attach to
     */
    void attach(BaseActivity a) {
        activity = a;
    }

    @Override
    protected ArrayList<AccessPoint> doInBackground(Void... params) {

        Log.v(TAG, "Starting AP fetch");
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, 10000); //Timeout Limit
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        HttpClient client = new DefaultHttpClient(httpParams);

        final Uri.Builder b = Uri.parse("http://" + Keys.DEFAULT_TM_IP + ":" + Keys.DEFAULT_TM_PORT).buildUpon();
        b.path("/gainspan/system/prov/ap_list");

        HttpGet httpGet = new HttpGet(b.toString());
        InputStream content = null;

        Log.v(TAG, b.toString());
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                content = entity.getContent();
            } else {
                Log.e(TAG, "Failed to download file");
            }
        } catch (IOException e) {
            logError(TAG, e);
        }

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            if (content != null) {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                parser.setInput(content, null);

                return parseXML(parser);
            }

        } catch (XmlPullParserException e) {
            logError(TAG, e);
        } catch (IOException e) {
            logError(TAG, e);
        } finally {
            // Closes the response and its connection.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<AccessPoint> result) {
        if (!isCancelled()) {
            super.onPostExecute(result);
            listener.onTaskFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (activity == null) {
            Log.w(TAG, "onProgressUpdate() skipped -- no activity");
        }
    }

    /**
     * Logs the message of the exception, if there is one
     *
     * @param tag the class making the call of this method
     * @param e   the exception
     */
    protected void logError(String tag, Exception e) {
        if (null != e && e.getMessage() != null)
            Log.e(tag, e.getMessage());
    }

    /**
     * Parse the input stream containing the response from the thermostat into @link{AccessPoint}
     * object and keep only unique SSID.
     *
     * @param parser set of @link{AccessPoint} data encoded in XML
     * @return ArrayList containing @link{AccessPoint} object that are available to connect to
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ArrayList<AccessPoint> parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        AccessPoint currentAP = null;
        HashMap<String, AccessPoint> aps = new HashMap<String, AccessPoint>();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String eltName = parser.getName();

                    if (eltName.equalsIgnoreCase("ap")) {
                        currentAP = new AccessPoint();
                    } else if (currentAP != null) {
                        if (eltName.equalsIgnoreCase("ssid")) {
                            currentAP.setSSID(parser.nextText());
                        } else if (eltName.equalsIgnoreCase("rssi")) {
                            currentAP.setRssi(parser.nextText());
                        } else if (eltName.equalsIgnoreCase("nw_type")) {
                            currentAP.setNw_type(parser.nextText());
                        } else if (eltName.equalsIgnoreCase("security")) {
                            currentAP.setSecurity(parser.nextText());
                        } else if (eltName.equalsIgnoreCase("channel")) {
                            currentAP.setChannel(parser.nextText());
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("ap") && currentAP != null && currentAP.getSSID() != null && currentAP.getSSID().length() > 0 && !currentAP.getSSID().contains("CASA")) {
                        aps.put(currentAP.getSSID(), currentAP);
                    }

                    break;
            }
            eventType = parser.next();
        }

        ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>(aps.values());

        Log.d(TAG, "Number of access point founds: " + accessPoints.size());

        return accessPoints;
    }

    public boolean isConnected(Context c) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        Log.d(TAG, mWifi.getDetailedState().toString());

        return mWifi.isConnected();
    }

}
