package com.galvarix.casa.activities;

import android.os.Bundle;

import com.galvarix.casa.Keys;
import com.galvarix.casa.R;

/**
 * Dashboard. Setting pref_dashboard_on makes TermsActivity forward here, until thermostat
 * detection clears it.
 */
public class DashboardActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dashboard);
    mSharedPref.edit().putBoolean(Keys.PREFS_DASHBOARD_ON, true).commit();
  }
}
