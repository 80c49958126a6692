/*
 * Shares a post's header and link through a system chooser whose entries are explicit intents for
 * each app that accepts plain-text sends, reordered so preferred apps come first. The Facebook
 * app's entry is replaced by an intent for the in-app Facebook share screen, or that intent is put
 * first when the app is absent. When no app accepts the send, the link is instead copied to the
 * clipboard and a toast says so.
 */
package com.quavavex.quavavex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.List;

public class SharingResolver {
  /**
   * Matched as substrings of package names; earlier entries end up earlier in the chooser.
   */
  static final List<String> preferredPackages = ImmutableList.of(
      "facebook.katana", "android.apps.plus", "kakao.talk", "twitter", "naver.line",
      "android.talk", "mms", "facebook.orca", "whatsapp");

  public void startSharingActivity(Context context,
                                   QuavavexClient.FacebookPostResponse post,
                                   @Nullable String chooserTitle) {
    Intent intent = createSharingIntent(context, post, chooserTitle);
    if (intent != null) {
      context.startActivity(intent);
    } else {
      MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")
          .track("Invite Ghetto Shared", null);
      ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      manager.setPrimaryClip(ClipData.newRawUri("Quavavex", Uri.parse(post.getLink().toString())));

      Toast.makeText(context, "Invite Link Copied", Toast.LENGTH_LONG).show();
    }
  }

  private Intent createSharingIntent(Context context,
                                     QuavavexClient.FacebookPostResponse post,
                                     @Nullable String chooserTitle) {
    List<Intent> targetedShareIntents = new ArrayList<>();
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, post.getHeader() + "\n" + post.getLink());

    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    for (final ResolveInfo resolveInfo : resInfo) {
      targetedShareIntents.add(
          (new Intent(intent))
              .setComponent(new ComponentName(
                  resolveInfo.activityInfo.packageName,
                  resolveInfo.activityInfo.name)));
    }

    // Promote our preferred apps to the front of the list.
    for (String preferredPackage : Lists.reverse(preferredPackages)) {
      // Packages are taken in reverse and each match is moved to the front, so the first preferred
      // entry ends up first: with mms, twitter and facebook.katana apps present the order becomes
      // facebook.katana, twitter, mms.
      for (int i = 0; i < targetedShareIntents.size(); i++) {
        Intent targetedIntent = targetedShareIntents.get(i);
        if (targetedIntent.getComponent().getPackageName().contains(preferredPackage)) {
          // Removing at i and inserting at 0 leaves the following entry at index i+1, so the scan
          // neither skips nor repeats an entry.
          targetedShareIntents.remove(i);
          targetedShareIntents.add(0, targetedIntent);
        }
      }
    }

    int pos = -1;
    for (int i = 0; i < targetedShareIntents.size(); i++) {
      if (targetedShareIntents.get(i).getComponent().getPackageName()
          .contains("facebook.katana")) {
        pos = i;
        break;
      }
    }

    // The native Facebook app entry is swapped for the in-app share screen; without that app the
    // screen is still offered first.
    if (pos >= 0) {
      targetedShareIntents.set(pos, FacebookShareActivity.createIntent(context, post));
    } else {
      targetedShareIntents.add(0, FacebookShareActivity.createIntent(context, post));
    }

    // The list cannot be empty here, since a Facebook entry was just placed in it; the last entry
    // becomes the chooser's own target and the rest are shown ahead of it as initial intents.
    Intent chooser = Intent.createChooser(
        targetedShareIntents.remove(targetedShareIntents.size() - 1), chooserTitle);
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
        targetedShareIntents.toArray(new Parcelable[0]));

    // When nothing accepts the plain send, null makes the caller fall back to copying the link.
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      chooser = null;
    }

    return chooser;
  }
}
