package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook SDK 3 FacebookDialog (the native share dialog). It needs the Facebook
 * app, which is never installed here: canPresentShareDialog is false and present() fails.
 */
public class FacebookDialog {

    /** Result keys read by the static getters below. */
    public static final String RESULT_DID_COMPLETE = "didComplete";
    public static final String RESULT_COMPLETION_GESTURE = "completionGesture";
    public static final String RESULT_POST_ID = "postId";

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    /**
     * A dialog call whose result comes back through onActivityResult.
     */
    public static class PendingCall {
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    private FacebookDialog() {
    }

    /**
     * Always false: there is no Facebook app to present the dialog.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(RESULT_DID_COMPLETE);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(RESULT_COMPLETION_GESTURE);
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString(RESULT_POST_ID);
    }

    /**
     * Fails: there is no Facebook app to present the dialog.
     */
    public PendingCall present() {
        throw new FacebookException("The Facebook app is not installed.");
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
