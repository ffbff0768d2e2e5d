/*
 * Manual test screen for the reservation path: a button press asks the signed-in user's B2C client
 * manager to reserve zone "15" from the cached zone data. On success it overwrites the ticket
 * manager's reservation database with the returned set and logs each booking id and charge type;
 * on failure it logs the error. onResume opens SignIn whenever authManager reports no login, and
 * Back signs any Firebase user out before leaving.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneData;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;

public class UnitTestActivity extends AppCompatActivity  {

    AuthManager authManager;
    TextView unitTestResult;
    Button button;
    User user;
    private static final String TAG = "UnitTest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_test2);
        unitTestResult = (TextView) findViewById(R.id.unit_test);


        button = (Button) findViewById(R.id.button);


        authManager = AuthManagerImpl.getInstance(this);
        // Cached zone data is read once at creation, and the zone lookup happens only when the
        // button is pressed.
        final ZoneData zoneData = ZoneDataManager.getCachedZoneData(this);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user is looked up at click time from the current auth session, so a sign-in
                // made after onCreate is picked up.
                user = UserManager.getInstance(UnitTestActivity.this).getUser(authManager.getAuthSession());
                user.getB2cClientManager().makeReservation(zoneData.getZone("15"), 5, new AsyncResult<Result<ForegroundDatabase<Reservation>>>() {
                    @Override
                    public void onComplete(Result<ForegroundDatabase<Reservation>> result) {
                        if (result.isSuccess()) {
                            // The returned reservations replace the stored reservation database
                            // before they are logged.
                            user.getTicketManager().overwriteReservationDatabase(UnitTestActivity.this, result.getResult());
                            for (Reservation reservation : result.getResult()) {
                                Log.v(TAG, "id: " + reservation.getBookingId() + ", " + "charge type: " + reservation.getPriceInfo().getChargeType());
                            }

                        } else {
                            Log.e(TAG, "reservation failed: " + result.getError());
                        }
                    }
                });
            }
        });

    }


    @Override
    protected void onResume(){
        super.onResume();
        // This screen stays under SignIn, so the check runs again on each return and reopens
        // SignIn until a login exists.
        if(!authManager.isLoggedIn()){
            startActivity(new Intent(this,SignIn.class));
        }
    }


    @Override
    public void onBackPressed() {
        // The Firebase sign-out happens before the default back handling closes the screen.
        if(FirebaseAuth.getInstance().getCurrentUser() != null){
            FirebaseAuth.getInstance().signOut();
        }
        super.onBackPressed();
    }
}
