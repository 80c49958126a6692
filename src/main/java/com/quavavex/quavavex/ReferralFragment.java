/*
 * Referral screen that lets the stored user share an invite post or copy an invite link.
 * onCreateView wires both buttons, loads the user, then starts two independent requests. One
 * request fills the incentive text; the other fills the invite URL and sets inviteLink for the
 * copy button. Both views start hidden and appear only once their request succeeds, while the
 * share button makes its own post request on each press and hands the reply to SharingResolver.
 */
package com.quavavex.quavavex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.User;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReferralFragment extends BaseFragment {
    private View rootView;
    private View shareButton;
    private View copyButton;
    /**
     * Assigned in onCreateView after the click listeners are registered but before either load
     * runs. The listeners read it only when clicked, and by then it is set.
     */
    private User user;
    /**
     * Null until loadInviteLink succeeds; the copy button stays hidden until then, so copying
     * always has a link to use.
     */
    private String inviteLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_referral, container, false);

        shareButton = rootView.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mixpanel.track("Invite Clicked");

                // Disabled while the request is pending so that repeated taps do not start
                // duplicate requests; both callbacks re-enable it.
                shareButton.setEnabled(false);
                // This is the same post request that loadInviteLink makes, except that both
                // boolean arguments are true here and false there.
                QuavavexClient.getClient().getFacebookPost(
                        user.getUserId(),
                        user.getSessionToken(),
                        "student-" + getActivity().getString(R.string.language_code),
                        Locale.getDefault().getLanguage(),
                        "referral",
                        true,
                        true,
                        null,
                        new Callback<QuavavexClient.FacebookPostResponse>() {
                            @Override
                            public void success(QuavavexClient.FacebookPostResponse facebookPostResponse, Response response) {
                                shareButton.setEnabled(true);
                                // The reply can arrive after the fragment has left its activity;
                                // getActivity then returns null and no sharing activity is
                                // started.
                                Context ctx = getActivity();
                                if(ctx != null) {
                                    new SharingResolver().startSharingActivity(ctx, facebookPostResponse, null);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                shareButton.setEnabled(true);

                                Log.e("TutorApp", "Failed to get facebook post data.");
                                Toast.makeText(getContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        });

        copyButton = rootView.findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mixpanel.track("Invite Clicked");

                // Copies the link loaded by loadInviteLink, the same text shown in the invite URL
                // view.
                ClipData clip = ClipData.newPlainText("Invite Link", inviteLink);
                ClipboardManager clipboardMgr = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardMgr.setPrimaryClip(clip);

                Toast.makeText(getContext(), R.string.invite_copied, Toast.LENGTH_SHORT).show();
            }
        });

        // Must be set before the two loads below, which read the user ID and session token.
        user = User.get(getContext());

        loadIncentiveText();
        loadInviteLink();

        return rootView;
    }

    private void loadIncentiveText() {
        final TextView incentiveText = (TextView)rootView.findViewById(R.id.incentive_text);
        // Hidden until the server text arrives; on failure it stays hidden and the failure only
        // produces a log entry.
        incentiveText.setVisibility(View.GONE);

        QuavavexClient.getClient().getInviteIncentiveText(
                user.getUserId(),
                user.getSessionToken(),
                Locale.getDefault().getLanguage(),
                true,
                new Callback<QuavavexClient.InviteIncentiveTextResponse>() {
                    @Override
                    public void success(QuavavexClient.InviteIncentiveTextResponse inviteIncentiveTextResponse, Response response) {
                        incentiveText.setText(inviteIncentiveTextResponse.getText());
                        incentiveText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("TutorApp", "Failed to get invite incentive text.");
                    }
                }
        );
    }

    private void loadInviteLink() {
        // Hidden so the link cannot be copied before inviteLink is set; on failure it stays
        // hidden.
        copyButton.setVisibility(View.GONE);
        final TextView inviteLinkText = (TextView)rootView.findViewById(R.id.invite_url);

        QuavavexClient.getClient().getFacebookPost(
                user.getUserId(),
                user.getSessionToken(),
                "student-" + getActivity().getString(R.string.language_code),
                Locale.getDefault().getLanguage(),
                "referral",
                false,
                false,
                null,
                new Callback<QuavavexClient.FacebookPostResponse>() {
                    @Override
                    public void success(QuavavexClient.FacebookPostResponse facebookPostResponse, Response response) {
                        // The reply's link is stored for the copy button and shown as text before
                        // the button appears.
                        inviteLink = facebookPostResponse.getLink().toString();
                        inviteLinkText.setText(inviteLink);
                        copyButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("TutorApp", "Failed to get facebook post data.");
                    }
                }
        );
    }
}
