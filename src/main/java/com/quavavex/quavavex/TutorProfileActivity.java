/*
 * Shows a tutor's profile. The tutor arrives as JSON in the intent, sets the toolbar title to the
 * username, and is passed on with the topics mode and reservation extras to a
 * TutorProfileFragment. Later screens are pushed with pushFragmentAndTitle, which stores the
 * current toolbar title as the back stack entry's name. Back and Up pop one entry and restore that
 * title, and fall back to default handling when the stack is empty.
 */
package com.quavavex.quavavex;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quavavex.quavavex.model.Tutor;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

public class TutorProfileActivity extends BaseActivity {
    public static final String EXTRA_TUTOR = "tutor";
    public static final String EXTRA_TOPICS_MODE = "topicsmode";
    private Tutor tutor;
    public static final int RESULT_PRACTICE_PRESSED = 1;
    public static final int BUY_MINUTES_PRESSED = 2;
    public static final int MESSAGE_PRESSED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String tutorJson = getIntent().getStringExtra(EXTRA_TUTOR);
        tutor = new Gson().fromJson(tutorJson, Tutor.class);
        getSupportActionBar().setTitle(tutor.getUsername());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TutorProfileFragment tutorProfileFragment = new TutorProfileFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TUTOR, tutorJson);
        // Missing extras become false and 0, so the fragment always receives every argument.
        args.putBoolean(EXTRA_TOPICS_MODE, getIntent().getBooleanExtra(EXTRA_TOPICS_MODE, false));
        args.putInt(TutorProfileFragment.EXTRA_RESERVATION_DURATION,
                getIntent().getIntExtra(TutorProfileFragment.EXTRA_RESERVATION_DURATION, 0));
        args.putLong(TutorProfileFragment.EXTRA_RESERVATION_START_TIME,
                getIntent().getLongExtra(TutorProfileFragment.EXTRA_RESERVATION_START_TIME, 0));
        tutorProfileFragment.setArguments(args);
        // On recreation the fragment manager restores the fragment that is already there, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, tutorProfileFragment)
                    .commit();
        }
        mixpanel.trackMap("Tutor Profile Shown", ImmutableMap.of("tutorName", tutor.getUsername()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up pops a pushed screen first; with nothing to pop it goes on to default handling.
        if (id == android.R.id.home && tryToPopTitledFragmentStack(this)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!tryToPopTitledFragmentStack(this)) {
            super.onBackPressed();
        }
    }

    /**
     * The back stack entry is named with the title from before the change, which is the title to
     * restore when the entry is popped. A title of 0 keeps the current one.
     */
    static void pushFragmentAndTitle(BaseActivity activity, Fragment fragment, int title) {
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(activity.getSupportActionBar().getTitle().toString())
                .commit();
        if (title != 0) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Restores the title stored with the top entry, if it has one, and asks the manager to pop
     * that entry. popBackStack is asynchronous, so the fragment changes after this returns.
     * Returns false only when the stack is empty.
     */
    public static boolean tryToPopTitledFragmentStack(BaseActivity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        boolean popped = false;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String title = fragmentManager.
                    getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).
                    getName();
            if (title != null) {
                activity.getSupportActionBar().setTitle(title);
            }
            fragmentManager.popBackStack();
            popped = true;
        }
        return popped;
    }
}
