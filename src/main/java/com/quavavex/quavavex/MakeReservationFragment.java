package com.quavavex.quavavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.model.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Picks a start time between the arguments reservable_begin and reservable_end (epoch ms) and a
 * length. With a "tutor" argument (JSON) it reserves that tutor; without one it lists the tutors
 * free then, and a tutor's profile in reservation mode makes the reservation.
 */
public class MakeReservationFragment extends BaseFragment {
    static final long STEP_MILLIS = 15 * DateUtils.MINUTE_IN_MILLIS;
    static final int[] LENGTHS = {15, 30, 60};

    private final List<Long> startTimes = new ArrayList<>();
    private Spinner startSpinner;
    private Spinner lengthSpinner;
    private ArrayAdapter<Tutor> tutorsAdapter;
    private Tutor tutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_make_reservation, container, false);
        Bundle args = getArguments();
        if (args.containsKey("tutor")) {
            tutor = Tutor.fromJson(args.getString("tutor"));
        }

        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        List<String> startLabels = new ArrayList<>();
        for (long time = args.getLong("reservable_begin"); time < args.getLong("reservable_end"); time += STEP_MILLIS) {
            startTimes.add(time);
            startLabels.add(format.format(new Date(time)));
        }
        startSpinner = (Spinner) view.findViewById(R.id.start_time);
        startSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, startLabels));

        List<String> lengthLabels = new ArrayList<>();
        for (int length : LENGTHS) {
            lengthLabels.add(getString(R.string.n_minutes, length));
        }
        lengthSpinner = (Spinner) view.findViewById(R.id.length);
        lengthSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, lengthLabels));

        tutorsAdapter = new ArrayAdapter<Tutor>(getContext(), R.layout.view_tutor_row) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.view_tutor_row, parent, false);
                }
                return TutorRowView.getView(getContext(), row, getItem(position));
            }
        };
        ListView tutorsList = (ListView) view.findViewById(android.R.id.list);
        tutorsList.setAdapter(tutorsAdapter);
        tutorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Intent intent = new Intent(getActivity(), TutorProfileActivity.class);
                intent.putExtra(TutorProfileActivity.EXTRA_TUTOR, tutorsAdapter.getItem(position).asJson());
                intent.putExtra(TutorProfileFragment.EXTRA_RESERVATION_DURATION, getMinutes());
                intent.putExtra(TutorProfileFragment.EXTRA_RESERVATION_START_TIME, getStartTime());
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_TUTOR_PROFILE);
            }
        });

        Button button = (Button) view.findViewById(R.id.reserve_button);
        button.setText(tutor == null ? R.string.find_tutors : R.string.reserve_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tutor == null) {
                    loadTutors();
                } else {
                    confirm(MakeReservationFragment.this, tutor, getMinutes(), getStartTime(), "schedule-android");
                }
            }
        });
        return view;
    }

    private int getMinutes() {
        return LENGTHS[lengthSpinner.getSelectedItemPosition()];
    }

    private long getStartTime() {
        return startTimes.get(startSpinner.getSelectedItemPosition());
    }

    /**
     * The backend takes this start time in seconds.
     */
    private void loadTutors() {
        User user = User.get(getContext());
        QuavavexClient.getClient().getReservableTutors(user.getUserId(), user.getSessionToken(),
                getString(R.string.language_code), Locale.getDefault().getLanguage(),
                (int) (getStartTime() / 1000), getMinutes(), new Callback<QuavavexClient.GetReservableTutorsResponse>() {
                    @Override
                    public void success(QuavavexClient.GetReservableTutorsResponse tutorsResponse, Response response) {
                        tutorsAdapter.clear();
                        tutorsAdapter.addAll(tutorsResponse.getTutors());
                        if (tutorsResponse.getTutors().isEmpty() && getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.no_tutors_available, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reserves the tutor. On success the student is told, and the screen goes back: to the
     * profile the reservation was started from, or out of the profile in reservation mode to the
     * reservations list.
     */
    public static void confirm(Fragment fragment, Tutor tutor, int minutes, long startTime, String source) {
        final Activity activity = fragment.getActivity();
        User user = User.get(activity);
        QuavavexClient.ReserveSessionData data = new QuavavexClient.ReserveSessionData(user.getUserId(),
                user.getSessionToken(), activity.getString(R.string.language_code), tutor.getUserId(),
                startTime, minutes, source);
        QuavavexClient.getClient().reserveSession(data, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Toast.makeText(activity, R.string.reservation_made, Toast.LENGTH_LONG).show();
                if (!TutorProfileActivity.tryToPopTitledFragmentStack((BaseActivity) activity)) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.server_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
