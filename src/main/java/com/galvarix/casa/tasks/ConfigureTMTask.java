package com.galvarix.casa.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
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
public class ConfigureTMTask extends AsyncTask<Configuration, Void, Boolean> {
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
     *
     * @return whether the configuration was sent
     */
    @Override
    protected Boolean doInBackground(Configuration... params) {

        Configuration conf = params[0];

        if (conf.getSecurity() != null && !conf.getSecurity().toLowerCase().contains("none")) {
            conf.setSecurity("0");
        } else {
            conf.setSecurity("1");
        }

        Socket socket = null;
        try {
            socket = new Socket(Keys.DEFAULT_TM_IP, Keys.DEFAULT_SOCKET_TM_PORT);

            DataOutputStream DOS = new DataOutputStream(socket.getOutputStream());
            final String request = conf.toString();
            Log.d(TAG, "Sending configuration to thermostat");
            DOS.writeUTF(request);
            socket.close();
            return true;
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * Launch the #@link{SuccessActivity}, or tell that the thermostat could not be reached
     *
     * @param sent whether the configuration was sent
     */
    @Override
    protected void onPostExecute(Boolean sent) {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }
        if (!sent) {
            Toast.makeText(activity, R.string.error_connecting, Toast.LENGTH_LONG).show();
            return;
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
