package com.galvarix.casa.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One onboarding page: shows the layout whose id is given in the "viewID" argument.
 */
public class StepFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(getArguments().getInt("viewID"), container, false);
  }
}
