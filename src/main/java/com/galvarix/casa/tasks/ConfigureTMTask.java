package com.galvarix.casa.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galvarix.casa.Keys;
import com.galvarix.casa.activities.BaseActivity;
import com.galvarix.casa.activities.SuccessActivity;
import com.galvarix.casa.models.Configuration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Async task to configure the thermostat
 * <p/>
 * Send to the thermostat all the data collected during the
 * configuration process
 */
public class ConfigureTMTask extends AsyncTask<Configuration, Void, Void> {
    /**
     * The tag used for logging
     */
    public static final String TAG = ConfigureTMTask.class.toString();
    /**
     * Reference to the activity calling this task
     */
    private BaseActivity activity;

    public ConfigureTMTask() {
        super();
    }

    public ConfigureTMTask(BaseActivity a) {
        this();
        activity = a;
    }

    /**
     * Configure the thermostat in this thread
     */
    @Override
    protected Void doInBackground(Configuration... params) {

        Configuration conf = params[0];

        if (conf.getSecurity() != null && !conf.getSecurity().toString().toLowerCase().contains("none")) {
            conf.setSecurity("0");
        } else {
            conf.setSecurity("1");
        }

        try {
            Socket socket = new Socket(Keys.DEFAULT_TM_IP, Keys.DEFAULT_SOCKET_TM_PORT);

            DataOutputStream DOS = new DataOutputStream(socket.getOutputStream());
            final String request = conf.toString();
            Log.d(TAG, "Sending configuration to thermostat");
            DOS.writeUTF(request);
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Launch the #@link{SuccessActivity}
     *
     * @param result
     */
    @Override
    protected void onPostExecute(Void result) {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }
        Intent intent = new Intent(activity, SuccessActivity.class);
        intent.setFlags(android.R.id.background);
        activity.startActivity(intent);
    }

    /**
     * Logs the exception message and reports the exception to Crashlytics
     *
     * @param tag the class making the call of this method
     * @param e   the exception
     */
    protected void logError(String tag, Exception e) {
        Log.w(tag, e.getMessage());
        Crashlytics.logException(e);
    }
}
