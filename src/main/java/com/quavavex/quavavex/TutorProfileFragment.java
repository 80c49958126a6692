/*
 * Shows one tutor's profile and turns presses into server calls or into a result handed back to
 * the hosting activity. onCreate parses the tutor and the mode flags from the fragment arguments.
 * onCreateView then fills the summary card, appends text, language and schedule sections to the
 * card container, and wires the reserve, notify, favorite, message, practice and intro controls.
 * The listeners share one tutor object, and the favorite callback changes it in place, so a later
 * Message or Practice result serializes the current favorite flag. Message and Practice finish the
 * activity with a result code, while a reservable schedule row pushes a reservation fragment
 * instead.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.model.User;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TutorProfileFragment extends BaseFragment {

    /**
     * Argument key whose string value is the tutor as JSON, read back with Tutor.fromJson in
     * onCreate. onCreate reads the parsed tutor's status at once, so this argument is required.
     */
    public static final String EXTRA_TUTOR = "tutor";
    /**
     * Argument key for a boolean; when true, no notify lookup is made and Practice, Message and
     * the schedule section are hidden. getBoolean gives false when the key is absent.
     */
    public static final String EXTRA_TOPICS_MODE = "topicsmode";
    /**
     * Argument key for an int. A value above zero, with topics mode off, shows Reserve and hides
     * Practice, Message and the schedule. The same value is passed to
     * MakeReservationFragment.confirm.
     */
    public static final String EXTRA_RESERVATION_DURATION = "reservationduration";
    /**
     * Argument key for the long start time passed to MakeReservationFragment.confirm; getLong
     * reads it as 0 when absent.
     */
    public static final String EXTRA_RESERVATION_START_TIME = "reservationmode";


    /**
     * Assigned in onCreateView from the summary card; the code here makes it visible only in
     * reservation mode.
     */
    Button reserveButton;

    /**
     * Kept as a field so onResume can re-enable it after a click disabled it.
     */
    Button practiceButton;

    /**
     * Stays hidden until the notify lookup succeeds.
     */
    CheckBox notifyCheckbox;

    CheckBox favoriteStar;

    /**
     * Boxed Boolean filled in onCreate and unboxed in onCreateView.
     */
    Boolean topicsMode;

    /**
     * Parsed in onCreate and read by every listener; the favorite callback changes its favorite
     * flag.
     */
    private Tutor tutor = null;

    /**
     * Parses the arguments before any view exists, so onCreateView can rely on tutor and
     * topicsMode. A missing status becomes available, so the status comparisons in onCreateView do
     * not hit null and Practice shows with its normal label.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutor = Tutor.fromJson(getArguments().getString(EXTRA_TUTOR));
        topicsMode = getArguments().getBoolean(EXTRA_TOPICS_MODE);

        if (tutor.getStatus() == null) {
            tutor.setStatus("available");
        }
    }

    /**
     * Builds everything at once except the notify state and the schedule, which arrive through
     * server callbacks after this method has returned. Sections are appended to cardContainer in
     * code order, so the schedule, added last from its callback, lands below all other sections.
     * The mode checks at the end run after every listener is set and override visibilities chosen
     * earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutor_profile, container, false);

        final LinearLayout cardContainer = (LinearLayout) view.findViewById(R.id.card_container);
        // Supplies the user id and session token for each server call below.
        final User user = User.get(getActivity());

        final View summaryCard = view.findViewById(R.id.tutor_summary_card);
        // Fills name, avatar, status dot, star and extra line through the shared list-row helper.
        TutorRowView.getView(getActivity(), summaryCard, tutor);
        View introButton = summaryCard.findViewById(R.id.intro_video);

        // Show the intro video button only when the tutor has a video.
        if (!isNullOrEmpty(tutor.getPublicVideoURL())) {
            introButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introPressed();
                }
            });
        } else {
            introButton.setVisibility(View.GONE);
        }

        // Hide practice button if tutor is offline
        practiceButton = (Button) summaryCard.findViewById(R.id.practice_button);
        // Status is never null here because onCreate defaulted it. Any status except offline,
        // including unknown ones, gets a working button; chatting only changes its label.
        if (!tutor.getStatus().equals("offline")) {
            practiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // prevent the button from double launching
                    practiceButton.setClickable(false);
                    // practicePressed finishes the activity only when one is attached; otherwise
                    // the button stays disabled until onResume.
                    practicePressed();
                }
            });
            if (tutor.getStatus().equals("chatting")) {
                practiceButton.setText(R.string.wait_in_line);
            } else {
                practiceButton.setText(R.string.practice);
            }
        } else {
            practiceButton.setVisibility(View.GONE);
        }

        // Hidden first so an unknown state is never shown. Only a successful lookup reveals it,
        // and topics mode makes no lookup, so there it stays hidden.
        notifyCheckbox = (CheckBox) summaryCard.findViewById(R.id.notify);
        notifyCheckbox.setVisibility(View.GONE);
        if (!topicsMode) {
            QuavavexClient
                    .getClient()
                    .getNotifyTutorOnline(user.getUserId(),
                            user.getSessionToken(),
                            getActivity().getString(R.string.language_code), new Callback<QuavavexClient.GetNotifyTutorOnlineResponse>() {
                        @Override
                        public void success(QuavavexClient.GetNotifyTutorOnlineResponse notifyTutorOnlineList, Response response) {
                            // Scans the user's notification entries for this tutor's id. With no
                            // match the box keeps its state; with several matches the last one
                            // wins.
                            for (QuavavexClient.NotifyTutorOnline tutorNotification : notifyTutorOnlineList.tutorNotifications) {
                                if (tutorNotification.tutor.equals(tutor.getUserId())) {
                                    notifyCheckbox.setChecked(tutorNotification.enable);
                                }
                            }
                            notifyCheckbox.setVisibility(View.VISIBLE);
                        }

                        // A failed lookup leaves the box hidden, so an unknown state cannot be
                        // toggled.
                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

        }

        // Sends the state the click just produced. A failure turns the box back to the state the
        // server still has.
        notifyCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuavavexClient
                        .getClient()
                        .toggleNotifyTutorOnline(new QuavavexClient.ToggleNotifyTutorOnlineData(user,
                                        getActivity().getString(R.string.language_code),
                                        tutor.getUserId(),
                                        notifyCheckbox.isChecked()),
                                new Callback<Response>() {
                                    // Nothing to do, since the box already shows the state the
                                    // server now has.
                                    @Override
                                    public void success(Response result, Response response) {

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        notifyCheckbox.setChecked(!notifyCheckbox.isChecked());
                                    }
                                });
            }
        });

        View messageButton = summaryCard.findViewById(R.id.message_button);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagePressed();
            }
        });

        reserveButton = (Button) summaryCard.findViewById(R.id.reserve_button);
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duration and start time come from the arguments and read as 0 when absent; the
                // request is labelled with the fixed source string time-android.
                MakeReservationFragment.confirm(TutorProfileFragment.this, tutor, getArguments().getInt(EXTRA_RESERVATION_DURATION), getArguments().getLong(EXTRA_RESERVATION_START_TIME), "time-android");
            }
        });


        // TutorRowView leaves this star non-clickable, unanimated and, for non-favorites,
        // invisible; the calls below undo all three so the star can be toggled here.
        final MaterialFavoriteButton favoriteStarBtn = (MaterialFavoriteButton) summaryCard.findViewById(R.id.tutor_favorite_btn);
        favoriteStarBtn.setClickable(true);
        favoriteStarBtn.setVisibility(View.VISIBLE);
        // configure favorite star
        if (tutor.isFavorite()) {
            favoriteStarBtn.setFavorite(true);
        } else {
            favoriteStarBtn.setFavorite(false);
        }
        favoriteStarBtn.setAnimateFavorite(true);
        favoriteStarBtn.setAnimateUnfavorite(true);

        // Fires on each change of the star and sends the new value.
        favoriteStarBtn.setOnFavoriteChangeListener(
                new MaterialFavoriteButton.OnFavoriteChangeListener() {
                    @Override
                    public void onFavoriteChanged(MaterialFavoriteButton buttonView, boolean favorite) {
                        QuavavexClient
                                .getClient()
                                .sendFavoriteTutorUpdate(
                                        tutor.getUserId(),
                                        new QuavavexClient.FavoriteTutorData(user, tutor.getUserId(), favorite),
                                        new Callback<Response>() {
                                            // tutor changes only after the server accepts. On
                                            // failure a log line is the only effect, so tutor
                                            // keeps its old flag while the star shows the new one.
                                            @Override
                                            public void success(Response result, Response response) {
                                                // Set the new favorite value
                                                tutor.setFavorite(favorite);
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                Log.e("Quavavex", "Failed to favorite tutor.");
                                            }
                                        });
                    }
                });
        // Add the tutor experience section.
        if (!isNullOrEmpty(tutor.getExperience())) {
            // Inflated with attachToRoot false, so cardContainer supplies the layout params while
            // addView does the attaching; every section below follows the same pattern.
            View experienceSection = inflater.inflate(R.layout.view_tutor_profile_section, cardContainer, false);
            TextView header = (TextView) experienceSection.findViewById(R.id.header_text);
            header.setText(R.string.teaching_experience);
            TextView body = (TextView) experienceSection.findViewById(R.id.body_text);
            body.setText(tutor.getExperience());
            body.setVisibility(View.VISIBLE);
            cardContainer.addView(experienceSection);
        }

        // Add the education section.
        if (!isNullOrEmpty(tutor.getEducation())) {
            View educationSection = inflater.inflate(R.layout.view_tutor_profile_section, cardContainer, false);
            TextView header = (TextView) educationSection.findViewById(R.id.header_text);
            header.setText(R.string.education);
            TextView body = (TextView) educationSection.findViewById(R.id.body_text);
            body.setText(tutor.getEducation());
            body.setVisibility(View.VISIBLE);
            cardContainer.addView(educationSection);
        }

        // Add the interests section.
        if (!isNullOrEmpty(tutor.getInterests())) {
            View interestsSection = inflater.inflate(R.layout.view_tutor_profile_section, cardContainer, false);
            TextView header = (TextView) interestsSection.findViewById(R.id.header_text);
            header.setText(R.string.interests);
            TextView body = (TextView) interestsSection.findViewById(R.id.body_text);
            body.setText(tutor.getInterests());
            body.setVisibility(View.VISIBLE);
            cardContainer.addView(interestsSection);
        }

        // getSpokenLanguages must not be null; an empty list adds no language section at all.
        if (tutor.getSpokenLanguages().size() > 0) {

            View languageSection = inflater.inflate(R.layout.view_tutor_profile_section, cardContainer, false);
            final TextView header = (TextView) languageSection.findViewById(R.id.header_text);
            header.setText(R.string.spoken_languages);
            // attachSpokenLanguageView adds each row to this group itself, so the loop ignores the
            // returned view.
            final ViewGroup languageList = (ViewGroup) languageSection.findViewById(R.id.body_layout);

            for (Tutor.SpokenLanguage sl : tutor.getSpokenLanguages()) {

                attachSpokenLanguageView(sl, languageList);
            }

            cardContainer.addView(languageSection);
        }

        // Add the schedule section.

        QuavavexClient.Client client = QuavavexClient.getClient();

        // Built now but attached only when the schedule arrives with at least one session.
        // Visibility set below for topics or reservation mode is kept through that later addView,
        // so the section never shows in those modes.
        final View scheduleSection = inflater.inflate(R.layout.view_tutor_profile_section, cardContainer, false);
        final TextView header = (TextView) scheduleSection.findViewById(R.id.header_text);
        header.setText(R.string.schedule);
        final ViewGroup scheduleList = (ViewGroup) scheduleSection.findViewById(R.id.body_layout);

        // Created on the thread running onCreateView, which is the UI thread, so runnables posted
        // to it touch views on that thread.
        Handler mainHandler = new Handler();
        // The request is sent in every mode, including those that hide the result.
        client.getTutorSchedule(user.getUserId(), user.getSessionToken(), tutor.getUserId(), getActivity().getString(R.string.language_code), new Callback<Tutor.Schedule>() {
            @Override
            public void success(final Tutor.Schedule tutorSchedule, Response response) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // An empty schedule adds nothing, not even the header.
                        if (tutorSchedule.getSessions().size() > 0) {

                            for (Tutor.Session session : tutorSchedule.getSessions()) {

                                attachSessionView(session, scheduleList);
                            }
                            cardContainer.addView(scheduleSection);
                            cardContainer.invalidate();
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e("Quavavex", "Failed to get tutor schedule.");
            }
        });

        // Topics mode is checked first. With both flags set, the topics branch applies, and
        // Reserve keeps its layout visibility.
        if (topicsMode) {
            practiceButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            scheduleSection.setVisibility(View.GONE);
        } else if (getArguments().getInt(EXTRA_RESERVATION_DURATION) > 0) {
            // Example: duration 30 with topics mode off hides Practice, Message and the schedule
            // and shows Reserve.
            practiceButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            reserveButton.setVisibility(View.VISIBLE);
            scheduleSection.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Re-enables Practice, which a click disabled to block a second launch, each time the fragment
     * returns to the foreground. practiceButton is set in onCreateView, which runs before
     * onResume.
     */
    @Override
    public void onResume() {
        practiceButton.setClickable(true);
        super.onResume();
    }

    /**
     * Null and the empty string count as empty; a whitespace-only string does not.
     */
    static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Inflates one language row, fills it, adds it to parent and returns it. The language code
     * becomes a display name in the device locale. A known fluency key maps to a localized string;
     * any other value is shown as is. A known dialect appends its localized name in parentheses,
     * so fluent with uk gives the fluent string followed by the uk dialect string in parentheses.
     * An unknown or null dialect adds nothing.
     */
    public View attachSpokenLanguageView(Tutor.SpokenLanguage sl, ViewGroup parent) {

        // getContext supplies the inflater, so the fragment must be attached.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View languageView = inflater.inflate(R.layout.view_tutor_profile_spoken_language, parent, false);

        final TextView languageLabel = (TextView) languageView.findViewById(R.id.language);
        Locale l = new Locale(sl.getLanguage());
        languageLabel.setText(l.getDisplayName(Locale.getDefault()));

        String fluency;
        // getFluency must be non-null because equals is called on it.
        if (sl.getFluency().equals("basic")) {
            fluency = getString(R.string.basic_language_fluency);
        } else if (sl.getFluency().equals("conversational")) {
            fluency = getString(R.string.conversational_language_fluency);
        } else if (sl.getFluency().equals("fluent")) {
            fluency = getString(R.string.fluent_language_fluency);
        } else if (sl.getFluency().equals("native")) {
            fluency = getString(R.string.native_language_fluency);
        } else {
            fluency = sl.getFluency();
        }

        if (sl.getDialect() != null) {
            if (sl.getDialect().equals("uscanada")) {
                fluency = fluency + " (" + getString(R.string.uscanada_dialect) + ")";
            } else if (sl.getDialect().equals("uk")) {
                fluency = fluency + " (" + getString(R.string.uk_dialect) + ")";
            } else if (sl.getDialect().equals("australianewzealand")) {
                fluency = fluency + " (" + getString(R.string.australianewzealand_dialect) + ")";
            }
        }

        final TextView languageLevel = (TextView) languageView.findViewById(R.id.fluency);
        languageLevel.setText(fluency);

        parent.addView(languageView);

        return languageView;
    }

    /**
     * Inflates one schedule row showing the session's time window, adds it to parent and returns
     * it. Only reservable sessions get the schedule_text hint and a click handler; other sessions
     * give plain rows.
     */
    public View attachSessionView(Tutor.Session session, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sessionView = inflater.inflate(R.layout.view_tutor_profile_schedule, parent, false);

        final TextView time = (TextView) sessionView.findViewById(R.id.time_slot);
        // Format the time window
        time.setText(formatTimeWindow((long)session.getStartTime(), (long)session.getEndTime()));

        if (!session.isReservable()) {
            sessionView.findViewById(R.id.schedule_text).setVisibility(View.GONE);
        } else {
            View scheduleRow = sessionView.findViewById(R.id.schedule_row);
            scheduleRow.setTag(session);
            scheduleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TutorProfileActivity profileActivity = (TutorProfileActivity) getActivity();
                    // The hosting activity must be a TutorProfileActivity for the cast above. With
                    // no activity attached, the click is ignored.
                    if (profileActivity != null && session.isReservable()) {
                        mixpanel.track("Reservation Create Started");

                        MakeReservationFragment makeReservationFragment = new MakeReservationFragment();

                        Bundle bundle = new Bundle();
                        // The reservation fragment gets the tutor as JSON plus the session bounds
                        // under reservable_begin and reservable_end, the same long values this row
                        // displays.
                        bundle.putString("tutor", tutor.asJson());
                        bundle.putLong("reservable_begin", (long)session.getStartTime());
                        bundle.putLong("reservable_end", (long)session.getEndTime());
                        makeReservationFragment.setArguments(bundle);

                        TutorProfileActivity.pushFragmentAndTitle(profileActivity, makeReservationFragment, R.string.make_a_reservation);
                    }
                }
            });
        }

        parent.addView(sessionView);

        return sessionView;
    }

    /**
     * Both arguments are epoch milliseconds, as Date expects. The start shows date and time in the
     * default locale's short style and the end only its time, joined by a dash. A window that
     * crosses midnight therefore shows no end date.
     */
    public static String formatTimeWindow(long startTime, long endTime) {

        java.text.DateFormat dtformat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        String start = dtformat.format(new Date(startTime));
        DateFormat tformat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        String end = tformat.format(new Date(endTime));
        return start + " - " + end;
    }

    /**
     * Gets called when the user presses the Message button;
     * Returns the selected tutor as a result to go back to the previous activity
     */
    public void messagePressed() {

        Activity containerActivity = getActivity();
        if (containerActivity != null) {
            Intent data = new Intent();
            // Serializes the current tutor, including any favorite flag changed on this screen.
            data.putExtra(TutorProfileActivity.EXTRA_TUTOR, new Gson().toJson(tutor));
            // The caller tells Message and Practice apart by this code alone.
            containerActivity.setResult(TutorProfileActivity.MESSAGE_PRESSED, data);
            containerActivity.finish();
        }
    }

    /**
     * Opens the intro video in any installed app that can view video/mp4 at the tutor's URL. The
     * button is wired only when the URL is non-empty, so the check below is a guard.
     */
    private void introPressed() {
        Context ctx = getActivity();
        String uriString = tutor.getPublicVideoURL();
        if (uriString == null || uriString.equals("")) {
            Log.i("Quavavex", "Tutor intro button pressed when it shouldn't be available.");
            return;
        }

        Uri intentUri = Uri.parse(uriString);

        Log.i("Quavavex", "Tutor Video URI: " + uriString);

        Intent videoIntent = new Intent();
        videoIntent.setAction(Intent.ACTION_VIEW);
        // Sets data and type together; setData and setType called separately would each clear the
        // other.
        videoIntent.setDataAndType(intentUri, "video/mp4");

        PackageManager packageManager = ctx.getPackageManager();
        // A handler is looked up first because startActivity throws ActivityNotFoundException when
        // no app matches the intent.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(videoIntent, 0);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            mixpanel.track("Tutor Video Played");
            ctx.startActivity(videoIntent); // Started a new activity that will play the video
        } else {
            Toast.makeText(ctx, "No Video Player Found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets called when the user presses the Practice button;
     * Returns the selected tutor as a result to go back to the previous activity
     */
    public void practicePressed() {

        Activity containerActivity = getActivity();
        if (containerActivity != null) {
            Intent data = new Intent();
            data.putExtra(TutorProfileActivity.EXTRA_TUTOR, new Gson().toJson(tutor));
            // Same hand-back as messagePressed; the caller tells the two apart only by this result
            // code.
            containerActivity.setResult(TutorProfileActivity.RESULT_PRACTICE_PRESSED, data);
            containerActivity.finish();
        }
    }
}
