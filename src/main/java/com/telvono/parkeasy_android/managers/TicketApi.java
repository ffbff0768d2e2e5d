/*
 * Manages a user's parking reservations and tickets by pairing a local Reservation store with POST
 * calls to the Parkeasy server. TicketManagerImpl takes a User: its context opens the reservation
 * DatabaseHelper, and its authSession is attached to every request. Each network method builds a
 * ParkeasyHttpHandler with a response callback, adds form parameters and sends the request. For
 * reservation calls, the success callback parses the JSON, writes an updated Reservation to the
 * database and only then reports a Result to the caller's AsyncResult. The image methods read a
 * photo table first and download and compress an image only when nothing is stored; ticket payment
 * and charging calls return the raw JSON and leave the database alone.
 */
package com.telvono.parkeasy_android.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Photo;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.entities.location.Location;
import com.telvono.parkeasy_android.enums.ReservationStatus;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ImageDownloadHttpHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.database.helper.DatabaseHelper;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;
import com.telvono.parkeasy_android.utils.BitmapUtils;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketApi {

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "TicketApi";

    /**
     * Name of the photo table that both downloadBayImage and downloadEntranceImage open through
     * PhotoDatabaseHelper.getInstance, so bay and entrance photos share one table, keyed by image
     * id.
     */
    public static final String PARKEASY_BAY_TABLE_NAME = "ParkeasyBayImages";

    /**
     * Contract for reservation and ticket operations. The asynchronous methods report through an
     * AsyncResult carrying a Result, which is either a success flag with a value or a
     * Result.Error.
     */
    public interface TicketManager {

        ForegroundDatabase<Reservation> getReservationDatabase(Context context);

        ForegroundDatabase<Reservation> getReservationDatabase(Context context, ReservationStatus... statuses);

        void addReservationToDatabase(Context context, Reservation reservation);

        void syncReservationDatabase(Context context, AsyncResult<Result<ForegroundDatabase<Reservation>>> mergeResult);

        void overwriteReservationDatabase(Context context, ForegroundDatabase<Reservation> newDatabase);

        void clearReservationDatabase(Context context);

        void activate(Context applicationContext, Reservation reservation, AsyncResult<Result<Reservation>> activationResult);

        void reportSuccessClaim(Reservation reservation, AsyncResult<Result<Reservation>> requestResult);

        void cancel(Context applicationContext, Reservation reservation, AsyncResult<Result<String>> cancellationResult);

        void downloadBayImage(Context applicationContext, Reservation reservation, AsyncResult<Result<Photo>> downloadResult);

        void downloadEntranceImage(Context applicationContext, Reservation reservation, AsyncResult<Result<Photo>> downloadResult);

        void endSession(Context applicationContext, Reservation reservation, AsyncResult<Result<Reservation>> endSessionResult);

        void requestParkingFee(Context applicationContext, String ticketBarcode, String parkingLotId, AsyncResult<Result<JSONObject>> requestParkingFeeResult);

        void confirmTicketPayment(Context applicationContext, String ticketId, AsyncResult<Result<JSONObject>> confirmTicketPaymentResult);

        void cancelTicketPayment(Context applicationContext, String ticketId, AsyncResult<Result<JSONObject>> cancelTicketPaymentResult);

        void changeChargingState(Context applicationContext, String ticketId, String newState, AsyncResult<Result<JSONObject>> startChargingResult);
    }

    /**
     * Package-private implementation that works on behalf of one User. All its network calls
     * authenticate with that user's authSession, and all its reservation writes go through the one
     * DatabaseHelper created in the constructor.
     */
    static class TicketManagerImpl implements TicketManager {

        /**
         * Supplies the context used to open the database and the authSession attached to each
         * request.
         */
        private User owner;
        /**
         * The single store for Reservation rows; every method that reads or changes reservations
         * goes through it.
         */
        private DatabaseHelper<Reservation> reservationDatabaseHelper;

        /**
         * Reads owner.context to build the helper, so the user must already have a context when
         * this runs.
         */
        TicketManagerImpl(User user) {
            owner = user;
            reservationDatabaseHelper = new DatabaseHelper<>(owner.context, Reservation.class);
        }

        @Override
        public ForegroundDatabase<Reservation> getReservationDatabase(Context context) {
            // Reads every stored reservation whatever its status; the context parameter is not
            // used here.
            List<Reservation> reservations = reservationDatabaseHelper.readAll();
            ForegroundDatabase<Reservation> foregroundDatabase = new ForegroundDatabase<>(reservations);
            return foregroundDatabase;
        }

        @Override
        public ForegroundDatabase<Reservation> getReservationDatabase(Context context, ReservationStatus... statuses) {
            // Filters the full store by status. A reservation is kept when any listed status
            // matches the string form of its status. With no statuses the result is empty, and a
            // status passed twice adds each matching reservation twice, because the inner loop
            // does not stop after the first match.
            List<Reservation> resultReservation = new ArrayList<>();
            ForegroundDatabase<Reservation> reservationDatabase = getReservationDatabase(context);
            for (Reservation reservation : reservationDatabase) {
                for (ReservationStatus status : statuses) {
                    if (status.isEqual(reservation.getStatus().string())) {
                        resultReservation.add(reservation);
                    }
                }
            }
            return new ForegroundDatabase<>(resultReservation);
        }

        @Override
        public void syncReservationDatabase(final Context context, final AsyncResult<Result<ForegroundDatabase<Reservation>>> dbSyncResult) {

            // Picks the reservation id to send. After sortWithTime on the timeStamp field, the id
            // of the element at index 0 is used. An empty local store sends the literal none
            // instead, so the parameter is never missing.
            ForegroundDatabase<Reservation> mergingReservationDb = getReservationDatabase(context);
            String reservationId;
            if (mergingReservationDb.size() != 0) {
                mergingReservationDb.sortWithTime("timeStamp");
                Reservation newestReservation = mergingReservationDb.get(0);
                reservationId = newestReservation.getId();
            } else {
                reservationId = "none";
            }

            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.SYNC_RESERVATION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        JSONObject response = new JSONObject(jsonString);
                        // The whole response is handled only when the Status field, read through
                        // Regex.stringToBoolean, is true. IsUpdateRequired then chooses between
                        // replacing local data with the TicketList and returning the current
                        // store.
                        if (Regex.stringToBoolean(response.getString("Status"))) {
                            boolean isUpdateRequired = Regex.stringToBoolean(response.getString("IsUpdateRequired"));
                            if (isUpdateRequired) {
                                List<Reservation> reservationList = new ArrayList<>();
                                JSONArray ticketList = response.getJSONArray("TicketList");
                                // Each ticket is parsed on its own, so one malformed entry is
                                // dropped and the rest still come back. For example, a list of
                                // three where the second lacks a needed field yields a database of
                                // two.
                                for (int i = 0; i < ticketList.length(); i++) {
                                    try {
                                        JSONObject currentReservationJson = ticketList.getJSONObject(i);
                                        Reservation currentReservation = new Reservation(currentReservationJson);
                                        reservationList.add(currentReservation);
                                    } catch (JSONException ignore) {
                                        // skip and parse the next object
                                    }
                                }
                                ForegroundDatabase<Reservation> newReservationDatabase = new ForegroundDatabase<>(reservationList);
                                Result<ForegroundDatabase<Reservation>> result = new Result<>(true, newReservationDatabase);
                                // The local store is written before the caller is told, so a
                                // caller that reads the database inside its callback sees the
                                // server's reservations.
                                overwriteReservationDatabase(context, newReservationDatabase);
                                if (dbSyncResult != null) dbSyncResult.onComplete(result);
                            } else {
                                // No update needed: the result is a fresh read of the local store
                                // rather than any data from the response.
                                Result<ForegroundDatabase<Reservation>> result = new Result<>(true, getReservationDatabase(context));
                                if (dbSyncResult != null) dbSyncResult.onComplete(result);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<ForegroundDatabase<Reservation>> result = new Result<>(error);
                        if (dbSyncResult != null) dbSyncResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<ForegroundDatabase<Reservation>> result = new Result<>(error);
                    if (dbSyncResult != null) dbSyncResult.onComplete(result);
                }
            });
            // The auth session and reservation_id must be added before makeRequest, which sends
            // them as a POST.
            handler.putAuthSession(owner.authSession);
            handler.putParameter("reservation_id", reservationId);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void overwriteReservationDatabase(Context context, ForegroundDatabase<Reservation> newDatabase) {
            // Calls update once per reservation in newDatabase, in iteration order, and logs each
            // booking id.
            for (Reservation reservation : newDatabase) {
                Log.d(TAG, "update db, booking id: " + reservation.getBookingId());
                reservationDatabaseHelper.update(reservation);
            }
        }

        @Override
        public void addReservationToDatabase(Context context, Reservation reservation) {
            // Stores a single reservation through the helper's create call; sync and status
            // changes use update instead.
            reservationDatabaseHelper.create(reservation);
        }

        @Override
        public void clearReservationDatabase(Context context) {
            // Removes every stored reservation through the helper.
            reservationDatabaseHelper.deleteAll();
        }

        @Override
        public void activate(Context context, final Reservation reservation, final AsyncResult<Result<Reservation>> activationResult) {
            // Sends the reservation to be activated. A response becomes an ACTIVATED reservation
            // that is saved and returned; any failure reaches the caller as an error Result.
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.ACTIVATE_RESERVATION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        JSONObject response = new JSONObject(jsonString);
                        // The activation fields are set on a new Reservation built from the passed
                        // one. ActivationTimestamp, ActivationMethod and LocationServiceType are
                        // required, so a missing one jumps to the catch below before anything is
                        // saved.
                        Reservation updatedReservation = new Reservation(reservation);
                        updatedReservation.setStatus(ReservationStatus.ACTIVATED);
                        updatedReservation.setActivationTimestamp(response.getString("ActivationTimestamp"));
                        updatedReservation.setActivationMethod(response.getString("ActivationMethod"));
                        updatedReservation.setLocationServiceType(response.getString("LocationServiceType"));
                        // EVChargerId is optional. Its JSONException is caught here, so activation
                        // still succeeds without it and the field stays as the source reservation
                        // had it.
                        try {
                            updatedReservation.setEVChargerId(response.getString("EVChargerId"));
                        } catch (JSONException ignore) {
                            // the EV charger id may be missing from the response
                        }
                        Log.v(TAG, "updated reservation, activation method: " + updatedReservation.getActivationMethod());
                        Log.v(TAG, "updated reservation, activation timestamp: " + updatedReservation.getActivationTimestamp());
                        Log.v(TAG, "updated reservation, EVChargerId: " + updatedReservation.getEvChargerId());

                        // Only Bluetooth activation, matched without regard to case, needs
                        // MacAddress and BluetoothKey. If either is missing, the outer catch
                        // reports a JSON error and the database update below never runs.
                        if (response.getString("ActivationMethod").equalsIgnoreCase("BLUETOOTH")) {
                            updatedReservation.setMacAddress(response.getString("MacAddress"));
                            updatedReservation.setBluetoothKey(response.getString("BluetoothKey"));
                            Log.v(TAG, "updated reservation, mac address: " + updatedReservation.getMacAddress());
                        }

                        // The database is updated before activationResult is called, so the stored
                        // and returned reservations agree when the caller reacts.
                        reservationDatabaseHelper.update(updatedReservation);
                        Result<Reservation> result = new Result<>(true, updatedReservation);
                        activationResult.onComplete(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<Reservation> result = new Result<>(error);
                        activationResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<Reservation> result = new Result<>(error);
                    activationResult.onComplete(result);
                }
            });
            handler.putAuthSession(owner.authSession);
            // Activation identifies the reservation by its booking id turned into a string with
            // String.valueOf, while the other reservation calls here send getId().
            handler.putParameter("reservation_id", String.valueOf(reservation.getBookingId()));
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void reportSuccessClaim(final Reservation reservation, final AsyncResult<Result<Reservation>> requestResult) {
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.REPORT_SUCCESS_CLAIM, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        JSONObject response = new JSONObject(jsonString);

                        Log.v(TAG, "reportSuccessClaim raw response : " + jsonString);

                        // Only a true Status, read through Regex.stringToBoolean, changes the
                        // reservation and completes requestResult.
                        if (Regex.stringToBoolean(response.getString("Status"))) {
                            Reservation updatedReservation = new Reservation(reservation);

                            // The new status depends on the price type. A charge type of exactly
                            // hourly (case-sensitive) moves the reservation to CHARGING, which
                            // endSession can later close; any other type goes straight to CLAIMED.
                            if (updatedReservation.getPriceInfo().getChargeType().equals("hourly")) {
                                updatedReservation.setStatus(ReservationStatus.CHARGING);
                            } else {
                                updatedReservation.setStatus(ReservationStatus.CLAIMED);
                            }
                            // Saved before the callback, as in activate, so the database already
                            // holds the new status when the caller is told.
                            reservationDatabaseHelper.update(updatedReservation);
                            Result<Reservation> result = new Result<>(true, updatedReservation);
                            requestResult.onComplete(result);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<Reservation> result = new Result<>(error);
                        requestResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<Reservation> result = new Result<>(error);
                    requestResult.onComplete(result);
                }
            });
            // Parameters are added before the auth session here, the opposite order to the other
            // calls; both are set before makeRequest.
            handler.putParameter("reservation_id", reservation.getId());
            handler.putAuthSession(owner.authSession);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void cancel(Context context, final Reservation reservation, final AsyncResult<Result<String>> cancellationResult) {
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.CANCEL_RESERVATION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        JSONObject response = new JSONObject(jsonString);
                        // A cancel response is trusted without checking a Status field. The
                        // reservation is marked CANCELLED and saved, then the server's Message is
                        // returned. If Message is missing, the reservation has already been saved
                        // as CANCELLED but the caller gets a JSON error.
                        Reservation updatedReservation = new Reservation(reservation);
                        updatedReservation.setStatus(ReservationStatus.CANCELLED);
                        reservationDatabaseHelper.update(updatedReservation);
                        Result<String> result = new Result<>(true, response.getString("Message"));
                        cancellationResult.onComplete(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<String> result = new Result<>(error);
                        cancellationResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<String> result = new Result<>(error);
                    cancellationResult.onComplete(result);
                }
            });
            handler.putAuthSession(owner.authSession);
            handler.putParameter("reservation_id", reservation.getId());
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void downloadBayImage(Context context, Reservation reservation, final AsyncResult<Result<Photo>> downloadResult) {
            // The image id from the reservation's location is both the cache key and the id of the
            // Photo built later, so a later call for the same location finds it in the table.
            final Location outdoorLocation = reservation.getLocation();
            final PhotoDatabaseHelper photoDatabaseHelper = PhotoDatabaseHelper.getInstance(context, TicketApi.PARKEASY_BAY_TABLE_NAME);
            Photo dbStoredPhoto = photoDatabaseHelper.read(outdoorLocation.getBayImageId());
            // A stored photo is returned at once on the calling thread, with no network use.
            if (dbStoredPhoto != null) {
                downloadResult.onComplete(new Result<>(true, dbStoredPhoto));
            } else {
                new ImageDownloadHttpHandler(outdoorLocation.getBayImageUrl()).download(new AsyncResult<Result<Bitmap>>() {
                    @Override
                    public void onComplete(Result<Bitmap> result) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "download complete");
                            // After a successful download the bitmap goes to
                            // BitmapUtils.CompressBitmapTask with the argument 2000000, and only
                            // the compressed bitmap is wrapped in a Photo.
                            new BitmapUtils.CompressBitmapTask(2000000, new AsyncResult<Result<Bitmap>>() {
                                @Override
                                public void onComplete(Result<Bitmap> result) {
                                    if (result.isSuccess()) {
                                        final Photo downloadedPhoto = new Photo(outdoorLocation.getBayImageId(), result.getResult());
                                        Log.d(TAG, "photo instantiated, bitmap config: " + downloadedPhoto.getBitmap().getConfig());
                                        // The caller is told before the photo is saved. Saving
                                        // then runs through an AsyncTask's doInBackground, so a
                                        // second request for the same image made before that
                                        // finishes will miss the table and download again.
                                        downloadResult.onComplete(new Result<>(true, downloadedPhoto));

                                        AsyncTask<Photo, Void, Void> insertTask = new AsyncTask<Photo, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Photo... photos) {
                                                photoDatabaseHelper.update(photos[0]);
                                                return null;
                                            }
                                        };
                                        insertTask.execute(downloadedPhoto);

                                    } else {
                                        // A compression failure passes its error object on
                                        // unchanged as the Photo result's error.
                                        downloadResult.onComplete(new Result<Photo>(result.getErrorObject()));
                                    }
                                }
                            }).execute(result.getResult());
                        } else {
                            // A download failure is reported the same way, with the downloader's
                            // error object passed on.
                            downloadResult.onComplete(new Result<Photo>(result.getErrorObject()));
                        }
                    }
                });
            }
        }

        @Override
        public void downloadEntranceImage(Context context, Reservation reservation, final AsyncResult<Result<Photo>> downloadResult) {
            final Location outdoorLocation = reservation.getLocation();
            final PhotoDatabaseHelper photoDatabaseHelper = PhotoDatabaseHelper.getInstance(context, TicketApi.PARKEASY_BAY_TABLE_NAME);
            // Entrance and bay photos share one table, so they are told apart only by their ids.
            Photo dbStoredPhoto = photoDatabaseHelper.read(outdoorLocation.getEntranceImageId());
            if (dbStoredPhoto != null) {
                // A cache hit completes immediately without a download or compression.
                downloadResult.onComplete(new Result<>(true, dbStoredPhoto));
            } else {
                new ImageDownloadHttpHandler(outdoorLocation.getEntranceImageUrl()).download(new AsyncResult<Result<Bitmap>>() {
                    @Override
                    public void onComplete(Result<Bitmap> result) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "download complete");
                            // Uses the same compression argument as the bay image path before
                            // building the Photo.
                            new BitmapUtils.CompressBitmapTask(2000000, new AsyncResult<Result<Bitmap>>() {
                                @Override
                                public void onComplete(Result<Bitmap> result) {
                                    if (result.isSuccess()) {
                                        final Photo downloadedPhoto = new Photo(outdoorLocation.getEntranceImageId(), result.getResult());
                                        Log.d(TAG, "photo instantiated, bitmap config: " + downloadedPhoto.getBitmap().getConfig());
                                        // As with bay images, the result goes out first and the
                                        // table write follows on a background task.
                                        downloadResult.onComplete(new Result<>(true, downloadedPhoto));

                                        AsyncTask<Photo, Void, Void> insertTask = new AsyncTask<Photo, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Photo... photos) {
                                                photoDatabaseHelper.update(photos[0]);
                                                return null;
                                            }
                                        };
                                        insertTask.execute(downloadedPhoto);

                                    } else {
                                        // Compression errors are passed on unchanged.
                                        downloadResult.onComplete(new Result<Photo>(result.getErrorObject()));
                                    }
                                }
                            }).execute(result.getResult());
                        } else {
                            // Download errors are passed on unchanged.
                            downloadResult.onComplete(new Result<Photo>(result.getErrorObject()));
                        }
                    }
                });
            }
        }

        @Override
        public void endSession(Context context, final Reservation reservation, final AsyncResult<Result<Reservation>> endSessionResult) {
            // Only an hourly reservation that is not UNCLAIMED, CANCELLED or CLAIMED may end a
            // session. For example, an hourly reservation in CHARGING passes, while a CLAIMED one,
            // or one with any other charge type, goes to the else branch without a network call.
            if ("hourly".equals(reservation.getPriceInfo().getChargeType()) && reservation.getStatus() != ReservationStatus.UNCLAIMED
                    && reservation.getStatus() != ReservationStatus.CANCELLED && reservation.getStatus() != ReservationStatus.CLAIMED) {
                ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.END_HOURLY_CHARGE_SESSION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String jsonString) {
                        try {
                            JSONObject response = new JSONObject(jsonString);
                            Log.v(TAG, "endsession raw response : " + jsonString);
                            // Acts only when Status, read through Regex.stringToBoolean, is true.
                            if (Regex.stringToBoolean(response.getString("Status"))) {
                                // All seven response fields are required. Any missing one throws
                                // before the update, so the database keeps the old status and the
                                // caller gets a JSON error.
                                Reservation updatedReservation = new Reservation(reservation);
                                // Ending the session closes the hourly flow: a reservation set to
                                // CHARGING by reportSuccessClaim becomes CLAIMED, which this guard
                                // then refuses on later calls.
                                updatedReservation.setStatus(ReservationStatus.CLAIMED);
                                updatedReservation.setEndSessionTimestamp(response.getString("EndSessionTimestamp"));
                                updatedReservation.setEnergyCharges(response.getString("TotalEnergyCharges"));
                                updatedReservation.setEnergyAddedInKwh(response.getString("TotalEnergyInKwh"));
                                updatedReservation.setEnergyChargingTimeInMs(response.getString("TotalEnergyChargingTimeInMs"));
                                updatedReservation.setParkingCharges(response.getString("TotalParkingCharges"));
                                updatedReservation.setTotalCombineHourlyCharges(response.getString("TotalCharges"));

                                Log.v(TAG, "updated reservation, end timestamp: " + updatedReservation.getEndSessionTimestamp());
                                Log.v(TAG, "updated reservation, total charges: " + updatedReservation.getTotalCombineHourlyCharges());

                                // Stored before endSessionResult runs, so the final charges are in
                                // the database when the caller reads them.
                                reservationDatabaseHelper.update(updatedReservation);
                                Result<Reservation> result = new Result<>(true, updatedReservation);
                                endSessionResult.onComplete(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Result.Error error = new Result.Error("Unexpected Error");
                            error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                            Result<Reservation> result = new Result<>(error);
                            endSessionResult.onComplete(result);
                        }
                    }

                    @Override
                    public void onRequestFail(Result.Error error) {

                        Result<Reservation> result = new Result<>(error);
                        endSessionResult.onComplete(result);
                    }
                });
                handler.putAuthSession(owner.authSession);
                handler.putParameter("reservation_id", reservation.getId());
                handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
            } else {
                // Reached only when the guard fails. The request is never sent, and the caller
                // gets a Result.Error built from ErrorCause.WTF.
                Log.wtf(TAG, "Illegal API access, user should not able to to call reach this request, systematic error");
                Result.Error error = new Result.Error(ErrorCode.ErrorCause.WTF);
                endSessionResult.onComplete(new Result<Reservation>(error));
            }

        }

        @Override
        public void requestParkingFee(Context applicationContext, String ticketBarcode, String parkingLotId, final AsyncResult<Result<JSONObject>> requestParkingFeeResult) {
            // Asks for the fee on a scanned ticket. The parsed response object goes back to the
            // caller as it is, with no field checks and no database write.
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.REQUEST_PARKING_FEE, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        // Only a body that is not a JSON object causes the JSON_EXCEPTION error
                        // below; a server-side failure status still arrives as a success Result
                        // holding that JSON.
                        JSONObject response = new JSONObject(jsonString);
                        Result<JSONObject> result = new Result<>(true, response);
                        requestParkingFeeResult.onComplete(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<JSONObject> result = new Result<>(error);
                        requestParkingFeeResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<JSONObject> result = new Result<>(error);
                    requestParkingFeeResult.onComplete(result);
                }
            });
            handler.putAuthSession(owner.authSession);
            // The barcode is sent as scan_content and the parking lot id as location_id.
            handler.putParameter("scan_content", ticketBarcode);
            handler.putParameter("location_id", parkingLotId);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void confirmTicketPayment(Context applicationContext, String ticketId, final AsyncResult<Result<JSONObject>> confirmTicketPaymentResult) {
            // Confirms payment for a ticket id. Like requestParkingFee, it returns the raw JSON
            // and leaves reading its fields to the caller.
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.CONFIRM_TICKET_PAYMENT, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        // Success here means only that the body parsed as a JSON object.
                        JSONObject response = new JSONObject(jsonString);
                        Result<JSONObject> result = new Result<>(true, response);
                        confirmTicketPaymentResult.onComplete(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<JSONObject> result = new Result<>(error);
                        confirmTicketPaymentResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<JSONObject> result = new Result<>(error);
                    confirmTicketPaymentResult.onComplete(result);
                }
            });
            handler.putAuthSession(owner.authSession);
            // The ticket is identified only by ticket_id, with no reservation data sent.
            handler.putParameter("ticket_id", ticketId);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void cancelTicketPayment(Context applicationContext, String ticketId, final AsyncResult<Result<JSONObject>> cancelTicketPaymentResult) {
            // Cancels a pending ticket payment. It has the same shape as confirmTicketPayment,
            // differing only in the URL.
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.CANCEL_TICKET_PAYMENT, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        // The parsed JSON is returned whatever its content; only a parse failure
                        // becomes an error.
                        JSONObject response = new JSONObject(jsonString);
                        Result<JSONObject> result = new Result<>(true, response);
                        cancelTicketPaymentResult.onComplete(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<JSONObject> result = new Result<>(error);
                        cancelTicketPaymentResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<JSONObject> result = new Result<>(error);
                    cancelTicketPaymentResult.onComplete(result);
                }
            });
            handler.putAuthSession(owner.authSession);
            // Sent with the same ticket_id parameter as confirmTicketPayment.
            handler.putParameter("ticket_id", ticketId);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        @Override
        public void changeChargingState(Context applicationContext, String ticketId, String newState, final AsyncResult<Result<JSONObject>> startChargingResult) {
            // Sends the requested charging state for a ticket and returns the raw JSON. Although
            // the callback parameter is named startChargingResult, it receives the result for any
            // state passed in newState.
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.CHANGE_CHARGING_STATE, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String jsonString) {
                    try {
                        // No Status check is made here; interpreting the response is left to the
                        // caller.
                        JSONObject response = new JSONObject(jsonString);
                        Result<JSONObject> result = new Result<>(true, response);
                        startChargingResult.onComplete(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected Error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<JSONObject> result = new Result<>(error);
                        startChargingResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<JSONObject> result = new Result<>(error);
                    startChargingResult.onComplete(result);
                }
            });
            handler.putAuthSession(owner.authSession);
            handler.putParameter("ticket_id", ticketId);
            // newState is forwarded as charging_state exactly as given, with no check on its
            // value.
            handler.putParameter("charging_state", newState);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }
    }
}
