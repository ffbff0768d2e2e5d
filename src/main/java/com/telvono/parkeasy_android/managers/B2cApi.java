/*
 * Wraps three authenticated POST calls, one for reservations and two for bay-availability alerts,
 * and hands each outcome to an AsyncResult. Each call builds a ParkeasyHttpHandler with a response
 * callback, adds parameters and sends the request. The implementation holds the User whose
 * authSession goes with every request. Each success response is a JSON object whose "Status"
 * string is turned into a boolean by Regex.stringToBoolean before any other field is read. A
 * JSONException becomes a Result.Error with the JSON_EXCEPTION code, and a transport failure
 * passes the handler's error straight through.
 */
package com.telvono.parkeasy_android.managers;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.entities.Zone;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B2cApi {
    /**
     * Results reach callers only through the AsyncResult callbacks; none of these methods returns
     * a value.
     */
    public interface B2cClientManager {
        void makeReservation(Zone zone, int price, AsyncResult<Result<ForegroundDatabase<Reservation>>> requestResult);

        void subscribeBayAvNotification(Zone zone, AsyncResult<Result<String>> requestResult);
        void unsubscribeBayAvNotification(Zone zone, AsyncResult<Result<String>> requestResult);
    }

    /**
     * Package-private, so only code in this package builds it, with the User whose authSession
     * every request carries.
     */
    static class B2cClientManagerImpl implements B2cClientManager {
        TicketApi.TicketManager ticketManager;
        private User owner;

        B2cClientManagerImpl(User owner) {
            this.owner = owner;
        }

        /**
         * Posts the absolute price and the zone's location id as mall_id, parses the TicketList
         * array into Reservation objects and delivers them reordered so the active booking comes
         * first.
         */
        @Override
        public void makeReservation(Zone zone, int price, final AsyncResult<Result<ForegroundDatabase<Reservation>>> requestResult) {
            ParkeasyHttpHandler http = new ParkeasyHttpHandler(Url.MAKE_RESERVATION,
            new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String response) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        if (Regex.stringToBoolean(responseJSON.getString("Status"))) {
                            String currentReservation = responseJSON.getString("CurrentReservationId");
                            List<Reservation> listOfReservation = new ArrayList<>();
                            Reservation newRes;
                            JSONArray ticketList = responseJSON.getJSONArray("TicketList");
                            for (int i = 0; i < ticketList.length(); i++) {
                                try {
                                    // A ticket that fails to parse is skipped by this inner try,
                                    // so one bad entry does not drop the whole list.
                                    JSONObject data = ticketList.getJSONObject(i);
                                    newRes = new Reservation(data);
                                    listOfReservation.add(newRes);
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                            }
                            ForegroundDatabase<Reservation> reservation = new ForegroundDatabase<>(listOfReservation);
                            // The sort must run first because the reordering below treats element
                            // 0 as the reservation that expires soonest.
                            reservation.sortWithTime("timeStamp");

                            // create a new list with a position of currently active Booking ID is on index 0
                            // then followed by Booking ID with the closest expire time
                            List<Reservation> listWithCurrentBooking = new ArrayList<Reservation>();
                            Reservation activeReservation = null;
                            // Stays 0 when no booking id matches CurrentReservationId, so the skip
                            // below then drops only element 0, which is re-added as the soonest
                            // entry.
                            int activeReservationIndex = 0;
                            // The loop does not stop on a match, so if several entries share the
                            // current booking id the last one wins.
                            for (Reservation r : reservation) {
                                if (r.getBookingId().equals(currentReservation)) {
                                    activeReservation = r;
                                    activeReservationIndex = reservation.indexOf(r);
                                }
                            }
                            // This is null only when no ticket parsed, and then every list here is
                            // empty.
                            Reservation expireSoonReservation = listOfReservation.isEmpty() ? null : reservation.get(0);

                            if (activeReservation != null) listWithCurrentBooking.add(activeReservation);
                            if (expireSoonReservation != null) listWithCurrentBooking.add(expireSoonReservation);
                            for (Reservation r : reservation) {
                                // Skipping index 0 and the active index keeps the two entries
                                // already placed from being added again; for example, sorted [A,
                                // B, C, D] with C active (index 2) gives [C, A, B, D], and with no
                                // active match it gives [A, B, C, D].
                                if (reservation.indexOf(r) == 0 || reservation.indexOf(r) == activeReservationIndex) continue;
                                listWithCurrentBooking.add(r);
                            }
                            reservation = new ForegroundDatabase<>(listWithCurrentBooking);
                            // Result(true, value) marks success, and the reordered list is wrapped
                            // in a new ForegroundDatabase.
                            Result<ForegroundDatabase<Reservation>> result = new Result<>(true, reservation);
                            requestResult.onComplete(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result.Error error = new Result.Error("Unexpected error");
                        error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                        Result<ForegroundDatabase<Reservation>> result = new Result<>(error);
                        requestResult.onComplete(result);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<ForegroundDatabase<Reservation>> result = new Result<>(error);
                    requestResult.onComplete(result);
                }
            });
            http.putAuthSession(owner.authSession);
            // Math.abs sends only the magnitude, so a price of -5 and a price of 5 both go out as
            // "5".
            http.putParameter("price", String.valueOf(Math.abs(price)));
            http.putParameter("mall_id", String.valueOf(zone.getLocationId()));
            // Only this call sets a timeout (20000); the subscription calls keep the handler's
            // default.
            http.requestMethod(HttpRequestHandler.HttpMethod.POST).timeout(20000).makeRequest();
        }

        //================== Subscribe Bay Availability Notifications ================//
        @Override
        public void subscribeBayAvNotification(Zone z, final AsyncResult<Result<String>> requestResult) {
            // Subscribes to availability notifications for the zone's location, and on a true
            // Status returns the server's Message text as the Result value.
            ParkeasyHttpHandler http = new ParkeasyHttpHandler( Url.AVAILABILITY_SUBSCRIPTION,
                new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (Regex.stringToBoolean(jsonObject.getString("Status"))) {
                                Result<String> result = new Result<>(true, jsonObject.getString("Message"));
                                requestResult.onComplete(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Result.Error error = new Result.Error("Unexpected error");
                            error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                            Result<String> result = new Result<>(error);
                            requestResult.onComplete(result);
                        }
                    }

                    @Override
                    public void onRequestFail(Result.Error error) {
                        Result<String> result = new Result<>(error);
                        requestResult.onComplete(result);
                    }
                });
            http.putParameter("mall_id", String.valueOf(z.getLocationId()));
            // Subscribe and unsubscribe use the same endpoint; this flag is the only difference,
            // and unsubscribeBayAvNotification sends "false".
            http.putParameter("subscription", "true");
            http.putAuthSession(owner.authSession);
            http.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        /**
         * Mirrors subscribeBayAvNotification with subscription set to "false" and the same
         * response handling.
         */
        @Override
        public void unsubscribeBayAvNotification(Zone z, final AsyncResult<Result<String>> requestResult) {
            ParkeasyHttpHandler http = new ParkeasyHttpHandler( Url.AVAILABILITY_SUBSCRIPTION,
                new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (Regex.stringToBoolean(jsonObject.getString("Status"))) {
                                Result<String> result = new Result<>(true, jsonObject.getString("Message"));
                                requestResult.onComplete(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Result.Error error = new Result.Error("Unexpected error");
                            error.setErrorCode(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                            Result<String> result = new Result<>(error);
                            requestResult.onComplete(result);
                        }
                    }

                    @Override
                    public void onRequestFail(Result.Error error) {
                        Result<String> result = new Result<>(error);
                        requestResult.onComplete(result);
                    }
                });
            http.putParameter("mall_id", String.valueOf(z.getLocationId()));
            http.putParameter("subscription", "false");
            http.putAuthSession(owner.authSession);
            http.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }
    }
}
