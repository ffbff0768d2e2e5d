/*
 * Routes taps on the app's notifications. It reports an opened event when a campaign id extra is
 * present, then forwards the "Url" and "ReservationId" extras. When this activity is the root of
 * its task, it clears the service notification and passes both extras to LoadingPage. Otherwise it
 * opens Announcement for a URL and, for a logged-in user, syncs reservations and opens
 * HourlyChargeFeedbackActivity with the matching one. finish() is called on every path, so the
 * activity never stays on screen.
 */
package com.telvono.parkeasy_android.helpers.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvono.parkeasy_android.Announcement;
import com.telvono.parkeasy_android.HourlyChargeFeedbackActivity;
import com.telvono.parkeasy_android.LoadingPage;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;

public class EntryActivity extends Activity {

    private static final String TAG = "EntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only intents carrying a campaign id are reported, and the message id extra may be null.
        if (getIntent().getStringExtra("mp_campaign_id")!= null)
            MixPanel.trackNotificationOpened(this, getIntent().getStringExtra("mp_campaign_id"), getIntent().getStringExtra("mp_message_id"));


        String url = getIntent().getStringExtra("Url");
        String reservationId = getIntent().getStringExtra("ReservationId");
        Log.d(TAG, "reservation id: "+ reservationId);
        Log.d(TAG, "dummy value: " + getIntent().getStringExtra("dummykey"));
        Log.d(TAG, "oncreate");
        if (isTaskRoot()) { // app is first launched by notification action, then just open home page
            Log.d(TAG, "app first launch");
            Notification.removeServiceNotification(this); // clear service notification

            // On a cold start LoadingPage receives both extras unchanged, even when they are null.
            Intent intent = new Intent(this, LoadingPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Url", url);
            intent.putExtra("ReservationId", reservationId);
            startActivity(intent);
        } else {
            // Both the URL block and the reservation block can run for one intent, which starts
            // two activities.
            if(url != null) {
                Intent intent = new Intent(this, Announcement.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Url", url);
                startActivity(intent);
            }
            if(reservationId != null) {
               AuthManager authManager = AuthManagerImpl.getInstance(this);
               // Without a logged-in session the reservation id is dropped without any message.
               if(authManager.isLoggedIn()) {
                    User user = UserManager.getInstance(this).getUser(authManager.getAuthSession());
                    // The sync is asynchronous, so this callback can run after finish() below has
                    // already been called. The activity reference is still used as the context for
                    // starting the next screen.
                    user.getTicketManager().syncReservationDatabase(this, new AsyncResult<Result<ForegroundDatabase<Reservation>>>() {
                        @Override
                        public void onComplete(Result<ForegroundDatabase<Reservation>> object) {
                            if(object.isSuccess()) {
                                // Any exception from the lookup or the launch is printed and
                                // swallowed. A failed sync also opens nothing, because the failure
                                // branch does nothing.
                                try {
                                    Reservation reservation = object.getResult().queryWithPrimaryKey(reservationId);
                                    Intent intent = new Intent(EntryActivity.this, HourlyChargeFeedbackActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("Reservation", reservation);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        }
        // Runs before any sync callback can fire.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so that later getIntent() calls see its extras. The routing in
        // onCreate is not rerun here.
        setIntent(intent);
    }
}
