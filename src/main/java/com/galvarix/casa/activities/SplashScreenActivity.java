/*
 * Shows a full-screen splash with the version text, then after SPLASH_TIME_OUT milliseconds routes
 * the user. A finished onboarding leads to token retrieval, and otherwise OnBoardingActivity
 * opens. The overridden handlePostAuthentificationToken sends a null token to LoginActivity, and
 * otherwise stores the token in CasaApplication and opens TermsActivity. onDestroy drops the
 * pending delayed post, so a splash closed early does not start a later screen.
 */
package com.galvarix.casa.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galvarix.casa.CasaApplication;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;
import com.galvarix.casa.models.Token;

/**
 * Splash screen.
 * 
 *
 */
public class SplashScreenActivity extends BaseActivity {
  
  protected static final String TAG = SplashScreenActivity.class.toString();
  /**
   * 3000 ms, so the splash stays about three seconds before routing.
   */
  private static int SPLASH_TIME_OUT = 3000;
  private Handler mHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Crashlytics.start(this);
    Log.i(TAG, "Version number: v1.3");
    // Window features must be requested before any content is set, so this comes before
    // super.onCreate and setContentView.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    super.onCreate(savedInstanceState);
    // Older versions use the window fullscreen flag. From Jelly Bean on, the system UI flag is
    // used and the action bar is also hidden.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
    }
    setContentView(R.layout.activity_splash_screen);
    TextView buildName = (TextView) findViewById(R.id.version_info);
    buildName.setText("v1.3");
    super.onStart();

    /* Leave the splash screen after SPLASH_TIME_OUT milliseconds,
     * either to the onboarding or to authentication, unless it was closed before. */
    mHandler = new Handler();
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // PREF_BOARDING is set to true by OnBoardingActivity's button, so only the first launch
        // shows onboarding.
        boolean boardingDone = mSharedPref.getBoolean(
            Keys.PREF_BOARDING, false);
        if (boardingDone) {
          getAuthentificationToken();
        } else {
          Intent i = new Intent(SplashScreenActivity.this, OnBoardingActivity.class);
          startActivity(i);
          finish();
        }
      }
    }, SPLASH_TIME_OUT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Passing null removes every pending callback and message on this handler, including the
    // delayed routing runnable.
    mHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void handlePostAuthentificationToken(Token token) {
    Log.d(TAG, "Handle Post Authentification");
    mToken = token; 
    if (mToken == null) {
      Intent i = new Intent(this, LoginActivity.class);
      startActivity(i);
      finish();
    } else {
      CasaApplication.getInstance().setAccessToken(mToken);
      Intent i = new Intent(this, TermsActivity.class);
      startActivity(i);
      finish();
    }
  }
}
