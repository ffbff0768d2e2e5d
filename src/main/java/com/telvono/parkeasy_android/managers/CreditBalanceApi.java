/*
 * Keeps the user's credit balance and an optional pending transaction cost in memory and pushes
 * snapshots of them to registered listeners. Three methods fetch the balance from the SYNC_CREDIT
 * endpoint: syncCreditBalance with no callback, getInstantCreditBalance by waiting on a
 * SynchronousCall, and getCreditBalance with an explicit callback. Each of them stores a parsed
 * balance through writeCreditBalance, which notifies listeners only when the value changes. The
 * starting values -9999 and 9999 mean "balance not yet known" and "no transaction cost"
 * throughout. Each listener receives a new CreditBalance every time, with the transaction cost
 * attached when one is set.
 */
package com.telvono.parkeasy_android.managers;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.CreditBalance;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.threading.SynchronousCall;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditBalanceApi {
    public interface CreditBalanceManager {
        void addCreditBalanceListener(AsyncResult<CreditBalance> r);
        void syncCreditBalance();
        CreditBalance getInstantCreditBalance();
        void getCreditBalance(AsyncResult<Result<CreditBalance>> process);

        void writeCreditBalance(CreditBalance balance);
        void writeTransactionCost(double value);
        void removeTransactionCost();

        void removeCreditBalanceListener(AsyncResult<CreditBalance> r);
        void removeAllCreditBalanceListener();
    }

    static class CreditBalanceManagerImpl implements CreditBalanceManager {
        private static final String TAG = "CreditBalanceManager";

        /**
         * These starting values are markers: every check compares against exactly -9999 for the
         * balance and 9999 for the cost, so the literals must stay in step with those checks.
         */
        private double lastKnownCreditBalance = -9999, lastKnownTransactionCost = 9999;
        private User owner;
        /**
         * Listeners are notified in the order they were registered, and a listener added twice is
         * called twice.
         */
        private List<AsyncResult<CreditBalance>> _listeners;

        CreditBalanceManagerImpl (User owner) {
            this.owner = owner;
            _listeners = new ArrayList<>();
        }

        /**
         * A new listener gets the cached balance at once if one is known. Otherwise a sync starts,
         * and the listener hears the value when writeCreditBalance fires. The immediate call
         * carries no transaction cost even if one is set.
         */
        @Override
        public void addCreditBalanceListener(AsyncResult<CreditBalance> r) {
            if (lastKnownCreditBalance == -9999) {
                syncCreditBalance();
            }
            _listeners.add(r);
            if (lastKnownCreditBalance != -9999) {
                r.onComplete(new CreditBalance(lastKnownCreditBalance));
            }
        }

        /**
         * Sends the request with no callback to the caller: a true Status stores the Message value
         * as the new balance, while a false Status, a parse error or a failed request leave the
         * cache as it is.
         */
        @Override
        public void syncCreditBalance() {
            ParkeasyHttpHandler http = new ParkeasyHttpHandler( Url.SYNC_CREDIT,
            new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (Regex.stringToBoolean(jsonObject.getString("Status"))) {
                            writeCreditBalance(new CreditBalance(Regex.convertNumberStringToDouble(jsonObject.getString("Message"))));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Log.d(TAG, "credit sync failed, cause: " + error.getErrorMessage());
                }
            });
            http.putAuthSession(owner.authSession);
            http.requestMethod(HttpRequestHandler.HttpMethod.POST);
            http.makeRequest();
        }

        /**
         * Returns the cached balance with no network call when one is known; otherwise it waits on
         * a SynchronousCall set with timeout(1000) for the SYNC_CREDIT response.
         */
        @Override
        public CreditBalance getInstantCreditBalance() {
            if (lastKnownCreditBalance != -9999)
                return new CreditBalance(lastKnownCreditBalance);

            SynchronousCall<String> postResult = new SynchronousCall<>();
            postResult.timeout(1000);
            ParkeasyHttpHandler pysHttp = new ParkeasyHttpHandler(Url.SYNC_CREDIT,
            new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String response) {
                    postResult.complete(response);
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    // Completing with null here is what turns a failed request into a null return
                    // below.
                    postResult.complete(null);
                }
            });
            pysHttp.putAuthSession(owner.authSession);
            pysHttp.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();

            // Waits here until one of the callbacks above completes the call.
            String response = postResult.get();
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (Regex.stringToBoolean(jsonObject.getString("Status"))) {
                        CreditBalance creditBalance = new CreditBalance(Regex.convertNumberStringToDouble(jsonObject.getString("Message")));
                        // Storing the value makes later calls return at once and notifies
                        // listeners of the new value.
                        writeCreditBalance(creditBalance);
                        return creditBalance;
                    } else {
                        Log.d(TAG, "credit sync failed, cause: " + jsonObject.getString("Message"));
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "credit sync failed, cause: JSON exception");
                    return null;
                }
            }
            return null;
        }

        /**
         * Parses the Message field into a balance without checking Status, stores it and reports
         * success; a JSON error becomes "Unable to reach server" with the JSON_EXCEPTION code.
         */
        @Override
        public void getCreditBalance(final AsyncResult<Result<CreditBalance>> cb) {
            ParkeasyHttpHandler pysHttp = new ParkeasyHttpHandler( Url.SYNC_CREDIT,
            new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        CreditBalance creditBalance = new CreditBalance(Regex.convertNumberStringToDouble(jsonObject.getString("Message")));
                        writeCreditBalance(creditBalance);
                        cb.onComplete(new Result<>(true, creditBalance));
                    } catch (JSONException e) {
                        cb.onComplete(new Result<CreditBalance>(new Result.Error("Unable to reach server", ErrorCode.ErrorCause.JSON_EXCEPTION.getCode())));
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    cb.onComplete(new Result<CreditBalance>(error));
                }
            });
            pysHttp.putAuthSession(owner.authSession);
            pysHttp.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        /**
         * Notifies only on change: writing 10.0 while 10.0 is cached fires nothing.
         */
        @Override
        public void writeCreditBalance(CreditBalance balance) {
            if (lastKnownCreditBalance != balance.value()) {
                lastKnownCreditBalance = balance.value();
                fireCreditBalanceListener();
            }
        }

        @Override
        public void writeTransactionCost(double transaction) {
            if (lastKnownTransactionCost != transaction) {
                lastKnownTransactionCost = transaction;
                fireCreditBalanceListener();
            }
        }

        /**
         * Resets the cost to its 9999 marker so later snapshots carry no cost; nothing fires if no
         * cost was set.
         */
        @Override
        public void removeTransactionCost() {
            if (lastKnownTransactionCost != 9999) {
                lastKnownTransactionCost = 9999;
                fireCreditBalanceListener();
            }
        }

        /**
         * Does nothing until a balance is known, so a cost written before the first sync is
         * delivered only together with that first balance.
         */
        private void fireCreditBalanceListener() {
            if (lastKnownCreditBalance == -9999) {
                return;
            }

            for (AsyncResult<CreditBalance> r : _listeners) {
                CreditBalance c = new CreditBalance(lastKnownCreditBalance);
                if (lastKnownTransactionCost != 9999) {
                    c.setTransactionCost(lastKnownTransactionCost);
                }
                r.onComplete(c);
            }
        }

        @Override
        public void removeCreditBalanceListener(AsyncResult<CreditBalance> r) {
            _listeners.remove(r);
        }

        /**
         * After clearing, the field is set to a new empty list, and later adds go to that list.
         */
        @Override
        public void removeAllCreditBalanceListener() {
            _listeners.clear();
            _listeners = new ArrayList<>();
        }
    }
}
