/*
 * Static helpers for location permission, location settings and the device's last known position,
 * with all state held in static fields shared by every caller. Permission and provider checks
 * answer synchronously. enableLocationServices checks the settings through a Play services client,
 * and may start a resolution dialog whose outcome must be passed back through onActivityResult to
 * complete the stored enableLocationCallback. setPersistentLowPowerLocationChangeListener
 * registers locationServiceListener with LocationManager. Each update it receives is cached in
 * lastKnownLocationFromLocationListener, which the getters read, and is forwarded to the stored
 * coordinate callback.
 */
package com.telvono.parkeasy_android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.utils.LatLngProcessor;

public class LocationHelper {
    private static final String TAG = "LocationHelper";
    /**
     * Request code passed to requestPermissions by requestLocationAccessPermission.
     */
    private static final int REQUEST_CODE = 13579;
    /**
     * Holds the caller's callback while the settings resolution dialog is open; onActivityResult
     * completes it and then sets it to null.
     */
    private static AsyncResult<Boolean> enableLocationCallback;
    /**
     * Only one client is kept; each enableLocationServices call disconnects the previous client
     * before building a new one.
     */
    private static GoogleApiClient mGoogleApiClient;


    /**
     * Either grant is enough, so an app holding only coarse permission counts as granted.
     */
    public static boolean isPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when at least one of the network and GPS providers is on; other providers are not
        // checked.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reports through asyncResult whether location settings are satisfied. With no network it
     * reports false at once. Otherwise the result arrives asynchronously after the Play services
     * client connects, or false if it fails to connect. Status codes other than the three handled
     * leave the callback uncalled.
     */
    public static void enableLocationServices(final Activity activity, final AsyncResult<Boolean> asyncResult) {

        // Stored before the network check so that onActivityResult can reach it after a resolution
        // dialog; the no-network branch clears it again once it has answered.
        enableLocationCallback = asyncResult;

        if (Connectivity.isNetworkAvailable(activity)) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            LocationRequest locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            // These values only describe the request that the settings check
                            // compares against, asking for updates every 30 s and at most every 5
                            // s; no updates are requested here.
                            locationRequest.setInterval(30 * 1000);
                            locationRequest.setFastestInterval(5 * 1000);

                            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                    .setNeedBle(false)
                                    .addLocationRequest(locationRequest)
                                    .setAlwaysShow(true);

                            // Uses the static field, which at this point holds the client that
                            // just connected.
                            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                @Override
                                public void onResult(@NonNull LocationSettingsResult result) {
                                    Status status = result.getStatus();

                                    Log.d(TAG, "result status: " + status.getStatusCode());
                                    Log.d(TAG, "success status: " + LocationSettingsStatusCodes.SUCCESS);
                                    Log.d(TAG, "resolution required status: " + LocationSettingsStatusCodes.RESOLUTION_REQUIRED);
                                    Log.d(TAG, "setting change unavailable status: " + LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);

                                    switch (status.getStatusCode()) {
                                        case LocationSettingsStatusCodes.SUCCESS:
                                            asyncResult.onComplete(true);
                                            break;

                                        // The settings can be fixed by a system dialog; its result
                                        // comes back through onActivityResult, not through
                                        // asyncResult directly.
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                            try {
                                                //  the outcome arrives in onActivityResult with request code 1000
                                                status.startResolutionForResult(activity, 1000);
                                            } catch (IntentSender.SendIntentException e) {
                                                e.printStackTrace();
                                                // If the dialog cannot be launched, the caller gets
                                                // false at once.
                                                asyncResult.onComplete(false);
                                            }

                                            break;

                                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                            // The settings cannot be changed through a dialog, so
                                            // the caller gets false right away.
                                            asyncResult.onComplete(false);
                                            break;

                                        default: break;
                                    }

                                }
                            });
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // A failed Play services connection reports false without checking any
                            // settings.
                            asyncResult.onComplete(false);
                        }
                    })
                    .build();

            mGoogleApiClient.connect();
        }

        else {
            // Without a network the settings are never checked, so the caller gets false at once.
            asyncResult.onComplete(false);
            enableLocationCallback = null;
        }
    }

    // callback for permission request dialog
    private static AsyncResult<Boolean> requestResultCallback;
    /**
     * On Android M and later this asks for coarse permission with REQUEST_CODE and keeps the
     * callback for the later answer; on earlier versions permissions are granted at install, so it
     * reports true at once. The return value is the negation of
     * shouldShowRequestPermissionRationale, true when no rationale is expected.
     */
    public static boolean requestLocationAccessPermission(Activity activity, AsyncResult<Boolean> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE);

            // requestPermissions returns before the user answers, so storing the callback after
            // the call still comes before any result.
            requestResultCallback = callback;
        }

        else {
            callback.onComplete(true);
        }

        return  !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * After the permission check it returns the location cached by the listeners rather than
     * querying LocationManager, so it gives null without permission or before the first update.
     */
    public static Location getLastKnownLocation(Context context) {

        Log.d(TAG, "getLastKnownLocation");
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "getLastKnownLocation permission granted");
            String bestProvider = LocationManager.NETWORK_PROVIDER;

            Log.d(TAG, "provider: " + bestProvider);
            // bestProvider is only logged; the value returned is the cached listener location.
            return lastKnownLocationFromLocationListener;
        }

        else
            return null;
    }

    /**
     * Returns an empty Coordinate when context is null, when permission is missing or when no
     * location has been cached yet.
     */
    public static LatLngProcessor.Coordinate getLastKnownCoordinate(Context context) {
        //  make sure isLocationServicesEnabled() done before call this function to guarantee get correct result

        if (context != null) {
            Location location = getLastKnownLocation(context);

            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();

                return new LatLngProcessor.Coordinate(lat, lng);
            }
        }

        return new LatLngProcessor.Coordinate();
    }

    /**
     * Stores each update it receives in the shared cache without notifying locationChange.
     */
    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "location update: " + location.toString());
            lastKnownLocationFromLocationListener = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "status changed, string: " + provider + " int: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "network provider enabled");

        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "network provider disabled");
        }
    };

    /**
     * Written by both listeners and read by every getter; it stays null until the first update
     * arrives.
     */
    private static Location lastKnownLocationFromLocationListener;
    private static Location getLastKnownLocation() {
        return lastKnownLocationFromLocationListener;
    }

    /**
     * Same as the Context overload but skips the permission check and reads the cache directly.
     */
    public static LatLngProcessor.Coordinate getLastKnownCoordinate() {
        //  make sure isLocationServicesEnabled() done before call this function to guarantee get correct result
        Location location = getLastKnownLocation();

        if (location != null) {

            double lat = location.getLatitude();
            double lng = location.getLongitude();

            return new LatLngProcessor.Coordinate(lat, lng);
        }

        else
            return new LatLngProcessor.Coordinate();

    }

    public static void registerHighPerformanceLocationChangeListener(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            //  only logs; no location updates are requested here
            Log.d(TAG, "register location update");
        }

    }

    /**
     * Callback that gets a Coordinate for every update delivered to locationServiceListener.
     */
    private static AsyncResult<LatLngProcessor.Coordinate> locationChange;
    /**
     * Stores the callback before the permission check, so it stays set even when no permission is
     * granted. Updates come on the calling thread's looper.
     */
    public static void setPersistentLowPowerLocationChangeListener(Context context, long minTimeMs, float minDistanceM, AsyncResult<LatLngProcessor.Coordinate> callback) {
        LocationHelper.locationChange = callback;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Criteria criteria = new Criteria();
            // LocationManager picks a provider that matches these criteria. For example, minTimeMs
            // 60000 and minDistanceM 50 ask for updates no more often than about once a minute and
            // about every 50 m.
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            locationManager.requestLocationUpdates(minTimeMs, minDistanceM, criteria, locationServiceListener, null);
        }

    }

    /**
     * Like the register method, it only logs after the permission check.
     */
    public static void unregisterHighPerformanceLocationChangeListener(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "unregister location update");
        }
    }

    private static final LocationListener locationServiceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "service listener location update: " + location.toString());
            // The cache is updated before the callback runs, so a getter called inside the
            // callback already sees this location.
            lastKnownLocationFromLocationListener = location;

            LatLngProcessor.Coordinate coordinate = new LatLngProcessor.Coordinate(location.getLatitude(), location.getLongitude());
            if (locationChange != null)
                locationChange.onComplete(coordinate);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "service listener status changed, string: " + provider + " int: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "network provider enabled");

        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "network provider disabled");
        }
    };

    /**
     * Completes the settings callback from enableLocationServices: RESULT_OK gives true and
     * RESULT_CANCELED gives false. The callback is then set to null, so a repeated delivery does
     * nothing. Other request codes or result codes leave it set. The returned value stays false on
     * every path.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode + " resultCode: " + resultCode);
        boolean result = false;

        switch (requestCode) {
            //  location settings resolution started in enableLocationServices
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (enableLocationCallback != null) {
                            enableLocationCallback.onComplete(true);
                            enableLocationCallback = null;
                        }

                        break;

                    case Activity.RESULT_CANCELED:
                        if (enableLocationCallback != null) {
                            enableLocationCallback.onComplete(false);
                            enableLocationCallback = null;
                        }

                        break;
                }

                break;

            default: break;
        }

        return result;
    }
}
