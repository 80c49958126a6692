package com.quavavex.quavavex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavavex.quavavex.model.User;
import com.quavavex.stub.StubBackend;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Each test gets a fresh stub backend on 127.0.0.1, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubBackend backend;
    protected Application app;

    @Before
    public void startBackend() {
        backend = StubBackend.start();
        System.setProperty(QuavavexClient.ENDPOINT_PROPERTY, backend.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Stores the seed's student as the logged-in user. */
    protected User storeStudent() {
        User user = new Gson().fromJson("{\"userId\":\"user-student\",\"sessionToken\":\"session-student\","
                + "\"username\":\"student\",\"email\":\"student@example.com\",\"minutes\":30}", User.class);
        user.save(app);
        return user;
    }

    /** The stub backend's seed, as text. */
    protected static String seedText() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts and brings it up. */
    protected <T extends Activity> T startedActivity(final Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Opens a drawer screen with the backend stopped and waits until its spinner is hidden. */
    protected MainActivity openFailing(int item) throws Exception {
        storeStudent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        backend.stop();
        main.selectItem(item, null);
        main.getFragmentManager().executePendingTransactions();
        View loading = main.getFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        return main;
    }

    /** Waits for an alert dialog and returns its message. */
    protected String dialogMessage() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
