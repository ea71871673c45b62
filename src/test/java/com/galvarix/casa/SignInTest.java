/*
 * Robolectric tests for the sign-in path: splash routing, the onboarding pager, the account picker
 * and sign-up, the terms screen, and the overflow menu. Each test calls StandIns.start, so HTTP
 * calls go to the local server. Screens open through StandIns.open and are followed with
 * StandIns.next, which fails if the screen started nothing. Shared preferences carry the state
 * between screens: PREF_BOARDING, ACCOUNT_NAME, PREF_TERMS and PREFS_DASHBOARD_ON.
 */
package com.galvarix.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.galvarix.casa.activities.DashboardActivity;
import com.galvarix.casa.activities.LoginActivity;
import com.galvarix.casa.activities.OnBoardingActivity;
import com.galvarix.casa.activities.SplashScreenActivity;
import com.galvarix.casa.activities.TermsActivity;
import com.galvarix.casa.activities.ThermostatDetectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private CasaApplication app;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		app = (CasaApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Marks onboarding done, opens the splash, moves the main looper's clock 3 s ahead so its
	 * delayed routing runs, and returns the screen the splash started.
	 */
	private Activity splashAfterOnboarding() throws Exception {
		StandIns.prefs().edit().putBoolean(Keys.PREF_BOARDING, true).commit();
		SplashScreenActivity splash = StandIns.open(new Intent(app, SplashScreenActivity.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return StandIns.next(splash);
	}

	@Test
	public void splashSendsVerifiedAccountToTerms() throws Exception {
		// The account is signed up at the server and then stored as the current account name.
		StandIns.signUp(app, "ada@example.com");
		StandIns.prefs().edit().putString(Keys.ACCOUNT_NAME, "ada@example.com").commit();

		assertTrue(splashAfterOnboarding() instanceof TermsActivity);
		// A known account leaves a token on the application.
		assertNotNull(app.getAccessToken().getAccess_token());
	}

	@Test
	public void splashSendsMissingOrUnknownAccountToLogin() throws Exception {
		// First no account name is stored, then one that was never signed up; both go to login and
		// no token is set.
		assertTrue(splashAfterOnboarding() instanceof LoginActivity);

		StandIns.prefs().edit().putString(Keys.ACCOUNT_NAME, "nobody@example.com").commit();
		assertTrue(splashAfterOnboarding() instanceof LoginActivity);
		assertNull(app.getAccessToken());
	}

	@Test
	public void onboardingMovesOnAndItsButtonLeadsToLoginThenDetection() throws Exception {
		OnBoardingActivity boarding = StandIns.open(new Intent(app, OnBoardingActivity.class));
		ViewPager pager = (ViewPager) boarding.findViewById(R.id.boarding_pager);
		Button button = (Button) boarding.findViewById(R.id.boarding_next);
		// The pager holds five pages, the last at index 4.
		assertEquals(5, pager.getAdapter().getCount());
		assertNull(boarding.getSupportActionBar());
		// Real sleeps are used here. Page 0 must still show after 2500 ms, and the loop then
		// allows up to 40 polls of 50 ms, so the move to page 1 has to come between 2.5 s and
		// about 4.5 s after opening.
		Thread.sleep(2500);
		StandIns.idle();
		assertEquals("the welcome page stays for 3 s", 0, pager.getCurrentItem());
		for (int i = 0; i < 40 && pager.getCurrentItem() == 0; i++) {
			Thread.sleep(50);
			StandIns.idle();
		}
		assertEquals("the page switcher moves the pages on", 1, pager.getCurrentItem());
		// The button reads skip before the last page and go on it.
		assertEquals(app.getString(R.string.skip), button.getText().toString());
		pager.setCurrentItem(4);
		assertEquals(app.getString(R.string.go), button.getText().toString());

		button.performClick();
		// Go saves PREF_BOARDING and leads to login.
		assertTrue(StandIns.prefs().getBoolean(Keys.PREF_BOARDING, false));
		assertTrue(StandIns.next(boarding) instanceof LoginActivity);

		// With PREF_BOARDING already set, the same button on a new onboarding screen leads to
		// detection instead.
		OnBoardingActivity again = StandIns.open(new Intent(app, OnBoardingActivity.class));
		again.findViewById(R.id.boarding_next).performClick();
		assertTrue(StandIns.next(again) instanceof ThermostatDetectionActivity);
	}

	/**
	 * Clicks sign-in, takes the picker intent, feeds back the given result code and account name,
	 * then idles so the sign-in work finishes.
	 */
	private LoginActivity pickAccount(int resultCode, String account) throws Exception {
		LoginActivity login = StandIns.open(new Intent(app, LoginActivity.class));
		assertNull(login.getSupportActionBar());
		login.findViewById(R.id.sign_in_button).performClick();
		Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
		// Also removes the picker from the plain started-activity queue, so later reads of it see
		// only what the result started.
		shadowOf(login).getNextStartedActivity();
		// The picker must be Android's account chooser limited to Google accounts.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
				false, null, null, null, null).getComponent(), picker.getComponent());
		shadowOf(login).receiveResult(picker, resultCode,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		StandIns.idle();
		return login;
	}

	@Test
	public void loginSignsUpVerifiesAndOpensTerms() throws Exception {
		// A picked account is stored, receives a token and leads to terms.
		LoginActivity login = pickAccount(Activity.RESULT_OK, "grace@example.com");

		assertEquals("grace@example.com", StandIns.prefs().getString(Keys.ACCOUNT_NAME, null));
		assertNotNull(app.getAccessToken());
		assertTrue(StandIns.next(login) instanceof TermsActivity);
	}

	@Test
	public void loginShowsWhyWithoutAccountNetworkOrServer() throws Exception {
		// A cancelled pick shows why and starts nothing.
		LoginActivity login = pickAccount(Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.authentication_problem_account_needed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the active network disconnected, sign-in stops before reaching the server: it
		// stores nothing, sets no token and does not leave the progress dialog up.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		login = pickAccount(Activity.RESULT_OK, "offline@example.com");
		assertEquals(app.getString(R.string.connect_to_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(login.getDialog().isShowing());
		assertNull(StandIns.prefs().getString(Keys.ACCOUNT_NAME, null));
		assertNull(app.getAccessToken());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Connected again but with the server off, the failure is sign_in_failed; the server is
		// restarted on the same port afterwards.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		login = StandIns.whileOff(true, () -> pickAccount(Activity.RESULT_OK, "late@example.com"));
		assertEquals(app.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(login.getDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void termsAcceptedOpenDetectionThenForwardToDashboardOnceItWasOpened() throws Exception {
		TermsActivity terms = StandIns.open(new Intent(app, TermsActivity.class));
		// Terms shows its action bar and a non-empty text.
		assertTrue(terms.getSupportActionBar().isShowing());
		assertTrue(((TextView) terms.findViewById(R.id.termsText)).getText().length() > 0);
		// Accepting stores PREF_TERMS and opens detection.
		terms.findViewById(R.id.accept_button).performClick();
		assertTrue(StandIns.prefs().getBoolean(Keys.PREF_TERMS, false));
		assertTrue(StandIns.next(terms) instanceof ThermostatDetectionActivity);

		terms = StandIns.open(new Intent(app, TermsActivity.class));
		// Once accepted, terms finishes itself and forwards to detection.
		assertTrue(terms.isFinishing());
		assertTrue(StandIns.next(terms) instanceof ThermostatDetectionActivity);

		// Opening the dashboard sets PREFS_DASHBOARD_ON, and from then on terms forwards there
		// instead.
		shadowOf(terms).clickMenuItem(R.id.action_dashboard);
		assertTrue(StandIns.next(terms) instanceof DashboardActivity);
		assertTrue(StandIns.prefs().getBoolean(Keys.PREFS_DASHBOARD_ON, false));
		terms = StandIns.open(new Intent(app, TermsActivity.class));
		assertTrue(StandIns.next(terms) instanceof DashboardActivity);
	}

	@Test
	public void menuShowsAboutOpensHelpAndSignsOut() throws Exception {
		// An account name and a Token are set so sign-out has something to clear.
		StandIns.prefs().edit().putString(Keys.ACCOUNT_NAME, "ada@example.com").commit();
		app.setAccessToken(new com.galvarix.casa.models.Token());
		DashboardActivity screen = StandIns.open(new Intent(app, DashboardActivity.class));

		shadowOf(screen).clickMenuItem(R.id.action_about);
		// About shows a dialog and leaves the screen open.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("v1.3"));
		assertFalse(screen.isFinishing());

		shadowOf(screen).clickMenuItem(R.id.action_help);
		// Help reopens onboarding.
		assertTrue(StandIns.next(screen) instanceof OnBoardingActivity);

		screen = StandIns.open(new Intent(app, DashboardActivity.class));
		// Sign-out clears the account name and token and opens login.
		shadowOf(screen).clickMenuItem(R.id.sign_out);
		assertNull(StandIns.prefs().getString(Keys.ACCOUNT_NAME, null));
		assertNull(app.getAccessToken());
		assertTrue(StandIns.next(screen) instanceof LoginActivity);
	}
}
