/*
 * Base activity that hangs analytics on lifecycle steps: onCreate gets a Mixpanel instance,
 * onStart sends a Google Analytics screen hit, onResume raises isRunning and reports app
 * activation to Facebook's event logger, onPause lowers it, and onDestroy flushes Mixpanel. The
 * Home/Up item finishes the activity.
 */
package com.quavavex.quavavex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class BaseActivity extends AppCompatActivity {

  /**
   * Volatile, so other threads read the latest value; it is true only between onResume and
   * onPause.
   */
  protected volatile boolean isRunning;
  protected MixpanelAPI mixpanel;

  // tracking
  protected Tracker t;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
    GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
    // The runtime class name is used, so each subclass reports under its own fully qualified name.
    t.setScreenName(this.getClass().getName());
    t.send(new HitBuilders.AppViewBuilder().build());

  }

  @Override
  protected void onResume() {
    super.onResume();
    isRunning = true;
    AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
  }

  @Override
  protected void onPause() {
    super.onPause();
    isRunning = false;
  }

  @Override
  protected void onDestroy() {
    // Runs before super.onDestroy so queued events are sent; it relies on onCreate having set
    // mixpanel.
    mixpanel.flush();
    super.onDestroy();
  }
}
