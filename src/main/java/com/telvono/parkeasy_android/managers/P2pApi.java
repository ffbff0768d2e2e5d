/*
 * Wraps two authenticated POST calls for the owning User, each reading the JSON "Status" through
 * Regex.stringToBoolean before using any other field. refreshFirebaseUserState reports a plain
 * boolean, while refreshUserSession delivers the "CustomToken" string inside a Result.
 */
package com.telvono.parkeasy_android.managers;

import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.utils.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public class P2pApi {
    public interface P2pClientManager {
        void refreshFirebaseUserState(String m, AsyncResult<Boolean> result);

        void refreshUserSession(AsyncResult<Result<String>> result);
    }

    static class P2pClientManagerImpl implements P2pClientManager {
        private User owner;
        P2pClientManagerImpl(User owner) {
            this.owner = owner;
        }

        /**
         * Sends matchId as match_id. The result is true only when Status is true, and false when
         * parsing throws a JSONException or the request fails.
         */
        @Override
        public void refreshFirebaseUserState(String matchId, final AsyncResult<Boolean> result) {
            ParkeasyHttpHandler http = new ParkeasyHttpHandler(
                    Url.REFRESH_FIREBASE_NODE, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (Regex.stringToBoolean(jsonObject.getString("Status")))
                            result.onComplete(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result.onComplete(false);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    result.onComplete(false);
                }
            });
            http.putAuthSession(owner.authSession);
            http.putParameter("match_id", matchId);
            http.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }

        /**
         * On a true Status the CustomToken field becomes the success value. A parse error gives a
         * Result.Error that holds only the JSON_EXCEPTION code, and a transport failure passes the
         * handler's error through.
         */
        @Override
        public void refreshUserSession(final AsyncResult<Result<String>> result) {
            ParkeasyHttpHandler http = new ParkeasyHttpHandler(
                Url.REFRESH_SESSION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (Regex.stringToBoolean(jsonObject.getString("Status"))) {
                            Result<String> suc = new Result<>(true, jsonObject.getString("CustomToken"));
                            result.onComplete(suc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result<String> suc = new Result<>(new Result.Error(ErrorCode.ErrorCause.JSON_EXCEPTION.getCode()));
                        result.onComplete(suc);
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    Result<String> suc = new Result<>(error);
                    result.onComplete(suc);
                }
            });
            // The method and the session are set before makeRequest, which sends the request with
            // them.
            http.requestMethod(HttpRequestHandler.HttpMethod.POST);
            http.putAuthSession(owner.authSession);
            http.makeRequest();
        }
    }
}
