package com.galvarix.casa.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.galvarix.casa.Keys;
import com.galvarix.casa.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Onboarding screens shown as pages with a page indicator.
 *
 */
public class OnBoardingActivity extends BaseActivity {
  private PageIndicator mIndicator;
  private Button button;
  private ViewPager mPager;
  private PagerAdapter mPagerAdapter;
  /**
   * The page count; the position 4 check and RemindTask's page > 4 bound both assume five pages.
   */
  private static int NUM_ITEMS = 5;
  Timer timer;
  /**
   * The next page for the timer to show; it starts at 1 because page 0 is already on screen.
   */
  int page = 1;
  private int mCurrentTabPosition = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_on_boarding);

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    // Instantiate a ViewPager and a PagerAdapter.
    mPager = (ViewPager) findViewById(R.id.boarding_pager);
    // With five pages, a limit of 5 keeps every page alive while swiping.
    mPager.setOffscreenPageLimit(NUM_ITEMS);
    mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
    mPager.setAdapter(mPagerAdapter);
    // catch event.
    mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    mIndicator.setViewPager(mPager);
    // Page changes are observed through the indicator, which is bound to the pager above.
    mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        Log.d(TAG, " page change - " + position);
        mCurrentTabPosition = position;
        // button is assigned further down in onCreate, so this callback relies on no page change
        // happening before that.
        if (position == 4) {
          button.setText(R.string.go);
        } else {
          button.setText(R.string.skip);
        }
      }
    });

    boolean boardingDone = false;
    if (boardingDone) {
      Intent i = new Intent(this, LoginActivity.class);
      startActivity(i);
      finish();
    }
    button = (Button) findViewById(R.id.boarding_next);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        // The flag is read before it is written: the first tap goes to login, and later taps go
        // straight to thermostat detection.
        boolean alreadyLogin = mSharedPref.getBoolean(Keys.PREF_BOARDING,
            false);
        editor.putBoolean(Keys.PREF_BOARDING, true);
        editor.commit();
        Intent i = new Intent(mActivity, ThermostatDetectionActivity.class);
        if (!alreadyLogin) {
          i = new Intent(mActivity, LoginActivity.class);
        }
        startActivity(i);
        finish();
      }
    });
    pageSwitcher(3);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  public void pageSwitcher(int seconds) {
    timer = new Timer(); // At this line a new Thread will be created
    // The period is in milliseconds, for example 3 seconds gives 3000 ms; the first tick runs
    // after one period on the Timer's own thread, so page 0 stays on screen that long.
    timer.scheduleAtFixedRate(new RemindTask(), seconds * 1000,
        seconds * 1000); // period in milliseconds
  }

  // Adapter supplying one step fragment per onboarding page.
  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    public ScreenSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      StepFragment stepFragment = null;
      switch (position) {
        case 0:
          stepFragment = getStepFragment(R.layout.fragment_on_boarding_step_1);
          break;
        case 1:
          stepFragment = getStepFragment(R.layout.fragment_on_boarding_step_2);
          break;
        case 2:
          stepFragment = getStepFragment(R.layout.fragment_on_boarding_step_3);
          break;
        case 3:
          stepFragment = getStepFragment(R.layout.fragment_on_boarding_step_4);
          break;
        case 4:
          stepFragment = getStepFragment(R.layout.fragment_on_boarding_step_5);
          break;
      }
      // Positions outside 0-4 return null; getCount keeps the pager within that range.
      return stepFragment;
    }

    private StepFragment getStepFragment(int id) {
      StepFragment stepFragment = new StepFragment();
      Bundle args = new Bundle();
      args.putInt("viewID", id);
      stepFragment.setArguments(args);
      return stepFragment;
    }

    @Override
    public int getCount() {
      return NUM_ITEMS;
    }
  }

  /**
   * Going through the tab.
   */
  class RemindTask extends TimerTask {
    public void run() {
      /* As this is not the UI thread, so we are creating 
       * a runOnUiThread() to avoid Exception in Android. */
      runOnUiThread(new Runnable() {
        public void run() {
          // Ticks show pages 1 to 4, and the fifth tick cancels the timer.
          if (page > 4) { // the number of pages is 5
            timer.cancel();
          } else {
            mPager.setCurrentItem(page++);
          }
        }
      });
    }
  }
}
