/*
 * Completes a password reset opened from a link whose query parameters carry the email and reset
 * code. The activity copies both into arguments for its nested fragment, which shows the email,
 * reads the new password twice and, if the two match, sends all four values to the server. The
 * returned user goes back to the activity's login, which stores it, identifies the user for
 * analytics, authenticates the messaging and Firebase clients and moves on to the main screen.
 * While started, the fragment hides the activity's logo and shows the keyboard, undoing both when
 * stopped.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavex.quavavex.model.FirebaseManager;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.quavavex.quavavex.model.User;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_login);
    // The activity must be started with a data URI; a missing parameter comes through as null and
    // is passed on unchanged.
    String email = getIntent().getData().getQueryParameter(ResetPasswordFragment.EXTRA_EMAIL);
    String code = getIntent().getData().getQueryParameter(ResetPasswordFragment.EXTRA_CODE);

    Bundle args = new Bundle();
    args.putString(ResetPasswordFragment.EXTRA_EMAIL, email);
    args.putString(ResetPasswordFragment.EXTRA_CODE, code);
    ResetPasswordFragment fragment = new ResetPasswordFragment();
    fragment.setArguments(args);

    getFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, fragment)
        .commit();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only the stored intent is replaced; the fragment already shown keeps the email and code it
    // was created with.
    setIntent(intent);
  }

  /**
   * Called by the fragment once the server accepts the new password. If the user cannot be saved
   * locally it throws rather than opening the main screen without a stored user.
   */
  protected void login(User user) {
    if (user.save(this)) {
      mixpanel.identify(user.getUserId());
      mixpanel.track("Password Reset", null);
      mixpanel.getPeople().identify(user.getUserId());
      QuavavexLayerClient.authenticate(this);
      FirebaseManager.authenticate();
      Intent intent = new Intent(this, MainActivity.class);
      startActivity(intent);
      finish();
    } else {
      throw new RuntimeException(String.format(
          "Unable to Persist user %s to local storage", user.getUsername()));
    }
  }

  public static class ResetPasswordFragment extends BaseFragment {
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_CODE = "code";

    EditText password;
    EditText confirmPassword;

    String email;
    String code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      final View rootView = inflater.inflate(R.layout.fragment_login_reset_password, container, false);
      // Its return value is discarded; the view inflated above is the one returned.
      super.onCreateView(inflater, container, state);

      Bundle args = getArguments();

      email = args.getString(EXTRA_EMAIL);
      code = args.getString(EXTRA_CODE);

      ((TextView) rootView.findViewById(R.id.username)).setText(email);

      password = (EditText) rootView.findViewById(R.id.password);
      confirmPassword = (EditText) rootView.findViewById(R.id.password_confirm);

      ((Button) rootView.findViewById(R.id.login)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Activity activity = getActivity();
          if (activity != null) {
            String passwordText = password.getText().toString();
            String confirmPasswordText = confirmPassword.getText().toString();

            // Mismatched entries only show a message; no request is sent.
            if (!passwordText.equals(confirmPasswordText)) {
              new AlertDialog.Builder(getActivity())
                  .setMessage(R.string.mismatch_passwords)
                  .setPositiveButton(android.R.string.ok, null)
                  .create()
                  .show();
            } else {
              // Blocks interaction until the server answers; each callback closes it only if it is
              // still showing.
              final ProgressDialog progressDialog = ProgressDialog.show(activity, null, getString(R.string.loading));

              QuavavexClient.ResetPasswordData passwordData = new QuavavexClient.ResetPasswordData(
                  email, code, passwordText, confirmPasswordText);
              QuavavexClient.getClient().resetPassword(passwordData, new retrofit.Callback<User>() {
                // The hosting activity must be a ResetPasswordActivity, since login lives there;
                // the activity captured at the tap is used even if the fragment has detached
                // since.
                @Override
                public void success(User user, Response response) {
                  if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                  }
                  ((ResetPasswordActivity) activity).login(user);
                }

                @Override
                public void failure(RetrofitError error) {
                  if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                  }
                  // Unlike success, failure rereads the activity, so the error dialog is skipped
                  // once the fragment is detached.
                  Context ctx = getActivity();
                  if (ctx != null) {
                    new AlertDialog.Builder(ctx)
                        .setMessage(R.string.server_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                  }
                }
              });
            }
          }
        }
      });
      return rootView;
    }

    @Override
    public void onStart() {
      // The logo lives in the activity layout, so it is hidden while this form is visible and
      // restored in onStop.
      getActivity().findViewById(R.id.logo).setVisibility(View.GONE);
      // The keyboard is requested only if the password field actually took focus.
      if (password.requestFocus()) {
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
      }
      super.onStart();
    }

    @Override
    public void onStop() {
      getActivity().findViewById(R.id.logo).setVisibility(View.VISIBLE);
      // Hides the keyboard through whichever view holds focus; with nothing focused there is no
      // window token to pass.
      if (getActivity().getCurrentFocus() != null) {
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
      }
      super.onStop();
    }
  }
}
