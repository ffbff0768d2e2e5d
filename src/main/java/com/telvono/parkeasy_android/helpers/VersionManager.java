/*
 * Fetches version thresholds from the server and hands them to a caller-supplied callback.
 * getMininumVersionRequirement builds an HTTP GET for Url.APP_VERSIONING_DETAIL and parses three
 * integer fields from the JSON reply into a MinVersionRequirement. It then reports either that
 * object or a bare failure through MinVersionResultCallback. Both network errors and parse errors
 * end in the same onRequestFail call.
 */
package com.telvono.parkeasy_android.helpers;

import android.content.Context;
import android.util.Log;

import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.generic_class_interface.Result;

import java.util.EventObject;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
    private final static String TAG = "VersionManager";
    public static final String DATABASE_PREFIX = "ParkeasyDB_";

    private Context context;

    public VersionManager(Context context){
        this.context = context;
    }


    /**
     * JSON keys read from the server reply; each must be present and hold a whole-number string,
     * or the request is reported as failed.
     */
    private static final String APP_MIN_VERSION = "Android_MinAppVersion";
    private static final String PLAYSTORE_VERSION = "Android_CurrentAppVersion";
    private static final String LOCATION_LIST_VERSION = "Location_Version";


    /**
     * get the minium version requirement from the server
     *
     * @param resultCallback callback function
     */
    public void getMininumVersionRequirement(final MinVersionResultCallback resultCallback) {
        // The handler receives the raw response body on success or a Result.Error on failure; both
        // branches end in resultCallback, and the failure path passes on no reason.
        HttpRequestHandler requestHandler = new HttpRequestHandler(Url.APP_VERSIONING_DETAIL,
                new HttpRequestHandler.RequestResultHandler() {


                    /**
                     * called when a response is received
                     *
                     * @param response response string
                     */
                    @Override
                    public void onRequestSuccess(String response) {
                        try {
                            // A malformed body, or a missing key in any getString call below,
                            // throws JSONException and lands in the catch block.
                            JSONObject jsonObject = new JSONObject(response);
                            /*
                             * response from server
                             */
                            String appMinVersionString = jsonObject.getString(APP_MIN_VERSION);
                            String playstoreVersionString = jsonObject.getString(PLAYSTORE_VERSION);
                            // Each string is turned into an int with Integer.valueOf, so "7"
                            // becomes 7, while "7.1" or an empty string throws
                            // NumberFormatException and takes the failure path.
                            String locationListVersionString = jsonObject.getString
                                    (LOCATION_LIST_VERSION);

                            /*
                             * parse the data
                             */
                            int appMinVersion = Integer.valueOf(appMinVersionString),
                                    playstoreVersion = Integer.valueOf(playstoreVersionString),
                                    locationListVersion = Integer.valueOf(locationListVersionString);

                            /*
                             * send the result
                             */
                            MinVersionRequirement minVersionRequirement =
                                    new MinVersionRequirement(this, appMinVersion, playstoreVersion,
                                            locationListVersion);
                            // The event's source is this anonymous RequestResultHandler, not the
                            // VersionManager. The call sits inside the try, so a
                            // NumberFormatException escaping the callback itself would also
                            // trigger onRequestFail.
                            resultCallback.onRequestSuccess(minVersionRequirement);
                        } catch (JSONException | NumberFormatException e) {
                            // Parse errors are printed and logged but not passed on; the caller
                            // only sees onRequestFail.
                            e.printStackTrace();
                            Log.d("forceUpdate", "fail cause: " + e.getMessage());
                            /*
                             * request fail
                             */
                            resultCallback.onRequestFail();
                        }
                    }

                    /**
                     * called when an error is thrown
                     *
                     *
                     * @param error error during request
                     */
                    @Override
                    public void onRequestFail(Result.Error error) {
                        /*
                         * request fail
                         */
                        resultCallback.onRequestFail();
                    }
                });
        // Sets the method to GET and then sends the request; results come back only through the
        // handler above.
        requestHandler.requestMethod(HttpRequestHandler.HttpMethod.GET).makeRequest();
    }


    /**
     * class to hold the minimum version requirement
     *
     *
     */
    public class MinVersionRequirement extends EventObject {
        /**
         * Fixed after construction: three ints taken from the server reply, with getters and no
         * setters.
         */
        private int appMinVersion, playStoreVersion, locationListVersion;


        /**
         * As a non-static inner class, an instance can only be built through a VersionManager
         * instance, e.g. manager.new MinVersionRequirement(src, 5, 7, 2); EventObject rejects a
         * null source with IllegalArgumentException.
         */
        public MinVersionRequirement(Object source, int appMinVersion, int playStoreVersion, int
                locationListVersion) {
            super(source);
            this.appMinVersion = appMinVersion;
            this.playStoreVersion = playStoreVersion;
            this.locationListVersion = locationListVersion;
        }


        public int getAppMinVersion() {
            return appMinVersion;
        }

        public int getPlayStoreVersion() {
            return playStoreVersion;
        }

        public int getLocationListVersion() {
            return locationListVersion;
        }
    }


    /**
     * callback interface that allow implementation class to be executed when result is received
     *
     */
    public interface MinVersionResultCallback {
        /**
         * Receives the parsed thresholds; reached only when all three fields were present and
         * parsed as integers.
         */
        void onRequestSuccess(MinVersionRequirement minVersionRequirement);

        /**
         * Carries no detail, so network errors, missing keys and non-integer values all look the
         * same to the caller.
         */
        void onRequestFail();
    }
}
