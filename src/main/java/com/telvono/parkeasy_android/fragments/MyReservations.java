/*
 * Lists the signed-in user's reservations in three groups and keeps them current: hourly tickets
 * that are charging or past their arrival window, other valid tickets, and expired ones. Every
 * reload goes through syncTicket, which syncs the user's reservation database and then rebuilds
 * the list in refreshTicketListUi. That reload runs on initial setup, on a successful sign-in
 * change, on pull-to-refresh, on each resume, when a countdown runs out and on end-session push
 * messages. While resumed, a one-second timer rewrites the countdown text of visible active
 * tickets, and tapping a row opens the end-session or activation screen. Pausing cancels the timer
 * and, when logged in, drops the push callback.
 */
package com.telvono.parkeasy_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvono.parkeasy_android.ActivateReservationActivity;
import com.telvono.parkeasy_android.EndSessionActivity;
import com.telvono.parkeasy_android.HourlyChargeFeedbackActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.config.TimerConfig;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.B2CActiveTicket;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.B2CPastTicket;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.HourlyChargingTicket;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.ReservationsListViewAdapter;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.ReservationStatus;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.fcm.EndSessionFcmListener;
import com.telvono.parkeasy_android.fcm.ParkeasyFCM;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;
import com.telvono.parkeasy_android.fragments.wrapper.SignInRequiredFragment;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.CountdownTimer;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Converter;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.ArrayList;
import java.util.List;

public class MyReservations extends SignInRequiredFragment implements EndSessionFcmListener {

    private static final String TAG = "MyReservations";
    /**
     * Created on each resume while logged in and cancelled on pause, so countdowns tick only while
     * this screen is shown.
     */
    CountdownTimer ticketValidityCountdownTimer;

    ListView rsvp_list;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout noTicketLayout;
    Button noTicketButton;

    AuthManager authManager;
    AuthenticationChangeListener authChangeListener;
    User user;

    /**
     * Replaced by every refreshTicketListUi call; the timer and the row click handler read rows
     * through this field.
     */
    ReservationsListViewAdapter rsvpAdapter;

    /**
     * Valid reservations, reordered by refreshTicketListUi so hourly tickets come first; the row
     * click handler indexes into this list.
     */
    ForegroundDatabase<Reservation> validReservation;
    /**
     * Expired reservations, which feed the past-ticket rows.
     */
    ForegroundDatabase<Reservation> expiredReservation;

    // ---------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_reservations, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rsvp_list = getActivity().findViewById(R.id.rsvp_list);
        swipeRefreshLayout = getActivity().findViewById(R.id.swipe_refresh_layout);
        authManager = AuthManagerImpl.getInstance(getActivity());

        // A session that already exists gets its tickets loaded at once; otherwise the listener
        // below loads them after a successful sign-in.
        if (authManager.isLoggedIn()) {
            user = UserManager.getInstance(getActivity()).getUser(authManager.getAuthSession());
            syncTicket();
        }

        // The listener is kept in a field so onDestroyView can remove the same instance.
        authManager.addAuthChangeListener(authChangeListener = new AuthenticationChangeListener() {
            @Override
            public void onAuthChange(Result<AuthSession> result) {
                if (result.isSuccess()) {
                    user = UserManager.getInstance(getActivity()).getUser(authManager.getAuthSession());
                    syncTicket();
                }
            }
        });

        rsvp_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // not used
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row sits flush at the top of the
                // list. An empty list has no children, so it keeps refresh disabled.
                boolean enable = false;
                if (rsvp_list != null && rsvp_list.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = rsvp_list.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = rsvp_list.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while signed out starts no sync.
                if(authManager.isLoggedIn()) {
                    syncTicket();
                }
            }
        });

        noTicketLayout = getActivity().findViewById(R.id.my_rsvp_no_ticket_layout);
        noTicketButton = getActivity().findViewById(R.id.my_rsvp_no_ticket_button);
        noTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty-state button asks ParkeasyFragmentManager to show the "ParkEasy"
                // screen.
                ParkeasyFragmentManager.showFragment(getActivity(), "ParkEasy");
            }
        });
    }

    /**
     * The sign-in listener added in onActivityCreated holds this page, so it goes with the view.
     */
    @Override
    public void onDestroyView() {
        if (authManager != null) authManager.removeAuthChangeListener(authChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (ticketValidityCountdownTimer != null) {
            ticketValidityCountdownTimer.cancel();
        }
        // The FCM callback is only set in onFragmentResume when logged in, and it is removed here
        // under the same condition.
        if(authManager.isLoggedIn()) {
            ParkeasyFCM.removeEndSessionFcmCallback();
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        MixPanel.track(getActivity(), MixPanel.BasicEventName.START_MY_TICKET_PAGE);
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.VISIBLE);


        if (authManager.isLoggedIn()) {

            // Registers this fragment so end-session pushes reach onEndSessionFcmReceived while it
            // is resumed.
            ParkeasyFCM.setEndSessionFcmCallback(this);

            user = UserManager.getInstance(getActivity()).getUser(authManager.getAuthSession());
            syncTicket();// ticket info may change while waiting

            // Any earlier timer is cancelled before it is replaced, so two timers never update the
            // list at once.
            if (ticketValidityCountdownTimer != null) {
                ticketValidityCountdownTimer.cancel();
            }

            // refresh countdown time only when the tab is visible
            ticketValidityCountdownTimer = new CountdownTimer(getActivity());
            // Runs for 24 hours at a one-second interval. onTerminated then starts an identical
            // timer, so the countdown continues for as long as the screen stays resumed.
            ticketValidityCountdownTimer.registerCallback(24 * TimerConfig.HOUR, TimerConfig.SECOND, new CountdownTimer.CountdownCallback() {
                @Override
                public void onInterval(int leftTimeInMs) {

                    if (isVisible()) {

                        // i walks the adapter positions of visible rows, while
                        // firstListViewChildVisiblePosition counts from zero because getChildAt
                        // takes an index among on-screen children. With rows 3 to 5 visible,
                        // position 3 maps to child 0 and position 5 to child 2.
                        int firstScrollVisiblePosition = rsvp_list.getFirstVisiblePosition();
                        int firstListViewChildVisiblePosition = 0;
                        // child views are indexed relative to the first visible position
                        for (int i = firstScrollVisiblePosition; i < rsvp_list.getLastVisiblePosition()+1; i++, firstListViewChildVisiblePosition++) {
                            final View d = rsvp_list.getChildAt(firstListViewChildVisiblePosition);
                            final int iPosition = i;
                            // Only view type 0 rows get a countdown.
                            if (rsvpAdapter.getItemViewType(i) == 0) {
                                // Remaining time is the booking timestamp plus the arrive-within
                                // value, minus the current world time; for example, 1,000,000 +
                                // 600,000 − 1,300,000 gives 300,000.
                                long remainTime = Long.valueOf(((B2CActiveTicket) rsvpAdapter.getItem(i)).getBookingTimestamp())
                                        + Long.valueOf(((B2CActiveTicket) rsvpAdapter.getItem(i)).getArriveWithinInMinute())
                                        - WorldTime.currentTimeMillis();
                                // Above 1000 the text is rebuilt and leading zero units are
                                // dropped: day > 0 gives "Xd Yh Zm Ws", hour > 0 gives "Yh Zm Ws",
                                // and otherwise "Zm Ws". So 0 days, 0 hours, 4 minutes and 9
                                // seconds shows as "4m 9s".
                                if (remainTime > 1000) {
                                    Converter.Time t = Converter.convert(remainTime);
                                    Log.d(TAG, "time left: " + t.getHour() + "h " + t.getMinute() + "m " + t.getSecond() + "s");
                                    if (rsvpAdapter.getItem(i) instanceof B2CActiveTicket) {
                                        if(t.getDay() > 0) {
                                            ((B2CActiveTicket) rsvpAdapter.getItem(i)).setCountDownText(
                                                    t.getDay() + "d " + t.getHour()+"h " + t.getMinute() + "m " + t.getSecond() +"s");
                                        } else if (t.getHour() > 0) {
                                            ((B2CActiveTicket) rsvpAdapter.getItem(i)).setCountDownText(
                                                    t.getHour() + "h " + t.getMinute() + "m " + t.getSecond() +"s");
                                        } else {
                                            ((B2CActiveTicket) rsvpAdapter.getItem(i)).setCountDownText(
                                                    t.getMinute() + "m " + t.getSecond() +"s");
                                        }
                                        // The text is stored on the ticket and the TextView change
                                        // is posted through runOnUiThread. d and iPosition are
                                        // final copies, so the posted runnable updates this row.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((TextView)d.findViewById(R.id.my_rsvp_timer))
                                                        .setText(((B2CActiveTicket) rsvpAdapter.getItem(iPosition)).getCountDownText());
                                            }
                                        });
                                    }
                                } else {
                                    // At 1000 or less the reservation may have expired, so the
                                    // list is re-synced. This repeats on every tick while such a
                                    // row is still visible.
                                    if (rsvpAdapter.getItem(i) instanceof B2CActiveTicket) {
                                        // need to sync ticket in case the reservation expired
                                        syncTicket();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onTerminated() {
                    // Called when the 24-hour run ends. The field is replaced so onFragmentPause
                    // cancels the new timer, and this is the same callback, so the updates carry
                    // on unchanged.
                    ticketValidityCountdownTimer = new CountdownTimer(getActivity());
                    ticketValidityCountdownTimer.registerCallback(24 * TimerConfig.HOUR, TimerConfig.SECOND, this);
                }
            });
        }
    }

    @Override
    public void onEndSessionFcmReceived(final String reservationId) {

        // Nothing happens if the host activity is gone or finishing, since both posted steps need
        // it.
        if (getContainerActivity() != null && !getContainerActivity().isFinishing()) {
            // Both runnables go to the same handler and run in post order: the re-sync is started
            // first, then the reservation is looked up in the local database. new Handler() binds
            // to the calling thread's looper, so this must be called on a thread that has one.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    syncTicket();
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A reservation that isn't found opens nothing. Any exception from the
                        // lookup or the launch is printed and dropped.
                        Reservation reservation = user.getTicketManager().getReservationDatabase(getContainerActivity())
                                .queryWithPrimaryKey(reservationId);
                        if (reservation != null) {
                            Intent intent = new Intent(getContainerActivity(),
                                    HourlyChargeFeedbackActivity.class);
                            intent.putExtra("Reservation", reservation);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------

    void syncTicket() {

        // user can still be null on a path that skipped the logged-in lookup, so it is fetched
        // from the current session first.
        if (user == null) {
            user = UserManager.getInstance(getActivity()).getUser(authManager.getAuthSession());
        }

        // On completion the refresh spinner is stopped in every case. Success records a
        // TICKET_LIST event and rebuilds the list. Failure shows the error as a short toast on the
        // main looper, but only while this fragment is visible and added.
        user.getTicketManager().syncReservationDatabase(getActivity(), new AsyncResult<Result<ForegroundDatabase<Reservation>>>() {
            @Override
            public void onComplete(final Result<ForegroundDatabase<Reservation>> result) {
                swipeRefreshLayout.setRefreshing(false);
                if (result.isSuccess()) {
                    MixPanel.track(getActivity(), MixPanel.BasicEventName.TICKET_LIST);
                    refreshTicketListUi();
                } else {
                    if (isVisible() && isAdded()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), result.getError(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    void refreshTicketListUi() {

        // The rebuild is skipped when hidden or signed out; the next resume re-syncs and rebuilds.
        if(!isVisible()) {
            return;
        }

        if (!authManager.isLoggedIn()) {
            return;
        }

        // Fresh lists are built on each call, so the click handler sees the grouping that matches
        // the current adapter.
        validReservation = new ForegroundDatabase<>(new ArrayList<Reservation>());
        expiredReservation = new ForegroundDatabase<>(new ArrayList<Reservation>());

        // Each reservation lands in exactly one of the two lists, by its isValid() result.
        for (Reservation reservation : user.getTicketManager().getReservationDatabase(getActivity())) {
            if (reservation.isValid()) {
                validReservation.add(reservation);
            } else {
                expiredReservation.add(reservation);
            }
        }

        // sort reservation
        validReservation.sortWithTime("timeStamp",false);
        // Valid reservations are sorted on timeStamp with the flag false; expired ones use the
        // one-argument form.
        expiredReservation.sortWithTime("timeStamp");

        // tickets1 holds hourly rows and tickets2 the other active rows. temp rebuilds
        // validReservation in the same order, hourly first, so list indexes line up with these
        // rows.
        List<HourlyChargingTicket> tickets1 = new ArrayList<>();
        List<B2CActiveTicket> tickets2 = new ArrayList<>();
        if (validReservation.size() > 0) {

            ForegroundDatabase<Reservation> temp = new ForegroundDatabase<>(new ArrayList<Reservation>());
            List<Reservation> tempArray1 = new ArrayList<>();
            List<Reservation> tempArray2 = new ArrayList<>();



            for (int i = 0; i < validReservation.size(); i++) {
                // The area and zone names are joined on two lines.
                String areaAndZone = validReservation.get(i).getLocation().getAreaName()
                        + "\n"
                        + validReservation.get(i).getLocation().getZoneName();

                long validInMillis = Long.parseLong(validReservation.get(i).getArriveWithinInMinute());
                long currTimeMillis = WorldTime.currentTimeMillis();
                long bookingTimestamp = validReservation.get(i).getTimestamp();
                long remainingTimeToEnter = currTimeMillis - bookingTimestamp;

                if (remainingTimeToEnter < validInMillis) {
                    // car entry within time not violated
                    if (validReservation.get(i).getStatus() == ReservationStatus.ACTIVATED) {
                    }
                }
                // Hourly tickets should be always at top

                if("hourly".equals(validReservation.get(i).getPriceInfo().getChargeType()) &&
                        (validReservation.get(i).getStatus() == ReservationStatus.CHARGING
                        || (validReservation.get(i).getStatus() == ReservationStatus.ACTIVATED &&
                        WorldTime.currentTimeMillis() - validReservation.get(i).getActivationTimestamp() > validInMillis))) {

                    // A valid reservation becomes an hourly charging row when its charge type is
                    // "hourly" and it is either CHARGING or has been ACTIVATED for longer than its
                    // arrive-within value. For example, with that value at 900,000 and activation
                    // 1,000,000 before now, an ACTIVATED hourly ticket goes here.
                    tickets1.add(new HourlyChargingTicket(areaAndZone));
                    tempArray1.add(validReservation.get(i));
                } else {
                    // Every other valid reservation becomes an active ticket carrying its booking
                    // time and arrive-within value.
                    String bookingTime = validReservation.get(i).getBookingTimeStamp();
                    String validTime = validReservation.get(i).getArriveWithinInMinute();
                    tickets2.add(new B2CActiveTicket(areaAndZone,bookingTime,validTime));
                    tempArray2.add(validReservation.get(i));
                }
            }

            // Hourly reservations come first, then the rest, the same order in which tickets1 and
            // tickets2 are passed to the adapter. The earlier sort order is kept within each
            // group.
            for(int i = 0; i< tempArray1.size(); i++ ) {
                temp.add(tempArray1.get(i));
            }

            for(int j = 0; j < tempArray2.size(); j++) {
                temp.add(tempArray2.get(j));
            }

            validReservation = temp;
        }

        // The empty-state layout depends only on valid tickets, so a user with only expired ones
        // still sees it. In that case the notification manager's notification is also dismissed.
        if (tickets1.size() + tickets2.size() == 0) {
            ParkeasyNotification.getManager().dismiss();
            if (noTicketLayout.getVisibility() == View.GONE) {
                noTicketLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (noTicketLayout.getVisibility() == View.VISIBLE) {
                noTicketLayout.setVisibility(View.GONE);
            }
        }

        List<B2CPastTicket> tickets3 = new ArrayList<>();

        for (int i = 0; i < expiredReservation.size(); i++) {
            String areaAndZone = expiredReservation.get(i).getLocation().getAreaName()
                    + "\n"
                    + expiredReservation.get(i).getLocation().getZoneName();

            // The past-ticket date comes from the booking timestamp string parsed as a long, and
            // the status label from the status's string().
            String expireDate = Regex.convertTimestampToDateString(Long.valueOf(expiredReservation.get(i).getBookingTimeStamp()));
            String status = expiredReservation.get(i).getStatus().string();

            tickets3.add(new B2CPastTicket(areaAndZone, expireDate, status));
        }

        // A new adapter is installed on every refresh, and the timer reads the rows through the
        // field.
        rsvpAdapter = new ReservationsListViewAdapter(getActivity(), tickets1, tickets2, tickets3);
        rsvp_list.setAdapter(rsvpAdapter);
        rsvp_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // View type -1 opens EndSessionActivity. Type 0 first records the reservation as
                // MixPanel properties plus a TICKET_SELECTED event, then opens
                // ActivateReservationActivity. Any other type does nothing.
                int viewType = rsvpAdapter.getItemViewType(position);
                switch (viewType) {
                    case -1: {
                        // hourly charging session
                        Reservation reservation = validReservation.get(position - 1);
                        Intent intent = new Intent(getActivity(), EndSessionActivity.class);
                        intent.putExtra("Reservation", reservation);
                        startActivity(intent);
                        break;
                    }
                    case 0: {
                        // active ticket
                        Reservation reservation = validReservation.get(position - 1);
                        MixPanel.addReservationAsProp(reservation);
                        MixPanel.track(getActivity(), MixPanel.BasicEventName.TICKET_SELECTED);
                        Intent intent = new Intent(getActivity(), ActivateReservationActivity.class);
                        intent.putExtra("Reservation", reservation);
                        startActivity(intent);
                        break;
                    }
                }
            }

    });
    }


}
