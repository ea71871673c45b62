/*
 * Shared base for the app's screens. onCreate fills the protected fields that subclasses and the
 * background task read: a self reference, the context, the application singleton and its
 * configuration, a progress dialog and private shared preferences. Subclasses must therefore call
 * super.onCreate before using any of them. The options menu opens an about dialog, the dashboard
 * or onboarding, or signs out by clearing the stored account and the app-wide token.
 * getAuthentificationToken reads the stored account and gets a Google token off the main thread.
 * It checks that token with the service and passes a Token, or null, to
 * handlePostAuthentificationToken, which subclasses override.
 */
package com.galvarix.casa.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galvarix.casa.CasaApplication;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
import com.galvarix.casa.Utils;
import com.galvarix.casa.models.Configuration;
import com.galvarix.casa.models.Token;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity offering general purpose methods
 */
public abstract class BaseActivity extends ActionBarActivity {
	protected static final String TAG = BaseActivity.class.toString();

	protected BaseActivity mActivity;

	protected ProgressDialog mDialog;

	protected Context mContext;
	
	protected CasaApplication mApp;
	
	protected Token mToken;
	
	protected SharedPreferences mSharedPref;
	
	protected Configuration mConfiguration;

	public BaseActivity getmActivity() {
		return mActivity;
	}

	public void setmActivity(BaseActivity mActivity) {
		this.mActivity = mActivity;
	}

	public ProgressDialog getDialog() {
		return mDialog;
	}

	public void setDialog(ProgressDialog dialog) {
		this.mDialog = dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs first, ahead
		// of any subclass setContentView.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);
		// The self reference lets anonymous background tasks pass the activity to
		// GoogleAuthUtil.getToken.
		this.mActivity = this;
		this.mContext = this;
		this.mApp = CasaApplication.getInstance();
		this.mConfiguration = this.mApp.getConfiguration();
		mDialog = new ProgressDialog(this);		
		
		// This private preferences file holds the account name that getEmailAccount reads and
		// sign-out removes.
		mSharedPref = this.getSharedPreferences(Keys.SHARED_PREFERENCES, Context.MODE_PRIVATE);

		SpannableString s = new SpannableString(this.getTitle());
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Italic.ttf");
		s.setSpan(face, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the about item forces true; every other item does its navigation and then returns
		// whatever the superclass returns.
		boolean result = true;
		String versionName = "v1.3";

		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_about) {
			// show about dialog
			new AlertDialog.Builder(this)
					.setTitle(R.string.action_about)
					.setMessage("Casa William 2015.\r\nVersion: " + versionName)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			result = true;
		} else {
			if (id == R.id.action_dashboard) {
				// go to dashboard intent
				Intent i = new Intent(this, DashboardActivity.class);
				this.startActivity(i);
				// Finishing removes this screen from the back stack, so pressing back does not
				// return to it.
				this.finish();
			} else if (id == R.id.action_help) {
				Intent i = new Intent(this, OnBoardingActivity.class);
				this.startActivity(i);
				this.finish();

			} else if (id == R.id.sign_out) {
				// With ACCOUNT_NAME removed, getEmailAccount returns null, so a later
				// getAuthentificationToken returns a null token without any network call.
				this.mSharedPref.edit().remove(Keys.ACCOUNT_NAME).apply();
				this.mApp.setAccessToken(null);

				Intent i = new Intent(this, LoginActivity.class);
				this.startActivity(i);
				this.finish();			
			}
			result = super.onOptionsItemSelected(item);
		}
		

		return result;
	}

	
	/**
	 * Request code for the consent screen raised by UserRecoverableAuthException; subclasses match
	 * it in onActivityResult.
	 */
	public static final int REQUEST_AUTHORIZATION = 1;
		
	protected void getAuthentificationToken(){
		// The account is read on the calling thread before the task starts; doInBackground uses
		// this captured value, not its params.
		final String email = this.getEmailAccount();
		new AsyncTask <String, Void, Token>() {

			@Override
			protected Token doInBackground(String... params) {
				Token cToken = null;
				Log.d(TAG, "email: "+email);
				// A null account or no connection skips all network work, and the handler receives
				// null.
				if (email != null && isNetworkAvailable()) {
						String scope = "audience:server:client_id:CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com";		
						Log.d(TAG, "getAuthentificationToken: "+scope);
						try {
							//obtention du token google
							String gToken = GoogleAuthUtil.getToken(mActivity, email, scope);
							Log.d(TAG, "Google get Token");
							
							// A Token is built only when the service confirms the account;
							// otherwise cToken stays null.
							boolean accountExist  = isAccountExist(gToken);
							if(accountExist){
								cToken = new Token();
								cToken.setAccess_token(gToken);								
							}
						} catch (UserRecoverableAuthException userAuthEx) {
							userAuthEx.printStackTrace();
							// Starts the consent screen; its result comes back under
							// REQUEST_AUTHORIZATION, while this run still returns null.
							startActivityForResult(userAuthEx.getIntent(),REQUEST_AUTHORIZATION);
						} catch (Exception e) {
							logError(TAG, e);
						}

				}
				return cToken;
			}

			// Returns true only for HTTP 200 with a JSON "status" of 1. For example, 200 with
			// status 0, any non-200 code, or an IO or JSON error all give false.
			private boolean isAccountExist(String gToken) {
				boolean exist = false;
				
				DefaultHttpClient httpClient = CasaApplication.getInstance().getHttpClient();
				
				HttpGet httpGet = new HttpGet(Keys.SERVICE_URL + "/mobile/account/verify_user/");
				try {
					// The Google token itself is sent as the bearer value, with the "JWT " prefix.
					httpGet.setHeader("Authorization", "JWT "+gToken);
					Log.d(TAG, httpGet.toString());
					HttpResponse response = httpClient.execute(httpGet);
					int code = response.getStatusLine().getStatusCode();
					Log.d(TAG, "code: "+code);
					// The body is read before the status code is checked, so it is logged for
					// failed responses too.
					String answer = Utils.inputStreamToString(response.getEntity().getContent()).toString();
					Log.d(TAG, answer);
					if(code == HttpStatus.SC_OK ){
						JSONObject json = new JSONObject(answer);
						int status = json.getInt("status");
						if(status == 1){
							exist = true;
						}						
					}else{
						Log.d(TAG, "User account not exisitng");
					}
					
					
				} catch (IOException e) {
					logError(TAG, e);
				} catch (JSONException e1) {
					logError(TAG, e1);
				}
				
				return exist;
			}

			@Override
			protected void onPostExecute(Token token) {
				super.onPostExecute(token);
				// onPostExecute runs on the main thread, so overrides can update the UI directly.
				handlePostAuthentificationToken(token);
			}
			
			
		}.execute(email);
	}

	protected String getEmailAccount() {
		return this.mSharedPref.getString(Keys.ACCOUNT_NAME, null);
	}

	protected boolean isNetworkAvailable(){
		ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network, for example in airplane mode, this is null and the method
		// returns false.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	protected void logError(String tag, Exception e){
		// Sends the message to logcat, the stack trace to standard error and the exception to
		// Crashlytics.
		Log.e(TAG, String.valueOf(e.getMessage()));
		e.printStackTrace();
		Crashlytics.logException(e);
	}
	
	/**
	 * The default only logs; overrides decide what a token means, and null means the account was
	 * not verified.
	 */
	protected void handlePostAuthentificationToken(Token token) {
		Log.d(TAG, "handlePostAuthentificationToken");
	}
	
	


	@Override
	protected void onResume() {
		super.onResume();
		
		WifiManager wifi = this.mApp.getWifiManager();
		// Checked on every resume, so Wi-Fi is turned back on each time the screen returns while
		// it is off.
		if (!wifi.isWifiEnabled()) {
			// Enable wifi for detecting the t1000
			Log.d(TAG, "Enabling wifi for detecting the t1000");
			wifi.setWifiEnabled(true);
		}
	}

	/**
	 * Hide the dialog if it's visible
	 */
	protected void hideDialog() {
		Log.d(TAG, "Hiding dialog");
		// Checking first makes repeated calls harmless, so both success and failure paths can call
		// this.
		if (this.mDialog.isShowing())
			this.mDialog.dismiss();
	}

	private void createCutomActionBarTitle() {
		// getActionBar returns null when the window has no action bar, and then nothing changes.
		if(this.getActionBar() != null){
			this.getActionBar().setDisplayShowCustomEnabled(true);
			this.getActionBar().setDisplayShowTitleEnabled(false);
			
			final View v = LayoutInflater.from(this).inflate(R.layout.casa_action_bar, null);
			this.getActionBar().setCustomView(v);			
		}


	}
}
