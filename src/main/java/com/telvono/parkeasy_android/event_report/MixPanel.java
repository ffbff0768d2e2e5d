/*
 * Keeps one MixpanelAPI instance for the app and routes analytics calls through it. Static methods
 * build the singleton lazily from a Context, using the debug or release project token. Event
 * properties are staged in static maps by addParameter, addParameterBypassPreprocess and
 * appendParameter, and the next track call consumes them, so staging has to happen before the
 * track it belongs to. That track call adds time fields and sends a single event. identify ties
 * the signed-in session to a Mixpanel profile, registers super properties, applies staged alias
 * values and flushes. increment, setPeopleProp, append and union act only after a distinct id
 * exists.
 */
package com.telvono.parkeasy_android.event_report;

import android.content.Context;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelTweaksUpdatedListener;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredImpl;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredential;
import com.telvono.parkeasy_android.custom_activities.ParkeasyApplication;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.debug.Mode;
import com.telvono.parkeasy_android.entities.Charges;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.entities.location.Location;
import com.telvono.parkeasy_android.helpers.LocationHelper;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.utils.Calendar;
import com.telvono.parkeasy_android.utils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixpanel tracking
 */

public class MixPanel {
    /**
     * The constructor picks this token when Mode.isDebug() is true and the release token
     * otherwise, so debug and release events go to separate projects.
     */
    private static final String debugProjectToken = "YOUR_DEBUG_MIXPANEL_TOKEN";  // for debug
    private static final String releaseProjectToken = "YOUR_RELEASE_MIXPANEL_TOKEN";    // for PROD

    /**
     * Handle used for every send; track and createInstance both check it for null.
     */
    private MixpanelAPI mixPanelApi;
    /**
     * Shared by every static method and created only through createInstance; it stays null until
     * some method that takes a Context has run.
     */
    private static MixPanel singleton = null;

    private static final String TAG = "MixPanel";

    /**
     * Event timers that timeEvent has started and not yet stopped, keyed by enum constant; it
     * lives for the whole process and is not tied to an instance.
     */
    private static List<TimeEventName> _timerStatus;
    /**
     * Flat properties waiting for the next track call, which copies them into the event and then
     * drops the map; a repeated key keeps only the last value.
     */
    private static Map<String, String> propsMap;
    /**
     * List-valued properties waiting for the next track call; each list becomes a JSONArray, and
     * an empty list is left out of the event.
     */
    private static Map<String, List<String>> propListMap;
    /**
     * Profile values staged by alias until identify runs; identify reads only three of the keys
     * and then discards the whole map.
     */
    private static Map<String, String> aliasMap;

    /**
     * Static, so the tweak listener is registered at most once per process, even when the
     * singleton is replaced later.
     */
    private static boolean tweakListenerAddedOnce;
    /**
     * Receivers that the single registered tweak listener forwards to; the list belongs to the
     * current instance, so a replacement instance starts with an empty one.
     */
    private List<OnMixpanelTweaksUpdatedListener> tweakUpdatedListeners;

    /**
     * Double-checked creation under the class lock, followed by a second check that builds a fresh
     * instance when the current one has no API handle.
     */
    private static MixPanel createInstance(Context context) {
        if (singleton == null) {
            synchronized (MixPanel.class) {
                if (singleton == null) {
                    singleton = new MixPanel(context);
                }
            }
        }

        if ((singleton.mixPanelApi) == null) {
            singleton = new MixPanel(context);
        }

        return singleton;
    }

    /**
     * Performs no creation, so it returns null until a method that takes a Context has built the
     * singleton.
     */
    public static MixPanel getInstance() {
        return singleton;
    }

    /**
     * Creates the Mixpanel handle, then joins any available experiment and attaches the tweak
     * listener, so tweak updates can reach listeners as early as possible.
     */
    private MixPanel(Context context) {
        String projectToken = (Mode.isDebug()) ? debugProjectToken : releaseProjectToken;
        mixPanelApi = MixpanelAPI.getInstance(context, projectToken);
        tweakUpdatedListeners = new ArrayList<>();

        // needed for mixpanel tweak feature
        if (mixPanelApi.getPeople() != null) {
            // This step is skipped when the library returns no People object; identify later
            // repeats the join and the listener registration.
            mixPanelApi.getPeople().joinExperimentIfAvailable();
            addMixpanelTweakListener(mixPanelApi.getPeople());
        }
    }

    /**
     * Sends the push token straight to the profile, and unlike increment it does not first check
     * for a distinct id.
     */
    public static void updateFcmToken(Context context, String token) {
        createInstance(context);
        singleton.mixPanelApi.getPeople().setPushRegistrationId(token);
    }

    /**
     * Passes a null Context, so no instance is created and no GPS location is added; the singleton
     * must already exist.
     */
    public void track(String eventName) {
        track(null, eventName);
    }

    /**
     * Builds one event in a fixed order: it ensures the instance and stages the GPS location, then
     * copies the staged flat and list properties, then adds time fields, then sends. The location
     * has to be staged before the maps are read, or it would go out with the next event.
     */
    private static void track(Context context, String eventName) {
        if (context != null) {
            createInstance(context);

            addGpsLocation(context);
        }

        JSONObject props = new JSONObject();

        // add mixPanel props defined in map into JSONObject
        if (propsMap != null && !propsMap.isEmpty()) {
            try {
                // Keys were already formatted, or deliberately left as they are, when they were
                // staged; here they are copied unchanged.
                Set set = propsMap.entrySet();

                for (Object aSet : set) {
                    Map.Entry me = (Map.Entry) aSet;
                    Log.v(TAG, "put raw key value pair for key: " + me.getKey());
                    props.put((String) me.getKey(), me.getValue());
                }

                // Cleared only once every entry has been copied. If put throws, the map is kept
                // and its entries go out with the following event.
                propsMap = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (propListMap != null && !propListMap.isEmpty()) {
            try {

                for (Map.Entry<String, List<String>> me : propListMap.entrySet()) {
                    // Raw List is used, so each element is put into the JSONArray as it stands.
                    // For example, the list ["a","b"] becomes ["a","b"] under its key.
                    List arr = me.getValue();

                    if (arr.size() > 0) {
                        JSONArray json_arr = new JSONArray();

                        for (Object anArr : arr) {
                            json_arr.put(anArr);
                        }

                        props.put(me.getKey(), json_arr);
                    }
                }

                // Like propsMap, this map is dropped only after a loop with no exception.
                propListMap = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // every event which goes through this track() method will contain this timestamp
        try {
            // The timestamp is sent as a string of milliseconds from WorldTime. The remaining
            // fields come from a Calendar built on a separate WorldTime reading, and DayOfTheWeek
            // is also converted to a string.
            props.put("Timestamp", String.valueOf(WorldTime.currentTimeMillis()));

            Calendar c = Calendar.getInstance(WorldTime.currentTimeMillis());
            props.put("Minute", c.getMinute());
            props.put("Hour", c.getHour());
            props.put("DayOfTheWeek", String.valueOf(c.getDayOfTheWeekInt()));
            props.put("DayOfTheMonth", c.getDayOfTheMonth());
            props.put("Month", c.getMonth());
            props.put("Year", c.getYear());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The staged maps have already been cleared at this point, so when no handle exists the
        // pending properties are lost rather than kept for later.
        if (singleton.mixPanelApi == null) {
            return;
        }

        // Any super properties registered through superProperties are merged into this event by
        // the Mixpanel library.
        singleton.mixPanelApi.track(eventName, props);
    }

    /**
     * Stages the event's funnel under "Funnel" and then sends the enum's display name. "Funnel"
     * has no space or underscore, so keyFormatter leaves it unchanged.
     */
    public static void track(Context context, BasicEventName eventName) {
        createInstance(context);
        addParameter("Funnel", eventName.getFunnel().toString());
        track(context, eventName.getEventName());
    }

    /**
     * Sends the cause's code string through the String overload.
     */
    public static void track(Context context, ErrorCode.ErrorEvent eventName, ErrorCode.ErrorCause errorCause) {
        track(context, eventName, errorCause.getCode());
    }

    /**
     * Every error goes out under the single event name "Error". The specific error name is carried
     * in the Event property, along with Cause and Funnel, and Funnel falls back to "Not
     * applicable" when the ErrorEvent has none.
     */
    public static void track(Context context, ErrorCode.ErrorEvent eventName, String errorCause) {
        createInstance(context);
        addParameter("Event", eventName.getEventName());
        addParameter("Cause", errorCause);

        if (eventName.getFunnel() != null) {
            addParameter("Funnel", eventName.getFunnel().toString());
        } else {
            addParameter("Funnel", "Not applicable");
        }

        track(context, "Error");
    }

    public static void trackNotificationOpened(Context context, String campaignId, String notificationId) {
        Log.v(TAG, "notification open, campaign id: " + campaignId + ", message id: " + notificationId);

        // If either id is missing, nothing is staged or tracked.
        if (campaignId == null || notificationId == null) {
            return;
        }

        // These keys skip keyFormatter, so "campaign_id" keeps its underscore instead of becoming
        // "CampaignId".
        addParameterBypassPreprocess("campaign_id", campaignId);
        addParameterBypassPreprocess("message_id", notificationId);
        addParameterBypassPreprocess("message_type", "push");
        track(context, "$campaign_open");
    }

    /**
     * A null Context returns quietly without tracking or throwing. Otherwise the description is
     * tracked first and the exception is thrown afterwards, so callers always receive the
     * exception when a Context is given.
     */
    public static void throwRuntimeException(Context context, String description) {
        if (context == null) {
            return;
        }
        createInstance(context);
        addParameter("Description", description);
        track(context, "RuntimeException");

        throw new RuntimeException(description);
    }

    /**
     * Stores the values as a new list for the key and replaces any earlier list under that key.
     * The key is not passed through keyFormatter. Nothing is stored for a null key or an empty
     * values array, although the map itself is still created.
     */
    public static void appendParameter(String key, String... values) {
        List<String> list = new ArrayList<>();
        for (String value : values) {
            list.add(value);
        }

        if (propListMap == null) {
            propListMap = new ConcurrentHashMap<>();
        }

        if (key != null && values.length != 0) {
            propListMap.put(key, list);
        }
    }

    /**
     * Turns underscores into spaces, splits on spaces and capitalises each piece, joining the
     * pieces with no separator. For example, "first_name" gives "First name" and then "FirstName".
     * A key with neither character, such as "gender", is returned as it is, including its lower
     * case.
     */
    private static String keyFormatter(String key) {
        List<String> arr = new ArrayList<>();
        String names = key.replace("_", " ");

        if (names.contains(" ")) {
            // Two separators in a row produce an empty piece, which toUpperCaseFirstCharacter
            // returns unchanged, so "a__b" becomes "AB". Trailing empty pieces are dropped by
            // split.
            String[] nameArray = names.split(" ");

            for (String name : nameArray) {
                arr.add(toUpperCaseFirstCharacter(name));
            }

            String formattedName = "";
            for (int a = 0; a < arr.size(); a++) {
                formattedName += arr.get(a);
            }

            return formattedName;
        }

        return key;
    }

    /**
     * Upper-cases only the first character and leaves the rest alone, so "bay" gives "Bay", "x"
     * gives "X", and "" is returned as "".
     */
    private static String toUpperCaseFirstCharacter(String word) {
        if (word.length() > 0) {
            return word.substring(0, 1).toUpperCase() + (word.length() > 1 ? word.substring(1, word.length()) : "");
        }

        return word;
    }

    private static void addGpsLocation(Context context) {
        // Stages the coordinate's toString under "GPSLocation", a key that keyFormatter leaves as
        // it is; the value is sent with the event currently being built.
        addParameter("GPSLocation", LocationHelper.getLastKnownCoordinate(context).toString());
    }

    public static void addReservationAsProp(Reservation res) {
        // The difference runs from the reservation timestamp to the WorldTime now, in
        // milliseconds.
        Converter.Time time = Converter.convert(WorldTime.currentTimeMillis() - res.getTimestamp());

        // Only the minute and second parts are combined into seconds. For example, 12 minutes and
        // 30 seconds gives 12*60+30 = 750.
        int timeLeft = (time.getMinute() * 60) + time.getSecond();

        Location location = res.getLocation();

        addParameter("ReservationId", res.getBookingId());
        addParameter("TicketStatus", res.getStatus().string());
        addParameter("TimeLeft", String.valueOf(timeLeft));

        // The hourly session fields are added only for the "hourly" charge type once the
        // reservation has a non-zero activation time. getPriceInfo is dereferenced here before
        // addChargesAsProps checks it for null.
        if (("hourly".equals(res.getPriceInfo().getChargeType()) && res.getActivationTimestamp() != 0)) {
            long activeTimestamp = res.getActivationTimestamp();

            // EndSessionTimestamp is only added when the session has a non zero end timestamp,
            // otherwise the elapsed time is measured up to now
            long endSessionTimestamp;
            if (res.getEndSessionTimestamp() != 0) {
                endSessionTimestamp = res.getEndSessionTimestamp();
                addParameter("EndSessionTimestamp", String.valueOf(endSessionTimestamp));
            } else {
                endSessionTimestamp = WorldTime.currentTimeMillis();
            }

            // Example: activation at 1,000,000 and session end at 4,600,000 gives 3,600,000 ms,
            // which is split into day, hour, minute and second parts by Converter.
            long timeElapsed = endSessionTimestamp - activeTimestamp;

            Converter.Time timeElapsedFormatted = Converter.convert(timeElapsed);

            double totalCharges = res.getTotalCombineHourlyCharges();

            addParameter("TimeElapsedInMilli", String.valueOf(timeElapsed));
            addParameter("TimeElapsedDay", String.valueOf(timeElapsedFormatted.getDay()));
            addParameter("TimeElapsedHour", String.valueOf(timeElapsedFormatted.getHour()));
            addParameter("TimeElapsedMinute", String.valueOf(timeElapsedFormatted.getMinute()));
            addParameter("TimeElapsedSecond", String.valueOf(timeElapsedFormatted.getSecond()));

            // The same total is reported under FinalTotalCharges for an ended session and
            // CurrentTotalCharges for a running one, so a single event never carries both keys.
            if (res.getEndSessionTimestamp() != 0) {
                addParameter("FinalTotalCharges", String.valueOf(totalCharges));
            } else {
                addParameter("CurrentTotalCharges", String.valueOf(totalCharges));
            }
        }

        // Adds price and charge details, then the zone and bay identifiers. Keys that already
        // contain no spaces pass through keyFormatter unchanged.
        addChargesAsProps(res.getPriceInfo());

        addParameter("MallId", res.getZoneId());
        addParameter("Bay", location.getBayId());
        addParameter("LocationName", location.getZoneName());
    }

    /**
     * A null Charges adds nothing. The hourly keys are staged only when the charge type equals
     * "hourly" exactly, with matching case.
     */
    public static void addChargesAsProps(Charges charges) {
        if (charges == null) {
            return;
        }

        addParameter("Price", String.valueOf(charges.getReservationPrice()));
        addParameter("ChargeType", charges.getChargeType());

        if ("hourly".equals(charges.getChargeType())) {
            addParameter("HourlyCharges", charges.getSubsequentHourChargesRaw());
            addParameter("MaximumCap", charges.getPriceCap());
        }
    }

    public static void addFacebookUid() {
        AccessToken token = AccessToken.getCurrentAccessToken();

        // When there is no current Facebook token, a fixed placeholder text is sent so the
        // property is never missing.
        addParameter("FacebookUserId", (token != null) ? token.getUserId() : "Not available");
    }

    public static void addPhoneNumber() {
        AuthServerCredential local = AuthServerCredImpl.getMobileAuthCredential();

        // The phone credential's id is used when it exists; otherwise a fixed explanatory text is
        // staged.
        addParameter("PhoneNumber", (local != null) ? local.getId() : "No phone number found in " +
                "AuthServerCredential class");
    }

    // the only public addParameter method; keys are formatted before being stored
    public static void addParameter(String key, String value) {
        // The map is created lazily. Null keys or values are skipped because ConcurrentHashMap
        // does not accept null.
        if (propsMap == null) {
            propsMap = new ConcurrentHashMap<>();
        }

        if (key != null && value != null) {
            String processedKey = keyFormatter(key);

            if (propsMap != null) {
                propsMap.put(processedKey, value);
            }
        }
    }

    /**
     * A non-null value is registered as a super property, which Mixpanel adds to every later
     * event. A null value unregisters that key instead, so passing null is the way to remove it.
     */
    public static void superProperties(Context context, String key, String value) {
        createInstance(context);

        if (value != null) {
            try {
                JSONObject merge = new JSONObject();
                merge.put(key, value);
                singleton.mixPanelApi.registerSuperProperties(merge);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            singleton.mixPanelApi.unregisterSuperProperty(key);

        }
    }

    /**
     * Same as addParameter except that the key is stored exactly as given, for names whose
     * underscores or casing must be kept.
     */
    private static void addParameterBypassPreprocess(String key, String value) {
        if (propsMap == null) {
            propsMap = new ConcurrentHashMap<>();
        }

        if (key != null && value != null) {

            if (propsMap != null) {
                propsMap.put(key, value);
            }
        }
    }

    /**
     * Works as a toggle on the enum constant. The first call starts a Mixpanel timer, and the next
     * call with the same constant sends the event, which Mixpanel gives a duration. That stop
     * event goes straight to the API, so staged properties and time fields are not attached to it.
     */
    public static void timeEvent(Context context, TimeEventName eventName) {
        createInstance(context);

        if (_timerStatus == null) {
            _timerStatus = new ArrayList<>();
        }

        if (_timerStatus.contains(eventName)) {
            Log.d(TAG, "time event, stop timer, event: " + eventName.getEventName());
            _timerStatus.remove(eventName);
            singleton.mixPanelApi.track(eventName.getEventName());
        } else {
            Log.d(TAG, "time event, start timer, event: " + eventName.getEventName());
            _timerStatus.add(eventName);
            singleton.mixPanelApi.timeEvent(eventName.getEventName());
        }
    }

    /**
     * Values wait here until identify. A null key or value makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public static void alias(String key, String value) {
        if (aliasMap == null) {
            aliasMap = new ConcurrentHashMap<>();
        }

        aliasMap.put(key, value);
    }

    // identify the mixpanel profile
    public static void identify(Context context) {
        // Does nothing without a current session. Otherwise it sets the distinct id for events and
        // for the profile, and only then writes profile fields, because profile writes apply to
        // the identified user.
        createInstance(context);

        AuthSession session = AuthSessionImpl.getCurrentAuthSession(context);

        if (session != null) {
            singleton.mixPanelApi.identify(session.getUuid());

            singleton.mixPanelApi.getPeople().identify(session.getUuid());
            singleton.mixPanelApi.getPeople().set("$name", session.getProfile().getName());
            singleton.mixPanelApi.getPeople().set("$email", session.getProfile().getEmail());
            singleton.mixPanelApi.getPeople().set("$phone", session.getProfile().getPhoneNumber());

            singleton.mixPanelApi.getPeople().set("UserID", session.getUuid());

            // to associate an fcm token with a device at sign in
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Runs asynchronously after identify has returned and reads whichever
                    // singleton exists at that moment; a failed token fetch is ignored.
                    String token = task.getResult();
                    singleton.mixPanelApi.getPeople().setPushRegistrationId(token);
                }
            });

            // These super properties tag every later event with the user's identity and session id
            // until logout resets them.
            superProperties(context, "UserID", session.getUuid());
            superProperties(context, "Name", session.getProfile().getName());
            superProperties(context, "Email", session.getProfile().getEmail());
            superProperties(context, "PhoneNumber", session.getProfile().getPhoneNumber());
            superProperties(context, "SessionId", session.getSessionId());

            if (aliasMap != null) {
                for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
                    // Only the gender, age_range and location keys are applied. They are written
                    // to both the profile and the super properties, with their keys left
                    // unformatted.
                    if ((entry.getKey().equals("gender")) || (entry.getKey().equals("age_range")) || (entry.getKey().equals("location"))) {
                        singleton.mixPanelApi.getPeople().set(entry.getKey(), entry.getValue());
                        superProperties(context, entry.getKey(), entry.getValue());
                    }
                }

                // The map is dropped even if it held other keys, so staged values are applied at
                // most once.
                aliasMap = null;
            }

            if (session.getProfile().getCar() != null) {
                Log.d(TAG, "car not null, setting car details");
                singleton.mixPanelApi.getPeople().set("CarMake", session.getProfile().getCar().getMake());
                singleton.mixPanelApi.getPeople().set("CarModel", session.getProfile().getCar().getModel());
                singleton.mixPanelApi.getPeople().set("CarColor", session.getProfile().getCar().getColor());
                singleton.mixPanelApi.getPeople()
                        .set("CarPlateNumber", session.getProfile().getCar().getCarPlateNumber());
            }

            // The static flag makes this registration a no-op once the constructor has added the
            // listener. The flush then sends the queued profile and identity updates.
            addMixpanelTweakListener(singleton.mixPanelApi.getPeople());
            singleton.mixPanelApi.getPeople().joinExperimentIfAvailable();

            flush();
        }
    }

    public static void increment(Context context, String key) {
        increment(context, key, 1);
    }

    public static void increment(Context context, String key, int value) {
        createInstance(context);

        AuthManager authManager = AuthManagerImpl.getInstance(context);

        // do not increment if no user logged in
        if (authManager.isLoggedIn() && singleton.mixPanelApi.getPeople().getDistinctId() != null) {
            // Adds value to the profile counter only for a logged-in user with a distinct id; the
            // single-argument overload passes 1.
            singleton.mixPanelApi.getPeople().increment(key, value);
        }
    }

    public static void setPeopleProp(Context context, String key, String value) {
        createInstance(context);
        AuthSession session = AuthSessionImpl.getCurrentAuthSession(context);

        // Sets the profile property only when there is a current session and an identified
        // profile, and otherwise does nothing.
        if (session != null && singleton.mixPanelApi.getPeople().getDistinctId() != null) {
            singleton.mixPanelApi.getPeople().set(key, value);
        }
    }

    public static void append(Context context, String key, String value) {
        createInstance(context);
        AuthSession session = AuthSessionImpl.getCurrentAuthSession(context);

        if (session != null && singleton.mixPanelApi.getPeople().getDistinctId() != null) {
            // Uses the same session and distinct-id guard as setPeopleProp and appends the value
            // to a list property on the profile.
            singleton.mixPanelApi.getPeople().append(key, value);
        }
    }

    public static void union(Context context, String key, String value) {
        createInstance(context);
        AuthSession session = AuthSessionImpl.getCurrentAuthSession(context);

        if (session != null && singleton.mixPanelApi.getPeople().getDistinctId() != null) {
            JSONArray arr = new JSONArray();
            arr.put(value);
            // The single value is wrapped in a one-element JSONArray, so the profile list gains it
            // only when it is not already there.
            singleton.mixPanelApi.getPeople().union(key, arr);
        }
    }

    public static void addMixpanelTweakUpdatedListener(Context context, OnMixpanelTweaksUpdatedListener listener) {
        if (context == null) {
            return;
        }

        createInstance(context);
        // Listeners are only ever added here; nothing in this class removes them, and they are
        // called in the order they were added.
        singleton.tweakUpdatedListeners.add(listener);
    }

    private static void addMixpanelTweakListener(final MixpanelAPI.People people) {
        if (tweakListenerAddedOnce) {
            return;
        }

        // The flag is set before registration and never cleared, so once the debug build detaches
        // the listener, later calls do not attach it again.
        tweakListenerAddedOnce = true;

        Log.d(TAG, "button update listener added ");
        people.addOnMixpanelTweaksUpdatedListener(new OnMixpanelTweaksUpdatedListener() {
            @Override
            public void onMixpanelTweakUpdated(Set<String> updatedTweakKeys) {
                // Reads the button colour tweak, stores its value in the application's result
                // field, and then notifies every registered listener with the same updated keys.
                Log.d(TAG, "update listener, button color: " + String.valueOf(ParkeasyApplication.buttonColor.get()));

                Log.d(TAG, "listener count: " + singleton.tweakUpdatedListeners.size());
                ParkeasyApplication.buttonColorTweakResult = ParkeasyApplication.buttonColor.get();

                for (OnMixpanelTweaksUpdatedListener listener : singleton.tweakUpdatedListeners) {
                    listener.onMixpanelTweakUpdated(updatedTweakKeys);
                }

                // in debug builds this listener is detached after the first tweak update
                if (Mode.isDebug()) {
                    singleton.mixPanelApi.getPeople().removeOnMixpanelTweaksUpdatedListener(this);
                }
            }
        });
    }

    /**
     * Calls Mixpanel reset, which clears the stored identity and the super properties that
     * identify registered.
     */
    public static void logout(Context context) {
        createInstance(context);
        singleton.mixPanelApi.reset();
    }

    /**
     * Sends the queued events and profile updates immediately, and does nothing if no singleton
     * has been built yet.
     */
    public static void flush() {
        if (singleton != null) {
            singleton.mixPanelApi.flush();
        }
    }

    /**
     * Timer keys for timeEvent; the same display name is passed to both the start call and the
     * stop call, so the sent event matches its timer.
     */
    public enum TimeEventName {
        PARKER_CHECK_IN("Parker Check-In Timer"),
        DRIVING_TO_LEAVER("Finding Leaver, Parker Timer"),
        LEAVER_CHECK_OUT("Leaver Check-Out Timer"),
        WAITING_FOR_PARKER("Finding Leaver, Leaver Timer");

        private String eventName;

        /**
         * Each constant keeps the display name used as the Mixpanel event name.
         */
        TimeEventName(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }

    /**
     * Property key names that are already in CamelCase with no spaces or underscores, so
     * keyFormatter returns them unchanged.
     */
    public enum Parameter {
        CURRENT_PAYMENT_METHOD("CurrentPaymentMethod"),
        TOP_UP_AMOUNT("TopUpAmount"),
        LAST_4_DIGITS("Last4Digits"),
        SELECTED_PAYMENT_METHOD("SelectedPaymentMethod"),
        PAYMENT_GATEWAY("PaymentGateway"),
        CREDITS_AVAILABLE("CreditsAvailable");

        private String parameterName;

        Parameter(String parameterName) {
            this.parameterName = parameterName;
        }

        /**
         * Returns the key text to pass to addParameter.
         */
        public String getName() {
            return parameterName;
        }
    }

    /**
     * Pairs each event's display name with a Funnel. track sends the funnel as a property, which
     * tells apart constants that share a display name.
     */
    public enum BasicEventName {
        // CHECK IN FUNNEL //
        PARKER_PROXIMITY_CHECK("Proximity Check", Funnel.CHECK_IN),
        PARKER_CHECK_IN_ATTEMPT("Request Check-In", Funnel.CHECK_IN),
        PARKER_CHECK_IN("Server Check-In Respond", Funnel.CHECK_IN),
        PARKER_CANCEL_CHECK_IN("Parker Confirm Cancel Request", Funnel.CHECK_IN),
        PARKER_CANCEL_CHECK_IN_SUCCESS("Parker Confirm Cancel Request Success", Funnel.CHECK_IN),
        LEAVER_FOUND("Received Suggested Leaver", Funnel.CHECK_IN),
        PARKER_RESPOND("Parker Responded", Funnel.CHECK_IN),
        ON_LEAVER_RESPOND("Receive Leaver Respond", Funnel.CHECK_IN),
        PARKER_REQUEST_UPDATE("Request Leaver Response", Funnel.CHECK_IN),
        LEAVER_DETAIL_PAGE("Show Full Leaver Details", Funnel.CHECK_IN),
        PARKER_RECEIVE_LEAVER_FFK("Receive Leaver Cancellation", Funnel.CHECK_IN),
        PARKER_GOT_REPORTED_FOR_FFK("Receive Leaver Report Fail Parker", Funnel.CHECK_IN),
        PARKER_FFK("Parker Confirm Cancel Exchange", Funnel.CHECK_IN),
        PARKER_SEARCH_AGAIN("High Priority Selection", Funnel.CHECK_IN),
        PARKER_REPORT_HAPPY_ENDING("Parker Report Success Exchange", Funnel.CHECK_IN),
        PARKER_EXCHANGE_TIMEOUT("Parker Exchange Page Timed Out", Funnel.CHECK_IN),
        PARKER_REJECT_IN_BACKGROUND("Parker Reject In Background", Funnel.CHECK_IN),

        // CHECK OUT FUNNEL //
        LEAVER_CHECK_OUT_ATTEMPT("Request Check-Out", Funnel.CHECK_OUT),
        LEAVER_CHECK_OUT("Server Check-Out Respond", Funnel.CHECK_OUT),
        LEAVER_CANCEL_CHECK_OUT("Leaver Confirm Cancel Request", Funnel.CHECK_OUT),
        LEAVER_CANCEL_CHECK_OUT_SUCCESS("Leaver Confirm Cancel Request Success", Funnel.CHECK_OUT),
        PARKER_FOUND("Received Suggested Parker", Funnel.CHECK_OUT),
        LEAVER_RESPOND_ATTEMPT("Leaver Responded", Funnel.CHECK_OUT),
        LEAVER_ACCEPT_SUCCESS("Received Parker Details", Funnel.CHECK_OUT),
        PARKER_DETAIL_PAGE("Show Full Parker Details", Funnel.CHECK_OUT),
        LEAVER_RECEIVE_PARKER_SUCCESS("Receive Parker Success", Funnel.CHECK_OUT),
        LEAVER_RECEIVE_PARKER_FFK("Receive Parker Cancellation", Funnel.CHECK_OUT),
        LEAVER_GOT_REPORTED_FOR_FFK("Receive Parker Report Fail Leaver", Funnel.CHECK_OUT),
        LEAVER_FFK("Leaver Confirm Cancel Exchange", Funnel.CHECK_OUT),
        LEAVER_REPORT_FAIL_PARKER("Leaver Report Fail Exchange", Funnel.CHECK_OUT),
        LEAVER_REPORT_HAPPY_ENDING("Leaver Report Success Exchange", Funnel.CHECK_OUT),
        LEAVER_EXCHANGE_TIMEOUT("Leaver Exchange Page Timed Out", Funnel.CHECK_OUT),
        LEAVER_REQUEST_UPDATE("Leaver Request Update", Funnel.CHECK_OUT),

        // RESERVE FUNNEL //
        START_RESERVATION_PAGE("Start Reservation Page", Funnel.RESERVE),
        SELECTED_MALL("Selected Mall", Funnel.RESERVE),
        LOCATION_ACCESS_CHECK("Location Access Checker", Funnel.RESERVE),
        RESERVE_BUTTON_SHORT_CLICK("Stop Tap Request Reservation", Funnel.RESERVE),
        RESERVE_BUTTON_LONG_CLICK("Confirm Request Reservation", Funnel.RESERVE),
        /**
         * These scan-ticket constants sit with the reservation events but report the PAY_TICKET
         * funnel.
         */
        SCAN_TICKET_BUTTON_SHORT_CLICK("Stop Tap Scan Ticket", Funnel.PAY_TICKET),
        SCAN_TICKET_BUTTON_LONG_CLICK("Confirm Tap Scan Ticket", Funnel.PAY_TICKET),
        REFUSE_NOTIFICATION("Refuse Notification", Funnel.RESERVE),
        ACCEPT_NOTIFICATION("Accept Notification", Funnel.RESERVE),
        ZERO_AV_BAY("0 Available Bay", Funnel.RESERVE),
        SUBSCRIBE_NOTIFICATION("Subscribe Notification", Funnel.RESERVE),
        UNSUBSCRIBE_NOTIFICATION("Unsubscribe Notification", Funnel.RESERVE),
        RECEIVED_FCM_M1("Bay Available Notification", Funnel.RESERVE),

        // MY TICKET RESERVATION FUNNEL //
        START_MY_TICKET_PAGE("Start My Ticket Page", Funnel.MY_TICKET_RESERVATION),
        TICKET_LIST("Ticket List", Funnel.MY_TICKET_RESERVATION),
        TICKET_SELECTED("Ticket Selected", Funnel.MY_TICKET_RESERVATION),

        // ACTIVATION FUNNEL //
        ACTIVATE_BUTTON_SHORT_CLICK("Stop Activate Ticket", Funnel.ACTIVATION),
        ACTIVATE_BUTTON_LONG_CLICK("Confirm Activate Ticket", Funnel.ACTIVATION),
        CANCEL_TICKET("Cancel Ticket", Funnel.ACTIVATION),
        LOCATION_ACCESS("Location Access", Funnel.ACTIVATION),
        VEHICLE_DETECTED("Vehicle Detected", Funnel.ACTIVATION),
        USER_CALL_HELP("User Call Help", Funnel.ACTIVATION),
        USER_REPORT_SUCCESS("User Report Success", Funnel.ACTIVATION),
        USER_REPORT_FAILED("User Report Failed", Funnel.ACTIVATION),
        USER_CONFIRMED_SUCCESS("User Confirmed Success", Funnel.ACTIVATION),
        START_ACTIVATION_PAGE("Start Ticket Detail Page", Funnel.ACTIVATION),
        ACTIVATED_TICKET_EARLIER("Activated Ticket Confirmation", Funnel.ACTIVATION),
        ACTIVATED_TICKET_POPUP_POSITIVE("User Reconfirmed Success", Funnel.ACTIVATION),
        ACTIVATED_TICKET_POPUP_NEGATIVE("User Not Confirmed Success", Funnel.ACTIVATION),
        CANCEL_RESERVATION_FEEDBACK("Cancel Ticket Feedback", Funnel.ACTIVATION),
        SUCCESS_PARK_FEEDBACK("Confirm Success Feefdback", Funnel.ACTIVATION),

        // TIME ELAPSED //
        START_TIME_ELAPSED_PAGE("Start Time Elapsed Page", Funnel.TIME_ELAPSED),
        END_SESSION("End Session", Funnel.TIME_ELAPSED),
        RECEIVED_END_SESSION_FCM("Server Notify Session Ended", Funnel.TIME_ELAPSED),
        HOURLY_CHARGE_SUMMARY("Start Hourly Charge Summary Page", Funnel.TIME_ELAPSED),

        // NAVIGATION //
        NAV_TO_ENTRANCE_POPUP("Show Nav to Entrance Popup", Funnel.NAVIGATION),
        ACCEPT_NAV_TO_ENTRANCE("User Nav to Entrance From Popup", Funnel.NAVIGATION),
        REJECT_NAV_TO_ENTRANCE("User Knows The Bay", Funnel.NAVIGATION),
        USER_NAV_TO_ENTRANCE("User Nav to Entrance", Funnel.NAVIGATION),

        // SUGGEST LOCATION //
        SUGGEST_NEW_LOCATION("Suggest New Location", Funnel.SUGGEST_LOCATION),
        NEW_LOCATION_SUGGESTED("New Location Suggested", Funnel.SUGGEST_LOCATION),

        // auth //

        // ** facebook auth events ** //
        REQUEST_FACEBOOK_SIGN_IN("Request Facebook Sign In", Funnel.FACEBOOK),
        SIGNED_IN_FACEBOOK("Facebook Sign In Successful", Funnel.FACEBOOK),
        VERIFY_FACEBOOK_SESSION("Send to server for Facebook Verification", Funnel.FACEBOOK),
        SHOW_SIGN_UP_FORM_FACEBOOK("Start Facebook SignUp Form", Funnel.FACEBOOK),
        SIGN_UP_WITH_FACEBOOK("Complete Facebook SignUp Form", Funnel.FACEBOOK),
        FACEBOOK_ACCOUNT_VERIFIED_PHONE_NUMBER("SignUp Phone Number Verification Successful", Funnel.FACEBOOK),


        // ** digits auth events ** //
        REQUEST_MOBILE_SIGN_IN("Request Mobile Sign In", Funnel.DIGITS),
        VERIFIED_MOBILE_NUMBER("Verify Phone Number Successful", Funnel.DIGITS),
        VERIFY_DIGITS_SESSION("Send to server for Digits Verification", Funnel.DIGITS),

        SHOW_SIGN_UP_FORM_DIGITS("Start Digits SignUp Form", Funnel.DIGITS),
        SIGN_UP_WITH_DIGITS("Complete Digits SignUp Form", Funnel.DIGITS),

        // promo code
        CLAIM_PROMO_ATTEMPT("Claim Promo", Funnel.PROMO_CODE),
        CLAIMED_PROMO("Claimed Promo", Funnel.PROMO_CODE),
        CLAIMED_REFERRAL("Claimed Referral", Funnel.PROMO_CODE),

        // FCM
        FCM_1("Parker received match made fcm", Funnel.FCM),
        FCM_2("Leaver received match made fcm", Funnel.FCM),
        FCM_3("Parker received leaver accepted fcm", Funnel.FCM),
        FCM_4("Leaver received match ended fcm", Funnel.FCM),
        FCM_5("Parker receive match ended fcm", Funnel.FCM),

        // LOCATION TRACKING
        START_LOCATION_SERVICE("Start Location Tracking Service", Funnel.LOCATION_TRACKING),
        STOP_LOCATION_SERVICE("Stop Location Tracking Service", Funnel.LOCATION_TRACKING),
        START_TRACK_LOCATION("Start Location Tracking", Funnel.LOCATION_TRACKING),
        LOCATION_CHANGE_EVENT("Location Tracking", Funnel.LOCATION_TRACKING),
        NEAR_MALL("Near Mall", Funnel.LOCATION_TRACKING),
        APPROACH_MALL("Approach Mall", Funnel.LOCATION_TRACKING),

        // MEMORY SITUATION
        PARKER_CANCEL_SEARCH_ON_LOW_MEMORY("Low Memory - Parker", Funnel.LOW_MEMORY),
        LEAVER_CANCEL_SEARCH_ON_LOW_MEMORY("Low Memory - Leaver", Funnel.LOW_MEMORY),

        // ADD CREDIT
        REQUEST_ADD_CREDIT("Request Add Credit", Funnel.ADD_CREDIT),
        SELECTED_CREDIT_AMOUNT("Selected Credit Amount", Funnel.ADD_CREDIT),
        SELECTED_PAYMENT_OPTION("Selected Payment Option", Funnel.ADD_CREDIT),
        CHANGE_PAYMENT_OPTION("Change Payment Option", Funnel.ADD_CREDIT),
        CONFIRM_PURCHASE_CREDIT("Confirm Purchase Credit", Funnel.ADD_CREDIT),

        // BRAINTREE
        BRAINTREE_AUTHENTICATION_SUCCESS("Braintree Authentication Success", Funnel.ADD_CREDIT),
        BRAINTREE_AUTHENTICATION_FAIL("Braintree Authentication Fail", Funnel.ADD_CREDIT),
        TOPUP_VERIFICATION_SUCCESS("TopUp Verification Success", Funnel.ADD_CREDIT),
        TOPUP_VERIFICATION_FAIL("TopUp Verification Fail", Funnel.ADD_CREDIT),
        SAVE_CARD_SUCCESS("Save Card Success", Funnel.ADD_CREDIT),
        SAVE_CARD_FAIL("Save Card Fail", Funnel.ADD_CREDIT),
        DELETE_CARD_SUCCESS("Delete Card Success", Funnel.ADD_CREDIT),
        DELETE_CARD_FAIL("Delete Card Fail", Funnel.ADD_CREDIT),

        // BILLPLZ
        BILLPLZ_CREATE_A_BILL_SUCCESS("Create A Bill Success", Funnel.ADD_CREDIT),
        BILLPLZ_CREATE_A_BILL_FAIL("Create A Bill Fail", Funnel.ADD_CREDIT),

        // STRIPE
        STRIPE_CREATE_PAYMENT_INTENT_SUCCESS("Create Payment Intent Success", Funnel.ADD_CREDIT),
        STRIPE_CREATE_PAYMENT_INTENT_FAIL("Create Payment Intent Fail", Funnel.ADD_CREDIT),

        // MORE SERVICES
        MORE_SERVICES_SELECTED("More Services Selected", Funnel.MORE_SERVICES),

        // FORCE UPDATE
        CHECK_UPDATE("Perform Update Check", Funnel.FORCE_UPDATE),
        MUST_UPDATE("Forced Update Required", Funnel.FORCE_UPDATE),
        SUGGEST_UPDATE("Suggested Update Required", Funnel.FORCE_UPDATE),
        NO_UPDATE("No Update Required", Funnel.FORCE_UPDATE),
        CHECK_UPDATE_TIMEOUT("More Than 5 Seconds", Funnel.FORCE_UPDATE),
        USER_REFUSE_FORCE_UPDATE("User Refuse Force Update", Funnel.FORCE_UPDATE),
        USER_ACCECPT_FORCE_UPDATE("User Accept Force Update", Funnel.FORCE_UPDATE),
        USER_REFUSE_SUGGEST_UPDATE("User Refuse Suggested Update", Funnel.FORCE_UPDATE),
        USER_ACCEPT_SUGGEST_UPDATE("User Accept Suggested Update", Funnel.FORCE_UPDATE),
        START_APP("User Start App", Funnel.FORCE_UPDATE),

        // REFERRAL CODE
        RETRIEVE_REFERRAL_CODE("Retrieve Referral Code", Funnel.REFERRAL_CODE),
        ATTEMPT_TO_SHARE_REFERRAL("Attempt to Share Referral Code", Funnel.REFERRAL_CODE),
        SHARE_CHANNEL_SELECTED("Referral Code Shared", Funnel.REFERRAL_CODE),

        // REFERRAL LINK
        REFERRAL_LINK_DETECTED("Referral Link Detected", Funnel.REFERRAL_LINK),
        ACCEPT_LOGIN_AND_CLAIM("Accept Login and Claim", Funnel.REFERRAL_LINK),
        REFUSE_LOGIN_AND_CLAIM("Refuse Login and Claim", Funnel.REFERRAL_LINK),
        REFERRAL_LINK_CLAIM_SUCCESS("Referral Link Claim Success", Funnel.REFERRAL_LINK),
        REFERRAL_LINK_CLAIM_FAIL("Referral Link Claim Fail", Funnel.REFERRAL_LINK),

        // VIEW MAP AT B2C Page(reservation page)
        B2C_PAGE_VIEW_MAP("View Map at Reservation Page(Front Page)", Funnel.VIEW_MAP_AT_B2C_PAGE),
        /**
         * This shares its display name with USER_NAV_TO_ENTRANCE and
         * ACT_NAV_PAGE_USER_NAV_TO_ENTRANCE, so only the Funnel property tells the three apart.
         */
        B2C_PAGE_USER_NAV_TO_ENT_IMAGE_GALLERY("User Nav to Entrance", Funnel.VIEW_MAP_AT_B2C_PAGE),

        // VIEW MAP AT Activation Navigation Page(Ticket Detail Page)
        ACT_NAV_PAGE_VIEW_MAP("View Map at Reservation Detail Page(Ticket)", Funnel.VIEW_MAP_AT_ACT_NAV_PAGE),
        ACT_NAV_PAGE_USER_NAV_TO_ENT_IMAGE_GALLERY("User Nav to Entrance", Funnel.VIEW_MAP_AT_ACT_NAV_PAGE),

        // SURGE PRICING
        SURGE_PRICING_INFO("Surge Pricing Info", Funnel.SURGE_PRICING),
        SURGE_PRICING_FAQ("Surge Pricing FAQ", Funnel.SURGE_PRICING),

        // BLUETOOTH
        BLUETOOTH_CONNECTION_SUCCESSFUL("Bluetooth Connection Successful", Funnel.ACTIVATION),
        /**
         * The Bluetooth connection and barrier-down events use the ACTIVATION funnel, while the
         * barrier-up events below use END_SESSION.
         */
        BLUETOOTH_CONNECTION_FAIL("Bluetooth Connection Fail", Funnel.ACTIVATION),
        BARRIER_FEEDBACK_DOWN_SUCCESSFUL("Bluetooth Barrier Feedback Down Successful", Funnel.ACTIVATION),
        BARRIER_FEEDBACK_DOWN_FAIL("Bluetooth Barrier Feedback Down Fail", Funnel.ACTIVATION),
        BARRIER_FEEDBACK_UP_SUCCESSFUL("Bluetooth Barrier Feedback Up Successful", Funnel.END_SESSION),
        BARRIER_FEEDBACK_UP_FAIL("Bluetooth Barrier Feedback Up Fail", Funnel.END_SESSION),

        // ERROR TRACKING EVENT NAMES
        WTF("Error", Funnel.ERROR);

        /**
         * The name "Error" on WTF matches the name the ErrorEvent overload sends, so the Funnel
         * property is what separates these two kinds of error event.
         */
        private String eventName;
        private Funnel funnel;

        BasicEventName(String eventName, Funnel funnel) {
            this.eventName = eventName;
            this.funnel = funnel;
        }

        /**
         * Returns the name sent to Mixpanel as the event name.
         */
        public String getEventName() {
            return eventName;
        }

        /**
         * Returns the funnel that track converts to a string and stages under "Funnel".
         */
        public Funnel getFunnel() {
            return funnel;
        }
    }
}
