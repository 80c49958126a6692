/*
 * Turns a push message into a system notification that opens its conversation. onReceive ignores
 * boot broadcasts and intents without the message extra. It splits off a short "title: body"
 * prefix, and it posts a notification only when a conversation id is present. getSenderAvatar
 * works out the sender from the message, or from a conversation of at most two people. It loads
 * that sender's avatar synchronously, falls back to a bundled silhouette, and crops the result to
 * a circle.
 */
package com.quavavex.quavavex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quavavex.quavavex.model.AtlasParticipantProvider;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.quavavex.quavavex.model.User;
import com.quavavex.quavavex.view.RoundedImageView;
import com.google.common.base.Strings;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LayerPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        Bundle extras = intent.getExtras();
        // Intents without the push-message extra are dropped, so nothing is shown for them.
        if (!extras.containsKey("layer-push-message")) {
            return;
        }

        String message = extras.getString("layer-push-message");
        String title = "";

        // Example: "Tutor: see you" has the colon at index 5, giving title "Tutor" and body "see
        // you". A colon at index 0, a colon at index 30 or later, or no colon leaves the whole
        // text as the body with an empty title.
        int colon = message.indexOf(":");
        if (colon > 0 && colon < 30 && message.length() > colon) {
            title = message.substring(0, colon);
            message = message.substring(colon + 1, message.length()).trim();
        }

        if (extras.containsKey("layer-conversation-id")) {
            Uri convoId = extras.getParcelable("layer-conversation-id");
            Uri messageId = extras.getParcelable("layer-message-id");

            // The avatar is fetched before the notification is built, and the image download
            // blocks this receiver until it finishes.
            Bitmap largeIcon = getSenderAvatar(context, convoId, messageId);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notif)
                    .setColor(context.getResources().getColor(R.color.primary))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(largeIcon)
                    .setAutoCancel(true)
                    .setLights(context.getResources().getColor(R.color.primary), 100, 1900)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            Intent resultIntent = new Intent(context, MainActivity.class);
            // MainActivity receives the conversation Uri under "showConversation" when the
            // notification is tapped.
            resultIntent.putExtra("showConversation", convoId);
            // With request code 0 and FLAG_CANCEL_CURRENT, each push cancels the previous pending
            // intent, so a tap always carries the latest conversation.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new push replace the shown notification instead of adding
            // another.
            mNotifyMgr.notify(1, mBuilder.build());
        }
    }

    private Bitmap getSenderAvatar(Context ctx, Uri convoId, Uri msgId) {

        Bitmap largeIcon = null;

        // Determine sender ID...
        String senderId = null;
        LayerClient layerClient = QuavavexLayerClient.getClient(ctx);
        if (layerClient != null) {
            Message message = layerClient.getMessage(msgId);
            if (message != null) {
                // When the message itself is available, its sender is used directly.
                senderId = message.getSender().getUserId();
            } else {
                Conversation conversation = layerClient.getConversation(convoId);
                if (conversation != null) {
                    User currUser = User.get(ctx);
                    if (currUser != null) {
                        // With fewer than three participants, the participant other than the
                        // current user must be the sender. In larger groups senderId stays null
                        // and the default image is used.
                        if (conversation.getParticipants().size() < 3) {
                            for (String participant : conversation.getParticipants()) {
                                if (!participant.equals(currUser.getUserId())) {
                                    senderId = participant;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Find sender image URL...
        if (senderId != null) {
            AtlasParticipantProvider provider = AtlasParticipantProvider.getInstance(null);
            // An unknown sender gives a null user, which leads to the silhouette below.
            User user = provider.getUser(senderId);
            if (user != null) {
                String imgUrl = user.getAvatarUrl();
                if (!Strings.isNullOrEmpty(imgUrl)) {
                    try {
                        // loadImageSync blocks until the image is downloaded. Any exception, or a
                        // null result, leaves largeIcon null for the fallback.
                        largeIcon = ImageLoader.getInstance().loadImageSync(imgUrl);
                    } catch (Exception e) {
                        // fall back to the default avatar below
                    }
                }
            }
        }

        // Use default...
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.silhouette);
        }

        return RoundedImageView.getCircularBitmap(largeIcon);
    }

}
