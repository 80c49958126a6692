/*
 * Shows the feed post as a local AlertDialog that posts nothing: the builder ignores the session
 * it is given and shows only the name and link params, while the SDK's feed dialog posts with the
 * session's token and shows the other params too.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3 WebDialog feed dialog: a plain AlertDialog showing the post's
 * name and link. "Post" completes with a Bundle holding a new "post_id"; "Cancel" or cancelling the
 * dialog completes with a FacebookOperationCanceledException.
 */
public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final AlertDialog dialog;

    private WebDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    /** The dialog shown by show(), for clicking its buttons. */
    public AlertDialog getDialog() {
        return dialog;
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            final OnCompleteListener l = listener;
            return new WebDialog(new AlertDialog.Builder(context)
                    .setTitle(params.getString("name"))
                    .setMessage(params.getString("link"))
                    .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle values = new Bundle();
                            values.putString("post_id", "post-" + UUID.randomUUID());
                            l.onComplete(values, null);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            l.onComplete(null, new FacebookOperationCanceledException("Cancelled."));
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            l.onComplete(null, new FacebookOperationCanceledException("Cancelled."));
                        }
                    })
                    .create());
        }
    }
}
