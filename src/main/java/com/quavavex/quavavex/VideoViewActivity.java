/*
 * Plays the video whose URI arrives as the starting intent's data, in a VideoView with a
 * MediaController attached.
 */
package com.quavavex.quavavex;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        // getData returns null when the intent carries no URI.
        Uri vidUri = getIntent().getData();

        MediaController vidControl = new MediaController(this);
        VideoView vidView = (VideoView)findViewById(R.id.video);

        vidView.setVideoURI(vidUri);
        vidView.setMediaController(vidControl);
    }

}
