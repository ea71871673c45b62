/*
 * Collects the room name, temperature unit, fan mode and timezone, and uploads them to the
 * thermostat through ConfigureTMTask. onCreate restores the unit and fan mode from shared
 * preferences and fills the timezone spinner and the room-name suggestions. The radio and fan
 * handlers write each change straight back to preferences. uploadConfigurationToThemrmostat copies
 * every field into mConfiguration, shows a non-cancelable progress dialog and runs the task, which
 * onStop cancels.
 */
package com.galvarix.casa.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
import com.galvarix.casa.TimezoneHelper;
import com.galvarix.casa.tasks.ConfigureTMTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ThermostatConfigurationActivity extends BaseActivity {

  @SuppressWarnings("unused")
  protected static final String TAG = NetworkConfigurationActivity.class.toString();
  private RadioButton celsiusRadioButton;
  private RadioButton fahrenheitRadioButton;
  private AutoCompleteTextView roomNameTextView;
  private CheckBox fanmodeCheckbox;
  private Spinner timezoneSpinner;
  private ConfigureTMTask task;
  /**
   * A LinkedHashMap keeps insertion order, so index i of the spinner's values list matches index i
   * of keySet. Upload relies on this to turn a spinner position back into a key.
   */
  private LinkedHashMap<String, String> timezone;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_thermostat_configuration);

    celsiusRadioButton = (RadioButton) findViewById(R.id.radio_celsius);
    fahrenheitRadioButton = (RadioButton) findViewById(R.id.radio_fahrenheit);
    fanmodeCheckbox = (CheckBox) findViewById(R.id.fanmode_checkbox);
    // PREF_UNIT defaults to true, so Celsius is selected on first use.
    if (mSharedPref.getBoolean(Keys.PREF_UNIT, true))
    {
      celsiusRadioButton.setChecked(mSharedPref.getBoolean(
          Keys.PREF_UNIT, true));
    } else {
      fahrenheitRadioButton.setChecked(true);
    }
    fanmodeCheckbox.setChecked(mSharedPref.getBoolean(
        Keys.PREF_FANMODE, false));
    timezone = TimezoneHelper.getNiceTimeZone(Locale.getDefault());

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      extras.getBoolean(Keys.HIDDEN_NETWORK);
      Log.d(TAG, "Adding an hidden network");
    }

    populateTimezoneSpinner();
    populateAutocompleteRoomName();
  }

  private void populateTimezoneSpinner() {
    timezoneSpinner = (Spinner) findViewById(R.id.timezoneSpinner);
    ArrayList<String> array = new ArrayList<String>(timezone.values());
    ArrayAdapter<String> timezoneSpinnerArrayAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, array);
    timezoneSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    timezoneSpinner.setAdapter(timezoneSpinnerArrayAdapter);
    String currentTimezoneID = TimezoneHelper.getCurrentTimeZoneID();
    String currentTimezone = TimezoneHelper.getLocalTimeZoneText(currentTimezoneID, Locale.getDefault());
    // Selects the spinner entry whose text equals the device's current timezone text.
    timezoneSpinner.setSelection(getIndex(timezoneSpinner, currentTimezone));
  }

  private void populateAutocompleteRoomName() {
    roomNameTextView = (AutoCompleteTextView) findViewById(R.id.autocomplete_room);
    String[] roomNames = getResources().getStringArray(R.array.caleo_room_name);
    ArrayAdapter<String> roomNameAdapter = new ArrayAdapter<String>
        (this, android.R.layout.simple_list_item_1, roomNames);
    roomNameTextView.setAdapter(roomNameAdapter);
  }

  /**
   * Linear, case-insensitive search over the spinner items that returns the first match. If
   * nothing matches it returns 0, so the first timezone is selected; for example, with items [A,
   * B, C] and target "b", it returns 1.
   */
  private int getIndex(Spinner spinner, String myString)
  {
    int index = 0;

    for (int i = 0; i < spinner.getCount(); i++){
      if (spinner.getItemAtPosition(i).
          toString().equalsIgnoreCase(myString)){
        index = i;
        // Setting i to the count ends the loop after the first match.
        i = spinner.getCount();//will stop the loop, but not best practice
      }
    }
    Log.d(TAG, "Selecting :" + myString + " @index: " + index);
    return index;
  }
	
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    Log.d(TAG, "" + view.getId());
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.radio_celsius:
	            if (checked)
	            	mConfiguration.setCelsius(true);
	            break;
	        case R.id.radio_fahrenheit:
	            if (checked)
	            	mConfiguration.setCelsius(false);
	            break;
	    }
	    // The preference is written even when the click left the button unchecked, using whatever
	    // unit mConfiguration currently holds.
	    SharedPreferences.Editor editor = mSharedPref.edit();
	    editor.putBoolean(Keys.PREF_UNIT, mConfiguration.isCelsius());
	    editor.commit();
}

  /**
   * Uploads the configuration to the thermostat.
   *
   * @param v view
   */
  public void uploadConfigurationToThemrmostat(View v) {
	  mConfiguration.setName(roomNameTextView.getText().toString());
	  mConfiguration.setCelsius(celsiusRadioButton.isChecked());
    mConfiguration.setFanMode(fanmodeCheckbox.isChecked());
    // keySet order matches the spinner's values order, so the selected position indexes the same
    // entry's key; for example, position 3 gives the fourth key.
    String selectedTimezone = (String) timezone.keySet().toArray()[timezoneSpinner.getSelectedItemPosition()];
    Log.d(TAG, "timezone spinner size:" + timezone.size() + "- selectedTimezone:" + selectedTimezone
        + " - Selected Position: " + timezoneSpinner.getSelectedItemPosition());
    mConfiguration.setTimezone(selectedTimezone);
    task = new ConfigureTMTask(this);
    getDialog().setMessage(getString(
        R.string.configuration_on_going));
    // Not cancelable, so the user cannot dismiss the progress dialog while the task runs.
    getDialog().setCancelable(false);
    getDialog().show();
	// ConfigureTMTask gets this activity in its constructor and the full mConfiguration here.
	task.execute(mConfiguration);
  }
  
  public void fanMode(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    mConfiguration.setFanMode(checked);
	    SharedPreferences.Editor editor = mSharedPref.edit();
	    editor.putBoolean(Keys.PREF_FANMODE, mConfiguration.isFanMode());
	    editor.commit();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getDialog() != null) {
      getDialog().dismiss();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (task != null) {
      // cancel(true) may interrupt the running task when the user leaves the screen.
      task.cancel(true);
    }
  }

  @Override
  public void onBackPressed() {
    finish();
    Intent intent = new Intent(mActivity, NetworkConfigurationActivity.class);
    startActivity(intent);
  }
}
