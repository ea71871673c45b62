package com.galvarix.casa.activities;

import android.os.Bundle;

import com.galvarix.casa.R;

/**
 * Says the thermostat is set up. Opening it makes CasaApplication leave the CASA network.
 */
public class SuccessActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_success);
  }
}
