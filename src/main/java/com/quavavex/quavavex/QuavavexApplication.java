package com.quavavex.quavavex;

import android.app.Application;

import com.quavavex.quavavex.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what every screen relies on: the stored user's context and the image loader.
 */
public class QuavavexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        User.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        DebugInitialization.run(this);
    }
}
