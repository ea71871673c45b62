/*
 * Checks the app's start under Robolectric. A splash screen opened from the launcher intent and
 * left with Back starts nothing. A second splash screen, left open, shows the version and, once
 * the main looper has idled three seconds, opens onboarding.
 */
package com.galvarix.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.galvarix.casa.activities.OnBoardingActivity;
import com.galvarix.casa.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@Test
	public void launcherShowsVersionThenOnboardingOnFirstRun() throws Exception {
		CasaApplication app = (CasaApplication) RuntimeEnvironment.getApplication();
		assertSame(app, CasaApplication.getInstance());
		// Both runs start from the package's launcher intent, as a tap on the app icon would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Left with Back before its time is up, the splash screen opens nothing.
		ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// Idling three seconds of main-looper time lets any delayed task run, so the null check
		// below can catch a late start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(left.get()).getNextStartedActivity());

		SplashScreenActivity splash = StandIns.open(launch);
		assertNull(splash.getSupportActionBar());
		assertEquals("v1.3", ((TextView) splash.findViewById(R.id.version_info)).getText().toString());

		// The same three-second idle, now with the activity still alive, must lead to onboarding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(OnBoardingActivity.class,
				StandIns.next(splash).getClass());
	}
}
