/*
 * Adapts HttpRequestHandler to the app's REST servlets through a RequestResultHandler installed in
 * the constructor. That handler parses each response body as JSON, reads its "Status" field and
 * routes the result to the caller's ParkeasyRestResponse as either success or a Result.Error with
 * an error code. A body that is not JSON is treated as a servlet error page, and if HtmlDecoder
 * accepts its format, stack trace parts taken from it are attached to the report. Failures are
 * also tracked as MixPanel "Error" events, and successes forward any MixPanel event the server
 * supplies. makeRequest adds device and app parameters before delegating.
 */
package com.telvono.parkeasy_android.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.custom_activities.ParkeasyApplication;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.debug.Mode;
import com.telvono.parkeasy_android.entities.Car;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.utils.HtmlDecoder;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkeasyHttpHandler extends HttpRequestHandler {
    private static final String TAG = "ParkeasyHttpHandler";

    public ParkeasyHttpHandler(final Url url, final ParkeasyRestResponse callback) {

        super(url, new RequestResultHandler() {
            @Override
            public void onRequestSuccess(String responseBody) {
                JSONObject jsonObject;

                try {
                    // A body that is not valid JSON goes to the HTML error-page branch below.
                    jsonObject = new JSONObject(responseBody);
                } catch (JSONException e) {
                    //  servlet may encounter errors and redirect to ParkEasy error servlet
                    e.printStackTrace();

                    // The caller sees only a generic message; the SERVLET_CRASH code tells this
                    // case apart.
                    String msg = "Unexpected Error.";
                    String errorCode;
                    String[] htmlByTree = null;

                    Result.Error error = new Result.Error(msg);
                    errorCode = ErrorCode.ErrorCause.SERVLET_CRASH.getCode();
                    final String html = responseBody;

                    //  check format
                    if (HtmlDecoder.formatValidate(html)) {
                        HtmlDecoder htmlDecoder = new HtmlDecoder(html);
                        String content = htmlDecoder.getContentByHtmlTag(2);
                        htmlByTree = stackTraceDecoder(content);
                    }

                    error.setErrorCode(errorCode);

                    // The caller is told before any reporting is done.
                    callback.onRequestFail(error);
                    // A null here means the format check failed or no prefix was found, so the
                    // report is sent without stack trace parts.
                    if (htmlByTree == null)
                        forwardErrorEvent(url.getUrl(), error);
                    else
                        forwardErrorEvent(url.getUrl(), error, htmlByTree);

                    return;
                }

                try {
                    // A missing "Status" key throws JSONException and falls through to the
                    // JSON_EXCEPTION catch below.
                    if (Regex.stringToBoolean(jsonObject.getString("Status"))) {
                        // A JSONException thrown by the caller's onRequestSuccess also lands in
                        // the catch below, which then calls onRequestFail on the same callback and
                        // skips the MixPanel forward.
                        callback.onRequestSuccess(responseBody);

                        //  execute this method at last, to forward mixpanel event if available
                        forwardMixPanelEvent(url.getUrl(), responseBody);
                    }

                    else {
                        // A failure response must carry "Message"; without it the JSON_EXCEPTION
                        // catch below runs instead.
                        String msg = jsonObject.getString("Message");
                        Result.Error error = new Result.Error(msg);

                        try {
                            // "ErrorCode" is optional, and a fixed fallback text is used when the
                            // server leaves it out.
                            error.setErrorCode(jsonObject.getString("ErrorCode"));
                        } catch (JSONException e) {
                            error.setErrorCode("Not given by server");
                        }

                        callback.onRequestFail(error);

                        //  execute this method at last, to forward mixpanel error report
                        forwardErrorEvent(url.getUrl(), error);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = "Unexpected Error.";
                    String errorCode;

                    Result.Error error = new Result.Error(msg);
                    errorCode = ErrorCode.ErrorCause.JSON_EXCEPTION.getCode();
                    error.setErrorCode(errorCode);

                    callback.onRequestFail(error);
                    forwardErrorEvent(url.getUrl(), error);
                }
            }

            @Override
            public void onRequestFail(Result.Error error) {
                // Transport failures from the base handler are passed on unchanged and also
                // reported.
                callback.onRequestFail(error);
                forwardErrorEvent(url.getUrl(), error);
            }
        });
    }

    @Override
    public void makeRequest() {
        // For example, MANUFACTURER "acme" and MODEL "X1" are sent as "ACME X1".
        putParameter("phone_model", android.os.Build.MANUFACTURER.toUpperCase() + " " + android.os.Build.MODEL);
        putParameter("os_type", "Android");
        putParameter("os_version", android.os.Build.VERSION.RELEASE);
        putParameter("debug_mode", String.valueOf(Mode.isDebug()));
        putParameter("app_version", ParkeasyApplication.getVersionName());

        // The device parameters are added before delegating so they go out with this request.
        super.makeRequest();
    }

    @Override
    public ParkeasyHttpHandler autoRetry(boolean condition) {
        // The return type is narrowed so that chained calls keep the ParkeasyHttpHandler type.
        super.autoRetry(condition);
        return this;
    }

    @Override
    @Deprecated
    public ParkeasyHttpHandler requestHandler(RequestResultHandler requestResultHandler) {
        super.requestHandler(requestResultHandler);
        return this;
    }

    @Override
    public ParkeasyHttpHandler requestMethod(HttpMethod method) {
        super.requestMethod(method);
        return this;
    }

    @Override
    public ParkeasyHttpHandler timeout(int timeoutInSecond) {
        super.timeout(timeoutInSecond);
        return this;
    }

    /**
     * onRequestSuccess may throw JSONException; the handler catches it and turns it into a
     * failure.
     */
    public interface ParkeasyRestResponse {
        void onRequestSuccess(String responseBody) throws JSONException;
        void onRequestFail(Result.Error error);
    }

    public void putAuthSession(AuthSession session) {
        this.putParameter("parkeasy_user_id", session.getUuid());
        this.putParameter("session_id", session.getSessionId());
        this.putParameter("session_token", session.getSessionToken());
    }

    public void putCar(Car car) {
        // The plate number is always added, while make, model and color are added only when
        // non-null, so absent values are left out instead of being sent.
        this.putParameter("car_plate_no", car.getCarPlateNumber());

        String made = car.getMake();
        String model = car.getModel();
        String color = car.getColor();

        if (made != null)
            this.putParameter("car_made", made);

        if (model != null)
            this.putParameter("car_model", model);

        if (color != null)
            this.putParameter("car_color", color);
    }

    /**
     * Re-parses the body and tracks whatever event is found under "MixPanel". If the body cannot
     * be parsed, it tracks an "Error" with the JSON_EXCEPTION code. If there is no "MixPanel"
     * object, getJSONObject throws, the exception is ignored and nothing is tracked. If the object
     * lacks "EventName" or "Props", a fixed fallback event is tracked instead.
     */
    private static void forwardMixPanelEvent(String servlet, String responseBody) {
        Log.d(TAG, "forward mixpanel event");

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(responseBody);
        } catch (JSONException e) {
            MixPanel mixPanel = MixPanel.getInstance();
            if (mixPanel != null) {
                MixPanel.addParameter("Servlet", servlet);
                MixPanel.addParameter("Cause", ErrorCode.ErrorCause.JSON_EXCEPTION.getCode());
                mixPanel.track("Error");
            }

            return;
        }

        try {
            JSONObject mixpanelJson = jsonObject.getJSONObject("MixPanel");
            MixPanel mixPanel = MixPanel.getInstance();

            if (mixPanel != null) {
                try {
                    String eventName = mixpanelJson.getString("EventName");
                    JSONObject props = mixpanelJson.getJSONObject("Props");
                    Iterator keys = props.keys();

                    // Each prop is added through the static addParameter, with "Servlet" added
                    // last, before track is called.
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        MixPanel.addParameter(key, props.getString(key));
                    }

                    MixPanel.addParameter("Servlet", servlet);
                    mixPanel.track(eventName);
                    Log.d(TAG, "success decode forward mixpanel event json data");

                } catch (JSONException e) {
                    //  if happened this, something wrong at server side~
                    MixPanel.addParameter("Servlet", servlet);
                    mixPanel.track("Unable to get content for MixPanel tracker forwarding");
                }

            }

        } catch (JSONException ignore) {

        }
    }

    /**
     * Stack trace parts are numbered from 1, so two parts become StackTrace1 and StackTrace2.
     * Crashlytics is used only when at least one part is given. Its log line joins the message,
     * the code and every part with no separator.
     */
    private static void forwardErrorEvent(String servlet, Result.Error error, String... stacktrace) {
        MixPanel mixPanel = MixPanel.getInstance();

        if (mixPanel != null) {
            MixPanel.addParameter("Servlet", servlet);
            MixPanel.addParameter("Cause", error.getErrorCode());
            MixPanel.addParameter("ErrorMessage", error.getErrorMessage());

            for (int i=0; i<stacktrace.length; i++)
                MixPanel.addParameter("StackTrace" + (i+1), stacktrace[i]);

            mixPanel.track("Error");
        }

        if (stacktrace.length > 0) {
            FirebaseCrashlytics firebaseCrashTracker = FirebaseCrashlytics.getInstance();
            if (firebaseCrashTracker != null) {
                String message = error.getErrorMessage() + error.getErrorCode();
                for (String element : stacktrace)
                    message += element;
                firebaseCrashTracker.log(message);
            }
        }
    }

    /**
     * Returns null when the prefix is absent. Otherwise it splits on the prefix and puts the
     * prefix back on each piece, so the text before the first match gets it too. For example, "x
     * com.parkeasy.A com.parkeasy.B javax.servlet.http.HttpServlet.y" becomes "com.parkeasyx ",
     * "com.parkeasy.A " and "com.parkeasy.B ".
     */
    private static String[] stackTraceDecoder(String content) {
        final String prefix = "com.parkeasy";

        if (!content.contains(prefix))
            return null;

        String[] result = content.split(prefix);

        for (int i=0; i<result.length; i++) {
            //  re-add prefix
            result[i] = prefix + result[i];

            //  cut off when foundout satisfied
            if (i == result.length-1) {
                String cutBy = "javax.servlet.http.HttpServlet";
                // Only the last piece is trimmed, keeping the text before the first occurrence of
                // cutBy.
                if (result[i].contains(cutBy)) {
                    String[] cutResult = result[i].split(cutBy);
                    result[i] = cutResult[0];
                }
            }
        }

        return result;
    }

}
