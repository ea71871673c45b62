/*
 * Collects the Wi-Fi network the thermostat should join and saves it before thermostat setup.
 * onCreate reads the HIDDEN_NETWORK extra to decide whether the SSID and security fields can be
 * edited, then pre-fills them from mConfiguration when it already holds an SSID. The spinner
 * listener keeps accessPoint's security and the password area in step with the selected position.
 * configureThermostat checks the input, stores the network in the SQLite helper and in shared
 * preferences, and moves on to ThermostatConfigurationActivity.
 */
package com.galvarix.casa.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
import com.galvarix.casa.helpers.PrivateNetworkSQLiteHelper;
import com.galvarix.casa.models.AccessPoint;

public class NetworkConfigurationActivity extends BaseActivity {

  @SuppressWarnings("unused")
  protected static final String TAG = NetworkConfigurationActivity.class.toString();
  private Spinner securitySpinner;
  private TextView password;
  private TextView ssid;
  private LinearLayout passwordSection;
  /**
   * Built up from the spinner listener and configureThermostat, then handed to db.addNetwork.
   */
  private AccessPoint accessPoint;
  private PrivateNetworkSQLiteHelper db;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_network_configuration);

    // Stays false when no extras were passed, so the SSID and security fields start out locked.
    boolean addingHiddenNetwork = false;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      addingHiddenNetwork = extras.getBoolean(Keys.HIDDEN_NETWORK);
    }

    password = (TextView) findViewById(R.id.editTextPassword);
    passwordSection = (LinearLayout) findViewById(R.id.passwordArea);
    ssid = (TextView) findViewById(R.id.ssid);
    // Must run before the setEnabled calls below, because it is what assigns securitySpinner.
    populateSecuritySpinner();
    ssid.setEnabled(false);
    securitySpinner.setEnabled(false);
    passwordSection.setVisibility(View.GONE);
    if (addingHiddenNetwork) {
      ssid.setEnabled(true);
      securitySpinner.setEnabled(true);
    }

    // A known SSID wins over the hidden-network flag and locks the fields again, so the user can
    // only type the password.
    if (mConfiguration != null && mConfiguration.getSSID() != null
        && mConfiguration.getSSID().length() > 0) {
      ssid.setText(mConfiguration.getSSID());
      ssid.setEnabled(false);
      securitySpinner.setEnabled(false);
      securitySpinner.setSelection(0);
      // The position is chosen by substring match on the stored security text: for example "wpa2"
      // gives position 2, "wep" gives position 1, and empty text or any text containing "none"
      // leaves position 0 with the password area hidden.
      if (mConfiguration.getSecurity() != null && mConfiguration.getSecurity().length() > 0 &&
          !mConfiguration.getSecurity().contains("none")) {
        if (mConfiguration.getSecurity().contains("wpa")) {
          securitySpinner.setSelection(2);
          password.setEnabled(true);
        }
        else {
          securitySpinner.setSelection(1);
        }
        passwordSection.setVisibility(View.VISIBLE);
        password.setEnabled(true);
      }
      password.requestFocus();
    }
    accessPoint = new AccessPoint();
    db = new PrivateNetworkSQLiteHelper(this);

    // The password field is pre-filled from the last value configureThermostat saved, or is empty
    // on first use.
    password.setText(mSharedPref.getString(Keys.PREF_PASSWORD, ""));
    // The listener is attached only after the initial selection has been set above.
    addListenerOnSpinnerItemSelection();
  }

  private void populateSecuritySpinner() {
    securitySpinner = (Spinner) findViewById(R.id.security_spinner);
    // Application of the Array to the Spinner
    ArrayAdapter spinnerArrayAdapter =
        ArrayAdapter.createFromResource(this, R.array.security_array,
            android.R.layout.simple_spinner_item);
    spinnerArrayAdapter
        .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    securitySpinner.setAdapter(spinnerArrayAdapter);
  }

  // get the selected dropdown list value
  private void addListenerOnSpinnerItemSelection() {
    securitySpinner = (Spinner) findViewById(R.id.security_spinner);
    securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> parentView,
                                 View selectedItemView, int position, long id) {
        String[] securityArray = getResources().getStringArray(R.array.security_array);
        // Position 0 means no security: the stored security becomes empty and the password text is
        // cleared, so configureThermostat will not ask for a password. Any other position stores
        // that entry of security_array as the security text.
        if (position != 0) {
          passwordSection.setVisibility(View.VISIBLE);
          accessPoint.setSecurity(securityArray[position]);
        } else {
          accessPoint.setSecurity("");
          passwordSection.setVisibility(View.GONE);
          password.setText("");
        }
      }

      public void onNothingSelected(AdapterView<?> parentView) {
        // nothing special to do here
      }

    });
  }

  /**
   * Saves the network settings and opens the thermostat configuration.
   *
   * @param view view
   */
  public void configureThermostat(View view) {
    // An empty SSID only shows the valid_ssid toast, and nothing is saved.
    if (ssid.getText().toString().length() > 0) {
      mConfiguration.setSSID(ssid.getText().toString());
      accessPoint.setSSID(ssid.getText().toString());
      // A network with security needs a non-empty password; if it is missing, the method returns
      // before anything reaches the database or preferences.
      if (accessPoint.getSecurity().length() > 0) {
        if (password.getText().length() <= 0) {
          Toast.makeText(getApplicationContext(), R.string.valid_password, Toast.LENGTH_LONG).show();
          return;
        } else {
          accessPoint.setPassword(password.getText().toString());
        }
      } else {
        accessPoint.setPassword("");
        accessPoint.setSecurity("");
      }
      // The network is stored before the preferences are written, so the SSID and password saved
      // below match what went into the database.
      db.addNetwork(accessPoint);
      mConfiguration.setPassword(password.getText().toString());
      SharedPreferences.Editor editor = mSharedPref.edit();
      editor.putString(Keys.PREF_SSID, accessPoint.getSSID());
      editor.putString(Keys.PREF_PASSWORD, accessPoint.getPassword());
      // commit writes synchronously, so the values are already stored when the next activity
      // starts.
      editor.commit();
      Intent i = new Intent(this, ThermostatConfigurationActivity.class);
      startActivity(i);
      finish();
    } else {
      // show valid ssid toast
      Toast.makeText(getApplicationContext(), R.string.valid_ssid, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Show the password.
   * 
   * @param view view
   */
  public void showPassword(View view) {
    CheckBox showPasswordCheckBox = (CheckBox) view;
    if (showPasswordCheckBox.isChecked()) {
      // A null transformation shows the password as plain text, and PasswordTransformationMethod
      // masks it again.
      password.setTransformationMethod(null);
    } else {
      password.setTransformationMethod(new PasswordTransformationMethod());
    }
  }

  @Override
  public void onBackPressed() {
    // Back always opens a fresh NetworkDetectionActivity rather than returning to whatever was
    // below on the stack.
    finish();
    Intent intent = new Intent(mActivity, NetworkDetectionActivity.class);
    startActivity(intent);
  }
}
