/*
 * Runs Google sign-in as two background steps that share the account saved in preferences. The
 * sign-in button checks Play Services and opens the account picker. googleSignUp saves the chosen
 * account, gets a one-time code for it, posts the code to the sign-up endpoint and builds a Token
 * from the returned access_token. handlePostSignUp then starts the inherited
 * getAuthentificationToken, which reads the same saved account and verifies it. A verified token
 * is stored app-wide and the terms screen opens. The progress dialog shown at sign-up stays up
 * across both steps until the final handler or onStop hides it.
 */
package com.galvarix.casa.activities;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.galvarix.casa.CasaApplication;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
import com.galvarix.casa.Utils;
import com.galvarix.casa.models.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * This hides the base TAG only for code in this class; inherited methods still log under
	 * BaseActivity's tag.
	 */
	protected static final String TAG = LoginActivity.class.toString();

	/**
	 * Differs from REQUEST_AUTHORIZATION (1), so onActivityResult can tell picker results from
	 * consent results.
	 */
	private static final int PICK_ACCOUNT = 2000;
	/**
	 * Kept so onStop can cancel it; the field stays set after the task finishes.
	 */
	private AsyncTask<String, Void, Token> signupTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null){
			actionBar.hide();
		}
		
		// action
		SignInButton signInButton = (SignInButton)this.findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				getUserAccount();
			}
		});
	}


	@Override
	protected void logError(String tag, Exception e) {
		// Unlike the base version, this logs under the given tag and prints no stack trace.
		Log.e(tag, String.valueOf(e.getMessage()));
		Crashlytics.logException(e);
	}


	/**
	 * Second step of login. Only a verified, non-null token is stored app-wide and leads to the
	 * terms screen. On null the user stays here and is told that sign-in failed.
	 */
	@Override
	protected void handlePostAuthentificationToken(Token token){
		Log.d(TAG, " handlePostAuthentificationToken: "+token);
		mToken  = token;
		// The dialog is hidden first, so it closes on both success and failure.
		this.hideDialog();
		if(mToken != null){
			// Stored on the application so other screens can read it; sign-out in BaseActivity
			// sets it back to null.
			CasaApplication.getInstance().setAccessToken(mToken);
			this.displayTerms();			
		} else {
			Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Display the terms of service activity
	 */
	private void displayTerms(){
		Intent i = new Intent(this, TermsActivity.class);
		this.startActivity(i);
		// Finishing means pressing back on the terms screen does not return to login.
		this.finish();		
	}

	protected void getUserAccount() {
		// Only SUCCESS opens the picker; for any other result, such as missing or outdated Play
		// Services, the click does nothing.
		int rc = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (rc) {
		case ConnectionResult.SUCCESS:
			// The picker lists only accounts of type "com.google".
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			startActivityForResult(intent, PICK_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "On Activity Result: "+requestCode+"  :  "+resultCode);
		// A cancelled picker shows a toast; RESULT_OK starts sign-up; any other result is ignored.
		if (requestCode == PICK_ACCOUNT) {
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.authentication_problem_account_needed, Toast.LENGTH_LONG).show();
				
			}else
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the account name is read from the KEY_ACCOUNT_NAME extra, so data
				// must carry extras.
				final String emailAccount = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				Log.d(TAG, "Selected account: " + emailAccount);
				this.googleSignUp(emailAccount);
			}
		}
		// Both background steps ask for consent under this code. On RESULT_OK only verification
		// reruns, using the account saved by googleSignUp, whichever step asked.
		if(requestCode == REQUEST_AUTHORIZATION){
			if(resultCode == RESULT_OK){
				getAuthentificationToken();
			}
			if(resultCode == RESULT_CANCELED){
				Toast.makeText(this, R.string.authentication_problem_account_needed , Toast.LENGTH_LONG).show();
			}
		}
	}

	private void googleSignUp(String emailAccount) {
		// The dialog is shown before the checks, so the offline branch and the empty-email branch
		// each hide it again.
		this.mDialog.setMessage("Connecting");
		this.mDialog.show();

		if (isNetworkAvailable()) {
			final String email = emailAccount;

			// Saved before any network call, because getAuthentificationToken later reads the
			// account from preferences, not from this method.
			mSharedPref.edit().putString(Keys.ACCOUNT_NAME, email).apply();

			if(email != null && email.length() > 0){
                signupTask = new AsyncTask<String, Void, Token>() {
					@Override
					protected Token doInBackground(String... params) {
						Token cToken = null;
                        String oneTimeAccessToken = null;
						Log.d(TAG, "Auth: "+email);
						try {
							// This scope, with a server client id, asks GoogleAuthUtil for a
							// one-time code meant for the server rather than an ordinary access
							// token.
							String scope = "oauth2:server:client_id:CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com:api_scope:https://www.googleapis.com/auth/plus.login";							
                            Log.d(TAG, scope + " --  " + email);
							oneTimeAccessToken = GoogleAuthUtil.getToken(mActivity, email, scope);
                            Log.d(TAG, "Doing the signup");

							if (oneTimeAccessToken != null) {
                                HttpClient httpclient = CasaApplication.getInstance().getHttpClient();
                                HttpPost httpPost = new HttpPost(Keys.SERVICE_URL + "/mobile/account/sign_up/");
                                // The form body holds a single "code" field carrying the one-time
                                // code.
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                nameValuePairs.add(new BasicNameValuePair("code", oneTimeAccessToken));

                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                HttpResponse response = httpclient.execute(httpPost);

                                // The body is parsed whatever the status code is; a missing
                                // "token" object or "access_token" throws JSONException, which is
                                // caught, and null is returned.
                                String answer = Utils.inputStreamToString(response.getEntity().getContent()).toString();
                                Log.v(TAG, "Sign up answer received");
                                JSONObject json = new JSONObject(answer);
                                JSONObject tokenJSON = json.getJSONObject("token");
                                String access_token = tokenJSON.getString("access_token");

                                if (access_token != null) {
                                    Log.v(TAG, "Access token received");
                                }
                                cToken = new Token();
                                GoogleAuthUtil.invalidateToken(mActivity, access_token);
                                cToken.setAccess_token(access_token);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e1) {
							e1.printStackTrace();
						} catch (UserRecoverableAuthException e2) {
							// The consent screen opens from the background thread and the task
							// returns null. handlePostSignUp then passes null on, so the user gets
							// the sign-in-failed toast until consent returns.
							startActivityForResult(e2.getIntent(), REQUEST_AUTHORIZATION);
						} catch (GoogleAuthException authEx) {
							authEx.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
                            // Runs on every path that obtained a code, success or failure, so
                            // GoogleAuthUtil's cached code is cleared and the next getToken
                            // fetches a new one.
                            if (oneTimeAccessToken != null) {
                                GoogleAuthUtil.invalidateToken(mActivity, oneTimeAccessToken);
                            }

                        }

                        return cToken;
					}

					@Override
					protected void onPostExecute(Token token) {
						super.onPostExecute(token);
						Log.d(TAG, "On post execute");
						// Runs on the main thread, which the dialog and toast calls further down
						// the chain require.
						handlePostSignUp(token);
					}
					
					

					@Override
					protected void onPreExecute() {
						// The dialog is already showing; only its message changes, to the
						// localized string.
						LoginActivity.this.mDialog.setMessage(getString(R.string.connecting));
						LoginActivity.this.mDialog.show();
						
					}

					
				}.execute(email);				
			}
			else{
				Log.d(TAG, "Email was empty?");
				this.hideDialog();
			}


		} else {
			// Offline, no account is saved and no task starts; only the toast tells the user.
			Log.w(TAG, "No internet connection");
			this.hideDialog();
			Toast.makeText(this, R.string.connect_to_internet, Toast.LENGTH_LONG).show();
		}

	}

	
	/**
	 * A non-null sign-up token only triggers verification. mToken is overwritten by the
	 * verification result. A failed sign-up is handled as a failed verification.
	 */
	private void handlePostSignUp(Token token) {
		Log.d(TAG, "Post SignUp: "+token);
		mToken = token;
		if(mToken != null){
			this.getAuthentificationToken();
		} else {
			this.handlePostAuthentificationToken(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled AsyncTask skips onPostExecute, so a sign-up cut short by stopping the
		// activity never reaches handlePostSignUp: its dialog is hidden here, and the user can sign
		// in again.
		if(signupTask != null) {
			// cancel(true) also interrupts the background thread if it is mid-request.
			signupTask.cancel(true);
			this.hideDialog();
		}
	}
}
