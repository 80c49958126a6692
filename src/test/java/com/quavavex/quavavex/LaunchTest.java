/*
 * Checks what the launcher entry opens: without a stored user, MainActivity finishes itself and
 * the login screen shows both login buttons; with the seed's student stored, the home screen stays
 * up titled "Home".
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Ties the test to the manifest: the package's launch intent must name MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void withoutStoredUserShowsLoginButtons() throws Exception {
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        // startedActivity fails unless the next started activity is LoginActivity.
        LoginActivity login = startedActivity(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_with_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.create_account).getVisibility());
    }

    @Test
    public void withStoredUserShowsHome() throws Exception {
        storeStudent();
        MainActivity main = launch();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
    }
}
