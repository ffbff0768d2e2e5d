/*
 * Routes incoming Firebase data messages, accepting only those from one sender. A message carrying
 * both Source and Custom keys is a MixPanel campaign push. Its JSON Custom payload decides whether
 * the registered FcmReceiver delegates get the message or a local notification is posted. Every
 * other message wakes the screen and is dispatched by its title to bay-available,
 * subscription-expired or end-session handling. Listeners and delegates are held in static fields
 * that are set and cleared through synchronized static methods, so they outlive any one service
 * instance, and token refreshes are inherited from FCMInstanceIDService.
 */
package com.telvono.parkeasy_android.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.StringDef;

import com.google.firebase.messaging.RemoteMessage;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.helpers.ForegroundCheckTask;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.helpers.notification.Notification;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneData;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one service Android hands MESSAGING_EVENT to: it takes the messages, and through
 * FCMInstanceIDService the new tokens.
 */
public class ParkeasyFCM extends FCMInstanceIDService {
    private static final String FCM_M1 = "m1";
    private static final String FCM_M2 = "m2";
    private static final String FCM_END_SESSION = "EndSession";
    @StringDef({
            FCM_M1,
            FCM_M2,
            FCM_END_SESSION
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface FcmType{}

    private static final String TAG = "FCMService";

    /**
     * Created lazily on first registration and never reset to null, so both an empty list and a
     * null list mean there are no delegates.
     */
    private static List<FcmReceiver> mixpanelfcmDelegates;
    private static EndSessionFcmListener _endSessionFcmCallback;
    private static BayAvailabilityFcmListener _bayAvailabilityCallback;

    /**
     * Compared with RemoteMessage.getFrom(); a message from any other sender is ignored entirely.
     */
    public final static String ParkeasyFcmProjectId = "YOUR_FCM_SENDER_ID";

    public static synchronized void setBayAvailabilityFcmListener(BayAvailabilityFcmListener listener){
        _bayAvailabilityCallback = listener;
    }

    public static synchronized void removeBayAvailabilityFcmListener(){
        _bayAvailabilityCallback = null;
    }

    public static synchronized void registerMixpanelFcmDelegate(FcmReceiver receiver){
        if(mixpanelfcmDelegates == null){
            mixpanelfcmDelegates = new ArrayList<>();
        }
        // Duplicates are not checked, so registering the same receiver twice makes it fire twice
        // for each message.
        mixpanelfcmDelegates.add(receiver);
    }

    public static synchronized void removeMixpanelFcmDelegate(FcmReceiver receiver){
        if(mixpanelfcmDelegates == null) return;
        // List.remove(Object) removes only the first matching entry, so a receiver that was added
        // twice stays registered once.
        if(!mixpanelfcmDelegates.contains(receiver)) return;

        mixpanelfcmDelegates.remove(receiver);
    }

    public static synchronized void setEndSessionFcmCallback(EndSessionFcmListener listener){
        _endSessionFcmCallback = listener;
    }

    public static synchronized void removeEndSessionFcmCallback(){
        _endSessionFcmCallback = null;
    }

    /**
     * Returns true only when at least one delegate was called; on false the caller posts its own
     * notification instead.
     */
    private synchronized boolean fireMixpanelFcmDelegate(RemoteMessage message){
        if(mixpanelfcmDelegates == null) return false;
        if(mixpanelfcmDelegates.isEmpty()) return false;

        for(FcmReceiver receiver: mixpanelfcmDelegates){
            receiver.onMessageReceived(message);
        }

        return true;
    }

    /**
     * Maps any title onto one of the three constants, or onto null for anything else, including a
     * null title, since FCM_M1.equals(null) is false.
     */
    private static String valueOf(String type){
        if(FCM_M1.equals(type)){
            return FCM_M1;
        }
        else if(FCM_M2.equals(type)){
            return FCM_M2;
        }
        else if(FCM_END_SESSION.equals(type)){
            return FCM_END_SESSION;
        }

        return null;
    }

    private synchronized void fireFcmCallbacks(RemoteMessage message){

        Map<String, String> data = message.getData();

        String fcmType = valueOf(data.get("title"));

        // A message with an unrecognized or missing title is dropped here, before the switch.
        if(fcmType == null) return;

        switch (fcmType){
            case FCM_M1:{
                String zoneId = data.get("location");
                // Only a zone the user is subscribed to produces the notification; an m1 for an
                // unsubscribed zone is ignored without logging.
                if(SharedPref.getSubscriptionState(this, zoneId)) {
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ZoneData zoneDataSrc = ZoneDataManager.getCachedZoneData(this);
                    // Joins the area name and the zone's location name, both looked up by the same
                    // zoneId, for example "North Wing - Level 2.".
                    String zoneName = zoneDataSrc.getArea(zoneId).getName() + " - " + zoneDataSrc.getZone(zoneId).getLocationName() + ".";

                    // Shows both a system notification and an in-app banner, which uses the blue
                    // background colour and a duration argument of 3000.
                    Notification.pushNotification(ParkeasyFCM.this, TAG, "Bay available for " + zoneName, null, null);
                    ParkeasyNotification.getManager().push("Bay available for " + zoneName, R.color.parkeasyBgblue, 3000);

                    // Stores this zone's arrival time, taken from WorldTime.currentTimeMillis.
                    SharedPref.setBayAvNotifReceivedTime(this, zoneId, WorldTime.currentTimeMillis());

                    String subId = data.get("subscriptionId");
                    // Analytics are sent only when the message carries a subscriptionId; the
                    // notification above is shown either way.
                    if(subId != null){
                        MixPanel.superProperties(this, "SubscriptionId", subId);

                        MixPanel.addParameter("MallId", zoneId);
                        MixPanel.addParameter("SubscriptionId", subId);
                        MixPanel.track(this, MixPanel.BasicEventName.RECEIVED_FCM_M1);
                    }
                }
                break;
            }
            case FCM_M2:{
                String zoneId = data.get("location");
                // The stored subscription and the SubscriptionId super property are cleared before
                // the listener is told, so a listener that reads that state finds it already
                // removed.
                SharedPref.removeSubcriptionState(this, zoneId);
                MixPanel.superProperties(this, "SubscriptionId", null);
                if (_bayAvailabilityCallback != null) {
                    _bayAvailabilityCallback.onSubscriptionExpired(zoneId);
                }
                break;
            }
            case FCM_END_SESSION:{
                // The listener is told first, whether or not the app is in the foreground.
                if(_endSessionFcmCallback != null) {
                    _endSessionFcmCallback.onEndSessionFcmReceived(data.get("reservationId"));
                }

                try {
                    // Blocks until the foreground check returns. A notification that opens
                    // EntryActivity is posted only when the app is in the background, and an
                    // interrupted or failed check posts nothing.
                    if(!new ForegroundCheckTask().execute(new Context[]{getApplication()}).get()) {
                        Intent intent = new Intent(this, EntryActivity.class);
                        intent.putExtra("ReservationId", data.get("reservationId"));

                        Notification.pushNotification(this, TAG, "Your parking session has been ended. Tap here for more detail.", intent, null);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                MixPanel.addParameter("ReservationId", data.get("reservationId"));
                MixPanel.track(this, MixPanel.BasicEventName.RECEIVED_END_SESSION_FCM);
                break;
            }
            default:{
                Log.e(TAG, "Unknown FCM type");
                break;
            }
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        if(message.getFrom().equals(ParkeasyFcmProjectId)) {
            // Both keys are needed to treat the message as MixPanel's. With only one of them the
            // message falls through to dispatch by title, and with both keys but a different
            // Source it is dropped.
            if(message.getData().containsKey("Source") && message.getData().containsKey("Custom")){
                // handles message from mixpanel
                String source = message.getData().get("Source");
                if("MixPanel".equals(source)){
                    Log.v(TAG, "received mixpanel notif: " + message.getData().toString());
                    String data = message.getData().get("Custom");

                    try{
                        JSONObject customJson = new JSONObject(data);

                        // getBoolean throws JSONException when Alert or Action is absent, and the
                        // catch below turns that into log lines with no notification.
                        boolean alertExist = customJson.getBoolean("Alert");
                        boolean actionExist = customJson.getBoolean("Action");

                        String message_text = message.getData().get("mp_message");

                        // Action takes priority over Alert. If delegates are registered they
                        // handle the message and only the open event is tracked; if not, a
                        // notification that opens the campaign Url is posted.
                        if(actionExist){
                            if(!fireMixpanelFcmDelegate(message)){
                                Intent intent = new Intent(this, EntryActivity.class);
                                intent.putExtra("Url", customJson.getString("Url"));
                                intent.putExtra("mp_campaign_id", message.getData().get("mp_campaign_id"));
                                intent.putExtra("mp_message_id", message.getData().get("mp_message_id"));

                                Notification.pushNotification(this, TAG, message_text, intent, null);
                            }else {
                                MixPanel.trackNotificationOpened(this, message.getData().get("mp_campaign_id"), message.getData().get("mp_message_id"));
                            }
                        }else{
                            // Without Action, a notification is posted only when Alert is true; if
                            // both are false the message is consumed without any output.
                            if(alertExist) {
                                // alert-only notification, no action Url attached
                                Intent intent = new Intent(this, EntryActivity.class);
                                intent.putExtra("mp_campaign_id", message.getData().get("mp_campaign_id"));
                                intent.putExtra("mp_message_id", message.getData().get("mp_message_id"));

                                Notification.pushNotification(this, TAG, message_text, intent, null);
                            }
                        }
                    }
                    catch (JSONException e){
                        Log.e(TAG, "invalid json format of notification from mixpanel");
                        Log.v(TAG, "notif not sent by using template with correct format");
                    }
                }
            }
            else {
                // Wakes the screen before dispatch, even for a message whose title is later
                // rejected.
                com.telvono.parkeasy_android.os.System.wakeUpScreen(this);
                fireFcmCallbacks(message);
            }
        }
    }
}
