package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest. It answers a GET of the signed-in stand-in user
 * (by id or "me", with the current token) with the asked fields among id, name and email; any other
 * request fails with no response text.
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * The answer is worked out locally on the calling thread and only the callback is posted to
     * the main looper; the SDK's executeAsync sends the request over the network in the background
     * and returns a GraphRequestAsyncTask, where this stub returns nothing.
     */
    public void executeAsync() {
        String rawResponse = answer();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(rawResponse)));
    }

    private String answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current == null || accessToken == null || !current.getToken().equals(accessToken.getToken())
                || httpMethod != HttpMethod.GET
                || !(current.getUserId().equals(graphPath) || "me".equals(graphPath))) {
            return null;
        }
        String fields = parameters != null && parameters.getString("fields") != null ? parameters.getString("fields") : "id,name";
        try {
            JSONObject user = new JSONObject();
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        user.put("id", current.getUserId());
                        break;
                    case "name":
                        user.put("name", FacebookSdk.STAND_IN_USER_NAME);
                        break;
                    case "email":
                        user.put("email", FacebookSdk.STAND_IN_USER_EMAIL);
                        break;
                    default:
                        break;
                }
            }
            return user.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public interface Callback {

        void onCompleted(GraphResponse response);
    }
}
