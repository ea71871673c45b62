/*
 * Shows the network-search screen with a title-less help dialog, and sends the user toward
 * thermostat detection or hidden-network entry. Coming back to this activity after it was stopped
 * redirects to ThermostatDetectionActivity and closes this screen, and the back button does the
 * same. addNetwork is the only way from here to NetworkConfigurationActivity with the fields
 * unlocked.
 */
package com.galvarix.casa.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galvarix.casa.Keys;
import com.galvarix.casa.R;

/**
 * Network Detection Activity.
 *
 */
public class NetworkDetectionActivity extends BaseActivity {

  private static final String TAG = NetworkDetectionActivity.class.toString();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_network_detection);
    // The dialog is shown on every creation, and its OK button only dismisses it.
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_find_thermostat);

    Button dialogButton = (Button) dialog.findViewById(R.id.dialogOK);
    // if button is clicked, close the custom dialog
    dialogButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  @Override
  protected void onRestart() {
    // Any return to this stopped activity leaves it for thermostat detection, so this screen is
    // not shown again on return.
    super.onRestart();
    Log.v(TAG, "on restart - Going back to ");
    Intent i = new Intent(getApplicationContext(), ThermostatDetectionActivity.class);
    startActivity(i);
    finish();
  }

  @Override
  public void onBackPressed() {
    finish();
    Intent intent = new Intent(mActivity, ThermostatDetectionActivity.class);
    intent.setFlags(android.R.id.background);
    startActivity(intent);
  }

  /**
   * Special case.
   * Method called by the button in the Network Detection Activity.
   * Adding a hidden network.
   * @param v view
   */
  public void addNetwork(View v) {
    Log.d(TAG, "Adding hidden network");
    Intent intent = new Intent(mActivity.getApplicationContext(), NetworkConfigurationActivity.class);
    // With this flag, NetworkConfigurationActivity enables the SSID and security fields so a
    // network that is not broadcast can be typed in.
    intent.putExtra(Keys.HIDDEN_NETWORK, true);
    startActivity(intent);
  }
}
