/*
 * Lists the signed-in user's reservations and lets them cancel one or start a new one. On creation
 * it wires a list to an adapter and asks the server for reservations; the callback hides the
 * loading view and either fills the adapter or shows the empty-state text. Each row's cancel
 * button carries its reservation as a tag and reports to this fragment, which confirms with a
 * dialog before asking the server to cancel. A successful cancel removes the row from the same
 * adapter and shows the empty-state text once no rows remain.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.Reservation;
import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReservationsFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Shared by the load callback, the rows and the cancel callback; the list shows exactly this
   * adapter's contents.
   */
  private ReservationsArrayAdapter reservationsAdapter;
  /**
   * Stays hidden until a load returns no reservations or a cancel empties the adapter.
   */
  private TextView noReservationsView;

  public ReservationsFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView =
        inflater.inflate(R.layout.fragment_reservations, container, false);

    ListView reservationsListView = (ListView) rootView.findViewById(android.R.id.list);

    reservationsAdapter = new ReservationsArrayAdapter(getContext());
    reservationsListView.setAdapter(reservationsAdapter);

    noReservationsView = (TextView) rootView.findViewById(R.id.no_reservations);

    rootView.findViewById(R.id.create_a_new_reservation).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MakeReservationFragment fragment = new MakeReservationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Fifteen minutes in milliseconds, 900000. Both bounds start from the current time rounded
        // down to a quarter hour: at 10:07 the floor is 10:00, so booking opens at 10:15 plus six
        // hours, which is 16:15, and closes at 10:00 seven days later.
        long quarterHour = 1000 * 60 * 15;
        args.putLong("reservable_begin",
            quarterHour * (System.currentTimeMillis() / quarterHour) +
            quarterHour + DateUtils.HOUR_IN_MILLIS * 6);
        args.putLong("reservable_end",
            quarterHour * (System.currentTimeMillis() / quarterHour) +
                DateUtils.DAY_IN_MILLIS * 7);
        TutorProfileActivity.pushFragmentAndTitle((BaseActivity) getActivity(),
            fragment, R.string.create_a_new_reservation);
      }
    });

    QuavavexClient.Client client = QuavavexClient.getClient();

    // The request below dereferences the stored user, so a saved user must exist before this
    // screen opens.
    User user = LocalStorage.loadObject(getContext(), LocalStorage.USER_SP_KEY, User.class);
    client.getReservations(
        user.getUserId(), user.getSessionToken(), getContext().getString(R.string.language_code),
        new Callback<QuavavexClient.GetReservationsResponse>() {
          @Override
          public void success(QuavavexClient.GetReservationsResponse getReservationsResponse, Response response) {
            Log.i("Quavavex", "Retrieved reservations.");

            List<Reservation> reservations = getReservationsResponse.getReservations();

            // The loading view is hidden in both callbacks, whatever the outcome.
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
            // An empty result leaves the adapter empty and shows the no-reservations text in place
            // of rows.
            if (reservations.isEmpty()) {
              noReservationsView.setVisibility(View.VISIBLE);
            } else {
              reservationsAdapter.addAll(reservations);
              reservationsAdapter.notifyDataSetChanged();
            }
          }

          @Override
          public void failure(RetrofitError retrofitError) {
            Log.e("Quavavex", "Failed to get user reservations.");
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
            // The fragment can be detached before the response arrives; the toast needs a live
            // context, so it is skipped then.
            if (getActivity() != null) {
              Toast.makeText(getContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
          }
        });

    return rootView;
  }

  /**
   * Rows reuse the chat row layout; each row shows the tutor's avatar, name, start time and
   * length, plus a cancel button.
   */
  class ReservationsArrayAdapter extends ArrayAdapter<Reservation> {
    public ReservationsArrayAdapter(Context context) {
      super(context, R.layout.view_chat);
    }

    @Override
    public View getView(int position, View cachedView, ViewGroup parent) {
      // Inflates only when the list offers no recycled row; otherwise the old row's views are
      // refilled below.
      if (cachedView == null) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        cachedView = mInflater.inflate(R.layout.view_chat, null);
      }

      Reservation reservation = getItem(position);
      Tutor tutor = reservation.getTutor();

      ImageView avatarView = (ImageView) cachedView.findViewById(R.id.tutor_avatar);
      // Reset to the placeholder first, so a recycled row does not keep the previous tutor's
      // picture while the new one loads or when this tutor has no avatar URL.
      avatarView.setImageResource(R.drawable.silhouette);
      if (tutor.getAvatarUrl() != null && !tutor.getAvatarUrl().isEmpty()) {
        ImageLoader.getInstance().displayImage(tutor.getAvatarUrl(), avatarView);
      }

      TextView timestampView = (TextView) cachedView.findViewById(R.id.timestamp);
      // The start time is treated as epoch milliseconds and shown in the device locale's short
      // date and time form.
      timestampView.setText(DateFormat.getDateTimeInstance(
          DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
          .format(new Date(reservation.getStartTime())));

      TextView tutorUsernameView = (TextView) cachedView.findViewById(R.id.tutor_username);
      tutorUsernameView.setText(reservation.getTutor().getUsername());

      TextView durationView = (TextView) cachedView.findViewById(R.id.duration);
      // Formatted from the string, not from the view's text, which a recycled row has already
      // filled in.
      durationView.setText(String.format(
          getContext().getString(R.string.n_minutes), reservation.getMinutes()));

      cachedView.setTag(reservation);

      Button actionButton = (Button) cachedView.findViewById(R.id.action_button);
      actionButton.setText(R.string.cancel);
      // The button carries its reservation so the fragment-wide click handler can tell which row
      // was tapped.
      actionButton.setTag(reservation);
      actionButton.setOnClickListener(ReservationsFragment.this);

      return cachedView;
    }
  }

  /**
   * Handles every row's cancel button. Nothing happens while the fragment is detached; otherwise
   * Yes in the dialog cancels the reservation stored in the tapped view's tag, and the other
   * button just closes the dialog.
   */
  @Override
  public void onClick(final View view) {
    Log.i("Quavavex", "Reservation cancel clicked.");
    final Activity activity = getActivity();
    if (activity != null) {
      AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(activity);
      confirmDialogBuilder.setMessage(getString(R.string.confirm_cancel_reservation))
          .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              cancelReservation(activity, (Reservation) view.getTag());
            }
          })
          .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
              dialog.cancel();
            }
          });
      AlertDialog confirmDialog = confirmDialogBuilder.create();
      confirmDialog.show();
    }
  }

  /**
   * Sends the cancel request with the stored user's credentials. On success the reservation is
   * removed from the adapter and the list redrawn; a failure is only logged, so the row stays in
   * place.
   */
  private void cancelReservation(final Activity activity, final Reservation reservation) {
    mixpanel.track("Reservation Cancelled");
    User user = LocalStorage.loadObject(activity, LocalStorage.USER_SP_KEY, User.class);
    QuavavexClient.CancelReservationData data = new QuavavexClient.CancelReservationData(
        user, getString(R.string.language_code), reservation.getReservationId());

    QuavavexClient.getClient().cancelReservation(data, new Callback<Response>() {
      @Override
      public void success(Response cancelResponse, Response httpResponse) {
        Log.i("Quavavex", "Successfully cancelled reservation.");
        reservationsAdapter.remove(reservation);
        reservationsAdapter.notifyDataSetChanged();
        // Removing the last row brings back the empty-state text.
        if (reservationsAdapter.isEmpty()) {
          noReservationsView.setVisibility(View.VISIBLE);
        }

        Toast.makeText(activity, activity.getString(R.string.reservation_cancelled), Toast.LENGTH_LONG).show();
      }

      @Override
      public void failure(RetrofitError error) {
        Log.e("Quavavex", "Failed to cancel reservation.");
      }
    });
  }
}
