/*
 * Offers to share a finished chat, either as a picture through an in-app Facebook share screen or,
 * when the starting intent asks for it, as a video link through the system chooser. On creation it
 * shows the tutor and chat screenshot from URLs built from the intent's tutor name and chat id,
 * and starts fetching Facebook post data into a future. A picture-share tap waits on that future
 * and refetches when it holds null; a video tap publishes the session first and shares the
 * returned URL. Leaving through finish launches the optional completion intent before closing.
 */
package com.quavavex.quavavex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.User;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SharingActivity extends BaseActivity {
  /**
   * Keys for the extras this screen reads from its starting intent.
   */
  public static final String
      BODY_TEXT_EXTRA = "body",
      SHARE_VIDEO_EXTRA = "shareVideo",
      TUTOR_NAME_EXTRA = "tutorName",
      CHAT_ID_EXTRA = "chatId",
      COMPLETION_INTENT_EXTRA = "completionIntent",
      HEADER_TEXT_EXTRA = "header";

  /**
   * These request codes tell onActivityResult which share screen has returned.
   */
  private static final int FB_SHARE_REQUEST_CODE = 1;
  private static final int SHARE_REQUEST_CODE = 0;

  /**
   * Replaced by each loadPost call; completes with the post, or with null when the request failed.
   */
  private SettableFuture<QuavavexClient.FacebookPostResponse> fbPost;
  private User user;
  private String tutorName;
  private String chatId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sharing);

    user = User.get(this);
    tutorName = getIntent().getStringExtra(TUTOR_NAME_EXTRA);

    String tutorAvatarUrl = "https://www.quavavex.com/avatar/" + tutorName;
    TutorRowView.getSimpleView(this, findViewById(R.id.tutor_row),
        tutorName, tutorAvatarUrl);

    chatId = getIntent().getStringExtra(CHAT_ID_EXTRA);

    String screenshotUrl = "https://www.quavavex.com/screenshot/" + chatId;

    ImageView screenshotView = (ImageView) findViewById(R.id.screenshot);
    ImageLoader.getInstance().displayImage(screenshotUrl, screenshotView);

    loadPost();

    TextView bodyView = (TextView) findViewById(R.id.body);
    bodyView.setText(getIntent().getStringExtra(BODY_TEXT_EXTRA));

    // The video button shows only when the caller sets the share-video extra to true; without it
    // the button is hidden.
    if (!getIntent().getBooleanExtra(SHARE_VIDEO_EXTRA, false)) {
      findViewById(R.id.share_video_button).setVisibility(View.GONE);
    }
  }

  @Override
  public void finish() {
    // Lets the caller pick the next screen; it is started before this activity finishes.
    if (getIntent().hasExtra(COMPLETION_INTENT_EXTRA)) {
      Intent completionIntent = getIntent().getParcelableExtra(COMPLETION_INTENT_EXTRA);
      startActivity(completionIntent);
    }

    super.finish();
  }

  private void loadPost() {
    // A fresh future per request, so a retry after a failure is not answered by the old null
    // result.
    fbPost = SettableFuture.create();
    QuavavexClient.getClient().getFacebookPost(
          user.getUserId(),
          user.getSessionToken(),
          "student-" + getString(R.string.language_code),
          Locale.getDefault().getLanguage(),
          "postChat",
          true, true, tutorName,
          new Callback<QuavavexClient.FacebookPostResponse>() {
            @Override
            public void success(QuavavexClient.FacebookPostResponse post, Response response) {
              fbPost.set(post);
            }

            @Override
            public void failure(RetrofitError error) {
              // Completes with null rather than an exception; the click handler treats null as a
              // failed load.
              fbPost.set(null);
              Log.e("Quavavex", "Failed to get facebook post data.");
            }
          });
  }

  public void onSharePictureClick(final View view) {
    // Once the future completes, the direct executor reruns the tap on the thread that completed
    // it, and this branch is then skipped.
    if (!fbPost.isDone()) {
      // The post is set by a callback on this thread, so waiting here would block it. The tap
      // goes on once the post is in.
      fbPost.addListener(new Runnable() {
        @Override
        public void run() {
          onSharePictureClick(view);
        }
      }, MoreExecutors.directExecutor());
      return;
    }
    mixpanel.track("Image Share Clicked");
    QuavavexClient.FacebookPostResponse post = null;
    try {
      // The post is in by now. An interruption or failed request leaves post null.
      post = fbPost.get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      Log.e("Quavavex", Throwables.getStackTraceAsString(e));
    }

    // A failed or interrupted load starts a new request and shows a server error; a later tap
    // waits on that new request.
    if (post == null) {
      loadPost();
      Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
    } else {
      Intent shareIntent = FacebookShareActivity.createIntent(this, post);
      startActivityForResult(shareIntent, FB_SHARE_REQUEST_CODE);
    }
  }

  /**
   * Each tap publishes the session again and, on success, opens the system chooser with a text
   * message holding the returned URL.
   */
  public void onShareVideoClick(View view) {
    mixpanel.track("Video Share Clicked");

    QuavavexClient.PublishSessionData publishSessionData = new QuavavexClient.PublishSessionData(
        user, getString(R.string.language_code), chatId);

    QuavavexClient.getClient().publishSession(publishSessionData,
        new Callback<QuavavexClient.PublishSessionResponse>() {
          @Override
          public void success(final QuavavexClient.PublishSessionResponse publishSessionResponse, Response response) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                getString(R.string.watch_my_video) + " " + publishSessionResponse.getUrl());
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.share_video_prompt)),
                SHARE_REQUEST_CODE);
          }

          @Override
          public void failure(RetrofitError error) {
            Log.e("Quavavex", "Failed to publish session.");
            Toast.makeText(SharingActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
          }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The plain share chooser closes this screen whatever its result, while the Facebook screen
    // closes it only on RESULT_OK. With request code 0 the first test is true; with code 1 and a
    // cancelled result both tests fail and the user stays here to try again.
    if (requestCode != FB_SHARE_REQUEST_CODE || resultCode == RESULT_OK) {
      finish();
    }
  }

  public void onDismissClick(View v) {
    finish();
  }
}
