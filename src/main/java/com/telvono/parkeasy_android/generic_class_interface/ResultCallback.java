/*
 * Callback reporting either a successful value or a failure as plain text.
 */
package com.telvono.parkeasy_android.generic_class_interface;

public interface ResultCallback<Result>{
    void onSuccess(Result result);
    void onError(String error);

}
