/*
 * An empty hook that takes the Application; calling run does nothing.
 */
package com.quavavex.quavavex;

import android.app.Application;

public class DebugInitialization {
    public static void run(Application app){
    }
}
