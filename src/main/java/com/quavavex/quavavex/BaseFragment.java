/*
 * Base fragment that keeps its attaching Activity as its context and gets a Mixpanel instance in
 * onAttach, reports start and stop to New Relic's ApplicationStateMonitor, rebuilds the host's
 * options menu and sends a Google Analytics screen hit in onStart, and raises isRunning and
 * reports Facebook app activation on resume, lowering the flag on pause.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class BaseFragment extends Fragment implements TraceFieldInterface {
  // tracking
  protected boolean isRunning;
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
    // Called before super.onStart, while activityStopped runs after super.onStop, so the monitor's
    // two calls bracket the fragment's whole started period.
    ApplicationStateMonitor.getInstance().activityStarted();
    super.onStart();

    // Makes the host rebuild its options menu now that this fragment is started.
    getActivity().invalidateOptionsMenu()
        ;
    // tracking
    Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.app_tracker);
    t.setScreenName(this.getClass().getName());
    t.send(new HitBuilders.AppViewBuilder().build());

  }

  @Override
  public void onResume() {
    super.onResume();
    isRunning = true;
    AppEventsLogger.activateApp(getActivity(), getString(R.string.fb_app_id));
  }

  @Override
  public void onPause() {
    super.onPause();
    isRunning = false;
  }

  /**
   * Returns null until onAttach has run, since the field is set only there.
   */
  public Context getContext() {
    return context;
  }

  @Override
  public void onStop() {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }

  // required by TraceFieldInterface; no trace is kept here
  @Override
  public void _nr_setTrace(Trace trace) {
  }
}
