package com.telvono.parkeasy_android.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanvatecManagerTest {

    private static final String KEY = "3F2A9C0B7D1E4A6B8C5D2E0F1A3B4C5D";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The screens' tests reach a lock that refuses the key; here no lock answers at the MAC. */
    @Test
    public void connectionFailsWithNoLockInRange() throws Exception {
        Reservation noLock = bluetoothReservation("C8:FD:19:4A:00:99", KEY);

        LanvatecManager manager = LanvatecManager.getInstance(activity);
        assertEquals(List.of(false), outcomes(done -> manager.establishConnection(noLock, done)));
    }

    /** Runs one step and the main looper for 5 s; returns the outcomes it reported. */
    private List<Boolean> outcomes(Consumer<AsyncResult<Result<Boolean>>> step) {
        List<Boolean> outcomes = new ArrayList<>();
        step.accept(result -> outcomes.add(result.isSuccess()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return outcomes;
    }

    /** A reservation as the activate reply gives it for a Bluetooth bay. */
    private static Reservation bluetoothReservation(String mac, String key) throws Exception {
        return new Reservation(new JSONObject()
                .put("ReservationId", "9001").put("Status", "Activated")
                .put("ReservationTimestamp", "1700000000000").put("LocationPrice", "5.00")
                .put("ChargingType", "oneoff").put("ActivationMethod", "BLUETOOTH")
                .put("MacAddress", mac).put("BluetoothKey", key)
                .put("LocationType", "Outdoor").put("BayId", "B07").put("MallId", "21")
                .put("AreaName", "Bangsar").put("LocationName", "Bangsar Village")
                .put("LocationRemark", "").put("PillarImage", "https://img.example/bays/P07.jpg")
                .put("BayImage", "https://img.example/bays/B07.jpg")
                .put("EntranceImageUrl", "https://img.example/entrances/E1.jpg")
                .put("ReferenceLocationId", "15").put("Level", "G")
                .put("BayLat", "3.1319").put("BayLng", "101.6717"));
    }
}
