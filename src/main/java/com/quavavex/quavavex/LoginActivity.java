/*
 * Runs the sign-in and sign-up screen by swapping fragments in one container, with a back stack,
 * for choosing a method, email login, password reset, server-supplied signup questions and the
 * account form. A Facebook session that opens arrives through UiLifecycleHelper and is sent to the
 * server with the device id and two language values, while the email login and account forms call
 * the same client from their own fragments. Each login or account-creation success goes through
 * login, which stores the user, reports analytics, calls the QuavavexLayerClient and
 * FirebaseManager authenticate methods and replaces this activity with MainActivity. The signup
 * flow and the answers collected so far are held on the activity for the fragments to share, and
 * are saved as JSON so they survive recreation. Network callbacks check isRunning, or the
 * fragment's paused flag, before touching the UI.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.quavavex.quavavex.model.FirebaseManager;
import com.quavavex.quavavex.model.SignupFlow;
import com.quavavex.quavavex.model.User;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity {

    /**
     * Argument key that tells a ChoiceFragment which entry of signupFlow.steps to show.
     */
    public final static String STEP_INDEX = "STEP_INDEX";
    /**
     * The two loginMethod values passed to login, which sends them in the Facebook registration
     * event and uses them to pick the Mixpanel loginType.
     */
    protected final static String LOGIN_EMAIL = "Email";
    protected final static String LOGIN_FACEBOOK = "Facebook";
    /**
     * Facebook session lifecycle helper: each activity lifecycle callback below forwards to it,
     * and its status callback drives onSessionStateChange.
     */
    UiLifecycleHelper uiHelper;
    View view;
    /**
     * Signup answers keyed by step id: a String (or null) for single-choice steps and a String[]
     * for multiple-choice steps, passed into the User built by CreateAccountFragment.
     */
    Map<String, Object> signupProfile = new HashMap<>();
    /**
     * True while this activity is started.  This flag helps us avoid showing dialogs or navigating
     * when a request finishes after the activity has been stopped.
     */
    private volatile boolean isRunning = false;
    /**
     * Null until WelcomeFragment loads a flow, and set to null when the loaded flow holds a step
     * type other than single or multiple; createSignupFragment then goes straight to the account
     * form.
     */
    private SignupFlow signupFlow;

    @Override
    protected void onCreate(Bundle savedInstance) {
        // Restored before super.onCreate, which recreates a shown ChoiceFragment that reads the
        // flow.
        if (savedInstance != null) {
            // With no flow loaded, onSaveInstanceState wrote Gson's JSON for null, which reads
            // back as null here.
            signupFlow = new Gson().fromJson(savedInstance.getString("signupFlow"), SignupFlow.class);
            signupProfile = new Gson().fromJson(savedInstance.getString("signupProfile"), HashMap.class);
        }
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_login);

        // The callback fires on every session state change, not only when a session opens, so
        // onSessionStateChange must handle closed and opening states too.
        uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state);
            }
        });

        // Called after the helper exists and with the saved state, so the helper can carry on a
        // Facebook session that was in progress before recreation.
        uiHelper.onCreate(savedInstance);

        // Add the fragment on initial activity setup
        if (getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new LoginButtonsFragment())
                    .commit();
        }

        // mixpanel is inherited from BaseActivity; the event is recorded on every creation,
        // recreations included.
        mixpanel.track("Login Screen Shown");
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so isRunning is true only between start and stop; callbacks that
        // finish after onStop skip dialogs and navigation.
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
        // isRunning is cleared before the helper stops, so a callback racing with the stop sees
        // the activity as stopped.
        uiHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        // Gson serializes both fields as strings because a Bundle can't hold a SignupFlow or a map
        // of arbitrary values directly.
        outState.putString("signupFlow", new Gson().toJson(signupFlow));
        outState.putString("signupProfile", new Gson().toJson(signupProfile));
    }

    /**
     * An opened session hides the buttons, shows the spinner and sends the Facebook access token
     * to the server; any other state shows the buttons again and hides the spinner.
     */
    private void onSessionStateChange(final Session session, SessionState state) {
        if (state.isOpened()) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons).setVisibility(View.GONE);
            // The device id comes from TelephonyManager and can be null on devices without
            // telephony.
            String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            String interfaceLanguage = Locale.getDefault().getLanguage();
            // The device locale language and the app's language_code resource are sent as separate
            // values.
            QuavavexClient.FBLoginData data = new QuavavexClient.FBLoginData(deviceId, session.getAccessToken(), interfaceLanguage, getString(R.string.language_code));
            QuavavexClient.Client client = QuavavexClient.getClient();
            // A successful response returns the server's User, whose creation time decides whether
            // this counts as sign-up or login.
            client.facebookConnect(data, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // If the activity stopped before the reply came, the result is dropped:
                    // nothing is saved and the user stays on the login screen.
                    if (LoginActivity.this.isRunning) {
                        // Allowed gap between server and device clocks: 2 × 60,000 ms = 120,000
                        // ms.
                        long clockSkewFactor = DateUtils.MINUTE_IN_MILLIS * 2;
                        long now = new Date().getTime();
                        // An account created within the last two minutes is treated as new: with
                        // now = 1,000,000 ms the cutoff is 880,000, so a creation time of 950,000
                        // gives newAccount = true and one of 800,000 gives false.
                        if (user.getCreationTs() > now - clockSkewFactor) {
                            login(user, LOGIN_FACEBOOK, true);
                        } else {
                            login(user, LOGIN_FACEBOOK, false);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (LoginActivity.this.isRunning) {
                        // Closing and clearing the token after the alert means the next Facebook
                        // tap starts a fresh login instead of reusing the rejected token.
                        new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.unable_to_create_account).setPositiveButton(android.R.string.ok, null).create().show();
                        Session.getActiveSession().closeAndClearTokenInformation();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Precondition: user.save must succeed, or a RuntimeException with the username is thrown and
     * nothing else runs. On success the order is Facebook event, Mixpanel, authentication, then
     * navigation, and finish removes this activity so Back does not return to the login screen.
     */
    protected void login(User user, String loginMethod, boolean newAccount) {
        if (user.save(this)) {
            AppEventsLogger fbLogger = uiHelper.getAppEventsLogger();
            Bundle eventParams = new Bundle();
            eventParams.putString("fb_registration_method", loginMethod);
            fbLogger.logEvent("fb_mobile_complete_registration", eventParams);

            JSONObject props = new JSONObject();
            try {
                // Anything other than LOGIN_FACEBOOK, LOGIN_EMAIL included, is reported as email.
                if (LOGIN_FACEBOOK.equals(loginMethod)) {
                    props.put("loginType", "facebook");
                } else {
                    props.put("loginType", "email");
                }
            } catch (JSONException e) {
                // On failure the event is still tracked, with props missing loginType.
                Log.wtf("Quavavex", "Failed to set login type for mixpanel reporting.");
            }
            // New accounts are aliased so earlier anonymous events join the new user id; returning
            // users are only identified.
            if (newAccount) {
                // Passing null as the original id makes Mixpanel alias the new id to its current
                // distinct id.
                mixpanel.alias(user.getUserId(), null);
                mixpanel.track("Account Created", props);
            } else {
                mixpanel.identify(user.getUserId());
                mixpanel.track("Logged In", props);
            }
            // The people profile is identified in both branches so profile updates go to this
            // user.
            mixpanel.getPeople().identify(user.getUserId());

            // Both authentications start before MainActivity is launched.
            QuavavexLayerClient.authenticate(LoginActivity.this);
            FirebaseManager.authenticate();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            throw new RuntimeException(String.format("Unable to Persist user %s to local storage", user.getUsername()));
        }
    }

    /**
     * Read by ChoiceFragment in its onCreate, so the flow must be set before a ChoiceFragment is
     * created or restored.
     */
    public SignupFlow getSignupFlow() {
        return signupFlow;
    }

    /**
     * The live map is returned, not a copy, and CreateAccountFragment passes it into the new User.
     */
    public Map<String, Object> getSignupProfile() {
        return signupProfile;
    }

    public void setSignupFlow(SignupFlow signupFlow) {
        this.signupFlow = signupFlow;
    }

    /**
     * Shows a one-button alert with a string resource; the OK button has no listener and just
     * dismisses it.
     */
    private static void showAlertWithResource(Context ctx, int resource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(resource).setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * True when the text contains "@" and has at least 3 characters: "a@b" passes, while "ab" and
     * "a.b" fail.
     */
    private static boolean validateEmailAddress(String email) {
        return email.indexOf("@") != -1 && email.length() >= 3;
    }

    /**
     * Non-empty with no space characters: "sam" passes, while "" and "sam jones" fail; only the
     * space character is checked.
     */
    private static boolean validateUsername(String username) {
        return username.indexOf(" ") == -1 && username.length() >= 1;
    }

    /**
     * At least 6 characters with no space: "secret1" passes, while "abc12" (5 characters) and "abc
     * def" fail.
     */
    private static boolean validatePassword(String password) {
        return password.indexOf(" ") == -1 && password.length() >= 6;
    }

    /**
     * Maps a step index to its screen: while the index is inside the flow, a single or multiple
     * step gets a ChoiceFragment with the index as argument; with no flow or an index past the end
     * it returns the account form. For a two-step flow, indexes 0 and 1 give ChoiceFragments and 2
     * gives CreateAccountFragment. Any other step type returns null.
     */
    public BaseFragment createSignupFragment(int stepIndex) {
        BaseFragment fragment;
        if (signupFlow != null && signupFlow.steps != null && stepIndex < signupFlow.steps.length) {
            SignupFlow.Step step = signupFlow.steps[stepIndex];
            if (step.type.equals("multiple") || step.type.equals("single")) {
                fragment = new ChoiceFragment();
                Bundle args = new Bundle();
                args.putInt(STEP_INDEX, stepIndex);
                fragment.setArguments(args);
            } else
                fragment = null;
        } else
            fragment = new CreateAccountFragment();
        return fragment;
    }

    /**
     * A later answer for the same step id replaces the earlier one, as happens when the user goes
     * back and answers a question again.
     */
    private void updateSignupProfile(String key, Object value) {
        signupProfile.put(key, value);
    }

    /**
     * Shows one signup step as a list of item messages in single- or multiple-choice mode. On Next
     * it records the chosen item ids under the step id in the activity's profile and pushes the
     * screen for the following step.
     */
    public static class ChoiceFragment extends BaseFragment {

        int stepIndex;
        boolean multipleChoice;
        private SignupFlow.Step step;

        private LoginActivity activity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires the host to be a LoginActivity; onAttach runs before onCreate, so
            // activity is set when onCreate reads the flow.
            this.activity = (LoginActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Arguments come from createSignupFragment, and the framework keeps them across
            // recreation, so the index survives too.
            stepIndex = getArguments().getInt(STEP_INDEX);
            step = activity.getSignupFlow().steps[stepIndex];
            multipleChoice = step.type.equals("multiple");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login_signup_choice, container, false);
            super.onCreateView(inflater, container, savedInstanceState);


            TextView header = (TextView) rootView.findViewById(R.id.header);
            header.setText(step.question);

            final ListView list = (ListView) rootView.findViewById(R.id.list);
            ArrayList<String> messages = new ArrayList<>();
            // Rows are added in item order, so a list position is also the index into step.items.
            for (SignupFlow.Step.Item item : step.items) {
                messages.add(item.message);
            }
            list.setAdapter(new ArrayAdapter<String>(getActivity(), multipleChoice ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, android.R.id.text1, messages));
            list.setChoiceMode(multipleChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);


            View nextButton = rootView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multipleChoice) {
                        // The returned array can hold positions that were checked and later
                        // unchecked, with a false value, so each entry's value is checked below.
                        SparseBooleanArray checked = list.getCheckedItemPositions();
                        ArrayList<String> idList = new ArrayList<>();
                        for (int x = 0; x < checked.size(); x++) {
                            // keys are list positions; x is only the index into the sparse array
                            int key = checked.keyAt(x);
                            if (checked.get(key)) {
                                // With items A, B, C and only B and C ticked, the keys are 1 and 2
                                // and the ids of items[1] and items[2] are collected.
                                idList.add(step.items[key].id);
                            }
                        }
                        // Stored as a String[]; if nothing is ticked, an empty array is stored.
                        activity.updateSignupProfile(step.id, idList.toArray(new String[idList.size()]));
                    } else {
                        int checkedPosition = list.getCheckedItemPosition();
                        // In single-choice mode with nothing selected, null is stored under the
                        // step id.
                        String value = null;
                        if (checkedPosition != ListView.INVALID_POSITION) {
                            value = step.items[checkedPosition].id;
                        }
                        activity.updateSignupProfile(step.id, value);
                    }
                    // Pushed on the back stack so Back returns to this question; after the last
                    // step createSignupFragment(stepIndex + 1) returns the account form.
                    activity.getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, activity.createSignupFragment(stepIndex + 1))
                            .addToBackStack(null)
                            .commit();
                }
            });
            return rootView;
        }
    }

    /**
     * Intro screen of sign-up: Next loads the signup flow from the server and opens its first
     * step, falls back to the account form on a server error, or stays put on a network error.
     */
    public static class WelcomeFragment extends BaseFragment {
        /**
         * Non-null only while the flow request is in flight, so it also blocks repeat taps from
         * sending a second request.
         */
        ProgressDialog flowLoadingDialog;
        LoginActivity activity;
        /**
         * Starts true and is only false between onResume and onPause; results arriving while
         * paused are dropped after the dialog is dismissed, so the user can tap Next again.
         */
        Boolean paused = true;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (LoginActivity) activity;
        }

        @Override
        public void onPause() {
            super.onPause();
            this.paused = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            this.paused = false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View rootView = inflater.inflate(R.layout.fragment_login_signup_welcome, container, false);
            View nextButton = rootView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flowLoadingDialog == null) {
                        flowLoadingDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading));
                        flowLoadingDialog.show();
                        // Kept in a local so both callbacks use the activity captured at tap time.
                        final LoginActivity a = activity;
                        QuavavexClient.getClient().getSignupFlow(Locale.getDefault().getLanguage(), getString(R.string.language_code), new Callback<SignupFlow>() {
                            @Override
                            public void success(SignupFlow signupFlow, Response response) {
                                // Dismissed and cleared in both outcomes, before the paused check,
                                // so the repeat-tap guard is reset even if the result is dropped.
                                flowLoadingDialog.dismiss();
                                flowLoadingDialog = null;
                                if (!paused) {
                                    // Fall back to the plain form if any step type is unsupported
                                    for (SignupFlow.Step step : signupFlow.steps) {
                                        if (!step.type.equals("multiple") && !step.type.equals("single")) {
                                            // Example: steps of types single and text give a null
                                            // flow here, so createSignupFragment(0) below opens
                                            // the account form.
                                            signupFlow = null;
                                            break;
                                        }
                                    }
                                    a.setSignupFlow(signupFlow);
                                    a.getFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.fragment_container, a.createSignupFragment(0))
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                flowLoadingDialog.dismiss();
                                flowLoadingDialog = null;
                                if (!paused) {
                                    // A network error keeps the user on this screen to retry; any
                                    // other failure skips the questions and opens the account
                                    // form.
                                    if (error.isNetworkError()) {
                                        new AlertDialog.Builder(a).setMessage(R.string.network_error).setPositiveButton(android.R.string.ok, null).create().show();
                                    } else {
                                        activity.getFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.fragment_container, new CreateAccountFragment())
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                }
                            }
                        });
                    }

                }
            });
            return rootView;
        }
    }

    /**
     * Password-reset form: checks the email address, asks the server to send a reset, and on
     * success shows a toast and pops back to the login form; errors become an alert chosen from
     * the HTTP status or the server's errorType.
     */
    public static class ForgotPasswordFragment extends BaseFragment {

        EditText email;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login_forgot_password, container, false);
            super.onCreateView(inflater, container, savedInstanceState);

            this.email = (EditText) rootView.findViewById(R.id.email);

            Button forgotPasswordButton = (Button) rootView.findViewById(R.id.reset_password);
            forgotPasswordButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final LoginActivity a = (LoginActivity) getActivity();
                            if (a != null) {
                                String emailAddress = email.getText().toString();
                                // Same rule as account creation, so an address without "@" is
                                // rejected here before any request is sent.
                                if (!validateEmailAddress(emailAddress)) {
                                    showAlertWithResource(a, R.string.invalid_email);
                                } else {
                                    final ProgressDialog progressDialog = ProgressDialog.show(a, null, getString(R.string.loading));
                                    QuavavexClient.Client client = QuavavexClient.getClient();
                                    client.forgotPassword(new QuavavexClient.ForgotPasswordData(emailAddress), new Callback<Response>() {
                                        @Override
                                        public void success(Response result, Response response) {
                                            // The dialog is cancelled only if still showing, since
                                            // it may already have been dismissed.
                                            if (progressDialog.isShowing())
                                                progressDialog.cancel();
                                            // When the activity has stopped, no toast or
                                            // navigation happens and the form stays on the back
                                            // stack.
                                            if (a.isRunning) {
                                                if ((a.getCurrentFocus()) != null) {
                                                    InputMethodManager imm =
                                                            (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                                                }
                                                // The resource is used as a format string and
                                                // receives the email field's current text, which may
                                                // have been edited since the request was sent.
                                                String msg = String.format(getResources().getText(R.string.password_reset_sent).toString(), email.getText());
                                                Toast t = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                                                t.setGravity(Gravity.CENTER, 0, 0);
                                                t.show();
                                                // Pops this fragment, returning to the login form
                                                // that pushed it.
                                                a.getFragmentManager().popBackStack();
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError retrofitError) {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.cancel();
                                            }
                                            String msg;
                                            // A 502 gets the generic server message without
                                            // reading the body.
                                            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == HttpURLConnection.HTTP_BAD_GATEWAY) {
                                                msg = getString(R.string.server_error);
                                            } else {
                                                // getBodyAs can return null, and the errorType
                                                // strings come from the server; unknown types fall
                                                // back to the generic message.
                                                QuavavexClient.Error error = (QuavavexClient.Error) retrofitError.getBodyAs(QuavavexClient.Error.class);
                                                if (error == null) {
                                                    msg = getString(R.string.server_error);
                                                } else if ("notFound".equals(error.errorType)) {
                                                    msg = String.format(getResources().getText(R.string.account_not_found).toString(), email.getText());
                                                } else if ("noEmail".equals(error.errorType)) {
                                                    msg = "Your account does not have an email address. Please contact support@contact.example";
                                                } else {
                                                    msg = getString(R.string.server_error);
                                                }
                                            }
                                            // The message is always built, but shown only while
                                            // the activity is started.
                                            if (a.isRunning) {
                                                new AlertDialog.Builder(a).setMessage(msg).setPositiveButton(android.R.string.ok, null).create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
            );

            return rootView;
        }

        @Override
        public void onStart() {
            // Focus and the keyboard are requested before super.onStart; showSoftInput runs only
            // if the field accepted focus.
            if (email.requestFocus()) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
            }
            super.onStart();
        }

        @Override
        public void onStop() {
            // Hides the keyboard for whichever view holds focus in the activity, not only this
            // fragment's field.
            if ((getActivity().getCurrentFocus()) != null) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            super.onStop();
        }
    }

    /**
     * Account form: gathers email, username, password, referral code, device id, language values
     * and the signup answers into a User, checks email, username and password in that order, then
     * asks the server to create the account and logs in as a new account on success.
     */
    public static class CreateAccountFragment extends BaseFragment {


        /**
         * errorType values the server can return when account creation fails; each maps to its own
         * message.
         */
        private static final String EMAIL_IN_USE = "emailInUse";
        private static final String USERNAME_UNAVAILABLE = "usernameUnavailable";
        EditText email;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_login_create_form, container, false);
            super.onCreateView(inflater, container, savedInstanceState);
            this.email = (EditText) rootView.findViewById(R.id.email);
            Button createAccountButton = (Button) rootView.findViewById(R.id.create_account);
            createAccountButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final LoginActivity a = (LoginActivity) getActivity();
                            if (a != null) {
                                // The dialog is shown before validation, so each failing branch
                                // below must cancel it.
                                final ProgressDialog progressDialog = ProgressDialog.show(a, null, getString(R.string.loading));
                                String deviceId = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                // Password and referral code are looked up through the activity's
                                // views, which also finds them because this fragment's view sits
                                // inside the activity layout; the profile holds the answers from
                                // the choice steps.
                                User user = new User(email.getText().toString(), ((EditText) rootView.findViewById(R.id.username)).getText().toString(), ((EditText) a.findViewById(R.id.password)).getText().toString(), Locale.getDefault().getLanguage(), getString(R.string.language_code), ((EditText) a.findViewById(R.id.referral_code)).getText().toString(), deviceId, ((LoginActivity) getActivity()).getSignupProfile());
                                // Only the first failing check is reported, in the order email,
                                // username, password.
                                if (!validateEmailAddress(user.getEmail())) {
                                    progressDialog.cancel();
                                    showAlertWithResource(getActivity(), R.string.invalid_email);
                                } else if (!validateUsername(user.getUsername())) {
                                    progressDialog.cancel();
                                    showAlertWithResource(getActivity(), R.string.invalid_username);
                                } else if (!validatePassword(user.getPassword())) {
                                    progressDialog.cancel();
                                    showAlertWithResource(getActivity(), R.string.invalid_password);
                                } else {
                                    QuavavexClient.getClient().createAccount(user, new Callback<User>() {
                                        @Override
                                        public void success(User user, Response response) {
                                            if (progressDialog.isShowing())
                                                progressDialog.cancel();
                                            if (a.isRunning) {
                                                // Always newAccount = true here, so login aliases
                                                // the new user in Mixpanel.
                                                a.login(user, LOGIN_EMAIL, true);
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            if (progressDialog.isShowing())
                                                progressDialog.cancel();
                                            int errorText;
                                            // A 502 keeps the generic message without parsing the
                                            // body.
                                            if (error.getResponse() != null && error.getResponse().getStatus() == HttpURLConnection.HTTP_BAD_GATEWAY) {
                                                errorText = R.string.unable_to_create_account;
                                            } else {
                                                QuavavexClient.Error errorBody = (QuavavexClient.Error) error.getBodyAs(QuavavexClient.Error.class);
                                                errorText = R.string.unable_to_create_account;
                                                try {
                                                    // A null body or a null errorType throws here and is
                                                    // caught below, leaving the generic message set
                                                    // above.
                                                    if (errorBody.errorType.equals(USERNAME_UNAVAILABLE)) {
                                                        errorText = R.string.username_unavailable;
                                                    } else if (errorBody.errorType.equals(EMAIL_IN_USE)) {
                                                        errorText = R.string.email_in_use;
                                                    } else {
                                                        errorText = R.string.unable_to_create_account;
                                                    }
                                                } catch (NullPointerException e) {
                                                    // no error body; keep the generic message
                                                }
                                            }
                                            // The message is picked even when stopped, but the
                                            // alert appears only while the activity is started.
                                            if (a.isRunning) {
                                                showAlertWithResource(a, errorText);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
            );
            return rootView;
        }

        @Override
        public void onStart() {
            if (email.requestFocus()) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
            }
            super.onStart();
        }

        @Override
        public void onStop() {
            if ((getActivity().getCurrentFocus()) != null) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            super.onStop();
        }

    }

    /**
     * Username-and-password login form: sends the credentials and the app language code, and on
     * success logs in as an existing account; it also opens the password-reset form.
     */
    public static class LoginWithEmailFragment extends BaseFragment {

        EditText username;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_login_form, container, false);
            super.onCreateView(inflater, container, savedInstanceState);
            this.username = (EditText) rootView.findViewById(R.id.username);

            Button loginButton = (Button) rootView.findViewById(R.id.login);
            loginButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final LoginActivity a = (LoginActivity) getActivity();
                            if (a != null) {
                                final ProgressDialog progressDialog = ProgressDialog.show(a, null, getString(R.string.loading));
                                QuavavexClient.Client client = QuavavexClient.getClient();
                                // The field's text is sent unchanged as the username, with no
                                // local validation, so the server decides which values are
                                // accepted.
                                String username = LoginWithEmailFragment.this.username.getText().toString();
                                String password = ((EditText) rootView.findViewById(R.id.password)).getText().toString();
                                client.login(new QuavavexClient.LoginData(username, password, getString(R.string.language_code)), new Callback<User>() {
                                    @Override
                                    public void success(User user, Response response) {
                                        if (progressDialog.isShowing())
                                            progressDialog.cancel();
                                        if (a.isRunning) {
                                            // Always newAccount = false, so login identifies the
                                            // user in Mixpanel instead of aliasing.
                                            a.login(user, LOGIN_EMAIL, false);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        if (progressDialog.isShowing())
                                            progressDialog.cancel();
                                        if (a.isRunning) {
                                            // Every failure, network errors included, shows the
                                            // same login-failed message.
                                            new AlertDialog.Builder(a).setMessage(R.string.login_failed).setPositiveButton(android.R.string.ok, null).create().show();
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
            Button forgotPasswordButton = (Button) rootView.findViewById(R.id.forgot_password);
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pushed on the back stack so a successful reset, which pops, returns here.
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, new ForgotPasswordFragment())
                            .addToBackStack(null)
                            .commit();
                }
            });

            return rootView;
        }

        @Override
        public void onStart() {
            if (username.requestFocus()) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(username, InputMethodManager.SHOW_IMPLICIT);
            }
            super.onStart();
        }

        @Override
        public void onStop() {
            if ((getActivity().getCurrentFocus()) != null) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            super.onStop();
        }
    }

    /**
     * Root screen with the Facebook, email-login and create-account buttons; it also controls the
     * activity's logo.
     */
    public static class LoginButtonsFragment extends BaseFragment {
        private LoginActivity activity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login_buttons, container, false);
            super.onCreateView(inflater, container, savedInstanceState);

            LoginButton facebookLoginButton = (LoginButton) rootView.findViewById(R.id.login_with_facebook);
            // LoginButton asks for these read permissions; a session opened through it reaches
            // onSessionStateChange by way of the activity's UiLifecycleHelper.
            facebookLoginButton.setReadPermissions(Arrays.asList("public_profile",
                    "email",
                    "user_likes",
                    "user_friends"));

            // hide the facebook button for users whose network or SIM country is China
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Either the network country or the SIM country matching is enough to hide the button;
            // equalsIgnoreCase covers the lower-case codes TelephonyManager returns.
            if (manager.getNetworkCountryIso().equalsIgnoreCase("CN") || manager.getSimCountryIso().equalsIgnoreCase("CN")) {
                facebookLoginButton.setVisibility(View.GONE);
            }

            Button loginWithEmail = (Button) rootView.findViewById(R.id.login_with_email);
            loginWithEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, new LoginWithEmailFragment())
                            .addToBackStack(null)
                            .commit();
                }
            });
            Button createAccountButton = (Button) rootView.findViewById(R.id.create_account);
            createAccountButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Sign-up begins at the welcome screen, which loads the question flow,
                            // not at the account form.
                            activity.getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragment_container, new WelcomeFragment())
                                    .addToBackStack(null)
                                    .commit();

                        }
                    }
            );
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // Stored before super.onAttach; the click listeners use this field rather than
            // getActivity().
            this.activity = (LoginActivity) activity;
            super.onAttach(activity);
        }

        @Override
        public void onStart() {
            // The logo is visible only while this fragment is started: opening email login stops
            // it and hides the logo, and Back restarts it and shows the logo again.
            getActivity().findViewById(R.id.logo).setVisibility(View.VISIBLE);
            super.onStart();
        }

        @Override
        public void onStop() {
            getActivity().findViewById(R.id.logo).setVisibility(View.GONE);
            super.onStop();
        }

    }
}
