/*
 * Fills an already inflated tutor row with one tutor's data and returns the same view. getView
 * delegates name and avatar to getSimpleView, then sets the status dot, the favorite star and the
 * extra info line. Each of these is set on every call, so a reused row keeps nothing from the
 * tutor it showed before. speaksDefaultLanguage decides one case of the extra line.
 */
package com.quavavex.quavavex;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavex.quavavex.model.Tutor;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * Utility for generating tutor row views in lists.
 */
public class TutorRowView {
    public static View getView(Context ctx, View view, Tutor tutor) {
        boolean hasAvatar = tutor.getAvatarUrl() != null && !tutor.getAvatarUrl().isEmpty();
        view = getSimpleView(ctx, view, tutor.getUsername(), hasAvatar ? tutor.getAvatarUrl() : null);
        ImageView status = (ImageView) view.findViewById(R.id.tutor_status);
        status.setVisibility(View.VISIBLE);
        // A null status, or any status other than available or chatting, hides the dot but keeps
        // its space.
        if (tutor.getStatus() == null) {
            status.setVisibility(View.INVISIBLE);
        } else if (tutor.getStatus().equals("available")) {
            status.setImageResource(R.drawable.green_circle);
        } else if (tutor.getStatus().equals("chatting")) {
            status.setImageResource(R.drawable.red_circle);
        } else {
            status.setVisibility(View.INVISIBLE);
        }


        // In lists the star is a read-only marker: not clickable, not animated, and visible only
        // for favorites.
        MaterialFavoriteButton favoriteStar = (MaterialFavoriteButton) view.findViewById(R.id.tutor_favorite_btn);
        favoriteStar.setVisibility(View.VISIBLE);
        favoriteStar.setAnimateFavorite(false);
        favoriteStar.setAnimateUnfavorite(false);
        // configure favorite star
        if (tutor.isFavorite()) {
            favoriteStar.setFavorite(true);
        } else {
            favoriteStar.setFavorite(false);
            // Invisible for tutors that are not favorited
            favoriteStar.setVisibility(View.INVISIBLE);
        }
        favoriteStar.setClickable(false);

        TextView extraInfo = (TextView)view.findViewById(R.id.tutor_extra_info);
        extraInfo.clearComposingText();
        // Priority order: a non-empty snippet, then the past tutor label, then the spoken language
        // line; otherwise the line is removed.
        if (tutor.getSnippet() != null && !tutor.getSnippet().isEmpty()) {
            extraInfo.setVisibility(View.VISIBLE);
            extraInfo.setText(tutor.getSnippet());
        } else if (tutor.isPastTutor()) {
            extraInfo.setVisibility(View.VISIBLE);
            extraInfo.setText(ctx.getString(R.string.past_tutor));
        } else if (speaksDefaultLanguage(ctx, tutor)) {
            extraInfo.setVisibility(View.VISIBLE);
            extraInfo.setText(String.format(ctx.getString(R.string.speaks_language), Locale.getDefault().getDisplayLanguage()));
        } else {
            extraInfo.setVisibility(View.GONE);
        }
        return view;
    }

    public static View getSimpleView(Context ctx, View view, String username, String avatarUrl) {
        TextView name = (TextView)view.findViewById(R.id.tutor_username);
        name.setText(username);
        ImageView avatar = (ImageView)view.findViewById(R.id.tutor_avatar);
        // The silhouette is set first, so it shows while ImageLoader fetches the avatar and stays
        // when there is no URL.
        avatar.setImageResource(R.drawable.silhouette);
        if (avatarUrl != null) {
            ImageLoader.getInstance().displayImage(avatarUrl, avatar);
        }
        TextView extraInfo = (TextView)view.findViewById(R.id.tutor_extra_info);
        extraInfo.setVisibility(View.GONE);
        return view;
    }

    /**
     * True when the tutor lists the device's default language and that language differs from the
     * app's language_code. Example: device default es, language_code en, tutor lists es gives
     * true; with device default en, the entry en is excluded.
     */
    static boolean speaksDefaultLanguage(Context ctx, Tutor t) {
        for (Tutor.SpokenLanguage sl : t.getSpokenLanguages()) {
            if (Locale.getDefault().getLanguage().equals(sl.getLanguage()) &&
                    !ctx.getString(R.string.language_code).equals(sl.getLanguage())) {
                return true;
            }
        }
        return false;
    }
}
