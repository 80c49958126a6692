/*
 * Shows the tutors the server offers for one topic, passed in as JSON, and returns the user's
 * choice to the caller. While the activity is resumed, a Handler runnable requests the tutor list
 * at once and then every 5 seconds. Each successful reply replaces the tutors and tutorsAboveFold
 * fields and redraws the list through updateTutorViews. The list starts trimmed to the above-fold
 * count until the more-options button widens it. Choosing a row's connect button, or the general
 * connect button shown when no tutors come back, ends the activity with result code 1 and the
 * choice as JSON extras.
 */
package com.quavavex.quavavex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.quavavex.model.QuavavexContent;
import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.model.User;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PickTutorsActivity extends BaseActivity {
    public final static String EXTRA_TUTOR = "tutor";
    public final static String EXTRA_TOPIC = "topic";

    /**
     * Decoded in onCreate, before onResume starts polling; the poller, the link span and every
     * connect path dereference it.
     */
    QuavavexContent topic;
    private List<Tutor> tutors;
    /**
     * How many tutors to show before the user asks for more; it is set in the same success
     * callback as tutors.
     */
    private Integer tutorsAboveFold;
    private TutorsArrayAdapter tutorsArrayAdapter;
    /**
     * Once the more-options button sets this to true it is never reset, so later polls keep
     * showing the full list.
     */
    private Boolean showMoreTutors = false;

    // Polls the server for available tutors every 5 seconds while resumed
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            QuavavexClient.Client client = QuavavexClient.getClient();
            User user = LocalStorage.loadObject(getActivity(), LocalStorage.USER_SP_KEY, User.class);
            // With no stored user no request is sent, but the runnable still reschedules itself
            // below, so it keeps retrying every 5 seconds.
            if (user != null) {
                client.pickTutors(
                        user.getUserId(),
                        user.getSessionToken(),
                        getString(R.string.language_code),
                        Locale.getDefault().getLanguage(),
                        topic.getId(),
                        new Callback<QuavavexClient.PickTutorsResponse>() {
                            @Override
                            public void success(QuavavexClient.PickTutorsResponse pickTutorsResponse, Response response) {
                                // Each reply replaces the whole list rather than merging with it,
                                // and the redraw clears the adapter first.
                                tutors = pickTutorsResponse.getTutors();
                                tutorsAboveFold = pickTutorsResponse.getAboveFold();
                                updateTutorViews();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                Log.e("TutorApp", "Failed to pick tutors.");
                            }
                        });
            }
            // Rescheduling itself keeps the loop going; onPause removes the pending post to stop
            // it.
            timerHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_topics_pick_tutor);

        // The caller must supply the topic as JSON under EXTRA_TOPIC, because the rest of onCreate
        // dereferences the decoded topic.
        String topicJson = getIntent().getStringExtra(EXTRA_TOPIC);
        topic = new Gson().fromJson(topicJson, QuavavexContent.class);

        ListView listView = (ListView) findViewById(android.R.id.list);
        tutorsArrayAdapter = new TutorsArrayAdapter(this);
        listView.setAdapter(tutorsArrayAdapter);

        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(topic.getUrl()));
                startActivity(browserIntent);
                mixpanel.track("Topic Modal Topic Link Opened");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        SpannableStringBuilder ssb = new SpannableStringBuilder(topic.getTitle());
        ssb.append(" ");
        // Records where the link word begins so that only the link word, not the title, is
        // clickable. For a title of Algebra the builder holds 8 characters after the space, so the
        // span runs from index 8 to the new end.
        int oldLength = ssb.length();
        ssb.append(getString(R.string.link));
        // EXCLUSIVE_EXCLUSIVE keeps any text later inserted at either edge of the link word
        // outside the span.
        ssb.setSpan(cs, oldLength, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView topicView = (TextView) findViewById(R.id.topic);
        topicView.setText(ssb);
        // A ClickableSpan only receives taps when its TextView uses LinkMovementMethod.
        topicView.setMovementMethod(LinkMovementMethod.getInstance());
        // Hides the highlight that would otherwise be drawn behind the span while it is pressed.
        topicView.setHighlightColor(Color.TRANSPARENT);

        TextView tagView = (TextView) findViewById(R.id.tag);
        StringBuilder tagBuilder = TopicsFragment.makeTag(topic);
        // The tag line is hidden entirely when the built tag is empty, so no blank row takes up
        // space.
        if(tagBuilder.length() > 0) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(tagBuilder);
        } else {
            tagView.setVisibility(View.GONE);
        }

        findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tutor means the result carries only the topic extra.
                connectPressed(null, topic);
            }
        });

        findViewById(R.id.more_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Widening the list redraws at once from the last poll's data instead of waiting
                // for the next reply.
                showMoreTutors = true;
                updateTutorViews();
            }
        });
    }

    private PickTutorsActivity getActivity() {
        return this;
    }

    /**
     * Either argument may be null, and a null argument leaves its extra out. Result code 1 equals
     * Activity.RESULT_FIRST_USER, and the caller reads the extras under EXTRA_TUTOR and
     * EXTRA_TOPIC.
     */
    private void connectPressed(Tutor tutor, QuavavexContent topic) {
        Intent intent = new Intent();
        if(tutor != null) {
            intent.putExtra(EXTRA_TUTOR, new Gson().toJson(tutor));
        }
        if(topic != null) {
            intent.putExtra(EXTRA_TOPIC, new Gson().toJson(topic));
        }
        setResult(1, intent);
        finish();
    }

    private void updateTutorViews() {
        // Until the first successful poll tutors is null, so the screen keeps its loading view.
        if(tutors != null) {
            findViewById(R.id.loading).setVisibility(View.GONE);

            tutorsArrayAdapter.clear();

            // An empty reply swaps the choose-a-tutor label for the general connect button, so the
            // user can still connect on the topic alone.
            if(tutors.isEmpty()) {
                findViewById(R.id.connect_button).setVisibility(View.VISIBLE);
                findViewById(R.id.choose_a_tutor).setVisibility(View.GONE);
            } else {
                findViewById(R.id.connect_button).setVisibility(View.GONE);
                findViewById(R.id.choose_a_tutor).setVisibility(View.VISIBLE);

                // After the more-options press every tutor is shown; otherwise only the first
                // tutorsAboveFold are shown, capped by the list size. With 7 tutors and a count of
                // 3 the rows are indices 0 to 2, and with a count of 10 the cap gives all 7.
                tutorsArrayAdapter.addAll(showMoreTutors ? tutors : tutors.subList(0, Math.min(tutorsAboveFold, tutors.size())));
            }

            tutorsArrayAdapter.notifyDataSetChanged();

            // The button appears only when some tutors are hidden. For 7 tutors, a count of 3
            // shows it and a count of 10 hides it, and once it has been pressed it stays hidden.
            Boolean showMoreOptionsButton = tutors.size() > tutorsAboveFold && !showMoreTutors;
            findViewById(R.id.more_options_button).setVisibility(showMoreOptionsButton ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the poll loop while the activity is not in the foreground.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from any list kept from before the pause, then posts the runnable with no delay
        // so that a fresh request goes out at once.
        updateTutorViews();
        timerHandler.post(timerRunnable);
    }

    /**
     * Binds each Tutor to a row layout. The activity passes itself in so that the row's buttons
     * can start activities and report a connect choice.
     */
    class TutorsArrayAdapter extends ArrayAdapter<Tutor> {

        private final PickTutorsActivity activity;

        public TutorsArrayAdapter(PickTutorsActivity activity) {
            super(activity, R.layout.view_topic_tutor_row);
            this.activity = activity;
        }

        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a new row only when the list has no recycled view to reuse.
            if (view == null) {
                view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_topic_tutor_row, null);
            }

            Tutor tutor = getItem(position);

            ImageView avatarView = (ImageView) view.findViewById(R.id.tutor_avatar);
            // Resets the avatar to the silhouette first, because a recycled row still shows the
            // previous tutor's avatar; with no avatar URL the silhouette stays.
            avatarView.setImageResource(R.drawable.silhouette);
            if(tutor.getAvatarUrl() != null) {
                ImageLoader.getInstance().displayImage(tutor.getAvatarUrl(), avatarView);
            }

            ((ImageView) view.findViewById(R.id.tutor_status)).setImageResource(R.drawable.green_circle);
            ((TextView) view.findViewById(R.id.tutor_username)).setText(tutor.getUsername());
            ((TextView) view.findViewById(R.id.tutor_extra_info)).setText(tutor.getSnippet());

            ImageButton profileButton = (ImageButton) view.findViewById(R.id.profile_button);
            // The tutor is stored on the button so the listener reads the row's current tutor at
            // click time, even after the view has been recycled for another position.
            profileButton.setTag(tutor);
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tutor tutor = (Tutor) v.getTag();
                    if(activity != null) {
                        Intent intent = new Intent(activity, TutorProfileActivity.class);
                        intent.putExtra("tutor", new Gson().toJson(tutor));
                        intent.putExtra("topicsmode", true);
                        activity.startActivity(intent);
                        mixpanel.track("Topic Modal Tutor Profile Shown");
                    }
                }
            });

            ImageButton connectButton = (ImageButton) view.findViewById(R.id.connect_button);
            connectButton.setTag(tutor);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns this tutor together with the activity's topic as the result, and
                    // closes the screen.
                    connectPressed((Tutor) v.getTag(), topic);
                }
            });

            return view;
        }
    }
}
