/*
 * Shows the stored user's remaining minutes and plan, and hands the practice and buy-minutes
 * buttons over to the hosting activity. onCreateView inflates the layout and attaches the button
 * listeners only when a user object is in LocalStorage. onResume makes the practice button
 * clickable again and redraws from the stored user. It then redraws once more when User.fetch
 * reports back. updateMinutesView reads the user from storage on every call and does not use a
 * field, so the refresh callback ignores the user it receives and redraws from the stored copy.
 */
package com.quavavex.quavavex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavavex.quavavex.model.User;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class HomeFragment extends BaseFragment {

    View rootView;
    /**
     * Stays null when no user was stored at creation, which is why onResume checks it before use.
     */
    Button practiceButton;


    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // When nothing is stored, the view is returned with no listeners attached, so neither
        // button reacts to taps.
        User u = LocalStorage.loadObject(getActivity(), LocalStorage.USER_SP_KEY, User.class);


        if (u == null) {
            return rootView;
        }
        practiceButton = (Button) rootView.findViewById(R.id.practice_button);
        practiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity returns null once the fragment is detached, and a tap is then
                // ignored; otherwise the host is cast to MainActivity.
                MainActivity a = (MainActivity) getActivity();
                if (a != null) {
                    // Disabled before practicePressed so repeated taps cannot start practice
                    // twice. onResume, or a failed request, makes it clickable again.
                    practiceButton.setClickable(false);
                    a.practicePressed();
                }
            }
        });

        Button buyMoreMinutesButton = (Button) rootView.findViewById(R.id.buy_more_minutes_button);
        buyMoreMinutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener reaches buyMinutes through NavDrawerActivity, a different cast
                // from the one the practice listener uses.
                NavDrawerActivity a = (NavDrawerActivity) getActivity();
                if (a != null) {
                    a.buyMinutes();
                }
            }
        });

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The button is only set up when a user was stored
        if (practiceButton != null) {
            practiceButton.setClickable(true);
        }
        // Draws from the stored user at once, so the labels are filled in while the fetch below is
        // still running.
        updateMinutesView();
        // The callback can arrive after the view is gone; updateMinutesView returns early in that
        // case.
        User.fetch(getActivity(), new User.Callback() {
            @Override
            public void onUserRefresh(User freshUser) {
                updateMinutesView();
            }
        });
    }


    public void updateMinutesView() {

        // Returns when the view has not been created yet or has been destroyed, for example when a
        // fetch finishes after onDestroyView.
        if (getView() == null) {
            return;
        }

        User user = LocalStorage.loadObject(getActivity(), LocalStorage.USER_SP_KEY, User.class);
        if (user == null) {
            return;
        }

        TextView minutesView = (TextView) getView().findViewById(R.id.minutes_view);
        minutesView.setText(String.format(getString(R.string.n_minutes_remaining), user.getMinutes()));

        // Expiration dates are shown in the device's short date style, in its locale and time
        // zone.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());

        TextView subscriptionView = (TextView) getView().findViewById(R.id.subscription_view);

        // Daily and per-week plans show the daily minutes and the balance. Unlimited hides the
        // balance. Any other value shows only the balance.
        switch (user.getPlanType()) {
            // Daily plans
            case User.PLAN_TYPE_DAILY:
            // Falls through from the daily case, so per-week plans get the same text and
            // visibility.
            case User.PLAN_TYPE_PER_WEEK:
                subscriptionView.setVisibility(View.VISIBLE);
                minutesView.setVisibility(View.VISIBLE);
                // The renewing and until strings take the same arguments, minutes per day and then
                // the formatted expiration date, so only the wording changes.
                if (user.getPlanWillRenew()) {
                    subscriptionView.setText(
                            String.format(getString(R.string.daily_plan_renewing),
                                    user.getPlanMinutesPerDay(),
                                    df.format(user.getPlanExpiration())));
                } else {
                    subscriptionView.setText(
                            String.format(getString(R.string.daily_plan_until),
                                    user.getPlanMinutesPerDay(),
                                    df.format(user.getPlanExpiration())));
                }
                break;

            // Unlimited plan
            case User.PLAN_TYPE_UNLIMITED:
                subscriptionView.setVisibility(View.VISIBLE);
                minutesView.setVisibility(View.GONE);
                if (user.getPlanWillRenew()) {
                    // Only the expiration date is substituted, because an unlimited plan has no
                    // minute count to show.
                    subscriptionView.setText(
                            String.format(getString(R.string.unlimited_renewing),
                                    df.format(user.getPlanExpiration())));
                } else {
                    subscriptionView.setText(
                            String.format(getString(R.string.unlimited_until),
                                    df.format(user.getPlanExpiration())));
                }
                break;

            default:
                subscriptionView.setVisibility(View.GONE);
                minutesView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
