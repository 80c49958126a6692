/*
 * Shares a link post from the server on Facebook, and sets RESULT_OK only after a post id comes
 * back. The post travels as JSON in an intent extra built by createIntent and is parsed back in
 * onCreate. onResume reuses or opens a Facebook session and shows the native share dialog, falling
 * back to the web feed dialog. The shareDisplayed flag makes the share happen once and makes the
 * next resume finish the activity. Dialog results lead either to confirmFacebookPost, which
 * reports the share to analytics and the backend and then finishes, or to RESULT_CANCELED.
 */
package com.quavavex.quavavex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quavavex.quavavex.model.User;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FacebookShareActivity extends BaseActivity {

    /**
     * Key for the intent extra that holds the post serialised as a JSON string.
     */
    public static final String EXTRA_FB_SHARE_DATA = "facebookShareData";

    private UiLifecycleHelper uiHelper;
    /**
     * Becomes true once a share dialog has been started; from then on any onResume only finishes
     * the activity.
     */
    private boolean shareDisplayed = false;
    private QuavavexClient.FacebookPostResponse facebookPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        facebookPost = gson.fromJson(getIntent().getStringExtra(EXTRA_FB_SHARE_DATA), QuavavexClient.FacebookPostResponse.class);
        // Passing a null status callback means session changes are handled only by the callback
        // given to openActiveSession.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
    }

    /**
     * Serialises the post with Gson so it fits in a string extra; onCreate parses it back into the
     * same class.
     */
    public static Intent createIntent(Context ctx, QuavavexClient.FacebookPostResponse post){
        Intent intent = new Intent(ctx, FacebookShareActivity.class);
        Gson gson = new Gson();
        intent.putExtra(EXTRA_FB_SHARE_DATA, gson.toJson(post));
        return intent;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back after the share dialog was presented ends the activity.
        if (shareDisplayed){
            finish();
        } else {
            uiHelper.onResume();
            Session fbSession = Session.getActiveSession();
            // An already open session skips login and shares straight away.
            if (fbSession != null && fbSession.isOpened()) {
                shareFacebook(facebookPost);
                shareDisplayed = true;

            } else {
                // allowLoginUI is true, so a login screen may appear. Sharing starts in the
                // callback only once the session reports opened, and only once.
                Session.openActiveSession(this, true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (state.isOpened() && !shareDisplayed) {
                            shareFacebook(facebookPost);
                            shareDisplayed = true;
                        }
                    }
                });
            }
        }
    }

    private void shareFacebook(QuavavexClient.FacebookPostResponse post) {

        // Only the "link" type is handled. Any other type logs and returns, but shareDisplayed is
        // still set by the caller, so the next resume finishes the activity.
        if (!post.getType().equals("link")) {
            Log.w("Quavavex", "Opengraph posts not supported.");
            return;
        }

        // Prefer the native share dialog, fall back to the web feed dialog
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            // Building or presenting the native dialog can throw FacebookException, which is
            // caught so the web dialog is used instead.
            try {
                shareFacebookNative(post);
            } catch(com.facebook.FacebookException e) {
                shareFacebookWeb(post);
            }
        } else {
            shareFacebookWeb(post);
        }

    }

    private void shareFacebookNative(QuavavexClient.FacebookPostResponse post) {
        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                .setLink(post.getLink().toString())
                .setName(post.getHeader())
                .setCaption(post.getCaption())
                .setDescription(post.getDescription())
                .setPicture(post.getPicture().toString())
                .build();
        // Tracking the pending call lets uiHelper match the result delivered to onActivityResult
        // with this dialog.
        uiHelper.trackPendingDialogCall(shareDialog.present());
    }

    private void shareFacebookWeb(QuavavexClient.FacebookPostResponse post) {
        // Uses the same five fields as the native dialog, under the feed dialog's parameter keys.
        Bundle params = new Bundle();
        params.putString("link", post.getLink().toString());
        params.putString("name", post.getHeader());
        params.putString("caption", post.getCaption());
        params.putString("description", post.getDescription());
        params.putString("picture", post.getPicture().toString());

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        if (error == null) {
                            // When the story is posted, confirm it with the post Id.
                            final String postId = values.getString("post_id");
                            // The web dialog reports the new story's id as "post_id"; only a
                            // present id triggers confirmation.
                            if (postId != null) {
                                confirmFacebookPost(postId, "webview");
                            }
                        } else {
                            Log.e("Quavavex", "Failed to post to facebook from webview.");
                            setResult(RESULT_CANCELED);
                            FacebookShareActivity.this.finish();
                        }
                    }
                })
                .build();
        feedDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The session sees the result first, which completes a login flow started by
        // openActiveSession; uiHelper then dispatches any share dialog result.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Quavavex", String.format("FB Share Error: %s", error.toString()));
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                // Only a completed dialog whose gesture is "post" is confirmed; a cancel or any
                // other gesture falls through to RESULT_CANCELED.
                if (FacebookDialog.getNativeDialogDidComplete(data)) {
                    String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
                    if ("post".equals(completionGesture)) {
                        String postId = FacebookDialog.getNativeDialogPostId(data);
                        confirmFacebookPost(postId, "native");
                        return;
                    }
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * shareUI is "native" or "webview" depending on the dialog used. The analytics event is sent,
     * the backend call is queued asynchronously, and the result is set and the activity finished
     * without waiting for the backend response.
     */
    private void confirmFacebookPost(String postId, String shareUI){
        JSONObject mixpanelProp = new JSONObject();
        // put declares JSONException; if it fails, the event is still tracked without the shareUI
        // property.
        try {
            mixpanelProp.put("shareUI", shareUI);
        } catch (JSONException e) {
            Log.wtf("Quavavex", "Failed to set share type for mixpanel reporting.");
        }
        mixpanel.track("Shared to Facebook", mixpanelProp);

        User user = User.fetch(this, null);
        QuavavexClient.getClient().confirmFacebookPost(
                new QuavavexClient.ConfirmFacebookPostData(this, user, postId),
            new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        // Results are ignored
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Quavavex", "Failed to confirm facebook post.");
                    }
            });
        setResult(RESULT_OK);
        FacebookShareActivity.this.finish();
    }
}
