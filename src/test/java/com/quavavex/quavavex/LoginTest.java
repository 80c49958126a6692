/*
 * Drives LoginActivity's screens against the stub backend and checks what the app stores, sends
 * and shows. Helpers type text and click, then idle the main looper; others wait for alerts,
 * toasts or started activities. Backend replies arrive asynchronously, so each check that depends
 * on one waits on a condition instead of a single idle. The screens are fragments swapped in
 * fragment_container, so most checks read the current fragment's type. The controller field keeps
 * the open login screen, so @After, a close in mid-test or a rotation can act on it.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.quavavex.quavavex.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Email login, forgot password, Facebook login, the password reset link and account creation. */
public class LoginTest extends AppTestBase {

    /**
     * Set by openLogin and set back to null once closeLogin has taken the screen down.
     */
    private ActivityController<LoginActivity> controller;

    /** Takes the login screen down, so it stops following the process's Facebook session. */
    @After
    public void closeLogin() {
        // The null check makes a second call do nothing, which happens when
        // trackedAfterFacebookLogin closes the screen and @After runs afterwards.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private LoginActivity openLogin() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    /**
     * The login screens are fragments in fragment_container, so this returns the screen currently
     * shown.
     */
    private Fragment current(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(Activity a, int id, String text) {
        ((EditText) current(a).getView().findViewById(id)).setText(text);
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // The condition is already true, so this only idles the main looper once, running posted
        // work such as fragment transactions; it does not wait for a backend reply.
        waitFor(() -> true);
    }

    /** Clicks the view and waits for the alert (not a progress dialog) it brings up. */
    private String alertOnClick(Activity a, int id) throws Exception {
        // Without this, an alert left from an earlier step of the same test would count as the new
        // one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(id).performClick();
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so without the last check a progress dialog
            // would end the wait instead of the alert.
            return d != null && d != before && !(d instanceof ProgressDialog);
        });
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the app starts an activity, without bringing it up. */
    private Intent waitForStart() throws Exception {
        // Peeking leaves the intent queued, so a later getNextStartedActivity or startedActivity
        // can still take it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).peekNextStartedActivity();
    }

    private LoginActivity openEmailLogin() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.login_with_email);
        assertTrue(current(login) instanceof LoginActivity.LoginWithEmailFragment);
        return login;
    }

    @Test
    public void emailLoginStoresUserAuthenticatesAndOpensMain() throws Exception {
        LoginActivity login = openEmailLogin();
        type(login, R.id.username, "student");
        type(login, R.id.password, "password1");
        click(login, R.id.login);

        Intent next = waitForStart();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("user-student", User.get(app).getUserId());
        // LoginActivity.login itself signs in to messaging and Firebase, before MainActivity runs.
        waitFor(() -> QuavavexLayerClient.getClient(app) != null);
        // The messaging client is authenticated as the same user the backend returned.
        assertEquals("user-student", QuavavexLayerClient.getClient(app).getAuthenticatedUserId());
        // An authenticated client means the identity token was already fetched, so this needs no
        // wait, unlike the Firebase token check below.
        assertFalse(backend.received("/getLayerIdentityToken").isEmpty());
        waitFor(() -> !backend.received("/getFirebaseAuthToken").isEmpty());
        assertEquals("user-student", backend.received("/getFirebaseAuthToken").get(0).get("userId").getAsString());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        LoginActivity login = openEmailLogin();
        type(login, R.id.username, "student");
        type(login, R.id.password, "wrong-password");
        // A rejected login shows login_failed, stores nothing and leaves the login screen open.
        assertEquals(login.getString(R.string.login_failed), alertOnClick(login, R.id.login));
        assertNull(User.get(app));
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsResetAndReturnsToLoginForm() throws Exception {
        LoginActivity login = openEmailLogin();
        click(login, R.id.forgot_password);
        assertTrue(current(login) instanceof LoginActivity.ForgotPasswordFragment);

        // A value without an @ is refused on the device, so no reset request reaches the backend.
        type(login, R.id.email, "student.example.com");
        assertEquals(login.getString(R.string.invalid_email), alertOnClick(login, R.id.reset_password));
        assertTrue(backend.received("/forgotPassword").isEmpty());

        type(login, R.id.email, "student@example.com");
        click(login, R.id.reset_password);
        // The toast follows the backend's reply, so this waits instead of idling once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.password_reset_sent, "student@example.com"), ShadowToast.getTextOfLatestToast());
        // A stored code shows that the stub really issued a reset for this address.
        assertNotNull(backend.lastResetCode("student@example.com"));
        // After the reset is sent, the screen goes back to the email login form.
        waitFor(() -> current(login) instanceof LoginActivity.LoginWithEmailFragment);
    }

    @Test
    public void forgotPasswordShowsBackendErrors() throws Exception {
        LoginActivity login = openEmailLogin();
        click(login, R.id.forgot_password);

        type(login, R.id.email, "nobody@example.com");
        // The message is formatted with the typed address.
        assertEquals(login.getString(R.string.account_not_found, "nobody@example.com"), alertOnClick(login, R.id.reset_password));

        // The seed's second account has a username that looks like an address, but no email.
        type(login, R.id.email, "noemail@example.com");
        // Only the start of this message is checked; after either error the screen stays on the
        // reset form.
        assertTrue(alertOnClick(login, R.id.reset_password).startsWith("Your account does not have an email address."));
        assertTrue(current(login) instanceof LoginActivity.ForgotPasswordFragment);
    }

    private List<String> trackedAfterFacebookLogin(LoginActivity login) throws Exception {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN");
        // The event count taken before the click marks where this login's events begin: with 3
        // events before and 5 after, the last 2 are returned.
        int before = mixpanel.getTrackedEvents().size();
        click(login, R.id.login_with_facebook);
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        // Taking the intent off the queue keeps a second call's waitForStart from seeing this one
        // again.
        shadowOf(app).getNextStartedActivity();
        // Closing here leaves the next login screen as the only one following the process's
        // Facebook session; the later @After call then does nothing.
        closeLogin();
        List<String> events = mixpanel.getTrackedEvents();
        return events.subList(before, events.size());
    }

    @Test
    public void facebookLoginTracksNewThenReturningAccount() throws Exception {
        List<String> events = trackedAfterFacebookLogin(openLogin());
        // A first Facebook login counts as account creation, not as a login.
        assertTrue(events.toString(), events.contains("Account Created") && !events.contains("Logged In"));
        JsonObject request = backend.received("/facebookLogin").get(0);
        assertEquals(Session.getActiveSession().getAccessToken(), request.get("fbToken").getAsString());
        User user = User.get(app);
        // Analytics people are identified by the new user's id.
        assertEquals(user.getUserId(), MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").getPeople().getDistinctId());

        // The same Facebook account three minutes after its creation is a returning login.
        backend.setCreationTs(user.getUserId(), System.currentTimeMillis() - 3 * 60000L);
        events = trackedAfterFacebookLogin(openLogin());
        assertTrue(events.toString(), events.contains("Logged In") && !events.contains("Account Created"));
        // The returning login keeps the same user id, so no second account was made.
        assertEquals(user.getUserId(), User.get(app).getUserId());
    }

    @Test
    public void facebookFailureClosesSessionAndShowsButtons() throws Exception {
        LoginActivity login = openLogin();
        // Stopping the backend after the screen is up makes only the Facebook login request fail.
        backend.stop();
        assertEquals(login.getString(R.string.unable_to_create_account), alertOnClick(login, R.id.login_with_facebook));
        // After the failure the Facebook session is closed, the buttons come back, the spinner is
        // hidden and nothing is stored.
        assertFalse(Session.getActiveSession().isOpened());
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
        assertNull(User.get(app));
    }

    @Test
    public void resetLinkChecksPasswordsThenResetsAndLogsIn() throws Exception {
        // A one-element array lets the callback set a flag the test can read; a failed request is
        // ignored, so waitFor would then time out after 10 seconds.
        final boolean[] sent = new boolean[1];
        // The reset request goes straight through the client, so the stub holds a code for the
        // link.
        QuavavexClient.getClient().forgotPassword(new QuavavexClient.ForgotPasswordData("student@example.com"), new Callback<Response>() {
            @Override
            public void success(Response r, Response response) {
                sent[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        waitFor(() -> sent[0]);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quavavex.com/resetPassword?email=student@example.com&code="
                + backend.lastResetCode("student@example.com")));
        // The manifest must route this view intent to ResetPasswordActivity.
        assertEquals(ResetPasswordActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, link).setup().get();
        // The username field shows the address taken from the link's email parameter.
        assertEquals("student@example.com", ((TextView) reset.findViewById(R.id.username)).getText().toString());

        type(reset, R.id.password, "newpass1");
        type(reset, R.id.password_confirm, "newpass2");
        // Mismatched passwords are caught on the device and send nothing.
        assertEquals(reset.getString(R.string.mismatch_passwords), alertOnClick(reset, R.id.login));
        assertTrue(backend.received("/resetPassword").isEmpty());

        type(reset, R.id.password_confirm, "newpass1");
        click(reset, R.id.login);
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals("user-student", User.get(app).getUserId());
        // A reset also logs in: the messaging client authenticates and the Firebase token is
        // requested.
        waitFor(() -> QuavavexLayerClient.getClient(app) != null && !backend.received("/getFirebaseAuthToken").isEmpty());
        // The code is used up once the reset succeeds.
        assertNull(backend.lastResetCode("student@example.com"));
    }

    // Create account: LoginButtonsFragment > WelcomeFragment > ChoiceFragment steps > CreateAccountFragment

    private LoginActivity openWelcome() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.create_account);
        assertTrue(current(login) instanceof LoginActivity.WelcomeFragment);
        return login;
    }

    /** The account form reached through the seed's flow, its questions left unanswered. */
    private LoginActivity openAccountForm() throws Exception {
        LoginActivity login = openWelcome();
        // Next on the welcome screen fetches the signup flow, and the screen changes only once the
        // reply arrives.
        click(login, R.id.next_button);
        waitFor(() -> !(current(login) instanceof LoginActivity.WelcomeFragment));
        // Presses next once per choice step, with nothing chosen, until a different fragment
        // shows; that fragment must be the account form.
        while (current(login) instanceof LoginActivity.ChoiceFragment) {
            click(login, R.id.next_button);
        }
        assertTrue(current(login) instanceof LoginActivity.CreateAccountFragment);
        return login;
    }

    private void fillForm(LoginActivity login, String email, String username, String password) {
        type(login, R.id.email, email);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
    }

    /** Taps the given list rows of the shown question and returns its header. */
    private String answer(LoginActivity login, int... positions) {
        ListView list = (ListView) current(login).getView().findViewById(R.id.list);
        for (int p : positions) {
            // Each row's view is built from the adapter and passed with its position as both
            // position and id.
            list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        }
        // The header names the question shown, so callers can check which step they answered.
        return ((TextView) current(login).getView().findViewById(R.id.header)).getText().toString();
    }

    @Test
    public void signupAnswersGoToCreateAccountWithTheForm() throws Exception {
        LoginActivity login = openWelcome();
        click(login, R.id.next_button);
        // The first question appears only after the flow arrives from the backend.
        waitFor(() -> current(login) instanceof LoginActivity.ChoiceFragment);
        // single: the last row tapped counts
        assertEquals("How well do you speak Spanish?", answer(login, 2, 1));
        click(login, R.id.next_button);
        // A rotation recreates the screen on the second question, keeping the first answer.
        LoginActivity rotated = controller.recreate().get();
        // multiple: a row tapped twice is unchecked again
        assertEquals("Why are you learning Spanish?", answer(rotated, 0, 2, 1, 1));
        click(rotated, R.id.next_button);
        assertTrue(current(rotated) instanceof LoginActivity.CreateAccountFragment);

        fillForm(rotated, "new@example.com", "newbie", "secret1");
        type(rotated, R.id.referral_code, "FRIEND");
        click(rotated, R.id.create_account);
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        // The first request to /users carries the form, the referral code and the answers as
        // signupProfile.
        JsonObject body = backend.received("/users").get(0);
        assertEquals("new@example.com", body.get("email").getAsString());
        assertEquals("newbie", body.get("username").getAsString());
        assertEquals("secret1", body.get("password").getAsString());
        assertEquals("FRIEND", body.get("referralCode").getAsString());
        JsonObject profile = body.getAsJsonObject("signupProfile");
        // Row 1, the last one tapped on the single question, gives level intermediate.
        assertEquals("intermediate", profile.get("level").getAsString());
        // On the multiple question, rows 0 and 2 stay checked because row 1 was tapped twice, so
        // two goals are sent.
        assertEquals("[\"travel\",\"school\"]", profile.get("goals").toString());
        assertEquals("newbie", User.get(app).getUsername());
        List<String> events = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").getTrackedEvents();
        assertEquals("Account Created", events.get(events.size() - 1));
    }

    @Test
    public void accountFormValidatesEmailThenUsernameThenPassword() throws Exception {
        LoginActivity login = openAccountForm();
        // All three fields start invalid, and each fix reveals the next alert, which shows the
        // checks run in the order email, username, password.
        fillForm(login, "new.example.com", "two words", "short");
        assertEquals(login.getString(R.string.invalid_email), alertOnClick(login, R.id.create_account));
        // A minimal value with an @ passes the email check.
        type(login, R.id.email, "a@b");
        assertEquals(login.getString(R.string.invalid_username), alertOnClick(login, R.id.create_account));
        type(login, R.id.username, "one");
        assertEquals(login.getString(R.string.invalid_password), alertOnClick(login, R.id.create_account));
        assertTrue(backend.received("/users").isEmpty());
    }

    @Test
    public void accountFormShowsTakenUsernameAndEmail() throws Exception {
        LoginActivity login = openAccountForm();
        // A username that differs from the seed's only in case is still reported taken, and so is
        // the upper-cased email; neither rejection stores a user.
        fillForm(login, "new@example.com", "Student", "secret1");
        assertEquals(login.getString(R.string.username_unavailable), alertOnClick(login, R.id.create_account));
        fillForm(login, "STUDENT@example.com", "newbie", "secret1");
        assertEquals(login.getString(R.string.email_in_use), alertOnClick(login, R.id.create_account));
        assertNull(User.get(app));
        assertTrue(current(login) instanceof LoginActivity.CreateAccountFragment);
    }

    @Test
    public void flowWithUnsupportedStepFallsBackToPlainForm() throws Exception {
        // A flow whose second step has an unsupported type ("video") is dropped whole, even though
        // its first step is a supported single choice.
        backend.setSignupFlow("{\"steps\":[{\"id\":\"level\",\"type\":\"single\",\"question\":\"Level?\",\"items\":[]},"
                + "{\"id\":\"intro\",\"type\":\"video\",\"question\":\"Watch\",\"items\":[]}]}");
        LoginActivity login = openWelcome();
        click(login, R.id.next_button);
        waitFor(() -> !(current(login) instanceof LoginActivity.WelcomeFragment));
        // With no usable flow, the welcome screen goes straight to the account form and no flow is
        // kept.
        assertTrue(current(login) instanceof LoginActivity.CreateAccountFragment);
        assertNull(login.getSignupFlow());
    }

    @Test
    public void networkErrorStaysOnWelcome() throws Exception {
        LoginActivity login = openWelcome();
        // Stopping the backend after the welcome screen is up makes the flow request fail; the
        // network_error alert shows and the welcome screen stays.
        backend.stop();
        assertEquals(login.getString(R.string.network_error), alertOnClick(login, R.id.next_button));
        assertTrue(current(login) instanceof LoginActivity.WelcomeFragment);
    }
}
