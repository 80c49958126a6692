/*
 * Asks the user to rate a finished chat with two star ratings and an optional written review, then
 * sends them to the server. The chat ID and tutor name arrive as intent extras, and the name also
 * builds the avatar URL for the tutor row. The submit button is made visible only after both
 * rating bars have reported a change. Submitting closes the activity whether the request succeeds
 * or fails.
 */
package com.quavavex.quavavex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavavex.quavavex.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RateTutorActivity extends BaseActivity {

    public static final String CHAT_ID_EXTRA = "chatId";
    public static final String TUTOR_NAME_EXTRA = "tutorName";

    private String chatId, tutorName;
    /**
     * Each flag is set by its own rating bar's listener, and each listener checks the other flag,
     * so whichever bar is rated second reveals the submit button.
     */
    boolean connectionRated, tutorRated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_tutor);

        chatId = getIntent().getStringExtra(CHAT_ID_EXTRA);
        tutorName = getIntent().getStringExtra(TUTOR_NAME_EXTRA);

        String avatarUrl = "https://www.tutoring.example/avatar/" + tutorName;
        TutorRowView.getSimpleView(this, findViewById(R.id.tutor_row), tutorName, avatarUrl);

        TextView feedbackView = (TextView)findViewById(R.id.review_text);
        feedbackView.setHint(getString(R.string.tutor_feedback) + " - " + getString(R.string.anonymous_response));

        final RatingBar connectionRatingBar = (RatingBar)findViewById(R.id.connection_rating);
        final RatingBar tutorRatingBar = (RatingBar)findViewById(R.id.tutor_rating);
        final Button submitButton = (Button)findViewById(R.id.submit_button);

        connectionRated = false;

        tutorRated = false;

        // The submit button appears only once both ratings have been given
        connectionRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is ignored, so a change made in code also counts as a rating.
                connectionRated = true;

                if (tutorRated) {
                    submitButton.setVisibility(View.VISIBLE);
                }
            }
        });

        tutorRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                tutorRated = true;

                if (connectionRated) {
                    submitButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the form Android requires for a handler named in a
     * layout's onClick attribute. It reads the bars' current float values and the review text at
     * the moment of the click.
     */
    public void onSubmitClicked(View v) {
        RatingBar connectionRatingBar = (RatingBar) findViewById(R.id.connection_rating);
        RatingBar tutorRatingBar = (RatingBar) findViewById(R.id.tutor_rating);
        EditText reviewTextView = (EditText) findViewById(R.id.review_text);

        QuavavexClient.TutorRatingData tutorRatingData = new QuavavexClient.TutorRatingData(
                User.fetch(this, null), getString(R.string.language_code), chatId,
                connectionRatingBar.getRating(),
                tutorRatingBar.getRating(),
                reviewTextView.getText().toString());

        QuavavexClient.getClient().submitTutorRating(tutorRatingData, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                // The activity finishes on success and, below, on failure as well, so a failed
                // submission is only logged and is not retried.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("TutorApp", "Failed to submit rating.");
                finish();
            }
        });
    }
}
