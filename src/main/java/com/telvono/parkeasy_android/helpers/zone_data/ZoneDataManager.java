/*
 * Keeps the list of parking areas and zones in shared preferences and refreshes it from the
 * server. The first construction seeds the preferences from a bundled raw JSON file when no
 * location version is stored. getZoneData (public GET) and getZoneDataWithUserCredentials
 * (authenticated POST) fetch a list, store its version and JSON, then pass the parsed ZoneData to
 * the callback. getCachedZoneData rebuilds ZoneData from the stored JSON, treating version 0 as
 * nothing stored. downloadZoneImage fetches a zone image once, compresses it and stores it in a
 * photo database keyed by image id.
 */
package com.telvono.parkeasy_android.helpers.zone_data;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.debug.Mode;
import com.telvono.parkeasy_android.entities.Area;
import com.telvono.parkeasy_android.entities.GsonCompatible;
import com.telvono.parkeasy_android.entities.Photo;
import com.telvono.parkeasy_android.entities.Zone;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ImageDownloadHttpHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.RawResourceHelper;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.utils.BitmapUtils;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneDataManager {
    private static final String TAG = ZoneDataManager.class.getName();
    private static ZoneDataManager singleton;
    /**
     * Replaced by getInstance whenever a different Application is passed in.
     */
    private Context applicationContext;
    private static ZoneData zoneDataCache;

    /**
     * Runs once per process, because getInstance creates only one instance.
     */
    private ZoneDataManager(Application applicationContext) {
        this.applicationContext = applicationContext;
        // A stored version of 0 means no list has been saved yet, either from the bundled file or
        // from the server.
        if(SharedPref.getLocationVersion(applicationContext) == 0){
            // Mode.isDebug picks which bundled list is used.
            String file = RawResourceHelper.readRawTextFile(applicationContext, Mode.isDebug() ? R.raw.zone_list_debug : R.raw.zone_list_release);
            if(file == null)
                Log.e(TAG, "Not able to read preloaded location list database");
            else {
                try {
                    JSONObject object = new JSONObject(file);
                    String database = object.getString("Database");
                    String version = object.getString("DatabaseVersionNo");
                    int numericVersion = Regex.convertNumberStringToInteger(version);
                    // The list is stored before the version, so a nonzero version is only written
                    // together with its list.
                    SharedPref.setLocationList(applicationContext, database);
                    SharedPref.setLocationVersion(applicationContext, numericVersion);
                    Log.v(TAG,"Store preloaded zone list into shared pref on first time app launch");
                } catch (JSONException e) {
                    Log.e(TAG, "Not able to read preloaded location list database");
                }
            }
        }
    }

    /**
     * Creates the instance on the first call. Later calls only swap in the given context when it
     * differs from the stored one.
     */
    public static ZoneDataManager getInstance(Application applicationContext) {
        if (singleton == null)
            synchronized (ZoneDataManager.class) {
                if (singleton == null)
                    singleton = new ZoneDataManager(applicationContext);
            }
        if (singleton.applicationContext != applicationContext)
            singleton.applicationContext = applicationContext;
        return singleton;
    }

    /**
     * Passes no callback, so the result lands only in the preferences.
     */
    public void syncLocationList() {
        //Do not need auth session to query list of zones
        getZoneData(null);
    }

    /**
     * The callback receives either a success holding the version and parsed ZoneData, a JSON-error
     * result, or the request's own error. A null callback is allowed.
     */
    public void getZoneData(final AsyncResult<Result<LocationList>> resultCallback) {
        HttpRequestHandler handler = new HttpRequestHandler(Url.GENERAL_LOCATION_LIST, new HttpRequestHandler.RequestResultHandler() {
            @Override
            public void onRequestSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String version = object.getString("DatabaseVersionNo");
                    JSONArray locationList = object.getJSONArray("Database");
                    Log.v(TAG, "DatabaseVersionNo : " + version);
                    Log.v(TAG, "Database : " + locationList.toString());
                    // The data is stored before the callback runs, so getCachedZoneData returns
                    // the new list even when no callback was given.
                    SharedPref.setLocationVersion(applicationContext, Integer.valueOf(version));
                    SharedPref.setLocationList(applicationContext, locationList.toString());

                    // The JSON array text is turned back into Area objects, each holding its
                    // zones.
                    List<Area> areaList = GsonCompatible.listFromJson(locationList.toString(), Area.class);

                    ZoneData zoneData = new ZoneData(areaList);
                    if(resultCallback != null)
                        resultCallback.onComplete(new Result<ZoneDataManager.LocationList>(true, new LocationList(Integer.valueOf(version), zoneData)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(resultCallback != null)
                        resultCallback.onComplete(new Result<>(new Result.Error("Unexpected Error", ErrorCode.ErrorCause.JSON_EXCEPTION.getCode())));
                }
            }

            @Override
            public void onRequestFail(Result.Error error) {
                if(resultCallback != null)
                    resultCallback.onComplete(new Result<>(error));
            }
        });
        // Only sends the request. The results arrive later through the handlers above.
        handler.requestMethod(HttpRequestHandler.HttpMethod.GET).makeRequest();


    }



    /**
     * Same parsing, storage and callback contract as getZoneData, but against the custom-location
     * endpoint with POST. The user must be non-null, because its session is read below.
     */
    public void getZoneDataWithUserCredentials(User user, final AsyncResult<Result<LocationList>> resultCallback) {
        ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.CUSTOM_LOCATION_LIST, new ParkeasyHttpHandler.ParkeasyRestResponse() {
            @Override
            public void onRequestSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String version = object.getString("DatabaseVersionNo");
                    JSONArray locationList = object.getJSONArray("Database");
                    Log.v(TAG, "DatabaseVersionNo : " + version);
                    Log.v(TAG, "Database : " + locationList.toString());
                    SharedPref.setLocationVersion(applicationContext, Integer.valueOf(version));
                    SharedPref.setLocationList(applicationContext, locationList.toString());

                    List<Area> areaList = GsonCompatible.listFromJson(locationList.toString(), Area.class);

                    ZoneData zoneData = new ZoneData(areaList);
                    if(resultCallback != null)
                        resultCallback.onComplete(new Result<ZoneDataManager.LocationList>(true, new LocationList(Integer.valueOf(version), zoneData)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(resultCallback != null)
                        resultCallback.onComplete(new Result<>(new Result.Error("Unexpected Error", ErrorCode.ErrorCause.JSON_EXCEPTION.getCode())));
                }
            }

            @Override
            public void onRequestFail(Result.Error error) {
                if(resultCallback != null)
                    resultCallback.onComplete(new Result<>(error));
            }
        });
        // The session is attached to this request only, so the returned list can differ from the
        // public one.
        handler.putAuthSession(user.authSession);
        handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
    }

    /**
     * Reparses the stored JSON on every call, so each call returns a new ZoneData. It returns null
     * while the version is 0. Being static, it works without an instance but depends on the
     * constructor or a fetch having stored a list.
     */
    public static ZoneData getCachedZoneData(Context context) {
        if (SharedPref.getLocationVersion(context) == 0) {
            return null;
        } else {
            String text = SharedPref.getLocationList(context);
            zoneDataCache = new ZoneData(GsonCompatible.listFromJson(text, Area.class));
            return zoneDataCache;
        }
    }

    /**
     * Pairs a list version with its parsed data. As a non-static inner class, it needs a
     * ZoneDataManager instance to be created.
     */
    public class LocationList {
        int version;
        ZoneData zoneData;

        public LocationList(int version, ZoneData list) {
            this.version = version;
            this.zoneData = list;
        }

        public int getVersion() {
            return version;
        }

        public ZoneData getZoneData() {
            return zoneData;
        }
    }


    /**
     * Reports success without downloading when a photo with the zone's image id is already stored.
     * Otherwise it downloads, compresses and stores the image, then reports success or the first
     * error. downloadResult must be non-null, because it is called on every path.
     */
    public void downloadZoneImage(final Zone zone, final AsyncResult<Result<String>> downloadResult){
        final String imageId = zone.getZoneImageId();
        // All zone images share this named photo database.
        final PhotoDatabaseHelper photoDatabaseHelper = PhotoDatabaseHelper.getInstance(applicationContext, "ParkeasyBayImages");
        Photo photo = photoDatabaseHelper.read(imageId);
        // Only the image id is checked, so a changed image URL under the same id is not fetched
        // again.
        if(photo != null){
            downloadResult.onComplete(new Result<String>(true, "Image exist in database, no update required"));
        }
        else {
            ImageDownloadHttpHandler downloader = new ImageDownloadHttpHandler(zone.getZoneImageUrl());
            downloader.download(new AsyncResult<Result<Bitmap>>() {
                @Override
                public void onComplete(final Result<Bitmap> imageResult) {
                    if(imageResult.isSuccess()){
                        // 2000000 is passed to the compression task as its first argument.
                        // Compression runs asynchronously, and only its result is stored.
                        BitmapUtils.CompressBitmapTask compressTask = new BitmapUtils.CompressBitmapTask(2000000, new AsyncResult<Result<Bitmap>>() {
                            @Override
                            public void onComplete(Result<Bitmap> object) {
                                if(object.isSuccess()){
                                    Photo photo = new Photo(zone.getZoneImageId(), object.getResult());
                                    // The compressed bitmap is written under the zone's image id,
                                    // so the next call finds it and skips the download.
                                    photoDatabaseHelper.update(photo);
                                    downloadResult.onComplete(new Result<String>(true, "Image downloaded"));
                                }
                                else
                                    downloadResult.onComplete(new Result<>(object.getErrorObject()));
                            }
                        });
                        compressTask.execute(imageResult.getResult());
                    } else {
                        downloadResult.onComplete(new Result<>(imageResult.getErrorObject()));
                    }
                }
            });
        }
    }
}
