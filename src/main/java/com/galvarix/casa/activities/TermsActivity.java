/*
 * Displays the terms text as HTML with clickable links and records acceptance in shared
 * preferences. When PREF_TERMS is already true, the screen forwards at once, to DashboardActivity
 * if PREFS_DASHBOARD_ON is set and otherwise to ThermostatDetectionActivity. Accepting stores the
 * flag and always continues to thermostat detection.
 */
package com.galvarix.casa.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvarix.casa.Keys;
import com.galvarix.casa.R;

public class TermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_activity);
		TextView tv = (TextView)findViewById(R.id.termsText);		
		// LinkMovementMethod is what makes links produced by Html.fromHtml respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(Html.fromHtml(getString(R.string.terms)));
		boolean termsAccept = mSharedPref.getBoolean(Keys.PREF_TERMS, false);
		// Once terms were accepted, this screen is skipped. ThermostatDetectionActivity clears
		// PREFS_DASHBOARD_ON, so the dashboard route is taken only while that flag is still true.
		if (termsAccept) {
	        boolean dashboard = mSharedPref.getBoolean(Keys.PREFS_DASHBOARD_ON, false);
			Intent i =  new Intent(this, DashboardActivity.class);
			if (!dashboard){
				i = new Intent(this, ThermostatDetectionActivity.class);
			}
			startActivity(i);
			finish();
		}
		Button button = (Button) findViewById(R.id.accept_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked on accept terms");
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putBoolean(Keys.PREF_TERMS, true);
				// Committed synchronously, so the next launch skips this screen.
				editor.commit();
				Intent i = new Intent(mActivity, ThermostatDetectionActivity.class);
				startActivity(i);
				finish();				
			}
		});
	}
}
