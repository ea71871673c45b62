/*
 * Shows a spinning progress bar while the thermostat is searched for, and clears
 * PREFS_DASHBOARD_ON so TermsActivity routes here instead of to the dashboard. Each resume asks
 * CasaApplication to restore the Wi-Fi network and closes any base-activity dialog still on
 * screen.
 */
package com.galvarix.casa.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.galvarix.casa.CasaApplication;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;

/**
 * Shows the progress while searching for the thermostat.
 *
 */
public class ThermostatDetectionActivity extends BaseActivity {
  private static final String TAG = "ScanActivity";
  private ProgressBar spinner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_thermostat_detection);
    
	spinner = (ProgressBar) findViewById(R.id.progress_circular_searching_tm);
    spinner.setVisibility(View.VISIBLE);


    
    SharedPreferences.Editor editor = mSharedPref.edit();
    // With this flag false, a later start through TermsActivity lands on this screen again.
    editor.putBoolean(Keys.PREFS_DASHBOARD_ON, false);
    editor.commit();
  }



  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, including a return from another screen, before any leftover dialog is
    // closed.
    CasaApplication.getInstance().restoreWifiNetwork(this);
    // dismiss a dialog that is still showing.
    if (getDialog().isShowing()) getDialog().dismiss();
  }



  @Override
  protected void onStop() {
    super.onStop();
  }

}
