/*
 * Fetches the user's saved payment methods and delivers them as JSON objects. Each object is
 * tagged with a boolean "most_recent_paid" that is true only for the entry whose "id" equals the
 * response's PaymentMethodId. During the scan, that entry's id, last four digits and brand are
 * stored through SharedPref when no id is stored yet or the stored one differs. A "Success" Status
 * goes to onSuccess, and any other Status goes to onError with the server's Message. The session
 * comes from the AuthManagerImpl instance for the given Context, not from a User.
 */
package com.telvono.parkeasy_android.managers;

import android.content.Context;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.generic_class_interface.ResultCallback;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.SharedPref;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {
    /**
     * The method is static and keeps no state between calls; each call creates its own result
     * list, which the response callback fills.
     */
    public static void retrievePaymentMethods(final Context ctx, final ResultCallback<ArrayList<JSONObject>> callback) {
        final ArrayList<JSONObject> paymentMethods = new ArrayList<>();

        ParkeasyHttpHandler pyapic = new ParkeasyHttpHandler(Url.RETRIEVE_PAYMENT_METHODS, new ParkeasyHttpHandler.ParkeasyRestResponse() {
            @Override
            public void onRequestSuccess(String response) {
                JSONObject jsonObject = new JSONObject();
                JSONArray arrPaymentMethods = new JSONArray();
                String ret = null;
                if ( response != null ){
                    try {
                        jsonObject = new JSONObject(response);
                        ret = jsonObject.getString("Status");

                        arrPaymentMethods = (JSONArray) jsonObject.get("PaymentMethods");
                        String mostRecentId = jsonObject.getString("PaymentMethodId");
                        for (int i  = 0; i < arrPaymentMethods.length(); i++) {
                            String pmID = arrPaymentMethods.getJSONObject(i).getString("id");
                            String last4Digit = arrPaymentMethods.getJSONObject(i).getString("last_4_digits");
                            String cardBrand = arrPaymentMethods.getJSONObject(i).getString("brand");

                            // The flag is put on the same JSONObject instance that is added to the
                            // list, so callers read most_recent_paid directly from each entry.
                            if(pmID.equals(mostRecentId)){
                                arrPaymentMethods.getJSONObject(i).put("most_recent_paid",true);
                                // The stored card is rewritten only when it differs; for example,
                                // a stored id "a" with PaymentMethodId "a" leaves SharedPref
                                // unchanged.
                                if(SharedPref.getPaymentMethodId(ctx) != null){
                                    if(!SharedPref.getPaymentMethodId(ctx).equals(mostRecentId)){
                                        SharedPref.setPaymentMethodInfo(ctx,pmID,last4Digit,cardBrand);
                                    }
                                }else {
                                    SharedPref.setPaymentMethodInfo(ctx,pmID,last4Digit,cardBrand);
                                }
                            }
                            else{
                                arrPaymentMethods.getJSONObject(i).put("most_recent_paid",false);
                            }
                            paymentMethods.add(arrPaymentMethods.getJSONObject(i));
                        }

                        // Status is compared with the exact string "Success" here, not passed
                        // through Regex.stringToBoolean.
                        if ( ret.equals("Success") )
                            callback.onSuccess(paymentMethods);
                        else
                            callback.onError("server return failed, error message : "+jsonObject.getString("Message"));
                    } catch (JSONException e) {
                        // Every method in the array is flagged false, and the list is delivered
                        // if Status had already been read as "Success". The parse error is
                        // reported only if this cannot complete.
                        try {
                            // Clearing first removes entries added before the failure, so none
                            // appear twice.
                            paymentMethods.clear();
                            for (int i  = 0; i < arrPaymentMethods.length(); i++) {
                                arrPaymentMethods.getJSONObject(i).put("most_recent_paid",false);
                                paymentMethods.add(arrPaymentMethods.getJSONObject(i));
                            }
                            if ( ret.equals("Success") )
                                callback.onSuccess(paymentMethods);
                            else
                                callback.onError("server return failed, error message : "+jsonObject.getString("Message"));
                        } catch (Exception ex) {
                            // Reports the message of the original parse error, not of any failure
                            // inside this fallback.
                            callback.onError(e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onRequestFail(Result.Error error) {
                callback.onError(error.getErrorMessage());
            }
        }).timeout(9999999).requestMethod(HttpRequestHandler.HttpMethod.POST);
        pyapic.putAuthSession(AuthManagerImpl.getInstance(ctx).getAuthSession());
        pyapic.makeRequest();
    }
}
