/*
 * ListFragment base with the same attach-time context and Mixpanel setup, menu rebuild and Google
 * Analytics screen hit on start, but no running flag, Facebook activation or New Relic reporting.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class BaseListFragment extends ListFragment {
  // tracking
  protected MixpanelAPI mixpanel;

  // context for this fragment
  private Context context = null;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    context = activity;
    mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
  }

  @Override
  public void onStart() {
    super.onStart();
    getActivity().invalidateOptionsMenu();

    // tracking
    Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.app_tracker);
    // The name comes from the runtime subclass, so each list screen is tracked separately.
    t.setScreenName(this.getClass().getName());
    t.send(new HitBuilders.AppViewBuilder().build());
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Null before onAttach.
   */
  public Context getContext() {
    return context;
  }
}
