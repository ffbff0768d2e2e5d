/*
 * Keeps the app's settings as key-value pairs in one private preferences file, which every static
 * method opens through pref(context), so callers need only a Context. Writes go through apply(),
 * which updates the in-memory copy at once and writes the file in the background, so a read right
 * after a write in this process sees the new value. Methods that change several related keys put
 * them in one editor, so those keys change together. Keys ending in an underscore are prefixes: a
 * zone id, or a uuid and mall id, is appended so each zone or pair has its own value.
 */
package com.telvono.parkeasy_android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvono.parkeasy_android.entities.GsonCompatible;
import com.telvono.parkeasy_android.entities.Zone;

/**
 * The app's own settings, in one preferences file. Each getter reads the key its setter writes;
 * per-zone and per-user values add the id to the key.
 */
public class SharedPref {

    /**
     * Renaming this file, or any key below, leaves the values already stored on installed devices
     * behind, since reads would then look under a name nothing has written.
     */
    private static final String PREF_NAME = "parkeasy_pref";

    /**
     * The first of three keys that setPaymentMethodInfo and clearAllPaymentMethodInfo always write
     * or remove together.
     */
    private static final String KEY_PAYMENT_METHOD_ID = "payment_method_id";
    private static final String KEY_CARD_LAST_4_DIGITS = "card_last_4_digits";
    private static final String KEY_CARD_BRAND = "card_brand";
    private static final String KEY_LOCATION_VERSION = "location_version";
    private static final String KEY_LOCATION_LIST = "location_list";
    private static final String KEY_B2C_LOCATION = "b2c_location";
    private static final String KEY_FILTERED_COUNTRY = "filtered_country";
    /**
     * Prefix; the zone id is appended, and the state key and the time key share that suffix so
     * removeSubcriptionState can clear both for one zone.
     */
    private static final String KEY_SUBSCRIPTION_STATE = "subscription_state_";
    private static final String KEY_SUBSCRIPTION_TIME = "subscription_time_";
    /**
     * Prefix; the zone id is appended, as with the subscription keys.
     */
    private static final String KEY_BAY_AV_NOTIF_RECEIVED_TIME = "bay_av_notif_received_time_";
    private static final String KEY_PROMO_CODE = "promo_code";
    private static final String KEY_UNCLAIMED_REFERRAL_CODE = "unclaimed_referral_code";
    private static final String KEY_PERSISTENT_INSTALL_SOURCE = "persistent_install_source";
    private static final String KEY_PERSISTENT_INSTALL_REFERRER = "persistent_install_referrer";
    private static final String KEY_DEVICE_INSTALLATION_SOURCE = "device_app_installation_source";
    private static final String KEY_DEVICE_INSTALLATION_REFERRER = "device_app_installation_referrer";
    private static final String KEY_PREVIOUS_VERSION = "previous_version";
    /**
     * The full key is this prefix, the uuid, an underscore, then the mall id, so each uuid and
     * mall pair has its own flag.
     */
    private static final String KEY_APPROACH_MALL_NOTIFICATION = "approach_mall_notification_";
    /**
     * Prefix; the zone id is appended.
     */
    private static final String KEY_ENTRANCE_NAVIGATION = "entrance_navigation_";
    private static final String KEY_HOURLY_CHARGE_REMINDER = "hourly_charge_reminder";

    /**
     * Context.getSharedPreferences returns the same cached instance for a given name within a
     * process, so opening it on every call does not reread the file each time.
     */
    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // Null is the default, so a key that was never written and one that was removed read the
        // same.
        return pref(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    private static void putString(Context context, String key, String value) {
        pref(context).edit().putString(key, value).apply();
    }

    //region payment method

    public static void setPaymentMethodInfo(Context context, String paymentMethodId, String last4Digits, String cardBrand) {
        // One editor for all three keys, so the method id, last four digits and brand are applied
        // together and a reader never sees values from different cards; a null argument removes
        // that key.
        pref(context).edit()
                .putString(KEY_PAYMENT_METHOD_ID, paymentMethodId)
                .putString(KEY_CARD_LAST_4_DIGITS, last4Digits)
                .putString(KEY_CARD_BRAND, cardBrand)
                .apply();
    }

    public static String getPaymentMethodId(Context context) {
        return getString(context, KEY_PAYMENT_METHOD_ID);
    }

    public static String getCardLast4Digits(Context context) {
        return getString(context, KEY_CARD_LAST_4_DIGITS);
    }

    public static void clearAllPaymentMethodInfo(Context context) {
        // Removes exactly the three keys setPaymentMethodInfo writes, so getPaymentMethodId and
        // getCardLast4Digits then return null.
        pref(context).edit()
                .remove(KEY_PAYMENT_METHOD_ID)
                .remove(KEY_CARD_LAST_4_DIGITS)
                .remove(KEY_CARD_BRAND)
                .apply();
    }

    //endregion

    //region zones

    /**
     * 0 until a zone list has been stored.
     */
    public static int getLocationVersion(Context context) {
        return pref(context).getInt(KEY_LOCATION_VERSION, 0);
    }

    public static void setLocationVersion(Context context, int version) {
        // Kept as an int under its own key, apart from the list JSON, so the version can be read
        // without parsing the list.
        pref(context).edit().putInt(KEY_LOCATION_VERSION, version).apply();
    }

    public static String getLocationList(Context context) {
        return getString(context, KEY_LOCATION_LIST);
    }

    public static void setLocationList(Context context, String locationListJson) {
        // Stored as the raw JSON string; parsing is left to the caller, unlike getB2cLocation.
        putString(context, KEY_LOCATION_LIST, locationListJson);
    }

    /**
     * The zone last picked on the reservation page, or null.
     */
    public static Zone getB2cLocation(Context context) {
        String json = getString(context, KEY_B2C_LOCATION);
        // Parses into a Zone only when a value is stored; a key never written gives null without
        // calling fromJson.
        return json == null ? null : GsonCompatible.fromJson(json, Zone.class);
    }

    public static void storeB2cLocation(Context context, Zone zone) {
        // Written with zone.toJson(), the counterpart of the fromJson read above; passing null
        // throws a NullPointerException instead of clearing the key.
        putString(context, KEY_B2C_LOCATION, zone.toJson());
    }

    public static String getFilteredCountry(Context context) {
        return getString(context, KEY_FILTERED_COUNTRY);
    }

    public static void setFilteredCountry(Context context, String country) {
        putString(context, KEY_FILTERED_COUNTRY, country);
    }

    public static void clearFilteredCountry(Context context) {
        // After this, getFilteredCountry returns null again.
        pref(context).edit().remove(KEY_FILTERED_COUNTRY).apply();
    }

    //endregion

    //region bay availability subscription, per zone

    public static boolean getSubscriptionState(Context context, String zoneId) {
        // False for a zone that was never stored or was removed by removeSubcriptionState.
        return pref(context).getBoolean(KEY_SUBSCRIPTION_STATE + zoneId, false);
    }

    /**
     * Also records the time of this call, which getSubscriptionTime returns.
     */
    public static void storeSubcriptionState(Context context, String zoneId, boolean subscribed) {
        // The flag and its timestamp go in one editor so they change together; the time is taken
        // at this call and is stored whether subscribed is true or false.
        pref(context).edit()
                .putBoolean(KEY_SUBSCRIPTION_STATE + zoneId, subscribed)
                .putLong(KEY_SUBSCRIPTION_TIME + zoneId, WorldTime.currentTimeMillis())
                .apply();
    }

    /**
     * Milliseconds since the epoch; 0 when the zone has no stored subscription.
     */
    public static long getSubscriptionTime(Context context, String zoneId) {
        return pref(context).getLong(KEY_SUBSCRIPTION_TIME + zoneId, 0);
    }

    public static void removeSubcriptionState(Context context, String zoneId) {
        // Clears both keys storeSubcriptionState writes for the zone, so getSubscriptionState goes
        // back to false and getSubscriptionTime to 0.
        pref(context).edit()
                .remove(KEY_SUBSCRIPTION_STATE + zoneId)
                .remove(KEY_SUBSCRIPTION_TIME + zoneId)
                .apply();
    }

    public static void setBayAvNotifReceivedTime(Context context, String zoneId, long timeMillis) {
        // The time is stored as the caller gives it, unlike storeSubcriptionState, which reads the
        // clock itself.
        pref(context).edit().putLong(KEY_BAY_AV_NOTIF_RECEIVED_TIME + zoneId, timeMillis).apply();
    }

    //endregion

    //region referral, promo code and install attribution

    public static String getPromoCode(Context context) {
        return getString(context, KEY_PROMO_CODE);
    }

    public static void storePromoCode(Context context, String promoCode) {
        // A null promo code removes the stored one through putString.
        putString(context, KEY_PROMO_CODE, promoCode);
    }

    public static String getUnclaimedReferralCode(Context context) {
        return getString(context, KEY_UNCLAIMED_REFERRAL_CODE);
    }

    public static void setUnclaimedReferralCode(Context context, String referralCode) {
        putString(context, KEY_UNCLAIMED_REFERRAL_CODE, referralCode);
    }

    /**
     * "organic" until an install campaign is recorded.
     */
    public static String getPersistentInstallSource(Context context) {
        // Unlike the other string getters, the default is passed here, so a missing key reads as
        // organic; setting null removes the key and brings that default back.
        return pref(context).getString(KEY_PERSISTENT_INSTALL_SOURCE, "organic");
    }

    public static void setPersistentInstallSource(Context context, String source) {
        putString(context, KEY_PERSISTENT_INSTALL_SOURCE, source);
    }

    public static String getPersistentInstallReferrer(Context context) {
        return getString(context, KEY_PERSISTENT_INSTALL_REFERRER);
    }

    public static void setPersistentInstallReferrer(Context context, String referrer) {
        putString(context, KEY_PERSISTENT_INSTALL_REFERRER, referrer);
    }

    public static String getDeviceAppInstallationSource(Context context) {
        return getString(context, KEY_DEVICE_INSTALLATION_SOURCE);
    }

    public static void setDeviceAppInstallationSource(Context context, String source) {
        putString(context, KEY_DEVICE_INSTALLATION_SOURCE, source);
    }

    public static String getDeviceAppInstallationReferrer(Context context) {
        return getString(context, KEY_DEVICE_INSTALLATION_REFERRER);
    }

    public static void setDeviceAppInstallationReferrer(Context context, String referrer) {
        putString(context, KEY_DEVICE_INSTALLATION_REFERRER, referrer);
    }

    //endregion

    //region other

    /**
     * Null on the first run.
     */
    public static String getPreviousVersion(Context context) {
        return getString(context, KEY_PREVIOUS_VERSION);
    }

    public static void setPreviousVersion(Context context, String version) {
        // Overwrites any earlier value; the string is stored as given, with no parsing or
        // comparison of versions.
        putString(context, KEY_PREVIOUS_VERSION, version);
    }

    public static boolean isApproachMallNotificationShown(Context context, String uuid, String mallId) {
        // False until setApproachMallNotificationShown is called with the same uuid and mall id.
        return pref(context).getBoolean(KEY_APPROACH_MALL_NOTIFICATION + uuid + "_" + mallId, false);
    }

    public static void setApproachMallNotificationShown(Context context, String uuid, String mallId) {
        // Only ever writes true; no method in this class resets the flag.
        pref(context).edit().putBoolean(KEY_APPROACH_MALL_NOTIFICATION + uuid + "_" + mallId, true).apply();
    }

    /**
     * Whether the entrance navigation helper shows for the zone; true unless turned off.
     */
    public static boolean getEntranceNavigationPreference(Context context, String zoneId) {
        return pref(context).getBoolean(KEY_ENTRANCE_NAVIGATION + zoneId, true);
    }

    public static void setHourlyChargeReminderPreference(Context context, boolean showReminder) {
        // Stored under one key for the whole app, not per zone.
        pref(context).edit().putBoolean(KEY_HOURLY_CHARGE_REMINDER, showReminder).apply();
    }

    //endregion
}
